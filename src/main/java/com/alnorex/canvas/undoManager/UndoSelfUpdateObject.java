/*
 * Base for undo items that a group can merge, through updateSelf, with a later item of the same
 * class for the same object.
 */
package com.alnorex.canvas.undoManager;

import com.alnorex.canvas.canvasModel.CanvasObject;

//undo item of self-update
public abstract class UndoSelfUpdateObject extends UndoItem
{

    public UndoSelfUpdateObject(CanvasObject obj, UndoManager manager)
    {
        super(obj, manager);
    }
    public abstract void updateSelf(UndoSelfUpdateObject obj);
}
