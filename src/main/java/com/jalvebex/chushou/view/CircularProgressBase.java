package com.jalvebex.chushou.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the circular progress views, which take their colour through setBackgroundColor.
 */
public class CircularProgressBase extends View {
    /** The colour before the last setBackgroundColor while enabled. */
    int lastBackgroundColor;

    public CircularProgressBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
