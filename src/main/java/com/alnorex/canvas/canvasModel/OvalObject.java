/*
 * Represents an ellipse inscribed in objRect, either stroked with pathColor or filled with
 * fillColor. The cached pathSet is built at unscaled size in the constructor, and updatePath
 * rebuilds it at the parent canvas scale whenever render sees the scale change. renderWithRatio
 * builds a separate oval for an explicit scale and offset. Erasing and selection use the
 * normalised ellipse equation in pointInsideEllipseRet, and selection also checks rectangle edges
 * against the ellipse with pathIntersectWithEllipse.
 */
package com.alnorex.canvas.canvasModel;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

public class OvalObject extends ShapeObject {

	public OvalObject(RectF rect, int color, float width, boolean fill) {
		super(rect, color, width, fill);
		
		
		// The oval is local to the frame and starts at (0, 0); render translates it to the frame
		// position.
		RectF temp = new RectF(0, 0, objRect.width(), objRect.height());
        pathSet.addOval(temp, Path.Direction.CCW);
	}
	
	@Override
	protected void updatePath() {
		// rect should be drawn with canvas scale ratio
		if(parentCanvas != null) {
			curPCanvasScaleRatio = parentCanvas.getScale();
			pathSet.reset();
			
			RectF temp = new RectF(0, 0, objRect.width() * (float)curPCanvasScaleRatio, objRect.height() * (float)curPCanvasScaleRatio);
			pathSet.addOval(temp, Path.Direction.CCW);
		}
	}
	
