/*
 * Mutable 2D float vector whose arithmetic methods change it in place instead of returning a new
 * vector; toPoint copies the result into a PointF.
 */
package com.alnorex.canvas.utilities;

import android.graphics.PointF;

public class Vector2D {
	public float x;
	public float y;
	
	public Vector2D(float _x, float _y) {
		x = _x;
		y = _y;
	}
	
	/**
	 * Builds the offset from src to des: src (1, 2) and des (4, 6) give (3, 4).
	 */
	public Vector2D(PointF src, PointF des) {
		x = des.x - src.x;
		y = des.y - src.y;
	}
		
	public void divid(float value)
	{
		x = x / value;
		y = y / value;
	}
	
	public void multi(float value)
	{
		x = x * value;
		y = y * value;
	}
	
	public void add(Vector2D v)
	{
		x = x + v.x;
		y = y + v.y;
	}

	public void dec(Vector2D v) {
		x = x - v.x;
		y = y - v.y;
	}

	public PointF toPoint() {
		return new PointF(x, y);
	}
}
