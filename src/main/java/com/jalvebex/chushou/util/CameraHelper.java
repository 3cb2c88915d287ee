package com.jalvebex.chushou.util;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.jalvebex.chushou.lu.ChuShouRecApp;
import com.jalvebex.chushou.view.ChuShouSurfaceView;

/**
 * The one camera of the live screen and the floating camera window. The front camera is used
 * first. The preview goes to the surface last given to startPreview, whichever of startPreview and
 * openCamera comes first.
 */
public class CameraHelper {
    private static final String TAG = "CameraHelper";
    private static CameraHelper instance = new CameraHelper();

    public interface CameraCallback {
        void onCameraReady(Camera camera);
    }

    private Camera camera = null;
    private int facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private CameraCallback callback = null;
    private SurfaceHolder holder = null;

    private CameraHelper() {
    }

    public static CameraHelper getInstance() {
        return instance;
    }

    public void setCameraCallback(CameraCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns false when no camera can be opened.
     */
    public boolean openCamera() {
        if (camera == null) {
            try {
                camera = Camera.open(findCamera(facing));
            } catch (RuntimeException e) {
                Logger.error(TAG, "open camera failed " + e);
                camera = null;
            }
            if (camera == null) {
                return false;
            }
            onOrientationChanged();
            if (callback != null) {
                callback.onCameraReady(camera);
            }
        }
        showPreview();
        return true;
    }

    public void startPreview(SurfaceHolder holder, ChuShouSurfaceView view) {
        this.holder = holder;
        showPreview();
    }

    private void showPreview() {
        if (camera != null && holder != null) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (Exception e) {
                Logger.error(TAG, "start preview failed " + e);
            }
        }
    }

    public void closeCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        holder = null;
    }

    /**
     * Turns to the other camera. False when there is only one, or it cannot be opened.
     */
    public boolean switchCamera() {
        if (camera == null || Camera.getNumberOfCameras() < 2) {
            return false;
        }
        SurfaceHolder current = holder;
        closeCamera();
        holder = current;
        facing = facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        return openCamera();
    }

    /**
     * Whether the camera may be opened: some systems refuse it without saying so.
     */
    public boolean hasCameraPrivilege() {
        if (camera != null) {
            return true;
        }
        try {
            Camera probe = Camera.open(findCamera(facing));
            if (probe == null) {
                return false;
            }
            probe.release();
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Turns the preview with the display, as the camera's mounting and facing ask.
     */
    public void onOrientationChanged() {
        if (camera == null) {
            return;
        }
        WindowManager wm = (WindowManager) ChuShouRecApp.getContext().getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(findCamera(facing), info);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    /**
     * The id of the first camera with this facing, or 0.
     */
    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return 0;
    }
}
