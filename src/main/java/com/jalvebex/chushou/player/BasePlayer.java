/*
 * Abstract base for video players. It holds the state that concrete players share: the source Uri,
 * video size, duration, prepared/stopped/paused flags, a pending seek position, the live flag, an
 * optional trim range and the output target (a display object, Surface or View). The playback
 * operations themselves are left abstract. setDataSource clears that state before storing a new
 * Uri, while release clears the flags and then calls the subclass's releasePlayer. The inner
 * handler polls the position every 500 ms while a trim range is set and stops playback when the
 * range is complete.
 */
package com.jalvebex.chushou.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.View;

import com.jalvebex.chushou.util.Logger;

import java.io.File;

public abstract class BasePlayer
{

	private final String 	tag = "Player_Base";
	protected Context context = null;
	protected Uri uri = null;
	
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected boolean prepared = false;
	protected boolean stopped = true;
	protected boolean paused = false;
	//调用seek操作 准备后会立即执行
	protected int seekWhenPrepared = 0;
	protected int duration = 0;
	protected boolean live = false;//是否为直播源
	
	protected PlayerCallback callback = null;
	
	/**
	 * Kept as a plain Object; IjkPlayer casts it to SurfaceHolder and only prints a stack trace if
	 * it is another type.
	 */
	protected Object display = null;
	protected Surface surface = null;
	
	
	/**
	 * When non-null, KasPlayer maps positions, seeks and duration through this range; reset and
	 * release both clear it.
	 */
	protected TrimRange trimRange = null;
	private CompletionHandler handler = null;
	
	protected View view = null;
	
	public BasePlayer(Context context)
	{
		this.context = context;
	}
	
	public void setDataSource(Uri uri)
	{
		// reset runs first, so a null uri leaves the player with no source rather than keeping the
		// previous one.
		reset();
		if(uri != null)
		{
			if(uri.toString().startsWith("/"))
				this.uri = Uri.fromFile(new File(uri.toString()));
			else
				this.uri = uri;
		}
	}
	
	public void setLive(boolean live)
	{
		this.live = live;
	}
	
	/**
	 * Returns the per-source fields to their initial values but keeps callback, display, surface
	 * and view, so the listener and output target survive a change of source.
	 */
	private void reset()
	{
		Logger.info(tag, "release");
		uri = null;
		videoWidth = 0;
		videoHeight = 0;
		prepared = false;
		stopped = true;
		paused = false;
		seekWhenPrepared = 0;
		duration = 0;
		live = false;
		if(handler != null)
		{
			// Pending poll messages are removed before the handler is dropped, so a queued poll
			// cannot run against the cleared state.
			handler.removeMessages(1);
			handler = null;
		}
		trimRange = null;
	}
	
	/**
	 * Unlike reset, this also drops the callback but keeps uri, sizes and duration; releasePlayer
	 * is called last, after the shared flags are cleared.
	 */
	public void release(){
		Logger.info(tag, "release");
		callback = null;
		prepared = false;
		stopped = true;
		paused = false;
		trimRange = null;
		if(handler != null)
			handler.removeMessages(1);
		handler = null;
		this.releasePlayer();
	}

	public void setCallback(PlayerCallback callback){
		Logger.verbose(tag, "setOnActivityCallBack");
		this.callback = callback;
	}
	
	public void setDisplay(Object display)
	{
		this.display = display;
	}
	
	public void setSurface(Surface surface)
	{
		this.surface = surface;
	}
	
	public void setView(View view)
	{
		this.view = view;
	}
	
	public abstract void setDisplayRect2(int left, int top, int width, int height);
	
	public abstract void open();
	
	public abstract void play();

	public abstract void pause();

	public abstract void seekTo(int postion);

	public abstract void stop();
	
	protected abstract void releasePlayer();
	
	public abstract  boolean isPlaying();
	
	public abstract boolean isPaused();
	
	public abstract boolean isStopped();
	
	public abstract int getCurrentPosition();
	
	public int getDuration()
	{
		return duration;
	}
	
	/**
	 * -1 means the buffered position is unknown; subclasses may override.
	 */
	public int getBufferedPosition()
	{
		return -1;
	}
	
	public int getVideoWidth()
	{
		return videoWidth;
	}
	
	public int getVideoHeight()
	{
		return videoHeight;
	}
	
	// Polls the player's position and stops it once the trim range is reached
	private class CompletionHandler extends Handler
	{
		BasePlayer player;
		
		@Override
        public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
			case 1:
				// Completion is checked only while playing; when paused or stopped the poll is
				// simply rescheduled.
				if(player.isPlaying())
				{
					int currentPosition = player.getCurrentPosition();
					if(player.trimRange != null && player.trimRange.isComplete(currentPosition))
					{
						player.stop();
						if(player.callback != null)
							player.callback.onCompletion();
						break;
					}
				}
				// Rescheduling only while a trim range exists means clearing trimRange ends the
				// loop; after completion the break above skips rescheduling.
				if(player.trimRange != null)
					sendEmptyMessageDelayed(1, 500);
				break;
			}
		}
	};
}
