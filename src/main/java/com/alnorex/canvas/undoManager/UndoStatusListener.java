package com.alnorex.canvas.undoManager;

/**
 * UndoStatusListener is a listener interface for whom is interested in capability 
 * to undo and redo changes.
 */
public interface UndoStatusListener {
	/*
	 * Undo is capability or not
	 */
	public void undoNotified(boolean canUndo);
	
	/*
	 * Redo is capability or not
	 */
	public void redoNotified(boolean canRedo);
}
