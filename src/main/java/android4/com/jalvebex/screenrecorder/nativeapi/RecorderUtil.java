/*
 * Wraps the native screen-recording client library in a lazily created singleton. getInstance
 * builds the object and passes its DeamonListener and server type to nativeInit. Release calls
 * nativeUninit and drops the instance, so the next getInstance starts over. Install, start, stop
 * and uninstall stamp mTimeStamapMillis and forward to native methods. The DeamonListener handed
 * to nativeInit has callbacks that set mStatus, send broadcasts named after the event, or copy
 * streaming statistics into RecordStats.
 */
package android4.com.jalvebex.screenrecorder.nativeapi;

import android.content.Intent;
import android.view.Surface;

import com.jalvebex.chushou.lu.ChuShouRecApp;
import com.jalvebex.chushou.util.Logger;
import com.jalvebex.chushou.util.RecordStats;

public class RecorderUtil {
	/**
	 * Shared instance; null before the first getInstance and again after Release.
	 */
	static RecorderUtil _instance = null;
	public static final int SERVER_TYPE_SOCKET = 0x01;
	public static final int SERVER_TYPE_BINDER = 0x02;
	final String TAG = "RecorderUtil";
	/**
	 * The field initializer runs before the constructor body, so getInstance already passes
	 * SERVER_TYPE_BINDER to nativeInit; nothing in this class changes it.
	 */
	private int mServerType = SERVER_TYPE_BINDER;
	private boolean mIsLocalEncoder = true;
	/**
	 * Codes matched in DeamonListener.onMiscErrorCode; any other code sends no broadcast.
	 */
	public final int EVTCODE_RECORD_OPENFILE_FAIL = 101;
	public final int EVTCODE_RECORD_PIPELINE_FAIL = 102;
	public final int EVTCODE_INSTALL_DEAMON_FAIL = 103;
	public final int EVTCODE_HEARTBEAT_TIMEOUT = 104;

	/**
	 * Wall-clock time of construction or of the latest install, start, stop or uninstall call;
	 * notifyRotated and the query methods leave it unchanged.
	 */
	public long mTimeStamapMillis;

	DeamonListener mDeamonListener;

	public enum RecorderStatus {
		INIT, READY, CONNECTFAIL, CONNECTED, SENDFAIL, DEAD
	}

	/**
	 * Starts at INIT, then is set by updateStatus or the DeamonListener callbacks, with no check
	 * on the order of transitions.
	 */
	public RecorderStatus mStatus;

	static {
		// Loaded when the class initializes, before any native method below can be called.
		System.loadLibrary("kasscreenrecordclient");
	}

	protected RecorderUtil() {
		mDeamonListener = new DeamonListener();
		mTimeStamapMillis = System.currentTimeMillis();
		mStatus = RecorderStatus.INIT;
	}

	public static RecorderUtil getInstance() {
		// The listener is created in the constructor, so it already exists when nativeInit
		// receives it.
		if (_instance == null) {
			_instance = new RecorderUtil();
			_instance.nativeInit(_instance.mDeamonListener, _instance.mServerType);
		}
		return _instance;
	}

	/**
	 * release instance
	 */
	public static void Release() {
		if (_instance != null) {
			// Native teardown happens before the reference is cleared; calling Release again with
			// no instance does nothing.
			_instance.nativeUninit();
			_instance = null;
		}
	}

	public int getServerType() {
		return mServerType;
	}

	/**
	 * 是否支持本地编码
	 */
	public boolean supportLocalEncoding() {
		return mIsLocalEncoder;
	}

	public long InstallDeamon(long value) {
		mTimeStamapMillis = System.currentTimeMillis();
		return nativeInstallDeamon(value);
	}

	public long RecorderStart(String ip, String devicename, boolean videoOnly, int screenHeight, int screenWidth,
			int bitrate, int framerate, int orientation, boolean isLocalEncoding, Surface surface) {
		mTimeStamapMillis = System.currentTimeMillis();
		// The native call takes two extra ints, audiosource and ratio, which are always passed as
		// 0 here.
		return nativeRecorderStart(ip, devicename, videoOnly, screenHeight, screenWidth, bitrate, framerate,
				orientation, 0, 0, isLocalEncoding, surface);
	}

	// 方向发生改变的时候通知编码器做相应修改
	public void notifyRotated(int orientation) {
		nativenotifyRotated(orientation);
	}

	public boolean RecorderStop() {
		mTimeStamapMillis = System.currentTimeMillis();
		// Passes a fixed 0 to the native stop and returns its result directly.
		return nativeRecorderStop(0x00);
	}

