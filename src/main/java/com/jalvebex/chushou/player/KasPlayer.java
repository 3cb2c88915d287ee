/*
 * Front player that wraps an inner BasePlayer engine, which selectPlayer always makes an
 * IjkPlayer. It forwards commands to that engine, registers itself as the engine's callback and
 * relays those events to its own callback. On open it selects or reuses the engine, passes on the
 * uri, display and surface, and opens it; its prepared and stopped flags follow the engine's
 * callbacks. When a trim range is set, positions, seeks and duration are translated between the
 * trimmed timeline and the source. It also switches keep-screen-on on the attached View as
 * playback opens, plays, pauses or stops.
 */
package com.jalvebex.chushou.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import com.jalvebex.chushou.util.Logger;

public class KasPlayer extends BasePlayer implements PlayerCallback
{
	private final String tag = "kasPlayer";
	/**
	 * Replaced by selectPlayer and cleared by releasePlayer.
	 */
	private BasePlayer player = null;
	
	public KasPlayer(Context context)
	{
		super(context);
	}
	
	@Override
	public void setDisplay(Object display)
	{
		if(player != null)
		{
			player.setDisplay(display);
		}
		super.setDisplay(display);
	}
	
	@Override
	public void setSurface(Surface surface)
	{
		if(player != null)
		{
			player.setSurface(surface);
		}
		super.setSurface(surface);
	}
	
	@Override
	public void open()
	{
		// With no uri the callback gets 500 and no engine is created.
		if(uri == null)
		{
			Logger.error(tag, "uri is null when doing open!");
			if(callback != null)
			{
				callback.onError(500);
			}
		}else
		{
			player = selectPlayer(uri);
			openPlayer();
			// The screen is kept on from open onward, before preparation completes.
			setKeepScreenOn(true);
		}
	}
	
	private void openPlayer()
	{
		videoWidth = 0;
		videoHeight = 0;
		duration = 0;
		prepared = false;
		if(this.player != null)
		{
			// Registering this wrapper routes the engine's events back through the callbacks
			// below; setDataSource must come before open because it resets the engine's state.
			this.player.setCallback(this);
			this.player.setDataSource(this.uri);
			// Each target that is set is passed on; IjkPlayer.open then applies the display first.
			if(display != null)
				this.player.setDisplay(display);
			if(surface != null)
				this.player.setSurface(surface);
			this.player.open();
		}else
		{
			Logger.error(tag, "play is null when openplayer!");
			if(callback != null)
			{
				callback.onError(500);
			}
		}
	}
	
	@Override
	public void play()
	{
		Logger.info(tag, "play");
		// onPlay and keep-screen-on happen even when the engine is not yet prepared and play is
		// skipped.
		if(player != null && prepared == true)
		{
			player.play();
			stopped = false;
			paused = false;
		}
		if(callback != null)
		{
			callback.onPlay();
		}
		setKeepScreenOn(true);
	}

	/**
	 * Skips the call when already paused, so the callback does not get onPause twice.
	 */
	public void pauseIfPlaying() 
	{
		if (paused)
			return;
		pause();
	}
	
	@Override
	public void pause()
	{
		Logger.info(tag, "pause");
		if(player != null && prepared == true)
		{
			player.pause();
			paused = true;
		}
		if(callback != null)
		{
			callback.onPause();
		}
		setKeepScreenOn(false);
	}
	
	@Override
	public void stop()
	{
		Logger.info(tag, "stop");
		// onStop is reported before the engine stops; clearing prepared means play is ignored and
		// seeks are stored until a new preparation.
		if(callback != null)
		{
			callback.onStop();
		}
		if(player != null)
		{
			player.stop();
			stopped = true;
			paused = false;
			prepared = false;
		}
		setKeepScreenOn(false);
	}
	
	private void setKeepScreenOn(boolean onScreen)
	{
		if(view != null)
			view.setKeepScreenOn(onScreen);
	}
	
	@Override
	protected void releasePlayer()
	{
		if(player != null)
		{
			BasePlayer mp = player;
			player = null;
			// The engine is stopped if playing and then released, after the field has been
			// cleared.
			if(mp.isPlaying())
			{
				mp.stop();
			}
			mp.release();
		}
	}

	@Override
	public boolean isPlaying() 
	{
		return player != null && prepared ? player.isPlaying() : false;
	}

	@Override
	public boolean isPaused()
	{
		return player != null && prepared ? paused : false;
	}

