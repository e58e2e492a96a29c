/*
 * Runs the selection gesture: a drag from empty space rubber-bands a region and selects every
 * object inside or crossing it, while a press on an object drags the selection. A two-finger press
 * inside a single image object scales and rotates that image. Touch callbacks share startPoint,
 * endPoint, state and selectedObjs. Each move or scale-and-rotate gesture opens one undo group
 * when it starts and closes it at release, at endScaleAndRotate or at leaveTool, so the whole
 * gesture undoes as one step.
 */
package com.alnorex.canvas.tools;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.alnorex.canvas.CanvasController;
import com.alnorex.canvas.CanvasUtilities;
import com.alnorex.canvas.canvasModel.CanvasObject;
import com.alnorex.canvas.canvasModel.ImageObject;

import java.util.ArrayList;
import java.util.List;

public class SelectionTool extends AnnotationTool {

	/**
	 * Gesture corners in view coordinates; endPoint always holds the latest touch so drags can
	 * compute incremental deltas.
	 */
	protected PointF startPoint = new PointF(0, 0);
	protected PointF endPoint = new PointF(0, 0);

	/**
	 * Objects whose selected flag is set; deselectObjects clears the flags and the list together.
	 */
	protected List<CanvasObject> selectedObjs = new ArrayList<CanvasObject>();

	protected enum State {
		SELECT, MOVE, SCALE_AND_ROTATE
	}

	/**
	 * SELECT draws the rubber band, MOVE drags the selection, SCALE_AND_ROTATE is entered only
	 * through handleMultiPoint.
	 */
	protected State state = State.SELECT;

	public SelectionTool(CanvasController pController) {
		super(pController);
	}

	@Override
	public void render(Canvas canvas) {
		if (needPainting) {
			canvas.save();
			Paint bkgPaint = new Paint();
			bkgPaint.setDither(true);
			bkgPaint.setAntiAlias(true);
			bkgPaint.setColor(0xFF0000FF);
			bkgPaint.setStyle(Paint.Style.STROKE);
			bkgPaint.setStrokeJoin(Paint.Join.ROUND);
			bkgPaint.setStrokeCap(Paint.Cap.ROUND);
			bkgPaint.setStrokeWidth(3);
			DashPathEffect pathEff = new DashPathEffect(new float[] { 5f, 10f },
					0);
			bkgPaint.setPathEffect(pathEff);
			canvas.drawRect(CanvasUtilities.getRectFFromTwoPoint(startPoint,
					endPoint), bkgPaint);
			canvas.restore();
		}
	}

	@Override
	public void annotationDone() {

	}

	@Override
	public void touchDown(PointF pt) {
		endPoint = pt;
		startPoint = pt;
		needPainting = true;
		eventStart = true;

		// Hit tests work in model coordinates, so the view point is transformed first; pressing an
		// already selected object keeps the whole group selected and moves it.
		if (hitOnSelectedObjects(transformPointToCanvasModel(pt))) {
			state = State.MOVE;
			needPainting = false;
			parentController.getCurrentCanvasModel().startUndoGroup();
		} else {
			// A miss clears the old selection, then the topmost hit object becomes the only
			// selection; with no hit, state stays SELECT and a rubber band begins.
			deselectObjects();
			CanvasObject hitObj = hitTest(transformPointToCanvasModel(pt));
			if (hitObj != null) {
				hitObj.setSelected(true);
				selectedObjs.add(hitObj);
				state = State.MOVE;
				needPainting = false;
				parentController.getCurrentCanvasModel().startUndoGroup();
			}
		}
	}

	@Override
	public void touchDrag(PointF pt) {
		// The old rectangle is captured before endPoint changes so that the union covers both the
		// old and new band.
		RectF oldRect = CanvasUtilities.getRectFFromTwoPoint(startPoint,
				endPoint);
		// move
		if (state == State.MOVE)
			performMove(pt.x - endPoint.x, pt.y - endPoint.y);

		endPoint = pt;

		RectF newRect = CanvasUtilities.getRectFFromTwoPoint(startPoint,
				endPoint);
		// Expanding the union by 3, the band's stroke width, also repaints the old dashed edges so
		// they are erased.
		oldRect.union(newRect);
		parentController
				.annotationToolActionInvalidateViewWithRect(CanvasUtilities
						.adjustRectF(3, oldRect));

	}

	@Override
	public void touchRelease(PointF pt) {
		if (state == State.MOVE)
			parentController.getCurrentCanvasModel().endUndoGroup();

		endPoint = pt;

		// A tap that does not move selects nothing here, since the press has already done any hit
		// selection.
		if (state == State.SELECT && ((startPoint.x != endPoint.x) || (startPoint.y != endPoint.y)))
			regionSelection(CanvasUtilities.getRectFFromTwoPoint(startPoint,
					endPoint));

		needPainting = false;
		eventStart = false;
		state = State.SELECT;

		RectF temp = CanvasUtilities.getRectFFromTwoPoint(startPoint, endPoint);
		parentController
				.annotationToolActionInvalidateViewWithRect(CanvasUtilities
						.adjustRectF(3, temp));

	}

