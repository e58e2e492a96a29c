/*
 * Draws circle, oval, triangle and rectangle shapes by dragging. While the finger is down, render
 * rebuilds a preview path from startPoint and endPoint in view coordinates. At release,
 * annotationDone turns the same rectangle into a shape object in model coordinates and adds it to
 * the current canvas model. The triangle's vertices in both the preview and the stored object are
 * chosen from the model's rotation, so the preview and the result match.
 */
package com.alnorex.canvas.tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.alnorex.canvas.CanvasController;
import com.alnorex.canvas.CanvasUtilities;
import com.alnorex.canvas.canvasModel.CanvasObject;
import com.alnorex.canvas.canvasModel.CircleObject;
import com.alnorex.canvas.canvasModel.OvalObject;
import com.alnorex.canvas.canvasModel.RectangleObject;
import com.alnorex.canvas.canvasModel.ShapeObject;
import com.alnorex.canvas.canvasModel.TriangleObject;

public class ShapeTool extends PathBaseTool {

	public enum Shape {
		CIRCLE, OVAL, TRIANGLE, RECTANGLE
	}

	protected Shape currentShape = Shape.CIRCLE;

	/**
	 * Fill settings apply both to the preview and to the object created at release.
	 */
	boolean filled = false;
	int fillColor = Color.BLACK;
	PointF startPoint = new PointF();
	PointF endPoint = new PointF();

	public ShapeTool(CanvasController pController) {
		super(pController);
	}

	public void setShape(Shape shape) {
		currentShape = shape;
	}

	public Shape getCurrentShape() {
		return currentShape;
	}

	public void setFilled(boolean on) {
		filled = on;
	}

	public boolean getFilled() {
		return filled;
	}

	public void setFilledColor(int color) {
		fillColor = color;
	}

	public int getFilledColor() {
		return fillColor;
	}

	@Override
	public void render(Canvas canvas) {
		if (needPainting) {
			canvas.save();

			// The path is cleared and rebuilt on every frame from the current corners rather than
			// being accumulated.
			path.rewind();
			switch (currentShape) {
			case CIRCLE:
				drawCircle();
				break;
			case OVAL:
				drawOval();
				break;
			case TRIANGLE:
				drawTriangle();
				break;
			case RECTANGLE:
				drawRectangle();
				break;
			default:
				break;
			}

			Paint bkgPaint = new Paint();
			bkgPaint.setColor(pathColor);
			bkgPaint.setStrokeWidth(pathWidth);
			bkgPaint.setStrokeJoin(Paint.Join.MITER);
			bkgPaint.setStrokeCap(Paint.Cap.BUTT);
			bkgPaint.setAntiAlias(true);
			// A filled shape is drawn entirely in fillColor with no outline, while an outline
			// shape uses pathColor.
			if (filled) {
				bkgPaint.setStyle(Paint.Style.FILL);
				bkgPaint.setColor(fillColor);
			} else
				bkgPaint.setStyle(Paint.Style.STROKE);

			canvas.drawPath(path, bkgPaint);
			canvas.restore();
		}
	}

	@Override
	public void annotationDone() {
		// A press with no movement creates no object.
		if ((startPoint.x != endPoint.x) || (startPoint.y != endPoint.y)) {
			CanvasObject temp = null;
			try {
				RectF objRect = CanvasUtilities.getRectFFromTwoPoint(startPoint,
						endPoint);

				switch (currentShape) {
				case CIRCLE:
					temp = new CircleObject(
							transformObjectRectToCanvasModel(objRect),
							pathColor, pathWidth, filled);
					break;
				case OVAL:
					temp = new OvalObject(
							transformObjectRectToCanvasModel(objRect),
							pathColor, pathWidth, filled);
					break;
				case TRIANGLE:
					RectF tr = transformObjectRectToCanvasModel(objRect);
					// Triangle vertices are relative to the object's own frame: a model rectangle
					// (10,20,50,80) becomes (0,0,40,60), giving the apex (20,0) and the base
					// corners (0,60) and (40,60).
					tr.offsetTo(0, 0);
					PointF pt1, pt2, pt3;

					pt1 = new PointF((tr.left + tr.right) / 2, tr.top);
					pt2 = new PointF(tr.left, tr.bottom);
					pt3 = new PointF(tr.right, tr.bottom);
					int r = (int) parentController.getCurrentCanvasModel()
							.getRotate();
					// Only whole values exactly equal to 90, 180 or 270 after the modulo pick
					// another orientation; 450 becomes 90, but a negative value such as -90 stays
					// negative and keeps the default apex-top layout.
					r %= 360;
					if (r == 90) {
						pt1 = new PointF(tr.left, (tr.top + tr.bottom) / 2);
						pt2 = new PointF(tr.right, tr.bottom);
						pt3 = new PointF(tr.right, tr.top);
					} else if (r == 180) {
						pt1 = new PointF((tr.left + tr.right) / 2, tr.bottom);
						pt2 = new PointF(tr.left, tr.top);
						pt3 = new PointF(tr.right, tr.top);
					} else if (r == 270) {
						pt1 = new PointF(tr.right, (tr.top + tr.bottom) / 2);
						pt2 = new PointF(tr.left, tr.bottom);
						pt3 = new PointF(tr.left, tr.top);
					}

					temp = new TriangleObject(
							transformObjectRectToCanvasModel(objRect),
							pathColor, pathWidth, filled, pt1, pt2, pt3);
					break;
				case RECTANGLE:
					temp = new RectangleObject(
							transformObjectRectToCanvasModel(objRect),
							pathColor, pathWidth, filled);
					break;
				default:
					break;
				}

				((ShapeObject) temp).setFilledColor(fillColor);
				parentController.getCurrentCanvasModel().addCanvasObject(temp,
						true);

			} catch (Exception e) {
			}

		}

	}

