/*
 * Defines the app's folders under external storage and builds timestamped file paths in them. The
 * static block computes the root and three subfolders and tries to create them when the class
 * first loads. postEvent hands a finished file to the MediaScanner singleton so the system indexes
 * it.
 */
package com.jalvebex.chushou.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StoragePaths
{
	public static final String rootDir;
	public static final String thumbnailDir;
	public static final String clipVideoDir;
	public static final String onlineRecordDir;
	static
	{
		rootDir = new File(Environment.getExternalStorageDirectory(), "jalvebex/chushoulu").getAbsolutePath();
		thumbnailDir = new File(rootDir, "thumbnail").getAbsolutePath();
		clipVideoDir = new File(rootDir, "clip_video").getAbsolutePath();
		onlineRecordDir = new File(rootDir, "online_record").getAbsolutePath();
		
		new File(thumbnailDir).mkdirs();
		// mkdir creates only the last folder, so it relies on the root already made by mkdirs on
		// thumbnailDir just above.
		new File(clipVideoDir).mkdir();
		new File(onlineRecordDir).mkdir();
	}

	//截图文件路径
	public static  String newScreenshotPath(){
		// The timestamp has one-second resolution, so two calls within the same second return the
		// same path.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		String now = new String(sdf.format(new Date(System.currentTimeMillis())));
		StringBuilder builder = new StringBuilder();
		builder.append(onlineRecordDir).append("/ChuShouRec_ScreenShot_").append(now).append(".png");
		return builder.toString();
	}
	//录屏文件路径
	public static  String newScreenRecordPath(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		String now = new String(sdf.format(new Date(System.currentTimeMillis())));
		StringBuilder builder = new StringBuilder();
		builder.append(onlineRecordDir).append("/ChuShouRec_ScreenRec_").append(now).append(".mp4");
		return builder.toString();
	}
	
	public static void postEvent(Context ctx, String path, String mime)
	{
		MediaScanner.ScanItem item = new MediaScanner.ScanItem(path, mime);
		MediaScanner.getInstance().scanItem(ctx, item);
	}
}
