package com.jalvebex.chushou.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a line under each item of a vertical list and reserves its height below the item. Items
 * the visibility provider hides, and the last item unless showLastDivider was asked for, get
 * neither. Made by {@link DecorationBuilder}.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    private final DecorationBuilder builder;

    DividerDecoration(DecorationBuilder builder) {
        this.builder = builder;
    }

    private boolean isHidden(int position, RecyclerView parent) {
        return position == RecyclerView.NO_POSITION
                || (!builder.showLastDivider && position == parent.getAdapter().getItemCount() - 1)
                || builder.visibilityProvider.isDividerHidden(position, parent);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (isHidden(position, parent)) {
            outRect.set(0, 0, 0, 0);
        } else {
            outRect.set(0, 0, 0, (int) builder.paintProvider.getDividerPaint(position, parent).getStrokeWidth());
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (isHidden(position, parent)) {
                continue;
            }
            Paint paint = builder.paintProvider.getDividerPaint(position, parent);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The line is centred in the space getItemOffsets left under the item.
            float y = child.getBottom() + params.bottomMargin + child.getTranslationY() + paint.getStrokeWidth() / 2;
            float left = parent.getPaddingLeft() + builder.marginProvider.getLeftMargin(position, parent);
            float right = parent.getWidth() - parent.getPaddingRight() - builder.marginProvider.getRightMargin(position, parent);
            canvas.drawLine(left, y, right, y, paint);
        }
    }
}
