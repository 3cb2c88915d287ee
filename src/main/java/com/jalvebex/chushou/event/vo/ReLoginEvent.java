package com.jalvebex.chushou.event.vo;

import android.content.Context;

/** 登录失效(401), 重新登录 */
public class ReLoginEvent {
	public Context context;

	public ReLoginEvent(Context context) {
		this.context = context;
	}
}
