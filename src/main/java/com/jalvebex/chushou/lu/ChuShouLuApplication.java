/*
 * Sets up process-wide services at app start: analytics, crash reporting, the image loader, the
 * native media player libraries, networking and bootstrap code. Further setup is then handed to a
 * background thread. The running instance is kept in a static field so that getContext can return
 * it from anywhere. Login state is held in a flag that the listener callback updates.
 */
package com.jalvebex.chushou.lu;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.jalvebex.chushou.init.BackgroundInit;
import com.jalvebex.chushou.init.Bootstrap;
import com.jalvebex.chushou.net.RequestManager;
import com.jalvebex.chushou.utils.AppPaths;
import com.jalvebex.chushou.utils.DeviceUtils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.bugly.crashreport.CrashReport;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class ChuShouLuApplication extends Application implements DeviceUtils.LoginStateListener {
    public static ChuShouLuApplication instance=null;

    boolean loggedIn = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that getContext and the background thread see a non-null instance for
        // the rest of startup.
        instance=this;
        // The listener is registered only below API 21. On newer versions, loggedIn changes only
        // if onLoginStateChanged is called some other way.
        if(Build.VERSION.SDK_INT < 21)
            DeviceUtils.addLoginStateListener(this);

        TCAgent.init(this);
        // 使用 bugly
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getApplicationContext());
        strategy.setAppChannel(DeviceUtils.getChannel(this));
        strategy.setAppVersion(DeviceUtils.getAppVersion(this));
        strategy.setAppReportDelay(5000);
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", true, strategy);

        initImageLoader();

        IjkMediaPlayer.loadLibrariesOnce(null);

        RequestManager.init();

        Bootstrap.init(this);

        // 开启后台线程来进行初始化工作
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread, after all the synchronous init calls above have
                // returned.
                BackgroundInit.init(instance);
                BackgroundInit.start();
            }
        }).start();
    }


    private void initImageLoader() {

        DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .a(R.drawable.video_info_defaul_icon)
            .b(R.drawable.video_info_defaul_icon)
            .build();

        // The memory cache is an LRU capped at 4*1024*1024 = 4,194,304 bytes, and the disk cache
        // limit is 50*1024*1024 = 52,428,800 bytes.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
            .defaultDisplayImageOptions(options)
            .diskCache(new UnlimitedDiskCache(new File(AppPaths.imageCacheDir)))
            .threadPoolSize(3)
            .threadPriority(3)
            .denyCacheImageMultipleSizesInMemory()
            .memoryCache(new LruMemoryCache(4*1024*1024))
            .memoryCacheSize(4*1024*1024)
            .diskCacheSize(50 * 1024 * 1024)
            .build();
        ImageLoader.getInstance().init(config);
    }

    public boolean getLoggedIn() {
        return loggedIn;
    }


    /**
     * Returns null if called before onCreate has run.
     */
    public static Context getContext(){
        return instance;
    }

    @Override
    public void onLoginStateChanged(boolean loggedIn) {
        // Stores the value that getLoggedIn returns.
        this.loggedIn = loggedIn;
    }

}
