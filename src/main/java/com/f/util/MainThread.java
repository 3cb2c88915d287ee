/*
 * Queues a runnable on the main looper and returns at once, even when called from the main thread.
 */
package com.f.util;

import android.os.Handler;
import android.os.Looper;

public final class MainThread {

    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
