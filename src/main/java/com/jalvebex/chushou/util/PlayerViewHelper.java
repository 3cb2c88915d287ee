package com.jalvebex.chushou.util;

import com.jalvebex.chushou.model.ItemCollection;
import com.jalvebex.chushou.model.PlayItem;
import com.jalvebex.chushou.model.VideoDetail;

import java.util.ArrayList;

public class PlayerViewHelper {
	/**
	 * Values set here are the defaults noted on the fields.
	 */
	public PlayerViewHelper() {
		paused = false ;
		controller = null ;
		overlay = null ;
		autoPlay = true ;
		state = 1 ;
		mode = 0 ;
	}
	
	/**
	 * Clears the items list in place, so any other holder of that list sees it emptied. Paused,
	 * current, state and mode are left as they are.
	 */
	public void release() {
		if(items != null) {
			items.clear() ;
			items = null ;
		}
		// After release the getters return null until new values are set.
		if(controller != null) {
			controller.release() ;
			controller = null ;
		}
		if(overlay != null) {
			overlay.reset() ;
			overlay = null ;
		}
	}
	
	public void setPaused(boolean pause) {
		paused = pause ;
	}
	
	public boolean isPaused() {
		return paused ;
	}
	
	public void setController(ItemCollection itemCollection) {
		controller = itemCollection ;
	}
	
	public void setOverlay(VideoDetail videoDetail) {
		overlay = videoDetail ;
	}
	
	/**
	 * 
	 * @return
	 * 		未设置时返回null
	 */
	public ItemCollection getController() {
		return controller ;
	}
	
	/**
	 * 
	 * @return
	 * 		未设置时返回null
	 */
	public VideoDetail getOverlay() {
		return overlay ;
	}
	
	public void setCurrent(PlayItem item) {
		current = item ;
	}
	
	public PlayItem getCurrent() {
		return current ;
	}
	
	/** 当前播放剧集*/
	private PlayItem current ;
	/** 播放源*/
	public ArrayList<PlayItem> items;
	
	@SuppressWarnings("unused")
	private final String tag = "PlayerViewHelper" ;
	/** 播放是否暂停：默认false*/
	private boolean paused ;
	/** 整季集合：默认null*/
	private ItemCollection controller ;
	/** 视频详细页：默认null*/
	private VideoDetail overlay ;
	/** 是否自动连续播放：默认true*/
	private boolean autoPlay ;
	/** 播放状态：默认1*/
	public int state ;
	/** 播放模式：默认0*/
	public int mode ;
}
