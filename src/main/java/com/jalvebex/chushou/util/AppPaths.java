/*
 * Two fixed path strings, built once when the class loads from the external storage and data
 * directories.
 */
package com.jalvebex.chushou.util;

import android.os.Environment;

public final class AppPaths
{
	public static final String testImagePath =
		Environment.getExternalStorageDirectory().getAbsolutePath() + "/jalvebex/chushoulu/test.jpg";

	public static final String iniDir =
		Environment.getDataDirectory().toString() + "/data/com.jalvebex.chushou.lu/ini/";
}
