package com.jalvebex.chushou.view;

import android.support.v7.widget.RecyclerView;

/**
 * Providers a list screen hands to {@link DecorationBuilder} for its dividers.
 */
public final class RefreshCallbacks {

    public interface DividerProvider extends com.jalvebex.chushou.view.DividerProvider {
    }

    public interface DividerColorProvider {
        int getDividerColor(int position, RecyclerView parent);
    }

    /** The divider height in pixels. */
    public interface DividerSizeProvider {
        int getDividerSize(int position, RecyclerView parent);
    }
}
