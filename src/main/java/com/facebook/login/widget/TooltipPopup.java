/*
 * Shows a text tooltip in a PopupWindow below (or, when the popup is placed there, above) an
 * anchor view, with a pointer image aimed at the anchor. Each show() dismisses any earlier popup,
 * builds a fresh bubble view, styles it blue or black, sizes it against the window's decor view,
 * and displays it as a drop-down. A scroll listener on the anchor's ViewTreeObserver and a call
 * right after showing both pick which pointer is visible from isAboveAnchor. The popup closes on a
 * tap, on dismiss(), or after autoDismissMillis through a delayed callback that checks the popup
 * is still the current one.
 */
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.R;

import java.lang.ref.WeakReference;

public class TooltipPopup {
    private TooltipBubbleView bubble;
    /**
     * Held weakly so the popup does not keep the anchor alive; every use checks get() for null,
     * and once it is cleared show does nothing and listener add and remove are skipped.
     */
    private final WeakReference<View> anchorRef;
    private final Context context;
    private PopupWindow popupWindow;
    private final String text;
    private TooltipStyle style;
    /**
     * Defaults to 6000 ms; zero or a negative value turns off the timed dismissal in show.
     */
    private long autoDismissMillis;
    private final ViewTreeObserver.OnScrollChangedListener scrollListener;