	@Override
	public void touchDown(PointF pt) {
		needPainting = true;
		eventStart = true;
		endPoint = pt;
		startPoint = pt;
	}

	@Override
	public void touchDrag(PointF pt) {
		endPoint = pt;
		// A circle is kept square with a side equal to the shorter drag extent, in the drag's
		// direction: start (100,100) and touch (160,130) give side 30 and end (130,130). endPoint
		// is the same object as pt here, so pt's coordinates are changed in place.
		if (currentShape == Shape.CIRCLE) {
			float width = endPoint.x - startPoint.x;
			float height = endPoint.y - startPoint.y;
			float r = (Math.abs(width) < Math.abs(height)) ? Math.abs(width)
					: Math.abs(height);
			endPoint.x = (width < 0) ? (startPoint.x - r)
					: (startPoint.x + r);
			endPoint.y = (height < 0) ? (startPoint.y - r)
					: (startPoint.y + r);
		}

		askViewToUpdate();
	}

	@Override
	public void touchRelease(PointF pt) {
		// Painting stops before the commit so the preview is not drawn over the newly added
		// object.
		needPainting = false;
		eventStart = false;
		annotationDone();
		askViewToUpdate();
	}

	@Override
	public void leaveTool() {
		// A shape still being dragged when the tool is left is committed rather than dropped.
		if (eventStart)
			annotationDone();
		needPainting = false;
		eventStart = false;
		askViewToUpdate();
	}

	// Draw shapes
	private void drawCircle() {
		RectF rect = CanvasUtilities.getRectFFromTwoPoint(startPoint, endPoint);
		path.addOval(rect, Path.Direction.CCW);
	}

	private void drawOval() {
		RectF rect = CanvasUtilities.getRectFFromTwoPoint(startPoint, endPoint);
		path.addOval(rect, Path.Direction.CCW);
	}

	private void drawTriangle() {
		// Mirrors the vertex choice in annotationDone, but in view coordinates without moving to
		// the origin.
		RectF tr = CanvasUtilities.getRectFFromTwoPoint(startPoint, endPoint);
		PointF pt1, pt2, pt3;
		pt1 = new PointF((tr.left + tr.right) / 2, tr.top);
		pt2 = new PointF(tr.left, tr.bottom);
		pt3 = new PointF(tr.right, tr.bottom);
		int r = (int) parentController.getCurrentCanvasModel().getRotate();
		r %= 360;
		if (r == 90) {
			pt1 = new PointF(tr.left, (tr.top + tr.bottom) / 2);
			pt2 = new PointF(tr.right, tr.bottom);
			pt3 = new PointF(tr.right, tr.top);
		} else if (r == 180) {
			pt1 = new PointF((tr.left + tr.right) / 2, tr.bottom);
			pt2 = new PointF(tr.left, tr.top);
			pt3 = new PointF(tr.right, tr.top);
		} else if (r == 270) {
			pt1 = new PointF(tr.right, (tr.top + tr.bottom) / 2);
			pt2 = new PointF(tr.left, tr.bottom);
			pt3 = new PointF(tr.left, tr.top);
		}
		path.moveTo(pt1.x, pt1.y);
		path.lineTo(pt2.x, pt2.y);
		path.lineTo(pt3.x, pt3.y);
		path.lineTo(pt1.x, pt1.y);
		path.close();
	}

	private void drawRectangle() {
		path.reset();
		RectF rect = CanvasUtilities.getRectFFromTwoPoint(startPoint, endPoint);
		path.addRect(rect, Path.Direction.CCW);
	}

	// help function
	private void askViewToUpdate() {
		// The rectangle is enlarged by the stroke width plus 5 so that the stroke, which reaches
		// outside the shape's rectangle, is also repainted.
		RectF uR = CanvasUtilities.getRectFFromTwoPoint(startPoint, endPoint);
		parentController
				.annotationToolActionInvalidateViewWithRect(CanvasUtilities
						.adjustRectF(pathWidth + 5, uR));
	}

}
