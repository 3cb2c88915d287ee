package com.jalvebex.chushou.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.List;

/**
 * The camera preview surface. Once the camera's preview sizes are known it shrinks one side so that
 * it has the aspect of the preview size closest to its own, and the picture is not stretched.
 */
public class ChuShouSurfaceView extends SurfaceView {
    private List<Camera.Size> previewSizes = null;

    public ChuShouSurfaceView(Context context) {
        super(context);
    }

    public ChuShouSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSupportPreviewSizes(List<Camera.Size> sizes) {
        previewSizes = sizes;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        if (previewSizes == null || previewSizes.isEmpty() || width == 0 || height == 0) {
            setMeasuredDimension(width, height);
            return;
        }
        // Preview sizes are landscape (width > height); the view's long side is matched to the
        // preview's long side. Example: a 300x500 view and a 640x480 preview give 300x400.
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);
        float viewRatio = longSide / (float) shortSide;
        float best = 0;
        for (Camera.Size size : previewSizes) {
            float ratio = Math.max(size.width, size.height) / (float) Math.min(size.width, size.height);
            if (best == 0 || Math.abs(ratio - viewRatio) < Math.abs(best - viewRatio)) {
                best = ratio;
            }
        }
        if (shortSide * best > longSide) {
            shortSide = Math.round(longSide / best);
        } else {
            longSide = Math.round(shortSide * best);
        }
        setMeasuredDimension(width > height ? longSide : shortSide, width > height ? shortSide : longSide);
    }
}
