package com.jalvebex.chushou.ui.base;

import android.app.Activity;
import android.content.Context;

/**
 * Leaves the app from a screen that has nothing to go back to.
 */
public class ExitManager {
    private static ExitManager instance = null;

    public static ExitManager getInstance() {
        if (instance == null) {
            instance = new ExitManager();
        }
        return instance;
    }

    public void exit(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
