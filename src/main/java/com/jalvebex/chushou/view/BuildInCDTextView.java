/*
 * Text view that blocks repeat taps. After a touch release or cancel that the base class handled,
 * it turns its clickable flag off and posts a delayed message whose handler turns it back on. The
 * delay is buildInCD milliseconds, 1000 unless changed.
 */
package com.jalvebex.chushou.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 有内置CD计时器的TextView
 */
public class BuildInCDTextView extends TextView
{
	/**
	 * Every constructor creates this through initHandler; the no-argument Handler runs on the
	 * looper of the thread that constructs the view.
	 */
	private Handler handler = null;
	/**
	 * 内置CD值，默认1秒
	 */
	private long buildInCD = 1000L;

	public BuildInCDTextView(Context context) {
		super(context);
		initHandler(null, 0);
	}

	public BuildInCDTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHandler(attrs, 0);
	}

	public BuildInCDTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initHandler(attrs, defStyle);
	}

	private void initHandler(AttributeSet attrs, int defStyle)
	{
		// Handle to use for running messages into the UI thread.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				// Sets clickable true unconditionally, which ends the cooldown.
				setClickable(true);
			}
		};
	}

	/**
	 * 自定义内置CD值
	 *
	 * @param cd 以毫秒为单位
	 */
	public void setBuildInCD(long cd)
	{
		buildInCD = cd;
	}

	/**
	 * 开始计时内置CD
	 */
	public void startCooldown()
	{
		// When the view is not clickable nothing is posted, so a pending cooldown is neither
		// extended nor doubled.
		if(isClickable())
		{
			setClickable(false);
			handler.sendEmptyMessageDelayed(0, buildInCD);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean result = super.onTouchEvent(event);
		switch(event.getAction())
		{
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if(result) startCooldown();
				break;
		}
		return result;
	}
}
