/*
 * Draws multi-line text inside the object's frame on a zoomable canvas and supports erasing it.
 * Lines come from splitting text on newlines; the first baseline sits two thirds of a line height
 * down and each later one a full line height below, scaled by the canvas scale or the vertical
 * ratio. When the scale is not 1, or when rendering with ratios, the font size is refitted to the
 * scaled frame by stepping it one point at a time against measured text bounds.
 * calculateFrameWithParentScale builds the clamped, rotated outline in rectPath.
 */
package com.alnorex.canvas.canvasModel;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.widget.TextView;

import com.alnorex.canvas.CanvasUtilities;

public class TextObject extends CanvasObject {
    protected String    text = new String();
    protected float	fontSize = 12f;
    protected int	textColor = Color.BLACK;
    protected Typeface  fontType = Typeface.SANS_SERIF;
    protected TextView  textView = null;
    protected float textLineHeight = 37;


    /**
     * Measured text extent: the widest line by the summed line heights.
     */
    private class Size {
        public float width = 0;
        public float height = 0;
    }

    public TextObject(String str, int color, float pSize, Typeface type, float lineHeight, RectF rect) {
        super(rect);
        text = str;
        this.fontSize = pSize;
        this.textColor = color;
        this.fontType = type;
        textLineHeight = lineHeight;
    }

    public void setParentCanvas(CanvasModel pCanvas) {
        super.setParentCanvas(pCanvas);
    }

    public void moveTo(PointF pt) {
        super.moveTo(pt);
    }

    public void move(float dX, float dY) {
        super.move(dX, dY);
    }

    public void render(Canvas canvas) {
        if (parentCanvas == null) return;

        super.render(canvas);

        canvas.save();

        Paint paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setColor(textColor);
        paint.setStyle(Style.STROKE);
        paint.setStrokeJoin(Join.ROUND);
        paint.setStrokeCap(Cap.ROUND);
        paint.setTypeface(fontType);

        float scaleValue = (float) parentCanvas.getScale();
        // Top-left of the frame in screen space, scaled about the pivot when there is one and
        // otherwise about the origin, as the shape objects do.
        float reviseX = frame.left * scaleValue, reviseY = frame.top * scaleValue;
        PointF pivot = parentCanvas.getScalePivotPt();

        if (pivot != null) {
            reviseX = pivot.x + (frame.left - pivot.x) * scaleValue;
            reviseY = pivot.y + (frame.top - pivot.y) * scaleValue;
        }

        canvas.translate(reviseX, reviseY);

        // At a scale of exactly 1 the stored fontSize is used as is; any other scale refits the
        // font so the text fills the scaled frame, which gives 0 for an empty frame.
        if (scaleValue == 1.0)
            paint.setTextSize(fontSize);
        else
            paint.setTextSize(calculateFitnessFontSize(frame.width() * scaleValue, frame.height() * scaleValue));

        float drawPosY = 0;
        String[] split = text.split("\n");
        float realLineH = textLineHeight;
        for (int i=0; i<split.length; i++) {
            Rect holderR = new Rect();
            paint.getTextBounds(split[i], 0, split[i].length(), holderR);
            // For lineHeight 37 at scale 1 the baselines fall at about 24.7, 61.7 and 98.7.
            if (i == 0)
                drawPosY += (realLineH * scaleValue) * 2.0f / 3.0f;
            else
                drawPosY += (realLineH * scaleValue);

            canvas.drawText(split[i], 0, drawPosY, paint);
        }

        canvas.restore();
    }

    /**
     * Height sums each line's tight glyph bounds rather than textLineHeight, so an empty line adds
     * nothing and the estimate can differ from the drawn block.
     */
    private Size calculateTextRectSize(float textFontSize) {
        Size size = new Size();
        Paint paint = new Paint();
        paint.setTypeface(fontType);
        String[] split = text.split("\n");
        paint.setTextSize(textFontSize);
        for (int i = 0; i < split.length; i++) {
            Rect holderR = new Rect();
            paint.getTextBounds(split[i], 0, split[i].length(), holderR);
            size.width = holderR.width() > size.width ? holderR.width() : size.width;
            size.height += holderR.height();
        }
        return size;
    }

    private float calculateFitnessFontSize(float targetWidth, float targetHeight) {
        float tempSize = fontSize;
        Size textRectSize = calculateTextRectSize(tempSize);
        // Returns 0 for an empty or inverted target, or for text with no measurable bounds such as
        // an empty string, and callers set that as the text size.
        if (targetWidth <= 0 || targetHeight <= 0 ||
            textRectSize.width <= 0 || textRectSize.height <= 0)
            return 0;

        //enlarge process
        if(textRectSize.width < targetWidth && textRectSize.height < targetHeight) {
            // Grows one point at a time while both sides stay strictly below the target, then
            // steps back one: starting at 12, if size 20 first reaches the target width the result
            // is 19. The cap stops the loop at 501, which gives 500.
            while(textRectSize.width < targetWidth && textRectSize.height < targetHeight) {
                tempSize += 1;
                textRectSize = calculateTextRectSize(tempSize);
                if(tempSize > 500) {
                    break;//safety remedy. dont let this loop crash our event thread!
                }
            }
            tempSize -= 1;
        }

        //shrink process
        else if(textRectSize.width > targetWidth || textRectSize.height > targetHeight) {
            // Shrink by 1 until both sides fit, keeping that first fitting size, or until the size
            // reaches 0, which gives 1. Text that exactly meets the target on one side and fits
            // on the other skips both loops and keeps fontSize.
            while(textRectSize.width > targetWidth || textRectSize.height > targetHeight) {
                tempSize -= 1;
                textRectSize = calculateTextRectSize(tempSize);
                if(tempSize <= 0) {
                    break;
                }
            }
            tempSize = Math.max(tempSize, 1);
        }

        return tempSize;
    }

