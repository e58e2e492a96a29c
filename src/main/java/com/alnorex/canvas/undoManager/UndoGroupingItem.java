package com.alnorex.canvas.undoManager;

import com.alnorex.canvas.canvasModel.CanvasObject;

import java.util.ArrayList;
import java.util.List;

//UndoGroupItem is combined by many UndoItem
public class UndoGroupingItem extends UndoItem
{
    protected List<UndoItem> groups = new ArrayList<UndoItem>();

    public UndoGroupingItem(CanvasObject obj, UndoManager manager)
    {
        super(obj, manager);
    }

    //upsert item to group
    public void addItemToGroups(UndoItem item)
    {
    	// Items merge only with an existing self-updating item of the same class for the same object
    	// reference (==, not equals). Anything else is added as a new entry.
    	for(UndoItem temp : groups) {
    		if (temp instanceof UndoSelfUpdateObject)
            {
                UndoSelfUpdateObject updateItem = (UndoSelfUpdateObject) temp;
                if(item.getClass() == temp.getClass() && item.getTargetObject() == temp.getTargetObject())
                {
                    updateItem.updateSelf((UndoSelfUpdateObject)item);  //modify itself
                    return;
                }
            }
      	}
        groups.add(item);   //if not found, then add new undo item to group
    }

    @Override
    public void undo()
    {
        // Children are undone newest first, the reverse of the order they were added in.
        for (int i = groups.size() - 1; i >= 0; i--)
        {
          groups.get(i).undo();   //group action by undo
        }
    }

    @Override
    public void redo()
    {
        // Children are redone in the order they were added to the group.
        for (UndoItem item : groups)
        {
            item.redo();    //group action by redo
        }
    }
}
