/*
 * Draws a triangle from three vertices that the hit tests treat as relative to objRect's top-left,
 * and answers hit, erase and intersection queries. As with rectangles, pathSet stays in local
 * coordinates, is rebuilt at the parent scale when it changes and is translated into place at
 * render time, while renderWithRatio builds a throwaway path. Filled triangles are tested by a
 * horizontal scanline through the query point; outlines by intersecting a rectangle with the
 * closed edge loop.
 */
package com.alnorex.canvas.canvasModel;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.alnorex.canvas.CanvasUtilities;

import java.util.ArrayList;
import java.util.List;

public class TriangleObject extends ShapeObject {
    protected PointF point1 = new PointF(0, 0);
    protected PointF point2 = new PointF(0, 0);
    protected PointF point3 = new PointF(0, 0);

    /**
     * The PointF references are stored, not copied, so later changes to the caller's points change
     * the tests and the rescaled path.
     */
    public TriangleObject(RectF rect, int color, float width, boolean fill, PointF pt1, PointF pt2, PointF pt3) {
        super(rect, color, width, fill);
        point1 = pt1;
        point2 = pt2;
        point3 = pt3;

        // After closing back to pt1 the path runs on to pt2 again, so the corner at pt1 is stroked
        // as a join rather than as two butt-capped open ends.
        pathSet.moveTo(pt1.x, pt1.y);
        pathSet.lineTo(pt2.x, pt2.y);
        pathSet.lineTo(pt3.x, pt3.y);
        pathSet.lineTo(pt1.x, pt1.y);
        pathSet.lineTo(pt2.x, pt2.y);
    }

