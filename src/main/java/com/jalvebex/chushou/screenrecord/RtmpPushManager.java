/*
 * Gets an RTMP push address for the live room, brings the room online, and then reports streaming
 * quality while the push runs. requestPushUrl starts a chain of server callbacks. The URL reply
 * sets pushUrl and streamMode, an optional host lookup rewrites the URL, and goOnline's reply
 * hands the final URL to the PushCallback. A QosMonitor samples send counters every five seconds
 * on its own handler thread and posts its reports to the main thread. pushIp, streamMode and
 * roomId are shared by the callbacks, the monitor and the failure reports.
 */
package com.jalvebex.chushou.screenrecord;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import android4.com.jalvebex.screenrecorder.nativeapi.RecorderUtil;

import com.jalvebex.chushou.api.ChuShouApi;
import com.jalvebex.chushou.api.ResponseCallback;
import com.jalvebex.chushou.api.SocialApi;
import com.jalvebex.chushou.lu.ChuShouRecApp;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.PagedData;
import com.jalvebex.chushou.model.TransferTask;
import com.jalvebex.chushou.rtmpdump.RTMPDump;
import com.jalvebex.chushou.util.AppPreferences;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.util.Logger;
import com.jalvebex.chushou.util.RecordStats;
import com.jalvebex.chushou.util.RecordUtils;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * rtmp pushing management
 */

public class RtmpPushManager
{
	/**
	 * Stream mode used by goOnline and by QoS reports; it is replaced by the mode that comes back
	 * with the push URL.
	 */
	private int streamMode = 1;
	/**
	 * Host from the first entry of the host lookup. It stays null if the lookup fails or returns
	 * an empty list, and it is sent with every QoS report.
	 */
	private String pushIp = null;
	private String pushUrl = null;
	private long roomId = 0L;
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	private String deviceId = null;
	private PushCallback listener = null;

	/**
	 * Last step of the chain: goOnline succeeded, so the URL built so far is handed to the
	 * listener.
	 */
	private ResponseCallback startCallback = new ResponseCallback() {
		@Override
		public void onSuccess(Object o){
			handleResult((PagedData) o);
		}

		public void handleResult(PagedData<Void> result){
			listener.onPushUrlReady(pushUrl);
		}

		@Override
		public void onFailure(int code, String message){
			notifyError(message);
		}
	};

	private ResponseCallback urlCallback = new ResponseCallback(){
		@Override
		public void onSuccess(Object o){
			handleResult((PagedData) o);
		}

		// The reply carries the stream mode in errorCode and the push URL in nextCursor. Mode 1
		// first asks getSearchSuggestion for a push host so the URL can be redirected; any other
		// mode goes online at once with the URL as given.
		public void handleResult(PagedData<Void> result){
			int landScape = result.errorCode;
			RtmpPushManager.this.pushUrl = result.nextCursor;
			streamMode = landScape;
			if(result.errorCode == 1){
				SocialApi.getInstance().getSearchSuggestion(hostCallback);
			} else {
				requestStream(landScape);
			}
		}

		@Override
		public void onFailure(int code, String message){
			notifyError(message);
		}
	};

	private ResponseCallback hostCallback = new ResponseCallback(){
		@Override
		public void onSuccess(Object o){
			handleResult((PagedData) o);
		}

		public void handleResult(PagedData<ArrayList<String>> result){
			if (result.data.size() > 0){
				pushIp = result.data.get(0);
			}

			if (pushIp != null){
				String oldPushUrl = pushUrl;
				oldPushUrl = oldPushUrl.substring(7); //strip rtmp://
				String newUrl = "rtmp://" + pushIp + "/" + oldPushUrl;
				pushUrl = newUrl;
			}

			requestStream(streamMode);
		}

		@Override
		public void onFailure(int code, String message){
			requestStream((int) streamMode);
		}
	};

	public interface PushCallback
	{
		void onPushUrlReady(String pushUrl);

		void onError(String error);

		void onWarning(String warning);
	}

	/**
	 * Room id and device id are read once here and reused by heartbeats, QoS reports and
	 * goOffline.
	 */
	private RtmpPushManager()
	{
		// get roomId
		AppPreferences prefs = AppPreferences.getInstance();
		roomId = prefs.getRoomId();

		// get deviceId
		deviceId = CommonUtils.getDeviceId2(ChuShouRecApp.getContext());
	}

