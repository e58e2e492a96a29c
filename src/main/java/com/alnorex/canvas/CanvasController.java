/*
 * Coordinates a set of tagged canvas models, one view and a group of annotation tools. Models are
 * created and picked by tag, compared without regard to case. The current model is wired to the
 * current view and has this controller as its listener; undo, redo and most clearing act on it
 * alone. Touch, scale and rotate events go to the tool chosen with switchToTool, and multi-touch
 * gestures are passed on only while the selection tool is active. Model callbacks become view
 * invalidations posted to the view's queue, and undo and redo status calls go to every registered
 * status listener.
 */
package com.alnorex.canvas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.alnorex.canvas.canvasModel.CanvasModel;
import com.alnorex.canvas.canvasModel.CanvasModelListener;
import com.alnorex.canvas.canvasModel.CanvasObject;
import com.alnorex.canvas.canvasModel.ImageObject;
import com.alnorex.canvas.tools.AnnotationTool;
import com.alnorex.canvas.tools.EraserTool;
import com.alnorex.canvas.tools.FreehandTool;
import com.alnorex.canvas.tools.LineTool;
import com.alnorex.canvas.tools.PointerTool;
import com.alnorex.canvas.tools.SelectionTool;
import com.alnorex.canvas.tools.ShapeTool;

import java.util.ArrayList;
import java.util.List;

public class CanvasController implements CanvasModelListener {

	public enum Tool {FREEHAND, HIGHLIGHTER, POINTER, SELECTION, LINE, SHAPE, ERASER};
	public enum MultiEvent { SCALE, ROTATE };

	protected CanvasView curCanvasView = null;
	protected CanvasModel curCanvasModel = null;
	protected List<CanvasModel> canvasModels = new ArrayList<CanvasModel>();
	protected List<CanvasStatusListener> statusListeners = new ArrayList<CanvasStatusListener>();

	// annotation tool
	protected AnnotationTool curTool = null;
	protected LineTool lineTool = null;
	protected FreehandTool freehandTool = null;
	protected FreehandTool highlighter = null;
	protected SelectionTool selectionTool = null;
	protected PointerTool pointerTool = null;
	protected ShapeTool shapeTool = null;
	protected EraserTool eraserTool = null;

	public CanvasController() {
		lineTool = new LineTool(this);
		freehandTool = new FreehandTool(this);
		highlighter = new FreehandTool(this);
		selectionTool = new SelectionTool(this);
		pointerTool = new PointerTool(this);
		shapeTool = new ShapeTool(this);
		eraserTool = new EraserTool(this);

		// The highlighter is a second FreehandTool that differs from the freehand pen only in
		// these settings: a translucent colour (alpha 100 of 255) and a width of 15.
		highlighter.setPathColor(Color.argb(100, 100, 150, 130));
		highlighter.setPathWidth(15f);
	}

	public void setEraserIcon(Bitmap icon){
	    eraserTool.setDrawIcon(icon);
	}

	public void setPointerIcon(Bitmap icon){
	    pointerTool.setDrawIcon(icon);
	}

	public void release() {
		lineTool = null;
		freehandTool = null;
		highlighter = null;
		selectionTool = null;
		pointerTool = null;
		shapeTool = null;
		eraserTool = null;
	}

	public void registerForStatusListener(CanvasStatusListener l) {
		statusListeners.add(l);
	}

	public void unregisterForStatusListener(CanvasStatusListener l) {
		statusListeners.remove(l);
	}
	
	/*
	 * Canvas Model management functions
	 */
	public int allocateCanvasModel(Rect unitResolution, String tag) {
		// Tags are compared case-insensitively, so "Page" and "page" clash. A clash returns -1 and
		// leaves both the list and the current model unchanged.
		for (CanvasModel temp : canvasModels) {
			if (temp.getCanvasModelTag().equalsIgnoreCase(tag)) {
				return -1;
			}
		}
		// A new model is stored and made current at once, which detaches whichever model was
		// current before; 0 means success.
		CanvasModel canvas = new CanvasModel(unitResolution);
		canvas.setCanvasModelTag(tag);
		canvasModels.add(canvas);

		// set current canvas to new canvas
		setCurrentCanvasModel(canvas);

		return 0;
	}

	public void canvasViewSizeChanged(CanvasView canvasView) {
		// Only the view currently shown is handled. The model's existing scale is set again about
		// the centre of the resized view; for example, an 800x600 view gives the centre (400,
		// 300).
		if (curCanvasView == canvasView && curCanvasModel != null) {

			float originW = canvasView.getWidth();
			float originH = canvasView.getHeight();
			PointF curZoomCenterPointF = new PointF(originW/2, originH/2);
			double scale = curCanvasModel.getScale();
			curCanvasModel.setScale(scale, curZoomCenterPointF);
		}
	}

