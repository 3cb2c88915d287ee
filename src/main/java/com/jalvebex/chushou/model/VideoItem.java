package com.jalvebex.chushou.model;

/** 视频条目 */
public class VideoItem {
	public String id = null;/**<视频Id*/

	public void release() {
		id = null;
	}
}
