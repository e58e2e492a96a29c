/*
 * Base class for items on the canvas: it tracks an unscaled, positioned rectangle, a scaled frame
 * derived from it, a rotation and a selection flag. Each geometry change rebuilds frame from
 * objRect and scale, rebuilds the rotated outline path, and reports the union of the old and new
 * bounds to the parent model for repainting. The base render draws only a dashed selection
 * outline, so subclasses call it first and then draw their own content. CanvasModel sets the
 * parent when the object is added, and moveTo, move and setRotate do nothing until then.
 */
package com.alnorex.canvas.canvasModel;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.RectF;

import com.alnorex.canvas.CanvasUtilities;

import java.util.List;

public abstract class CanvasObject {
	
	protected CanvasModel	parentCanvas = null;
	
	/**
	 * Unscaled rectangle whose top-left is the object's position. The constructor keeps the
	 * caller's RectF itself, and moveTo and move offset it in place.
	 */
	protected RectF	objRect = new RectF();
	/**
	 * objRect scaled from its top-left by scale; hit tests and bounds are computed from it.
	 */
	protected RectF frame = null;
	protected float rotateAngle = 0;
	protected float scale	= 1;
	
	/**
	 * Stays -1 until the model assigns a z-order on a recorded add.
	 */
	protected int	zorderIndex = -1;
	protected boolean	selected = false;
	
	/**
	 * Rotated outline of frame. render overwrites it with zoomed canvas coordinates before drawing
	 * the selection.
	 */
	protected Path rectPath = new Path();
	
	public CanvasObject(RectF objRect)
	{
		this.objRect = objRect;
		frame = getRectWithScale(objRect, this.scale);
		updateBoundingPath();
	}
	
	public void setZorderIndex(int index)
	{
		this.zorderIndex = index;
	}
	
	public int getZorderIndex()
	{
		return this.zorderIndex;
	}
	
	public void setSelected(boolean isSelected)
	{
		this.selected = isSelected;
		
		if(parentCanvas != null)
		{
			// Repaints an area 3 pixels wider so the dashed outline is fully drawn or erased.
			parentCanvas.canvasModelNeedsInvalidateWithRect(CanvasUtilities.adjustRectF(3.0f, boundingRect()));
		}
	}
	
	public boolean isSelected()
	{
		return this.selected;
	}
	
	public void setParentCanvas(CanvasModel pCanvas)
	{
		this.parentCanvas = pCanvas;
	}
	
	public void render(Canvas canvas) {
		if(selected)
		{
			canvas.save();
			
			Paint paint = new Paint();
			paint.setDither(true);
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(3.0f);
			PathEffect effects = new DashPathEffect(new float[] { 5, 10 }, 0);
			paint.setPathEffect(effects);
			paint.setColor(Color.GREEN);
			
			// Rebuilds rectPath for the current zoom just before drawing it.
			calculateFrameWithParentScale();
			canvas.drawPath(rectPath, paint);
			
			canvas.restore();
		}
	}
	
	public void renderWithRatio(Canvas canvas, float vRatio, float hRatio, float dx, float dy) {
	}
	
	protected void calculateFrameWithParentScale()
	{
		if(parentCanvas == null)
			return;
		
		float pScale = (float)parentCanvas.getScale();
		
		rectPath.rewind();
		
		PointF pivot = parentCanvas.getScalePivotPt();
		float left = frame.left * pScale;
		float right = frame.right * pScale;
		float top = frame.top * pScale;
		float bottom = frame.bottom * pScale;
		
		// With a pivot, each edge moves away from the pivot by the zoom. Pivot x 100, frame.left
		// 150 and zoom 2 give left 200; without a pivot, left is 300.
		if(pivot != null)
		{
			left = pivot.x + (frame.left - pivot.x) * pScale;
			right = pivot.x + (frame.right - pivot.x) * pScale;
			top = pivot.y + (frame.top - pivot.y) * pScale;
			bottom = pivot.y + (frame.bottom - pivot.y) * pScale;
		}
		
		rectPath.moveTo(left, top);
		rectPath.lineTo(right, top);
		rectPath.lineTo(right, bottom);
		rectPath.lineTo(left, bottom);
		rectPath.lineTo(left, top);
		
		/* rotate path to see the bounding box frame need */
		Matrix	matrix = new Matrix();
		matrix.postRotate(rotateAngle, (frame.left + frame.right) / 2, (frame.top + frame.bottom) / 2);
		
		rectPath.transform(matrix);
	}
	
	public RectF frame()
	{
		return this.frame;
	}
	