	public void render(Canvas canvas) {
		// Assumes a tool has already been chosen through switchToTool, since curTool starts as
		// null.
		curTool.render(canvas);
	}

	public CanvasModel getCurrentCanvasModel() {
		return curCanvasModel;
	}

	/**
	 * Uses the same case-insensitive match as allocateCanvasModel. Returns 0 when a tag matches;
	 * otherwise returns -1 and the current model stays.
	 */
	public int setCurrentCanvasTo(String tag) {
		for (CanvasModel canvas : canvasModels) {
			if (canvas.getCanvasModelTag().equalsIgnoreCase(tag)) {
				setCurrentCanvasModel(canvas);
				return 0;
			}
		}
		return -1;
	}

	/**
	 * Clears objects only in the current model. When recordUndo is true, its undo and redo history
	 * is emptied too. Does nothing if no model is current.
	 */
	public void clearCurrentCanvasModel(boolean recordUndo) {
		if (curCanvasModel != null) {
			curCanvasModel.clearAllObjects(true);
			if (recordUndo) {
			    curCanvasModel.clearUndoAndRedoStack();
			}
		}
	}

	public void clearAllCanvasModel(boolean recordUndo) {
		// clear all canvas
		for(CanvasModel cm : canvasModels) {
			cm.clearAllObjects(true);
		}
		
		if (recordUndo) {
		    // only clear current undo and redo stack
		    curCanvasModel.clearUndoAndRedoStack();
		}
	}

	public void releaseCanvasModelWithTag(String tag) {
		try {
			// The current model is detached from this listener and from the view before being
			// dropped, which leaves no current model.
			if (curCanvasModel != null && curCanvasModel.getCanvasModelTag()
					.equalsIgnoreCase(tag)) {
				canvasModels.remove(curCanvasModel);
				curCanvasModel.unregisterForCanvasModelListener(this);
				curCanvasModel.setDisplayView(null);
				curCanvasModel = null;
				return;
			}
	
			// For any other model only the list entry is removed. Returning right after remove
			// ends the loop, because iterating further over a modified ArrayList throws
			// ConcurrentModificationException. Any exception in this method is caught and ignored.
			for (CanvasModel cm : canvasModels) {
				if (cm.getCanvasModelTag().equalsIgnoreCase(tag)) {
					canvasModels.remove(cm);
					return;
				}
			}
		} catch (Exception ex) {
		}
	}

	public void releaseAllCanvasModel() {
		canvasModels.clear();
		curCanvasModel = null;
	}

	/*
	 * Canvas View management functions
	 */
	public void setCurrentCanvasView(CanvasView view) {
		// The view is kept even when no model is current; setCurrentCanvasModel attaches it to
		// whichever model becomes current later.
		curCanvasView = view;
		if(curCanvasModel != null) {
			curCanvasModel.setDisplayView(view);
		}
	}

	public CanvasView getCurrentCanvasView() {
		return curCanvasView;
	}

	public void addImageToCurrentCanvas(Bitmap image, RectF boundary) {
		if (curCanvasModel != null) {
			// If no model is current, the image is not added anywhere.
			CanvasObject imgObj = new ImageObject(image, boundary);
			curCanvasModel.addCanvasObject(imgObj, true);
		}
	}

	/*
	 * Annotation tool selection and setting functions
	 */
	public void forceToLeaveCurrentTool() {
		if (curTool != null) {
			curTool.leaveTool();
		}
	}

	public void switchToTool(Tool toolName) {
		// The outgoing tool's leaveTool runs before the switch, even when the same tool is chosen
		// again.
		if (curTool != null) {
			curTool.leaveTool();
		}

		switch (toolName) {
			case FREEHAND:
				curTool = freehandTool;
				break;
			case HIGHLIGHTER:
				curTool = highlighter;
				break;
			case POINTER:
				curTool = pointerTool;
				break;
			case SELECTION:
				curTool = selectionTool;
				break;
			case LINE:
				curTool = lineTool;
				break;
			case SHAPE:
				curTool = shapeTool;
				break;
			case ERASER:
				curTool = eraserTool;
				break;
		}
	}

