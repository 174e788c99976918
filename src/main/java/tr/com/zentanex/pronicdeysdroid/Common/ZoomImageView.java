/*
 * One Matrix holds the whole image transform. fitImage resets it to a centred fit and calls that
 * scale 1, pinch and double-tap zoom scale it around a focus point, and one-finger scrolls
 * translate it. currentScale measures zoom against the fitted size, not bitmap pixels. Every
 * change ends in clampTranslation, which pulls the image back into the view and applies the
 * matrix.
 */
package tr.com.zentanex.pronicdeysdroid.Common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view with pinch zoom, double-tap zoom and panning through an image matrix.
 */
public class ZoomImageView extends AppCompatImageView {
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 5f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    private final Matrix matrix = new Matrix();
    private final RectF imageBounds = new RectF();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private float currentScale = MIN_SCALE;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        setClickable(true);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale factor is relative to the previous event, so multiplying keeps a
                // running total: at 2 with a factor of 1.1 the target is 2.2.
                zoomAt(currentScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        // With quick scale off, a double tap is left to the gesture detector instead of also
        // starting a drag-to-zoom.
        scaleDetector.setQuickScaleEnabled(false);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                // Returning true here is what lets GestureDetector go on to report the taps and
                // scrolls that follow.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // The 1.05 margin treats a scale just above 1 as not zoomed, so a double tap after
                // a tiny pinch zooms in to 2.5 instead of snapping back to 1.
                zoomAt(currentScale > 1.05f ? MIN_SCALE : DOUBLE_TAP_SCALE, event.getX(), event.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent down, MotionEvent move, float distanceX, float distanceY) {
                // Pan only with one finger, while zoomed in and no pinch is in progress.
                if (scaleDetector.isInProgress() || move.getPointerCount() > 1 || currentScale <= MIN_SCALE) return true;
                // distanceX and distanceY are the previous position minus the current one, so they
                // are negated to move the image with the finger.
                matrix.postTranslate(-distanceX, -distanceY);
                clampTranslation();
                return true;
            }
        });
    }

    /**
     * Sets the bitmap and fits it centred in the view.
     */
    public void setBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size, so any resize resets the zoom to the fitted, centred
        // state.
        fitImage();
    }

    // Keeps the image inside the view bounds and centres it along an axis where it is smaller than the view.
    private void clampTranslation() {
        Drawable drawable = getDrawable();
        if (drawable == null) return;

        imageBounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(imageBounds);

        float dx = 0f;
        float dy = 0f;
        if (imageBounds.width() <= getWidth()) {
            // Example: in a view 400 wide, an image 300 wide whose left edge is at 20 gets dx =
            // (400 - 300) / 2 - 20 = 30, which moves its left edge to 50.
            dx = (getWidth() - imageBounds.width()) / 2f - imageBounds.left;
        } else if (imageBounds.left > 0f) {
            dx = -imageBounds.left;
        } else if (imageBounds.right < getWidth()) {
            dx = getWidth() - imageBounds.right;
        }

        if (imageBounds.height() <= getHeight()) {
            dy = (getHeight() - imageBounds.height()) / 2f - imageBounds.top;
        } else if (imageBounds.top > 0f) {
            dy = -imageBounds.top;
        } else if (imageBounds.bottom < getHeight()) {
            dy = getHeight() - imageBounds.bottom;
        }

        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    private void zoomAt(float requestedScale, float focusX, float focusY) {
        if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) return;
        float clampedScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, requestedScale));
        // postScale multiplies onto the current matrix, so only the ratio is applied: going from 2
        // to a request of 8, clamped to 5, applies a delta of 2.5.
        float delta = clampedScale / currentScale;
        matrix.postScale(delta, delta, focusX, focusY);
        currentScale = clampedScale;
        clampTranslation();
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || getWidth() == 0 || getHeight() == 0) return;

        // The smaller ratio keeps the whole image visible. A 1000x500 image in a 500x500 view gets
        // min(0.5, 1) = 0.5, which makes it 500x250, and it is then shifted down by 125 to centre
        // it.
        float scale = Math.min(
                getWidth() / (float) drawable.getIntrinsicWidth(),
                getHeight() / (float) drawable.getIntrinsicHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate(
                (getWidth() - drawable.getIntrinsicWidth() * scale) / 2f,
                (getHeight() - drawable.getIntrinsicHeight() * scale) / 2f);
        currentScale = MIN_SCALE;
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) return super.onTouchEvent(event);

        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Consuming every event keeps the rest of a gesture coming to this view, and plain clicks
        // are raised through onSingleTapConfirmed instead.
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
