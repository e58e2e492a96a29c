package com.alnorex.canvas.tools;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import com.alnorex.canvas.CanvasController;

/**
 * Base class for the canvas tools. Touch points and tool rectangles are in view coordinates, and
 * the transform helpers below map them into the canvas model.
 */
public abstract class AnnotationTool {
	
	/*
	 *  Protected member variables
	 * */
	// parent class reference
	protected CanvasController parentController = null;
	// record whether a touch event is in progress
	protected boolean eventStart = false;
	// record whether the tool need to be painted or not
	protected boolean needPainting = false;
	
	/*
	 * 	Public API
	 * */	
	public AnnotationTool (CanvasController pController){
		parentController = pController;
	}
	
	// called when leaving this tool
	public abstract void leaveTool();
	
	// paint this tool
	public abstract void render ( Canvas canvas );
	
	// commit the current annotation to the canvas model
	public abstract void annotationDone();
	
	public abstract void touchDown( PointF pt );
	
	public abstract void touchDrag( PointF pt );
	
	public abstract void touchRelease( PointF pt );
	
	/*
	 *  Protected Methods
	 * */
	protected RectF transformObjectRectToCanvasModel( RectF rect ){
		// Works on a copy, so the caller's rectangle is left unchanged.
		RectF temp = new RectF(rect);
		float canvasScale = (float)parentController.getCurrentCanvasModel().getScale();
		float viewW = parentController.getCurrentCanvasView().getWidth();
		float viewH = parentController.getCurrentCanvasView().getHeight();
		// The model is scaled about the view centre, so this is the shift of its origin. Example:
		// a width of 1000 at scale 2 gives offsetX -500, so view x 0 maps to (0+500)/2 = 250.
		float offsetX = ( viewW - (viewW * canvasScale) ) / 2;
		float offsetY = ( viewH - (viewH * canvasScale) ) / 2;
		temp.set((temp.left-offsetX)/canvasScale,
				(temp.top-offsetY)/canvasScale,
				(temp.right-offsetX)/canvasScale,
				(temp.bottom-offsetY)/canvasScale );
		return temp;
	}
	
	/**
	 * Same mapping as the rectangle version, for a single point. A scale of 0 gives infinite or
	 * NaN coordinates here and above.
	 */
	protected PointF transformPointToCanvasModel( PointF pt ){
		float canvasScale = (float)parentController.getCurrentCanvasModel().getScale();
		float viewW = parentController.getCurrentCanvasView().getWidth();
		float viewH = parentController.getCurrentCanvasView().getHeight();
		float offsetX = ( viewW - (viewW * canvasScale) ) / 2;
		float offsetY = ( viewH - (viewH * canvasScale) ) / 2;
		return new PointF((pt.x - offsetX)/canvasScale, (pt.y - offsetY)/canvasScale);
	}	
}