    /**
     * Scales each vertex about the local origin, e.g. (10, 20) at scale 2 becomes (20, 40); the
     * cached ratio lets render skip this until the scale changes.
     */
    protected void updatePath() {
        if (parentCanvas != null) {
            curPCanvasScaleRatio = parentCanvas.getScale();

            pathSet.reset();
            pathSet.moveTo(point1.x * (float) curPCanvasScaleRatio, point1.y * (float) curPCanvasScaleRatio);
            pathSet.lineTo(point2.x * (float) curPCanvasScaleRatio, point2.y * (float) curPCanvasScaleRatio);
            pathSet.lineTo(point3.x * (float) curPCanvasScaleRatio, point3.y * (float) curPCanvasScaleRatio);
            pathSet.lineTo(point1.x * (float) curPCanvasScaleRatio, point1.y * (float) curPCanvasScaleRatio);
            pathSet.lineTo(point2.x * (float) curPCanvasScaleRatio, point2.y * (float) curPCanvasScaleRatio);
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
        paint.setStrokeCap(Cap.BUTT);
        paint.setStrokeWidth(pathWidth);

        if (isFilled)
            { paint.setStyle(Style.FILL); paint.setColor(fillColor); }
        else
            paint.setStyle(Style.STROKE);

        if (parentCanvas.getScale() != curPCanvasScaleRatio) updatePath();

        float reviseX = frame.left * (float) curPCanvasScaleRatio, reviseY = frame.top * (float) curPCanvasScaleRatio;
        PointF pivot = parentCanvas.getScalePivotPt();
        if (pivot != null) {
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
        paint.setStrokeJoin(Join.BEVEL);
        paint.setStrokeCap(Cap.SQUARE);

        if (isFilled)
            { paint.setStyle(Style.FILL); paint.setColor(fillColor); }
        else
            paint.setStyle(Style.STROKE);

        // Width follows ratioX only while vertices scale per axis, so a squashed triangle keeps an
        // even stroke.
        paint.setStrokeWidth(pathWidth * ratioX);

        float reviseX = frame.left, reviseY = frame.top;

        reviseX = (reviseX - translateX) * ratioX;
        reviseY = (reviseY - translateY) * ratioY;

        canvas.translate(reviseX, reviseY);
        Path tempPath = new Path();
        tempPath.moveTo(point1.x*ratioX, point1.y*ratioY);
        tempPath.lineTo(point2.x*ratioX, point2.y*ratioY);
        tempPath.lineTo(point3.x*ratioX, point3.y*ratioY);
        tempPath.lineTo(point1.x*ratioX, point1.y*ratioY);
        tempPath.lineTo(point2.x*ratioX, point2.y*ratioY);

        canvas.drawPath(tempPath, paint);
        canvas.restore();
    }

    public boolean eraseTest(RectF eraserRect) {
        boolean ret;
        if (isFilled) {
            PointF pt = new PointF(eraserRect.centerX(), eraserRect.centerY());
            // A filled triangle is erased only when the eraser's centre falls inside it, with
            // objRect giving the vertex offset.
            ret = pointInsideTriangle(pt, objRect, point1, point2, point3);
        } else {
            // The eraser is moved into local space by subtracting the frame corner, since the
            // outline is compared using the stored relative points.
            RectF reviseRect = new RectF(eraserRect.left - frame().left, eraserRect.top - frame().top, eraserRect.right - frame().left, eraserRect.bottom - frame().top);

            List<PointF> pts = new ArrayList<PointF>();
            pts.add(point1);
            pts.add(point2);
            pts.add(point3);
            pts.add(point1);

            ret = CanvasUtilities.isIntersect(pts, reviseRect);
        }
        return ret;
    }

    public boolean hitTest(PointF pt) {
        boolean ret = false;
        // Outlines never report a point hit.
        if (isFilled) ret = pointInsideTriangle(pt, objRect, point1, point2, point3);
        return ret;
    }

    public boolean intersectedTest(RectF rect) {
        PointF tempP1 = new PointF(this.point1.x, this.point1.y);
        PointF tempP2 = new PointF(this.point2.x, this.point2.y);
        PointF tempP3 = new PointF(this.point3.x, this.point3.y);

        // Copies are shifted by objRect's top-left into the same space as rect, so the stored
        // points stay relative.
        tempP1.offset(this.objRect.left, this.objRect.top);
        tempP2.offset(this.objRect.left, this.objRect.top);
        tempP3.offset(this.objRect.left, this.objRect.top);

        List<PointF> pts = new ArrayList<PointF>();
        pts.add(tempP1);
        pts.add(tempP2);
        pts.add(tempP3);
        pts.add(tempP1);

        return CanvasUtilities.isIntersect(pts, rect);
    }

    private boolean pointInsideTriangle(PointF pt, RectF triRect, PointF p1, PointF p2, PointF p3) {
        // The scanline spans triRect's full width at the point's height, so each edge crossing at
        // that height can be found.
        PointF testPathPt1 = new PointF(triRect.left, pt.y);
        PointF testPathPt2 = new PointF(triRect.right, pt.y);

        PointF pt1 = new PointF(0, 0);
        PointF pt2 = new PointF(0, 0);
        PointF pt3 = new PointF(0, 0);

        PointF tempP1 = new PointF(p1.x, p1.y);
        PointF tempP2 = new PointF(p2.x, p2.y);
        PointF tempP3 = new PointF(p3.x, p3.y);

        tempP1.offset(triRect.left, triRect.top);
        tempP2.offset(triRect.left, triRect.top);
        tempP3.offset(triRect.left, triRect.top);

        float biggestX = pt.x;
        float smallestX = pt.x;

        // biggestX and smallestX start at pt.x and move only to crossings at or beyond them.
        if (CanvasUtilities.isIntersect(testPathPt1, testPathPt2, tempP1, tempP2, pt1)) {
            if (!(biggestX > pt1.x)) biggestX = pt1.x;
            if (!(smallestX < pt1.x)) smallestX = pt1.x;
        }

        if (CanvasUtilities.isIntersect(testPathPt1, testPathPt2, tempP2, tempP3, pt2)) {
            if (!(biggestX > pt2.x)) biggestX = pt2.x;
            if (!(smallestX < pt2.x)) smallestX = pt2.x;
        }

        if (CanvasUtilities.isIntersect(testPathPt1, testPathPt2, tempP1, tempP3, pt3)) {
            if (!(biggestX > pt3.x)) biggestX = pt3.x;
            if (!(smallestX < pt3.x)) smallestX = pt3.x;
        }

        // Inside means there is a crossing strictly right and one strictly left of the point.
        // Vertices (0,0), (10,0), (5,10) at offset 0 and pt (5,5) give crossings 2.5 and 7.5, so
        // true; pt (9,5) finds nothing right of 9, so false, and a crossing exactly at pt.x counts
        // as none on that side.
        if (biggestX != pt.x && smallestX != pt.x) return true;

        else return false;
    }
}
