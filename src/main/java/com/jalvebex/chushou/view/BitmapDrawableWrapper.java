package com.jalvebex.chushou.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.jalvebex.chushou.lu.ChuShouRecApp;

/**
 * A bitmap drawable at the screen density (through the app's resources) that can fit its bitmap
 * inside its bounds instead of stretching it over them, e.g. a gift icon in a square ImageSpan.
 */
public class BitmapDrawableWrapper extends BitmapDrawable {
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;

    public BitmapDrawableWrapper(Bitmap bitmap) {
        super(ChuShouRecApp.instance.getResources(), bitmap);
    }

    /** CENTER_INSIDE fits the bitmap inside the bounds, keeping its aspect and never enlarging it. */
    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        if (scaleType != ImageView.ScaleType.CENTER_INSIDE || bitmap == null) {
            super.draw(canvas);
            return;
        }
        // Example: a 40x20 bitmap in 30x30 bounds is scaled by 0.75 to 30x15 and centred.
        Rect bounds = getBounds();
        float scale = Math.min(1f, Math.min(bounds.width() / (float) bitmap.getWidth(), bounds.height() / (float) bitmap.getHeight()));
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        float left = bounds.left + (bounds.width() - w) / 2;
        float top = bounds.top + (bounds.height() - h) / 2;
        canvas.drawBitmap(bitmap, null, new RectF(left, top, left + w, top + h), getPaint());
    }
}
