/*
 * Reads display facts through the window manager of the application context: the real screen size
 * and the current rotation, plus a lookup of the window manager for any given context.
 */
package com.jalvebex.chushou.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.jalvebex.chushou.lu.ChuShouRecApp;

public class ScreenUtils {
    /**
     * 获取屏幕宽高参数，真实屏幕分辨率
     */
    public static DisplayMetrics getScreenMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics includes the areas taken by system bars, so this is the physical
        // resolution rather than the app's usable area.
        getAppWindowManager().getDefaultDisplay().getRealMetrics(dm);
        return dm;
    }

    public static WindowManager getAppWindowManager() {
        return (WindowManager) ChuShouRecApp.getContext().getSystemService(Context.WINDOW_SERVICE);
    }


    public static int getRotation2() {
        // Returns a Surface rotation constant, 0 to 3 for 0, 90, 180 or 270 degrees.
        return getAppWindowManager().getDefaultDisplay().getRotation();
    }

    public static WindowManager getWindowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

}
