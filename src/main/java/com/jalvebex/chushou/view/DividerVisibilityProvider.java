package com.jalvebex.chushou.view;

import android.support.v7.widget.RecyclerView;

/**
 * Says whether the item at a position gets no divider (and no space for one).
 */
public interface DividerVisibilityProvider {
    boolean isDividerHidden(int position, RecyclerView parent);
}
