/*
 * Records one move of a canvas object as its start and end positions. Undo sends the object back
 * to where it began and redo sends it to where it ended, both through the manager's model.
 */
package com.alnorex.canvas.undoManager;

import android.graphics.PointF;

import com.alnorex.canvas.canvasModel.CanvasObject;

//Class for undo or redo move object action
public class UndoMoveObjectItem extends UndoSelfUpdateObject
{
    protected PointF oldPosition = null;

    protected PointF newPosition = null;

    public UndoMoveObjectItem(CanvasObject obj,  UndoManager manager, PointF oldPos, PointF newPos)
    {
        super(obj, manager);
        oldPosition = oldPos;
        newPosition = newPos;
    }

    @Override
    public void updateSelf(UndoSelfUpdateObject obj)
    {
    	// Keeps its own start and takes only the newer end, so inside a group the moves A to B and
    	// then B to C merge into one item from A to C; a null argument leaves the item unchanged.
    	UndoMoveObjectItem item = (UndoMoveObjectItem)obj;
        if(item != null)
        {
            newPosition = item.newPosition;
        }
    }

    @Override
    public void undo()
    {
    	parentManager.targetModel.moveCanvasObject(targetObject, oldPosition, false);
    }

    @Override
    public void redo()
    {
    	parentManager.targetModel.moveCanvasObject(targetObject, newPosition, false);
    }
}
