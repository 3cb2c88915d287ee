/*
 * Owns at most one floating control window and one tip window for a Context, creating each one
 * lazily. show builds the control window on its first call and restores it on later calls. showTip
 * builds the tip window when first needed and shows a tip only when none is visible. hide,
 * setFloatEnabled and updateLayout do nothing until the control window exists, and release tears
 * both windows down so the next show starts fresh.
 */
package com.jalvebex.chushou.screenrecord;

import android.content.Context;

import com.jalvebex.chushou.floatingwindow.FloatingControlWindow;
import com.jalvebex.chushou.floatingwindow.ScreenshotWindow;

public class FloatWindowController {
    private FloatingControlWindow floatingWindow = null;
    private Context context = null;
    private ScreenshotWindow toastWindow = null;


    public FloatWindowController(Context context) {
        this.context = context;
    }

    public static FloatWindowController create(Context context) {
        return new FloatWindowController(context);
    }

    public void release() {
        if (floatingWindow != null) {
            floatingWindow.release();
            floatingWindow = null;
        }
        // The tip window is dismissed only if it is showing, then released and dropped so showTip
        // will build a new one.
        if (toastWindow != null) {
            if (toastWindow.isShowing())
                toastWindow.dismiss();
            toastWindow.onRelease();
            toastWindow = null;
        }
    }

    public void hide() {
        if (floatingWindow != null) {
            floatingWindow.hide();
        }
    }

    public void show() {
        if (floatingWindow != null) {
            floatingWindow.restore();
        } else {
            floatingWindow = new FloatingControlWindow(context);
            floatingWindow.show(false);
        }
    }

    public void setFloatEnabled(boolean value) {
        if (floatingWindow != null) {
            floatingWindow.setPrivacyChecked(value);
        }
    }

    public void updateLayout(int orientation) {
        if (floatingWindow != null) {
            floatingWindow.onOrientationChanged(orientation);
        }
        if (toastWindow != null && toastWindow.isShowing()) {
            toastWindow.refresh();
        }
    }

    public void showTip(String tip) {
        if (toastWindow == null) {
            toastWindow = new ScreenshotWindow(context);
        }
        // A tip requested while another is visible is dropped, not queued.
        if (!toastWindow.isShowing()) {
            toastWindow.showScreenshot(tip);
        }
    }

}
