/*
 * Shows a pointer marker with a fading trail and stores nothing in the model. Down and drag write
 * the point and the current time into a 50-slot ring buffer. render walks the buffer from oldest
 * to newest and draws a segment from each point to the one stored before it. Release only clears
 * eventStart, so the trail keeps drawing until leaveTool clears needPainting and zeroes the
 * timestamps. Every update invalidates the whole view.
 */
package com.alnorex.canvas.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.PointF;
import android.graphics.RectF;

import com.alnorex.canvas.CanvasController;

public class PointerTool extends AnnotationTool{
	
	/*
	 * Public API
	 * */
	public PointerTool( CanvasController pController ){
		super(pController);
	}
	
	public void setDrawIcon( Bitmap icon ){
		drawIcon = icon;
	}
	
	@Override
	public void render(Canvas canvas) {
		// draw fading trail and pointer
		if (true == needPainting){
			int tStart = nextIndex;
			
			// tStart is the next slot to write, which is the oldest. Starting at i = 1 skips it,
			// and i = 49 reaches the newest.
			for ( int i=1; i<RETENTION_AMOUNT; i++ ){
				int tIdx = (i+tStart)%RETENTION_AMOUNT;
				long tSpent = System.currentTimeMillis() - touchTimes[tIdx];
				if (RETENTION_TICK > tSpent){
					int tRatio1Idx = (int)(tSpent/100);
					// Segments older than RETENTION_TICK are skipped. Below that, tSpent/100 gives
					// an Exp index from 0 to 49, one step per tenth of a second, while the
					// position index gives the newest segment Exp[0]. The smaller of the two
					// ratios is used.
					float tRatio1 = Exp[tRatio1Idx];
					float tRatio2 = Exp[RETENTION_AMOUNT-i-1];
					float tRatioF = tRatio1 < tRatio2 ? tRatio1 : tRatio2;
					Paint paint2 = new Paint();
					paint2.setDither(true);
					paint2.setAntiAlias(true);
					paint2.setStyle(Paint.Style.STROKE);
					paint2.setStrokeJoin(Join.ROUND);
					paint2.setStrokeCap(Cap.ROUND);
					int tAlpha = ((int)(128*tRatioF))<<24;
					tAlpha |= 0x00ffffff;
					// Keeps the alpha byte, sets red to 0xff and clears green and blue. A ratio of
					// 0.5 gives alpha 64, so the color is 0x40FF0000, drawn 19 wide.
					paint2.setColor(~0xffff & tAlpha);
					float tSizeF = 38 * tRatioF;
					paint2.setStrokeWidth(tSizeF);
					if ( tIdx > 0 ){
						// A zero timestamp marks a slot not written since the last reset, so no
						// segment is drawn to it.
						if ( 0 != touchTimes[tIdx-1] ){
							canvas.drawLine(touchPoints[tIdx].x, touchPoints[tIdx].y, touchPoints[tIdx-1].x, touchPoints[tIdx-1].y, paint2);
						}
					}
					else {
						if ( 0 != touchTimes[RETENTION_AMOUNT-1] ){
							canvas.drawLine(touchPoints[tIdx].x, touchPoints[tIdx].y, touchPoints[RETENTION_AMOUNT-1].x, touchPoints[RETENTION_AMOUNT-1].y, paint2);
						}										
					}
				}
			}
			
			if ( null == drawIcon ){
				Paint paint = new Paint();
				paint.setColor(Color.RED);
				paint.setStrokeWidth(2);
				paint.setAntiAlias(true);
				RectF temp = new RectF( 0, 0, 10, 10 );
				temp.offsetTo(currentPoint.x-5, currentPoint.y-5);
				canvas.drawOval(temp, paint);
			}
			else {
				canvas.drawBitmap(drawIcon, currentPoint.x-drawIcon.getWidth()/2,
						currentPoint.y-drawIcon.getHeight()/2, null);
			}
			
		}
	}
	
	@Override
	public void leaveTool() {
		// clear the trail
		eventStart = false;
		needPainting = false;
		nextIndex = 0;
		for ( int i=0; i<RETENTION_AMOUNT; i++ ){
			touchTimes[i] = 0;
		}
		askViewToUpdate();
		return;
	}

	@Override
	public void annotationDone() {
		// do nothing
		return;
	}

	@Override
	public void touchDown(PointF pt) {
		needPainting = true;
		eventStart = true;
		currentPoint = pt;
		touchPoints[nextIndex] = pt;
		touchTimes[nextIndex] = System.currentTimeMillis();
		nextIndex = (nextIndex+1)%RETENTION_AMOUNT;
		askViewToUpdate();
	}

	@Override
	public void touchDrag(PointF pt) {
		currentPoint = pt;
		touchPoints[nextIndex] = pt;
		touchTimes[nextIndex] = System.currentTimeMillis();
		nextIndex = (nextIndex+1)%RETENTION_AMOUNT;
		askViewToUpdate();
	}
	
	@Override
	public void touchRelease(PointF pt) {
		// release
		eventStart = false;
		askViewToUpdate();
	}
	
	public static final long RETENTION_TICK = 5000;
	public static final int RETENTION_AMOUNT = 50;
	private float[] Exp =  {1.00f,0.92f,0.86f,0.79f,0.74f,
			0.69f,0.64f,0.60f,0.56f,0.52f,
			0.48f,0.45f,0.42f,0.40f,0.37f,
			0.35f,0.33f,0.30f,0.29f,0.27f,
			0.25f,0.23f,0.22f,0.20f,0.19f,
			0.18f,0.17f,0.16f,0.15f,0.14f,
			0.12f,0.11f,0.11f,0.10f,0.09f,
			0.08f,0.07f,0.07f,0.06f,0.05f,
			0.05f,0.04f,0.04f,0.03f,0.03f,
			0.02f,0.02f,0.01f,0.01f,0.00f};
	private Bitmap drawIcon = null;
	private int nextIndex = 0;
	private PointF[] touchPoints = new PointF[RETENTION_AMOUNT];
	private long[] touchTimes = new long[RETENTION_AMOUNT];
	/*
	 *  Protected member variables
	 * */
	protected PointF currentPoint = new PointF();
	
	/*
	 *  Private Methods
	 * */
	private void askViewToUpdate(){
		// The whole view, since the fading trail and the icon reach past the current point.
		parentController.annotationToolActionInvalidateView();
	}
}
