/*
 * Adapter that drives an ijkplayer IMediaPlayer and turns its listener events into shared
 * BasePlayer state and PlayerCallback calls. open creates the engine once and reuses it across
 * sources by resetting it. It then applies fixed decoder options, attaches the stored display or
 * surface, sets the data source and starts asynchronous preparation. Play and pause are ignored
 * until onPrepared sets prepared, and seeks are stored until then. onPrepared records the duration
 * and applies any stored seek, onError maps engine errors to 500 or 504 and stops, and onInfo
 * forwards buffering start and end.
 */
package com.jalvebex.chushou.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.jalvebex.chushou.util.Logger;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.option.AvFourCC;
import tv.danmaku.ijk.media.player.option.format.AvFormatOption_HttpDetectRangeSupport;

public class IjkPlayer extends BasePlayer implements IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnCompletionListener,
IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener, IMediaPlayer.OnPreparedListener, IMediaPlayer.OnVideoSizeChangedListener{

	/**
	 * Created lazily in open, reused for later sources, and set to null by releasePlayer.
	 */
	private IMediaPlayer player = null;
	
	public IjkPlayer(Context context)
	{
		super(context);
	}
	
	private final String tag = "Player_Ijk";

	@Override
	public void open()
	{
		// Sizes are cleared so getVideoWidth/Height read them again from the engine for the new
		// source.
		videoWidth = 0;
		videoHeight = 0;
		// With no uri, open does nothing and no callback fires.
		if(uri != null)
		{
			prepared = false;
			try{                 
				if (player == null)
				{
					player = new IjkMediaPlayer();
					if(player == null)
					{
						onError(player, 0, 0);
						return;
					}
					
					player.setOnPreparedListener(this);
					player.setOnVideoSizeChangedListener(this);
					player.setOnCompletionListener(this);
					player.setOnErrorListener(this);
					player.setOnBufferingUpdateListener(this);
					player.setOnInfoListener(this);
					player.setScreenOnWhilePlaying(true);
				}
				if(player != null)
				{
					// reset returns a reused engine to its idle state so the options and data
					// source can be applied again; the options must come before setDataSource, and
					// setAutoPlayOnPrepared(false) leaves starting to play(), which needs
					// prepared.
					player.reset();
					((IjkMediaPlayer)player).setAvOption(AvFormatOption_HttpDetectRangeSupport.Disable);
					((IjkMediaPlayer)player).setOverlayFormat(AvFourCC.SDL_FCC_RV32);
					((IjkMediaPlayer)player).setAvCodecOption("skip_loop_filter", "48");
					((IjkMediaPlayer)player).setFrameDrop(1);
					((IjkMediaPlayer)player).setMediaCodecEnabled(false);
					((IjkMediaPlayer)player).setAutoPlayOnPrepared(false);
					// The display takes priority over the surface; calling the overrides pushes
					// the stored target into the engine and stores it again.
					if(display != null)
					{
						setDisplay(display);
					}else if(surface != null)
					{
						setSurface(surface);
					}
					
					// prepareAsync returns at once and onPrepared arrives later through the
					// listener; a failed data source goes through onError, which notifies the
					// callback and stops.
					if(!applyDataSource(context, player, uri)){
						Logger.error(tag, "toSetDataSource 2 error:"+uri.toString());
						onError(player, 0, 0);
					}else
						player.prepareAsync();
				}
			}
			catch (Exception ex)
			{
				Logger.error(tag, "Unable to open content: " + uri.toString()+ex.toString());
				onError(player, 0, 0);
			}
			catch(UnsatisfiedLinkError er)
			{
				Logger.error(tag, "UnsatisfiedLinkError: " + uri.toString()+er.toString());
				onError(player, 0, 0);
			}
		}
	}
	
	@Override
	public void play()
	{
		Logger.info(tag, "play");
		// Before onPrepared this is a no-op; unlike seeks, a start is not stored for later.
		if (player == null || !prepared)
		{
			return;
		}
		try{
			player.start();
		}catch(IllegalStateException e){
			Logger.error(tag, "MediaPlayer start Failed!");
			return;
		}
		stopped = false;
		paused = false;
	}

	@Override
	public void pause()
	{
		Logger.info(tag, "pause");
		if (player == null || prepared == false) {
			return;
		}
		
		player.pause();
		paused = true;
	}

	@Override
	public void stop()
	{
		Logger.info(tag, "stop");
		if (player == null) {
			return;
		}
		// prepared stays true, so isStopped and isPaused keep answering from the flags after a
		// stop.
		player.stop();
		stopped = true;
		paused = false;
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
	public void setDisplay(Object display)
	{
		if(player != null)
		{
			try{
				// A display that is not a SurfaceHolder throws ClassCastException, which is
				// printed; the object is still stored by the base class.
				player.setDisplay((SurfaceHolder) display);
			}catch (Exception e)
	        {
	            e.printStackTrace();
	        }
		}
		super.setDisplay(display);
	}
	
	@Override
	public int getCurrentPosition()
	{
		if (player != null && prepared)
		{
			return (int)player.getCurrentPosition();
		}
		return 0;
	}
	
	@Override
	public int getBufferedPosition()
	{
		return super.getBufferedPosition();
	}

	
	/**
	 * Reads the uri field for the source string and returns false instead of throwing, so open can
	 * report the failure through onError.
	 */
	private boolean applyDataSource(Context context, IMediaPlayer player, Uri uri){
		Logger.debug(tag, "******SetDataSource:"+this.uri.toString());
    	boolean success = false;
    	try{
    		player.setDataSource(this.uri.toString());
    		success = true;
    	} catch (Exception ex) {
    		Logger.error(tag, "toSetDataSource error:"+ex.toString());
    	}
    	return success;
	}

	@Override
	public void seekTo(int postion) 
	{
		Logger.info(tag, "seekTo");
		// Before preparation the position is stored and applied in onPrepared; a later seek
		// overwrites an earlier stored one.
		if (player == null || prepared == false) 
		{
			seekWhenPrepared = postion;
		}else
		{
			player.seekTo(postion);
		}
	}

	@Override
	protected void releasePlayer()
	{
		if(player != null)
		{
			// The field is cleared before stopping and releasing, so calls made meanwhile see no
			// engine.
			IMediaPlayer mp = player;
			player = null;
			if (mp.isPlaying())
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
		// Before preparation this reports false even though stopped starts as true.
		return player != null && prepared ? stopped : false;
	}
	
	@Override
	public void setDisplayRect2(int left, int top, int width, int height)
	{
		return;
	}
	
	@Override
	public int getVideoWidth()
	{
		// Zero means not yet known: the engine is asked and its answer cached; if it still returns
		// 0, the next call asks again.
		if(videoWidth == 0 && player != null)
			videoWidth = (int)player.getVideoWidth();
		return videoWidth;
	}
	
	@Override
	public int getVideoHeight()
	{
		if(videoHeight == 0 && player != null)
			videoHeight = (int)player.getVideoHeight();
		return videoHeight;
	}
	
		@Override
	public int getDuration()
	{
		// Live sources report 0, so callers see them as having no length.
		return ((player != null && prepared && !live) ? duration : 0);
	}
	
	@Override
	public void onBufferingUpdate(IMediaPlayer mp, int percent) {
		if(callback != null)
			callback.onBufferingUpdate(percent);
	}

	@Override
	public void onCompletion(IMediaPlayer mp) 
	{
		Logger.debug(tag, "onCompletion");
		// Completion clears any stored seek so it is not applied to the next preparation.
		seekWhenPrepared = 0;		
		if(callback != null)
		{
			callback.onCompletion();
		}
	}

	/**
	 * Unknown, server-died and unmatched codes become 500; progressive-playback and
	 * unsupported-codec errors become 504. Each branch then stops the engine and returns true to
	 * mark the error as handled.
	 */
	@Override
	public boolean onError(IMediaPlayer mp, int what, int code) {
		switch (what)
		{
		case IjkMediaPlayer.MEDIA_ERROR_UNKNOWN:
			Logger.error(tag, "Unknown error, extra is " + code);
			if(callback != null)
			{
				callback.onError(500);
			}
			break;
		case IjkMediaPlayer.MEDIA_ERROR_SERVER_DIED:
			Logger.error(tag, "Media Server died, extra is " + code);
			if(callback != null)
			{
				callback.onError(500);
			}
			break;
		case IjkMediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			Logger.error(tag, "File not valid for progressive playback, extra is " + code);
			if(callback != null)
			{
				callback.onError(504);
			}
			break;
		case IjkMediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			if(callback != null)
			{
				callback.onError(504);
			}
			Logger.error(tag, "Codec unsupport, extra is " + code);
			break;
		default:
			Logger.error(tag, "error what is " + what + "  code is " + code);
			if(callback != null)
			{
				callback.onError(500);
			}
			break;
		}
		this.stop();
		return true;
	}

	@Override
	public boolean onInfo(IMediaPlayer mp, int what, int code) {
		switch (what)
		{  
        case IjkMediaPlayer.MEDIA_INFO_UNKNOWN:
        	Logger.warn(tag, "Unknown info, extra is " + code);
            break;
        case IjkMediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
        	Logger.warn(tag, "It's too complex for the decoder, extra is " + code);
            break;
        case IjkMediaPlayer.MEDIA_INFO_BUFFERING_START: 
        	Logger.error(tag, "Buffering start");
            // getBufferedPosition returns the base value -1 here, so the < 100 check always
            // passes.
            if(callback != null && getBufferedPosition() < 100)
            	callback.onBufferingStart();  
            break;
        case IjkMediaPlayer.MEDIA_INFO_BUFFERING_END:  
        	Logger.error(tag, "Buffering end, start play");
            if(callback != null)
    			callback.onBufferingEnd();      
            break;        
        case IjkMediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:  
        	Logger.error(tag, "Bad interleaving of media file, audio/video are not well-formed, extra is " + code);
            break;        
        case IjkMediaPlayer.MEDIA_INFO_NOT_SEEKABLE: 
        	Logger.error(tag, "The stream cannot be seeked, extra is " + code);
            break;        
        case IjkMediaPlayer.MEDIA_INFO_METADATA_UPDATE: 
        	Logger.warn(tag, "A new set of metadata is available, extra is " + code);
            break;        
        default:
        	Logger.info(tag, "Unknown info code: " + what + ", extra is " + code);
            break;
	}
    // Returning true marks every info event as handled.
    return true;  
	}

	@Override
	public void onPrepared(IMediaPlayer mp) 
	{
		Logger.debug(tag, "onPrepared"+" ,isPrepared:"+prepared);
		// prepared is set before the stored seek runs, so seekTo sends it to the engine instead of
		// storing it again.
		prepared = true;
		stopped = false;
		duration = (int)mp.getDuration();
		
		// Only positive stored positions are applied; 0 means no seek is pending.
		if (seekWhenPrepared > 0)
		{
			seekTo(seekWhenPrepared);
			seekWhenPrepared = 0;
		}
		if(callback != null)
		{
			callback.onPrepared();
		}
	}

	@Override
	public void onVideoSizeChanged(IMediaPlayer mp, int width, int height,
			int sar_num, int sar_den)
	{
		// The reported size replaces the cached values before the callback is notified.
		videoWidth = width;
		videoHeight = height;
		if(callback != null)
			callback.onVideoSizeChanged();

	}
}