	@Override
	public boolean isStopped()
	{
		// Unlike the other queries this ignores prepared, so it reports the stopped flag as soon
		// as an engine exists.
		return player != null ? stopped : false;
	}
	
	@Override
	public void seekTo(int postion)
	{
		Logger.info(tag, "seekTo");
		// A position at or beyond the engine's duration is stored instead of sent; with a trim
		// range the trimmed position is mapped to source time, e.g. start 10000 and position 5000
		// seek to 15000.
		if(player != null && prepared && postion < player.duration)
		{
			if(trimRange != null)
			{
				postion = trimRange.toSourcePosition(postion);
			}
			player.seekTo(postion);
		}else
		{
			seekWhenPrepared = postion;
		}
	}
	
	@Override
	public int getCurrentPosition()
	{
		int result = 0;
		if(player != null && prepared)
		{
			result = player.getCurrentPosition();
			// Converts back to the trimmed timeline, e.g. start 10000 and source position 15000
			// give 5000.
			if(trimRange != null)
			{
				result = trimRange.toTrimmedPosition(result);
			}
		}
		return result;
	}
	
	@Override
	public void setDisplayRect2(int left, int top, int width, int height)
	{
		Logger.debug(tag, "kasPlayer-------------setDisplayRect("+left+","+top+","+width+","+height+")");
		if(player != null)
		{
			player.setDisplayRect2(left, top, width, height);
		}
	}
	
	private BasePlayer selectPlayer(Uri uri)
	{
		BasePlayer selectedPlayer = null;
		// An existing IjkPlayer is reused; any other engine is released and replaced by a new
		// IjkPlayer.
		if(player != null && player instanceof IjkPlayer)
		{
			selectedPlayer = player;
		}else
		{
			if(player != null)
			{
				player.release();
				player = null;
			}
			selectedPlayer = new IjkPlayer(context);
		}
		return selectedPlayer;
	}
	
	@Override
	public void onVideoSizeChanged()
	{
		if(callback != null)
		{
			callback.onVideoSizeChanged();
		}
	}

	@Override
	public void onBufferingUpdate(int percent)
	{
		if(callback != null)
			callback.onBufferingUpdate(percent);
	}

	@Override
	public void onCompletion()
	{
		// Completion marks stopped but leaves prepared set.
		stopped = true;
		if(callback != null)
		{
			callback.onCompletion();
		}
	}

	@Override
	public void onPrepared()
	{
		prepared = true;
		stopped = false;
		duration = player.getDuration();
		
		// With a trim range the length is clamped to the source duration and playback seeks to
		// trimmed 0, the range start; in this branch seekWhenPrepared is not applied.
		if(trimRange != null)
		{
			duration = trimRange.updateLength(duration);
			seekTo(0);
		}else
		{
			if (seekWhenPrepared > 0)
			{
				// prepared is already true, so this seek reaches the engine unless the position is
				// past its duration.
				seekTo(seekWhenPrepared);
				seekWhenPrepared = 0;
			}
		}
		if(callback != null)
		{
			callback.onPrepared();
		}
	}

	@Override
	public void onError(int what)
	{
		if(callback != null)
		{
			callback.onError(what);
		}
	}

	@Override
	public void onBufferingStart()
	{
		if(callback != null)
		{
			callback.onBufferingStart();
		}
	}

	@Override
	public void onBufferingEnd()
	{
		if(callback != null)
		{
			callback.onBufferingEnd();
		}
	}

	@Override
	public void onPlay()
	{
		if(callback != null)
		{
			callback.onPlay();
		}
	}
	
	@Override
	public void onPause()
	{
		if(callback != null)
		{
			callback.onPause();
		}
	}

	@Override
	public void onStop()
	{
		if(callback != null)
		{
			callback.onStop();
		}
	}
	
	@Override
	public int getVideoWidth()
	{
		if(player != null)
			return player.getVideoWidth();
		return 0;
	}
	
	@Override
	public int getVideoHeight()
	{
		if(player != null)
			return player.getVideoHeight();
		return 0;
	}
	
	@Override
	public int getDuration()
	{
		int result = 0;
		if (player != null && prepared && !live)
		{
			result = (int) player.getDuration();
			if (trimRange != null)
			{
				// For trimmed sources the range length replaces the engine duration.
				result = trimRange.getLength();
			}
		}
		return result;
	}
	
	@Override
	public int getBufferedPosition()
	{
		return (player != null ? player.getBufferedPosition() : super.getBufferedPosition());
	}
	
}