    public TooltipPopup(String text, View anchor) {
        this.style = TooltipStyle.BLUE;
        this.autoDismissMillis = 6000L;
        // Scrolling can move a shown popup to the other side of the anchor, so the pointer is
        // re-chosen here with the same rule as updateNubVisibility.
        this.scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            public void onScrollChanged() {
                if (TooltipPopup.this.anchorRef.get() != null && TooltipPopup.this.popupWindow != null && TooltipPopup.this.popupWindow.isShowing()) {
                    if (TooltipPopup.this.popupWindow.isAboveAnchor()) {
                        TooltipPopup.this.bubble.showBottomPointer();
                    } else {
                        TooltipPopup.this.bubble.showTopPointer();
                    }
                }

            }
        };
        this.text = text;
        this.anchorRef = new WeakReference(anchor);
        // show later casts this context to Activity to reach its window, so the anchor is expected
        // to belong to an Activity.
        this.context = anchor.getContext();
    }

    public void setStyle(TooltipStyle style) {
        this.style = style;
    }

    public void show() {
        if (this.anchorRef.get() != null) {
            // Removes the previous popup and scroll listener before a new bubble replaces the old
            // one.
            this.dismiss();
            this.bubble = new TooltipPopup.TooltipBubbleView(this.context);
            TextView body = (TextView)this.bubble.findViewById(R.id.com_facebook_tooltip_bubble_view_text_body);
            body.setText(this.text);
            // Any style other than BLUE, including null, gets the black drawables.
            if (this.style == TooltipStyle.BLUE) {
                this.bubble.bodyFrame.setBackgroundResource(R.drawable.com_facebook_tooltip_blue_background);
                this.bubble.bottomPointer.setImageResource(R.drawable.com_facebook_tooltip_blue_bottomnub);
                this.bubble.topPointer.setImageResource(R.drawable.com_facebook_tooltip_blue_topnub);
                this.bubble.closeButton.setImageResource(R.drawable.com_facebook_tooltip_blue_xout);
            } else {
                this.bubble.bodyFrame.setBackgroundResource(R.drawable.com_facebook_tooltip_black_background);
                this.bubble.bottomPointer.setImageResource(R.drawable.com_facebook_tooltip_black_bottomnub);
                this.bubble.topPointer.setImageResource(R.drawable.com_facebook_tooltip_black_topnub);
                this.bubble.closeButton.setImageResource(R.drawable.com_facebook_tooltip_black_xout);
            }

            Window window = ((Activity)this.context).getWindow();
            View decorView = window.getDecorView();
            int decorWidth = decorView.getWidth();
            int decorHeight = decorView.getHeight();
            this.addScrollListener();
            // AT_MOST lets the bubble wrap its content but never exceed the decor view; with a
            // 1080 by 1920 decor the bubble measures at most that size.
            int widthSpec = MeasureSpec.makeMeasureSpec(decorWidth, MeasureSpec.AT_MOST);
            int heightSpec = MeasureSpec.makeMeasureSpec(decorHeight, MeasureSpec.AT_MOST);
            this.bubble.measure(widthSpec, heightSpec);
            this.popupWindow = new PopupWindow(this.bubble, this.bubble.getMeasuredWidth(), this.bubble.getMeasuredHeight());
            this.popupWindow.showAsDropDown(this.anchorRef.get());
            // Runs after showAsDropDown because only then does isAboveAnchor report where the
            // popup was placed.
            this.updateNubVisibility();
            if (this.autoDismissMillis > 0L) {
                final PopupWindow shownPopup = this.popupWindow;
                this.bubble.postDelayed(new Runnable() {
                    public void run() {
                        // After a later show, popupWindow points to a new popup, so this older
                        // timer leaves the new one open.
                        if (TooltipPopup.this.popupWindow == shownPopup) {
                            TooltipPopup.this.dismiss();
                        }
                    }
                }, this.autoDismissMillis);
            }

            this.popupWindow.setTouchable(true);
            this.bubble.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    TooltipPopup.this.dismiss();
                }
            });
        }

    }

    public void setAutoDismissMillis(long autoDismissMillis) {
        this.autoDismissMillis = autoDismissMillis;
    }

    /**
     * Bottom pointer when the popup sits above the anchor, top pointer when below; does nothing if
     * no popup is showing.
     */
    private void updateNubVisibility() {
        if (this.popupWindow != null && this.popupWindow.isShowing()) {
            if (this.popupWindow.isAboveAnchor()) {
                this.bubble.showBottomPointer();
            } else {
                this.bubble.showTopPointer();
            }
        }

    }

    /**
     * May be called before show or repeatedly; with no popup only listener removal runs. The
     * popupWindow field keeps its old value afterwards.
     */
    public void dismiss() {
        this.removeScrollListener();
        if (this.popupWindow != null) {
            this.popupWindow.dismiss();
        }

    }

    /**
     * Removing first prevents the same listener being registered twice when show runs again.
     */
    private void addScrollListener() {
        this.removeScrollListener();
        if (this.anchorRef.get() != null)
            this.anchorRef.get().getViewTreeObserver().addOnScrollChangedListener(this.scrollListener);
    }

    private void removeScrollListener() {
        if (this.anchorRef.get() != null)
            this.anchorRef.get().getViewTreeObserver().removeOnScrollChangedListener(this.scrollListener);
    }

    public enum TooltipStyle {
        BLUE,
        BLACK;

    }

    /**
     * Inflates the bubble layout into itself and caches the views that show styles and flips.
     */
    private class TooltipBubbleView extends FrameLayout {
        private ImageView topPointer;
        private ImageView bottomPointer;
        private View bodyFrame;
        private ImageView closeButton;

        public TooltipBubbleView(Context context) {
            super(context);
            this.initViews();
        }

        private void initViews() {
            LayoutInflater.from(this.getContext()).inflate(R.layout.com_facebook_tooltip_bubble, this);
            this.topPointer = (ImageView)this.findViewById(R.id.com_facebook_tooltip_bubble_view_top_pointer);
            this.bottomPointer = (ImageView)this.findViewById(R.id.com_facebook_tooltip_bubble_view_bottom_pointer);
            this.bodyFrame = this.findViewById(R.id.com_facebook_body_frame);
            this.closeButton = (ImageView)this.findViewById(R.id.com_facebook_button_xout);
        }

        /**
         * INVISIBLE, unlike GONE, keeps the hidden pointer's space in the layout.
         */
        public void showTopPointer() {
            this.topPointer.setVisibility(VISIBLE);
            this.bottomPointer.setVisibility(INVISIBLE);
        }

        public void showBottomPointer() {
            this.topPointer.setVisibility(INVISIBLE);
            this.bottomPointer.setVisibility(VISIBLE);
        }
    }
}
