package com.jalvebex.chushou.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.jalvebex.chushou.model.GiftInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the burst of a bang: the gift icons of the levels fly out of the anchor view in a circle
 * and fade away.
 */
public class EmanateView extends View {
    private static final long DURATION_MS = 1500;

    private View anchorView = null;
    private final List<Bitmap> icons = new ArrayList<>();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private ValueAnimator animator = null;
    private float progress = 0;
    private int generation = 0;

    public EmanateView(Context context) {
        super(context);
    }

    public EmanateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The view the icons start from. */
    public void setAnchorView(View anchor) {
        anchorView = anchor;
    }

    public boolean isAnimating() {
        return animator != null && animator.isRunning();
    }

    /** Starts the burst with the icons of these levels; each icon joins as soon as it is loaded. */
    public void setGiftLevels(List<GiftInfo> levels) {
        reset();
        final int current = generation;
        for (GiftInfo gift : levels) {
            ImageLoader.getInstance().loadImage(gift.iconUrl, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage != null && current == generation) {
                        icons.add(loadedImage);
                    }
                }
            });
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION_MS);
        animator.addUpdateListener(animation -> {
            progress = (Float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    /** Stops the burst and clears it. */
    public void reset() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        generation++;
        icons.clear();
        progress = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isAnimating() || anchorView == null || icons.isEmpty()) {
            return;
        }
        int[] self = new int[2];
        int[] anchor = new int[2];
        getLocationInWindow(self);
        anchorView.getLocationInWindow(anchor);
        float centerX = anchor[0] - self[0] + anchorView.getWidth() / 2f;
        float centerY = anchor[1] - self[1] + anchorView.getHeight() / 2f;
        // The icons move from the anchor's centre to half the view's smaller side away, evenly
        // spread around it, fading out on the way.
        float radius = progress * Math.min(getWidth(), getHeight()) / 2f;
        paint.setAlpha(Math.round(255 * (1 - progress)));
        for (int i = 0; i < icons.size(); i++) {
            Bitmap icon = icons.get(i);
            double angle = 2 * Math.PI * i / icons.size();
            float x = centerX + (float) Math.cos(angle) * radius - icon.getWidth() / 2f;
            float y = centerY + (float) Math.sin(angle) * radius - icon.getHeight() / 2f;
            canvas.drawBitmap(icon, x, y, paint);
        }
    }
}
