/*
 * A custom View that draws through a CanvasController it creates and links to itself, and turns
 * touches into calls on that controller. Drawing renders the controller's current model, then the
 * controller, then fills black bands where the view is wider or taller than the reactive area.
 * Two-finger input, unless a one-finger drag is under way, drives a ScaleGestureDetector and a
 * rotation angle measured between the fingers. Other input goes through a GestureDetector: scrolls
 * become down, drag and release calls clamped into the reactive area, confirmed taps become a down
 * and release pair. Lifting the first pointer resets the gesture flags and starts a five-second
 * burst of redraws.
 */
package com.alnorex.canvas;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.alnorex.ezmeetup.R;

public class CanvasView extends View implements GestureDetector.OnGestureListener,ScaleGestureDetector.OnScaleGestureListener,GestureDetector.OnDoubleTapListener {

    public CanvasController curController = null;
    protected ScaleGestureDetector mScaleDetector = null;
    protected GestureDetector gestureScanner = null;
    protected boolean scrollStart = false;
    protected boolean scaleStart = false;
    protected boolean rotateStart = false;
    protected float rotateInitVal = 0;
    protected float rotateCurVal = 0;
    /**
     * Drag starts and taps outside this rectangle are ignored, drag points are clamped into it,
     * and its size sets the black bands in onDraw.
     */
    protected RectF reactiveRect = new RectF(0,0,0,0);
    /**
     * True only while the onDraw body runs, so other code can check canvasViewIsOndrawing before
     * touching the model.
     */
    public boolean isOnDrawing = false;
    protected Paint paint = new Paint();
    public boolean updateSwitcher = true;

    private Handler timer100Handler = new Handler();
    private int timerCount = 0;
    /**
     * Each run invalidates and reposts itself until timerCount passes 50, about 51 redraws, then
     * resets the count so the next release starts a full burst; a release during a burst starts a
     * second chain sharing the same count.
     */
    private Runnable timer100 = new Runnable() {
        @Override
        public void run() {
            invalidate();
            timerCount++;
            if (timerCount <= 50) { // keep redrawing every 100 ms for about 5 seconds
                timer100Handler.postDelayed(this, 100);
            }else {
                timerCount = 0;
            }
        }
    };

    /**
     * The controller is created and given this view before any icon is set on it; both icons are
     * decoded from the app's resources.
     */
    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        curController = new CanvasController();
        curController.setCurrentCanvasView(this);

        //set default icon
        Resources tResources = getResources();
        Bitmap tEraserIcon = BitmapFactory.decodeResource(tResources, R.drawable.icon_eraser);
        curController.setEraserIcon(tEraserIcon);
        Bitmap tPointerIcon = BitmapFactory.decodeResource(tResources, R.drawable.icon_sportlight);
        curController.setPointerIcon(tPointerIcon);

        mScaleDetector=new ScaleGestureDetector(context,this);
        gestureScanner = new GestureDetector(context,this);

