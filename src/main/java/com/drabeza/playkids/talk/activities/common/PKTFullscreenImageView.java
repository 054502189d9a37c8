package com.drabeza.playkids.talk.activities.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

/**
 * Shows a chat photo over the whole chat: it grows out of the tapped photo, tilted as the photo is,
 * and straightens, with the edit button (left out for a monitored chat) and the share button; a
 * tap shrinks it back.
 */
public class PKTFullscreenImageView extends android.support.v7.widget.AppCompatImageView {

    public interface FullScreenStatusCallback {
        void isFullscrenStatusChanged(boolean status);
    }

    private ImageView source;
    private Button composerButton;
    private Button shareButton;
    private FullScreenStatusCallback callback;
    private int duration;
    private int angle;

    public PKTFullscreenImageView(Context context) {
        super(context);
    }

    public PKTFullscreenImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startZoomingAnimation(ImageView from, Bitmap bitmap, int angle, int durationMs, Button composerBtn,
                                      Button shareBtn, boolean animatingImageOnLeft, boolean isMonitored,
                                      FullScreenStatusCallback statusCallback) {
        source = from;
        composerButton = composerBtn;
        shareButton = shareBtn;
        callback = statusCallback;
        duration = durationMs;
        this.angle = angle;
        setImageBitmap(bitmap);
        setRotation(angle);
        setPivotX(animatingImageOnLeft ? 0 : getWidth());
        setScaleX(0.3f);
        setScaleY(0.3f);
        setVisibility(View.VISIBLE);
        from.setAlpha(0f);
        // it straightens while it grows
        animate().scaleX(1).scaleY(1).rotation(0).setDuration(durationMs).start();
        composerBtn.setVisibility(isMonitored ? View.GONE : View.VISIBLE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                forceZoomOutFromImage();
            }
        });
        statusCallback.isFullscrenStatusChanged(true);
    }

    public void forceZoomOutFromImage() {
        if (getVisibility() != View.VISIBLE) {
            return;
        }
        animate().scaleX(0.3f).scaleY(0.3f).rotation(angle).setDuration(duration).withEndAction(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.GONE);
                if (source != null) {
                    source.setAlpha(1f);
                }
            }
        }).start();
        composerButton.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
        if (callback != null) {
            callback.isFullscrenStatusChanged(false);
        }
    }
}