	@Override
	public void leaveTool() {
		// Closes whichever gesture undo group is still open so that switching tools never leaves
		// one pending.
		if (state == State.MOVE)
			parentController.getCurrentCanvasModel().endUndoGroup();

		if (state == State.SCALE_AND_ROTATE)
			parentController.getCurrentCanvasModel().endUndoGroup();

		eventStart = false;
		needPainting = false;
		state = State.SELECT;

		deselectObjects();

		RectF temp = CanvasUtilities.getRectFFromTwoPoint(startPoint, endPoint);
		parentController
				.annotationToolActionInvalidateViewWithRect(CanvasUtilities
						.adjustRectF(3, temp));
	}

	public boolean hitOnSelectedObjects(PointF pt) {
		boolean hit = false;

		// Tests each selected object's bounding rectangle, so a point in a transparent corner of
		// that rectangle still counts as a hit.
		for (CanvasObject temp : selectedObjs) {
			if (temp.boundingRect().contains(pt.x, pt.y))
				hit = true;
		}
		return hit;
	}

	public boolean handleMultiPoint(PointF pt1, PointF pt2) {
		// already scaling/rotating counts as handled
		boolean result = true;

		// Picks the topmost image object that contains both fingers; any other object type is
		// skipped, and an exception leaves result false.
		if (state != State.SCALE_AND_ROTATE) {
			result = false;
			deselectObjects();

			pt1 = transformPointToCanvasModel(pt1);
			pt2 = transformPointToCanvasModel(pt2);

			try {
				for (int i = parentController.getCurrentCanvasModel()
						.getAllCanvasObjects().size() - 1; i >= 0; i--) {
					CanvasObject temp = parentController
							.getCurrentCanvasModel().getAllCanvasObjects()
							.get(i);
					if (temp instanceof ImageObject) {
						ImageObject imgObj = (ImageObject) temp;
						if (imgObj.containTest(pt1) && imgObj.containTest(pt2)) {
							temp.setSelected(true);
							selectedObjs.add(temp);
							state = State.SCALE_AND_ROTATE;
							// The starting angle is stored so that onRotate can treat later
							// gesture angles as offsets from it.
							rotateInitValue = temp.getRotateAngle();
							parentController.getCurrentCanvasModel()
									.startUndoGroup();
							needPainting = false;
							result = true;
							break;
						}
					}

				}
			} catch (Exception e1) {

			}
		}
		return result;
	}

	public CanvasObject hitTest(PointF pt) {
		try {
			// Walks from the end of the object list, so the last added object, which is drawn on
			// top, wins the hit.
			for (int i = parentController.getCurrentCanvasModel()
					.getAllCanvasObjects().size() - 1; i >= 0; i--) {
				CanvasObject temp = parentController.getCurrentCanvasModel()
						.getAllCanvasObjects().get(i);
				if (temp.hitTest(pt)) {
					return temp;
				}
			}
		} catch (Exception e1) {

		}

		return null;
	}

	protected float rotateInitValue = 0;

	/**
	 * Multiplies the current scale, so each ratio compounds: scale 2 with ratio 1.1 gives 2.2, and
	 * a further 1.1 gives 2.42.
	 */
	public void onScale(float ratio) {
		for (CanvasObject temp : selectedObjs) {

			parentController.getCurrentCanvasModel()
					.rotateAndScaleCanvasObject(temp, temp.getRotateAngle(),
							temp.getScale() * ratio, true);

		}
	}

	public void endScaleAndRotate() {
		state = State.SELECT;
		parentController.getCurrentCanvasModel().endUndoGroup();
	}

	public void onRotate(float angle) {
		// The angle is an offset from the gesture's start: an image at 30 degrees with a gesture
		// angle of 15 becomes 45.
		float newAngle = angle + rotateInitValue;

		for (CanvasObject temp : selectedObjs) {
			parentController.getCurrentCanvasModel()
					.rotateAndScaleCanvasObject(temp, newAngle, temp.getScale(),
							true);
		}
	}

	private void regionSelection(RectF rect) {
		// Runs only when nothing is selected, which touchDown ensures in SELECT state by
		// deselecting before the band starts.
		if (selectedObjs.size() == 0) {

			try {
				RectF transformR = transformObjectRectToCanvasModel(rect);

				List<CanvasObject> allObjects = parentController
						.getCurrentCanvasModel().getAllCanvasObjects();

				for (CanvasObject obj : allObjects) {
					// An object is taken if the band fully contains its bounding rectangle or if
					// its own intersection test reports a crossing.
					if (transformR.contains(obj.boundingRect())
							|| obj.intersectedTest(transformR)) {
						obj.setSelected(true);
						selectedObjs.add(obj);
					}

				}

			} catch (Exception e) {
			}
		}
	}

	public void deselectObjects() {
		for (CanvasObject object : selectedObjs) {
			object.setSelected(false);
		}
		selectedObjs.clear();
	}

	private void performMove(float deltaX, float deltaY) {
		// Deltas are view pixels, so they are divided by the model scale: a 20 px drag at scale 2
		// moves objects 10 model units.
		float modelScale = (float) parentController.getCurrentCanvasModel()
				.getScale();
		for (CanvasObject obj : selectedObjs) {
			PointF newPos = new PointF(
					obj.frame().left + deltaX / modelScale, obj.frame().top
							+ deltaY / modelScale);
			parentController.getCurrentCanvasModel().moveCanvasObject(obj,
					newPos, true);

		}
	}
}
