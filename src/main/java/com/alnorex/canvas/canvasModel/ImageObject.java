/*
 * Draws a bitmap stretched over its frame, rotated by rotateAngle about the frame centre, and
 * decides whether points fall inside that rotated rectangle. render follows the parent canvas's
 * live scale and pivot. renderWithRatio takes an explicit scale and offset and rotates about the
 * centre of the scaled rectangle. eraseTest reports a hit when any eraser corner passes
 * containTest, which rotates the four frame corners with transformVectorWithAngle and looks for
 * rotated edges crossed by a horizontal line through the point.
 */
package com.alnorex.canvas.canvasModel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.alnorex.canvas.CanvasUtilities;
import com.alnorex.canvas.utilities.Vector2D;

public class ImageObject extends CanvasObject {
	
	protected Bitmap bitmap = null;
	protected String filePath = null;

	public ImageObject(Bitmap image, RectF rect) {
		super(rect);
		
		bitmap = image;
	}

	public void render(Canvas canvas) {
		
		super.render(canvas);
		
		canvas.save();
		Paint paint = new Paint();
		paint.setDither(true);
        paint.setAntiAlias(true);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        
		// The rotation is about the unscaled frame centre and is applied before the scaled
		// translation below.
		canvas.translate(frame().centerX(), frame().centerY());
		canvas.rotate(rotateAngle);
		canvas.translate(-frame().centerX(), -frame().centerY());
		
		float curPCanvasScaleRatio = (float)parentCanvas.getScale();
		float reviseX = frame.left * curPCanvasScaleRatio;
		float reviseY = frame.top * curPCanvasScaleRatio;
		PointF pivot = parentCanvas.getScalePivotPt();
		
		if (pivot != null) {
			reviseX = pivot.x + (frame.left - pivot.x)
					* curPCanvasScaleRatio;
			reviseY = pivot.y + (frame.top - pivot.y)
					* curPCanvasScaleRatio;
		}
		
		canvas.translate(reviseX, reviseY);
		
		RectF tempR = new RectF(0, 0, frame.width() * curPCanvasScaleRatio, frame.height() * curPCanvasScaleRatio);
		// The scaled rectangle is passed through CanvasUtilities.adjustRectF with -2 before
		// drawing; a null source rectangle draws the whole bitmap.
		RectF drawingArea = CanvasUtilities.adjustRectF(-2, tempR);
		
		canvas.drawBitmap(bitmap, null, CanvasUtilities.getRectFromRectF(drawingArea), paint);
		
        canvas.restore();
	}
	
	public void renderWithRatio(Canvas canvas, float ratioX, float ratioY, float translateX, float translateY) {
		if (parentCanvas == null) return;
		canvas.save();
		Paint paint = new Paint();
		paint.setDither(true);
		paint.setAntiAlias(true);
		
		float reviseX = (frame.left - translateX) * ratioX;
		float reviseY = (frame.top - translateY) * ratioY;
		RectF tempR = new RectF(0, 0, frame.width() * ratioX, frame.height() * ratioY);
		
		// Moving to the scaled centre, rotating and moving back leaves the origin at (reviseX,
		// reviseY) with the image turned about its own centre; a 100 by 50 frame at ratio 1 turns
		// about the point (50, 25) past that origin.
		canvas.translate(reviseX + tempR.centerX(), reviseY + tempR.centerY());
		canvas.rotate(rotateAngle);
		canvas.translate(-tempR.centerX(), -tempR.centerY());
		
		RectF drawingArea = CanvasUtilities.adjustRectF(-2, tempR);
		canvas.drawBitmap(bitmap, null, CanvasUtilities.getRectFromRectF(drawingArea), paint);
		
		canvas.restore();
	}
	
	public boolean eraseTest(RectF eraserRect){
		
		boolean res = false;
		
		// Only the four eraser corners are tested, and |= keeps the result true once any corner is
		// inside.
		res |= this.containTest(new PointF(eraserRect.left, eraserRect.top));
		res |= this.containTest(new PointF(eraserRect.left, eraserRect.bottom));
		res |= this.containTest(new PointF(eraserRect.right, eraserRect.bottom));
		res |= this.containTest(new PointF(eraserRect.right, eraserRect.top));
		
		return res;
	}
	
