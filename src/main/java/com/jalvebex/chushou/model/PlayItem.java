package com.jalvebex.chushou.model;

/** 播放源 */
public class PlayItem {
	public String protocol = null;/**<协议*/
	public String label = null;/**<名称*/
	public String sdUrl = null;/**<标清*/
	public String hdUrl = null;/**<高清*/
	public String shdUrl = null;/**<超清*/
	public String selectedUrl = null;/**<当前选中*/
}
