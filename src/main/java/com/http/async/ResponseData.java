/*
 * Carries one request's id, method and URL plus everything recorded about its response, and is
 * passed to the ResponseHandler callbacks. The request thread fills in the public fields before
 * each message is sent.
 */
package com.http.async;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ResponseData implements Serializable {

	public int requestId;
	public String method;
	public String url;
	public int statusCode;
	public String responseMessage;

	// 请求数据
	public Map<String, List<String>> requestHeaders;

	// 返回数据
	public Map<String, List<String>> headers;
	/** 字节数组，所有数据都以此数据为基础 */
	public byte[] body;
	private String text;
	public Throwable error;
	public int contentLength;
	public String contentEncoding;
	public String contentType;
	public long date;
	public long expires;
	public long ifModifiedSince;
	public long lastModified;

	public String getText() {
		// Decodes body once with the platform default charset and caches the result. Text set
		// through setText, such as an exception message, takes precedence over body.
		if (text == null && body != null) {
			text = new String(body);
		}

		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	protected ResponseData() {
	}

	protected ResponseData(int requestId, RequestClient.HttpMethod method, String url) {
		this.requestId = requestId;
		this.method = method.toString();
		this.url = url;
	}
}
