/*
 * Records one rotate-and-scale of a canvas object as its old and new angle and scale ratio. Undo
 * and redo each apply the angle and ratio together in a single model call, and inside a group
 * repeated changes to the same object merge into one item.
 */
package com.alnorex.canvas.undoManager;

import com.alnorex.canvas.canvasModel.CanvasObject;

//for undo or redo rotate and scale action
public class UndoScaleAndRotateObjectItem extends UndoSelfUpdateObject
{
	protected float oldAngle = 0.0f;
	protected float oldScaleRatio = 1.0f;
	
	protected float newAngle = 0.0f;   
	protected float newScaleRatio = 1.0f;
	
    public UndoScaleAndRotateObjectItem(CanvasObject obj,  UndoManager manager, 
    		float oldRotateAngle, float newRotateAngle, float oldRatio, float newRatio)
    {
        super(obj, manager);
        oldAngle = oldRotateAngle;
        newAngle = newRotateAngle;
        oldScaleRatio = oldRatio;
        newScaleRatio = newRatio;
    }

    @Override
    public void updateSelf(UndoSelfUpdateObject obj)
    {
    	// Only the new values are copied, so the first old values survive: turning from 0 to 30
    	// degrees and then from 30 to 45 undoes straight to 0 and redoes to 45. A null argument
    	// leaves the item unchanged.
    	UndoScaleAndRotateObjectItem item = (UndoScaleAndRotateObjectItem)obj;
        if(item != null)
        {
            newAngle = item.newAngle;
            newScaleRatio = item.newScaleRatio;
        }
    }

    @Override
    public void undo()
    {
    	parentManager.targetModel.rotateAndScaleCanvasObject(targetObject, oldAngle, oldScaleRatio, false);
    }

    @Override
    public void redo()
    {
    	parentManager.targetModel.rotateAndScaleCanvasObject(targetObject, newAngle, newScaleRatio, false);
    }
}
