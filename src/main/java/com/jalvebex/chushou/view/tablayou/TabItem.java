package com.jalvebex.chushou.view.tablayou;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The styling of one tab of {@link ITabLayout}, which copies it into the tab. Sizes are in pixels.
 */
public class TabItem extends View {
    /** Set from ITabLayout's tabTextAppearance; 0 = none. */
    static int defaultTextAppearance = 0;

    CharSequence text;
    Drawable icon;
    int iconSize;
    int textSize;
    ColorStateList textColor;
    int textAppearance = defaultTextAppearance;
    int orientation = LinearLayout.HORIZONTAL;
    int paddingStart;
    int paddingTop;
    int paddingEnd;
    int paddingBottom;
    int marginStart;
    int marginTop;
    int marginEnd;
    int marginBottom;

    /** Defaults: 14sp text, 24dp icon, 12dp padding at both ends. */
    public TabItem(Context context) {
        super(context);
        textSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        iconSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
        paddingStart = paddingEnd = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()));
    }
}
