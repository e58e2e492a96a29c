/*
 * Base for stroked shapes: it holds the stroke colour and width, a cached Path in parent-canvas
 * scale, and the scale at which that cache was last built. Attaching a parent canvas records its
 * scale and calls the subclass's updatePath, and the render methods compare that recorded ratio
 * with the current scale to rebuild lazily. The selection outline rectPath is built unscaled by
 * updateBoundingPath and in scaled coordinates by calculateFrameWithParentScale, both rotated
 * about the frame centre.
 */
package com.alnorex.canvas.canvasModel;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.alnorex.canvas.CanvasUtilities;

public abstract class PathBaseObject extends CanvasObject {
	
	protected int pathColor = 0xFF000000; // Hex: 0xAARRGGBB
	protected float pathWidth = 2.0f;
	protected Path pathSet = new Path();
	/**
	 * Subclasses rebuild pathSet whenever this differs from the parent canvas scale.
	 */
	protected double curPCanvasScaleRatio = 1.0;
		
	public PathBaseObject(RectF rect, int color, float width) {
		super(rect);
		pathColor = color;
		pathWidth = width;
		
		updateBoundingPath();
		
	}
	
	public void setParentCanvas(CanvasModel pCanvas){
		parentCanvas = pCanvas;
		if(parentCanvas != null) {
			curPCanvasScaleRatio = parentCanvas.getScale();
			updatePath();
		}
	}
	
	protected void  updatePath() {
		pathSet.rewind();
	}
	
	@Override
	public RectF boundingRect(){
		// The frame bounds are passed through adjustRectF with pathWidth + 2, so the margin tracks
		// the stroke width.
		return CanvasUtilities.adjustRectF(pathWidth + 2, super.boundingRect());
	}
	
	protected void updateBoundingPath(){
		rectPath.rewind();
		// Each side is pushed out by the full stroke width, then the outline is rotated by
		// rotateAngle about the frame centre.
		rectPath.moveTo(frame.left - this.pathWidth, frame.top - this.pathWidth);
		rectPath.lineTo(frame.right + this.pathWidth, frame.top - this.pathWidth);
		rectPath.lineTo(frame.right + this.pathWidth, frame.bottom + this.pathWidth);
		rectPath.lineTo(frame.left - this.pathWidth, frame.bottom + this.pathWidth);
		rectPath.lineTo(frame.left - this.pathWidth, frame.top - this.pathWidth);
		
		Matrix mMatrix = new Matrix();
		mMatrix.postRotate(rotateAngle, (frame.right + frame.left) / 2.0f,
				(frame.bottom + frame.top) / 2.0f);
		rectPath.transform(mMatrix);
		
	}

    @Override
    protected  void calculateFrameWithParentScale() {

        if(parentCanvas == null){ return; }
        float scaleValue=(float)parentCanvas.getScale();
        rectPath.rewind();
        PointF pivot = parentCanvas.getScalePivotPt();
        float reviseL=frame.left*scaleValue;
        float reviseR=frame.right*scaleValue;
        float reviseT=frame.top*scaleValue;
        float reviseB=frame.bottom*scaleValue;
        if (pivot!= null) {
            reviseL= pivot.x + (frame.left- pivot.x)* scaleValue;
            reviseR = pivot.x + (frame.right- pivot.x)*scaleValue;
            reviseT= pivot.y + (frame.top- pivot.y)*scaleValue;
            reviseB = pivot.y + (frame.bottom- pivot.y)*scaleValue;
        }
        // Here the margin is half the stroke width, added after scaling: a frame from 10 to 30 at
        // scale 2 with width 4 and no pivot gives 18 to 62.
        reviseL=reviseL-this.pathWidth/2;
        reviseR = reviseR+this.pathWidth/2;
        reviseT=reviseT-this.pathWidth/2;
        reviseB  =reviseB +this.pathWidth/2;
        rectPath.moveTo(reviseL, reviseT);
        rectPath.lineTo(reviseR, reviseT);
        rectPath.lineTo(reviseR, reviseB);
        rectPath.lineTo(reviseL, reviseB);
        rectPath.lineTo(reviseL, reviseT);

        Matrix mMatrix = new Matrix();
        // The rotation pivot is the unscaled frame centre even though the corners are scaled.
        mMatrix.postRotate(rotateAngle, (frame.left+ frame.right) / 2.0f,
                (frame.top+ frame.bottom) / 2.0f);
        rectPath.transform(mMatrix);

    }



}
