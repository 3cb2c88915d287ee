/*
 * Sets up app-wide services when the process starts, and keeps a static handle to the Application
 * for code that has no Context. onCreate runs the root check below API 21, then analytics, then
 * the server config before crash reporting, then the image loader and player libraries. After that
 * it sets up patches on the main thread and loads native libraries on a background thread. The
 * root check's answer comes back through onRootChecked and is kept in flag.
 */
package com.jalvebex.chushou.lu;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.jalvebex.chushou.api.ChuShouApi;
import com.jalvebex.chushou.api.RequestSigner;
import com.jalvebex.chushou.parser.FuncSoManager;
import com.jalvebex.chushou.parser.PatchManager;
import com.jalvebex.chushou.util.RecordUtils;
import com.jalvebex.chushou.util.StoragePaths;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.bugly.crashreport.CrashReport;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class ChuShouRecApp extends Application implements RecordUtils.RootCheckCallback {

    /**
     * Set at the start of onCreate, so it is null until the Application has been created.
     */
    public static ChuShouRecApp instance;

    /**
     * Holds the last value passed to onRootChecked; it stays false when the check never runs, as
     * on API 21 and above.
     */
    boolean flag = false;

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        // Only devices below API 21 run the root check; its answer arrives through onRootChecked,
        // not as a return value.
        if (Build.VERSION.SDK_INT < 21) {
            RecordUtils.checkRoot(this);
        }

        //TalkingData
        TCAgent.init(this);

        // The server setting comes first: crash reports go to the host it names.
        ChuShouApi.loadServerConfig();
        //bugly start
        CrashReport.setServerUrl(RequestSigner.videoBaseUrl + "/rqd/async");
        // Crash reports are tagged with the channel code and version name from RecordUtils, and
        // reporting is delayed by 5000 ms.
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getApplicationContext());
        strategy.setAppChannel(RecordUtils.getCode(this));
        strategy.setAppVersion(RecordUtils.getVersionName(this));
        strategy.setAppReportDelay(5000);
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", true, strategy);
        //bugly end

        initImageLoader();

        //初始化
        IjkMediaPlayer.loadLibrariesOnce(null);

        // Patches are set up on the main thread. The native libraries load on a separate thread,
        // so they may not be ready when onCreate returns.
        PatchManager.init(this);
        // The thread reads the static instance, which was assigned earlier in onCreate, so it is
        // non-null here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FuncSoManager.init(instance);
                FuncSoManager.loadSo();
            }
        }).start();
    }

    /**
     * Configures the shared ImageLoader once: images are cached in memory and on disk, EXIF
     * orientation is honoured, and disk files go under StoragePaths.thumbnailDir.
     */
    private void initImageLoader() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration
                .Builder(this)
                .defaultDisplayImageOptions(options)
                .diskCache(new UnlimitedDiskCache(
                        new File(StoragePaths.thumbnailDir)))
                .threadPoolSize(3)
                .threadPriority(3).denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(4194304))
                .memoryCacheSize(4194304)
                .diskCacheSize(52428800)
                .build();

        ImageLoader.getInstance().init(config);

    }

    /**
     * Callback target for RecordUtils.checkRoot; it only stores the result in flag.
     */
    @Override
    public void onRootChecked(boolean isRoot) {
        this.flag = isRoot;
    }

    /**
     * Returns the Application as a Context; this is null until onCreate has assigned instance.
     */
    public static Context getContext() {
        return ChuShouRecApp.instance;
    }
}
