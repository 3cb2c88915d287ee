// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IjkMediaPlayer (the player library and its native
// parts are not served). It hands playback on to Android's MediaPlayer; the engine options are kept
// by name, and "start on prepared" is applied.
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import tv.danmaku.ijk.media.player.option.AvFourCC;
import tv.danmaku.ijk.media.player.option.format.AvFormatOption_HttpDetectRangeSupport;

public final class IjkMediaPlayer implements IMediaPlayer {
	public final Map<String, String> options = new LinkedHashMap<>();
	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private boolean autoPlayOnPrepared = true;

	public static void loadLibrariesOnce(IjkLibLoader libLoader) {
		// playback goes through Android's MediaPlayer, so there is no native library to load
	}

	public void setAvOption(AvFormatOption_HttpDetectRangeSupport option) {
		options.put(option.getName(), option.getValue());
	}

	public void setOverlayFormat(AvFourCC format) {
		options.put("overlay-format", format.name());
	}

	public void setAvCodecOption(String name, String value) {
		options.put(name, value);
	}

	public void setFrameDrop(int frameDrop) {
		options.put("framedrop", String.valueOf(frameDrop));
	}

	public void setMediaCodecEnabled(boolean enabled) {
		options.put("mediacodec", enabled ? "1" : "0");
	}

	public void setAutoPlayOnPrepared(boolean enabled) {
		autoPlayOnPrepared = enabled;
		options.put("start-on-prepared", enabled ? "1" : "0");
	}

	@Override
	public void setDisplay(SurfaceHolder sh) {
		mediaPlayer.setDisplay(sh);
	}

	@Override
	public void setSurface(Surface surface) {
		mediaPlayer.setSurface(surface);
	}

	@Override
	public void setDataSource(String path) throws IOException {
		mediaPlayer.setDataSource(path);
	}

	@Override
	public void prepareAsync() {
		mediaPlayer.prepareAsync();
	}

	@Override
	public void start() {
		mediaPlayer.start();
	}

	@Override
	public void stop() {
		mediaPlayer.stop();
	}

	@Override
	public void pause() {
		mediaPlayer.pause();
	}

	@Override
	public void setScreenOnWhilePlaying(boolean screenOn) {
		mediaPlayer.setScreenOnWhilePlaying(screenOn);
	}

	@Override
	public int getVideoWidth() {
		return mediaPlayer.getVideoWidth();
	}

	@Override
	public int getVideoHeight() {
		return mediaPlayer.getVideoHeight();
	}

	@Override
	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	@Override
	public void seekTo(long msec) {
		mediaPlayer.seekTo((int) msec);
	}

	@Override
	public long getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	@Override
	public long getDuration() {
		return mediaPlayer.getDuration();
	}

	@Override
	public void release() {
		mediaPlayer.release();
	}

	@Override
	public void reset() {
		mediaPlayer.reset();
	}

	@Override
	public void setOnPreparedListener(final OnPreparedListener listener) {
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (listener != null) {
					listener.onPrepared(IjkMediaPlayer.this);
				}
				if (autoPlayOnPrepared) {
					mp.start();
				}
			}
		});
	}

	@Override
	public void setOnCompletionListener(final OnCompletionListener listener) {
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				listener.onCompletion(IjkMediaPlayer.this);
			}
		});
	}

	@Override
	public void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {
		mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				listener.onBufferingUpdate(IjkMediaPlayer.this, percent);
			}
		});
	}

	@Override
	public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener listener) {
		mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				listener.onVideoSizeChanged(IjkMediaPlayer.this, width, height, 1, 1);
			}
		});
	}

	@Override
	public void setOnErrorListener(final OnErrorListener listener) {
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return listener.onError(IjkMediaPlayer.this, what, extra);
			}
		});
	}

	@Override
	public void setOnInfoListener(final OnInfoListener listener) {
		mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				return listener.onInfo(IjkMediaPlayer.this, what, extra);
			}
		});
	}
}
