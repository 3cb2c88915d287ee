package com.jalvebex.chushou.player;

/**
 * 播放器事件回调(BasePlayer.setCallback)
 */
public interface PlayerCallback
{
	void onPrepared();

	void onPlay();

	void onPause();

	void onStop();

	void onCompletion();

	/** what: 500 播放出错, 504 不支持的视频 */
	void onError(int what);

	void onBufferingStart();

	void onBufferingEnd();

	void onBufferingUpdate(int percent);

	void onVideoSizeChanged();
}
