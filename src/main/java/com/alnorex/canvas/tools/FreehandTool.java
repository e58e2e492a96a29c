/*
 * Records a freehand stroke as a smoothed path in view coordinates, then stores it in the canvas
 * model as a FreehandObject on release, or when the tool is left mid-stroke. Down resets the path
 * and the point list, and each drag feeds its point through smoothTo. Release adds the final raw
 * point before committing. The path drives on-screen drawing and the redraw rectangle, while the
 * points list, built in step with it, becomes the stored object.
 */
package com.alnorex.canvas.tools;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.PointF;
import android.graphics.RectF;

import com.alnorex.canvas.CanvasController;
import com.alnorex.canvas.CanvasUtilities;
import com.alnorex.canvas.canvasModel.FreehandObject;

import java.util.ArrayList;
import java.util.List;

public class FreehandTool extends PathBaseTool {
	/*
	 *  Protected member variables
	 * */	
	protected List<PointF> points = new ArrayList<PointF>();
	protected PointF lastRealPoint = new PointF();
	protected PointF lastDrawPoint = new PointF();
	/**
	 * _lenThreshold is compared against a squared distance, so it stands for a span of 5 units,
	 * and _angleThreshold holds a cosine.
	 */
	private float _lenThreshold = 25;
	private float _angleThreshold = (float)Math.cos(5 * 0.01745329251994329509); // 5 degrees
	
	/*
	 *  Public API
	 * */
	public FreehandTool( CanvasController pController ){
		super (pController);
	}
	
	@Override
	public void render( Canvas canvas ){
		// draw path
		if (true == needPainting){
			canvas.save();
			Paint paint = new Paint();
			paint.setDither(true);
			paint.setAntiAlias(true);
			paint.setColor(pathColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Join.ROUND);
			paint.setStrokeCap(Cap.ROUND);
			paint.setStrokeWidth(pathWidth);
			canvas.drawPath(path, paint);
			canvas.restore();
		}
	}
	
	@Override
	public void annotationDone() {
		
		try {
			RectF temp = new RectF();
			path.computeBounds(temp, true);
			float modelScale = (float)parentController.getCurrentCanvasModel().getScale();
			List<PointF> revisePts = new ArrayList<PointF>(); 
			for ( PointF pt : points){
				// Points are kept relative to the stroke's bounds, in model units.
				PointF revisePt = new PointF( (pt.x-temp.left)/modelScale, (pt.y-temp.top)/modelScale );
				revisePts.add(revisePt);
			}
			// The bounds go through the inherited view-to-model conversion, which undoes scaling
			// about the view center: with a 1000-wide view and scale 2 the offset is -500, so x =
			// 600 becomes 550.
			FreehandObject tempObj = new FreehandObject(
					revisePts,
					transformObjectRectToCanvasModel(temp), pathColor, pathWidth);
			parentController.getCurrentCanvasModel().addCanvasObject(tempObj, true);
		}
		catch (Exception ex ){
			// ignored
		}
	}
	
	@Override
	public void touchDown( PointF pt ) {
		path.reset();
		points.clear();
		eventStart = true;
		needPainting = true;
		path.moveTo(pt.x, pt.y);
		points.add(pt);
		lastRealPoint = pt;
		lastDrawPoint = pt;
		askViewToUpdate();
	}

	@Override
	public void touchDrag( PointF pt ) {
		if (true == eventStart){
			smoothTo(pt, false);
			askViewToUpdate();
		}
	}

	@Override
	public void touchRelease( PointF pt ) {
		if (true == eventStart){
			smoothTo(pt, true);		
			annotationDone();
			eventStart = false;
			needPainting = false;
			askViewToUpdate();
		}
	}
	
	@Override
	public void leaveTool(){
		// commit an unfinished stroke
		if (true == eventStart){
			annotationDone();
		}
		eventStart = false;
		needPainting = false;
		askViewToUpdate();
		return;
	}
	
	/*
	 *  Private Methods
	 * */
	private void askViewToUpdate(){
		RectF temp = new RectF();
		path.computeBounds(temp, true);
		parentController.annotationToolActionInvalidateViewWithRect(
				CanvasUtilities.adjustRectF(pathWidth, temp) );
	}
	
	private float calcSquaredDistance ( PointF pt1, PointF pt2 ){
		// only works in 2D case
		float dx = pt1.x - pt2.x;
        float dy = pt1.y - pt2.y;

        return (dx*dx + dy*dy);
	}
	
	private void smoothTo ( PointF curPoint, boolean last ){
		// Each new drawn point falls halfway between consecutive raw points. midPoint is the
		// quadratic Bézier point at t = 0.5 with the last raw point as control, so the path curves
		// through corners.
		PointF newDrawPoint = new PointF( (curPoint.x + lastRealPoint.x) / 2.0f, (curPoint.y + lastRealPoint.y) / 2.0f );
		PointF midPoint = new PointF( (lastDrawPoint.x + lastRealPoint.x * 2.0f + newDrawPoint.x) / 4.0f, (lastDrawPoint.y + lastRealPoint.y * 2.0f + newDrawPoint.y) / 4.0f );
		PointF vectorA = new PointF( midPoint.x - lastDrawPoint.x, midPoint.y - lastDrawPoint.y );
		PointF vectorB = new PointF( newDrawPoint.x - midPoint.x, newDrawPoint.y - midPoint.y );
		double dot = vectorA.x * vectorB.x + vectorA.y * vectorB.y;
		double aDis = Math.abs(Math.sqrt(calcSquaredDistance(midPoint, lastDrawPoint)));
		double bDis = Math.abs(Math.sqrt(calcSquaredDistance(newDrawPoint, midPoint)));
		// angle is the cosine between the two halves. A zero-length half makes it NaN, which fails
		// the test below, so only the length check can then add the midpoint.
		double angle = dot / (aDis*bDis);
        // The midpoint is kept when the span is over 5 units, or when the bend is over 5 and under
        // 175 degrees. Example: drawn (0,0), raw (10,0) and new raw (20,0) give new drawn (15,0),
        // midpoint (8.75,0) and squared span 225, so it is kept.
        if ( calcSquaredDistance( lastDrawPoint, newDrawPoint ) > _lenThreshold || Math.abs(angle) < _angleThreshold ){
            path.lineTo(midPoint.x, midPoint.y);
            points.add(midPoint);
        }
        path.lineTo(newDrawPoint.x, newDrawPoint.y);
        points.add(newDrawPoint);

        if ( last ){
            path.lineTo(curPoint.x, curPoint.y);
            points.add(curPoint);
        }

        lastDrawPoint = newDrawPoint;
        lastRealPoint = curPoint;
		
	}
}
