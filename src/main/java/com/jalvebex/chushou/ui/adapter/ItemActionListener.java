package com.jalvebex.chushou.ui.adapter;

import android.view.View;

/**
 * Receives row actions. What the position indexes depends on the adapter that reports it.
 */
public interface ItemActionListener {
    /**
     * when item action callback this method
     */
    public void onItemAction(final int position, View actionView, ItemActionType actionType);
}
