/*
 * Captures the screen from a MediaProjection virtual display and delivers frames to an output
 * Surface in one of three modes. Mode 0 binds the output Surface directly. Mode 1 copies
 * ImageReader images into bitmaps and redraws them through TextureRenderer. Mode 2 latches
 * SurfaceTexture frames and draws them through GlFrameRenderer at a fixed frame rate. The listener
 * callbacks only raise frameAvailable; renderFrame, called by the consumer, pulls the pending
 * frame. stop releases the per-mode objects and, when benchmarking is enabled, logs the counters
 * that the render paths accumulate.
 */
package com.jalvebex.chushou.screenrecord;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.jalvebex.chushou.util.RecordUtils;

import java.nio.ByteBuffer;

public class ScreenCapturer implements SurfaceTexture.OnFrameAvailableListener
        , ImageReader.OnImageAvailableListener {
    private boolean running = false;
    private int mode = 0;    // 0: surface, 1: imagereader, 2:texture
    private MediaProjection projection = null;
    private VirtualDisplay virtualDisplay = null;

    /**
     * Set by the listener callbacks and cleared by the processing path before it reads a frame, so
     * a frame that arrives mid-processing is not lost.
     */
    private volatile boolean frameAvailable = false;

    private VirtualDisplayCallback callback = null;
    private int width = 0;
    private int height = 0;
    private int dpi = 0;
    // for ImageReader
    private ImageReader imageReader = null;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private TextureRenderer imageProcessor = null;
    // for SurfaceTexture
    private int fps = 30;
    /**
     * A System.nanoTime stamp of the last drawn frame, negative until mode 2 draws its first
     * frame; stop does not reset it.
     */
    private long lastRenderPts = -1;
    private float[] transformMatrix = new float[16];
    private GlFrameRenderer glRenderer = null;
    private SurfaceTexture surfaceTexture = null;
    private Surface inputSurface = null;

    // for benchmark
    private boolean benchmarkEnabled = false;
    private int receivedFrameCount = 0;
    private int processedFrameCount = 0;
    private int renderedFrameCount = 0;
    private int droppedFrameCount = 0;
    private int interpolatedFrameCount = 0;
    private long maxProcessTime = 0;
    /**
     * Starts high so the first measured time replaces it; if no frame was ever processed, the
     * benchmark log prints this starting value.
     */
    private long minProcessTime = Integer.MAX_VALUE;
    private long aveProcessTime = 0;
    private long totalProcessTime = 0;
    private static final String TAG = "ScreenCapture";

    public  interface VirtualDisplayCallback {
        void onCreateVirtualDisplay(Surface surface);
    }

    public ScreenCapturer(int mode, MediaProjection projection, boolean isBenchmarkEnabled) {
        this.mode = mode;
        this.projection = projection;
        this.benchmarkEnabled = isBenchmarkEnabled;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean start(int width, int height, int dpi, int targetFps, Surface surface, Bitmap waterMarkImage, VirtualDisplayCallback callback) {
        // Rejects a second start while running, and any mode outside 0 to 2.
        if (running || (mode != 0 && 1 != mode && 2 != mode)) {
            return false;
        }
        if(RecordUtils.isLollipopOrLater() && projection == null) {
            return false;
        }
        // On KitKat no virtual display is created here, so the caller's callback must receive the
        // input surface instead.
        if(RecordUtils.isKitKat() && callback == null) {
            return false;
        }
        if(width <= 0 || height <= 0 || targetFps <= 0 || surface == null) {
            return false;
        }
        this.width = width;
        this.height = height;
        this.dpi = dpi;
        this.fps = targetFps;
        this.callback = callback;

        if(mode == 0) {
            bindSurface(surface);
        }
        else if(1 == mode) {
            // Keeps at most two buffered images; the listener runs on the main looper, so
            // onImageAvailable executes on the main thread.
            imageReader = ImageReader.newInstance(this.width, this.height, PixelFormat.RGBA_8888, 2);
            imageReader.setOnImageAvailableListener(this, mainHandler);
            // 创建处理图像的类
            imageProcessor = new TextureRenderer();
            // If renderer setup fails, stop releases the ImageReader created just above before
            // returning false.
            if(!imageProcessor.init(this.width, this.height, surface)) {
                stop();
                return false;
            }
            bindSurface(imageReader.getSurface());
        }
        else if(2 == mode) {
            glRenderer = new GlFrameRenderer();
            if(!glRenderer.init(this.width, this.height, surface, waterMarkImage)) {
                stop();
                return false;
            }
            int textureId = glRenderer.getTextureId();
            // The SurfaceTexture is backed by the renderer's texture and sized to the capture
            // size, so display frames land at the requested resolution.
            this.surfaceTexture = new SurfaceTexture(textureId);
            this.surfaceTexture.setDefaultBufferSize(this.width, this.height);
            surfaceTexture.setOnFrameAvailableListener(this);
            inputSurface = new Surface(surfaceTexture);
            bindSurface(inputSurface);
        }

        // Set only after the whole pipeline is built; the failure paths call stop, which leaves
        // this false.
        running = true;
        return true;
    }


    public void stop() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if(surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if(imageProcessor != null) {
            imageProcessor.release();
            imageProcessor = null;
        }
        if(glRenderer != null){
            glRenderer.release();
            glRenderer = null;
        }
        // Dropping the projection means a later start on Lollipop or newer returns false unless a
        // new capturer is created.
        projection = null;
        running = false;

        if(benchmarkEnabled) {
            // Integer milliseconds, e.g. a total of 95 ms over 10 frames logs 9.
            aveProcessTime = (processedFrameCount > 0)? (totalProcessTime / processedFrameCount) : 0;
            String tips = "*************** ScreenCapture Benchmark ***************\n Basic info: "
                    + "w = " + width + ", h = " + height + ", dpi = " + dpi + ", fps = " + fps
                    + "\n Received frame count = " + receivedFrameCount
                    + "\n Processed frame count = " + processedFrameCount
                    + "\n Rendered frame count = " + renderedFrameCount
                    + "\n Dropped frame count = " + droppedFrameCount
                    + "\n Interpolated frame count = " + interpolatedFrameCount
                    + "\n Max Process time = " + maxProcessTime +" ms"
                    + "\n Min Process time = " + minProcessTime +" ms "
                    + "\n Ave Process time = " + aveProcessTime +" ms"
                    + "\n ******************** Benchmark End ********************";
            Log.e(TAG, tips);
        }
    }

    /**
     * consumerPts matters only in mode 2 and must be in nanoseconds on the System.nanoTime clock,
     * because it is compared with lastRenderPts; mode 0 needs no call, since the display writes
     * straight to the output surface.
     */
    public void renderFrame(long consumerPts) {
        if(!running) {
            return;
        }
        if(1 == mode) {
            processLatestImage();
        }
        else if(2 == mode) {
            renderTexture(consumerPts);
        }
    }

    public void setOverlay(Bitmap abitmap) {
        if(!running) {
            return;
        }
        if(2 == mode) {
            // Overlays exist only in mode 2; calls in other modes are ignored.
            glRenderer.setOverlay(abitmap);
        }
    }

    public void clearOverlay() {
        if(!running) {
            return;
        }
        if(2 == mode) {
            glRenderer.clearOverlay();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void bindSurface(Surface surface) {
        if(RecordUtils.isLollipopOrLater()) {
            // Uses the size and dpi stored by start, so start must assign those fields before
            // calling this.
            virtualDisplay = projection.createVirtualDisplay("jalvebex_display",
                    width, height, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                    surface, null, null);
        }
        else if(RecordUtils.isKitKat()) {
            // On KitKat only mode 2 hands its surface to the callback; modes 0 and 1 bind nothing
            // there.
            if(2 == mode && callback != null) {
                callback.onCreateVirtualDisplay(surface);
            }
        }
    }

    private void processLatestImage() {
        if(!frameAvailable) {
            return;
        }
        frameAvailable = false;

        long startTime = System.currentTimeMillis();
        Bitmap bitmap = null;
        // acquireLatestImage skips any older queued image, so only the newest frame is converted.
        Image image = imageReader.acquireLatestImage();
        if (image != null) {
            int width = image.getWidth();
            int height = image.getHeight();
            final Image.Plane[] planes = image.getPlanes();
            final ByteBuffer buffer = planes[0].getBuffer();
            //每个像素的间距
            int pixelStride = planes[0].getPixelStride();
            //总的间距
            int rowStride = planes[0].getRowStride();
            // Rows may be padded. For example, width 720, pixelStride 4 and rowStride 2944 give 64
            // padding bytes, or 16 extra pixels, so the raw bitmap is 736 wide to match the buffer
            // layout before it is cropped to 720.
            int rowPadding = rowStride - pixelStride * width;
            //创建Bitmap
            Bitmap unAdjustBmp = Bitmap.createBitmap(
                    width + rowPadding / pixelStride,
                    height, Bitmap.Config.ARGB_8888);
            unAdjustBmp.copyPixelsFromBuffer(buffer);
            // 创建宽度相同的bitmap
            bitmap = Bitmap.createBitmap(unAdjustBmp, 0, 0, width, height);
            unAdjustBmp.recycle();
            image.close();
        }
        //  ====================处理图片========================
        imageProcessor.drawFrame(bitmap);
        if(bitmap != null){
            bitmap.recycle();
            long thisTime = System.currentTimeMillis() - startTime;
            totalProcessTime += thisTime;
            maxProcessTime = (maxProcessTime >= thisTime)? maxProcessTime : thisTime;
            minProcessTime = (minProcessTime <= thisTime)? minProcessTime : thisTime;
            processedFrameCount++;
        }
    }

    public void drawText(String text, int castrtId, int frameId) {
        if(!running || 2 != mode) {
            return;
        }
        glRenderer.drawText(text, castrtId, frameId);
    }

    private void renderTexture(long consumerPts) {
        // Before the first drawn frame there is nothing to repeat, so the call returns until a
        // frame arrives.
        if(lastRenderPts < 0 && !frameAvailable) {
            return;
        }
        long startTime = System.currentTimeMillis();
        boolean processed = false;
        boolean updateTexure = false;
        if(frameAvailable) {
            frameAvailable = false;

            // Latches the newest buffer into the texture and refreshes its transform for the
            // drawFrame calls below.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(transformMatrix);
            processed = true;
            updateTexure = true;
        }

        // For example, fps 30 gives 33,333,333 ns between output timestamps.
        long timeSpan = 1000000000L / fps;
        long currentTime = System.nanoTime();
        boolean hasNewFrame = false;
        if(processed) {
            if(lastRenderPts < 0) {
                lastRenderPts = currentTime;
                glRenderer.drawFrame(transformMatrix, lastRenderPts);
                renderedFrameCount++;
                hasNewFrame = true;
                processed = true;
            }
            else if(currentTime >= lastRenderPts + timeSpan){
                if(currentTime - lastRenderPts > 4*timeSpan) {
                    lastRenderPts = currentTime;
                    Log.e(TAG, "abnormal timespan happens 222");
                }
                else {
                    lastRenderPts += timeSpan;
                }
                glRenderer.drawFrame(transformMatrix, lastRenderPts);
                renderedFrameCount++;
                hasNewFrame = true;
                processed = true;
            }
        }

        // the consumer is lagging when the last rendered frame is more than 4 frame spans ahead of it
        boolean isConsumerLagging = lastRenderPts - consumerPts > 4*timeSpan;
        // a consumerPts of 0 is only logged when positive
        if(isConsumerLagging && consumerPts > 0) {
            Log.e(TAG, "isConsumerLagging = " + isConsumerLagging
                    + ", consumerPts = " + consumerPts/1000000
                    + ", lastRenderPts = " + lastRenderPts/1000000
                    + ", field1 = " + (lastRenderPts - consumerPts)/1000000
                    + ", field2 = " + (4*timeSpan)/1000000);
        }
        // fill in frames up to the current time while the consumer keeps up
        while(!isConsumerLagging && currentTime >= lastRenderPts + timeSpan) {
            if(currentTime - lastRenderPts > 4*timeSpan) {
                lastRenderPts = currentTime;
                Log.e(TAG, "abnormal timespan happens 333");
            }
            else {
                lastRenderPts += timeSpan;
            }
            glRenderer.drawFrame(transformMatrix, lastRenderPts);
            renderedFrameCount++;
            interpolatedFrameCount++;
            processed = true;
        }

        // processed is also true when only fill-in frames were drawn; each call adds one timing
        // sample.
        if(processed) {
            long thisTime = System.currentTimeMillis() - startTime;
            totalProcessTime += thisTime;
            maxProcessTime = (maxProcessTime >= thisTime)? maxProcessTime : thisTime;
            minProcessTime = (minProcessTime <= thisTime)? minProcessTime : thisTime;
            processedFrameCount++;
            if(updateTexure && !hasNewFrame) {
                droppedFrameCount++;
            }
        }
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        // In mode 1, a second image arriving before processing means the earlier one will be
        // skipped by acquireLatestImage, so it counts as dropped.
        if(frameAvailable) {
            droppedFrameCount++;
        }
        frameAvailable = true;
        receivedFrameCount++;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Mode 2 counts drops in renderTexture instead, when a latched frame is not drawn.
        frameAvailable = true;
        receivedFrameCount++;
    }
}
