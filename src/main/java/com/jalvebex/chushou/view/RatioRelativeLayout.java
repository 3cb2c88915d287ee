/*
 * Lays out children like a RelativeLayout whose height is fixed to its width times a ratio read
 * from index 0 of the RatioView attributes, defaulting to 1.0 for a square. The ratio applies only
 * when the width spec is exact; otherwise measuring is left to RelativeLayout.
 */
package com.jalvebex.chushou.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.jalvebex.chushou.lu.R;

public class RatioRelativeLayout extends RelativeLayout
{
    private float aspectRatio;
    public RatioRelativeLayout(Context context) {
        super(context);
        initRatio(null,0);
    }

    public RatioRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRatio(attrs,0);
    }

    public RatioRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initRatio(attrs,defStyleAttr);
    }

    private void initRatio(AttributeSet attrs,int defStyleAttr){
        TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.RatioView, defStyleAttr, 0);
        aspectRatio = a.getFloat(0, 1.0f);
        a.recycle();
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float ratio = aspectRatio;
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Holds the mode of the width spec, not the height spec, so the ratio is applied whenever
        // the width is exact, whatever height the parent asked for.
        int heightMode = MeasureSpec.getMode(widthMeasureSpec);
        // 高度跟宽度处理一致
        if (heightMode== MeasureSpec.EXACTLY) {
            // Example: a width of 300 with ratio 0.5625 gives 168.75, which rounds to an exact
            // height of 169 pixels.
            int heightSize = Math.round(widthSize * ratio);
            heightMeasureSpec = MeasureSpec
                    .makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