	public long UninstallDeamon() {
		mTimeStamapMillis = System.currentTimeMillis();
		return nativeUninstallDeamon();
	}

	public void updateStatus(RecorderStatus status) {
		mStatus = status;
	}

	public int getService() {
		return nativeGetService();
	}
	
	/**
	 * @return true if connect service ok
	 */
	public boolean isServiceAvailable(){
		return nativeIsServiceAvailable();
	}

	/**
	 * check the service for new version is available
	 */
	public boolean checkServiceVersion() {
		return nativeCheckServiceVersion();
	}

	/*-----------------------Native Method-----------------------------------------------*/

	private native boolean nativeCheckServiceVersion();

	private native long nativeInit(RecorderListener listener, int serverType);

	private native long nativeInstallDeamon(long value);

	private native long nativeUninstallDeamon();

	private native int nativeGetService();
	
	private native boolean nativeIsServiceAvailable();

	private native long nativeRecorderStart(String ip, String devicename, boolean videoOnly, int screenHeight,
			int screenWidth, int bitrate, int framerate, int orientation, int audiosource, int ratio,
			boolean isLocalEncoding, Surface surface);

	private native void nativenotifyRotated(int orientation);

	private native long nativeUninit();

	private native boolean nativeRecorderStop(long value);

	private void controlScreenRecord(String cmd) {
		// Broadcasts an Intent whose action is cmd through the application instance, with no
		// extras.
		Intent intent = new Intent(cmd);
		ChuShouRecApp.instance.sendBroadcast(intent);
	}

	private void controlScreenRecord(String cmd, String key, int resultcode) {
		Intent intent = new Intent(cmd);
		// Adds the int under key, e.g. the send-failure code under rtmp_sendpack_failed_code.
		intent.putExtra(key, resultcode);
		ChuShouRecApp.instance.sendBroadcast(intent);

	}

	public interface RecorderListener {
	}

	/**
	 * Inner class, so its callbacks write the enclosing instance's mStatus and use its TAG and
	 * broadcast helpers.
	 */
	class DeamonListener implements RecorderListener {

		public void onDeamonReady() {
			Logger.debug(TAG, "onDeamonReady");
			mStatus = RecorderStatus.READY;
			controlScreenRecord("deamon_ready");
		}

		public void onRTMPConnectFailed() {
			Logger.debug(TAG, "onRTMPConnectFailed");
			mStatus = RecorderStatus.CONNECTFAIL;
			controlScreenRecord("rtmp_connect_failed");
		}

		public void onRTMPConnectOK() {
			Logger.debug(TAG, "onRTMPConnectOK");
			mStatus = RecorderStatus.CONNECTED;
			controlScreenRecord("rtmp_connected");
		}

		public void onRTMPSendFailed(int rseult) {
			Logger.debug(TAG, "onRTMPSendFailed code == " + rseult);
			mStatus = RecorderStatus.SENDFAIL;
			controlScreenRecord("rtmp_sendpack_failed", "rtmp_sendpack_failed_code", rseult);
		}

		public void onDeamonDead() {
			Logger.debug(TAG, "onDeamonDead");
			mStatus = RecorderStatus.DEAD;
			controlScreenRecord("deamon_dead");
		}

		public void onRTMPStatistics(long packetslost, long totalpackets, long encodedframes, long avspeed,
				long audiosource, long videosource) {
			// Each value overwrites the shared RecordStats fields; packetslost is stored as
			// blockCount and totalpackets as sendCount.
			RecordStats.getInstance().avSpeed = avspeed;
			RecordStats.getInstance().encodedFrames = encodedframes;
			RecordStats.getInstance().sendCount = totalpackets;
			RecordStats.getInstance().blockCount = packetslost;
			RecordStats.getInstance().audioSource = audiosource;
			RecordStats.getInstance().videoSource = videosource;
		}

		// Maps native error codes to broadcast actions
		public void onMiscErrorCode(int code) {
			// Case labels compare against the instance constants 101 to 104; for 104, control
			// falls through into default, which only breaks.
			switch (code) {
			case EVTCODE_RECORD_OPENFILE_FAIL:
				controlScreenRecord("record_openfile_failed");
				break;
			case EVTCODE_RECORD_PIPELINE_FAIL:
				controlScreenRecord("record_pipeline_failed");
				break;
			case EVTCODE_INSTALL_DEAMON_FAIL:
				controlScreenRecord("install_deamon_failed");
				break;
			case EVTCODE_HEARTBEAT_TIMEOUT:
				controlScreenRecord("cs_heartbeat_timeout");
			default:
				break;
			}
		}
	}
}