	public void setColor(int color) {
		freehandTool.setPathColor(color);
		// Masking with 0x96ffffff keeps the RGB bits and ANDs the alpha with 0x96. For example,
		// 0xFF3366CC becomes 0x963366CC, and an alpha of 0x80 stays 0x80. The pointer, selection
		// and eraser tools do not get the colour.
		int highlightColor = 0x96ffffff & color;
		highlighter.setPathColor(highlightColor);
		lineTool.setPathColor(color);
		shapeTool.setPathColor(color);
	}

	public int getToolColor(Tool toolName) {
		// POINTER, SELECTION and ERASER have no path colour here, so they report Color.WHITE.
		int returnColor = Color.WHITE;
		switch (toolName) {
			case FREEHAND: {
				returnColor = freehandTool.getPathColor();
				break;
			}
			case HIGHLIGHTER: {
				returnColor = highlighter.getPathColor();
				break;
			}
			case LINE: {
				returnColor = lineTool.getPathColor();
				break;
			}
			case SHAPE: {
				returnColor = shapeTool.getPathColor();
				break;
			}
		}
		return returnColor;
	}

	public void setToolWidth(Tool toolName, float width) {
		// Widths apply only to the four drawing tools; a call for any other tool does nothing.
		switch (toolName) {
			case FREEHAND: {
				freehandTool.setPathWidth(width);
				break;
			}
			case HIGHLIGHTER: {
				highlighter.setPathWidth(width);
				break;
			}
			case LINE: {
				lineTool.setPathWidth(width);
				break;
			}
			case SHAPE: {
				shapeTool.setPathWidth(width);
				break;
			}
		}
	}

	public float getToolWidth(Tool toolName) {
		// Non-drawing tools report a width of 0.
		float returnWidth = 0;
		switch (toolName) {
			case FREEHAND: {
				returnWidth = freehandTool.getPathWidth();
				break;
			}
			case HIGHLIGHTER: {
				returnWidth = highlighter.getPathWidth();
				break;
			}
			case LINE: {
				returnWidth = lineTool.getPathWidth();
				break;
			}
			case SHAPE: {
				returnWidth = shapeTool.getPathWidth();
				break;
			}
		}
		return returnWidth;
	}

	public void setShape(ShapeTool.Shape shape){
		shapeTool.setShape(shape);
	}
	
	public ShapeTool.Shape getShape(){
		return shapeTool.getCurrentShape();
	}
	
	public void setShapeFilledColor(int color) {
		shapeTool.setFilledColor(color);
	}
	
	public int getShapeFilledColor() {
		return shapeTool.getFilledColor();
	}
	
	public void fillShape(boolean filled) {
		shapeTool.setFilled(filled);
	}
	
	public boolean isShapeFilled() {
		return shapeTool.getFilled();
	}
	
	public void undo() {
	    // When the selection tool is active, its selection is cleared before the model undoes.
	    // This needs a current model.
	    if(curTool == selectionTool) {
		selectionTool.deselectObjects();
	    }
	    curCanvasModel.undo();
	}

	public void redo() {
		// Like undo and isExistImage, this needs a current model.
		curCanvasModel.redo();
	}

	public boolean isExistImage(){
		return curCanvasModel.isExistImage();
	}

	/*
	 * From CanvasModel
	 */
	@Override
	public void canvasCanUndo(boolean on) {
		// Each undo-state change from the model goes to every status listener in registration
		// order.
		for(CanvasStatusListener l : statusListeners) {
			l.undoStatus(on);
		}
	}

	@Override
	public void canvasCanRedo(boolean on) {
		for(CanvasStatusListener l : statusListeners) {
			l.redoStatus(on);
		}
	}

	@Override
	public void canvasModelNeedsInvalidate() {
		currentCanvasViewInvalidate();
	}

	@Override
	public void canvasModelNeedsInvalidateWithRect(RectF dirty) {
		// Dirty areas arrive in canvas coordinates and are mapped through the viewport scale
		// before the view is invalidated.
		RectF rect = viewPortTransfrom(dirty);

		currentCanvasViewInvalidateWithRect(rect);
	}

	public void annotationToolActionInvalidateView() {
		currentCanvasViewInvalidate();
	}

	/**
	 * Rects from tools are used as given, with no viewport transform.
	 */
	public void annotationToolActionInvalidateViewWithRect(RectF rect) {
		currentCanvasViewInvalidateWithRect(rect);
	}

	public void singleTouchDownEventHandle(PointF pt) {
		// Touch events are dropped until a tool is chosen.
		if (curTool != null)
			curTool.touchDown(pt);
	}

