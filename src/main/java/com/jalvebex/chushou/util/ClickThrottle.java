/*
 * Briefly blocks repeat taps. The shared instance marks a view unclickable, then posts a delayed
 * task on its handler that makes the view clickable again.
 */
package com.jalvebex.chushou.util;

import android.os.Handler;
import android.view.View;

public class ClickThrottle
{
	private static ClickThrottle instance = new ClickThrottle();

	public static ClickThrottle getInstance()
	{
		return instance;
	}

	private Handler handler = new Handler();

	private ClickThrottle()
	{
	}

	public void disableClickFor(final View view, long durationInMilliSeconds)
	{
		// Views that are already unclickable are skipped, so a second call inside the window
		// neither extends it nor queues another re-enable.
		if (view != null && view.isClickable())
		{
			view.setClickable(false);
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					view.setClickable(true);
				}
			}, durationInMilliSeconds);
		}
	}

	public void disableClick(final View view)
	{
		disableClickFor(view, 500);
	}
}
