/*
 * Callbacks through which a canvas model requests repaints and reports undo and redo availability.
 */
package com.alnorex.canvas.canvasModel;

import android.graphics.RectF;

public interface CanvasModelListener
{
	void canvasModelNeedsInvalidate();
	
	void canvasModelNeedsInvalidateWithRect(RectF invalidRect);
	
	void canvasCanUndo(boolean can);
	
	void canvasCanRedo(boolean can);
}
