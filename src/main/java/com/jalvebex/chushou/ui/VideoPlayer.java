package com.jalvebex.chushou.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import com.http.async.ResponseData;
import com.http.async.ResponseHandler;
import com.jalvebex.chushou.api.ChuShouApi;
import com.jalvebex.chushou.api.SocialApi;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.PlayItem;
import com.jalvebex.chushou.model.Result;
import com.jalvebex.chushou.model.VideoDetail;
import com.jalvebex.chushou.parser.PatchManager;
import com.jalvebex.chushou.player.BasePlayer;
import com.jalvebex.chushou.player.PlayEngineManager;
import com.jalvebex.chushou.ui.base.TrackedFragmentActivity;
import com.jalvebex.chushou.ui.fragment.GameVideoFragment;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.util.Logger;
import com.jalvebex.chushou.util.PlayerViewHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频播放页: chushou://chushou.tv/play?roomId=<videoId>&protocols=2,1
 * 取视频详情和播放地址(补丁解析器), 交给GameVideoFragment播放并显示评论.
 */
public class VideoPlayer extends TrackedFragmentActivity
{
	/** 播放页的屏幕亮度, 默认跟随系统 */
	public float brightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
	private String videoId = null;
	private String protocols = null;/**<可播放的协议, 按优先顺序*/
	private BasePlayer player = null;
	private PlayerViewHelper playerViewHelper = null;
	private GameVideoFragment fragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_player);
		Uri uri = getIntent().getData();
		videoId = uri.getQueryParameter("roomId");
		protocols = uri.getQueryParameter("protocols");
		playerViewHelper = new PlayerViewHelper();
		player = PlayEngineManager.getInstance(this).getPlayer();
		player.setView(getWindow().getDecorView());
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.video_player_layout, new GameVideoFragment()).commitNow();
		}
		fragment = (GameVideoFragment) getSupportFragmentManager().findFragmentById(R.id.video_player_layout);
		loadVideo();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		PlayEngineManager.destroy();
	}

	public BasePlayer getPlayer()
	{
		return player;
	}

	public PlayerViewHelper getPlayerViewHelper()
	{
		return playerViewHelper;
	}

	/** play为true时继续播放; 为false时(播完重播)由调用方重新开始 */
	public void updatePlayer(boolean play, Object extra)
	{
		if (play) {
			player.play();
		}
	}

	private void loadVideo()
	{
		ChuShouApi.getInstance().getGameVideo(videoId, new ResponseHandler() {
			@Override
			public void onSuccess(ResponseData data) {
				if (isFinishing()) {
					return;
				}
				try {
					JSONObject json = new JSONObject(data.getText());
					if (json.optInt("code", -1) == 0) {
						playerViewHelper.setOverlay(new VideoDetail(json));
					}
				} catch (JSONException e) {
					Logger.error("VideoPlayer", e.toString());
				}
				// 没有详情时由fragment显示出错
				fragment.onDataLoaded();
			}

			@Override
			public void onFailure(ResponseData data) {
				if (!isFinishing()) {
					fragment.onDataLoaded();
				}
			}
		});
		PatchManager.getInstance().getVideoPlayUrl2(videoId, new PatchManager.PlayUrlCallback() {
			@Override
			public void onResult(final Result result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onPlayList(result);
					}
				});
			}
		});
	}

	/** 取协议最靠前的播放源, 默认播放其最低的清晰度 */
	@SuppressWarnings("unchecked")
	private void onPlayList(Result result)
	{
		if (isFinishing()) {
			return;
		}
		ArrayList<PlayItem> items = (ArrayList<PlayItem>) result.payload;
		PlayItem item = null;
		for (String protocol : protocols.split(",")) {
			for (int i = 0; item == null && result.code == 0 && items != null && i < items.size(); i++) {
				if (protocol.equals(items.get(i).protocol)) {
					item = items.get(i);
				}
			}
		}
		if (item == null) {
			fragment.onVideoUnavailable(result.message);
			return;
		}
		item.selectedUrl = !CommonUtils.isEmptyOrNull(item.sdUrl) ? item.sdUrl
				: (!CommonUtils.isEmptyOrNull(item.hdUrl) ? item.hdUrl : item.shdUrl);
		playerViewHelper.items = items;
		fragment.applyPlayItem(item);
		SocialApi.getInstance().markVideoPlayed(videoId, null);
	}
}
