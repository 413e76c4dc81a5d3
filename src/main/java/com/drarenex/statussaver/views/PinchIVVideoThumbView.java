/*
 * Shows a still image that can be pinched to zoom and dragged while zoomed, inside a parent such
 * as a pager that would otherwise take horizontal swipes. What is drawn is a fit-center base
 * matrix for the current drawable and view size, followed by a zoom matrix that the gestures
 * change. updateBaseMatrix runs whenever the drawable or size changes. Every change to the zoom
 * matrix goes through applyMatrix, which adds an edge correction to the zoom matrix and pushes the
 * combined matrix to the ImageView. A zoom below 1 springs back to the fitted image when the last
 * finger lifts, through the same animated reset that callers can request.
 */
package com.drarenex.statussaver.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

/**
 * Full-size status image that can be zoomed with two fingers and moved while zoomed. The zoom is
 * kept in its own matrix on top of the fit-center matrix, so a zoom of 1 shows the whole image.
 */
public class PinchIVVideoThumbView extends IVVideoThumbView {

    /**
     * Limits are relative to the fitted image: 0.5 is half the fitted size and 8 is eight times
     * it. A zoom under 1 lasts only while fingers are down, because autoReset brings it back.
     */
    private static final float MIN_ZOOM = 0.5f;
    private static final float MAX_ZOOM = 8f;
    /**
     * Length of the spring-back animation in milliseconds, as ValueAnimator.setDuration expects.
     */
    private static final long RESET_DURATION = 200;

    private String mBitMapUrl;
    private Matrix mBaseMatrix;
    /**
     * Holds only uniform scale and translation in view coordinates, so its MSCALE_X value is the
     * zoom factor; reset() makes it the identity, meaning zoom 1.
     */
    private Matrix mZoomMatrix;
    private final Matrix mDrawMatrix = new Matrix();
    /**
     * Scratch buffer for getZoom and scratch rectangle for applyMatrix, reused on each call.
     */
    private final float[] mMatrixValues = new float[9];
    private final RectF mImageRect = new RectF();
    private ScaleGestureDetector mScaleDetector;
    private ValueAnimator mResetAnimator;
    // After a gesture, a zoom below 1 (smaller than the fitted image) springs back.
    private final @AutoResetMode int mAutoResetMode = AutoResetMode.UNDER;
    /**
     * Focus of the previous touch event; each MOVE pans by the difference from it.
     */
    private float mLastFocusX, mLastFocusY;

    public PinchIVVideoThumbView(Context context) {
        super(context);
        init(context);
    }

    public PinchIVVideoThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PinchIVVideoThumbView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mBaseMatrix = new Matrix();
        mZoomMatrix = new Matrix();
        // MATRIX scale type is needed for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Worked example of the cap: at zoom 6 with factor 1.5 the product 9 exceeds 8, so
                // factor becomes 8/6 ≈ 1.333 and the zoom lands exactly on 8.
                float factor = detector.getScaleFactor();
                float zoom = getZoom();
                // The factor is cut so the zoom stays between MIN_ZOOM and MAX_ZOOM.
                if (zoom * factor > MAX_ZOOM) {
                    factor = MAX_ZOOM / zoom;
                } else if (zoom * factor < MIN_ZOOM) {
                    factor = MIN_ZOOM / zoom;
                }
                // Scaling about the detector's focus keeps the point under the fingers in place.
                mZoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    /**
     * The path the view is about to show; ImageLoadAsynkTask sets the loaded bitmap only while
     * this still matches its path.
     */
    public void setImageUrl(String url) {
        mBitMapUrl = url;
    }

    public String getBitMapUrl() {
        return mBitMapUrl;
    }

    public boolean isInZoomState() {
        // A tolerance of 0.01 absorbs float drift, so zoom 1.005 counts as fitted: panning is then
        // off and the parent may intercept.
        return Math.abs(getZoom() - 1f) > 0.01f;
    }

