/*
 * Shows the camera preview in an overlay window added straight to the WindowManager, and lets the
 * user drag it with a finger. show() inflates the layout, opens the camera through the
 * CameraHelper and attaches the view. Once the preview surface exists, surfaceCreated starts the
 * preview on it, and hide() removes the view and closes the camera. The camera callback set in the
 * constructor passes the supported preview sizes to the surface view when the camera is ready. The
 * attached flag keeps show and hide from acting twice, and layoutParams only exists after show, so
 * dragging and rotate depend on it having run.
 */
package com.jalvebex.chushou.floatingwindow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.Camera;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.util.CameraHelper;
import com.jalvebex.chushou.view.ChuShouSurfaceView;

/**
 * Floating, draggable window showing the camera preview.
 */

public class FloatingCameraWindow implements Callback, OnTouchListener {
    public FloatingCameraWindow() {

    }
    private static final String TAG = FloatingCameraWindow.class
            .getSimpleName();
    private ChuShouSurfaceView surfaceView = null;
    private View floatingView = null;
    private Context context = null;
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams layoutParams = null;
    private int width = 0;
    private int height = 0;
    private ScaleGestureDetector scaleDetector = null;
    private CameraHelper cameraManager = null;
    /**
     * True from the moment the view is added until hide removes it; show and hide both test it so
     * each acts only once per cycle.
     */
    private boolean attached = false;

    /**
     * Window position and raw screen point saved on ACTION_DOWN; each move adds the finger's
     * travel since then to the saved position.
     */
    Point touchStartPosition = new Point();
    PointF touchStartPoint = new PointF();

    private static int instanceCount = 0;

    /**
     * Reads the window size in pixels from dimension resources and registers the camera callback;
     * nothing is shown until show() is called.
     */
    public FloatingCameraWindow(Context context) {
        this.context = context;
        int w = context.getResources().getDimensionPixelSize(
                R.dimen.floating_camera_width);
        int h = context.getResources().getDimensionPixelSize(
                R.dimen.floating_camera_height);
        width = w;
        height = h;
        windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        cameraManager = CameraHelper.getInstance();
        cameraManager.setCameraCallback(new CameraHelper.CameraCallback() {
            @Override
            public void onCameraReady(Camera camera) {
                // Relies on inflateView having set surfaceView; show() calls it before openCamera.
                surfaceView.setSupportPreviewSizes(camera.getParameters()
                        .getSupportedPreviewSizes());
            }
        });
    }

    /**
     * The toast-type overlay is not focusable, so input focus stays with whatever lies beneath.
     * Top-left gravity makes x and y plain offsets from the top-left corner, which the dragging
     * code relies on. At ROTATION_90 or ROTATION_270 width and height are swapped, so 160x120
     * becomes 120x160.
     */
    private LayoutParams createLayoutParams(int width, int height) {
        LayoutParams ret = new LayoutParams();
        ret.width = width;
        ret.height = height;
        ret.type = LayoutParams.TYPE_TOAST;
        ret.flags = LayoutParams.FLAG_TRANSLUCENT_STATUS
                | LayoutParams.FLAG_NOT_FOCUSABLE;
        ret.format = PixelFormat.TRANSLUCENT;
        ret.x = 0;
        ret.y = 0;
        ret.gravity = Gravity.LEFT | Gravity.TOP;

        int ori = windowManager.getDefaultDisplay().getRotation();
        if (ori == Surface.ROTATION_270) {
            int i = ret.width;
            ret.width = ret.height;
            ret.height = i;
        }else if (ori == Surface.ROTATION_90) {
            int i = ret.height;
            ret.height = ret.width;
            ret.width = i;
        }
        return ret;
    }

    /**
     * Returns true only when the view was newly added; it returns false if already attached or if
     * the camera can't be opened, and then nothing is added. The view is inflated before the
     * camera is opened so the ready callback can reach surfaceView.
     */
    public boolean show() {
        if (attached)
            return false;
        inflateView();
        if (!cameraManager.openCamera())
            return false;
        if (!attached) {
            // The params are rebuilt on every show, so each new show starts at the top-left corner
            // with the current rotation's size.
            layoutParams = createLayoutParams(width, height);
            windowManager.addView(floatingView, layoutParams);
            attached = true;
            return true;
        }
        return false;
    }

    /**
     * Removes the view before closing the camera; a second call, or a call before show, does
     * nothing.
     */
    public void hide() {
        if (attached) {
            windowManager.removeView(floatingView);
            cameraManager.closeCamera();
            attached = false;
        }
    }

    /**
     * Each call builds a fresh view tree and registers this object as both surface callback and
     * touch listener, so the preview starts when the new surface is created.
     */
    public void inflateView() {
        floatingView = LayoutInflater.from(context).inflate(
                R.layout.activity_texture_from_camera, null);
        surfaceView = (ChuShouSurfaceView) floatingView
                .findViewById(R.id.cameraOnTexture_surfaceView);
        surfaceView.getHolder().addCallback(this);
        floatingView.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d("", " touch down");
                // Raw screen coordinates are used because they don't shift as the window moves
                // under the finger.
                touchStartPosition.set(layoutParams.x, layoutParams.y);
                touchStartPoint.set(event.getRawX(), event.getRawY());
                break;
            case MotionEvent.ACTION_MOVE:
                Log.d("", " touch move");
                // Example: window at (100, 50), finger down at (300, 400) and now at (320, 380)
                // gives (120, 30).
                int newx = touchStartPosition.x
                        + (int) (event.getRawX() - touchStartPoint.x);
                int newy = touchStartPosition.y
                        + (int) (event.getRawY() - touchStartPoint.y);
                moveTo(newx, newy);
                break;
        }
        // Returning true claims the gesture, which is needed to keep receiving the MOVE events
        // after DOWN.
        return true;
    }

    private void moveTo(int x, int y) {
        layoutParams.x = x;
        layoutParams.y = y;
        // updateViewLayout applies the new offsets at once, so the window follows the finger on
        // every move event.
        windowManager.updateViewLayout(floatingView, layoutParams);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated holder=" + holder);
        // The preview starts only once the surface exists, which can be after show() has returned.
        cameraManager.startPreview(holder, surfaceView);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Tells the camera helper about the change, swaps width and height for the two rotation values
     * it checks, then relayouts; other values keep the size. It uses layoutParams and
     * floatingView, so show() must have run first.
     */
    public void rotate(int ori) {
        cameraManager.onOrientationChanged();
        if (ori == Surface.ROTATION_180) {
            int i = layoutParams.width;
            layoutParams.width = layoutParams.height;
            layoutParams.height = i;
        }else if (ori == Surface.ROTATION_90) {
            int i = layoutParams.height;
            layoutParams.height = layoutParams.width;
            layoutParams.width = i;
        }
        windowManager.updateViewLayout(floatingView, layoutParams);
    }
}
