package com.jalvebex.chushou.view;

import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;

/**
 * Gives the paint of the divider under the item at a position. Its colour is the line's colour and
 * its stroke width the line's height.
 */
public interface DividerProvider {
    Paint getDividerPaint(int position, RecyclerView parent);
}