    /**
     * Returns to the fitted image, animated or at once.
     */
    public void reset(boolean animate) {
        // Cancelling first keeps two animations from writing the zoom matrix at the same time.
        if (mResetAnimator != null) {
            mResetAnimator.cancel();
            mResetAnimator = null;
        }
        if (!animate) {
            mZoomMatrix.reset();
            applyMatrix();
            return;
        }
        final float[] start = new float[9];
        mZoomMatrix.getValues(start);
        final float[] end = new float[9];
        // The identity matrix supplies the end values, which are the fitted state.
        new Matrix().getValues(end);
        final float[] cur = new float[9];
        mResetAnimator = ValueAnimator.ofFloat(0f, 1f);
        mResetAnimator.setDuration(RESET_DURATION);
        mResetAnimator.addUpdateListener(animation -> {
            float fraction = (float) animation.getAnimatedValue();
            for (int i = 0; i < 9; i++) {
                // Linear interpolation of each entry: a start scale of 3 at fraction 0.5 gives 2.
                // With only scale and translation in the matrix, this moves the zoom and offset
                // smoothly together.
                cur[i] = start[i] + (end[i] - start[i]) * fraction;
            }
            mZoomMatrix.setValues(cur);
            // Frames use the combined matrix directly, without applyMatrix's edge correction, so
            // each frame shows the interpolated values as computed.
            setImageMatrix(buildDrawMatrix());
        });
        mResetAnimator.start();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor may set a drawable before init() has run.
        if (mZoomMatrix != null) {
            // A reset still running for the previous image would otherwise overwrite the fresh
            // zoom matrix.
            if (mResetAnimator != null) {
                mResetAnimator.cancel();
                mResetAnimator = null;
            }
            // A new drawable always starts at the fitted view with zoom 1.
            mZoomMatrix.reset();
            updateBaseMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the base is refitted here. The zoom matrix is kept, and applyMatrix then corrects
        // its edges for the new size.
        updateBaseMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a drawable there is nothing to zoom, so the plain ImageView handling applies.
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        // The scale detector sees every event before the pan logic, so a pinch scales and pans in
        // the same MOVE.
        mScaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // Focus = mean of the pointers still down, so adding or lifting a finger does not jump.
        int skipIndex = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float sumX = 0, sumY = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skipIndex) {
                continue;
            }
            sumX += event.getX(i);
            sumY += event.getY(i);
            count++;
        }
        // If no pointer is counted, the focus falls back to the first pointer's position.
        float focusX = count > 0 ? sumX / count : event.getX();
        float focusY = count > 0 ? sumY / count : event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A finger landing during the spring-back stops it, so the image stays where it
                // is.
                if (mResetAnimator != null) {
                    mResetAnimator.cancel();
                    mResetAnimator = null;
                }
                // A zoomed image keeps the finger, so the pager does not turn the page.
                requestParentDisallowIntercept(isInZoomState());
                mLastFocusX = focusX;
                mLastFocusY = focusY;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger means a pinch, so the parent is always kept from intercepting.
                requestParentDisallowIntercept(true);
                mLastFocusX = focusX;
                mLastFocusY = focusY;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mLastFocusX = focusX;
                mLastFocusY = focusY;
                break;
            case MotionEvent.ACTION_MOVE:
                if (isInZoomState()) {
                    mZoomMatrix.postTranslate(focusX - mLastFocusX, focusY - mLastFocusY);
                    applyMatrix();
                }
                // Focus is tracked even when no pan is applied, so a pan that starts after a pinch
                // reaches zoom does not jump.
                mLastFocusX = focusX;
                mLastFocusY = focusY;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Hands swipes back to the parent for the next gesture before any spring-back
                // starts.
                requestParentDisallowIntercept(false);
                autoReset();
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    private void autoReset() {
        float zoom = getZoom();
        // The field is fixed to UNDER, so only a zoom under 1 triggers the animated reset here.
        switch (mAutoResetMode) {
            case AutoResetMode.UNDER:
                if (zoom < 1f) {
                    reset(true);
                }
                break;
            case AutoResetMode.OVER:
                if (zoom > 1f) {
                    reset(true);
                }
                break;
            case AutoResetMode.ALWAYS:
                reset(true);
                break;
            case AutoResetMode.NEVER:
            default:
                break;
        }
    }

    private void requestParentDisallowIntercept(boolean disallow) {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    private float getZoom() {
        mZoomMatrix.getValues(mMatrixValues);
        // The zoom matrix holds only uniform scale and translation, so the X scale entry is the
        // zoom factor.
        return mMatrixValues[Matrix.MSCALE_X];
    }

    /**
     * Fit-center matrix of the drawable in the view's content area.
     */
    private void updateBaseMatrix() {
        Drawable drawable = getDrawable();
        // The content area excludes padding. The result is then offset by the left and top
        // padding.
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        mBaseMatrix.reset();
        // Without a drawable, before layout, or for a drawable with no intrinsic size, the base
        // stays the identity.
        if (drawable != null && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            float drawableWidth = drawable.getIntrinsicWidth();
            float drawableHeight = drawable.getIntrinsicHeight();
            // Example: a 1080x1920 content area and a 2000x1000 image give scale min(0.54, 1.92) =
            // 0.54. The image is drawn 1080x540 and moved down by (1920-540)/2 = 690.
            float scale = Math.min(viewWidth / drawableWidth, viewHeight / drawableHeight);
            mBaseMatrix.setScale(scale, scale);
            mBaseMatrix.postTranslate(getPaddingLeft() + (viewWidth - drawableWidth * scale) / 2f,
                    getPaddingTop() + (viewHeight - drawableHeight * scale) / 2f);
        }
        applyMatrix();
    }

    private Matrix buildDrawMatrix() {
        mDrawMatrix.set(mBaseMatrix);
        // postConcat applies the zoom after the base, so zoom pivots and translations are in view
        // coordinates.
        mDrawMatrix.postConcat(mZoomMatrix);
        return mDrawMatrix;
    }

    /**
     * Keeps the image on screen (centred while smaller than the view, edge to edge otherwise) and
     * draws it with the combined matrix.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // Maps the image's own bounds through the current combined matrix to find where it
            // sits on screen.
            mImageRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            buildDrawMatrix().mapRect(mImageRect);
            float width = getWidth();
            float height = getHeight();
            float dx = 0, dy = 0;
            if (mImageRect.width() <= width) {
                // Example for a 1000-wide view: a 600-wide rect at left 100 gets dx = 200 - 100 =
                // 100 and is centred. A 2000-wide rect at left 50 gets dx = -50, and one whose
                // right is 900 gets dx = 100.
                dx = (width - mImageRect.width()) / 2f - mImageRect.left;
            } else if (mImageRect.left > 0) {
                dx = -mImageRect.left;
            } else if (mImageRect.right < width) {
                dx = width - mImageRect.right;
            }
            if (mImageRect.height() <= height) {
                dy = (height - mImageRect.height()) / 2f - mImageRect.top;
            } else if (mImageRect.top > 0) {
                dy = -mImageRect.top;
            } else if (mImageRect.bottom < height) {
                dy = height - mImageRect.bottom;
            }
            // The correction is written into the zoom matrix itself, so later pans and scales
            // start from the corrected position.
            mZoomMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(buildDrawMatrix());
    }
}
