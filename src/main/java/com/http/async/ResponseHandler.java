/*
 * Receives request state messages on the Handler's thread and turns them into onStart, onRetry,
 * onSuccess, onFailure and onFinish callbacks; subclasses must implement success and failure. The
 * message code is in what, the request id in arg1 and the ResponseData in obj. RequestClient sets
 * client before any message is sent.
 */
package com.http.async;

import android.os.Handler;
import android.os.Message;

public abstract class ResponseHandler extends Handler {

	protected static final int SUCCESS = 1;
	protected static final int FAILURE = 2;
	protected static final int FINISH = 3;
	protected static final int RETRY = 4;
	protected static final int START = 5;

	protected RequestClient client;

	private boolean cancelled = false;

	/**
	 * 不再接收结果通知
	 */
	public void cancel() {
		cancelled = true;
		// Dropping all queued messages means callbacks already posted are never delivered, and the
		// flag suppresses any that arrive later.
		removeCallbacksAndMessages(null);
	}

	/**
	 * 请求重试
	 * 
	 * @param responseData
	 */
	public void onRetry(ResponseData responseData) {

	}

	/**
	 * 请求开始
	 * 
	 * @param responseData
	 */
	public void onStart(ResponseData responseData) {

	}

	/**
	 * 请求结束
	 * 
	 * @param responseData
	 */
	public void onFinish(ResponseData responseData) {

	}

	/**
	 * 请求成功
	 * 
	 * @param responseData
	 */
	public abstract void onSuccess(ResponseData responseData);

	/**
	 * 请求失败
	 * 
	 * @param responseData
	 */
	public abstract void onFailure(ResponseData responseData);

	@Override
	public void handleMessage(Message msg) {
		ResponseData data;
		int requestId = msg.arg1;

		switch (msg.what) {
		case SUCCESS:
			// SUCCESS, FAILURE and FINISH end a request, so its task is removed from
			// client.handlers even when callbacks are suppressed. RETRY and START leave it
			// registered.
			if (client.handlers.containsKey(requestId)) {
				client.handlers.remove(requestId);
			}

			if (!cancelled) {
				data = (ResponseData) msg.obj;

				onSuccess(data);
			}

			break;
		case FAILURE:
			if (client.handlers.containsKey(requestId)) {
				client.handlers.remove(requestId);
			}

			if (!cancelled) {
				data = (ResponseData) msg.obj;

				onFailure(data);
			}

			break;
		case FINISH:
			if (client.handlers.containsKey(requestId)) {
				client.handlers.remove(requestId);
			}

			if (!cancelled) {
				data = (ResponseData) msg.obj;

				onFinish(data);
			}

			break;
		case RETRY:
			if (!cancelled) {
				data = (ResponseData) msg.obj;

				onRetry(data);
			}

			break;
		case START:
			if (!cancelled) {
				data = (ResponseData) msg.obj;

				onStart(data);
			}

			break;
		}
	}

}