	public void singleTouchDragEventHandle(PointF pt) {
		if (curTool != null)
			curTool.touchDrag(pt);
	}

	public void singleTouchReleaseEventHandle(PointF pt) {
		if (curTool != null)
			curTool.touchRelease(pt);
	}

	public boolean askToHandleMultiPoint(PointF p1, PointF p2) {
		// only selection tool will handle multi point event
		if (curTool != selectionTool) {
		    return false;
		}
		return selectionTool.handleMultiPoint(p1, p2);
	}

	public boolean askToHandleSingleTouch(PointF p1) {
		// Any tool other than selection takes every single touch. The selection tool takes a touch
		// only when the point hits a selected object.
		if (curTool != selectionTool || selectionTool.hitOnSelectedObjects(p1)) {
	  	    return true;
		} else {
		    return false;
		}
	}

	public void onScale(float scale) {
		// Scale, rotate and end-of-gesture calls reach only the selection tool, and only while it
		// is active.
		if (curTool == selectionTool) {
			selectionTool.onScale(scale);
		}
	}

	public void endScaleAndRotate() {
		if (curTool == selectionTool)
			selectionTool.endScaleAndRotate();
	}

	public void onRotate(float rotate) {
		if (curTool == selectionTool)
			selectionTool.onRotate(rotate);
	}

	public void drawCanvasToBitmap(Canvas canvas, float scaleRatioX, float scaleRatioY, float moveX,
			float moveY) {
		if (curCanvasModel != null) {
			// Renders the current model with the given scale ratios and offsets; does nothing if
			// no model is current.
			curCanvasModel.renderCanvasWithScaleRatio(canvas, scaleRatioX, scaleRatioY, moveX, moveY);
		}
	}

	public void startTextEdit(PointF pt) {
	    // Text edit start and end are relayed to all status listeners.
	    for(CanvasStatusListener l : statusListeners) {
		l.startTextEdit(pt);
	    }	    
	}

	public void endTextEdit() {
	    for(CanvasStatusListener l : statusListeners) {
		l.endTextEdit();
	    }
	}

	// private functions
	private void currentCanvasViewInvalidate() {
		// Invalidation is posted to the view's message queue rather than called directly, so it
		// runs on the UI thread whichever thread the model or tool calls from. Without a view
		// nothing happens.
		if (curCanvasView != null) {
				final Runnable myRunnable = new Runnable() {
					public void run() {
						curCanvasView.invalidate();
					}
				};
				curCanvasView.post(myRunnable);
		}
	}

	private void currentCanvasViewInvalidateWithRect(final RectF dirty) {
		if (curCanvasView != null) {
			final Runnable myRunnable = new Runnable() {
				public void run() {
					// The float rect is converted to an integer Rect by CanvasUtilities when the
					// posted task runs.
					curCanvasView.invalidate(CanvasUtilities.getRectFromRectF(dirty));
				}
			};
			curCanvasView.post(myRunnable);
		}
	}

	private void setCurrentCanvasModel(CanvasModel canvasModel) {
		// A null model is ignored. The old model loses this listener and its view before the new
		// model gets them.
		if (canvasModel != null) {
			if (curCanvasModel != null) {
				curCanvasModel.unregisterForCanvasModelListener(this);
				curCanvasModel.setDisplayView(null);
			}

			curCanvasModel = canvasModel;
			curCanvasModel.setDisplayView(curCanvasView);
			curCanvasModel.registerForCanvasModelListener(this);
			// These two calls come after registration, so any callbacks they trigger reach this
			// controller.
			curCanvasModel.undoNotified();
			curCanvasModel.redoNotified();
			currentCanvasViewInvalidate();
		}
	}

	/**
	 * Maps a canvas rect to view coordinates by scaling about the view centre. With scale 2 and
	 * view width 100, transX = (100 - 200) / 2 = -50, so left 10 becomes 10 * 2 - 50 = -30. At
	 * scale 1 the rect is unchanged.
	 */
	private RectF viewPortTransfrom(RectF canvasRect){
		RectF temp = new RectF(canvasRect);
		float canvasScale = (float)curCanvasModel.getScale();
		float viewWidth = curCanvasView.getWidth();
		float viewHeight = curCanvasView.getHeight();
		float transX = (viewWidth - (viewWidth * canvasScale))/2;
		float transY = (viewHeight - (viewHeight * canvasScale))/2;
		temp.set(temp.left * canvasScale + transX, temp.top * canvasScale + transY,
				temp.right * canvasScale + transX, temp.bottom * canvasScale + transY);
		
		return temp;
	}

}
