/*
 * Callbacks for undo and redo availability and for starting and ending text edits.
 */
package com.alnorex.canvas;

import android.graphics.PointF;

public interface CanvasStatusListener {
	public void undoStatus(boolean on);

	public void redoStatus(boolean on);

	public void startTextEdit(PointF p1);

	public void endTextEdit();
}
