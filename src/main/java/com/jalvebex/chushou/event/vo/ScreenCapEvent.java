package com.jalvebex.chushou.event.vo;

/** 截屏结果 */
public class ScreenCapEvent {
	public String mPath;
	public boolean mScreenCapSuccess;
}
