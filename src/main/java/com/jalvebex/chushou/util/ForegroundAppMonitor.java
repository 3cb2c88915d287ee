package com.jalvebex.chushou.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.jalvebex.chushou.util.process.ProcessInfo;

import java.util.List;

/**
 * Polls the foreground app once a minute on its own thread. The getters read fields written there
 * and keep the last value found.
 */
public class ForegroundAppMonitor {
	private Context context = null;
	private String foregroundAppName = null;
	private String foregroundProcessName = null;
	private HandlerThread thread = null;
	private Handler handler = null;

	public ForegroundAppMonitor(Context context) {
		this.context = context;
		thread = new HandlerThread("QueryFrontApp");
	}

	public String getForegroundProcessName() {
		return foregroundProcessName;
	}

	public String getForegroundAppName() {
		return foregroundAppName;
	}

	public void stop() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		if (thread.isAlive())
			thread.quitSafely();
	}

	/**
	 * This app is never reported, and outside the pre-Lollipop branch the home launcher is skipped
	 * too. When nothing qualifies, the previous result stays.
	 */
	private void refreshForegroundApp() {
		if (SystemUtils.isPreLollipop()) {
			String packageName = SystemUtils.getForegroundPackage(context);
			if (packageName != null && !context.getPackageName().equals(packageName)) {
		        foregroundProcessName = packageName ;
		        foregroundAppName = SystemUtils.getAppLabel(context, foregroundProcessName);
			}
		} else {
			List<ProcessInfo> appProcesses = SystemUtils.listProcesses(context);
			Log.d("", " current process == " + appProcesses);
			String candidate = null;
			if (appProcesses == null) {
				return;
			}
			{
				// first top process that is running and is not this app
				for (String pn : SystemUtils.getTopProcessNames()) {
					// The order of getTopProcessNames sets priority; the first match wins.
					for (ProcessInfo rap : appProcesses) {
						if (pn.equals(rap.cmdline) && !pn.equals(context.getPackageName())) {
							candidate = pn;
							break;
						}
					}
					if (candidate != null)
						break;
				}
				if (candidate != null) {
					 if (!candidate.equals(SystemUtils.getHomeLauncherPackage(context))) {
				        foregroundProcessName = candidate ;
						foregroundAppName = SystemUtils.getAppLabel(context, foregroundProcessName);
					}
				}
			}
		}
	}

	public void start() {
		// After stop the handler stays set, so start does nothing again on this instance.
		if (!thread.isAlive() && handler == null) {
			thread.start();
			handler = new Handler(thread.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					// periodic foreground app query
					if (msg.what == 34) {
						refreshForegroundApp();
						// Rescheduled after each query; stop removes the pending message.
						this.sendEmptyMessageDelayed(34, 60*1000);
					}
				}
			};
			handler.sendEmptyMessage(34);
		}
	}
}
