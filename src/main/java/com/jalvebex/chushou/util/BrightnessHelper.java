package com.jalvebex.chushou.util;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

public class BrightnessHelper {
	private Context context = null;
	public BrightnessHelper(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns the raw system setting, or 0 when it is not found, which looks the same as a stored
	 * 0.
	 */
	public int getScreenBrightness() {
		ContentResolver resolver = context.getContentResolver();
		int ret = 0;
		try {
			ret = Settings.System.getInt(resolver,
				Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public boolean isSupported() {
		return true;
	}
}
