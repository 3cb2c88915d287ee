/*
 * Runs the app's self-update flow as a started service, choosing its action from the int "data"
 * extra of each start intent. The default action checks the update API over Wi-Fi, parses the XML
 * reply into UpdateInfo and opens UpdateTipActivity when the offered versionCode is higher.
 * Command 3 downloads the APK on a worker thread, showing notification progress, into a ".tmp"
 * file that is renamed on success. Command 1 opens the system installer and command 2 stops the
 * service. updateInfo and downloading are shared by the main thread, the response callback and the
 * download thread.
 */
package com.jalvebex.chushou;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.http.async.ResponseData;
import com.http.async.ResponseHandler;
import com.jalvebex.chushou.api.ChuShouApi;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.ui.UpdateTipActivity;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.util.Logger;
import com.jalvebex.chushou.util.StoragePaths;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class UpdateService extends Service
{
	private static final String TAG = UpdateService.class.getSimpleName();
	/**
	 * Serializable so it can be passed as an intent extra to the tip activity; fields keep 0 or
	 * null until parsed.
	 */
	public static class UpdateInfo implements Serializable
	{
		public int versionCode = 0;
		public String uri = null;
		
		public String versionName = null;
		public String version = null;
		public String extraInfo = null;
		public String updateDesc = null;
	
		/**
		 * The name depends only on versionCode, e.g. 42 gives "chushoulu42.apk"; the download,
		 * rename and cleanup steps all rebuild names from it.
		 */
		public static String fileNameFor(int versionCode)
		{
			return "chushoulu" + versionCode + ".apk";
		}
		
		public String getFileName()
		{
			return fileNameFor(versionCode);
		}
		
		public File getLocalFile()
		{
			return new File(StoragePaths.rootDir, getFileName());
		}
	}
	
	/**
	 * Set only by a parsed update response; while it is null, command 3 downloads nothing and
	 * command 1 just stops the service.
	 */
	private UpdateInfo updateInfo = null;
	/**
	 * True from the start of downloadApk until it finishes or fails, so a new check, which also
	 * deletes temp files, is not started mid-download.
	 */
	private boolean downloading = false;
	private String responseCode = null;
	private NotificationManager notificationManager = null;
	private Thread downloadThread = null;
	private RemoteViews notificationView = null;
	private Notification notification = null;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		notificationManager = (NotificationManager)getSystemService(android.content.Context.NOTIFICATION_SERVICE);
	}
	
	@Override
	public void onDestroy()
	{
		notificationManager.cancel(1);
		
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		// A missing extra reads as 0 and falls through to the update check.
		int iCmd = intent.getIntExtra("data", 0);
		if(iCmd == 1)
		{
			// install
			installApk();
		}
		else if(iCmd == 3)
		{
			// start download
			startDownload();
		}
		else if(iCmd == 2)
		{
			// tips cancel, stop service
			
			stopSelf();
		}
		else
		{
			/**
			 * We only allow one download thread.
			 */
			if (!isDownloading())
			{
				cleanTmpFiles();
				requestUpdate();
			}
		}
		
		// If the process is killed, the system restarts the service and redelivers the same
		// intent.
		return START_REDELIVER_INTENT;
	}
	
	private void requestUpdate()
	{
		// Checks run only on Wi-Fi; otherwise the service ends at once.
		if(!CommonUtils.isWifiConnected(this))
		{
			stopSelf();
			return;
		}
		// Sends the package name, the installed versionCode and the SDK level as strings.
		ChuShouApi.getInstance().checkUpdate(getPackageName(), String.valueOf(getVersionCode()), String.valueOf(Build.VERSION.SDK_INT), "CN", "100", false, new ResponseHandler()
		{
			@Override
			public void onSuccess(ResponseData response)
			{
				Log.d("", " res == " + response.getText());
				try
				{
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser xpp = factory.newPullParser();
					InputStream inStream = new ByteArrayInputStream(response.getText().getBytes());
					xpp.setInput(inStream, "UTF-8");
					int eventType = xpp.getEventType();
					String elemName = "";
					// A fresh UpdateInfo replaces any earlier one, so fields absent from the reply
					// stay at their defaults.
					updateInfo = new UpdateInfo();
					while (eventType != XmlPullParser.END_DOCUMENT)
					{
						elemName = xpp.getName();
						switch (eventType)
						{
							case XmlPullParser.START_TAG:
								if (elemName.equals("response"))
								{
									// If the rc attribute is missing, calling toString on null
									// throws; the catch below then stops the service.
									responseCode = xpp.getAttributeValue(null, "rc").toString();
								}
								else if (elemName.equals("apk_updateDesc"))
								{
									String tmpStr = xpp.nextText();
									updateInfo.updateDesc = tmpStr;
								}
								else if (elemName.equals("apk_version"))
								{
									// nextText consumes the element's text so parsing moves past
									// it; the value is discarded.
									xpp.nextText();
								}
								else if (elemName.equals("apk_versionCode"))
								{
									String tmpStr = xpp.nextText();
									// Non-numeric text throws NumberFormatException, which the
									// catch below turns into stopping the service.
									int tmpInt = Integer.valueOf(tmpStr);
									updateInfo.versionCode = tmpInt;
								}
								else if (elemName.equals("apk_versionName"))
								{
									xpp.nextText();
								}
								else if (elemName.equals("uri"))
								{
									String tmpStr = xpp.nextText();
									updateInfo.uri = tmpStr;
								}
						}
						eventType = xpp.next();
					}
				}
				catch (Exception e)
				{
					Log.d("", " exception e == " + e);
					UpdateService.this.stopSelf();
					return;
				}
				// Only rc "0" leads to a prompt; any other code ends this callback with no further
				// action.
				if(!TextUtils.isEmpty(responseCode) && responseCode.equals("0"))
				{
					promptUpdate();
				}
			}
			
			@Override
			public void onFailure(ResponseData response)
			{
				UpdateService.this.stopSelf();
			}
		});
	}
	
	private void promptUpdate()
	{
		// Prompts only for a strictly newer build, e.g. 12 offered against 11 installed.
		if (updateInfo.versionCode > getVersionCode())
		{
			Intent intent = new Intent(this, UpdateTipActivity.class);
			intent.putExtra("data", updateInfo);
			// Needed because the activity is started from a service context, not an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		else
		{
			stopSelf();
		}
	}
	
	private void startDownload()
	{
		// Built before the thread starts so updateProgress finds notificationView ready.
		setupNotification();
		
		downloadThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Installation runs on this worker thread only after both the download and the
				// rename succeed.
				if (updateInfo != null && downloadApk(updateInfo.uri))
				{
					installApk();
				}
			}
		});
		downloadThread.start();
	}
	
	private boolean downloadApk(String apkUrl)
	{	
		boolean result = false;
		downloading = true;
		File file = null;
		InputStream is = null;
		FileOutputStream fos = null;
		
		try
		{
			URL url = new URL(apkUrl);
			URLConnection conn = url.openConnection();
			// -1 when the server gives no length.
			int length = conn.getContentLength();
			is = conn.getInputStream();
			if (is != null)
			{
				Logger.info(TAG, "Stream is not null");
			}
			// The partial download is named "chushoulu<code>.apk.tmp", which cleanTmpFiles matches
			// by its "apk.tmp" part.
			file = new File(StoragePaths.rootDir, UpdateInfo.fileNameFor(updateInfo.versionCode) + ".tmp");
			fos = new FileOutputStream(file);
			
			byte[] buf = new byte[10240];
			int ch = -1;
			int count = 0;
			int progress = 0;
			int lastProgress = progress;
			while (fos != null)
			{
				ch = is.read(buf);
				if (ch <= 0)
				{
					break;
				}
				count += ch;
				fos.write(buf, 0, ch);
				// Reports when the download completes or the percentage passes the last report by
				// more than 3, e.g. length 1000 gives reports at 4%, 8% and so on. The 100L avoids
				// int overflow, and an unknown length of -1 gives negative values, so no progress
				// is shown.
				if (length != 0 && (count == length || count * 100L / length - lastProgress > 3))
				{
					progress = (int) (count * 100L / length);
					lastProgress = progress;
					updateProgress(progress);
				}
			}
			is.close();
			fos.close();
			
			downloading = false;
			Logger.info(TAG, "-------finish----");
			// With a known length, a short or long download is discarded and the notification
			// cleared; an unknown length accepts any size.
			if (length != -1 && count != length)
			{
				file.delete();
				notificationManager.cancel(1);
				return result;
			}
		}
		catch (Exception e)
		{
			Logger.error(TAG, "apk download exception = " + e);
			downloading = false;
			IoUtils.closeSilently(is);
			IoUtils.closeSilently(fos);
			if (file != null && file.exists())
			{
				file.delete();
			}
			
			e.printStackTrace();
			return result;
		}
		
		result = moveToTarget(file);
		
		return result;
	}
	
	private boolean moveToTarget(File file)
	{
		if (file == null || updateInfo.getLocalFile() == null)
		{
			return false;
		}
		// A false result means the rename failed and the .tmp file remains.
		return file.renameTo(updateInfo.getLocalFile());
	}
	
	private void setupNotification()
	{
		int icon = android.R.drawable.stat_sys_download;
		
		notification = new Notification();
		notification.icon = icon;
		// An ongoing notification cannot be swiped away while the download runs.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		
		notificationView = new RemoteViews(getPackageName(), R.layout.status_bar_ongoing_event_progress_bar);
		notificationView.setImageViewResource(R.id.appIcon, icon);
		notification.contentView = notificationView;
		
		PendingIntent contentIntent = PendingIntent.getService(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
		
		notification.contentIntent = contentIntent;
	}
	
	private void updateProgress(int progress)
	{
		// At 100% the notification is removed rather than shown full.
		if (progress == 100)
		{
			notificationManager.cancel(1);
		}
		else
		{
			notificationView.setProgressBar(R.id.progress_bar, 100, progress, false);
			notificationView.setTextViewText(R.id.progress_text, progress + "%");
			
			if (notificationManager != null)
			{
				// Reusing id 1 updates the same notification in place, and onDestroy cancels that
				// id.
				notificationManager.notify(1, notification);
			}
		}
	}
	
	private boolean isDownloading()
	{
		return downloading;
	}
	
	private void cleanTmpFiles()
	{
		// Deletes the APK named for the installed versionCode, which is left over from an update
		// that is already installed.
		File file = new File(StoragePaths.rootDir, UpdateInfo.fileNameFor(getVersionCode()));
		if(file.exists())
		{
			file.delete();
		}
		File files = new File(StoragePaths.rootDir);
		if(files.exists())
		{
			File[] sonfiles = files.listFiles();
			if(sonfiles != null)
			{
				for (int i = 0; i < sonfiles.length; i++)
				{
					// Deletes any partial download left by an earlier run.
					if (sonfiles[i].toString().contains("apk.tmp"))
					{
						sonfiles[i].delete();
					}
				}
			}
		}
	}
	
	private void installApk()
	{
		if (updateInfo == null)
		{
			stopSelf();
			return;
		}
		File apkFile = updateInfo.getLocalFile();
		
		if (!apkFile.exists())
		{
			stopSelf();
		}
		else
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setDataAndType(Uri.parse("file://" +
					apkFile.toString()), "application/vnd.android.package-archive");
			startActivity(i);
			stopSelf();
		}
	}
	
	private int getVersionCode() {
		int versionCode = 0;
		try {
			// On any failure the value stays 0, so every offered versionCode above 0 counts as
			// newer.
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) {
			
		}
		return versionCode;
	}
	
	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
	}
}
