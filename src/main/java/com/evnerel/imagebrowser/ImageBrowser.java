/*
 * Lets a picture be pinched, dragged and flung by keeping its own Matrix and reapplying it after
 * every change. Touch events go to the scale detector first, and to the gesture detector only when
 * no pinch is in progress. The gesture detector's down, scroll, fling and single-tap callbacks
 * cancel an animation, call move, start a fling, and call the listener's onTouch. fitImage resets
 * the matrix whenever the drawable or view size changes, and it records the fit scale that zoom
 * uses as its lower bound.
 */
package com.evnerel.imagebrowser;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view to browse a picture: pinch to zoom, drag to pan, fling to glide. The picture
 * starts fitted to the view, and zooms between that size and five times it.
 */
public class ImageBrowser extends ImageView {

    private static final float MAX_ZOOM = 5f;
    /**
     * Step length in milliseconds, passed to each animation update and used as the repost delay;
     * this gives about 60 steps a second.
     */
    private static final long FRAME_TIME = 16;

    private final Matrix mMatrix = new Matrix();
    /**
     * Scratch array for Matrix.getValues, reused so that zoom and move can read the current scale
     * and translation.
     */
    private final float[] mValues = new float[9];
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    /**
     * Scale at which the whole picture fits the view; it stays 1 until fitImage succeeds.
     */
    private float mFitScale = 1f;
    private ImageBrowserListener mListener;
    private Animation mAnimation;

    private final Runnable mAnimationStep = new Runnable() {
        @Override
        public void run() {
            // Runs one step, then reposts itself while the animation reports more to do. A null
            // mAnimation, set by onDown or by a finished run, ends the chain at its next step.
            if (mAnimation != null && mAnimation.update(ImageBrowser.this, FRAME_TIME)) {
                postDelayed(this, FRAME_TIME);
            } else {
                mAnimation = null;
            }
        }
    };

    public ImageBrowser(Context context) {
        this(context, null);
    }

    public ImageBrowser(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The MATRIX scale type makes the view draw through setImageMatrix, which all the sizing
        // here relies on.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // getScaleFactor is the change since the last event, for example 1.1 when the
                // fingers spread by a tenth, so zoom multiplies it into the current scale.
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops any running fling.
                mAnimation = null;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The distances are the previous position minus the current one, so they are
                // negated to move the picture with the finger.
                move(-distanceX, -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                FlingAnimation fling = new FlingAnimation();
                fling.setVelocityX(velocityX);
                fling.setVelocityY(velocityY);
                fling.setListener(new FlingAnimationListener() {
                    @Override
                    public void onMove(float stepX, float stepY) {
                        // Fling steps go through move, so they pan exactly as a drag does and
                        // report positions the same way.
                        move(stepX, stepY);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
                mAnimation = fling;
                // post runs the first step on the next loop pass, and later steps repost
                // themselves.
                post(mAnimationStep);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mListener != null) {
                    mListener.onTouch(e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    public void setListener(ImageBrowserListener listener) {
        mListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new drawable is refitted at once. If the view has no size yet, fitImage skips it, and
        // onSizeChanged fits it later.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /**
     * Scales the picture to fit the view and centres it.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float width = drawable.getIntrinsicWidth();
        float height = drawable.getIntrinsicHeight();
        // For example, a 64x48 picture in a 320x480 view gives min(5, 10) = 5. It is drawn at
        // 320x240 and moved down by (480 - 240) / 2 = 120.
        mFitScale = Math.min(getWidth() / width, getHeight() / height);
        // setScale replaces the whole matrix, so any earlier zoom and pan are discarded.
        mMatrix.setScale(mFitScale, mFitScale);
        mMatrix.postTranslate((getWidth() - width * mFitScale) / 2, (getHeight() - height * mFitScale) / 2);
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        // While a pinch is in progress the gesture detector sees nothing, so two-finger moves do
        // not also scroll or fling.
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        return true;
    }

    private void zoom(float factor, float focusX, float focusY) {
        mMatrix.getValues(mValues);
        float scale = mValues[Matrix.MSCALE_X];
        // The target scale is clamped to between fit and 5 x fit. For example, with fit 0.5, scale
        // 2.4 and factor 1.1, the product 2.64 is cut to 2.5, and the matrix grows by 2.5 / 2.4
        // around the focus.
        float target = Math.max(mFitScale, Math.min(mFitScale * MAX_ZOOM, scale * factor));
        mMatrix.postScale(target / scale, target / scale, focusX, focusY);
        setImageMatrix(mMatrix);
        if (mListener != null) {
            // Reports the zoom relative to the fitted size, so 1 means fitted and 5 the maximum.
            mListener.onScale(target / mFitScale);
        }
    }

    private void move(float dx, float dy) {
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
        if (mListener != null) {
            mMatrix.getValues(mValues);
            // The reported values are where the picture's top-left corner now sits, in view
            // pixels.
            mListener.onPosition(mValues[Matrix.MTRANS_X], mValues[Matrix.MTRANS_Y]);
        }
    }
}
