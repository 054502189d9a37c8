/*
 * Strokes are kept as parallel path and paint lists, and each stroke gets its own Paint holding
 * the colour and size in use at touch-down, so later changes affect only new strokes. Stickers are
 * bitmaps with RectF bounds, drawn after every stroke so they sit on top. A touch-down either
 * starts a stroke or picks the sticker under the finger, and a move either extends that stroke or
 * drags the selection by the change since the previous event. select tells the callback only when
 * the selection goes from none to some or back.
 */
package com.drabeza.playkids.talk.activities.chat.photocomposer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The layer of the photo composer over the photo: finger drawing in the chosen colour and size
 * while drawing is on, and stickers that can be dragged, selected with a tap and deleted.
 */
public class PhotoComposerSpecialView extends View {

    /**
     * Called with true when a sticker becomes selected and with false when the selection clears;
     * not called when the selection moves from one sticker to another.
     */
    public interface IsItemSelectedCallBack {
        void ItemSelected(boolean isItemSelected);
    }

    private static class Sticker {
        final Bitmap bitmap;
        /**
         * Mutable, and dragging offsets it in place.
         */
        final RectF bounds;

        Sticker(Bitmap bitmap, RectF bounds) {
            this.bitmap = bitmap;
            this.bounds = bounds;
        }
    }

    /** True once anything was drawn since the last clearCanvas. */
    public boolean mHasDrawn;

    /**
     * Parallel to paints: paints.get(i) draws paths.get(i), and both are added and cleared
     * together.
     */
    private final List<Path> paths = new ArrayList<Path>();
    private final List<Paint> paints = new ArrayList<Paint>();
    private final List<Sticker> stickers = new ArrayList<Sticker>();
    /**
     * Null when nothing is selected; otherwise one of the stickers.
     */
    private Sticker selected;
    private boolean drawingEnabled;
    private int paintColor = Color.BLACK;
    private float strokeSize = 8;
    /**
     * Position of the previous touch event, used for the drag offset.
     */
    private float lastX, lastY;
    private IsItemSelectedCallBack itemSelectedCallback;

    public PhotoComposerSpecialView(Context context) {
        super(context);
    }

    public PhotoComposerSpecialView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItemSelectedCallback(IsItemSelectedCallBack callback) {
        itemSelectedCallback = callback;
    }

    /**
     * Turning drawing on or off drops the selection, so a sticker cannot be dragged while drawing.
     */
    public void setEnableDrawing(boolean enabled) {
        drawingEnabled = enabled;
        select(null);
    }

    /** Takes a colour resource, as the composer's palette holds them. */
    public void setPaintColor(int colorRes) {
        // Expects a colour resource id; ContextCompat resolves it to an ARGB int, and a raw colour
        // value will not resolve as an id.
        paintColor = ContextCompat.getColor(getContext(), colorRes);
    }

    public void setStrokeSize(float size) {
        strokeSize = size;
    }

    /** Puts the drawable in the middle of the view, a quarter of its width wide. */
    public void addImages(Context context, int drawableRes) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableRes);
        if (bitmap == null) {
            return;
        }
        // The max keeps the width positive before layout, when getWidth() is 0. In an 800 px wide
        // view the sticker is 200 px wide with left edge 300, and a 100x50 bitmap gets a height of
        // 100.
        float width = Math.max(getWidth(), 4) / 4f;
        float height = width * bitmap.getHeight() / bitmap.getWidth();
        float left = (getWidth() - width) / 2f, top = (getHeight() - height) / 2f;
        stickers.add(new Sticker(bitmap, new RectF(left, top, left + width, top + height)));
        invalidate();
    }

    public void deleteSelectedItem() {
        if (selected != null) {
            // Sticker does not override equals, so this removes that very object.
            stickers.remove(selected);
            select(null);
            invalidate();
        }
    }

    public void clearCanvas() {
        paths.clear();
        paints.clear();
        stickers.clear();
        mHasDrawn = false;
        select(null);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Strokes are drawn in the order they were made, so a later stroke covers an earlier one.
        for (int i = 0; i < paths.size(); i++) {
            canvas.drawPath(paths.get(i), paints.get(i));
        }
        for (Sticker sticker : stickers) {
            // A null source rect scales the whole bitmap into bounds; a null paint uses the
            // defaults.
            canvas.drawBitmap(sticker.bitmap, null, sticker.bounds, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (drawingEnabled) {
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    paint.setColor(paintColor);
                    paint.setStrokeWidth(strokeSize);
                    Path path = new Path();
                    path.moveTo(x, y);
                    paths.add(path);
                    paints.add(paint);
                } else {
                    // Selects the topmost sticker under the finger, or clears the selection on a
                    // tap over empty space.
                    select(stickerAt(x, y));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The isEmpty check keeps get(size - 1) from failing when no stroke exists.
                // mHasDrawn is set only here, so a tap with no movement does not count as drawing.
                if (drawingEnabled && !paths.isEmpty()) {
                    paths.get(paths.size() - 1).lineTo(x, y);
                    mHasDrawn = true;
                } else if (selected != null) {
                    // Offsets by the change since the last event: moving from x 100 to x 110
                    // shifts the sticker 10 px right.
                    selected.bounds.offset(x - lastX, y - lastY);
                }
                break;
            default:
                break;
        }
        // Updated on every action, UP included, so a drag's first move measures from its own DOWN
        // point.
        lastX = x;
        lastY = y;
        invalidate();
        // Returning true claims the whole gesture, so the MOVE events keep arriving.
        return true;
    }

    private Sticker stickerAt(float x, float y) {
        // Scans from the end, since the sticker added last is drawn on top; where stickers
        // overlap, the visible one wins.
        for (int i = stickers.size() - 1; i >= 0; i--) {
            if (stickers.get(i).bounds.contains(x, y)) {
                return stickers.get(i);
            }
        }
        return null;
    }

    private void select(Sticker sticker) {
        // True only when the selection switches between none and some, which limits callbacks to
        // those changes.
        boolean changed = (selected == null) != (sticker == null);
        selected = sticker;
        if (changed && itemSelectedCallback != null) {
            itemSelectedCallback.ItemSelected(sticker != null);
        }
    }
}
