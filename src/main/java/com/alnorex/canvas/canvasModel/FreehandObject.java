/*
 * Holds a freehand stroke as a list of points local to the object's frame and draws it as a
 * round-capped polyline. updatePath caches the points multiplied by the parent canvas scale in
 * pathSet. render rebuilds that cache whenever the scale has changed, then draws at the scaled
 * frame origin. renderWithRatio instead builds a throwaway path for an explicit scale and offset,
 * leaving the cache untouched. A list of exactly three points is treated as a single dot at its
 * first point, and the erase, hit and intersection tests then check only that dot.
 */
package com.alnorex.canvas.canvasModel;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.alnorex.canvas.CanvasUtilities;

import java.util.List;

public class FreehandObject extends PathBaseObject {
	
	/**
	 * Points are relative to the frame's top-left corner, and the tests shift the query rectangle
	 * by the frame origin to match. Index 0 is read unconditionally, so the list must not be
	 * empty.
	 */
	protected List<PointF> pathPts = null;
	public PointF onePoint = null;
	
	public FreehandObject(List<PointF> pts, RectF rect, int color , float width) {
		super(rect, color, width);
		pathPts = pts;
		PointF firstPt = pts.get(0);
		// Only a size of exactly three marks the stroke as a dot; lists of two or four points draw
		// as lines.
		if(pts.size() == 3) {
			onePoint = firstPt;
		}
		updatePath();
	}
	
	protected void updatePath() {
		// Does nothing while no parent canvas is attached; setParentCanvas in PathBaseObject calls
		// this again once one is.
		if(parentCanvas != null) {
			curPCanvasScaleRatio = parentCanvas.getScale();
			pathSet.reset();
			PointF firstPt = pathPts.get(0);
			pathSet.moveTo(firstPt.x * (float)curPCanvasScaleRatio, firstPt.y * (float)curPCanvasScaleRatio);
			for(int i = 1; i < pathPts.size(); i++) {
				PointF pt = pathPts.get(i);
				pathSet.lineTo(pt.x * (float)curPCanvasScaleRatio, pt.y * (float)curPCanvasScaleRatio);
			}
		}
	}
	
	public void render(Canvas canvas) {
		
		super.render(canvas);
		canvas.save();
		Paint paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        
        paint.setColor(pathColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        
        // Rebuilds only when the scale differs from the one cached at the last build, which keeps
        // the point loop off most frames.
        if(parentCanvas.getScale() != curPCanvasScaleRatio) {
        	
        	updatePath();
        }
        
        paint.setStrokeWidth(pathWidth);
		
		float reviseX = frame.left * (float) curPCanvasScaleRatio;
		float reviseY = frame.top * (float) curPCanvasScaleRatio;
		PointF pivot = parentCanvas.getScalePivotPt();
		// With a pivot, the origin is scaled about it: pivot.x 100, frame.left 150 and scale 2
		// give 100 + 50 * 2 = 200, against 300 without a pivot.
		if (pivot != null) {
			reviseX = pivot.x + (frame.left - pivot.x)
					* (float) curPCanvasScaleRatio;
			reviseY = pivot.y + (frame.top - pivot.y)
					* (float) curPCanvasScaleRatio;
		}
		canvas.translate(reviseX, reviseY);
        // The dot is filled with radius pathWidth/2 at scaled coordinates, as the path's points
        // are. The path below is then drawn with the same FILL style.
        if(onePoint != null) {
        	paint.setStyle(Paint.Style.FILL);
        	canvas.drawCircle(onePoint.x * (float) curPCanvasScaleRatio, onePoint.y * (float) curPCanvasScaleRatio, pathWidth/2, paint);
        }
        
        canvas.drawPath(pathSet, paint);
        canvas.restore();
        
	}
	
	public void renderWithRatio(Canvas canvas,float scaleX,float scaleY,float transformX,float transformY) {
		if(parentCanvas == null) {
			return;
		}
		canvas.save();
		Paint paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        
        paint.setColor(pathColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        
        // Only scaleX sizes the stroke, so an unequal scaleY stretches the shape but not the line
        // width.
        paint.setStrokeWidth(pathWidth * scaleX);
		
		float reviseX = frame.left;
        float reviseY = frame.top;
        // Shifts the frame by the offset before scaling: frame.left 50, transformX 10 and scaleX
        // 0.5 place the origin at 20.
        reviseX =(reviseX -  transformX)* scaleX;
        reviseY = (reviseY - transformY) * scaleY;
        canvas.translate(reviseX, reviseY);
        
        Path tempPath = new Path();
		PointF firstPt = pathPts.get(0);
		tempPath.moveTo(firstPt.x * scaleX, firstPt.y * scaleY);
		for(int i = 1; i < pathPts.size(); i++) {
			PointF pt = pathPts.get(i);
			tempPath.lineTo(pt.x * scaleX, pt.y * scaleY);
		}
		
        if(onePoint != null) {
        	paint.setStyle(Paint.Style.FILL);
        	canvas.drawCircle(onePoint.x * scaleX, onePoint.y * scaleY, pathWidth * scaleX / 2, paint);
        }
        
        canvas.drawPath(tempPath, paint);
        canvas.restore();
        
	}
	
	public boolean eraseTest(RectF eraserRect) {
		
		// calculate new eraser rect, which is revised by the frame
		RectF reviseRect = new RectF(eraserRect.left - this.frame().left, eraserRect.top - this.frame().top, eraserRect.right - this.frame().left, eraserRect.bottom - this.frame().top);
		
		
		if(onePoint != null) {
			return reviseRect.contains(onePoint.x, onePoint.y);
		} else {
			return CanvasUtilities.isIntersect(pathPts, reviseRect);
		}
		
	}
	
	@Override
	public boolean hitTest(PointF pt){
		float hitRangeSize = 10f;
		// A frame-local copy of the caller's point.
		pt = new PointF(pt.x - this.frame().left, pt.y - this.frame().top);
		// Builds a 10-unit square centred on the local point. A touch at (105, 205) on a frame at
		// (100, 200) becomes (5, 5) and tests the square (0, 0)-(10, 10).
		RectF reviseRect = new RectF((pt.x - hitRangeSize/2),(pt.y - hitRangeSize/2),(pt.x + hitRangeSize/2),(pt.y + hitRangeSize/2));
		if (onePoint != null) {
			return reviseRect.contains(onePoint.x, onePoint.y);
		} else {
			return CanvasUtilities.isIntersect(pathPts, reviseRect);
		}
		
	}
	
	public boolean intersectedTest(RectF rect){
		RectF reviseRect = new RectF(rect.left - this.frame().left, rect.top - this.frame().top, rect.right - this.frame().left, rect.bottom - this.frame().top);
		if(onePoint != null) {
			return reviseRect.contains(onePoint.x, onePoint.y);
		} else {
			return CanvasUtilities.isIntersect(pathPts, reviseRect);
		}
	}
	
}
