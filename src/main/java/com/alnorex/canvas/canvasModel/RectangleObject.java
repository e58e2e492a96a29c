/*
 * Draws an axis-aligned rectangle on a zoomable canvas and answers hit and erase tests for it.
 * pathSet holds the outline at the local origin, sized from objRect and rebuilt whenever the
 * parent scale differs from the cached curPCanvasScaleRatio, so render only has to translate it
 * into place. renderWithRatio builds a one-off path from its ratios and offsets and leaves pathSet
 * and the cached scale alone.
 */
package com.alnorex.canvas.canvasModel;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.PointF;
import android.graphics.RectF;

import com.alnorex.canvas.CanvasUtilities;

import java.util.ArrayList;
import java.util.List;

public class RectangleObject  extends ShapeObject {

    /**
     * The path starts at the unscaled size of objRect, anchored at (0,0), so placement is done by
     * translation at draw time.
     */
    public RectangleObject(RectF rect, int color, float width, boolean fill) {
        super(rect, color, width, fill);
        RectF temp = new RectF(0, 0, objRect.width(), objRect.height());
        pathSet.addRect(temp, Direction.CCW);
    }

    /**
     * Caches the parent scale and regenerates the path at objRect's size times that scale, e.g. a
     * 40x20 rect at scale 1.5 becomes 60x30; without a parent canvas the path and cache stay as
     * they were.
     */
    protected void updatePath() {
        if (parentCanvas != null) {
            curPCanvasScaleRatio = parentCanvas.getScale();

            pathSet.reset();
            RectF temp = new RectF(0, 0, objRect.width() * (float) curPCanvasScaleRatio, objRect.height() * (float) curPCanvasScaleRatio);
            pathSet.addRect(temp, Direction.CCW);
        }
    }

    public void render(Canvas canvas) {
        super.render(canvas);
        canvas.save();

        Paint paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setColor(pathColor);
        paint.setStyle(Style.STROKE);
        paint.setStrokeJoin(Join.MITER);
        paint.setStrokeCap(Cap.ROUND);
        paint.setStrokeWidth(pathWidth);

        // The fill branch replaces both style and colour, so pathColor and the stroke width only
        // show on unfilled rectangles.
        if (isFilled)
            { paint.setStyle(Style.FILL); paint.setColor(fillColor); }
        else
            paint.setStyle(Style.STROKE);

        // Rebuilding only on a scale change keeps pathSet in step with zoom without recreating it
        // every frame.
        if (parentCanvas.getScale() != curPCanvasScaleRatio) updatePath();

        float reviseX = frame.left * (float) curPCanvasScaleRatio, reviseY = frame.top * (float) curPCanvasScaleRatio;
        PointF pivot = parentCanvas.getScalePivotPt();
        if (pivot != null) {
            // The frame's corner is scaled about the pivot. For example, pivot.x 100, left 150 and
            // scale 2 give 200. With no pivot it is scaled about the origin.
            reviseX = pivot.x + (frame.left - pivot.x) * (float) curPCanvasScaleRatio;
            reviseY = pivot.y + (frame.top - pivot.y) * (float) curPCanvasScaleRatio;
        }
        canvas.translate(reviseX, reviseY);
        canvas.drawPath(pathSet, paint);
        canvas.restore();
    }

    public void renderWithRatio(Canvas canvas, float ratioX, float ratioY, float translateX, float translateY) {
        if (parentCanvas == null) return;
        canvas.save();

        Paint paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setColor(pathColor);
        paint.setStyle(Style.STROKE);
        paint.setStrokeJoin(Join.MITER);
        paint.setStrokeCap(Cap.SQUARE);

        if (isFilled)
            { paint.setStyle(Style.FILL); paint.setColor(fillColor); }
        else
            paint.setStyle(Style.STROKE);

        paint.setStrokeWidth(pathWidth * ratioX);

        float reviseX = frame.left, reviseY = frame.top;

        // Offsets are removed before scaling: frame.left 50, translateX 10 and ratioX 0.5 give 20.
        reviseX = (reviseX - translateX) * ratioX;
        reviseY = (reviseY - translateY) * ratioY;

        canvas.translate(reviseX, reviseY);
        Path tempPath = new Path();
        RectF temp = new RectF(0, 0, objRect.width()*ratioX, objRect.height()*ratioY);
        tempPath.addRect(temp, Direction.CCW);
        canvas.drawPath(tempPath, paint);
        canvas.restore();
    }

    public boolean eraseTest(RectF eraserRect) {
        boolean ret;
        // A filled rectangle is erased when the eraser's centre lies inside objRect; an outline is
        // tested with CanvasUtilities.isIntersect against the loop of frame corners.
        if (isFilled)
            ret = objRect.contains(eraserRect.centerX(), eraserRect.centerY());
        else {
            PointF tl = new PointF(frame().left, frame().top);
            PointF tr = new PointF(frame().right, frame().top);
            PointF bl = new PointF(frame().left, frame().bottom);
            PointF br = new PointF(frame().right, frame().bottom);

            List<PointF> pts = new ArrayList<PointF>();
            pts.add(tl);
            pts.add(tr);
            pts.add(br);
            pts.add(bl);
            // Repeating the top-left corner closes the loop so the left edge is tested too.
            pts.add(tl);

            ret = CanvasUtilities.isIntersect(pts, eraserRect);
        }
        return ret;
    }

    public boolean hitTest(PointF pt) {
        // Only filled rectangles can be picked by a point; an outline never reports a hit here.
        return (isFilled && frame.contains(pt.x, pt.y));
    }
}
