/*
 * Started service that records the screen to a local file. Intent actions sent to onStartCommand
 * pick prepare, start, stop or show-float. Lollipop and later record through a MediaProjection
 * pipeline; KitKat uses LocalRecorder or the RecorderUtil daemon, which reports back through
 * broadcasts. The shared recording flag gates a free-space watcher running on the executor. On
 * stop, a background task waits until the file stops changing, extracts thumbnails, adds the video
 * to the media scanner and hands RecordSettingActivity a URI listing the video and its thumbnails.
 * Errors raised on worker threads reach the main thread through the handler, which shows them in a
 * FloatDialog.
 */
package com.jalvebex.chushou.screenrecord;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Surface;
import android.view.WindowManager;

import android4.com.jalvebex.screenrecorder.nativeapi.RecorderUtil;

import com.jalvebex.chushou.event.BusProvider;
import com.jalvebex.chushou.event.RecordEventProcess;
import com.jalvebex.chushou.event.vo.SynPrivacyEvent;
import com.jalvebex.chushou.floatingwindow.FloatingRecordWindow;
import com.jalvebex.chushou.lu.ChuShouRecApp;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.ui.RecordSettingActivity;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.util.FloatDialog;
import com.jalvebex.chushou.util.Logger;
import com.jalvebex.chushou.util.MediaProjectionHolder;
import com.jalvebex.chushou.util.MediaScanner;
import com.jalvebex.chushou.util.RecordUtils;
import com.jalvebex.chushou.view.VideoEditSlidLayout;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class RecordToFileService extends Service implements LocalRecorder.LocalRecorderListener, ScreenCapturer.VirtualDisplayCallback {

    private final String TAG = "RecordToFileService";
    /**
     * Created in handleStartRecord and cleared by stopRecord; onEvent and showFloatWindow also
     * read it, so either may see null.
     */
    private ScreenRecorder pipeline = null;
    private PowerManager.WakeLock wakeLock = null;
    private MediaMetadataRetriever retriever = null;
    private RecordEventProcess eventProcess;
    /**
     * Runs the free-space watcher and the post-stop thumbnail task; shutdownNow in onDestroy
     * interrupts both.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Set true by handlePrepare on Lollipop and later, by launchSuccess and by deamon_ready; set
     * false by stopRecord and by a failed start. The free-space watcher loops only while it is
     * true.
     */
    private volatile AtomicBoolean recording = new AtomicBoolean(false);
    private DeamonStatusReceiver receiver = null;
    /**
     * Set when a recording starts, either in handleStartRecord or in startRemoteRecorder. The stop
     * task nulls it once the file is handed on; while it is still set, onDestroy deletes the file.
     */
    private String outputPath = null;
    /**
     * Set from the first recording's directory and reused afterwards, so thumbnails of later
     * recordings go to the same folder.
     */
    private File thumbsDir = null;
    /**
     * 10 × 1024 × 1024 = 10485760 bytes, i.e. 10 MiB.
     */
    private final long minFreeSpace = 10 * 1024 * 1024; //byte

    /**
     * The service is constructed on the main thread, so this handler runs there, and
     * sendErrorMessage can be called from executor threads.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String errMsg = (String) msg.obj;
            FloatDialog.show(RecordToFileService.this, errMsg);
        }
    };

    private LocalRecorder localRecorder = null;
    final long startTimeout = 20000;
    /**
     * Only ever interrupted and cleared, in stopWithError.
     */
    private Thread captureThread = null;
    private DataOutputStream outputStream = null;
    private Thread workerThread = null;

    public RecordToFileService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(TAG, "RecordToFileService onCreate");

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The lock is acquired in handleStartRecord and released in handleStopRecord, onDestroy
        // and when the start or the pipeline fails.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "");
        // Used by createThumbs for the video's duration and frames; released in onDestroy.
        retriever = new MediaMetadataRetriever();
        receiver = new DeamonStatusReceiver();
        // Each action added here is handled in DeamonStatusReceiver; deamon_dead is received but
        // does nothing.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("deamon_ready");
        intentFilter.addAction("deamon_dead");
        intentFilter.addAction("install_deamon_failed");
        intentFilter.addAction("record_openfile_failed");
        intentFilter.addAction("record_pipeline_failed");
        intentFilter.addAction("cs_heartbeat_timeout");
        this.registerReceiver(receiver, intentFilter);
        eventProcess = new RecordEventProcess();
        // Registers on the bus so onEvent(SynPrivacyEvent) gets events; onDestroy unregisters it.
        BusProvider.getInstance().getMainBus().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int ret = super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            String action = intent.getAction();
            Logger.debug(TAG, "RecordToFileService onStartCommand " + action);
            if ("com.jalvebex.chushou.lu.action.prepare_record".equals(action)) {
                handlePrepare();
            } else if ("com.jalvebex.chushou.lu.action.start_record".equals(action)) {
                handleStartRecord();
            } else if ("com.jalvebex.chushou.lu.action.stop_record".equals(action)) {
                handleStopRecord();
            } else if ("com.jalvebex.chushou.lu.action.show_record_float".equals(action)) {
                // If the extra is missing, the float window's start time defaults to now.
                long startTime = intent.getLongExtra("com.jalvebex.chushou.lu.params.show_record_float_start_timestamp", System.currentTimeMillis());
                showFloatWindow(startTime);
            }
        } else {
            // A null intent, which the system can deliver when it restarts the service, is only
            // logged.
            Logger.debug(TAG, "RecordToFileService onStartCommand null intent");
        }
        return ret;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "RecordToFileService onDestroy");
        stopForeground(true);
        releaseWakeLock();
        // The pipeline is stopped here, before the projection it records from is stopped.
        stopRecord();
        FloatingRecordWindow.getInstance().release();

        MediaProjectionHolder.getInstance().stopProjection();
        // Deletes the output file if outputPath is still set, meaning the stop task never
        // finished, and removes the thumbnails.
        cleanup();
        wakeLock = null;
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        retriever = null;
        handler.removeCallbacksAndMessages(null);
        //unregister deamon receiver
        unregisterReceiver(receiver);
        eventProcess = null;
        BusProvider.getInstance().getMainBus().unregister(this);
        executor.shutdownNow();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FloatingRecordWindow.getInstance().onOrientationChanged(newConfig.orientation);
        // KitKat only: RecorderUtil is told 1 for landscape and 0 otherwise, the same encoding
        // startRemoteRecorder uses.
        if (RecordUtils.isKitKat()) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                RecorderUtil.getInstance().notifyRotated(1);
            } else {
                RecorderUtil.getInstance().notifyRotated(0);
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /**
     * The isHeld check matters because releasing a WakeLock that is not held throws a
     * RuntimeException, and several paths call this.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Clearing recording lets the free-space watcher exit within one 3 s poll. Below KitKat only
     * the flag and eventProcess change.
     */
    private void stopRecord() {
        if (eventProcess != null) {
            eventProcess.release();
        }
        eventProcess = null;
        recording.set(false);
        if (RecordUtils.isLollipopOrLater()) {
            if (pipeline != null) {
                pipeline.stopRecording();
                pipeline = null;
            }
        } else if (RecordUtils.isKitKat()) {
            if (pipeline != null) {
                pipeline.stopRecording();
                pipeline = null;
            }
            // On KitKat, localRecorder exists only once handlePrepare has created it.
            if (localRecorder != null) {
                localRecorder.stop();
            }
        }
    }

    /**
     * Attaches the current pipeline to the event, which may be null, and recreates eventProcess if
     * stopRecord has cleared it.
     */
    public void onEvent(SynPrivacyEvent event) {
        event.mRecord = pipeline;
        if (eventProcess == null) {
            eventProcess = new RecordEventProcess();
        }
        if (eventProcess != null) {
            eventProcess.onEvent(event);
        }
    }

    /**
     * Writes one PNG every ms milliseconds of video. Example: a duration of 65000 and an interval
     * of 5000 give count 13. Frames are read at 5,000,000 through 65,000,000 µs and saved as
     * name_5000.png to name_65000.png. The returned file-scheme builder holds the video path
     * first, then each saved path.
     */
    private Uri.Builder createThumbs(String file) {
        if (TextUtils.isEmpty(file)) return null;
        Uri.Builder builder = new Uri.Builder();
        builder.appendPath(file).scheme("file");
        retriever.setDataSource(file);
        // The duration comes back as a string in milliseconds; if the metadata is missing, valueOf
        // throws, and the caller's catch turns that into a null builder.
        int duration = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        File fileObj = new File(file);
        String fullName = fileObj.getName();
        // The file name is expected to have an extension; with no dot, substring throws, and the
        // caller catches that.
        String name = fullName.substring(0, fullName.lastIndexOf("."));

        if (thumbsDir == null) {
            thumbsDir = new File(fileObj.getParent(), "thumbs");
        }
        if (!thumbsDir.exists()) {
            thumbsDir.mkdir();
        }
        int ms = VideoEditSlidLayout.getThumbCount(this, duration);
        int count = 0;
        // Guards the division: with an interval of 0, count stays 0 and the builder holds only the
        // video path.
        if (ms != 0) {
            count = duration / ms;
        }
        Logger.debug(TAG, "Start create thumbs " + "==> path : " + file + "\n duration = " + duration);
        for (int i = 1; i <= count; i++) {
            // getFrameAtTime takes microseconds, hence the factor 1000. The cast to long comes
            // first because an int product would overflow past about 2147483 ms, roughly 35.8
            // minutes.
            Bitmap bitmap = retriever.getFrameAtTime((long) i * ms * 1000);
            // Frames the retriever cannot decode are skipped and leave no entry in the URI.
            if (bitmap == null) continue;
            String path = thumbsDir.getPath() + File.separator + name + "_" + i * ms + ".png";
            OutputStream output = null;
            try {
                output = new BufferedOutputStream(new FileOutputStream(path));
                // PNG is lossless, so the quality value 10 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 10, output);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeSilently(output);
            }
            builder.appendPath(path);
        }
        return builder;
    }

    /**
     * Runs only from onDestroy. It deletes an unfinished output file and returns the user to the
     * home screen.
     */
    private void handleInterrupted() {
        if (!TextUtils.isEmpty(outputPath)) {
            File file = new File(outputPath);
            if (file.exists()) {
                file.delete();
            }
            CommonUtils.showToast(ChuShouRecApp.instance.getString(R.string.video_record_stop_interrupt));
            showHomeActivity();
        }
    }

    /**
     * Deletes the thumbnail files but not the folder; listFiles returns null if the folder cannot
     * be listed.
     */
    private void deleteThumbs() {
        if (thumbsDir != null && thumbsDir.exists()) {
            File[] thumbs = thumbsDir.listFiles();
            if (thumbs != null) {
                for (File thumb : thumbs) {
                    thumb.delete();
                }
            }
        }
    }

    private void cleanup() {
        handleInterrupted();
        deleteThumbs();
    }

    /**
     * Lollipop and later mark the session as recording and open the start activity. KitKat creates
     * one LocalRecorder, reuses it, and gets its result through launchSuccess or launchFailed.
     * Older versions are refused.
     */
    private void handlePrepare() {
        if (RecordUtils.isLollipopOrLater()) {
            recording.set(true);
            startRecordActivity();
        } else if (RecordUtils.isKitKat()) {
            if (localRecorder == null) {
                localRecorder = LocalRecorder.newInstance(this);
                localRecorder.setListener(this);
            }
            localRecorder.start();
        } else {
            FloatDialog.show(this, getString(R.string.err_record_sys_not_support));
            showHomeActivity();
        }
    }

    private void startRecordActivity() {
        Intent intent = new Intent(this, RecordSettingActivity.class);
        intent.setAction("com.jalvebex.chushou.lu.action.start_record");
        // A Service is not an Activity context, so starting an activity from here needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Goes foreground and takes the wake lock first, then starts one of two recording paths, then
     * starts the free-space watcher. The unsupported-version branch returns with both the
     * foreground state and the lock still held.
     */
    private void handleStartRecord() {
        Notification notification = new Notification();
        notification.contentView = null;
        // Running in the foreground with id 1 lasts until handleStopRecord, onDestroy or a
        // pipeline failure calls stopForeground.
        startForeground(1, notification);
        wakeLock.acquire();
        // The pipeline path covers Lollipop and later, or KitKat with local encoding; on KitKat
        // the projection stays null.
        if (RecordUtils.isLollipopOrLater() || (RecordUtils.isKitKat() && RecorderUtil.getInstance().supportLocalEncoding())) {
            MediaProjection projection = null;
            if (RecordUtils.isLollipopOrLater()) {
                projection = MediaProjectionHolder.getInstance().getMediaProjection2();
            }
            pipeline = ScreenRecorder.create(projection, this, null);

            // On Lollipop and later, a missing projection or a failed pipeline undoes the
            // foreground state, the wake lock and the flag before going home.
            if ((RecordUtils.isLollipopOrLater() && projection == null) || pipeline == null) {
                FloatDialog.show(this, getString(R.string.err_recordtofile_pipeline_failed));
                releaseWakeLock();
                stopForeground(true);
                recording.set(false);
                showHomeActivity();
                return;
            }
            Thread.State state = pipeline.getState();
            // ScreenRecorder is a Thread, and a thread can be started only once. Any state other
            // than NEW means an earlier run was never cleared, so the stop path runs instead.
            if (state != Thread.State.NEW) {
                FloatDialog.show(this, getString(R.string.err_recordtofile_last_action_not_stop));
                handleStopRecord();
                return;
            }
            outputPath = RecordUtils.newRecordFilePath();
            pipeline.setFilePath(outputPath);
            // The watermark is decoded again on each start and given to the pipeline as its
            // background.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.watermark);
            Logger.debug(TAG, " decode bitmap" +
                    " width = " + bitmap.getWidth() +
                    " height == " + bitmap.getHeight() +
                    ", size = " + bitmap.getByteCount());

            pipeline.setBackground(bitmap);
            pipeline.start();
            RecorderUtil.getInstance().updateStatus(RecorderUtil.RecorderStatus.CONNECTED);
        } else if (RecordUtils.isKitKat()) {
            // KitKat without local encoding records through the daemon, with no surface.
            startRemoteRecorder(null);
        } else {
            FloatDialog.show(this, getString(R.string.err_record_sys_not_support));
            showHomeActivity();
            return;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                // The directory is the part of outputPath before the last slash, so outputPath
                // must already be set, at 637 or in startRemoteRecorder.
                String path = outputPath;
                String dirPath = path.substring(0, path.lastIndexOf("/"));
                File file = new File(dirPath);
                while (recording.get()) {
                    // Polls every 3 s. An interrupted sleep is only logged, so after shutdownNow
                    // the loop still waits for recording to turn false.
                    if (file.getUsableSpace() > minFreeSpace) {
                        try {
                            Thread.sleep(3 * 1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        sendErrorMessage(getString(R.string.str_free_space_not_enough));
                        // With 10 MiB or less free, the user is sent to the stop screen and the
                        // watcher exits.
                        backToStopRecording();
                        break;
                    }
                }
            }
        });
    }

    /**
     * Stops the daemon recorder and uninstalls the daemon, interrupts any capture thread, then
     * shows the error.
     */
    private void stopWithError(String err) {
        RecorderUtil.getInstance().RecorderStop();
        RecorderUtil.getInstance().UninstallDeamon();
        if (captureThread != null) {
            captureThread.interrupt();
            captureThread = null;
        }
        sendErrorMessage(err);
    }

    private void sendErrorMessage(String err) {
        Message message = handler.obtainMessage();
        message.obj = err;
        handler.sendMessage(message);
    }

    /**
     * Each failure case ends by sending the user to the home screen. A pipeline failure stops
     * recording the same way handleStopRecord does, but no file is processed.
     */
    private class DeamonStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("deamon_ready".equals(action)) {
                // deamon_ready marks the session as recording and reopens the start activity, as
                // Lollipop's prepare does.
                recording.set(true);
                if (recording.get()) {
                    startRecordActivity();
                }
            } else if ("deamon_dead".equals(action)) {

            } else if ("install_deamon_failed".equals(action)) {
                stopWithError(getResources().getString(R.string.start_record_failed));
                showHomeActivity();
            } else if ("record_openfile_failed".equals(action)) {
                stopWithError(getString(R.string.create_record_file_failed));
                showHomeActivity();
            } else if ("cs_heartbeat_timeout".equals(action)) {
                stopWithError(getString(R.string.start_record_timeout));
                showHomeActivity();
            } else if ("record_pipeline_failed".equals(action)) {
                releaseWakeLock();
                stopRecord();
                stopForeground(true);
                sendErrorMessage(getString(R.string.err_recordtofile_pipeline_failed));
                showHomeActivity();
            }
        }
    }

    /**
     * Stops everything first. If the output file exists, a background task finishes it; otherwise
     * the user sees the interrupted toast and the home screen.
     */
    private void handleStopRecord() {
        releaseWakeLock();
        stopRecord();
        stopForeground(true);
        if (!TextUtils.isEmpty(outputPath)) {
            final File outputFile = new File(outputPath);
            if (outputFile.exists()) {

                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug(TAG, "handleActionStopRecord start file check ");
                        long last = 0L;
                        // wait until the file stops changing
                        while (true) {
                            try {
                                Thread.sleep(500);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            long now = outputFile.lastModified();
                            if (now == last) {
                                Logger.debug(TAG, "handleActionStopRecord finish file check ");
                                break;
                            } else {
                                last = now;
                            }
                        }
                        Uri.Builder builder = null;
                        Logger.debug(TAG, "handleActionStopRecord start capture ");
                        try {
                            // Any exception while making thumbnails leaves builder null, and that
                            // is reported as a thumbnail failure.
                            builder = createThumbs(outputPath);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.logError(TAG, "handleActionStopRecord capture error", e);
                        }
                        Logger.debug(TAG, "handleActionStopRecord finish capture " + builder);
                        if (builder == null) {
                            sendErrorMessage(getString(R.string.capature_thumbs_failed));
                            showHomeActivity();
                        } else {
                            //add file to album
                            if (outputPath != null) {
                                MediaScanner.ScanItem scanItem = new MediaScanner.ScanItem(outputPath, "video/*");
                                MediaScanner.getInstance().scanItem(RecordToFileService.this, scanItem);
                            }

                            Intent intent = new Intent(RecordToFileService.this, RecordSettingActivity.class);
                            intent.setAction("com.jalvebex.chushou.lu.action.stop_recording_finished");
                            // The data URI carries the video path followed by every thumbnail
                            // path, in time order.
                            intent.setData(builder.build());
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                        // Clearing the path keeps onDestroy's cleanup from deleting the finished
                        // video.
                        outputPath = null;
                    }
                });
                return;
            }
        }
        CommonUtils.showToast(ChuShouRecApp.instance.getString(R.string.video_record_stop_interrupt));
        showHomeActivity();
    }

    private void showFloatWindow(long startTimestamp) {
        if (pipeline != null) {
            // The window's privacy checkbox is synced with the pipeline before init, when a
            // pipeline exists.
            FloatingRecordWindow.getInstance().setPrivacyChecked(pipeline.isPrivacyMode());
        }
        FloatingRecordWindow.getInstance().init(this, startTimestamp);
    }

    private void showHomeActivity() {
        Intent intent = new Intent(this, RecordSettingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("com.jalvebex.chushou.lu.action.show_record_home");
        startActivity(intent);
    }

    private void backToStopRecording() {
        Intent intent = new Intent(this, RecordSettingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("com.jalvebex.chushou.lu.action.back_to_stop_recording");
        startActivity(intent);
    }

    /**
     * Called by LocalRecorder when it cannot start; recording stays false.
     */
    @Override
    public void launchFailed(String err) {
        CommonUtils.showToast(err);
        showHomeActivity();
    }

    @Override
    public void launchSuccess() {
        recording.set(true);
    }

    @Override
    public void onCreateVirtualDisplay(Surface surface) {
        // Before Lollipop, the surface from ScreenCapturer is passed to the daemon recorder.
        if (!RecordUtils.isLollipopOrLater()) {
            startRemoteRecorder(surface);
        }
    }

    private void startRemoteRecorder(Surface surface) {
        WindowManager wm = (WindowManager) ChuShouRecApp.instance.getSystemService(Context.WINDOW_SERVICE);
        Logger.debug(TAG, "remoteRecorderStart in");
        Point size = new Point();
        wm.getDefaultDisplay().getRealSize(size);
        // The size is forced to portrait order (x ≤ y). Example: 1920×1080 becomes 1080×1920.
        if (size.y < size.x)
            size.set(size.y, size.x);
        int w = size.x;
        int h = size.y;
        // After the swap w > h is never true, so for a non-square screen this is true only at
        // rotation 1 or 3. At rotation 1 with 1080<1920 it is true; a square screen always gives
        // false.
        boolean isLandscape = (0 == wm.getDefaultDisplay().getRotation()
                || 2 == wm.getDefaultDisplay().getRotation()) && w > h
                || (1 == wm.getDefaultDisplay().getRotation()
                || 3 == wm.getDefaultDisplay().getRotation()) && w < h;
        // When ScreenRecorder.orientation is 0 the result is inverted, so rotation 1 then yields
        // orientation 0.
        isLandscape = (0 == ScreenRecorder.orientation) ? !isLandscape : isLandscape;
        int orientation = isLandscape ? 1 : 0;
        // An existing output path is kept, so a later call for the same session writes to the same
        // file.
        String path = outputPath != null ? outputPath : RecordUtils.newRecordFilePath();
        outputPath = path;
        // Without a pipeline (KitKat without local encoding) the size comes from a recorder that
        // is never started.
        ScreenRecorder sized = pipeline != null ? pipeline : ScreenRecorder.create(null, this, null);
        RecorderUtil.getInstance().RecorderStart(path, "rtmp//:", true,
                orientation, 24, sized.getWidth(),
                sized.getHeight(), ScreenRecorder.bitrate, true, surface);
    }
}
