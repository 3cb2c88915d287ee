package com.jalvebex.chushou.api;

import com.http.async.ResponseHandler;

/**
 * SocialApi的结果回调
 */
public abstract class ResponseCallback<T> {
	/** 正在进行的请求 */
	protected ResponseHandler httpHandler = null;

	public abstract void onSuccess(T o);

	public abstract void onFailure(int code, String msg);

	public void setHttpHandler(ResponseHandler handler) {
		httpHandler = handler;
	}
}