	@Override
	public void render(Canvas canvas) {
		
		super.render(canvas);
		canvas.save();
		Paint paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        
        paint.setColor(pathColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        
        paint.setStrokeWidth(pathWidth);
        
        // Filling switches both the style and the colour, so a filled oval draws no outline in
        // pathColor.
        if(isFilled) {
        	paint.setStyle(Paint.Style.FILL);
        	paint.setColor(fillColor);
        }
        else {
        	paint.setStyle(Paint.Style.STROKE);
        }
        
        if(parentCanvas.getScale() != curPCanvasScaleRatio) {
        	
        	updatePath();
        }
		
		float reviseX = frame.left * (float) curPCanvasScaleRatio;
		float reviseY = frame.top * (float) curPCanvasScaleRatio;
		PointF pivot = parentCanvas.getScalePivotPt();
		if (pivot != null) {
			reviseX = pivot.x + (frame.left - pivot.x)
					* (float) curPCanvasScaleRatio;
			reviseY = pivot.y + (frame.top - pivot.y)
					* (float) curPCanvasScaleRatio;
		}
		canvas.translate(reviseX, reviseY);
        canvas.drawPath(pathSet, paint);
        canvas.restore();
	}
	
	public void renderWithRatio(Canvas canvas,float scaleX,float scaleY,float transformX,float transformY) {
		if(parentCanvas == null) {
			return;
		}
		canvas.save();
		Paint paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        
        paint.setColor(pathColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.BEVEL);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        
        if(isFilled) {
        	paint.setStyle(Paint.Style.FILL);
        	paint.setColor(fillColor);
        }
        else {
        	paint.setStyle(Paint.Style.STROKE);
        }
        paint.setStrokeWidth(pathWidth * scaleX);
		
		float reviseX = frame.left;
        float reviseY = frame.top;
        reviseX =(reviseX -  transformX)* scaleX;
        reviseY = (reviseY - transformY) * scaleY;
        canvas.translate(reviseX, reviseY);
        Path tempPath = new Path();
        // Width and height scale independently here, so unequal ratios stretch the oval.
        RectF temp = new RectF(0, 0, objRect.width() * scaleX, objRect.height() * scaleY);
		tempPath.addOval(temp, Path.Direction.CCW);
        canvas.drawPath(tempPath, paint);
        canvas.restore();
	}
	
	public boolean eraseTest(RectF eraserRect) {
		double halfWidth = objRect.width()/2;
		double halfHeight = objRect.height()/2;
		
		PointF eraserC = new PointF(eraserRect.centerX(), eraserRect.centerY());
		PointF ovalC = new PointF(this.frame().centerX(), this.frame().centerY());
		
		boolean result = true;
		// ret is (dx/a)^2 + (dy/b)^2 for the eraser centre: below 1 is inside and 1 is on the
		// curve. With half sizes 50 by 25, an offset of (50, 0) gives 1 and erases the outline,
		// while (25, 0) gives 0.25 and erases only a filled oval.
		double ret = pointInsideEllipseRet(eraserC, ovalC, halfWidth, halfHeight);
		if(this.isFilled) {
			result = ret < 1;
		}
		else {
			// An unfilled oval is hit only when the equation value falls within a 5% band around
			// the curve.
			if(ret > 0.95 && ret < 1.05) {
				result = true;
			}
			else {
				result = false;
			}
		}
		
		return result;
	}
	
	private double pointInsideEllipseRet(PointF pt, PointF ovalCenter, double halfWidth, double halfHeight) {
		
		double x = pt.x - ovalCenter.x;
		double y = pt.y - ovalCenter.y;
		
		return x * x / (halfWidth * halfWidth) + y * y / (halfHeight * halfHeight);
	}
	
	public boolean intersectedTest(RectF rect){
		double halfWidth = objRect.width()/2;
		double halfHeight = objRect.height()/2;
		
		PointF circleC = new PointF(objRect.centerX(), objRect.centerY());
		
		PointF tl = new PointF(rect.left, rect.top);
		PointF tr = new PointF(rect.right, rect.top);
		PointF bl = new PointF(rect.left, rect.bottom);
		PointF br = new PointF(rect.right, rect.bottom);
		
		// Each corner gets its ellipse equation value. The branches below split on whether all
		// corners are inside, all are outside, or they are mixed, and a value of exactly 1 lands
		// in the mixed branch.
		double ppsTL = pointInsideEllipseRet(tl, circleC, halfWidth, halfHeight);
		double ppsTR = pointInsideEllipseRet(tr, circleC, halfWidth, halfHeight);
		double ppsBL = pointInsideEllipseRet(bl, circleC, halfWidth, halfHeight);
		double ppsBR = pointInsideEllipseRet(br, circleC, halfWidth, halfHeight);
		
		if((ppsTL < 1) && (ppsTR < 1) && (ppsBL < 1) && (ppsBR < 1)) { // the rect is totally inside
			return this.isFilled; // return true only in filled oval
		}
		else if((ppsTL > 1) && (ppsTR > 1) && (ppsBL > 1) && (ppsBR > 1)) { // maybe the rect contains the oval totally or partially
			
			boolean isIntersectTop, isIntersectBottom, isIntersectLeft, isIntersectRight;
			// With every corner outside, the rectangle can still cut the ellipse through an edge,
			// so each side is tested as a segment.
			isIntersectTop = pathIntersectWithEllipse(tl, tr, circleC, halfWidth, halfHeight);
			isIntersectRight = pathIntersectWithEllipse(br, tr, circleC, halfWidth, halfHeight);
			isIntersectLeft = pathIntersectWithEllipse(tl, bl, circleC, halfWidth, halfHeight);
			isIntersectBottom = pathIntersectWithEllipse(br, bl, circleC, halfWidth, halfHeight);
			
			// The non-short-circuit | evaluates all four edge tests; the result is the same as ||.
			return isIntersectTop | isIntersectRight | isIntersectLeft | isIntersectBottom;
		}
		else { // rect is intersected with the oval
			return true;
		}
		
	}
	
	private boolean pathIntersectWithEllipse(PointF p1, PointF p2, PointF ellipseCenter, double halfWidth, double halfHeight) {
		
		int flag = 0; // flag for line direction, 0 means line is vertical to x axis, 1 means the line is vertical to y axis
		
		PointF pt1 = new PointF(p1.x, p1.y);
		PointF pt2 = new PointF(p2.x, p2.y);
		
		// Both endpoints are moved into coordinates centred on the ellipse, so the equation x²/a²
		// + y²/b² = 1 applies directly.
		pt1.offset(-ellipseCenter.x, -ellipseCenter.y);
		pt2.offset(-ellipseCenter.x, -ellipseCenter.y);
		
		// Equal y values mean a horizontal edge. Any other pair is handled as a vertical edge at
		// pt1.x, which holds for the rectangle sides passed in.
		if((pt1.y - pt2.y) == 0) {
			flag = 1;
		}
		
		if(flag == 0) { // this line is vertical to x axis
			// Solves the equation at x = pt1.x, where a negative value means the line passes
			// outside the ellipse's width. Half sizes 50 by 25 at x = 30 give check 1600 and value
			// sqrt(625 * 1600 / 2500) = 20.
			double check = (halfWidth * halfWidth - pt1.x * pt1.x);
			if(check < 0) {return false; }
			double value = Math.sqrt((halfHeight * halfHeight * check) / (halfWidth * halfWidth));
			
			// The positive root must lie strictly between the endpoints; a segment from y -40 to
			// 40 contains 20 and counts.
			if((value < pt1.y && value > pt2.y) || (value < pt2.y && value > pt1.y)) {
				return true;
			}
		}
		else if(flag == 1) { // this line is vertical to y axis
			// Uses the same solution with the axes swapped, solving for x at the edge's y.
			double check = (halfHeight * halfHeight - pt1.y * pt1.y);
			if(check < 0) {return false;}
			double value = Math.sqrt((halfWidth * halfWidth * check) / (halfHeight * halfHeight));
			
			if((value < pt1.x && value > pt2.x) || (value < pt2.x && value > pt1.x)) {
				return true;
			}
		}
		
		return false;
	}

}
