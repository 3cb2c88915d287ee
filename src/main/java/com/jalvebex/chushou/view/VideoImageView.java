/*
 * An ImageView that keeps a height-to-width ratio, read from the RatioView styleable and 9/16 by
 * default. When the width is fixed, it derives the height from it. Otherwise it passes the
 * parent's height constraint through unchanged.
 */
package com.jalvebex.chushou.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalvebex.chushou.lu.R;

public class VideoImageView extends ImageView {
    private float ratio;

    public VideoImageView(Context context) {
        super(context);
        loadAttributes(null, 0);
    }

    public VideoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs, 0);
    }

    public VideoImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(attrs, defStyleAttr);
    }

    private void loadAttributes(AttributeSet attrs, int defStyle) {
        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.RatioView, defStyle, 0);
        // Index 0 is RatioView's first attribute. The 9/16 default applies whenever it is absent,
        // including when attrs is null.
        ratio = typedArray.getFloat(0, 9 / 16f);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Only an EXACTLY width drives the height, which is then also EXACTLY: a width of 1080
        // gives Math.round(607.5) = 608.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.makeMeasureSpec(Math.round
                        (width * ratio), MeasureSpec.EXACTLY) : heightMeasureSpec);
    }
}
