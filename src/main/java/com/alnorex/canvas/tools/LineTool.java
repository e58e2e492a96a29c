/*
 * Lets the user drag out a straight line and stores it in the canvas model as a LineObject. Down
 * fixes the start and each drag moves the end. Release, or leaving the tool mid-gesture, commits
 * the segment. askViewToUpdate rebuilds path from the two points and render only draws that path,
 * so the preview shows the segment as of the last redraw request.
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
import com.alnorex.canvas.canvasModel.LineObject;

public class LineTool extends PathBaseTool {
	
	/*
	 *  Protected member variables
	 * */	
	protected PointF startPoint = new PointF(0.0f,0.0f);
	protected PointF endPoint = new PointF(0.0f,0.0f);	
	
	/*
	 *  Public API
	 * */
	public LineTool( CanvasController pController ){
		super(pController);
	}
	
	/*
	 *  Implement abstract methods
	 * */
	@Override
	public void render(Canvas canvas) {
		// draw path
		if (true == needPainting){
			canvas.save();
			Paint paint = new Paint();
			paint.setColor(pathColor);
			paint.setStrokeWidth(pathWidth);
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Join.BEVEL);
			paint.setStrokeCap(Cap.SQUARE);
			canvas.drawPath(path, paint);
			canvas.restore();
		}
	}

	@Override
	public void leaveTool() {
		// commit an unfinished line
		if (true == eventStart){
			annotationDone();
		}
		eventStart = false;
		needPainting = false;
		askViewToUpdate();
		return;
	}
	
	@Override
	public void annotationDone() {
		// A tap without movement leaves start and end equal, since at first they are the same
		// object, so no line is stored.
		if ( !(startPoint.x == endPoint.x && startPoint.y == endPoint.y) ) {
			// will create a LineObject
			try {
				RectF temp = new RectF();
				path.reset();
				path.moveTo(startPoint.x, startPoint.y);
				path.lineTo(endPoint.x, endPoint.y);
				path.computeBounds(temp, true);
				// Example: start (30,40), end (10,80) and scale 2 give bounds left 10 and top 40,
				// so start becomes (10,0) and end becomes (0,20).
				float canvasScale = (float)parentController.getCurrentCanvasModel().getScale();
				// End points are taken relative to the bounds' top-left, then divided by the scale.
				// This writes into the PointF objects handed to the touch methods, leaving them in
				// model units.
				startPoint.x = (startPoint.x-temp.left)/canvasScale;
				startPoint.y = (startPoint.y-temp.top)/canvasScale;
				endPoint.x = (endPoint.x-temp.left)/canvasScale;
				endPoint.y = (endPoint.y-temp.top)/canvasScale;
				LineObject tempObj = new LineObject(
						startPoint,
						endPoint,
						transformObjectRectToCanvasModel(temp),
						pathColor,
						pathWidth);
				parentController.getCurrentCanvasModel().addCanvasObject(tempObj, true);
			}
			catch (Exception ex ){
				// ignored
			}
		}
	}

	@Override
	public void touchDown( PointF pt ){
		eventStart = true;
		needPainting = true;
		endPoint = pt;
		// Both fields point to the same PointF until the first drag replaces endPoint.
		startPoint = pt;
		askViewToUpdate();		
	}

	@Override
	public void touchDrag( PointF pt ){
		endPoint = pt;
		askViewToUpdate();		
	}

	@Override
	public void touchRelease( PointF pt ){
		endPoint = pt;
		annotationDone();
		eventStart = false;
		needPainting = false;		
	}
	
	/*
	 *  Private Methods
	 * */
	private void askViewToUpdate(){
		RectF temp = new RectF();
		path.reset();
		path.moveTo(startPoint.x, startPoint.y);
		path.lineTo(endPoint.x, endPoint.y);
		path.computeBounds(temp, true);
		// The redraw rect is the segment's bounds adjusted by the stroke width plus 3.
		parentController.annotationToolActionInvalidateViewWithRect(
				CanvasUtilities.adjustRectF(pathWidth+3, temp) );			
	}
	
}
