package com.jalvebex.chushou.screenrecord;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import android4.com.jalvebex.screenrecorder.nativeapi.RecorderUtil;

import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.util.Logger;
import com.jalvebex.chushou.util.RecordUtils;

import java.io.DataOutputStream;
import java.util.Random;

/**
 * KitKat recording through the root daemon: runs libkasscreenrecord.so with su on a random port,
 * waits for its process, then connects the native client to it. The result comes back on the
 * main thread through LocalRecorderListener.
 */
public class LocalRecorder {
    private final String TAG = "LocalRecorder";
    private final String daemonPath = "/data/data/com.jalvebex.chushou.lu/lib/libkasscreenrecord.so";

    public interface LocalRecorderListener {
        void launchFailed(String err);

        void launchSuccess();
    }

    private Context context = null;
    private LocalRecorderListener listener = null;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Thread daemonThread = null;
    private Thread trackingThread = null;
    private Process process = null;

    private LocalRecorder(Context context) {
        this.context = context;
    }

    public static LocalRecorder newInstance(Context context) {
        return new LocalRecorder(context);
    }

    public void setListener(LocalRecorderListener listener) {
        this.listener = listener;
    }

    public void start() {
        // 20000..39999
        final long port = 20000 + new Random(System.currentTimeMillis()).nextInt(20000);
        final RecorderUtil recorder = RecorderUtil.getInstance();
        boolean serviceAvailable = false;
        if (RecorderUtil.SERVER_TYPE_BINDER == recorder.getServerType() && RecordUtils.isRecordProcessRunning()) {
            int pid = recorder.getService();
            // A running daemon is reused only when it answers and has the current version.
            serviceAvailable = pid != 0 && recorder.isServiceAvailable() && recorder.checkServiceVersion();
            if (pid > 0 && !serviceAvailable) {
                RecordUtils.killProcess(pid);
            }
        }
        if (!serviceAvailable) {
            daemonThread = new Thread() {
                @Override
                public void run() {
                    DataOutputStream os = null;
                    try {
                        process = Runtime.getRuntime().exec("su");
                        os = new DataOutputStream(process.getOutputStream());
                        os.writeBytes("chmod 755 " + daemonPath + " \n");
                        os.writeBytes(daemonPath + " " + recorder.getServerType() + " " + port + "\n");
                        os.writeBytes(" exit \n");
                        os.flush();
                        Logger.info(TAG, "daemon exit value " + process.waitFor());
                    } catch (Exception e) {
                        Logger.error(TAG, "launch daemon failed " + e.getMessage());
                    } finally {
                        try {
                            if (os != null) {
                                os.close();
                            }
                            if (process != null) {
                                process.destroy();
                            }
                        } catch (Exception e) {
                        }
                        process = null;
                    }
                }
            };
            daemonThread.start();
        }

        // The daemon gets 3 x 1.5 s to show up in the process list.
        trackingThread = new Thread() {
            @Override
            public void run() {
                boolean ready = false;
                for (int i = 0; i < 3 && !ready && !isInterrupted(); i++) {
                    ready = RecordUtils.isRecordProcessRunning();
                    if (!ready) {
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                final boolean launched = ready;
                if (launched) {
                    recorder.InstallDeamon(port);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (launched) {
                            listener.launchSuccess();
                        } else {
                            listener.launchFailed(context.getString(R.string.start_record_failed));
                        }
                    }
                });
            }
        };
        trackingThread.start();
    }

    public void stop() {
        RecorderUtil.getInstance().RecorderStop();
        RecorderUtil.getInstance().UninstallDeamon();
        if (trackingThread != null) {
            trackingThread.interrupt();
            trackingThread = null;
        }
        if (daemonThread != null) {
            daemonThread.interrupt();
            daemonThread = null;
        }
    }
}