        reactiveRect.set(getLeft(),getTop(),getRight(),getBottom());

    }
    public CanvasView(Context context) {
        this (context ,null);
    }

    public boolean canvasViewIsOndrawing() {
        return isOnDrawing;
    }

    public void switchCanvasViewUpdate(boolean on) {
        updateSwitcher = on;
    }

    /**
     * Maps r through the model's rotation, truncated to whole degrees, about the view centre,
     * keeping the axis-aligned bounds; on a 100x200 view at 90 degrees, r = (0,0,100,200) becomes
     * (-50,50,150,150). The redraw is posted to the view's message queue, not run directly.
     */
    public void setReactiveArea(RectF r) {
        Matrix mMatrix = new Matrix();
        mMatrix.postRotate((int)curController.getCurrentCanvasModel().getRotate() ,getWidth()/2,
        getHeight()/2);
        mMatrix.mapRect(reactiveRect,r);
        Runnable myRunnable = new Runnable(){
            public void run(){
                invalidate();
            }
        };
        post(myRunnable);
    }

    public RectF getReactiveArea() {
        return reactiveRect;
    }

    /**
     * Angle in degrees of the line from pt1 to pt2 as given by atan2, between -180 and 180; (0,0)
     * to (0,10) gives 90.
     */
    public float rotateDetected(PointF pt1 , PointF pt2)
    {
        double delta_x = (pt2.x - pt1.x);
        double delta_y = (pt2.y - pt1.y);
        double radians = Math.atan2(delta_y, delta_x);
        return  (float) Math.toDegrees(radians);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        curController.canvasViewSizeChanged(this);
        // Resets the reactive area to the full view, in the view's own coordinates as touches are,
        // replacing any area given to setReactiveArea.
        reactiveRect.set(0, 0, w, h);
    }

    /**
     * Clamps each axis on its own; with the area (0,0,100,100), the point (150,-20) becomes
     * (100,0).
     */
    private PointF revisePointToReactiveArea(float x , float y)
    {
        if (x < reactiveRect.left) {
            x = reactiveRect.left;
        }else if (x > reactiveRect.right) {
            x = reactiveRect.right;
        }
        if (y < reactiveRect.top) {
            y = reactiveRect.top;
        }else if (y > reactiveRect.bottom) {
            y = reactiveRect.bottom;
        }
        return new PointF(x,y);
    }
    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        if (updateSwitcher) {
            isOnDrawing = true;
            try {
                // The model is drawn first so the controller's own drawing lands on top of it.
                curController.getCurrentCanvasModel().render(canvas);
                curController.render(canvas);

                // Half the gap between view and reactive area on one axis, for a centred area; a
                // 1080-wide view with a 900-wide area gives 90, so bands cover 0 to 90 and 990 to
                // 1080. At rotations not a multiple of 180 the bands run along top and bottom and
                // use heights.
                float dw = (getWidth()-reactiveRect.width())/2;
                if ((curController.getCurrentCanvasModel().getRotate() % 180) != 0) {
                    dw = (getHeight()-reactiveRect.height())/2;
                }

                if (dw !=0) {
                    RectF leftRect = new RectF(0 ,0,dw,getHeight());
                    RectF rightRect = new RectF(reactiveRect.width() + dw,0,getWidth(),getHeight());
                    if ((curController.getCurrentCanvasModel().getRotate() % 180) !=0 )
                    {
                        leftRect = new RectF(0 ,0,getWidth(),dw);
                        rightRect = new RectF(0,reactiveRect.height()+dw,getWidth(),getHeight());
                    }
                    paint.setColor(Color.BLACK);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(leftRect,paint);
                    canvas.drawRect(rightRect,paint);
                }
            }catch (Exception ex)
            {

            }
            isOnDrawing = false;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Rotation is measured from the angle at the first accepted two-finger event; later events
        // pass the difference to onRotate, so a baseline of 30 and a current angle of 45 give
        // onRotate(15), not a per-event step.
        if (!scrollStart && event.getPointerCount()==2) {
            PointF pt1,pt2;
            pt1 = new PointF(event.getX(0) ,event.getY(0));
            pt2 = new PointF(event.getX(1) ,event.getY(1));
            // The scale detector gets the event before the controller is asked, so pinch scaling
            // runs even when askToHandleMultiPoint declines rotation.
            mScaleDetector.onTouchEvent(event);
            if (curController.askToHandleMultiPoint(pt1, pt2))
            {
                if (!rotateStart) {
                    rotateInitVal = rotateDetected(pt1,pt2);
                    rotateStart = true;
                }else {
                    rotateCurVal =  rotateDetected(pt1,pt2) - rotateInitVal;
                    curController.onRotate(rotateCurVal);
                }
            }
        }else {
            // Once a pinch has begun, single-finger events skip the gesture detector, so no scroll
            // can start until the flags reset.
            if (!scaleStart) gestureScanner.onTouchEvent(event);
            int action = event.getActionMasked();
            final int actionIndex = event.getActionIndex();
            // Runs when pointer index 0 lifts or the gesture is cancelled; with two pointers down
            // that event goes to the branch above unless a drag is under way, so the reset usually
            // waits for the final ACTION_UP.
            if (actionIndex == 0 &&
             (action == MotionEvent.ACTION_UP ||
            action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL)) {
                timer100Handler.postDelayed(timer100, 100);
                if (scrollStart) {
                    curController.singleTouchReleaseEventHandle(revisePointToReactiveArea(event.getX(0),event.getY(0)));
                }
                // endScaleAndRotate is called only when a pinch or rotation actually began.
                if (rotateStart || scaleStart)
                    curController.endScaleAndRotate();
                scrollStart = false;
                scaleStart = false;
                rotateStart = false;
                rotateInitVal =0;
                rotateCurVal=0;
            }
        }
        return true;
    }
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        curController.onScale(detector.getScaleFactor());
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        scaleStart = true;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    /**
     * event is the down that began the scroll, so a drag starts only if that first touch lay
     * inside the reactive area; later move positions from event2 are clamped into it.
     */
    @Override
    public boolean onScroll(MotionEvent event, MotionEvent event2, float distanceX, float distanceY) {
        int action = event.getActionMasked();
        int action2 = event2.getActionMasked();


        if (!scrollStart && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)) {
            if (reactiveRect.contains(event.getX(0),event.getY(0))) {
                scrollStart = true;

                curController.singleTouchDownEventHandle(revisePointToReactiveArea(event.getX(0),event.getY(0)));
            }
        }

        if (scrollStart && action2 == MotionEvent.ACTION_MOVE) {
            curController.singleTouchDragEventHandle(revisePointToReactiveArea(event2.getX(0),event2.getY(0)));


        }

        return true;
    }

    @Override
    public void onLongPress(MotionEvent event) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    /**
     * A tap becomes a down and an immediate release at the same point with no drag between; it
     * fires only once the double-tap timeout has passed.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        if (reactiveRect.contains(event.getX(0),event.getY(0)))
        {
            curController.singleTouchDownEventHandle(new PointF(event.getX(0),event.getY(0)));
            curController.singleTouchReleaseEventHandle(new PointF(event.getX(0),event.getY(0)));
        }
        return false;
    }
}
