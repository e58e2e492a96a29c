/*
 * Holds the stroke color, width and Path shared by the line and freehand tools. Subclasses build
 * the path during touches and read the color and width when drawing and committing. The defaults
 * are black and 5.
 */
package com.alnorex.canvas.tools;

import android.graphics.Color;
import android.graphics.Path;

import com.alnorex.canvas.CanvasController;

public abstract class PathBaseTool extends AnnotationTool{

	/*
	 *  Protected member variables
	 * */	
	protected int pathColor = Color.BLACK;
	protected float pathWidth = 5;
	protected Path path = new Path();
	
	/*
	 * Public API
	 * */
	public PathBaseTool ( CanvasController pController ){
		super ( pController );
	}
	
	public void setPathColor( int color ){
		pathColor = color;
	}
	
	public int getPathColor(){
		return pathColor;
	}
	
	public void setPathWidth( float width ){
		pathWidth = width;
	}
	
	public float getPathWidth(){
		return pathWidth;
	}
	
}
