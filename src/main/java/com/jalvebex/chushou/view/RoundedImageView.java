package com.jalvebex.chushou.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * The rounded image view, plus a "selected" mark drawn at its bottom right corner while selected.
 */
public class RoundedImageView extends com.makeramen.roundedimageview.RoundedImageView {
    private Drawable selectedDrawable = null;
    private boolean selectedIndicator = false;

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** The mark shown while selected. */
    public void setSelectedInfo(int drawableRes) {
        selectedDrawable = getResources().getDrawable(drawableRes);
        invalidate();
    }

    public void setSelectedIndicator(boolean selected) {
        selectedIndicator = selected;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (selectedIndicator && selectedDrawable != null) {
            int w = selectedDrawable.getIntrinsicWidth();
            int h = selectedDrawable.getIntrinsicHeight();
            selectedDrawable.setBounds(getWidth() - w, getHeight() - h, getWidth(), getHeight());
            selectedDrawable.draw(canvas);
        }
    }
}
