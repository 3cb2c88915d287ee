/*
 * Adds the same spacing on all four sides of every RecyclerView item, so two neighbouring items
 * end up twice the spacing apart; the second constructor reads that spacing from a dimension
 * resource in pixels.
 */
package com.jalvebex.chushou.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration
{
    private int spacing = 0;

    public SpaceItemDecoration(int spacing)
    {
        this.spacing = spacing;
    }

    public SpaceItemDecoration(@NonNull Context context, int resourceId)
    {
        this(context.getResources().getDimensionPixelSize(resourceId));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        super.getItemOffsets(outRect, view, parent, state);
        // Every side is set on each call, overwriting any offsets the superclass wrote.
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
