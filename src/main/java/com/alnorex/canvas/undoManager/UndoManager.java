package com.alnorex.canvas.undoManager;

import android.graphics.PointF;

import com.alnorex.canvas.canvasModel.CanvasModel;
import com.alnorex.canvas.canvasModel.CanvasObject;

import java.util.Stack;

//Connecting model and all undo items
public class UndoManager
{
	//operation model
	protected CanvasModel targetModel = null;
	
	//undo stack
	protected Stack<UndoItem> undoStack = new Stack<UndoItem>();
	
	//redo stack
	protected Stack<UndoItem> redoStack = new Stack<UndoItem>();
    
	//group item being collected while grouping is active
	protected UndoGroupingItem groupItem = null;
    
    // Construct accept model object
    public UndoManager(CanvasModel canvas)
    {
        targetModel = canvas;
    }
    
    //Used for UI status, judge status (gray button)
    public boolean canUndo()
    {
        // A group counts as one entry, however many actions it holds.
        return undoStack.size() > 0;
    }
    
    //for UI status
    public boolean canRedo()
    {
        return redoStack.size() > 0;
    }
    
    //clear undo stack
    public void clearUndoStack()
    {
        try
        {
            undoStack.clear();
            
            //try to update UI, gray undo button
            notifiedListeners();
        }
        catch(Exception ex)
        {

        }
    }
    
    //clear redo stack
    public void clearRedoStack()
    {
        try
        {
            redoStack.clear();
            notifiedListeners();
        }
        catch(Exception ex)
        {

        }
    }

    // Undo Action by pop undo item
    public void undo()
    {
        // Popping an empty stack throws EmptyStackException, which the catch below swallows, so
        // undo with nothing to undo does nothing. If item.undo() throws, the item is on neither
        // stack and listeners are not told.
        try
        {
        	//Pop item
            UndoItem item = undoStack.pop();
          
            //execute
            item.undo();
            
          //push to redo stack, for redo action
            redoStack.push(item);
            
            //try to update UI, gray undo/redo button
            notifiedListeners();
        }
        catch(Exception e)
        {

        }
    }
    
    // Redo action by pop redo item
    public void redo()
    {
        // As in undo: an empty redo stack is a silent no-op, and an exception from item.redo()
        // drops the item from both stacks.
        try 
        {
        	//Pop item
            UndoItem item = redoStack.pop();
            
            //execute
            item.redo();
            
          //push to undo stack
            undoStack.push(item);
            
            //try to update UI, gray undo/redo button
            notifiedListeners();
        }
        catch(Exception ex)
        {

        }
    }

    //Func add obj to stack
    public void addCanvasObjectOccur(CanvasObject obj)
    {
        // The item keeps obj by reference, so it acts on the live object when undone.
        UndoItem item = new UndoAddObjectItem(obj, this);
        
        // While grouping is active, the item goes only into the group. The stacks and listeners
        // are left alone until endGrouping.
        if(groupItem != null)
        { 
            //for group item
            groupItem.addItemToGroups(item);
        }
        else 
        {
            //single item
            undoStack.push(item);
            // Any new action makes the redo history unreachable, so it is cleared.
            redoStack.clear();
            
            //try to update UI, gray undo/redo button
            notifiedListeners();
        }
    }
    
    //Func remove obj to stack
    public void removeCanvasObjectOccur(CanvasObject obj)
    {
        UndoItem item = new UndoRemoveObjectItem(obj, this);
        
        if(groupItem != null)
        {
            //for group item
            groupItem.addItemToGroups(item);
        }
        else
        {
        	//single item
            undoStack.push(item);
            redoStack.clear();
            
            //try to update UI, gray undo/redo button
            notifiedListeners();
        }
    }
    
    //Func: move obj to stack
    public void moveCanvasObjectOccur(CanvasObject obj, PointF oldPos, PointF newPos)  
    {
    	 UndoItem item = new UndoMoveObjectItem(obj, this, oldPos, newPos);
         
         // Inside a group, repeated moves of one object collapse into one item. It keeps the first
         // old position and the latest new one.
         if(groupItem != null)
         { 
             //if occur duplicate move obj item, we replace move item
             groupItem.addItemToGroups(item);
         }
         else 
         {
             //single item
             undoStack.push(item);
             redoStack.clear();
             
             //try to update UI, gray undo/redo button
             notifiedListeners();
         }
    }
    
    //Func: rotate and scale obj to stack
    public void rotateAndScaleCanvasObjectOccur(CanvasObject obj, 
    		float oldAngle, float newAngle, float oldRatio, float newRatio) 
    {
    	
    	UndoItem item = 
    			new UndoScaleAndRotateObjectItem(obj, this, oldAngle, newAngle, oldRatio, newRatio);
        
        // For example, angles 0 to 10 and then 10 to 25 become one item from 0 to 25.
        if(groupItem != null)
        { 
            //if occur duplicate item, we only replace rotate and scale item
            groupItem.addItemToGroups(item);
        }
        else 
        {
            //single item
            undoStack.push(item);
            redoStack.clear();
            
            //try to update UI, gray undo/redo button
            notifiedListeners();
        }
    	 
    }

    //Func: init and push group item
    public void startGrouping()
    {
    	//undo and redo are group item
    	groupItem = new UndoGroupingItem(null, this);
    }
    
    //Func: push the collected group item to the undo stack
    public void endGrouping()
    {
        // The whole collected group becomes a single undo step; without a started group there is
        // nothing to push.
        if(groupItem == null)
        {
            return;
        }
        undoStack.add(groupItem);
        redoStack.clear();
        // Resetting groupItem makes later *Occur calls push single items again.
        groupItem = null;
        notifiedListeners();
    }
 
    //Func: update undo/redo UI button
    private void notifiedListeners()
    {
        // Listeners are reached only through the model. With no model, stack changes happen
        // without any notification.
        if(targetModel != null)
        {
        	targetModel.undoNotified();
        	targetModel.redoNotified();
        }
    }
}
