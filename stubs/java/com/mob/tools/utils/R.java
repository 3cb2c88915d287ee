// Stand-in for MobTools' com.mob.tools.utils.R (not served; not an Android R class): size and resource
// look-ups the share views use.
package com.mob.tools.utils;

import android.content.Context;

public class R {
	public static int dipToPx(Context context, int dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getBitmapRes(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
}
