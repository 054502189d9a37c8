/*
 * Lets the user drag, pinch-zoom and rotate a bitmap inside an ImageView by editing its image
 * matrix directly. Gestures are ignored until setImageAndSetMatrixScale supplies a bitmap and
 * switches the scale type to MATRIX. The touch listener keeps a snapshot of the matrix at each
 * gesture start and rebuilds the transform from that snapshot on every move. After every handled
 * event, fixing caps the zoom and the result is applied to the view.
 */
package com.drabeza.playkids.talk.activities.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class PKTTouchImageView extends ImageView {

    // These matrices will be used to scale points of the image
    private Matrix matrix = new Matrix();
    /**
     * Snapshot taken at gesture start; each move event restarts from it, so transforms are
     * relative to where the gesture began rather than added up frame by frame.
     */
    private Matrix savedMatrix = new Matrix();
    /**
     * Copy of the matrix as of the last capped event, refreshed at the end of fixing.
     */
    private Matrix savedMatrix2 = new Matrix();

    // The 3 states (events) which the user is trying to perform
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * NONE after a finger lifts, DRAG after the first finger goes down, ZOOM once a second finger
     * lands more than 10 px from the first.
     */
    private int mode = NONE;

    // these PointF objects are used to record the point(s) the user is touching
    private PointF start = new PointF();
    private PointF mid = new PointF();
    /**
     * Finger spacing when the second finger went down; it is the denominator of the zoom factor.
     */
    private float oldDist = 1f;

    /**
     * Holds the two-finger coordinates captured at pointer-down; the rotation step only checks
     * that it is non-null.
     */
    private float[] lastEvent = null;
    private float newRot = 0f;

    /**
     * Angle in degrees between the first two fingers at pointer-down; each move rotates by the
     * change from this angle.
     */
    private float baseRotation = 0;
    /**
     * Largest allowed scale of the image matrix, measured in view pixels per bitmap pixel.
     */
    private static final float MAX_ZOOM = 20;
    /**
     * Turned on by setImageAndSetMatrixScale; while false the listener returns false, so touches
     * are not consumed.
     */
    private boolean isEditionEnabled = false;

    public PKTTouchImageView(Context context) {
        super(context);
        sharedConstructing(context);
    }

    public PKTTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedConstructing(context);
    }

    private void sharedConstructing(Context context) {
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The action is masked so that a pointer-down for any finger index maps to
                // ACTION_POINTER_DOWN.
                if (isEditionEnabled) {

                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            savedMatrix.set(matrix);
                            // Raw screen coordinates are used for dragging, so the offset is
                            // unaffected by the view's own transform.
                            start.set(event.getRawX(), event.getRawY());
                            mode = DRAG;
                            lastEvent = null;
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            oldDist = spacing(event);
                            // Under 10 px apart the fingers are too close for a stable ratio, so
                            // the mode stays DRAG; the rotation baseline below is still recorded.
                            if (oldDist > 10f) {
                                savedMatrix.set(matrix);
                                midPoint(mid, event);
                                mode = ZOOM;
                            }

                            lastEvent = new float[4];
                            lastEvent[0] = event.getX(0);
                            lastEvent[1] = event.getX(1);
                            lastEvent[2] = event.getY(0);
                            lastEvent[3] = event.getY(1);
                            baseRotation = rotation(event);
                            break;
                        case MotionEvent.ACTION_UP:
                        // Lifting any finger ends the gesture, so with one finger still down
                        // nothing moves until a new down event.
                        case MotionEvent.ACTION_POINTER_UP:
                            mode = NONE;
                            lastEvent = null;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (mode == DRAG) {
                                matrix.set(savedMatrix);
                                // Example: start (100, 200) and current raw point (130, 180)
                                // translate the snapshot by (30, -20).
                                float xInc = event.getRawX() - start.x;
                                float yInc = event.getRawY() - start.y;
                                matrix.postTranslate(xInc, yInc); // create the transformation in the matrix of points
                            } else if (mode == ZOOM) {
                                float newDist = spacing(event);
                                if (newDist > 10f) {

                                    matrix.set(savedMatrix);
                                    // The zoom factor is relative to the snapshot: oldDist 100 and
                                    // newDist 150 give 1.5, scaled around the midpoint recorded at
                                    // pointer-down.
                                    float tScale = newDist / oldDist;
                                    matrix.postScale(tScale, tScale, mid.x, mid.y);
                                }
                                // The rotation is applied after the scale. Its pivot is the
                                // current translation plus half the view size times the MSCALE_X
                                // entry, used for both axes.
                                if (lastEvent != null && event.getPointerCount() >= 2) {
                                    newRot = rotation(event);
                                    float r = newRot - baseRotation;
                                    float[] values = new float[9];
                                    matrix.getValues(values);

                                    float transX = values[Matrix.MTRANS_X];
                                    float transY = values[Matrix.MTRANS_Y];

                                    matrix.postRotate(r, transX + (getWidth() / 2) * values[Matrix.MSCALE_X], transY + (getHeight() / 2) * values[Matrix.MSCALE_X]);
                                }
                            }
                            break;
                    }

                    // Capping runs on every event, not just on zoom, so the stored matrix never
                    // exceeds MAX_ZOOM.
                    fixing();

                    setImageMatrix(matrix);

                    return true;
                }

                // Returning false lets other handlers receive touches while editing is off.
                return false;
            }
        });
    }


    /**
     * Caps the scale at MAX_ZOOM. If either axis exceeds it, the scale and skew entries are reduced
     * together so the zoom equals MAX_ZOOM and the rotation is kept; translation is kept.
     */
    private void fixing() {

        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);

        float[] fixMatrixValues = new float[9];
        savedMatrix2.getValues(fixMatrixValues);

        // Each scale is the length of a transformed unit axis, so rotation does not change it.
        // Example: scale 25 rotated 90° stores MSCALE_X 0 and MSKEW_Y 25, so scaleX is 25 and the
        // factor 0.8 brings it to 20.
        float scaleX = (float) Math.hypot(matrixValues[Matrix.MSCALE_X], matrixValues[Matrix.MSKEW_Y]);
        float scaleY = (float) Math.hypot(matrixValues[Matrix.MSKEW_X], matrixValues[Matrix.MSCALE_Y]);
        float scale = Math.max(scaleX, scaleY);
        if (scale > MAX_ZOOM) {
            float factor = MAX_ZOOM / scale;
            matrixValues[Matrix.MSCALE_X] *= factor;
            matrixValues[Matrix.MSKEW_X] *= factor;
            matrixValues[Matrix.MSKEW_Y] *= factor;
            matrixValues[Matrix.MSCALE_Y] *= factor;
        }

        matrix.setValues(matrixValues);
        savedMatrix2.set(matrix);

    }

    /**
     * Determine the space between the first two fingers
     */
    private float spacing(MotionEvent event) {
        // Uses pointer indices 0 and 1, so the event must hold at least two pointers.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Calculate the mid point of the first two fingers
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Calculate the degree to be rotated by.
     *
     * @return Degrees
     */
    private float rotation(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        // atan2 gives the angle of the line from finger 1 to finger 0, within -180° to 180°.
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    public void setImageAndSetMatrixScale(Bitmap bm) {
        // Enables gestures before the bitmap is shown, so the first touch on the new image is
        // handled.
        isEditionEnabled = true;

        setImageBitmap(bm);
        // MATRIX scale type makes the view draw with the image matrix, so the bitmap starts at its
        // native size unless earlier gestures already changed the matrix.
        setScaleType(ImageView.ScaleType.MATRIX);

        savedMatrix.set(matrix);
        setImageMatrix(matrix);
    }

}
