package com.jalvebex.chushou.screenrecord;

import android.graphics.Bitmap;
import android.view.Surface;

/**
 * Draws screen images read from an ImageReader (capture mode 1) into the output Surface. Each
 * bitmap is shown through the renderer's overlay, which fills the whole frame.
 */
public class TextureRenderer {
    private GlFrameRenderer renderer = null;
    private final float[] identity = {1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f};

    public TextureRenderer() {
    }

    public boolean init(int width, int height, Surface out) {
        renderer = new GlFrameRenderer();
        return renderer.init(width, height, out, null);
    }

    /**
     * A null bitmap repeats the last image.
     */
    public void drawFrame(Bitmap bitmap) {
        if (bitmap != null) {
            renderer.setOverlay(bitmap);
        }
        renderer.drawFrame(identity, System.nanoTime());
    }

    public void release() {
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
    }
}
