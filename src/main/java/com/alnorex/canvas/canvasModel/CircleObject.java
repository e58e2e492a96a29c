/*
 * Draws an oval shape and decides, for erasing, tapping and rectangle selection, whether it is
 * hit. The path is built at the origin at the object's size times the model zoom, then translated
 * to the frame's zoomed position at draw time. It is rebuilt only when the model zoom differs from
 * the cached ratio. Hit tests measure distance from the centre of objRect, using half its width as
 * the radius and a 10-unit band around that radius as on the line; filled circles also count hits
 * inside.
 */
package com.alnorex.canvas.canvasModel;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

public class CircleObject extends ShapeObject {
	
	public CircleObject(RectF oval, int pathColor, float pathWidth, boolean fill) {
		super(oval, pathColor, pathWidth, fill);
		
		// Built at the origin so render can place it with a translate.
		RectF rectSet = new RectF(0, 0, objRect.width(), objRect.height());
		pathSet.addOval(rectSet, Path.Direction.CCW);
	}
	
	@Override
	protected void updatePath()
	{
		if(parentCanvas != null)
		{
			// Caching the zoom lets render skip the rebuild while the zoom stays the same.
			curPCanvasScaleRatio = parentCanvas.getScale();
			
			pathSet.reset();
			RectF rectSet = new RectF(0, 0, objRect.width() * (float)curPCanvasScaleRatio, objRect.height() * (float)curPCanvasScaleRatio);
			pathSet.addOval(rectSet, Path.Direction.CCW);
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
		// A filled circle is painted only in fillColor; the outline colour is not drawn.
		if(isFilled)
		{
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(fillColor);
		}
		else
		{
			paint.setStyle(Paint.Style.STROKE);
		}
		
		// Rebuilds the path when the model zoom has changed since it was last built.
		if(parentCanvas.getScale() != curPCanvasScaleRatio)
		{
			updatePath();
		}
		
		float tx = frame.left * (float)curPCanvasScaleRatio;
		float ty = frame.top * (float)curPCanvasScaleRatio;
		
		PointF pivot = parentCanvas.getScalePivotPt();
		// The top-left scales about the pivot, or about the origin when there is none, matching
		// the selection frame.
		if(pivot != null)
		{
			// Example: pivot (50, 50), frame top-left (80, 60) and ratio 3 give a translate of
			// (140, 80).
			tx = pivot.x + (frame.left - pivot.x) * (float)curPCanvasScaleRatio;
			ty = pivot.y + (frame.top - pivot.y) * (float)curPCanvasScaleRatio;
		}
		
		canvas.translate(tx, ty);
		
		canvas.drawPath(pathSet, paint);
		
		canvas.restore();
	}

	public void renderWithRatio(Canvas canvas, float vRatio, float hRatio, float dx, float dy){
		if(parentCanvas != null)
		{
			canvas.save();
			
			Paint paint = new Paint();
			paint.setDither(true);
			paint.setAntiAlias(true);
			paint.setColor(pathColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.BEVEL);
			paint.setStrokeCap(Paint.Cap.SQUARE);
			if(isFilled)
			{
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(fillColor);
			}
			else
			{
				paint.setStyle(Paint.Style.STROKE);
			}
			paint.setStrokeWidth(pathWidth * vRatio);
			
			// Subtracts (dx, dy) and then scales, vRatio across and hRatio down: frame.left 120,
			// dx 20 and vRatio 0.5 give 50. A fresh path is drawn, so pathSet and its cached zoom
			// stay untouched.
			float tx = (frame.left-dx)*vRatio;
			float ty = (frame.top-dy)*hRatio;
			
			canvas.translate(tx, ty);
			
			Path path = new Path();
			RectF rectSet = new RectF(0, 0, objRect.width() * vRatio, objRect.height() * hRatio);
			path.addOval(rectSet, Path.Direction.CCW);
			canvas.drawPath(path, paint);
			
			canvas.restore();
		}
	}
	
	@Override
	public boolean eraseTest(RectF eraserRectF)
	{
		// Only the centre of the eraser rectangle is tested, not its area.
		PointF cirleC = new PointF(objRect.centerX(), objRect.centerY());
		PointF eraserC = new PointF(eraserRectF.centerX(), eraserRectF.centerY());
		
		double radious = objRect.width()/2;
		
		PointPosition  pps = pointInsideCircle(eraserC, cirleC, radious);
		
		return isPointPositionCorrect(pps);
	}
	
	@Override
	public boolean hitTest(PointF position)
	{
		PointF cirleC = new PointF(objRect.centerX(), objRect.centerY());
		double radious = objRect.width()/2;
		PointPosition  pps = pointInsideCircle(position, cirleC, radious);
		
		return isPointPositionCorrect(pps);
	}
	
	@Override
	public boolean intersectedTest(RectF intersectFrame)
	{
		PointF cirleC = new PointF(objRect.centerX(), objRect.centerY());
		
		PointF tl  = new PointF(intersectFrame.left, intersectFrame.top);
		PointF tr  = new PointF(intersectFrame.right, intersectFrame.top);
		PointF bl  = new PointF(intersectFrame.left, intersectFrame.bottom);
		PointF br  = new PointF(intersectFrame.right, intersectFrame.bottom);
		PointPosition  pps_tl =  pointInsideCircle(tl, cirleC, objRect.width()/2);
		PointPosition  pps_tr =  pointInsideCircle(tr, cirleC, objRect.width()/2);
		PointPosition  pps_bl =  pointInsideCircle(bl, cirleC, objRect.width()/2);
		PointPosition  pps_br =  pointInsideCircle(br, cirleC, objRect.width()/2);
		
		// All four corners inside means the rectangle sits within the circle, which counts as a
		// hit only when the circle is filled.
		if(pps_tl == PointPosition.INSIDE && pps_tr == PointPosition.INSIDE && pps_bl == PointPosition.INSIDE && pps_br == PointPosition.INSIDE)
		{
			// 4 points inside ellipse
			return isFilled;
		}
		
		boolean intersect = true;
		
		// The edge tests use the ellipse semi-axes from objRect, while the corner tests above use
		// half the width as a circle radius.
		double a = objRect.width()/2;
		double b = objRect.height()/2;
		
		// If any corner is inside or on the band while not all are inside, the rectangle crosses
		// the line.
		if(!(pps_tl == PointPosition.OUTSIDE && pps_tr == PointPosition.OUTSIDE && pps_bl == PointPosition.OUTSIDE && pps_br == PointPosition.OUTSIDE))
		{
			intersect = true;
		}
		else
		{
			boolean t = false;
			boolean b1 = false;
			boolean l = false;
			boolean r = false;
			
			 // Every corner is outside, yet an edge may still cut the ellipse. Edges tl-tr and
			 // br-bl are horizontal; tl-bl and br-tr are vertical.
			 t = pathIntersectWithEllipse(tl, tr, cirleC, a, b);
			b1 = pathIntersectWithEllipse(br, tr, cirleC, a, b);
			 l = pathIntersectWithEllipse(tl, bl, cirleC, a, b);
			 r = pathIntersectWithEllipse(br, bl, cirleC, a, b);
			
			intersect = t|b1|l|r;
		}
		
		return intersect;
	}
	
	private boolean pathIntersectWithEllipse(PointF pt1, PointF pt2, PointF cirleC,  double a, double b)
	{
		boolean horizontal = false;
		
		// Copies keep the caller's corner points from being shifted by the offset below, since
		// those points are reused for other edges.
		pt1 = new PointF(pt1.x, pt1.y);
		pt2 = new PointF(pt2.x, pt2.y);
		
		pt1.offset(-cirleC.x, -cirleC.y);
		pt2.offset(-cirleC.x, -cirleC.y);
		
		if(pt1.y - pt2.y == 0)
			horizontal = true;
		
		// A non-horizontal edge is treated as vertical at pt1.x, and solving x²/a² + y²/b² = 1 for
		// y gives yi. With a = b = 50 and x = 30, d1 is 1600 and yi is 40, so an edge from y -60
		// to 60 crosses.
		if(!horizontal)
		{
			double d1 = (a*a-pt1.x*pt1.x);
			// No crossing when the edge lies beyond the ellipse's half-width.
			if(d1<0)
				return false;
			
			double yi = Math.sqrt( (b*b * d1) / (a*a));
			
			if((yi<pt1.y && yi>pt2.y) || (yi<pt2.y && yi>pt1.y))
			{
				return true;
			}
		}
		else
		{
			double d1 = ((b*b)-(pt1.y * pt1.y));
			if(d1<0)
				return false;
			
			// Same solution with the axes swapped, giving the x where a horizontal edge meets the
			// ellipse.
			double xi = Math.sqrt( (a*a * d1)/(b*b) );

			if((xi<pt1.x && xi>pt2.x) || (xi<pt2.x && xi>pt1.x))
			{
				return true;
			}
		}
		
		return false;
	}
	
	private PointPosition pointInsideCircle(PointF pt, PointF cirleC, double radious)
	{
		double xSquare = (double)(pt.x-cirleC.x)*(pt.x-cirleC.x);
		double ySquare = (double)(pt.y-cirleC.y)*(pt.y-cirleC.y);
		double distant = Math.sqrt(xSquare+ ySquare);
		
		double rrd = radious - distant;

		// Example with radius 50: distance 30 gives 20, INSIDE; distance 45 gives 5, ON; distance
		// 65 gives -15, OUTSIDE.
		if(rrd > 10)
		{
			return PointPosition.INSIDE;
		}
		else if(rrd < -10)
		{
			return PointPosition.OUTSIDE;
		}

		return PointPosition.ON;
	}

	private boolean isPointPositionCorrect(PointPosition pps)
	{
		// A filled circle counts inside or on the band; an unfilled one counts only on the band.
		if(isFilled && pps != PointPosition.OUTSIDE)
			return true;

		if(pps == PointPosition.ON)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Where a point lies relative to the circle's edge, with a 10-unit band either side counted as
	 * ON.
	 */
	protected enum PointPosition {
		INSIDE,
		ON,
		OUTSIDE
	}
}
