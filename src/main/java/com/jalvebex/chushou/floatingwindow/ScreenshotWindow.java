/*
 * Shows a full-screen overlay previewing a freshly captured screenshot file with save, share and
 * close actions. showScreenshot picks a portrait or landscape layout from the current rotation,
 * adds it to the window manager, loads the image by file URI and plays the shutter sound only when
 * not already showing. Closing via the close button, Back or a touch outside the content area
 * deletes the file on a background thread. Every dismissal starts a removal animation whose end
 * removes the view. Save and share both build a share image on a worker thread and post a media
 * event; share also opens DeskTopActivity. refresh re-inflates the preview for a new rotation from
 * the stored path.
 */
package com.jalvebex.chushou.floatingwindow;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaActionSound;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalvebex.chushou.util.AppPreferences;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.util.QrBitmapUtils;
import com.jalvebex.chushou.util.ScreenUtils;
import com.jalvebex.chushou.util.StoragePaths;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.ui.DeskTopActivity;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;

public class ScreenshotWindow implements View.OnTouchListener {
    private Context context = null;
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams layoutParams = null;
    private View screenshotView = null;
    private ImageView screenshotImage = null;
    private View contentView = null;
    private String screenshotPath = null;
    // 1 = portrait, 0 = landscape
    private int orientationMode = 0;
    /**
     * Set by the first showScreenshot and cleared by dismiss; it gates the shutter sound and
     * outside-touch dismissal.
     */
    private boolean showing = false;

    public ScreenshotWindow(Context context) {
        this.context = context;
        initWindowParams();
    }

    /**
     * A full-screen toast-type overlay; FLAG_NOT_FOCUSABLE is absent, so the window can take focus
     * and receive key events such as Back.
     */
    private void initWindowParams() {
        windowManager = ScreenUtils.getWindowManager(context);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        layoutParams.alpha = 1;
        layoutParams.format = PixelFormat.TRANSPARENT;
        layoutParams.windowAnimations = android.R.anim.bounce_interpolator;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
    }

    /**
     * Each call inflates and adds a new view, so any earlier one must already be removed, as
     * refresh does.
     */
    public void showScreenshot(String path) {
        if (!showing) {
            playShutterSound();
            showing = true;
        }
        int orientation = ScreenUtils.getRotation2();
        // Rotations of 90 or 270 degrees select the landscape layout.
        if (orientation != Surface.ROTATION_0 && orientation != Surface.ROTATION_180) {
            orientationMode = 0;
            screenshotView = LayoutInflater.from(context).inflate(R.layout.screen_capture_handle_window_landscanp, null);
        } else {
            orientationMode = 1;
            screenshotView = LayoutInflater.from(context).inflate(R.layout.screen_capture_handle_window_portrait, null);
        }
        screenshotView.setOnTouchListener(this);
        screenshotView.findViewById(R.id.save_screen_capture_picture).setOnClickListener(actionClickListener);
        screenshotView.findViewById(R.id.share_screen_capture_picture).setOnClickListener(actionClickListener);
        screenshotView.findViewById(R.id.close_share_screen_capture_btn).setOnClickListener(actionClickListener);
        screenshotImage = (ImageView)screenshotView.findViewById(R.id.screen_capture_picture);
        layoutParams.token = screenshotView.getWindowToken();

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.screen_capture_shrink);
        screenshotView.findViewById(R.id.window_content).startAnimation(animation);

        // Once added, the root view is cast to KeyWindow, so the inflated layout root must be that
        // type.
        windowManager.addView(screenshotView, layoutParams);
        ((KeyWindow)screenshotView).setOnKeyEventListener(new KeyWindow.KeyEventListener() {
            @Override
            public void onKeyEvent(KeyEvent keyEvent) {
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    deleteScreenshotFile();
                    dismiss();
                }
            }
        });
        // The path is kept for the later delete, share and refresh calls, and loaded as a file
        // URI.
        final Uri uri = Uri.fromFile(new File(path));
        screenshotPath = path;
        ImageLoader.getInstance().displayImage(uri.toString(), screenshotImage);
        TCAgent.onEvent(context, "截屏",null);

    }

    /**
     * dismiss runs right away while the share-image work continues on its own thread, so the save
     * toast appears before that work finishes.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.close_share_screen_capture_btn:
                    deleteScreenshotFile();
                    dismiss();
                    break;
                case R.id.save_screen_capture_picture:
                    shareScreenshot();
                    dismiss();
                    CommonUtils.showToast(context.getString(R.string.save_screen_capture_success));
                    break;
                case R.id.share_screen_capture_picture:
                    shareScreenshot();
                    dismiss();
                    Intent intent = new Intent(context, DeskTopActivity.class);
                    intent.putExtra("share_event_type", "6");
                    intent.putExtra("share_event_extra", screenshotPath);
                    intent.putExtra("share_event_target_type", String.valueOf(AppPreferences.getInstance().getRoomId()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    private int pendingCode = 0x22;
    private void shareScreenshot() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int tailImg = orientationMode == 1 ?
                        R.drawable.screen_capture_vertical_share_info : R.drawable.screen_capture_horizontal_share_info;
                QrBitmapUtils.saveShareImage(Uri.fromFile(new File(screenshotPath)).toString(), orientationMode, tailImg);
                StoragePaths.postEvent(context, screenshotPath, "image/*");
            }
        }).start();
    }

    /**
     * The view is removed synchronously so the new one can be added at once. showing stays true,
     * so the shutter does not replay.
     */
    public void refresh() {
        windowManager.removeViewImmediate(screenshotView);
        showScreenshot(screenshotPath);
    }

    private MediaActionSound shutterSound = null;
    /**
     * The player is created lazily, and any Throwable is swallowed so that a sound failure never
     * stops the preview.
     */
    public void playShutterSound() {
        try{
            if (shutterSound == null) {
                shutterSound = new MediaActionSound();
            }
            shutterSound.play(MediaActionSound.SHUTTER_CLICK);
        } catch(Throwable e){
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // getHitRect gives the content bounds in its parent's coordinates, checked against the
        // touch position relative to the root view.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Rect mRect = new Rect();
            screenshotView.findViewById(R.id.window_content).getHitRect(mRect);
            if (!mRect.contains((int)event.getX(), (int) event.getY())){
                // The guard stops a second deletion and dismissal while the removal animation is
                // still running.
                if(isShowing()) {
                    deleteScreenshotFile();
                    dismiss();
                }
            }
            return true;
        }
        return false;
    }

    public void dismiss() {
        showing = false;
        // The current view is captured so that the removal at animation end targets this view even
        // if screenshotView is replaced meanwhile.
        final View dismissedView = screenshotView;
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.screen_capture_remove);
        screenshotView.findViewById(R.id.window_content).startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                windowManager.removeView(dismissedView);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Frees the sound player; the next playShutterSound creates a new one.
     */
    public void onRelease() {
        if (shutterSound != null) {
            shutterSound.release();
            shutterSound = null;
        }
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Runs on a background thread and reads screenshotPath when it executes; it does nothing if
     * the file is gone.
     */
    public void deleteScreenshotFile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(screenshotPath);
                if (file.exists()) {
                    file.delete();
                }
            }
        }).start();
    }
}
