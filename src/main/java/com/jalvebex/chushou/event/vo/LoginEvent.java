package com.jalvebex.chushou.event.vo;

import android.app.Activity;

/** 退出登录, 回到登录页 */
public class LoginEvent {
	public Activity activity;

	public LoginEvent(Activity activity) {
		this.activity = activity;
	}
}