	/** transform the vector according to angle
	 * 
	 * @param vector the vector to be transformed
	 * @param angle the angle in degrees which is used to transform the vector
	 */
	private Vector2D transformVectorWithAngle(Vector2D vector, float angle) {
		// Applies the standard rotation after converting the angle to radians; at 90 degrees (1,
		// 0) becomes about (0, 1).
		double rad = angle * Math.PI / 180.0;
		double x, y;
		x = vector.x * Math.cos(rad) - vector.y * Math.sin(rad);
		y = vector.y * Math.cos(rad) + vector.x * Math.sin(rad);

		return new Vector2D((float) x, (float) y);
	}
	
	public boolean containTest(PointF pt) {
		
		// A horizontal segment at the point's height spans the bounding rectangle; when the point
		// is inside, its crossings with the rotated edges fall on both sides of it.
		PointF testPt1 = new PointF(this.boundingRect().left, pt.y);
		PointF testPt2 = new PointF(this.boundingRect().right, pt.y);
		
		PointF pt1 = new PointF(0, 0);
		PointF pt2 = new PointF(0, 0);
		PointF pt3 = new PointF(0, 0);
		PointF pt4 = new PointF(0, 0);
		
		// Both start at pt.x and only move if some crossing lies to the right of or left of the
		// point.
		double biggestX = pt.x;
		double smallestX = pt.x;
		
		PointF center = new PointF(frame.centerX(), frame.centerY());
		
		Vector2D centerVector = new Vector2D(center.x, center.y);
		
		// Each corner's vector built from the centre is rotated and the centre added back, giving
		// the corner's rotated position in frame coordinates.
		Vector2D vector = new Vector2D(center, new PointF(frame.left, frame.top));
		Vector2D tl = transformVectorWithAngle(vector, rotateAngle);
		tl.add(centerVector);
		
		Vector2D vector1 = new Vector2D(center, new PointF(frame.right, frame.top));
		Vector2D tr = transformVectorWithAngle(vector1, rotateAngle);
		tr.add(centerVector);
		
		Vector2D vector2 = new Vector2D(center, new PointF(frame.right, frame.bottom));
		Vector2D br = transformVectorWithAngle(vector2, rotateAngle);
		br.add(centerVector);
		
		Vector2D vector3 = new Vector2D(center, new PointF(frame.left, frame.bottom));
		Vector2D bl = transformVectorWithAngle(vector3, rotateAngle);
		bl.add(centerVector);
		
		// test 1
		if(CanvasUtilities.isIntersect(testPt1, testPt2, tl.toPoint(), tr.toPoint(), pt1)) {
			biggestX = (biggestX > pt1.x) ? biggestX : pt1.x;
			smallestX = (smallestX < pt1.x) ? smallestX : pt1.x;
		}
		// test 2
		if(CanvasUtilities.isIntersect(testPt1, testPt2, tl.toPoint(), bl.toPoint(), pt2)) {
			biggestX = (biggestX > pt2.x) ? biggestX : pt2.x;
			smallestX = (smallestX < pt2.x) ? smallestX : pt2.x;
		}
		// test 3
		if(CanvasUtilities.isIntersect(testPt1, testPt2, bl.toPoint(), br.toPoint(), pt3)) {
			biggestX = (biggestX > pt3.x) ? biggestX : pt3.x;
			smallestX = (smallestX < pt3.x) ? smallestX : pt3.x;
		}
		// test 4
		if(CanvasUtilities.isIntersect(testPt1, testPt2, tr.toPoint(), br.toPoint(), pt4)) {
			biggestX = (biggestX > pt4.x) ? biggestX : pt4.x;
			smallestX = (smallestX < pt4.x) ? smallestX : pt4.x;
		}
		
		// Inside needs crossings on both sides. An unrotated frame from 0 to 100 by 0 to 50 puts
		// crossings at x 0 and 100, so (30, 20) passes while (130, 20) leaves biggestX at 130 and
		// fails. A point exactly on a crossing also fails.
		return (biggestX != pt.x && smallestX != pt.x);
	}

}
