/*
 * Keeps one app-wide MediaProjection. createProjection obtains it from the system service with the
 * result intent of a granted capture request. hasProjection and getMediaProjection2 expose it, and
 * stopProjection stops it and clears it. The projection APIs require Lollipop.
 */
package com.jalvebex.chushou.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

/**
 * Holder for {@link MediaProjection} object.
 */
public class MediaProjectionHolder
{
	// android 5.0+
	private static MediaProjectionHolder INSTANCE = new MediaProjectionHolder();
	
	private MediaProjection mediaProjection = null;

	private MediaProjectionHolder()
	{
	}
	
	public static MediaProjectionHolder getInstance()
	{
		return INSTANCE;
	}
	
	public boolean hasProjection()
	{
		return mediaProjection != null;
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void createProjection(Context context, Intent intent)
	{
		MediaProjectionManager mgr = (MediaProjectionManager)context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		// The result code is fixed to RESULT_OK, so callers pass only the intent from a successful
		// request. A new call replaces the stored reference without stopping the earlier
		// projection.
		mediaProjection = mgr.getMediaProjection(Activity.RESULT_OK, intent);
	}
	
	public MediaProjection getMediaProjection2()
	{
		return mediaProjection;
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void stopProjection()
	{
		if (mediaProjection != null)
		{
			mediaProjection.stop();
			// Clearing the field makes hasProjection report false and turns a second stop into a
			// no-op.
			mediaProjection = null;
		}
	}
}
