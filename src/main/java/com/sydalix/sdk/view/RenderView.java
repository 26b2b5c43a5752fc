/*
 * A GLSurfaceView that sets up an OpenGL ES 2.0 context and turns touch input into rotation angles
 * and a zoom level for a registered GestureListener. Single-finger events go to a GestureDetector
 * whose scroll handler adds up drag distance and maps it to yaw and pitch in degrees. Multi-finger
 * events go to a ScaleGestureDetector that multiplies a scale by span ratios and clamps it. Both
 * inner listeners read the view's mode, orientation mode and listener fields, so these setters
 * change how the next gesture is reported.
 */
package com.sydalix.sdk.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class RenderView extends GLSurfaceView {
    private static final String TAG = "MyGLSurfaceView";

    private RotateGestureListener mRotateGestureListener = new RotateGestureListener();
    private GestureDetector mGestureDetector = new GestureDetector(this.getContext(), mRotateGestureListener);
    private ScaleGestureDetector mScaleGestureDetector = new ScaleGestureDetector(this.getContext(),
            new ScaleGestureListener());

    private GestureListener mGestureListener;

    /**
     * A value of 1 holds the accumulated pitch at zero on every scroll; any other value leaves
     * pitch free.
     */
    private int mMode = 0;
    private int mOrientationMode;

    public RenderView(Context context) {
        super(context);
        init();
    }

    public RenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Create an OpenGL ES 2.0 context
        setEGLContextClientVersion(2);
    }

    @Override
    public void setRenderer(GLSurfaceView.Renderer renderer) {
        // The renderer must be the SDK's Renderer type, because the cast that hands it this view
        // fails for any other implementation.
        super.setRenderer(renderer);
        ((com.sydalix.sdk.renderer.Renderer) renderer).setSurfaceView(this);
    }

    public void setGestureListener(GestureListener listener) {
        this.mGestureListener = listener;
    }

    public void setMode(int mode) {
        this.mMode = mode;
    }

    public void setOrientationMode(int orientationMode) {
        this.mOrientationMode = orientationMode;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // One pointer drives rotation; two or more drive zoom, so a pinch never also rotates.
        if (event.getPointerCount() == 1) return mGestureDetector.onTouchEvent(event);
        else return mScaleGestureDetector.onTouchEvent(event);
    }

    class RotateGestureListener extends GestureDetector.SimpleOnGestureListener {
        private float mDistanceX = 0;
        private float mDistanceY = 0;

        /**
         * Drag pixels for one full 360-degree turn on either axis.
         */
        private int mFactor = 4000;

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // orientation mode 2 mirrors horizontal dragging
            if(mOrientationMode == 2) {
                distanceX = -distanceX;
            }

            mDistanceX += distanceX;
            // The vertical step is applied only if the total stays strictly within plus or minus
            // 1000 (mFactor/4), which keeps pitch inside a quarter turn either way; a step that
            // would cross the limit is dropped whole.
            if(mDistanceY + distanceY < mFactor/4 && mDistanceY + distanceY > -mFactor/4) {
                mDistanceY += distanceY;
            }

            // mode 1 locks vertical rotation
            if (mMode == 1) {
                mDistanceY = 0;
            }

            // The cast applies before the modulo, and a negative remainder is moved into [0,
            // mFactor): -500 becomes 3500, giving 315 degrees.
            int moveX = (int) mDistanceX % mFactor;
            if (moveX < 0) {
                moveX += mFactor;
            }
            float angleX = ((float) moveX / mFactor) * 360;

            // Same wrap, so an upward tilt of -1000 is reported as 270 degrees, not -90.
            int moveY = (int) mDistanceY % mFactor;
            if (moveY < 0) {
                moveY += mFactor;
            }
            float angleY = ((float) moveY / mFactor) * 360;

            if (mGestureListener != null) {
                mGestureListener.onRotate(angleX, angleY);
                Log.d(TAG, "Rotation: " + angleX + ", " + angleY);
            }
            return true;
        }

        /**
         * Returning true claims the gesture so the detector goes on to deliver onScroll.
         */
        public boolean onDown(MotionEvent e) {
            return true;
        }

        public void rotateTo(float yaw, float pitch) {
            // This converts degrees back into scroll distance so the next drag continues from this
            // orientation. A pitch above 180 is taken as the negative one that onScroll reports as
            // it, so the distance stays within onScroll's limit. The listener gets yaw and pitch
            // unwrapped.
            mDistanceX = (yaw / 360) * mFactor;
            // For example, pitch 270 becomes -90, stored as a distance of -1000.
            mDistanceY = ((pitch > 180 ? pitch - 360 : pitch) / 360) * mFactor;
            if (mGestureListener != null) {
                mGestureListener.onRotate(yaw, pitch);
            }
        }
    }

    private class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
        private float oldDist;
        /**
         * Starts at MAX_SCALE, so the first pinch can only lower it or leave it where it is.
         */
        private float mScale = 3;
        private float newDist;
        private static final float MIN_SCALE = 1f;
        private static final float MAX_SCALE = 3f;

        public boolean onScale(ScaleGestureDetector detector) {
            Log.d(TAG, "onScale");
            newDist = detector.getCurrentSpan();
            // Each factor is relative to the previous callback's span, so factors compound: spans
            // 200 then 100 give 0.5, taking scale 3 to 1.5.
            float scaleFactor = (newDist / oldDist);
            oldDist = newDist;

            mScale *= scaleFactor;

            if (mScale < MIN_SCALE) mScale = MIN_SCALE;
            if (mScale > MAX_SCALE) mScale = MAX_SCALE;
            System.out.println("xdf scale:" + mScale);
            if (mGestureListener != null) {
                mGestureListener.onScale(mScale);
            }
            return true;
        }

        public boolean onScaleBegin(ScaleGestureDetector detector) {
            Log.d(TAG, "onScale begin");
            // Seeds the span so that the first onScale ratio is measured from where the pinch
            // began.
            oldDist = detector.getCurrentSpan();
            newDist = detector.getCurrentSpan();
            return true;
        }

        public void onScaleEnd(ScaleGestureDetector detector) {

        }
    }

    public void rotateTo(float yaw, float pitch) {
        mRotateGestureListener.rotateTo(yaw, pitch);
    }

    public interface GestureListener {
        /**
         * yaw rotate range [0,360]
         * pitch rotate range [0,360]
         *
         * @param yaw
         * @param pitch
         */
        public void onRotate(float yaw, float pitch);

        /**
         * Receives the scale after clamping to [1, 3].
         */
        public void onScale(float scale);
    }
}
