/*
 * Static geometry helpers for Android PointF and RectF values: ordering corners into a rectangle,
 * rounding outward to integers, growing by a margin, bounding unions, point arithmetic and
 * intersection tests. The two polyline tests walk consecutive point pairs as segments and pass
 * each one to the five-argument segment test, either against the rectangle's four edges or against
 * every segment of the other path. No state is kept between calls.
 */
package com.alnorex.canvas;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;

public class CanvasUtilities {

    /**
     * Takes the smaller and larger value on each axis, so any two opposite corners work in either
     * order; (5,1) and (2,4) give (2,1,5,4).
     */
    public static RectF getRectFFromTwoPoint(PointF pt1 , PointF pt2)
    {
        float left = (pt1.x < pt2.x) ? pt1.x : pt2.x;
        float right = (pt1.x > pt2.x) ? pt1.x : pt2.x;
        float top= (pt1.y < pt2.y) ? pt1.y : pt2.y;
        float bottom = (pt1.y > pt2.y) ? pt1.y : pt2.y;
        return new RectF(left,top,right,bottom);
    }

    /**
     * Floors left and top and ceils right and bottom so the integer rectangle covers the float
     * one; (1.2, 3.7, 5.1, 6.0) becomes (1, 3, 6, 6).
     */
    public static Rect getRectFromRectF(RectF rect) {
        return new Rect(
        (int)Math.floor(rect.left),
        (int)Math.floor(rect.top),
        (int)Math.ceil(rect.right),
        (int)Math.ceil(rect.bottom) );
    }

    /**
     * Every side moves outward by adjustValue, so width and height grow by twice it; a negative
     * value shrinks the rectangle.
     */
    public static RectF adjustRectF(float adjustValue ,RectF rect) {
        float left = rect.left - adjustValue ;
        float right = rect.right + adjustValue ;
        float top =  rect.top - adjustValue;
        float bottom = rect.bottom + adjustValue ;
        return new RectF(left,top,right,bottom);
    }

    /**
     * The comparisons are strict, so rectangles that only share an edge count as intersecting;
     * both must have left <= right and top <= bottom.
     */
    public static boolean isIntersect(RectF r1 , RectF r2) {
        float mLeft = r1.left;
        float mRight = r1.right;
        float mTop = r1.top;
        float mBottom = r1.bottom;

        float nLeft = r2.left;
        float nRight = r2.right;
        float nTop = r2.top;
        float nBottom = r2.bottom;

        boolean result =  true;
        if (mLeft > nRight || mRight < nLeft || mTop > nBottom || mBottom < nTop)
        {
            result = false;
        }
        return result;
    }

    public static RectF unionTwoRectF(RectF rect1 , RectF rect2) {
        float left = (rect1.left < rect2.left) ? rect1.left : rect2.left;
        float right = (rect1.right > rect2.right) ? rect1.right : rect2.right;
        float top= (rect1.top < rect2.top) ? rect1.top : rect2.top;
        float bottom = (rect1.bottom > rect2.bottom) ? rect1.bottom : rect2.bottom;
        return new RectF(left,top,right,bottom);
    }

    public static PointF addTwoPointF(PointF pt1 , PointF pt2) {
        return new PointF(pt1.x + pt2.x , pt1.y + pt2.y);
    }

    public static PointF minusTwoPointF(PointF pt1 , PointF pt2) {
        return new PointF(pt1.x - pt2.x , pt1.y - pt2.y);
    }

    public static PointF multiPointF(PointF pt , float value)
    {
        return new PointF(pt.x * value , pt.y * value);
    }

    /**
     * Only the rectangle's four edges are tested, so a path lying wholly inside without crossing
     * an edge gives false, as does a path of fewer than two points.
     */
    public static boolean isIntersect(List<PointF> pathPts,RectF rect) {
        boolean result = false;
        PointF rTL,rTR,rBL,rBR;

        if (pathPts.size()<2) {return result;}
        rTL = new PointF(rect.left ,rect.top);
        rTR = new PointF(rect.right ,rect.top);
        rBL = new PointF(rect.left ,rect.bottom);
        rBR = new PointF(rect.right ,rect.bottom);

        for (int i=0 ;i +1< pathPts.size() ; i++) {
            PointF pt1 = pathPts.get(i);
            PointF pt2 = pathPts.get(i+1);
            if (isIntersect(pt1,pt2,rTL,rTR,null)) {
                return true;
            } else if (isIntersect(pt1,pt2,rTL,rBL,null)) {
                return true;
            }else if (isIntersect(pt1,pt2,rTR,rBR,null)) {
                return true;
            }else if (isIntersect(pt1,pt2,rBR,rBL,null)) {
                return true;
            }
        }
        return result;
    }

    /**
     * Stops at the first crossing; otherwise every segment pair is tried, so the cost is the
     * product of the two segment counts.
     */
    public static boolean isIntersect(List<PointF> path1Pts,List<PointF> path2Pts) {
        boolean result = false;
        if (path1Pts.size()<2 || path2Pts.size()<2) {return result;}
        for (int i=0 ;i +1< path1Pts.size() ; i++) {
            PointF path1Pt1 = path1Pts.get(i);
            PointF path1Pt2 = path1Pts.get(i+1);
            for (int j=0 ;j +1< path2Pts.size() ; j++) {
                PointF path2Pt1 = path2Pts.get(j);
                PointF path2Pt2 = path2Pts.get(j+1);

                if (isIntersect(path1Pt1,path1Pt2,path2Pt1,path2Pt2,null)) {
                    return true;
                }
            }
        }
        return result;
    }

    // Segment intersection test; parallel segments give a non-finite coefficient and are reported as not intersecting
    public static boolean isIntersect(PointF l1Pt1,PointF l1Pt2,PointF l2Pt1,PointF l2Pt2,PointF intersectPt)
    {
        float vAX, vAY ,vBX ,vBY,vCX,vCY;
        vAX = l1Pt2.x - l1Pt1.x;
        vAY = l1Pt2.y - l1Pt1.y;
        vBX = l2Pt1.x - l2Pt2.x;
        vBY = l2Pt1.y - l2Pt2.y;
        vCX = l1Pt1.x - l2Pt1.x;
        vCY = l1Pt1.y - l2Pt1.y;
        // Solves l1Pt1 + a*vA = l2Pt1 + b*(l2Pt2 - l2Pt1) by Cramer's rule, so a and b are
        // fractions along each segment; for (0,0)-(2,2) against (0,2)-(2,0) the denominator is -8
        // and a = b = 0.5, giving the point (1,1).
        double coeff = 1.0 / ( vAY * vBX - vAX * vBY);
        double a = coeff * ( vBY * vCX - vBX * vCY );
        double b = coeff * ( vAX * vCY - vAY * vCX );
        boolean result ;
        // The small margin past 0 and 1 lets a crossing at an endpoint still count when rounding
        // puts it just outside the range.
        if((-0.000001 < a && a < 1.000001) && (-0.000001 < b && b < 1.000001)) {
            // intersectPt is filled in place only on a hit; the path tests pass null because they
            // need only the boolean.
            if (intersectPt != null) {
                intersectPt.x = (float) (l1Pt1.x + vAX * a);
                intersectPt.y = (float) (l1Pt1.y + vAY * a);
            }
            result = true;
        } else {
            result =false;
        }
        return result;
    }
}
