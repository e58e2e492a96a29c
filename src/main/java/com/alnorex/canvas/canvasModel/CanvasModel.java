/*
 * Holds the ordered list of drawable objects for one canvas, draws them, and passes edits to an
 * UndoManager it creates for itself. Each editing method changes the list or an object, optionally
 * records the change with the undo manager, and tells registered listeners which area needs
 * redrawing. The list is kept sorted by z-order, so drawing in list order paints higher z-order
 * objects last. Zoom is shared state: objects read getScale and getScalePivotPt while rendering,
 * so setScale asks listeners for a full repaint.
 */
package com.alnorex.canvas.canvasModel;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.alnorex.canvas.CanvasView;
import com.alnorex.canvas.undoManager.UndoManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CanvasModel {
	
	/**
	 * Kept in ascending z-order by sortingCanvasObjects, so later entries draw on top;
	 * getAllCanvasObjects hands out this same list.
	 */
	protected List<CanvasObject>	canvasObjects = new ArrayList<CanvasObject>();
	protected List<CanvasModelListener>	canvasListeners = new ArrayList<CanvasModelListener>();
	
	protected Rect	canvasRect;
	protected String	canvasTag = null;
	/**
	 * Highest z-order handed out so far; starting at -1 means the first recorded object gets 0.
	 */
	protected int	maxZorderIndex = -1;
	
	protected UndoManager	undoManager = null;
	
	protected double	scale = 1.0;
	protected double	rotate = 0.0;
	/**
	 * Pivot for canvas zoom; when null, objects scale their positions about the origin instead.
	 */
	protected PointF	scalePivot = null;
	
	protected CanvasView	displayView = null;
	
	public CanvasModel(Rect canvasRect)
	{
		this.canvasRect = canvasRect;
		this.undoManager = new UndoManager(this);
	}
	
	public void setDisplayView(CanvasView view)
	{
		this.displayView = view;
	}
	
	public CanvasView getDisplayView()
	{
		return displayView;
	}
	
	public List<CanvasObject> getAllCanvasObjects()
	{
		return canvasObjects;
	}
	
	public void setCanvasModelTag(String tag)
	{
		this.canvasTag = tag;
	}
	
	public String getCanvasModelTag()
	{
		return this.canvasTag;
	}
	
	public double getScale()
	{
		return this.scale;
	}
	
	public void setScale(double scale, PointF pivotPt)
	{
		this.scale = scale;
		this.scalePivot = pivotPt;
		canvasModelNeedsInvalidate();
	}
	
	public PointF getScalePivotPt()
	{
		return this.scalePivot;
	}
	
	public double getRotate()
	{
		return this.rotate;
	}
	
	public void setRotate(double rotate)
	{
		this.rotate = rotate;
	}
	
	public void render(Canvas canvas)
	{
		int count = canvasObjects.size();
		FreehandObject handObj;
		
		// Consecutive freehand strokes of one colour may be merged into one path below; the inner
		// loop then moves i forward past every stroke it absorbed.
		for(int i = 0; i < count; i++)
		{
			CanvasObject obj = canvasObjects.get(i);
			
			if(obj instanceof FreehandObject == false)
			{
				obj.render(canvas);
				continue;
			}
			
			handObj = (FreehandObject)obj;
			
			// As signed ints, 0xff << 24 is -16777216. The test holds for fully opaque colours and
			// for any colour whose alpha is below 0x80, which is a positive int. Alpha 0xFE gives
			// -33554432, so such a stroke falls through to merging.
			if((0xff << 24) <= handObj.pathColor)
			{
				handObj.render(canvas);
				continue;
			}
			
			int curColor = handObj.pathColor;
			float pathW = handObj.pathWidth;
			Paint paint = new Paint();
			paint.setDither(true);
			paint.setAntiAlias(true);
			paint.setColor(curColor);
			
			// Drawing consecutive same-colour strokes as one path blends the paint once, so the
			// colour does not build up where those strokes overlap.
			Path	combineP = new Path();
			combineP.addPath(handObj.pathSet, strokeOffset(handObj).x, strokeOffset(handObj).y);	//add into draw obj
			
			// Stops at the first non-freehand object or change of colour; every stroke in the run
			// is drawn with the first stroke's width.
			for(int j = i + 1; j < count; ++j)
			{
				CanvasObject nextObj = canvasObjects.get(j);
				if(nextObj instanceof FreehandObject == false)
				{
					break;	// from inner for loop
				}
				
				FreehandObject nextHandObj = (FreehandObject)nextObj;
				if(curColor != nextHandObj.pathColor)
				{
					break;	// from inner for loop
				}
				// Advances the outer loop so this stroke is not drawn again on its own.
				i = j;
				
				// A single-point stroke is drawn at once as a filled dot of diameter pathW; the
				// style is set back to STROKE before the combined path is drawn.
				if(nextHandObj.onePoint != null)
				{
					paint.setStyle(Paint.Style.FILL);
					canvas.drawCircle(strokeOffset(nextHandObj).x + nextHandObj.onePoint.x * (float)nextHandObj.curPCanvasScaleRatio, strokeOffset(nextHandObj).y + nextHandObj.onePoint.y * (float)nextHandObj.curPCanvasScaleRatio, pathW / 2, paint);
					continue;
				}
				
				combineP.addPath(nextHandObj.pathSet, strokeOffset(nextHandObj).x, strokeOffset(nextHandObj).y);
			}
			
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(pathW);
			canvas.drawPath(combineP, paint);
		}
	}
	
	/**
	 * Where a stroke's frame-local path starts on the canvas: its frame's top-left, scaled about
	 * the pivot (or the origin) as FreehandObject.render places it.
	 */
	private PointF strokeOffset(FreehandObject obj)
	{
		PointF pivot = getScalePivotPt();
		if(pivot == null)
		{
			return new PointF(obj.frame.left * (float)obj.curPCanvasScaleRatio, obj.frame.top * (float)obj.curPCanvasScaleRatio);
		}
		// Uses the stroke's cached curPCanvasScaleRatio, not getScale. Example: pivot (100, 100),
		// frame.left 200 and ratio 2 give x = 100 + 100 * 2 = 300; without a pivot the same stroke
		// starts at 400.
		float s = (float)obj.curPCanvasScaleRatio;
		return new PointF(pivot.x + (obj.frame.left - pivot.x) * s, pivot.y + (obj.frame.top - pivot.y) * s);
	}

	public void renderCanvasWithScaleRatio(Canvas canvas, float ratioW, float ratioH, float offsetX, float offsetY)
	{
		canvas.save();
		
		for(CanvasObject obj : canvasObjects)
		{
			obj.renderWithRatio(canvas, ratioW, ratioH, offsetX, offsetY);
		}
		
		canvas.restore();
	}
	
	public Rect getCanvasRect()
	{
		return canvasRect;
	}
	
	/* Canvas operation */
	
	public void registerForCanvasModelListener(CanvasModelListener listener)
	{
		canvasListeners.add(listener);
	}
	
	public void unregisterForCanvasModelListener(CanvasModelListener listener)
	{
		canvasListeners.remove(listener);
	}
	
	public void addCanvasObject(CanvasObject obj, boolean needPushOccurIntoUndoMgr)
	{
		canvasObjects.add(obj);
		obj.setParentCanvas(this);
		
		// Only a recorded add assigns a new, topmost z-order. An unrecorded add keeps the object's
		// existing z-order, and the sort below slots it back in at that place.
		if(true == needPushOccurIntoUndoMgr)
		{
			maxZorderIndex++;
			obj.setZorderIndex(maxZorderIndex);
			
			undoManager.addCanvasObjectOccur(obj);
		}
		
		sortingCanvasObjects();
		
		canvasModelNeedsInvalidateWithRect(obj.boundingRect());
	}
	
	public void removeCanvasObject(CanvasObject obj, boolean needPushOccurIntoUndoMgr)
	{
		// Deselect while parentCanvas is still set, because setSelected reaches the listeners
		// through it; after setParentCanvas(null) that repaint would be lost.
		obj.setSelected(false);
		canvasObjects.remove(obj);
		obj.setParentCanvas(null);
		
		if(true == needPushOccurIntoUndoMgr)
		{
			undoManager.removeCanvasObjectOccur(obj);
		}
		
		canvasModelNeedsInvalidateWithRect(obj.boundingRect());
	}
	
	public void moveCanvasObject(CanvasObject obj, PointF newPt, boolean needPushOccurIntoUndoMgr)
	{
		// The old top-left must be read before moveTo changes the frame, so the undo record holds
		// both positions.
		PointF oldPt = new PointF(obj.frame().left, obj.frame().top);
		
		obj.moveTo(newPt);
		
		if(true == needPushOccurIntoUndoMgr)
		{
			undoManager.moveCanvasObjectOccur(obj, oldPt, newPt);
		}
	}
	
	public void rotateAndScaleCanvasObject(CanvasObject obj, float newRotate, float newScale, boolean needPushOccurIntoUndoMgr)
	{
		float oldRotate = obj.getRotateAngle();
		float oldScale = obj.getScale();
		
		//keep object's center while it changes scale and rotate
		float centerX = obj.boundingRect().centerX();
		float centerY = obj.boundingRect().centerY();
		// setScale grows the frame from its top-left, so the centre shift is measured and
		// reversed. A 100 x 100 frame at the origin scaled from 1 to 2 becomes 0..200, its centre
		// moves by 50 on each axis, and move(-50, -50) puts it back.
		obj.setScale(newScale);
		float newCenterX = obj.boundingRect().centerX();
		float newCenterY = obj.boundingRect().centerY();
		obj.move(centerX - newCenterX, centerY - newCenterY);
		
		// Rotation goes last; it turns about the frame centre, which the move above has already
		// put back in place.
		obj.setRotate(newRotate);
		
		if(true == needPushOccurIntoUndoMgr)
		{
			undoManager.rotateAndScaleCanvasObjectOccur(obj, oldRotate, newRotate, oldScale, newScale);
		}
	}
	
	public void clearAllObjects(boolean needPushOccurIntoUndoMgr)
	{
		// With nothing to remove, no empty undo group is opened.
		if(canvasObjects.size() == 0)
			return;
		
		undoManager.startGrouping();
		
		// Walks from the end because each removal shrinks the list; all the removals sit in one
		// undo group.
		for(int i = canvasObjects.size(); i > 0 ; i--)
		{
			CanvasObject temp = canvasObjects.get(i - 1);
			removeCanvasObject(temp, needPushOccurIntoUndoMgr);
		}
		
		undoManager.endGrouping();
	}
	
	public void clearUndoAndRedoStack()
	{
		undoManager.clearRedoStack();
		undoManager.clearUndoStack();
	}
	
	//notify canvas view to invalidate
	public void canvasModelNeedsInvalidate()
	{
		for(CanvasModelListener listener : canvasListeners)
		{
			listener.canvasModelNeedsInvalidate();
		}
	}
	
	public void canvasModelNeedsInvalidateWithRect(RectF invalidRect)
	{
		for(CanvasModelListener listener : canvasListeners)
		{
			listener.canvasModelNeedsInvalidateWithRect(invalidRect);
		}
	}
	
	/* For Undo and Redo Operation */
	public void startUndoGroup()
	{
		undoManager.startGrouping();
	}
	
	public void endUndoGroup()
	{
		undoManager.endGrouping();
	}
	
	public void undo()
	{
		undoManager.undo();
	}
	
	public void redo()
	{
		undoManager.redo();
	}
	
	public void undoNotified()
	{
		// Pushes the undo manager's current canUndo value to every listener.
		for(CanvasModelListener listener : canvasListeners)
		{
			listener.canvasCanUndo(undoManager.canUndo());
		}
	}
	
	public void redoNotified()
	{
		for(CanvasModelListener listener : canvasListeners)
		{
			listener.canvasCanRedo(undoManager.canRedo());
		}
	}
	
	private void sortingCanvasObjects()
	{
		// Bubble sort by ascending z-order. Only adjacent out-of-order pairs swap, so equal
		// z-orders keep their insertion order. It costs O(n²) on every add.
		for(int i = canvasObjects.size() - 1; i > 0; i--)
		{
			for(int j = 0; j < i; j++)
			{
				if(canvasObjects.get(j + 1).getZorderIndex() < canvasObjects.get(j).getZorderIndex())
				{
					Collections.swap(canvasObjects, j + 1, j);
				}
			}
		}
	}
	
	public boolean isExistImage()
	{
		// True whenever any object exists, of whatever kind.
		return canvasObjects.size() != 0;
	}
}