	/**
	 * Axis-aligned box around the rotated frame, padded by 3. A 100 x 50 frame rotated 90 degrees
	 * yields a box 50 wide and 100 tall around the same centre, before padding.
	 */
	public RectF boundingRect()
	{
		Path boundingP = new Path();
		boundingP.moveTo(frame.left, frame.top);
		boundingP.lineTo(frame.right, frame.top);
		boundingP.lineTo(frame.right, frame.bottom);
		boundingP.lineTo(frame.left, frame.bottom);
		boundingP.lineTo(frame.left, frame.top);
		
		Matrix matrix = new Matrix();
		RectF boundingBox = new RectF();
		
		matrix.postRotate(this.rotateAngle, (frame.right + frame.left)/2, (frame.bottom + frame.top)/2);
		boundingP.transform(matrix);
		boundingP.computeBounds(boundingBox, true);
		
		return CanvasUtilities.adjustRectF(3.0f, boundingBox);
	}
	
	public void moveTo(PointF position)
	{
		// A detached object is not moved at all.
		if(parentCanvas == null)
			return;
		
		RectF oldR = boundingRect();
		objRect.offsetTo(position.x, position.y);
		this.frame = getRectWithScale(objRect, this.scale);
		updateBoundingPath();
		
		// Unions the before and after bounds so both the vacated area and the new area repaint.
		oldR.union(this.boundingRect());
		this.parentCanvas.canvasModelNeedsInvalidateWithRect(CanvasUtilities.adjustRectF(3.0f, oldR));
	}
	
	public void move(float dX, float dY)
	{
		if(parentCanvas == null)
			return;
		
		RectF oldR = boundingRect();
		
		objRect.offset(dX, dY);
		this.frame = this.getRectWithScale(objRect, this.scale);
		updateBoundingPath();
		
		oldR.union(this.boundingRect());
		this.parentCanvas.canvasModelNeedsInvalidateWithRect(CanvasUtilities.adjustRectF(3.0f, oldR));
	}
	
	public void setRotate(float angle)
	{
		if(parentCanvas == null)
			return;
		
		RectF oldR = boundingRect();
		
		this.rotateAngle = angle;
		updateBoundingPath();
		
		oldR.union(this.boundingRect());
		this.parentCanvas.canvasModelNeedsInvalidateWithRect(CanvasUtilities.adjustRectF(3.0f, oldR));
	}
	
	public float getRotateAngle()
	{
		return this.rotateAngle;
	}
	
	public void setScale(float scale)
	{
		RectF oldR = boundingRect();
		
		this.scale = scale;
		this.frame = getRectWithScale(objRect, this.scale);
		updateBoundingPath();
		
		oldR.union(boundingRect());
		this.parentCanvas.canvasModelNeedsInvalidateWithRect(CanvasUtilities.adjustRectF(3.0f, oldR));
	}
	
	public float getScale()
	{
		return this.scale;
	}
	
	public boolean eraseTest(List<PointF> eraserGesturePts)
	{
		return false;
	}
	
	public boolean eraseTest(RectF rect)
	{
		return false;
	}
	
	public boolean hitTest(PointF position)
	{
		// Tests the frame without its rotation.
		if(frame.contains(position.x, position.y))
		{
			return true;
		}
		
		return false;
	}
	
	public boolean intersectedTest(RectF intersectFrame)
	{
		// Uses the rotated, padded bounding box rather than the outline.
		if(RectF.intersects(this.boundingRect(), intersectFrame))
		{
			return true;
		}
		
		return false;
	}
	
	protected RectF getRectWithScale(RectF sourceRect, float scale)
	{
		// Keeps the top-left fixed: left 10, width 100 and scale 1.5 give right 160.
		float right = sourceRect.left + sourceRect.width() * scale;
		float bottom = sourceRect.top + sourceRect.height() * scale;
		
		return new RectF(sourceRect.left, sourceRect.top , right, bottom);
	}
	
	//build bounding path
	protected void updateBoundingPath()
	{
		// Outline in unzoomed canvas coordinates, rotated about the frame centre.
		rectPath.rewind();
		rectPath.moveTo(frame.left, frame.top);
		rectPath.lineTo(frame.right, frame.top);
		rectPath.lineTo(frame.right, frame.bottom);
		rectPath.lineTo(frame.left, frame.bottom);
		rectPath.lineTo(frame.left, frame.top);
		
		//rotate path
		Matrix	matrix = new Matrix();
		matrix.postRotate(rotateAngle, (frame.right + frame.left) /2 , (frame.bottom + frame.top) /2);
		rectPath.transform(matrix);
	}
	
}
