/*
 * Represents a straight segment between two points local to its frame, drawn with bevel joins and
 * square caps. updatePath caches the segment scaled by the parent canvas scale. render rebuilds
 * that cache when the scale has changed and draws it at the scaled frame origin, while
 * renderWithRatio draws a temporary copy for an explicit scale and offset.
 */
package com.alnorex.canvas.canvasModel;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.alnorex.canvas.CanvasUtilities;

import java.util.ArrayList;
import java.util.List;

public class LineObject extends PathBaseObject {
	
	/**
	 * Endpoints are relative to the frame's top-left corner, the same space the erase test moves
	 * the eraser into.
	 */
	protected PointF startPoint, endPoint;

	public LineObject(PointF startPt, PointF endPt, RectF rect, int color, float width) {
		super(rect, color, width);
		startPoint = startPt;
		endPoint = endPt;
		updatePath();
	}
	
	protected void updatePath() {
		if(parentCanvas != null) {
			curPCanvasScaleRatio = parentCanvas.getScale();
			pathSet.reset();
			pathSet.moveTo(startPoint.x * (float)curPCanvasScaleRatio, startPoint.y * (float)curPCanvasScaleRatio);
			pathSet.lineTo(endPoint.x * (float)curPCanvasScaleRatio, endPoint.y * (float)curPCanvasScaleRatio);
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
        paint.setStrokeJoin(Paint.Join.BEVEL);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        
        paint.setStrokeWidth(pathWidth);
        // Compared against the scale cached at the last rebuild, so the path is only regenerated
        // after a zoom change.
        if(parentCanvas.getScale() != curPCanvasScaleRatio) {
        	
        	updatePath();
        }
		
		float reviseX = frame.left * (float) curPCanvasScaleRatio;
		float reviseY = frame.top * (float) curPCanvasScaleRatio;
		PointF pivot = parentCanvas.getScalePivotPt();
		// With a pivot, frame.left 150 about pivot.x 100 at scale 2 lands at 200 rather than the
		// 300 given by plain scaling.
		if (pivot != null) {
			reviseX = pivot.x + (frame.left - pivot.x)
					* (float) curPCanvasScaleRatio;
			reviseY = pivot.y + (frame.top - pivot.y)
					* (float) curPCanvasScaleRatio;
		}
		
		canvas.translate(reviseX, reviseY);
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
        paint.setStrokeJoin(Paint.Join.BEVEL);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        
        // Stroke width follows scaleX alone.
        paint.setStrokeWidth(pathWidth * scaleX);
		
		float reviseX = frame.left;
        float reviseY = frame.top;
        // The frame origin is shifted by the offset, then scaled: frame.top 40, transformY 20 and
        // scaleY 2 give 40.
        reviseX =(reviseX -  transformX)* scaleX;
        reviseY = (reviseY - transformY) * scaleY;
        canvas.translate(reviseX, reviseY);
        Path tempPath = new Path();
        tempPath.moveTo(startPoint.x * scaleX, startPoint.y * scaleY);
		tempPath.lineTo(endPoint.x * scaleX, endPoint.y * scaleY);
        canvas.drawPath(tempPath, paint);
        canvas.restore();
	}
	
	//eraseTest
	public boolean eraseTest(RectF eraserRect) {
		
		// calculate new eraser rect, which is revised by the frame
		
		List<PointF> pts = new ArrayList<PointF>();
		// The endpoints are passed as a two-point list to the same CanvasUtilities.isIntersect
		// check that freehand strokes use.
		pts.add(startPoint);
		pts.add(endPoint);
		
		RectF reviseRect = new RectF(eraserRect.left - this.frame().left, eraserRect.top - this.frame().top, eraserRect.right - this.frame().left, eraserRect.bottom - this.frame().top);
		
		return CanvasUtilities.isIntersect(pts, reviseRect);
	}
}
