/*
 * Mirrors the add item: undo puts the removed object back into the manager's model and redo takes
 * the same stored object out again.
 */
package com.alnorex.canvas.undoManager;

import com.alnorex.canvas.canvasModel.CanvasObject;

//for undo or redo remove action
public class UndoRemoveObjectItem extends UndoItem
{
    public UndoRemoveObjectItem(CanvasObject obj, UndoManager manager)
    {
        super(obj, manager);
    }

    @Override
    public void undo()
    {
    	parentManager.targetModel.addCanvasObject(targetObject, false);
    }

    @Override
    public void redo()
    {
    	parentManager.targetModel.removeCanvasObject(targetObject, false);
    }
}
