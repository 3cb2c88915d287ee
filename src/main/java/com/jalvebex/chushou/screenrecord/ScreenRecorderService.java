/*
 * Runs a foreground Android service that takes a live broadcast from push-URL lookup, through
 * going online and connecting an RTMP stream, to teardown. onStartCommand calls startOnlineLive,
 * which requests a push URL. The push-URL callback either resolves a server IP first (when the
 * source id equals DILIAN_LIVE_SOURCE) or calls onlineLive directly. The go-online callback then
 * connects RTMPDump in an OnlineLiveTask and starts a ScreenRecorder on Lollipop and later, or
 * launches a root helper process plus a daemon-tracking thread on KitKat. serviceHandler drives a
 * 60-second heartbeat and elapsed-time broadcast, StatisticReportThread samples sent bytes every 5
 * seconds for QoS reports, and ControlReceiver and the bus onEvent methods map actions to
 * floating-window changes, going online and offOnline, the shared teardown guarded on KitKat by
 * mLock and mRemoteRunning.
 */
package com.jalvebex.chushou.screenrecord;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.projection.MediaProjection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import android4.com.jalvebex.screenrecorder.nativeapi.RecorderUtil;

import com.http.async.ResponseData;
import com.http.async.ResponseHandler;
import com.jalvebex.chushou.api.ChatManager;
import com.jalvebex.chushou.api.ChuShouApi;
import com.jalvebex.chushou.api.ResponseCallback;
import com.jalvebex.chushou.api.SocialApi;
import com.jalvebex.chushou.event.BusEvent;
import com.jalvebex.chushou.event.BusProvider;
import com.jalvebex.chushou.event.RecordEventProcess;
import com.jalvebex.chushou.event.vo.ReLoginEvent;
import com.jalvebex.chushou.event.vo.SynPrivacyEvent;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.floatingwindow.FloatingCameraWindow;
import com.jalvebex.chushou.model.PagedData;
import com.jalvebex.chushou.model.TransferTask;
import com.jalvebex.chushou.network.WifiLockHelper;
import com.jalvebex.chushou.rtmpdump.RTMPDump;
import com.jalvebex.chushou.ui.FullScreenChatActivity;
import com.jalvebex.chushou.util.AppPreferences;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.util.Logger;
import com.jalvebex.chushou.util.MediaProjectionHolder;
import com.jalvebex.chushou.util.RecordStats;
import com.jalvebex.chushou.util.RecordUtils;
import com.jalvebex.chushou.util.StoragePaths;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements VirtualDisplayCallback so that, below Lollipop, the surface handed to
 * onCreateVirtualDisplay is passed on to remoteRecorderStart; on Lollipop and later that callback
 * does nothing.
 */
public class ScreenRecorderService extends Service implements ScreenCapturer.VirtualDisplayCallback
{
    private static final String TAG = ScreenRecorderService.class.getSimpleName();

    /**
     * Message codes for serviceHandler. ONLINE_MSG starts the timer and the statistics thread,
     * OFFLINE_MSG cancels the timer and releases the floating window, and ONLINE_TIME_MSG sends a
     * heartbeat and reposts itself.
     */
    private final static int ONLINE_MSG = 10;
    private final static int OFFLINE_MSG = 20;
    private final static int ONLINE_TIME_MSG = 50;

    private PopupWindow mControlWindow = null;
    private WindowManager mWindowManager = null;
    private ImageView mFloatView = null;
    private Point mWindowPoint = new Point();
    private ControlReceiver mControlReceiver = null;

    /**
     * Read from MediaProjectionHolder in onCreate; on Lollipop and later a null value makes
     * onConnected abort the broadcast instead of starting the recorder.
     */
    public MediaProjection mMediaProjection = null;
    private FloatWindowController mFloatingWindow = null;
    private FloatingCameraWindow mFloatingCameraView = null;
    /**
     * Replaced by every connectRtmp call; StatisticReportThread reads its send feedback, so the
     * statistics always come from the newest connection.
     */
    private RTMPDump mRtmpDump = null;

    /**
     * Filled from the push-URL response, then possibly rewritten by the IP lookup so that
     * mDilianIP becomes the host.
     */
    private String mRtmpUrl = null;
    private long mRoomId = 0;
    /**
     * Live source id from the push-URL response; it is passed to goOnline and to every reportQos
     * call.
     */
    private int mSourceId = DEFAULT_LIVE_SOURCE;
    private String mGameName = null;
    private String mLiveTile = null;
    /**
     * Loaded in onCreate from the "request_error" preference; when true, the next connectRtmp does
     * a throwaway connect and disconnect before the real connect, then clears the flag.
     */
    private boolean isNetworkError = false;

    /**
     * Both constants are 1, and a push-URL response whose source id equals DILIAN_LIVE_SOURCE
     * triggers the extra server-IP lookup before going online.
     */
    private static final int DILIAN_LIVE_SOURCE = 1;
    private static final int DEFAULT_LIVE_SOURCE = 1;

    private String imei = null;
    private RecordEventProcess recordEventProcess;
    /**
     * Static, so it is shared across service instances; it is created in onConnected and set to
     * null by offOnline and onDestroy, and a null value makes the privacy-mode checks report
     * false.
     */
    private static ScreenRecorder mRecord = null;
    /**
     * Acquired in onCreate and released in onDestroy, so the screen stays bright for the whole
     * life of the service.
     */
    private PowerManager.WakeLock mWakeLock = null;

    /**
     * First server IP returned by the lookup; it stays null when the lookup gives nothing, and it
     * is reported as pushIp in every QoS report.
     */
    private String mDilianIP = null;
    /**
     * Set when ONLINE_MSG is handled; each ONLINE_TIME_MSG broadcasts the seconds elapsed since
     * this time.
     */
    private long mOnlineStartTime = 0;
    private boolean mShowChatMsg = false;



