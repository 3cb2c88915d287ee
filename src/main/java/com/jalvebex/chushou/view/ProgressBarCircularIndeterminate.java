/*
 * Indeterminate spinner whose arc grows, then shrinks from its start edge, while the whole canvas
 * keeps rotating. Each onDraw advances the angle state and calls invalidate, so the view redraws
 * continuously. The arc is painted as a pie wedge into an offscreen bitmap, and its centre is
 * cleared to leave a ring ringWidthDp thick. setBackgroundColor is redirected: the view background
 * stays transparent and the given colour becomes the arc colour.
 */
package com.jalvebex.chushou.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.util.CommonUtils;

/**
 * A circular progress bar
 */
public class ProgressBarCircularIndeterminate extends CircularProgressBase {

    int arcColor = Color.parseColor("#FFFFFF");

    int ringWidthDp = 8;

    float spinOffset = 0.0f;
    float sweepOffset = 0.0f;
    int tick = 0;
    boolean reversed = false;
    int sweepAngle = 1;
    int arcStart = 0;
    float rotationAngle = 0;
    int arcBase = 0;
    public ProgressBarCircularIndeterminate(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttributes(attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ProgressBarCircular, 0, 0);
        // The ring width is read in pixels, defaulting to 4dp, and turned back into dp by dividing
        // by density; at density 2, 8 pixels becomes 4. drawArc converts it to pixels again.
        ringWidthDp = Math.round(typedArray.getDimension(0, CommonUtils.dpToPx(4, getResources()))
                / getResources().getDisplayMetrics().density);
        typedArray.recycle();
    }

    protected void setAttributes(AttributeSet attrs) {

        // This 12dp minimum height is later replaced by 3dp.
        setMinimumHeight(CommonUtils.dpToPx(12, getResources()));
        setMinimumWidth(CommonUtils.dpToPx(12, getResources()));

        // A background given as a resource reference is resolved to a colour; otherwise a literal
        // colour is used; otherwise the default. Each goes through the overridden
        // setBackgroundColor, so it sets the arc colour.
        int bgColor = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", -1);
        if (bgColor != -1) {

            this.setBackgroundColor(getResources().getColor(bgColor));
        } else {

            int bgColor2 = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "background", -1);
            if (bgColor2 != -1) {
                this.setBackgroundColor(bgColor2);
            } else {
                this.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
        }

        // min height
        setMinimumHeight(CommonUtils.dpToPx(3, getResources()));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawArc(canvas);
        // Requesting another draw from onDraw keeps the animation going every frame.
        invalidate();
    }

    private void drawArc(Canvas canvas) {
        // While the start equals the base, the sweep grows by 6 per frame, from 1 up to 295. The
        // start then advances 6 while the sweep shrinks 6, so the far end stays put. After 294
        // degrees of advance, the sweep is back to 1 and the base moves to the new start for the
        // next cycle.
        if (arcStart == arcBase) {
            sweepAngle += 6;
        }
        if (sweepAngle >= 290 || arcStart > arcBase) {
            arcStart += 6;
            sweepAngle -= 6;
        }
        if (arcStart > arcBase + 290) {
            arcBase = arcStart;
            arcStart = arcBase;
            sweepAngle = 1;
        }
        rotationAngle += 4;
        // Rotation grows 4 degrees per frame and is applied before the bitmap is drawn, so the
        // whole arc turns.
        canvas.rotate(rotationAngle, getWidth() / 2, getHeight() / 2);
        // Second, we create an empty bitmap on which we will draw. I do this
        // so I have a reference to the Canvas
        Bitmap bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas temp = new Canvas(bitmap);

        // Third, we draw the color representing the full range of the arc in
        // the offscreen image
        Paint ar = new Paint();
        ar.setAntiAlias(true);
        ar.setColor(arcColor);
        // Drawn with the centre included, so it is a filled wedge across the full view bounds.
        temp.drawArc(new RectF(0, 0, getWidth(), getHeight()), arcStart, sweepAngle, true, ar);

        // Now we "erase" an arc in the center of the offscreen bitmap in order
        // to represent the amount...
        Paint center = new Paint();
        center.setAntiAlias(true);
        center.setColor(getResources().getColor(android.R.color.transparent));
        center.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // CLEAR mode erases a centred circle smaller than the view by the ring width, leaving only
        // the outer ring of the wedge.
        temp.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2 - CommonUtils.dpToPx(ringWidthDp, getResources()), center);

        // Now we draw the resulting arc on to the main canvas
        canvas.drawBitmap(bitmap, 0, 0, new Paint());
    }

    @Override public void setBackgroundColor(int color) {
        // The real background is always set transparent. The incoming colour replaces arcColor,
        // and while the view is enabled, the previous arcColor is kept in lastBackgroundColor.
        super.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        if (isEnabled()) {
            lastBackgroundColor = arcColor;
        }
        arcColor = color;
    }
}
