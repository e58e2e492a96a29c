package com.alnorex.canvas.undoManager;

import com.alnorex.canvas.canvasModel.CanvasObject;

//class for undo or redo AddObject action
public class UndoAddObjectItem extends UndoItem
{
    public UndoAddObjectItem(CanvasObject obj, UndoManager manager)
    {
        super(obj, manager);
    }
    @Override
    public void undo()
    {
        //do model remove recently added object action
        parentManager.targetModel.removeCanvasObject(targetObject, false);
    }

    @Override
    public void redo()
    {
        // Redo re-adds the instance kept in targetObject, so its identity holds across repeated
        // undo and redo.
        parentManager.targetModel.addCanvasObject(targetObject, false);
    }
}
