/*
 * Adds a fill flag and fill colour to path-based canvas objects, with fillColor black until
 * setFilledColor changes it.
 */
package com.alnorex.canvas.canvasModel;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

public abstract class ShapeObject  extends PathBaseObject{
    protected boolean isFilled = false;
    protected int     fillColor = Color.BLACK;

    public ShapeObject(RectF rect, int color, float width, boolean fill) {
        super(rect, color, width);
        isFilled = fill;
    }

    public void setFilledColor(int color) {
        fillColor = color;
    }

    public int getFilledColor() {
        return fillColor;
    }

    /**
     * Both tests report no hit by default; subclasses override them.
     */
    @Override
    public boolean hitTest(PointF pt) {
        return false;
    }

    public boolean eraseTest(RectF eraserRect) {
        return false;
    }


}
