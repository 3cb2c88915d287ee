// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IMediaPlayer (the player library is not served):
// the members player/IjkPlayer calls, with Android MediaPlayer's codes.
package tv.danmaku.ijk.media.player;

import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;

public interface IMediaPlayer {
	int MEDIA_INFO_UNKNOWN = 1;
	int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;
	int MEDIA_INFO_BUFFERING_START = 701;
	int MEDIA_INFO_BUFFERING_END = 702;
	int MEDIA_INFO_BAD_INTERLEAVING = 800;
	int MEDIA_INFO_NOT_SEEKABLE = 801;
	int MEDIA_INFO_METADATA_UPDATE = 802;

	int MEDIA_ERROR_UNKNOWN = 1;
	int MEDIA_ERROR_SERVER_DIED = 100;
	int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;
	int MEDIA_ERROR_UNSUPPORTED = -1010;

	void setDisplay(SurfaceHolder sh);

	void setSurface(Surface surface);

	void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

	void prepareAsync() throws IllegalStateException;

	void start() throws IllegalStateException;

	void stop() throws IllegalStateException;

	void pause() throws IllegalStateException;

	void setScreenOnWhilePlaying(boolean screenOn);

	int getVideoWidth();

	int getVideoHeight();

	boolean isPlaying();

	void seekTo(long msec) throws IllegalStateException;

	long getCurrentPosition();

	long getDuration();

	void release();

	void reset();

	void setOnPreparedListener(OnPreparedListener listener);

	void setOnCompletionListener(OnCompletionListener listener);

	void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

	void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

	void setOnErrorListener(OnErrorListener listener);

	void setOnInfoListener(OnInfoListener listener);

	interface OnPreparedListener {
		void onPrepared(IMediaPlayer mp);
	}

	interface OnCompletionListener {
		void onCompletion(IMediaPlayer mp);
	}

	interface OnBufferingUpdateListener {
		void onBufferingUpdate(IMediaPlayer mp, int percent);
	}

	interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den);
	}

	interface OnErrorListener {
		boolean onError(IMediaPlayer mp, int what, int extra);
	}

	interface OnInfoListener {
		boolean onInfo(IMediaPlayer mp, int what, int extra);
	}
}