	public static RtmpPushManager create()
	{
		return new RtmpPushManager();
	}

	/**
	 * The listener is stored before the request, so it is set by the time any reply arrives.
	 */
	public void requestPushUrl(PushCallback callback)
	{
		listener = callback;
		SocialApi.getInstance().getPushUrl(AppPreferences.getInstance().getRoomId(), 1, 1, urlCallback);
	}

	private void
	requestStream(int streamMode)
	{
		String title = AppPreferences.getInstance().getLiveTitle();
		String cid = AppPreferences.getInstance().getLiveGameName();

		SocialApi.getInstance().goOnline(ScreenRecorder.orientation, AppPreferences.getInstance().getRoomId(), streamMode, cid, title, startCallback);
	}

	private void notifyError(String errInfo)
	{
		if(listener != null){
			listener.onError(errInfo);
		}
	}

	private void notifyWarning(String warnInfo)
	{
		if(listener != null){
			listener.onWarning(warnInfo);
		}
	}

	/**
	 * The heartbeat is sent only after the server timestamp arrives. Of its failures, only code
	 * 1001 reaches the listener, as a warning.
	 */
	public void reportLiveEvent(final String event, final String desc)
	{
		ChuShouApi.getInstance().fetchTimestamp(
				new ChuShouApi.TimestampCallback()
				{
					@Override
					public void onTimestamp(String ts)
					{
						SocialApi.getInstance().sendRecHeartbeat(roomId, deviceId, event, desc, ts, new ResponseCallback() {
							@Override
							public void onSuccess(Object o){
								//do nothing
							}

							@Override
							public void onFailure(int code, String message){
								if(code == 1001){
									notifyWarning(message);
								}
							}
						});
					}
				});
	}

	/**
	 * One instance is reused: each report overwrites feedback and posts the same runnable, so a
	 * run that is still pending sends the newest data.
	 */
	class SendFeedbackTask implements Runnable
	{
		TransferTask feedback;

		@Override
		public void run()
		{
			ChuShouApi.getInstance().reportQos(roomId, streamMode, feedback, null);
		}
	}

	SendFeedbackTask feedbackTask = new SendFeedbackTask();

	/**
	 * All last* fields start at -1, so the first sample only sets a baseline and each later sample
	 * is measured against the one before it.
	 */
	class QosMonitor
	{
		private RTMPDump rtmpDump = null;
		private long lastSendCount;
		private long lastBlockCount;
		private long lastTimeMicros;
		private long lastSpeedTime;
		private Handler qosHandler = null;
		private HandlerThread qosThread = null;

		public QosMonitor(RTMPDump param)
		{
			rtmpDump = param;
			lastSendCount = -1;
			lastBlockCount = -1;
			lastTimeMicros = -1;
			lastSpeedTime = -1;
			qosThread = new HandlerThread("RTMP_Qos");
			qosThread.start();
			// Message 17 drives a loop that queues itself: each report schedules the next one 5000
			// ms later until stop clears the queue.
			qosHandler = new Handler(qosThread.getLooper()){
				@Override
				public void handleMessage(Message msg){
					if(17 == msg.what){
						reportQos();
						sendEmptyMessageDelayed(17, 5000);
					}
				}
			};
		}

		public void stop()
		{
			qosHandler.removeCallbacksAndMessages(null);
			if (qosThread.isAlive()){
				qosThread.quitSafely();
			}
		}

		public void start()
		{
			// Clearing queued ticks first keeps repeated starts from running two loops.
			qosHandler.removeCallbacksAndMessages(null);
			qosHandler.sendEmptyMessage(17);
		}