    public void renderWithRatio(Canvas canvas, float ratioX, float ratioY, float translateX, float translateY) {
        if (parentCanvas == null) return;

        canvas.save();

        Paint paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setColor(textColor);
        paint.setStyle(Style.STROKE);
        paint.setStrokeJoin(Join.ROUND);
        paint.setStrokeCap(Cap.ROUND);

        paint.setTextSize(fontSize);
        paint.setTypeface(fontType);

        float reviseX = frame.left, reviseY = frame.top;

        // Offsets are removed before scaling: frame.top 120, translateY 20 and ratioY 2 give 200.
        reviseX = (reviseX - translateX) * ratioX;
        reviseY = (reviseY - translateY) * ratioY;

        canvas.translate(reviseX, reviseY);

        String[] split = text.split("\n");
        // Here the font is always refitted to the frame times the ratios, even when both ratios
        // are 1.
        paint.setTextSize(calculateFitnessFontSize(frame.width() * ratioX, frame.height() * ratioY));
        float drawPosY = 0;
        float realLineH = textLineHeight;
        for (int i=0; i<split.length; i++) {
            Rect holderR = new Rect();
            paint.getTextBounds(split[i], 0, split[i].length(), holderR);
            // Line spacing follows ratioY only, while the font fit uses both ratios.
            if (i == 0)
                drawPosY += (realLineH * ratioY) * 2.0f / 3.0f;
            else
                drawPosY += (realLineH * ratioY);

            canvas.drawText(split[i], 0, drawPosY, paint);
        }

        canvas.restore();
    }

    public RectF boundingRect() {
        return CanvasUtilities.adjustRectF(2.0f, frame());
    }

    @Override
    protected void calculateFrameWithParentScale() {
        // Without a parent canvas the old outline is kept, since the rewind happens only after
        // this check.
        if (parentCanvas == null) return;

        float scaleValue = (float) parentCanvas.getScale();

        rectPath.rewind();

        PointF pivot = parentCanvas.getScalePivotPt();

        float limitLeft = parentCanvas.getCanvasRect().left;
        float limitRight = parentCanvas.getCanvasRect().right;
        float limitTop = parentCanvas.getCanvasRect().top;
        float limitBottom = parentCanvas.getCanvasRect().bottom;

        float reviseLeft = frame.left * scaleValue;
        float reviseRight = frame.right * scaleValue;
        float reviseTop = frame.top * scaleValue;
        float reviseBottom = frame.bottom * scaleValue;

        if (pivot != null) {
            reviseLeft = pivot.x + (frame.left - pivot.x) * scaleValue;
            reviseRight = pivot.x + (frame.right - pivot.x) * scaleValue;
            reviseTop = pivot.y + (frame.top - pivot.y) * scaleValue;
            reviseBottom = pivot.y + (frame.bottom - pivot.y) * scaleValue;
        }

        // Each edge outside the canvas rect is pinned just past it: with a canvas spanning 0 to
        // 800, a scaled left of -30 becomes -2 and a right of 900 becomes 802. The low side uses a
        // fixed -2 rather than an offset from the canvas left or top.
        if (reviseLeft < limitLeft)
            reviseLeft = -2.0f;
        if (reviseLeft > limitRight)
            reviseLeft = limitRight + 2.0f;
        if (reviseRight < limitLeft)
            reviseRight = -2.0f;
        if (reviseRight > limitRight)
            reviseRight = limitRight + 2.0f;
        if (reviseTop < limitTop)
            reviseTop = -2.0f;
        if (reviseTop > limitBottom)
            reviseTop = limitBottom + 2.0f;
        if (reviseBottom < limitTop)
            reviseBottom = -2.0f;
        if (reviseBottom > limitBottom)
            reviseBottom = limitBottom + 2.0f;

        rectPath.moveTo(reviseLeft, reviseTop);
        rectPath.lineTo(reviseRight, reviseTop);
        rectPath.lineTo(reviseRight, reviseBottom);
        rectPath.lineTo(reviseLeft, reviseBottom);
        rectPath.lineTo(reviseLeft, reviseTop);

        Matrix mMatrix = new Matrix();

        // Rotation turns about the centre of the unscaled frame, not of the scaled corners
        // computed above.
        mMatrix.postRotate(rotateAngle, (frame.left + frame.right) / 2.0f, (frame.top + frame.bottom) / 2.0f);

        rectPath.transform(mMatrix);
    }

    public boolean eraseTest(RectF eraserRect) {
        // Erasing tests only the rectangle from boundingRect, not the glyphs or the rotated
        // outline.
        RectF temp = boundingRect();
        return (RectF.intersects(eraserRect, temp));
    }
}