    /**
     * 直播上线操作处理回调
     */
    private ResponseCallback<PagedData<Void>> mOnlineLiveHandler = new ResponseCallback<PagedData<Void>>()
    {
        // Runs once the server has accepted going online, and starts the pipeline for the OS
        // level: Lollipop and later connects RTMP in a background task, while KitKat launches the
        // root helper at most once per run.
        @Override
        public void onSuccess(PagedData<Void> response)
        {
            if(RecordUtils.isLollipopOrLater())
            {
                // Only a task that is not RUNNING gets replaced, so a second success callback that
                // arrives during a connect does not start a parallel connection.
                if(onlineLiveTask.getStatus() != AsyncTask.Status.RUNNING)
                {
                    onlineLiveTask = new OnlineLiveTask();
                    onlineLiveTask.execute(mRtmpUrl);
                }
            }else if(RecordUtils.isKitKat())
            {
                // Holding mLock while testing and setting mRemoteRunning makes the helper launch
                // happen once; offOnline and the KitKat receiver branches reset the flag under the
                // same lock.
                synchronized (mLock)
                {
                    if(!mRemoteRunning.get())
                    {
                        Logger.debug("","launchRemote----------------------------");
                        // The path is null when no external cache dir is available. Otherwise it
                        // is passed to RecorderStart and deleted by the helper thread once the
                        // root process exits.
                        mstrA4CacheFile = getExternalCacheDir() == null ? null : new File(getExternalCacheDir(), "a4_live_protect").getAbsolutePath();
                        if(mstrA4CacheFile != null)
                        {
                            launchRemote();
                        }else
                        {
                            // With no cache path, teardown is posted rather than run here;
                            // offOnline then waits on mLock, so it sees the flag set below and
                            // goes through killRemote, which clears it.
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    offOnline();
                                }
                            });
                        }
                        mRemoteRunning.set(true);
                    }
                }
            }

        }

        @Override
        public void onFailure(int errno, String strMsg)
        {
            // requestError shows the server message, broadcasts "request_error", releases the
            // Wi-Fi lock and stops the service.
            requestError(errno, strMsg);
        }
    };

    /**
     * An AsyncTask runs once, so each connect takes a new one.
     */
    private AsyncTask<String, Integer ,Boolean> onlineLiveTask = new OnlineLiveTask();

    /**
     * Raw AsyncTask: doInBackground connects on a worker thread, and onPostExecute hands the
     * Boolean result to onConnected on the main thread.
     */
    private class OnlineLiveTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] params)
        {
            // The array is passed along, but connectRtmp connects to the mRtmpUrl field, so the
            // task always uses the URL current at connect time.
            String[] mRtmpUrlList = (String[])params;
            return connectRtmp(mRtmpUrlList);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            onConnected((Boolean)result);
        }

        protected Boolean connectRtmp(String... mRtmpUrlList)
        {
            // Init is called on every new instance before Connect; both branches below follow that
            // order.
            mRtmpDump = new RTMPDump(ScreenRecorderService.this);
            mRtmpDump.Init();

            // After an earlier request error, one connection is opened, held for 10 seconds and
            // closed, and a fresh instance is then used for the real connect. The 10-second sleep
            // runs on the worker thread, so it delays only this task, by about 10 seconds plus one
            // extra connect.
            if(isNetworkError)
            {
                mRtmpDump.Connect(mRtmpUrl);
                try
                {
                    Thread.sleep(10000);
                }catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                mRtmpDump.DisConnect();

                mRtmpDump = new RTMPDump(ScreenRecorderService.this);
                mRtmpDump.Init();
                isNetworkError = false;
            }
            // The Boolean from Connect becomes the task result that onPostExecute passes to
            // onConnected.
            return mRtmpDump.Connect(mRtmpUrl);
        }

        protected void onConnected(Boolean result)
        {
            if(result)
            {
                // The recorder gets the projection, this service as its virtual-display callback,
                // and the connected RTMPDump to write to.
                mRecord = ScreenRecorder.create(mMediaProjection,ScreenRecorderService.this,mRtmpDump);

                //android5.0
                if((RecordUtils.isLollipopOrLater() && mMediaProjection == null) || mRecord == null || mRecord.getState() != Thread.State.NEW)
                {
                    Logger.debug(TAG," android 5.0 record error " + mMediaProjection + " mRecord == " + mRecord);
                    if(mRecord != null)
                    {
                        Logger.debug(TAG," android 5.0 record thread status = " + mRecord.getState());
                    }
                    CommonUtils.showToast(ScreenRecorderService.this.getString(R.string.err_recordpipeline_failed));
                    offOnline();
                    return;
                }
                // The steps run in this order: start the recorder thread, mark the native status
                // CONNECTED, broadcast "online_live_start", then ONLINE_MSG, which starts the
                // heartbeat timer and the statistics thread.
                mRecord.start();
                RecorderUtil.getInstance().updateStatus(RecorderUtil.RecorderStatus.CONNECTED);
                sendBroadcast(new Intent("online_live_start"));
                serviceHandler.sendMessage(serviceHandler.obtainMessage(ONLINE_MSG));
            }else
            {
                // A failed connect broadcasts "connect_rtmp_server_error_action", shows a toast
                // and goes offline; offOnline also reports offline to the server and stops the
                // service.
                sendBroadcast(new Intent("connect_rtmp_server_error_action"));
                CommonUtils.showToast(ScreenRecorderService.this.getString(R.string.err_rtmpconnect_failed));
                offOnline();
                stopService();
            }
        }
    }

    /**
     * 获取推流服务器IP回调
     */
    private ResponseCallback<PagedData<ArrayList<String>>> getIpHttpHandlers = new ResponseCallback<PagedData<ArrayList<String>>>()
    {
        // On success the first returned IP is used. Success and failure both end in onlineLive, so
        // a failed lookup keeps the original push URL.
        @Override
        public void onSuccess(PagedData<ArrayList<String>> response)
        {
            // An empty list leaves mDilianIP at its previous value, which is null unless an
            // earlier lookup in this instance set it.
            if (response.data.size()>0)
            {
                mDilianIP = response.data.get(0);
            }
            if (null != mDilianIP)
            {
                String strPath = mRtmpUrl.substring(7);
                mRtmpUrl = "rtmp://" + mDilianIP + "/"+strPath;
            }
            onlineLive(mRoomId, mGameName, mLiveTile,mSourceId);

        }

        @Override
        public void onFailure(int errno, String strMsg)
        {
            onlineLive(mRoomId, mGameName, mLiveTile,mSourceId);
        }
    };

    /**
     * Parses a raw JSON body: the first entry of "sug" is used, or the first entry of "bak" when
     * "sug" is empty. getJSONArray throws on a missing key, so a body without "sug" goes to the
     * catch and "bak" is never read.
     */
    private ResponseHandler getIpHttpHandler = new ResponseHandler()
    {
        @Override
        public void onSuccess(ResponseData httpResponse)
        {
            JSONObject json;
            JSONArray sugs, baks;

            try {
                json = new JSONObject(httpResponse.getText());
                sugs = json.getJSONArray("sug");
               if(sugs != null && sugs.length() > 0){
                    mDilianIP = sugs.getString(0);
                }else{
                    baks = json.getJSONArray("bak");
                    if(baks != null && baks.length() > 0){
                        mDilianIP = baks.getString(0);
                    }
                }
                if(mDilianIP != null){
                    String strPath = mRtmpUrl.substring(7);
                    mRtmpUrl = "rtmp://" + mDilianIP + "/"+strPath;
                }
                Logger.debug(TAG," get ip from dilian is " + mDilianIP);
            }catch ( JSONException e)
            {
            }

            // Goes online whether or not parsing found an IP; without one the push URL keeps its
            // original host.
            onlineLive(mRoomId, mGameName, mLiveTile,mSourceId);

        }

        @Override
        public void onFailure(ResponseData httpResponse)
        {
            onlineLive(mRoomId, mGameName, mLiveTile,mSourceId);

        }
    };


    /**
     * 获取push url回调
     */
    private ResponseCallback<PagedData<Void>> getPushUrlHandler = new ResponseCallback<PagedData<Void>>()
    {
        // In this response, errorCode carries the live source id and nextCursor carries the push
        // URL. Title and game name come from preferences, and onlineLive sends nothing if either
        // of them is null.
        @Override
        public void onSuccess(PagedData<Void> response)
        {
            int push_STATUS = response.errorCode;
            mRtmpUrl = response.nextCursor;
            mSourceId = push_STATUS;
            mLiveTile = AppPreferences.getInstance().getLiveTitle();
            mGameName = AppPreferences.getInstance().getLiveGameName();
            //线路1需要先获取推流IP, url为rtmp://ip/url
            if (response.errorCode == DILIAN_LIVE_SOURCE)
            {
                // The lookup callback calls onlineLive with mSourceId, which was just set to this
                // same source id.
                SocialApi.getInstance().getSearchSuggestion(getIpHttpHandlers);
            }else
            {
                onlineLive(mRoomId, mGameName, mLiveTile,push_STATUS);
            }

        }

        @Override
        public void onFailure(int errno, String strMsg)
        {
            // Transport failure: netWorkError broadcasts "request_error", shows a generic network
            // toast, releases the Wi-Fi lock and stops the service.
            netWorkError(strMsg);
        }
    };

    /**
     * Raw-JSON form of the push-URL handler: code 0 reads "pushUrl" and "liveSourceId" from
     * "data", and any other code goes to requestError with the server message. A JSON parse error
     * is only printed, so neither onlineLive nor requestError runs.
     */
    private ResponseHandler getPushUrlHttpHandler = new ResponseHandler()
    {
        @Override
        public void onSuccess(ResponseData httpResponse)
        {
            JSONObject json;
            JSONObject data;
            int push_STATUS = 0;
            try {
                json = new JSONObject(httpResponse.getText());
                Logger.debug(TAG," push url == " + httpResponse.getText());
                int code = json.getInt("code");
                if(code == 0){
                    data = json.getJSONObject("data");
                    mRtmpUrl = data.getString("pushUrl");
                    push_STATUS = data.getInt("liveSourceId");
                    mSourceId = push_STATUS;
                    mLiveTile = AppPreferences.getInstance().getLiveTitle();
                    mGameName = AppPreferences.getInstance().getLiveGameName();
                    if (push_STATUS == DILIAN_LIVE_SOURCE)
                    {
                        SocialApi.getInstance().getSearchSuggestion(getIpHttpHandlers);
                    }else {
                        onlineLive(mRoomId, mGameName, mLiveTile,push_STATUS);
                    }
                }else{
                    String message = json.getString("message");
                  requestError(code, message);
                }

            }catch ( JSONException e)
            {
                e.printStackTrace();
            }

        }

        @Override
        public void onFailure(ResponseData httpResponse)
        {
            netWorkError(httpResponse.getText());
        }
    };

    /**
     * Created during field initialisation without a Looper argument, so it binds to the thread
     * that constructs the service, which on Android is the main thread.
     */
    private Handler serviceHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            switch(msg.what)
            {
                case ONLINE_MSG:
                    // The first ONLINE_TIME_MSG is sent at once, so the first heartbeat and a
                    // 0-second elapsed broadcast go out right after the connection.
                    mOnlineStartTime = System.currentTimeMillis();
                    sendMessage(obtainMessage(ONLINE_TIME_MSG));
                    // A new thread is built for each ONLINE_MSG because a Java Thread can be
                    // started only once.
                    mRTMPStatisticReportThread = new StatisticReportThread();
                    mRTMPStatisticReportThread.startReporting();
                    break;
                case OFFLINE_MSG:
                    // Removing the pending ONLINE_TIME_MSG breaks the self-reposting chain, which
                    // stops both heartbeats and elapsed-time broadcasts.
                    removeMessages(ONLINE_TIME_MSG);
                    releaseFloatingWindow();
                    break;
                case ONLINE_TIME_MSG:
                    //定时发送heartbeat包
                    sendHeartBeatPackage();
                    // Elapsed time is sent in whole seconds through integer division; for example
                    // 125,400 ms since mOnlineStartTime is sent as 125.
                    sendBroadcast(new Intent("online_action_time").putExtra("online_action_time", (System.currentTimeMillis() - mOnlineStartTime) / 1000));
                    // Each tick schedules the next one 60 seconds later, and the chain runs until
                    // removeMessages is called in OFFLINE_MSG or onDestroy.
                    sendMessageDelayed(obtainMessage(ONLINE_TIME_MSG), 60000);
                    break;
            }
        }
    };

    /**
     * Every 5 seconds it samples cumulative sent bytes, turns the change into bytes per second,
     * and posts a QoS report to the main thread. It also ends the broadcast after more than 65
     * seconds without progress once some progress has been seen.
     */
    class StatisticReportThread extends Thread
    {
        private long lastSentBytes;
        private long lastRecvBytes;
        private long lastSampleTime;
        private long lastNonZeroSpeedTime;
        private AtomicBoolean stopRequested = new AtomicBoolean(false);
        private Object waitLock = new Object();

        /**
         * Setting the flag and then notifying waitLock wakes a thread inside its 5-second wait, so
         * it exits promptly instead of after the timeout.
         */
        public void stopReporting()
        {
            stopRequested.set(true);
            synchronized (waitLock)
            {
                waitLock.notifyAll();
            }
        }

        /**
         * The flag is cleared before start() so that a stop from an earlier run cannot end this
         * run at once.
         */
        public void startReporting()
        {
            stopRequested.set(false);
            this.start();
        }

        @Override
        public void run()
        {
            super.run();
            // A value of -1 marks "no baseline yet", so the first sample only records counters and
            // time and sends no report.
            lastSentBytes = -1;
            lastRecvBytes = -1;
            lastSampleTime = -1;
            lastNonZeroSpeedTime = -1;
            while(!stopRequested.get())
            {
                synchronized (waitLock)
                {
                    try
                    {
                        // The timed wait gives the 5-second sample period; an interrupt is
                        // swallowed and the stop flag is checked again right after.
                        waitLock.wait(5*1000);
                    }catch (InterruptedException e)
                    {

                    }
                }
                if(stopRequested.get())
                {
                    break;
                }
                long sentBytes = 0;
                long recvBytes = 0;
                // Lollipop and later, or KitKat with local encoding, read the [sent, received]
                // pair from RTMPDump. Other KitKat setups read RecordStats counters, and any other
                // OS level leaves both values at zero.
                if(RecordUtils.isLollipopOrLater() ||
                        (RecordUtils.isKitKat() && RecorderUtil.getInstance().supportLocalEncoding()))
                {
                    if(mRtmpDump != null)
                    {
                        long[] updates = mRtmpDump.getSendFeedback();
                        if(updates != null && updates.length == 2)
                        {
                            sentBytes = updates[0];
                            recvBytes = updates[1];
                        }
                    }
                }else if(RecordUtils.isKitKat())
                {
                    sentBytes = RecordStats.getInstance().sendCount;
                    recvBytes = RecordStats.getInstance().blockCount;
                }
                // The first pass only stores the baseline and continues, so the first report comes
                // about 10 seconds after the thread starts.
                if(lastSentBytes < 0)
                {
                    lastSentBytes = sentBytes;
                    lastRecvBytes = recvBytes;
                    lastSampleTime = System.nanoTime()/1000;
                    continue;
                }
                // Times are in microseconds (nanoTime / 1000), which is why the byte difference
                // below is scaled by 1,000,000.
                long lastSampledTime = System.nanoTime()/1000;
                TransferTask stat = new TransferTask();
                stat.blockAudio = RecordStats.getInstance().blockAudio;
                stat.blockVideo = RecordStats.getInstance().blockVideo;
                if(sentBytes - lastSentBytes > 0)
                {
					// Example: 640,000 new bytes over 5,000,000 µs gives 640,000 × 1,000,000 /
					// 5,000,000 = 128,000 bytes per second. A byte count that did not grow
					// produces no speed value here.
					float bytesPerSecond = (sentBytes - lastSentBytes)*1000000f/(lastSampledTime - lastSampleTime);
                    stat.speed = (long)bytesPerSecond;
                }
                stat.appVersion = RecordUtils.getVersionName(ScreenRecorderService.this);
                stat.model = Build.MODEL;
                stat.osVersion = Build.VERSION.RELEASE;
                // The bitrate is reported divided by 1000; for example 1,000,000 becomes 1000.
                stat.bitrate = ScreenRecorder.bitrate/1000;
                stat.pushIp = mDilianIP;
                Logger.error(TAG, "--send appversion = " + stat.appVersion + " model = " + stat.model + " osver = " + stat.osVersion + " speed= " + stat.speed + " block video " + stat.blockVideo + " bitrate = " + stat.bitrate + " pushIP = " + stat.pushIp);
                // A single runnable is reused: its stats field is replaced each cycle and it is
                // posted, so reportQos is called on the main thread.
                mQOSRunnable.stats = stat;
                mMainHandler.post(mQOSRunnable);
                // The baseline moves to this sample, so each speed covers only the last interval.
                lastSentBytes = sentBytes;
                lastRecvBytes = recvBytes;
                lastSampleTime = lastSampledTime;

                //65秒没有数据自动结束
                if(stat.speed > 0)
                {
                    lastNonZeroSpeedTime = System.currentTimeMillis();
                }else
                {
                    // The timeout applies only after at least one positive-speed sample. For
                    // example, if the last positive speed was at 100 s and the check runs at 170
                    // s, 70 s is over 65 s, so a toast appears, socket error 32 is reported and
                    // the broadcast goes offline.
                    if(lastNonZeroSpeedTime > 0 && System.currentTimeMillis() - lastNonZeroSpeedTime > 65*1000)
                    {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                CommonUtils.showToast(ScreenRecorderService.this.getString(R.string.err_lontimezerospeed));
                                sendSocketError(32);
                            }
                        });
                        Log.e(TAG,"65 seconds time out");
                        asyncdoOffline();
                    }
                }
            }
        }
    };

    /**
     * 释放浮动窗口
     */
    private void releaseFloatingWindow()
    {
        // The reference is set to null after release, so the next showFloatingWindow creates a new
        // controller.
        if (mFloatingWindow != null)
        {
            mFloatingWindow.release();
            mFloatingWindow = null;
        }
    }

    /**
     * 隐藏浮动窗口
     */
    private void hideFloatingWindow()
    {
        // The privacy state is published before the window is hidden.
        synPrivacyModel();
        if(mFloatingWindow != null)
        {
            mFloatingWindow.hide();
        }

    }
    /**
     * Posts privacy mode, which is false when there is no recorder. This service is registered on
     * the same bus and has an onEvent(SynPrivacyEvent) that attaches mRecord and forwards the
     * event to recordEventProcess.
     */
    private void synPrivacyModel(){
        BusProvider.getInstance().getMainBus().post(new SynPrivacyEvent(mRecord!=null&& mRecord.isPrivacyMode()));
    }
    /**
     * 显示浮动窗口
     */
    private void showFloatingWindow()
    {
        // Creates the controller lazily. When a recorder exists, the float-enabled state follows
        // its privacy mode.
        if(mFloatingWindow != null)
        {
            mFloatingWindow.show();
        }else
        {
            mFloatingWindow = FloatWindowController.create(this);
            mFloatingWindow.show();
        }
        if(mRecord!=null){
            mFloatingWindow.setFloatEnabled(mRecord.isPrivacyMode());
        }

    }

    /**
     * 停掉服务
     */
    private void stopService()
    {
        // Removes the foreground notification and then stops the service, which leads to
        // onDestroy.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Only logs after the default dump output.
     */
    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args)
    {
        super.dump(fd, writer, args);
        Log.d("", " screen service onDestroy coming");
    }

    /**
     * The service supports starting only; binding returns no interface.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        mMyWifiLock = new WifiLockHelper(this);
        mMainHandler = new Handler();
        imei = CommonUtils.getDeviceId2(this);
        mControlReceiver = new ControlReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("start_record_action");
        filter.addAction("stop_record_action");
        filter.addAction("back_to_live_page_action");
        filter.addAction("show_float_view_action");
        filter.addAction("hide_float_view_action");
        filter.addAction("deamon_ready");
        filter.addAction("rtmp_connected");
        filter.addAction("cs_heartbeat_timeout");
        filter.addAction("rtmp_connect_failed");
        filter.addAction("rtmp_sendpack_failed");
        filter.addAction("record_openfile_failed");
        filter.addAction("record_pipeline_failed");
        filter.addAction("install_deamon_failed");
        filter.addAction("deamon_dead");
        filter.addAction("screen_capture");
        registerReceiver(mControlReceiver, filter);
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A screen-bright wake lock with ON_AFTER_RELEASE, held until onDestroy.
        mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE , "");
        mWakeLock.acquire();

        // This preference decides whether the next RTMP connect does the extra throwaway
        // connection in connectRtmp.
        isNetworkError = getSharedPreferences("live_setting_info", Context.MODE_PRIVATE).getBoolean("request_error", false);

        //android5.0将MediaProjection对象传给ScreenRecorderService
        mMediaProjection = MediaProjectionHolder.getInstance().getMediaProjection2();
        // The event processor and bus registration exist for the onEvent methods; both are
        // released or unregistered in onDestroy.
        recordEventProcess = new RecordEventProcess();
        // The window manager obtained just below is used for display rotation and real size in
        // onConfigurationChanged and remoteRecorderStart.
        BusProvider.getInstance().getMainBus().register(this);
        //获取窗体管理器
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {

        startOnlineLive();

        super.onStartCommand(intent, flags, startId);
        Notification notification = new Notification();
        notification.contentView = null;
        startForeground(1, notification);
        return START_NOT_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(mFloatingWindow != null)
        {
            mFloatingWindow.updateLayout(newConfig.orientation);
        }
        if(RecordUtils.isKitKat())
        {
            int rotation = mWindowManager.getDefaultDisplay().getRotation();
            Logger.debug(TAG, " onConfigurationChanged === " + newConfig.orientation + " current orientation " + rotation);
            int orientation = -1;
            //竖屏
            if(rotation == 0 || rotation == 2) {
                orientation = 0;
            }
            //横屏
            else{
                orientation = 1;
            }
            RecorderUtil.getInstance().notifyRotated(orientation);
        }
    }

    @Override
    public void onDestroy()
    {
        if(mRTMPStatisticReportThread != null)
        {
            mRTMPStatisticReportThread.stopReporting();
        }
        Logger.debug(TAG,"screen_record_service_destroy_com");
        serviceHandler.removeMessages(ONLINE_TIME_MSG);
        unregisterReceiver(mControlReceiver);
        mWakeLock.release();
        stopForeground(true);

        if (mRecord != null)
        {
            mRecord.stopRecording();
            mRecord.takeSnapshot();
            mRecord =null;
        }
        recordEventProcess.release();
        recordEventProcess = null;
        BusProvider.getInstance().getMainBus().unregister(this);
        if(mFloatingWindow != null)
        {
            mFloatingWindow.release();
        }
        ChatManager.getInstance().release();
        super.onDestroy();
    }
    /**
     * Attaches the current recorder to the event. After onDestroy has set recordEventProcess to
     * null the event is dropped.
     */
    public void onEvent(SynPrivacyEvent event){
        event.mRecord = mRecord;
        if(recordEventProcess != null) recordEventProcess.onEvent(event);
    }
    /**
     * Handles the same show and hide actions as ControlReceiver, but only for String payloads on
     * the event bus.
     */
    public void onEvent(BusEvent event)
    {
        if(event.mEvent instanceof String){
            String action = (String) event.mEvent;
            if("show_float_view_action".equals(action))
            {
                showFloatingWindow();
            } else if("hide_float_view_action".equals(action))
            {
                hideFloatingWindow();
            }
        }
    }

    /**
     * Posts offOnline to the main handler, which lets the statistics thread and code inside mLock
     * blocks defer teardown until their current work has finished.
     */
    void asyncdoOffline(){
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                offOnline();
            }
        });
    }

    /**
     * Acquired in startOnlineLive and released by offOnline, netWorkError and requestError.
     */
    WifiLockHelper mMyWifiLock;
    Handler mMainHandler;
    StatisticReportThread mRTMPStatisticReportThread;
    /**
     * Port passed to the helper binary and to InstallDeamon, drawn from 20000 to 39999 by
     * randomRemotePort.
     */
    long mRemotePort;
    final long BASIC_PORT = 20000;
    /**
     * Cache file path set in mOnlineLiveHandler on KitKat; the helper thread copies it and deletes
     * the file when the root process ends.
     */
    String mstrA4CacheFile;

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onTrimMemory(int nLevel)
    {
        super.onTrimMemory(nLevel);
        Logger.debug(TAG," onTrimMemory level == " + nLevel);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        Logger.debug(TAG," onLowMemory com ");
    }

    /**
     * Enables logging for the duration of the broadcast (offOnline disables it), holds Wi-Fi, and
     * requests a push URL for the room id stored in preferences.
     */
    private void startOnlineLive()
    {
        Logger.setLogEnabled(true);
        Logger.debug("","start online");
        mMyWifiLock.acquire();
        mRoomId = AppPreferences.getInstance().getRoomId();
        SocialApi.getInstance().getPushUrl(mRoomId,1,1,getPushUrlHandler);
    }

    /**
     * 上线操作
     *
     * @param roomID
     */
    private void onlineLive(long roomID, String gameName, String livingTitle, int push_STATUS)
    {
        // Sends nothing when the game name or title is null, and no error is shown in that case.
        if(gameName != null && livingTitle != null)
        {
            // The stream orientation comes from ScreenRecorder's static field, not from the
            // current display rotation.
            SocialApi.getInstance().goOnline(ScreenRecorder.orientation,roomID, push_STATUS,gameName, livingTitle, mOnlineLiveHandler);
        }
    }

    /**
     * 下线操作
     *
     */
    private void offOnline()
    {
        // The tracking thread checks this field and returns as soon as it is null, so clearing it
        // first ends any pending wait for the CONNECTED status.
        mDeamonTrackigThread = null;
        if(RecordUtils.isLollipopOrLater())
        {
            if (mRecord != null)
            {
                mRecord.stopRecording();
                mRecord = null;
            }
        }else if(RecordUtils.isKitKat())
        {
            // On KitKat the helper is killed only if the running flag is set, and the flag is
            // cleared under the same lock as the receiver branches.
            synchronized (mLock)
            {
                if(mRemoteRunning.get())
                {
                    killRemote();
                    Logger.error("","killRemote----------------------------");
                    mRemoteRunning.set(false);
                }
                if (mRecord != null)
                {
                    mRecord.stopRecording();
                    mRecord = null;
                }
            }
        }
        //执行下线操作
        ChuShouApi.getInstance().goOffline(mRoomId,null);
        // After the server is told the room is offline, the steps run in this order: broadcast
        // "offline_action", queue OFFLINE_MSG to stop the timer and release the floating window,
        // drop the Wi-Fi lock and stop the service.
        sendBroadcast(new Intent("offline_action"));
        serviceHandler.sendMessage(serviceHandler.obtainMessage(OFFLINE_MSG));
        mMyWifiLock.release();
        stopService();
        // Logging is switched off again, matching the switch-on in startOnlineLive.
        Logger.setLogEnabled(false);
    }


    /**
     * 发送心跳包
     */

    private void sendHeartBeatPackage()
    {
        // A timestamp token is fetched first, and the heartbeat carrying the room id, device id
        // and token is sent from inside that callback.
        ChuShouApi.getInstance().fetchTimestamp(new ChuShouApi.TimestampCallback()
        {
            @Override
            public void onTimestamp(String token)
            {
                SocialApi.getInstance().sendRecHeartbeat(mRoomId, imei, null, null, token, new ResponseCallback()
                {
                    @Override
                    public void onSuccess(Object response)
                    {
                    }

                    @Override
                    public void onFailure(int errno, String strMsg)
                    {
                        // Only error 1001 ends the broadcast; other heartbeat failures are ignored
                        // and the next tick retries 60 seconds later.
                        if (errno == 1001)
                        {
                            offOnline();
                            CommonUtils.showToast(strMsg);
                        }
                    }
                });

            }
        });
    }

    /**
     * The message argument is not shown to the user; a fixed network-error string is shown
     * instead.
     */
    private void netWorkError(String strMsg)
    {
        sendBroadcast(new Intent("request_error"));
        CommonUtils.showToast(this.getString(R.string.network_error_str));
        mMyWifiLock.release();
        stopService();
    }
    /**
     * All codes show the server message. Code 401 also posts a ReLoginEvent, and every code then
     * broadcasts "request_error", releases the Wi-Fi lock and stops the service.
     */
    private void requestError(int errno, String strMsg)
    {
        if(errno == 401){
            CommonUtils.showToast(strMsg);
            BusProvider.getInstance().getMainBus().post(new ReLoginEvent(ScreenRecorderService.this));
        }else if(errno == 403)
        {
            CommonUtils.showToast(strMsg);
        }else if(errno == 404)
        {
            CommonUtils.showToast(strMsg);
        }else if(errno == 500)
        {
            CommonUtils.showToast(strMsg);
        }else
        {
            CommonUtils.showToast(strMsg);
        }
        sendBroadcast(new Intent("request_error"));
        mMyWifiLock.release();
        stopService();
    }

    /**
     * The first chain handles actions on every OS level, and a second, separate chain handles
     * start, stop and failure actions per OS level.
     */
    private class ControlReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("show_float_view_action".equals(action))
            {
                showFloatingWindow();
            }else if("hide_float_view_action".equals(action))
            {
                hideFloatingWindow();
            }else if("back_to_live_page_action".equals(action))
            {
                Intent fullIntent = new Intent(ScreenRecorderService.this, FullScreenChatActivity.class);
                fullIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(fullIntent);
            }else if("screen_capture".equals(action) && mRecord != null)
            {
                //截下一帧, 存好后在浮窗中显示
                final String path = StoragePaths.newScreenshotPath();
                // The screenshot goes to a new path each time. Unless privacy mode is on or there
                // is no floating window, the tip for that same path is posted 500 ms later.
                mRecord.captureScreen(path);
                if(!mRecord.isPrivacyMode() && mFloatingWindow != null)
                {
                    mMainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mFloatingWindow.showTip(path);
                        }
                    }, 500);
                }
            }else if("request_error".equals(action))
            {
            }

            // On Lollipop and later, a send failure reports its code (0 when the extra is
            // missing), shows a toast and goes offline at once.
            if(RecordUtils.isLollipopOrLater())
            {

                if("start_record_action".equals(action))
                {
                    onlineLive(mRoomId, mGameName, mLiveTile,mSourceId);
                }else if("stop_record_action".equals(action))
                {
                    offOnline();
                }else if("rtmp_sendpack_failed".equals(action))
                {
                    int code = intent.getIntExtra("rtmp_sendpack_failed_code", 0);
                    Logger.debug(TAG, " android4.4 send failed code = " + code);
                    sendSocketError(code);
                    CommonUtils.showToast(ScreenRecorderService.this.getString(R.string.err_rtmpsendpack_failed));
                    offOnline();
                }

            }else if(RecordUtils.isKitKat())
            {
                if("start_record_action".equals(action))
                {
                    onlineLive(mRoomId, mGameName, mLiveTile,mSourceId);
                }else if("stop_record_action".equals(action))
                {
                    offOnline();
                }else if("deamon_ready".equals(action))
                {
                    // Once the daemon is ready, local encoding connects RTMP in Java through a new
                    // OnlineLiveTask; otherwise the native recorder starts with no surface.
                    synchronized (mLock)
                    {
                        if(mRemoteRunning.get())
                        {
                            if(RecorderUtil.getInstance().supportLocalEncoding())
                            {
                                onlineLiveTask = new OnlineLiveTask();
                                onlineLiveTask.execute(mRtmpUrl);
                            }else
                            {
                                remoteRecorderStart(null);
                            }
                        }
                    }
                } else if("rtmp_connected".equals(action))
                {
                    // The native side reports the connection, so this starts the same timer and
                    // statistics as onConnected does on Lollipop.
                    synchronized (mLock)
                    {
                        if(mRemoteRunning.get())
                        {
                            sendBroadcast(new Intent("online_live_start"));
                            serviceHandler.sendMessage(serviceHandler.obtainMessage(ONLINE_MSG));
                        }
                    }
                }else if("cs_heartbeat_timeout".equals(action))
                {
                    synchronized (mLock)
                    {
                        if(mRemoteRunning.get())
                        {
                            Logger.debug(TAG, "RecorderStop due to CS_HEARTBEAT_TIMEOUT");
                            // The posted offOnline runs after the flag below is cleared, so it
                            // does not call killRemote.
                            asyncdoOffline();
                            mRemoteRunning.set(false);
                        }
                    }
                    CommonUtils.showToast(ScreenRecorderService.this.getString(R.string.err_cs_heartbeat_timeout));
                }else if("rtmp_connect_failed".equals(action))
                {
                    // Stops and uninstalls the native recorder, broadcasts
                    // "connect_rtmp_server_error_action" and clears the flag; this branch does not
                    // call asyncdoOffline.
                    synchronized (mLock)
                    {
                        if(mRemoteRunning.get())
                        {
                            Logger.debug(TAG, "RecorderStop due to RTMPCONNECTFAILED");
                            RecorderUtil.getInstance().RecorderStop();
                            RecorderUtil.getInstance().UninstallDeamon();
                            sendBroadcast(new Intent("connect_rtmp_server_error_action"));
                            mRemoteRunning.set(false);
                        }
                    }
                    CommonUtils.showToast(ScreenRecorderService.this.getString(R.string.err_rtmpconnect_failed));
                }else if("rtmp_sendpack_failed".equals(action))
                {
                    synchronized (mLock)
                    {
                        if(mRemoteRunning.get())
                        {
                            int code = intent.getIntExtra("rtmp_sendpack_failed_code", 0);
                            sendSocketError(code);
                            Logger.debug(TAG, "RecorderStop due to RTMPSENDPACKFAILED");
                            // The native recorder is stopped here directly, and the posted
                            // offOnline then sees the flag already cleared and skips killRemote;
                            // the remaining branches follow the same pattern.
                            RecorderUtil.getInstance().RecorderStop();
                            RecorderUtil.getInstance().UninstallDeamon();
                            asyncdoOffline();
                            mRemoteRunning.set(false);
                        }
                    }
                    CommonUtils.showToast(ScreenRecorderService.this.getString(R.string.err_rtmpsendpack_failed));
                }else if("deamon_dead".equals(action))
                {
                    synchronized (mLock)
                    {
                        if(mRemoteRunning.get())
                        {
                            Logger.debug(TAG, "RecorderStop due to DEAMONDEAD");
                            RecorderUtil.getInstance().RecorderStop();
                            RecorderUtil.getInstance().UninstallDeamon();
                            asyncdoOffline();
                            mRemoteRunning.set(false);
                        }
                    }
                }else if("record_openfile_failed".equals(action))
                {
                    synchronized (mLock)
                    {
                        if(mRemoteRunning.get())
                        {
                            Logger.debug(TAG, "RecorderStop due to RTMPOPENFILEFAILED");
                            RecorderUtil.getInstance().RecorderStop();
                            RecorderUtil.getInstance().UninstallDeamon();
                            asyncdoOffline();
                            mRemoteRunning.set(false);
                        }
                    }
                    CommonUtils.showToast(ScreenRecorderService.this.getString(R.string.err_recordopenfile_failed));
                }else if("record_pipeline_failed".equals(action))
                {
                    synchronized (mLock)
                    {
                        if(mRemoteRunning.get())
                        {
                            Logger.debug(TAG, "RecorderStop due to RTMPPIPELINEFAILED");
                            RecorderUtil.getInstance().RecorderStop();
                            RecorderUtil.getInstance().UninstallDeamon();
                            asyncdoOffline();
                            mRemoteRunning.set(false);
                        }
                    }
                    CommonUtils.showToast(ScreenRecorderService.this.getString(R.string.err_recordpipeline_failed));
                }else if("install_deamon_failed".equals(action))
                {
                    synchronized (mLock)
                    {
                        if(mRemoteRunning.get())
                        {
                            Logger.debug(TAG, "RecorderStop due to INSTALLDEAMONFAILED");
                            RecorderUtil.getInstance().RecorderStop();
                            RecorderUtil.getInstance().UninstallDeamon();
                            asyncdoOffline();
                            mRemoteRunning.set(false);
                        }
                    }
                    CommonUtils.showToast(ScreenRecorderService.this.getString(R.string.err_installdeamon_failed));
                }
            }
        }
    }

    /**
     * process is set by the helper thread and cleared in its finally block, and launchRemote
     * starts a new helper only while it is null.
     */
    Process process=null;
    DataOutputStream os=null;
    DataInputStream is=null;
    Thread mThread = null;
    /**
     * Started by launchRemote; offOnline sets it to null, and the thread checks for null to stop
     * waiting.
     */
    Thread mDeamonTrackigThread = null;
    Object mLock = new Object();
    /**
     * True from the KitKat launch until a failure branch or offOnline clears it; it is always read
     * and written inside synchronized (mLock).
     */
    volatile AtomicBoolean mRemoteRunning = new AtomicBoolean(false);

    /**
     * Stops and uninstalls the native recorder and interrupts the helper thread, then drops the
     * thread reference.
     */
    void killRemote()
    {
        RecorderUtil.getInstance().RecorderStop();
        RecorderUtil.getInstance().UninstallDeamon();
        Logger.info(TAG, " kill remote ");
        if(mThread != null)
        {
            mThread.interrupt();
            mThread = null;
        }

        process = null;
        if(process != null)
        {
        }

    }

    void randomRemotePort()
    {
        // The generator is seeded with the current time, and nextInt(20000) gives 0 to 19999; for
        // example 1234 produces port 21234.
        Random rand = new Random(System.currentTimeMillis());
        mRemotePort = BASIC_PORT + rand.nextInt(20000);
    }

    void launchRemote()
    {
        boolean isServiceAvailable = false;
        // A new port is chosen before anything else so the helper command and InstallDeamon use
        // the same value.
        randomRemotePort();
        Logger.info("","launchRemote-------------------------1---");
        // The helper is launched only while no root process is held.
        if (process == null)
        {
            Logger.info("","launchRemote------------------------2----");
            RecordStats.getInstance().reset();
            //检测service是否运行
            if( 2 == RecorderUtil.getInstance().getServerType())
            {
                // Server type 2 first checks for an existing record process. It is reused when its
                // pid is non-zero, it is available and its version matches; if it is running but
                // unusable, it is killed when its pid is positive.
                Logger.debug(TAG, "query service start");
                boolean bServerRunning = false;
                int pid = 0;
                boolean isReady = RecordUtils.isRecordProcessRunning();
                if(isReady)
                {
                    pid = RecorderUtil.getInstance().getService();
                    if( pid != 0 )
                        bServerRunning = true;
                }
                //服务可用且版本一致时不需要重新启动
                if (bServerRunning && RecorderUtil.getInstance().isServiceAvailable()
                        && RecorderUtil.getInstance().checkServiceVersion())
                {
                    isServiceAvailable = true;
                }
                Logger.debug(TAG, "query service end, isServerRunning = " + bServerRunning +", isServiceAvailable = " + isServiceAvailable);

                if(bServerRunning && !isServiceAvailable)
                {
                    Logger.debug(TAG, "query service end, kill dead service, pid = " + pid);
                    if(pid > 0)
                    {
                        RecordUtils.killProcess(pid);
                    }
                }
            }
            // When no reusable server exists, a worker thread starts a root shell, makes the
            // bundled binary executable, runs it with the server type and mRemotePort, then writes
            // exit.
            if(!isServiceAvailable)
            {
                mThread = new Thread(){
                    @Override
                    public void run()
                    {
                        // The path is copied at thread start, so a later change to mstrA4CacheFile
                        // does not affect which file this thread deletes.
                        String strA4CacheFile = mstrA4CacheFile;
                        DataInputStream inputStream = null;
                        try{
                            Logger.debug("","launchRemote---------------------------3-");
                            process = Runtime.getRuntime().exec("su");
                            Logger.debug("","launchRemote------------------------4----");
                            os=new DataOutputStream(process.getOutputStream());
                            inputStream = new DataInputStream(process.getInputStream());
                            os.writeBytes("chmod 755 /data/data/com.jalvebex.chushou.lu/lib/libkasscreenrecord.so \n");
                            os.flush();
                            os.writeBytes("/data/data/com.jalvebex.chushou.lu/lib/libkasscreenrecord.so " + RecorderUtil.getInstance().getServerType() + " " + mRemotePort + "\n");
                            os.writeBytes(" exit \n");
                            os.flush();
                            Logger.debug("","launchRemote--------------------5--------");
                            InputStream  lineErr = process.getErrorStream();
                            Logger.debug("","launchRemote---------------------6-------");
                            BufferedReader br_input=null,br_err=null;
                            if(inputStream!=null){
                                InputStreamReader fileReader = new InputStreamReader(inputStream);
                                br_input = new BufferedReader(fileReader);
                            }
                            String line=null,err=null;
                            if(lineErr!=null){
                                InputStreamReader errorReader = new InputStreamReader(lineErr);
                                br_err = new BufferedReader(errorReader);
                            }
                            // Because || short-circuits, stderr is read only after stdout has
                            // reached end of stream. The loop ends when both return null, and each
                            // line is logged.
                            while ((br_input!=null&&(line=br_input.readLine()) != null)  || (br_err!=null&&(err=br_err.readLine()) != null))
                            {
                                if(line !=null)
                                    Logger.info("","launch linIs"+line);
                                if(err !=null)
                                    Logger.info("","launch lineErr"+err);
                            }
                            // waitFor blocks until the shell exits and returns its exit code,
                            // which is logged.
                            Logger.info("","---------------Process exitvalue :"+process.waitFor());

                        }catch(Exception e)
                        {
                            Logger.error("","Unexpected error - Here is what I know:" + e.getMessage());
                        }finally {
                            try{

                                if(os != null)
                                {
                                    os.close();
                                }
                                if (inputStream!=null){
                                    inputStream.close();
                                }
                                // The process is destroyed and the field set to null even after an
                                // exception, so a later launchRemote can start a new helper.
                                process.destroy();
                            }catch(Exception ex){}
                            process = null;
                        }

                        //delete protect file
                        if(strA4CacheFile != null && strA4CacheFile.length() > 0)
                        {
                            // The protect file is deleted only after the root process has ended.
                            File file = new File(strA4CacheFile);
                            if(file.exists())
                            {
                                file.delete();
                            }
                        }
                    }
                };
                mThread.start();
            }

            // Waits for the record process: each check that fails sleeps 1.5 seconds, and a
            // success acts on the next pass. For example, a process found at i=0 gets
            // InstallDeamon with mRemotePort at i=1, about 1.5 seconds after start.
            mDeamonTrackigThread = new Thread()
            {
                @Override
                public void run()
                {
                    boolean bob = false;

                    for(int i=0; i<3; i++)
                    {
                        if(bob)
                        {
                            RecorderUtil.getInstance().InstallDeamon(mRemotePort);
                            break;
                        }else
                        {
                            bob = RecordUtils.isRecordProcessRunning();
                            try{
                                Thread.sleep(1500);
                            }catch(Exception e)
                            {
                            }
                        }
                    }
                    //wait for deamon to change to CONNECTED
                    if(bob && mDeamonTrackigThread != null)
                    {
                        // Polls once a second for the native CONNECTED status and returns early if
                        // offOnline cleared the field. The loop gives up once more than 30 seconds
                        // have passed since RecorderUtil's mTimeStamapMillis, then posts a timeout
                        // toast and offOnline to the main thread.
                        do
                        {
                            if(mDeamonTrackigThread == null)
                            {
                                mDeamonTrackigThread = null;
                                return;
                            }
                            try{
                                Thread.sleep(1000);
                            }catch(Exception e)
                            {
                            }
                            if( RecorderUtil.getInstance().mStatus == RecorderUtil.RecorderStatus.CONNECTED)
                            {
                                Logger.debug(TAG, "CHANGE TO CONNECTED");
                                mDeamonTrackigThread = null;
                                return;
                            }
                        }while(System.currentTimeMillis() - RecorderUtil.getInstance().mTimeStamapMillis <= 30*1000);
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Logger.error(TAG,"offOnline due to NOT CHANGED TO CONNECTED");
                                CommonUtils.showToast(ScreenRecorderService.this.getString(R.string.err_livingbuild_timeout));
                                offOnline();
                            }
                        });
                    }else
                    {
                        // The record process was not seen in any of the three checks, so a failure
                        // toast is shown and the broadcast goes offline on the main thread.
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                final String tips = ScreenRecorderService.this.getString(R.string.err_failed_buildremote);
                                CommonUtils.showToast(tips);
                                offOnline();
                            }
                        });
                    }
                    // Cleared on every exit path so that offOnline and later launches see no
                    // tracking thread.
                    mDeamonTrackigThread = null;
                }
            };
            mDeamonTrackigThread.start();
        }
    }



    /**
     * Computes the encoded stream size and flip flag from the real display size and the chosen
     * bitrate, then starts the native recorder; on KitKat it runs with a null surface or with the
     * virtual-display surface.
     */
    private void remoteRecorderStart(Surface surface)
    {
        Logger.debug(TAG, "remoteRecorderStart in");
        Point mSize = new Point();
        mWindowManager.getDefaultDisplay().getRealSize(mSize);
        // Makes x the short side and y the long side, so rateWtoH is always at least 1.
        if(mSize.y < mSize.x)
        {
            mSize.set(mSize.y, mSize.x);
        }
        float rateWtoH = (float)mSize.y/(float)mSize.x;

        //根据码率选择编码分辨率
        int baseRes = 0;
        // The base resolution depends only on the exact bitrate: 1,000,000 gives 480, 2,000,000
        // gives 720 and 500,000 gives 360; any other bitrate leaves 0.
        if(ScreenRecorder.bitrate == 1000000)
        {
            baseRes = 480;
        }else if(ScreenRecorder.bitrate == 2000000)
        {
            baseRes = 720;
        }else if(ScreenRecorder.bitrate == 500000)
        {
            baseRes = 360;
        }
        //宽高按16对齐
        int realW = (((int)(baseRes*rateWtoH)+15)/16)*16;
        int realH = (baseRes + 15)/16*16;

        // Both sides are rounded up to multiples of 16. For a 1080×1920 display at 1,000,000: 480
        // × 1.7778 = 853, (853 + 15) / 16 × 16 = 864, and (480 + 15) / 16 × 16 = 480, giving
        // 864×480.
        Logger.debug(TAG, " display width = " + realW + " height = " + realH + " x " + mSize.x);

        // Orientation 0 keeps the wider side as width; any other orientation swaps so height is
        // the larger side, so the example becomes 480×864.
        if(ScreenRecorder.orientation == 0)
        {
            if(realW < realH)
            {
                int x = realW;
                realW = realH;
                realH = x;
            }
        }else
        {
            if(realW > realH)
            {
                int x = realW;
                realW = realH;
                realH = x;
            }
        }

        int mStreamWidth = realW;
        int mStreamHeight = realH;

        boolean mFlipControl;
        int rotation = mWindowManager.getDefaultDisplay().getRotation();
        // mSize already has x no larger than y, so the flag becomes orientation != 0 for rotation
        // 1 or 3 on a non-square display, and orientation == 0 in every other case.
        if(((rotation == 0 || rotation == 2) && mSize.x > mSize.y)
                || ((rotation == 1 || rotation == 3) && mSize.x < mSize.y))
        {
            mFlipControl = ScreenRecorder.orientation != 0;
        }else
        {
            mFlipControl = ScreenRecorder.orientation == 0;
        }
        Logger.debug(TAG, "remoteRecorderStart before RecorderStart");
        // The native recorder receives the cache file, the push URL, the flip flag as 1 or 0, the
        // stream size and ScreenRecorder's bitrate, together with the fixed arguments and the
        // surface.
        RecorderUtil.getInstance().RecorderStart(mstrA4CacheFile, mRtmpUrl, true, mFlipControl?1:0, 24, mStreamWidth, mStreamHeight, ScreenRecorder.bitrate, false, surface);
        Logger.debug(TAG, "remoteRecorderStart out");
    }

    private void sendSocketError(int code)
    {
        // Failure code 110 is reported as type 4 and code 32 as type 2; every other code is
        // reported as type 0.
        int type = 0;
        if(code == 110)
        {
            type = 4;
        }else if(code == 32)
        {
            type = 2;
        }
        // A separate report carrying only device and app fields, the push IP and the failure type,
        // with no speed or block counts.
        TransferTask stats = new TransferTask();
        stats.appVersion = RecordUtils.getVersionName(this);
        stats.model = Build.MODEL;
        stats.osVersion = Build.VERSION.RELEASE;
        stats.pushIp = mDilianIP;
        stats.failType = type ;
        ChuShouApi.getInstance().reportQos(mRoomId,mSourceId,stats,null);
    }

    /**
     * A single instance is shared: StatisticReportThread replaces its stats before each post, and
     * run reports whatever stats it holds when the main thread executes it.
     */
    QosReportRunnable mQOSRunnable = new QosReportRunnable();
    class QosReportRunnable implements Runnable
    {
        TransferTask stats;
        @Override
        public void run() {
            ChuShouApi.getInstance().reportQos(mRoomId,mSourceId,stats,null);
        }
    };

    @Override
    public void onCreateVirtualDisplay(Surface surface)
    {
        if(!RecordUtils.isLollipopOrLater())
        {
            remoteRecorderStart(surface);
        }
    }
}
