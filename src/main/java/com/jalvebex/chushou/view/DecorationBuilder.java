package com.jalvebex.chushou.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;

/**
 * Builds the {@link DividerDecoration} of a vertical list: a line under each item, whose paint,
 * margins and visibility come from the providers given. A provider left unset takes its default
 * (see {@link #withDefaults()}).
 */
public class DecorationBuilder {
    private final Context context;
    DividerProvider paintProvider = null;
    RefreshCallbacks.DividerColorProvider colorProvider = null;
    RefreshCallbacks.DividerSizeProvider sizeProvider = null;
    MarginProvider marginProvider = null;
    DividerVisibilityProvider visibilityProvider = null;
    boolean showLastDivider = false;

    public DecorationBuilder(Context context) {
        this.context = context;
    }

    public DecorationBuilder paintProvider(DividerProvider provider) {
        paintProvider = provider;
        return this;
    }

    public DecorationBuilder setDividerProvider(DividerProvider provider) {
        return paintProvider(provider);
    }

    /** Used only when no paint provider is set. */
    public DecorationBuilder colorProvider(RefreshCallbacks.DividerColorProvider provider) {
        colorProvider = provider;
        return this;
    }

    /** Used only when no paint provider is set. */
    public DecorationBuilder sizeProvider(RefreshCallbacks.DividerSizeProvider provider) {
        sizeProvider = provider;
        return this;
    }

    public DecorationBuilder marginProvider(MarginProvider provider) {
        marginProvider = provider;
        return this;
    }

    public DecorationBuilder setCommentActionListener(CommentActionListener listener) {
        return marginProvider(listener);
    }

    public DecorationBuilder setItemProvider(MarginProvider provider) {
        return marginProvider(provider);
    }

    public DecorationBuilder visibilityProvider(DividerVisibilityProvider provider) {
        visibilityProvider = provider;
        return this;
    }

    /** The last item also gets a divider; by default it has none. */
    public DecorationBuilder showLastDivider() {
        showLastDivider = true;
        return this;
    }

    /**
     * Fills each provider still unset with its default: a light grey line 1dp high, without
     * margins, under every item. build() applies it too.
     */
    public DecorationBuilder withDefaults() {
        if (colorProvider == null) {
            colorProvider = (position, parent) -> Color.LTGRAY;
        }
        if (sizeProvider == null) {
            final int size = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
            sizeProvider = (position, parent) -> size;
        }
        if (paintProvider == null) {
            paintProvider = (position, parent) -> {
                Paint paint = new Paint();
                paint.setColor(colorProvider.getDividerColor(position, parent));
                paint.setStrokeWidth(sizeProvider.getDividerSize(position, parent));
                return paint;
            };
        }
        if (marginProvider == null) {
            marginProvider = new MarginProvider() {
                @Override
                public int getLeftMargin(int position, RecyclerView parent) {
                    return 0;
                }

                @Override
                public int getRightMargin(int position, RecyclerView parent) {
                    return 0;
                }
            };
        }
        if (visibilityProvider == null) {
            visibilityProvider = (position, parent) -> false;
        }
        return this;
    }

    public DecorationBuilder applyDefaults() {
        return withDefaults();
    }

    public DividerDecoration build() {
        return new DividerDecoration(withDefaults());
    }

    /** Insets of the divider from the list's left and right edges, in pixels. */
    public interface MarginProvider {
        int getLeftMargin(int position, RecyclerView parent);

        int getRightMargin(int position, RecyclerView parent);
    }

    public interface CommentActionListener extends MarginProvider {
    }

    public static class DividerDecorationBuilder extends DecorationBuilder {
        public DividerDecorationBuilder(Context context) {
            super(context);
        }
    }
}
