/*
 * An ImageView that fits a bitmap inside its bounds and lets the user drag and pinch-zoom it. It
 * also reports single taps, double taps and horizontal flings to Handlers supplied by the caller.
 * The drawn transform is baseMatrix, which fits the image to the view, followed by scaleMatrix,
 * which holds the user's zoom and pan. Loading a bitmap and layout changes rebuild the fit and
 * clear the user transform. Touch events go to both detectors, whose callbacks change scaleMatrix,
 * clamp it, then reapply the combined matrix. While scaleNow is set during a pinch, drags, taps
 * and flings are ignored.
 */
package com.alnorex.ezmeetup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoDisplay extends ImageView
	implements GestureDetector.OnGestureListener,GestureDetector.OnDoubleTapListener,ScaleGestureDetector.OnScaleGestureListener
{

    /**
     * These are the message codes sent to flingHandler: FLING_LEFT when the finger moved leftward
     * (start x greater than end x), FLING_RIGHT when it moved rightward.
     */
    public static final int     FLING_LEFT                  = +1;
    public static final int     FLING_RIGHT                 = -1;
    /**
     * The zoom limits apply to the scale in scaleMatrix, measured against the fitted size: 1 is
     * the fitted size, 4 is four times it.
     */
    public static final float   MINIMUM_ZOOM_RATIO          = 1.0f;
    public static final float   MAXIMUM_ZOOM_RATIO          = 4.0f;
    /**
     * Fling thresholds: x velocity in pixels per second, and a minimum distance that onFling
     * compares with the horizontal gap between the fling's start and end points.
     */
    public static final float   MINIMUM_VELOCITY            = 2000.0f;
    public static final float   MINIMUM_VERTICAL_DISTANCE   = 200.0f;

    private boolean                     scaleNow    = false;

    /**
     * The view size is captured in ResetImageMatrix; the image size comes from the bitmap and is
     * zero when no bitmap is set.
     */
    private float viewWidth          = 0;
    private float viewHeight         = 0;
    private float imageWidth         = 0;
    private float imageHeight        = 0;

    private float[]     matrixArray = new float[9];
    /**
     * Holds the image bounds after baseMatrix, that is the fitted image rectangle in view
     * coordinates.
     */
    private RectF       baseRect    = new RectF();

    private Matrix      baseMatrix  = new Matrix();
    private Matrix      scaleMatrix = new Matrix();

    private GestureDetector             simpleGesture;
    private ScaleGestureDetector        scaleGesture;

    /**
     * Each Handler gets an empty message; while one is null, that event is not reported.
     */
    private Handler     singleHandler   = null;
    private Handler     doubleHandler   = null;
    private Handler     flingHandler    = null;

    public void setSingleHandler (Handler value) { singleHandler = value; }
    public void setDoubleHandler (Handler value) { doubleHandler = value; }
    public void setFlingHandler  (Handler value) { flingHandler  = value; }

    public 	PhotoDisplay(Context context) {
        this (context, null);
    }

    public 	PhotoDisplay(Context context, AttributeSet attrs) {
        super (context, attrs);
        simpleGesture = new GestureDetector (context, this);
        simpleGesture.setOnDoubleTapListener (this);
        scaleGesture = new ScaleGestureDetector (context, this);
        // The MATRIX scale type is required for the matrices passed to setImageMatrix to take
        // effect.
        this.setScaleType (ScaleType.MATRIX);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // A null bitmap clears the view and zeroes the stored size, so later resets return early.
        if (bm==null) {
            imageWidth = 0;
            imageHeight = 0;
            super.setImageBitmap(null);
        } else {
            imageWidth = bm.getWidth();
            imageHeight = bm.getHeight();
            super.setImageBitmap(bm);
            // This may return early if the view has no size yet; onLayout then performs the reset.
            ResetImageMatrix();
        }
    }

    /**
     * Entry 0 is the x scale; scaleMatrix is only scaled evenly and translated, so this is the
     * current zoom ratio.
     */
    private float getScaleRatio() {
        scaleMatrix.getValues (matrixArray);
        return (matrixArray[0]);
    }

    /**
     * Maps the fitted rectangle through the user transform, giving where the image is drawn on
     * screen right now.
     */
    private RectF getMatrixRect() {
        RectF   resObj = new RectF (baseRect);
        scaleMatrix.mapRect(resObj);
        return (resObj);
    }

    // Keeps the image edges at the view borders when larger than the view, centers it otherwise.
    private void checkBorderAndCenter(boolean checkVertical, boolean checkHorizontal) {
        float   tDeltaX, tDeltaY;
        float   tRectW, tRectH;

        RectF tRect = getMatrixRect();

        tDeltaX = 0;
        tDeltaY = 0;

        // Example: view height 1000 and image height 1600 with top at 50, so it shifts by -50.
        // With an image height of 600 and top at 100, the shift is 0.5*400-100 = 100, which
        // centers it.
        if (checkVertical) {
            tRectH	= tRect.height();
            if (viewHeight<=tRectH) {
                if (0 < tRect.top) {
                    tDeltaY = -tRect.top;
                } else if (tRect.bottom<viewHeight) {
                    tDeltaY = viewHeight - tRect.bottom;
                }
            } else {
                tDeltaY = 0.5f * (viewHeight-tRectH) - tRect.top;
            }
        }

        if (checkHorizontal) {
            tRectW	= tRect.width();
            if (viewWidth<=tRectW) {
                if (0  < tRect.left) {
                    tDeltaX		= -tRect.left;
                } else if (tRect.right<viewWidth) {
                    tDeltaX	    = viewWidth - tRect.right;
                }
            } else {
                tDeltaX = 0.5f * (viewWidth-tRectW) - tRect.left;
            }
        }

        // Only scaleMatrix changes here; callers must call setImageMatrix afterwards for the
        // change to show.
        scaleMatrix.postTranslate(tDeltaX, tDeltaY);
    }

    // Fits the image into the view, centered, and clears any user zoom/pan.
    private void ResetImageMatrix() {
        viewWidth           = getWidth();
        viewHeight          = getHeight();

        // Without a laid-out view and a loaded bitmap, both matrices are left untouched.
        if ((viewWidth<=0) || (viewHeight<=0) || (imageWidth<=0) || (imageHeight<=0)) return;

        float   tRatioW	= viewWidth	/ imageWidth;
        float   tRatioH = viewHeight/ imageHeight;
        float   tRatio;
        float   tShiftX;
        float   tShiftY;


        // Example: view 1080x1920 and image 2000x1000 give ratios 0.54 and 1.92. The smaller
        // ratio, 0.54, is used, so the image becomes 1080x540 with shiftX 0 and shiftY 690.
        tRatio		 = (tRatioW < tRatioH) ? tRatioW	: tRatioH;
        tShiftX		 = (viewWidth	- tRatio*imageWidth)	/ 2;
        tShiftY		 = (viewHeight 	- tRatio*imageHeight)	/ 2;

        baseMatrix.reset();
        baseMatrix.postScale(tRatio, tRatio);
        baseMatrix.postTranslate(tShiftX, tShiftY);
        baseRect.set(0, 0, imageWidth, imageHeight);
        baseMatrix.mapRect(baseRect);

        scaleMatrix.reset();
        setImageMatrix();
    }

    private void setImageMatrix() {
        Matrix    tMatrix;

        // The base is applied first and the user transform after it, so zoom and pan act in screen
        // coordinates on the fitted image.
        tMatrix = new Matrix (baseMatrix);
        tMatrix.postConcat(scaleMatrix);
        setImageMatrix(tMatrix);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // A changed layout refits the image, which also covers a bitmap set before the view had a
        // size.
        if (changed)
            ResetImageMatrix();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event; returning true keeps the rest of the gesture coming to
        // this view.
        simpleGesture.onTouchEvent(event);
        scaleGesture.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return (false);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if ((!scaleNow) && (flingHandler != null)) {
            float   tE1x, tE2x;

            RectF tRect = getMatrixRect();

            // When the image overflows the view in both directions, a swipe is left for panning
            // and is not reported as a fling.
            if ((viewWidth < tRect.width()) && (viewHeight < tRect.height())) return (false);

            if (Math.abs(velocityX)<MINIMUM_VELOCITY) return (false);

            tE1x = e1.getX();
            tE2x = e2.getX();

            if (Math.abs(tE1x-tE2x)<MINIMUM_VERTICAL_DISTANCE) return (false);

            // Example: a start x of 800 and an end x of 300 give FLING_LEFT.
            int tTag = (tE1x<tE2x) ? FLING_RIGHT : FLING_LEFT;
            flingHandler.sendEmptyMessage(tTag);
        }
        return (false);
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if ((!scaleNow) && (doubleHandler!=null)) {
            doubleHandler.sendEmptyMessage(0);
        }
        return (true);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        return (false);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        boolean   res;

        if ((!scaleNow) && (singleHandler != null)) {
            singleHandler.sendEmptyMessage(0);
            res = false;
        } else {
            res = true;
        }
        return (res);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                            float distanceX, float distanceY) {
        float   tE1x, tE1y;
        float   tRectW, tRectH;
        float   tShiftX;
        float   tShiftY;
        boolean tVertical;
        boolean tHorizontal;
        RectF   tRect;

        // During a pinch, drags are consumed but do not move the image.
        if (scaleNow) return (true);

        tRect	= getMatrixRect();
        tE1x   = e1.getX();
        tE1y   = e1.getY();

        // The drag must start on the image itself.
        if ((tE1x<tRect.left) || (tRect.right<tE1x))		return (true);
        if ((tE1y<tRect.top)  || (tRect.bottom<tE1y))	return (true);

        tRectW = tRect.width();
        tRectH = tRect.height();
        // An image smaller than the view on both axes has nothing to pan.
        if ((tRectW<viewWidth) && (tRectH<viewHeight))	return (true);

        // distanceX and distanceY are the previous position minus the current one, so they are
        // negated to move the image with the finger.
        tShiftX	 =  0 - distanceX;
        tShiftY	 =  0 - distanceY;
        tVertical  = false;
        tHorizontal= false;

        // Only the axes where the image covers the view are moved and then clamped; an axis still
        // inside the view keeps its current position.
        if ((viewWidth<=tRectW) && (viewHeight<=tRectH)) {
            tVertical 	= true;
            tHorizontal = true;
            scaleMatrix.postTranslate(tShiftX, tShiftY);
        } else if (viewWidth<=tRectW) {
            tHorizontal = true;
            scaleMatrix.postTranslate(tShiftX, 0);
        } else if (viewHeight<=tRectH) {
            tVertical 	= true;
            scaleMatrix.postTranslate(0, tShiftY);
        }

        checkBorderAndCenter(tVertical, tHorizontal);
        setImageMatrix();
        return (true);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float   tRatioOld;
        float   tRatioNew;
        float   tFactor;
        float   tFocusX, tFocusY;
        RectF   tRect;

        tRect = getMatrixRect();
        tFocusX = detector.getFocusX();
        tFocusY = detector.getFocusY();

        // The pinch focus must lie on the image.
        if ((tFocusX<tRect.left) || (tRect.right<tFocusX))	      return (true);
        if ((tFocusY<tRect.top)  || (tRect.bottom<tFocusY))      return (true);

        tRatioOld	= getScaleRatio();
        tFactor	= detector.getScaleFactor();
        // A pinch already at a limit that pushes further past it is ignored.
        if (((tRatioOld<=MINIMUM_ZOOM_RATIO) && (tFactor<=1)) ||
            ((MAXIMUM_ZOOM_RATIO<=tRatioOld) && (1<=tFactor)))
            return (true);

        // The factor is clamped so the zoom lands exactly on a limit. Example: an old ratio of 3.5
        // with factor 1.5 gives 5.25, so the factor becomes 4/3.5 ≈ 1.143 and the result is 4.
        tRatioNew	= tRatioOld * tFactor;
        if (tRatioNew<=MINIMUM_ZOOM_RATIO) {
            tFactor = MINIMUM_ZOOM_RATIO/tRatioOld;
        } else if (MAXIMUM_ZOOM_RATIO<=tRatioNew) {
            tFactor = MAXIMUM_ZOOM_RATIO/tRatioOld;
        }

        // Zooming happens around the focus, then both axes are clamped, since zooming out can open
        // gaps at the edges.
        scaleMatrix.postScale(tFactor, tFactor, tFocusX, tFocusY);
        checkBorderAndCenter(true, true);
        setImageMatrix();
        return (true);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // The flag stays set until onScaleEnd and blocks drags, taps and flings in the meantime.
        scaleNow = true;
        return (true);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        scaleNow = false;
    }
}