		public void reportQos()
		{
			long blockCount = 0;
			long currentSendCount = 0;

			// On Lollipop and later, or on KitKat with local encoding, the counters come from the
			// RTMPDump as the pair {sent, blocked}. Other KitKat devices use RecordStats, and on
			// anything else both counters stay 0.
			if (RecordUtils.isLollipopOrLater() || (RecordUtils.isKitKat() && RecorderUtil.getInstance().supportLocalEncoding()))
			{
				if (rtmpDump != null)
				{
					long feedback[] = rtmpDump.getSendFeedback();

					if (feedback != null && 2 == feedback.length)
					{
						currentSendCount = feedback[0];
						blockCount = feedback[1];

					}

				}
			}
			else if(RecordUtils.isKitKat()){
				currentSendCount = RecordStats.getInstance().sendCount;
				blockCount = RecordStats.getInstance().blockCount;
			}

			if (lastSendCount < 0)
			{
				lastSendCount = currentSendCount;
				lastBlockCount = blockCount;
				lastTimeMicros = System.nanoTime()/1000;
			}
			else
			{
				// calculate the speed
				long currentMicros = System.nanoTime()/1000;
				long currentTimeUsed = currentMicros - lastTimeMicros;
				TransferTask feedback = new TransferTask();
				feedback.blockAudio = RecordStats.getInstance().blockAudio;
				feedback.blockVideo = RecordStats.getInstance().blockVideo;

				if (currentSendCount - lastSendCount > 0)
				{
					// Sent units per second. For example, 250000 more sent over 5000000 µs gives
					// 1000000 * 250000 / 5000000 = 50000. No speed is set when the count did not
					// grow.
					long currentSpeed = (long) (1000000F * (currentSendCount - lastSendCount) / currentTimeUsed);
					feedback.speed = currentSpeed;
				}

				feedback.appVersion = RecordUtils.getVersionName(ChuShouRecApp.getContext());
				feedback.model = Build.MODEL;
				feedback.osVersion = Build.VERSION.RELEASE;
				feedback.bitrate = ScreenRecorder.bitrate/1000;
				feedback.pushIp = pushIp;

				Logger.error("ServerInteraction", "--send appversion = " + feedback.appVersion + " model = " + feedback.model
						                                   + " osver = " + feedback.osVersion
						                                   + " speed= " + feedback.speed + " block video " + feedback.blockVideo
						                                   + " bitrate = " + feedback.bitrate
						                                   + " pushIP = " + feedback.pushIp);
				feedbackTask.feedback = feedback;
				mainHandler.post(feedbackTask);

				lastSendCount = currentSendCount;
				lastBlockCount = blockCount;
				lastTimeMicros = currentMicros;
				// lastSpeedTime stays -1 until a positive speed is seen, so the 65000 ms check
				// only starts after data has flowed. lastSpeedTime is not reset afterwards, so
				// every later tick without speed warns and reports failure 32 again.
				if (feedback.speed > 0)
				{
					lastSpeedTime = System.currentTimeMillis();
				}
				else if (lastSpeedTime > 0)
				{
					if (System.currentTimeMillis() - lastSpeedTime > 65000)
					{

						mainHandler.post(new Runnable(){
							@Override
							public void run()
							{
								notifyWarning(ChuShouRecApp.getContext().getString(R.string.err_lontimezerospeed));
								reportSendFailure(32);
							}
						});

						Log.e("ServerInteraction", "65 seconds time out");
					}
				}
			}
		}
	}

	/**
	 * The monitor and its thread are created once; later calls reuse them, ignore the new RTMPDump
	 * and restart the tick loop.
	 */
	public void startQos(RTMPDump param)
	{
		if(qosMonitor == null){
			qosMonitor = new QosMonitor(param);
		}
		qosMonitor.start();
	}

	private void stopQos()
	{
		if(qosMonitor != null){
			qosMonitor.stop();
		}
	}

	/**
	 * Error 110 maps to type 4, 32 to type 2, and any other code to 0. The type goes to an
	 * analytics event and to a QoS report that has no speed or bitrate.
	 */
	public void reportSendFailure(int err)
	{
		int failedReason = 0;
		if(err == 110){
			failedReason = 4;
		} else if(err == 32){
			failedReason = 2;
		}

		Map<String, String> map = new HashMap<>();
		map.put("发送失败类型", String.valueOf(failedReason));
		TCAgent.onEvent(ChuShouRecApp.getContext(), "发送数据失败", null, map);

		TransferTask feedback = new TransferTask();
		feedback.appVersion = RecordUtils.getVersionName(ChuShouRecApp.getContext());
		feedback.model = Build.MODEL;
		feedback.osVersion = Build.VERSION.RELEASE;
		feedback.pushIp = pushIp;
		feedback.failType = failedReason;
		ChuShouApi.getInstance().reportQos(roomId, streamMode, feedback, null);
	}

	private QosMonitor qosMonitor = null;

	public void stop()
	{
		stopQos();
		ChuShouApi.getInstance().goOffline(roomId, null);
	}
}
