package com.jalvebex.chushou.network;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Keeps Wi-Fi at full power while a live push runs.
 */
public class WifiLockHelper {
    private WifiManager.WifiLock wifiLock = null;

    public WifiLockHelper(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ChuShouLive");
        wifiLock.setReferenceCounted(false);
    }

    public void acquire() {
        wifiLock.acquire();
    }

    public void release() {
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }
}
