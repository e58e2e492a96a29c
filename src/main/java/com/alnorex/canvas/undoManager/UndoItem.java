package com.alnorex.canvas.undoManager;

import com.alnorex.canvas.canvasModel.CanvasObject;

//Undo save object and undo manager
public abstract class UndoItem
{
	//Snapshot target object 
    protected CanvasObject targetObject = null;
    
    //UndoManger parent
    protected UndoManager parentManager = null;

    //Construct
    public UndoItem(CanvasObject obj, UndoManager manager)
    {
        // obj may be null: the grouping item is built with no target object.
        targetObject = obj;
        parentManager = manager;
    }

    //Get target object
    public CanvasObject getTargetObject()
    {
        return targetObject;
    }

    //Undo
    public abstract void undo();

    //Redo
    public abstract void redo();
}
