/*
 * Erases canvas objects under a small square that follows the finger. Each down or drag moves the
 * square, removes the model objects whose erase test hits it, and asks the controller to redraw
 * the area around it. The square stays in view coordinates and is converted to model coordinates
 * only for the hit test. Release just hides the marker, and annotationDone does nothing, since
 * removals happen during the gesture.
 */
package com.alnorex.canvas.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.PointF;
import android.graphics.RectF;

import com.alnorex.canvas.CanvasController;
import com.alnorex.canvas.CanvasUtilities;
import com.alnorex.canvas.canvasModel.CanvasObject;

import java.util.ArrayList;
import java.util.List;

public class EraserTool extends AnnotationTool{

	
	/*
	 *  Public API
	 * */		
	public EraserTool ( CanvasController pController ){
		super ( pController );
		// With the 15-unit square below, a touch at (100,100) moves it to (93,93)-(108,108), which
		// puts the point near its center.
		halfWidth = 7;
	}
	
	public void setDrawIcon( Bitmap icon ){
		drawIcon = icon;
	}
	
	@Override
	public void render(Canvas canvas) {
		// draw eraser
		if (true == needPainting){			
			if ( null == drawIcon ){
				Paint paint = new Paint();
				paint.setDither(true);
				paint.setAntiAlias(true);
				paint.setColor(Color.BLUE);
				paint.setStrokeJoin(Join.ROUND);
				paint.setStrokeCap(Cap.ROUND);
				paint.setStrokeWidth(2);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(eraserRect, paint);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(eraserRect, paint);
			}
			else{
				// The icon is centered on the square's top-left corner, not on the touch point.
				canvas.drawBitmap(drawIcon, eraserRect.left-drawIcon.getWidth()/2,
						eraserRect.top-drawIcon.getHeight()/2, null);
			}
		}
	}
	
	@Override
	public void leaveTool() {
		// do nothing here
		return;
	}

	@Override
	public void annotationDone() {
		// do nothing
		return;
	}

	@Override
	public void touchDown(PointF pt) {
		eraserRect.offsetTo(pt.x-halfWidth, pt.y-halfWidth);
		doErase();	
		needPainting = true;
		eventStart = true;
		askViewToUpdate();
	}

	@Override
	public void touchDrag(PointF pt) {
		eraserRect.offsetTo(pt.x-halfWidth, pt.y-halfWidth);
		doErase();	
		needPainting = true;
		eventStart = true;
		askViewToUpdate();
	}
	
	@Override
	public void touchRelease(PointF pt) {
		// release
		needPainting = false;
		eventStart = false;
		askViewToUpdate();
	}

	
	/*
	 *  Protected member variables
	 * */	
	protected RectF eraserRect = new RectF( 0, 0, 15, 15 );
	protected final int halfWidth;
	private Bitmap drawIcon = null;
	
	/*
	 *  Private Methods
	 * */	
	private void doErase(){
		
		try {
			List<CanvasObject> objs = parentController.getCurrentCanvasModel().getAllCanvasObjects();
			// Iterates over a copy so that removing objects from the model list does not disturb
			// the loop, and any exception silently ends the pass.
			for ( CanvasObject temp : new ArrayList<CanvasObject>(objs) ){
				if ( temp.eraseTest(transformObjectRectToCanvasModel(eraserRect)) ){
					parentController.getCurrentCanvasModel().removeCanvasObject( temp, true );
				}
			}
		}
		catch ( Exception ex ){
			// ignored
		}
	}
	
	private void askViewToUpdate(){
		parentController.annotationToolActionInvalidateViewWithRect(
				CanvasUtilities.adjustRectF(3, eraserRect) );		
	}

}
