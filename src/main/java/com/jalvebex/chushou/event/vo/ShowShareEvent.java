package com.jalvebex.chushou.event.vo;

import android.content.Context;
import android.view.View;

import cn.sharesdk.onekeyshare.OnekeyShareTheme;

/** 显示分享面板 */
public class ShowShareEvent {
	public Context context;
	public View view;
	public String mType;/**<分享类型*/
	public String mTargetType;/**<分享对象*/
	public String extra;/**<本地图片路径(类型6,7)*/
	public OnekeyShareTheme mTheme;
	public Object data;/**<FROSTED主题的背景View*/

	public ShowShareEvent(Context context, View view) {
		this.context = context;
		this.view = view;
	}
}
