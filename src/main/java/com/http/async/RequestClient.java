/*
 * Runs each GET or POST request on a thread of its own and reports its progress as messages to a
 * caller-supplied ResponseHandler. sendRequest fills in empty headers and params, assigns a
 * request id, and builds a local RequestTask. That task is both the Runnable for the thread and an
 * Android Handler, registered by weak reference in the handlers map under that id. The task
 * encodes params into the URL or body, opens an HttpURLConnection, records request and response
 * details into a ResponseData, and sends START, RETRY, SUCCESS, FAILURE or FINISH through
 * sendState. A FINISH message delivered to the task sets its cancelled flag, which execute checks
 * between steps and which the copy loops check on every chunk.
 */
package com.http.async;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpStatus;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;

/***
 * 异步HTTP请求客户端
 * 
 */
public class RequestClient {

	/** 请求ID计数 */
	private int requestCount = 0;
	/** HTTP请求响应Handler集合 */
	protected ConcurrentHashMap<Integer, WeakReference<Handler>> handlers;
	/** 全局请求客户端配置信息 */
	private final ClientSettings settings;

	/**
	 * HTTP请求的方法
	 *
	 */
	public enum HttpMethod {
		GET, POST
	}

	/**
	 * 构造函数
	 */
	public RequestClient() {
		handlers = new ConcurrentHashMap<Integer, WeakReference<Handler>>();

		settings = new ClientSettings();
	}

	/**
	 * 发送GET请求
	 * 
	 * @param url
	 * @param responseHandler
	 * @return
	 */
	public int get(String url, ResponseHandler responseHandler) {
		return sendRequest(HttpMethod.GET, url, null, null, responseHandler);
	}

	/**
	 * 发送GET请求
	 * 
	 * @param url
	 * @param params
	 * @param responseHandler
	 * @return
	 */
	public int get(String url, RequestParams params,
			ResponseHandler responseHandler) {
		return sendRequest(HttpMethod.GET, url, null, params, responseHandler);
	}

	/**
	 * 发送POST请求
	 * 
	 * @param url
	 * @param params
	 * @param responseHandler
	 * @return
	 */
	public int post(String url, RequestParams params,
			ResponseHandler responseHandler) {
		return sendRequest(HttpMethod.POST, url, null, params, responseHandler);
	}

	/**
	 * 发送请求
	 * 
	 * @param httpMethod
	 * @param url
	 * @param headers
	 * @param params
	 * @param responseHandler
	 * @return
	 */
	protected int sendRequest(final HttpMethod httpMethod, String url,
			Headers headers, RequestParams params,
			ResponseHandler responseHandler) {
		// 设置参数默认值
		if (headers == null) {
			headers = new Headers();
		}

		if (params == null) {
			params = new RequestParams();
		}

		// This must be set before the task can send any message, because
		// ResponseHandler.handleMessage reads client.handlers. A null responseHandler throws
		// NullPointerException here, before any id is taken.
		responseHandler.client = this;

		// 创建异步请求Task
		final int requestId = nextRequestId();

		// Declared inside sendRequest so it can read requestId and settings. As a Handler it is
		// constructed on the calling thread, which therefore needs a Looper, and its handleMessage
		// runs there, not on the request thread.
		class RequestTask extends Handler implements Runnable {
			private final HttpMethod method;
			private String url, currentUrl;
			private final Headers headers;
			private final RequestParams params;
			private final ResponseHandler responseHandler;
			private ResponseData responseData;
			/**
			 * Volatile because handleMessage writes it on the Handler's thread while the request
			 * thread reads it.
			 */
			private volatile boolean cancelled = false;
			private int retryCount = 0;

			protected RequestTask(HttpMethod method, String url,
					Headers headers, RequestParams params,
					ResponseHandler responseHandler) {
				this.method = method;
				this.url = url;
				this.headers = headers;
				this.params = params;
				this.responseHandler = responseHandler;
			}

			@Override
			public void run() {
				execute();
			}

			private void execute() {
				// Reset from the original url on every attempt, so a retry does not append the
				// query string a second time; each attempt also gets a fresh ResponseData.
				currentUrl = url;
				responseData = new ResponseData(requestId, method, currentUrl);
				HttpURLConnection urlConnection = null;

				try {
					// Only plain params go into the query. For example, {q: "a b"} appends ?q=a+b
					// to the URL, and with no params the URL stays as given.
					if (method == HttpMethod.GET && !params.getParams().isEmpty()) {
						currentUrl += ("?" + params.toEncodedString());
						responseData.url = currentUrl;
					}

					// 设置传输编码类型
					if (method == HttpMethod.POST) {
						headers.add("Accept-Charset", settings.charset);

						// With files the body is multipart. buildEntity caches its result, so the
						// body sized here is the same one streamed further down.
						if (params.hasFiles()) {
							// 使用分部功能上传文件
							final MultipartBody entity = params.buildEntity();

							headers.add("Content-Type", entity.getContentType());
							// getContentLength also writes the closing boundary, so it must run
							// before the later buildEntity call takes the body stream.
							headers.add("Content-Length",
									Long.toString(entity.getContentLength()));
						} else {
							// 普通参数
							headers.add("Content-Type",
									"application/x-www-form-urlencoded;charset="
											+ settings.charset);
						}
					}

					// 结束该响应
					if (cancelled) {
						sendFinish();
						return;
					}

					urlConnection = (HttpURLConnection) new URL(currentUrl)
							.openConnection();

					sendStart();

					// 设置请求方法
					if (method == HttpMethod.GET) {
						urlConnection.setRequestMethod("GET");
					} else if (method == HttpMethod.POST) {
						urlConnection.setRequestMethod("POST");
						urlConnection.setDoOutput(true);
						urlConnection.setDoInput(true);
						urlConnection.setUseCaches(false);
					}

					urlConnection.setAllowUserInteraction(false);
					// Timeouts come from ClientSettings in milliseconds: 10000 for reads and 5000
					// for connecting.
					urlConnection.setReadTimeout(settings.readTimeout);
					urlConnection.setConnectTimeout(settings.connectTimeout);

					// 写入Header(头)
					Iterator<Map.Entry<String, List<String>>> it = headers
							.getAll().entrySet().iterator();
					// getAll returns a snapshot, and each value under a name is added as its own
					// request property instead of replacing the previous one.
					while (it.hasNext()) {
						Map.Entry<String, List<String>> entry = it.next();
						int i = 0, len = entry.getValue().size();
						while (i < len) {
							urlConnection.addRequestProperty(entry.getKey(),
									entry.getValue().get(i));
							i++;
						}
					}

					// 各种检查
					if (cancelled) {
						try {
							urlConnection.disconnect();
						} catch (Exception e) {
						}

						sendFinish();
						return;
					}

					// 记录请求头
					responseData.requestHeaders = urlConnection
							.getRequestProperties();

					if (method == HttpMethod.POST) {

						InputStream istream;

						if (params.hasFiles()) {
							istream = params.buildEntity().getContentStream();
						} else {
							istream = new ByteArrayInputStream(params
									.toEncodedString().getBytes());
						}

						// Obtaining the output stream connects and sends the headers. writeBody
						// then copies the body and closes the streams.
						writeBody(urlConnection.getOutputStream(), istream);
					} else {
						urlConnection.connect();
					}

					// 各种检查
					if (cancelled) {
						try {
							urlConnection.disconnect();
						} catch (Exception e) {
						}

						sendFinish();
						return;
					}

					// 记录响应数据
					responseData.contentEncoding = urlConnection
							.getContentEncoding();
					responseData.contentLength = urlConnection
							.getContentLength();
					responseData.contentType = urlConnection.getContentType();
					responseData.date = urlConnection.getDate();
					responseData.expires = urlConnection.getExpiration();
					responseData.headers = urlConnection.getHeaderFields();
					responseData.ifModifiedSince = urlConnection
							.getIfModifiedSince();
					responseData.lastModified = urlConnection.getLastModified();
					responseData.statusCode = urlConnection.getResponseCode();
					responseData.responseMessage = urlConnection
							.getResponseMessage();

					// 获取返回内容
					if (urlConnection.getResponseCode() < HttpStatus.SC_BAD_REQUEST) {
						// A status below 400, such as 200, counts as success. A status such as 404
						// or 500 takes the else branch and reads getErrorStream instead.
						responseData.body = readBytes(urlConnection
								.getInputStream());

						// If the task was cancelled while reading, the body may be partial, and
						// FINISH is sent in place of SUCCESS.
						if (cancelled) {
							sendFinish();
						} else {
							sendSuccess();
						}
					} else {
						responseData.body = readBytes(urlConnection
								.getErrorStream());

						// A server-side failure gets an Exception carrying the status message, so
						// onFailure finds error set in both failure paths.
						responseData.error = new Exception(
								responseData.responseMessage);

						sendFailure();
					}
				} catch (Exception e) {
					// Any exception is retried by calling execute again on this same thread until
					// retryCount reaches maxRetries. With maxRetries 0, as ClientSettings sets it,
					// the first exception goes straight to FAILURE. This attempt's finally block
					// still disconnects after the retry returns.
					if (retryCount < settings.maxRetries) {
						retryCount++;

						sendRetry();

						execute();
					} else {
						responseData.setText(e.getMessage());
						responseData.error = e;

						sendFailure();
					}
				} finally {
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
			}

			/**
			 * Copies in 8192-byte chunks until end of stream or cancellation, so a cancelled read
			 * returns only the bytes received so far; errors on close are ignored.
			 */
			private byte[] readBytes(InputStream is) throws IOException {
				BufferedInputStream istream = new BufferedInputStream(is);
				ByteArrayBuffer buffer = new ByteArrayBuffer(50);
				byte[] buff = new byte[8192];

				while (!cancelled) {
					int count = istream.read(buff);
					if (count == -1) {
						break;
					}
					buffer.append(buff, 0, count);
				}

				try {
					istream.close();
				} catch (IOException e) {
				}

				try {
					is.close();
				} catch (IOException e) {
				}

				return buffer.toByteArray();
			}

			private void writeBody(OutputStream ostream, InputStream is)
					throws IOException {
				BufferedInputStream istream = new BufferedInputStream(is);
				byte[] buff = new byte[8192];

				// Read stream
				int count;
				while (!cancelled) {
					count = istream.read(buff);
					if (count == -1) {
						break;
					}
					ostream.write(buff, 0, count);
				}

				if (!cancelled) {
					ostream.flush();
				}

				try {
					ostream.close();
				} catch (IOException e) {
				}

				try {
					istream.close();
				} catch (IOException e) {
				}

				try {
					is.close();
				} catch (IOException e) {
				}
			}

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == ResponseHandler.FINISH) {
					cancelled = true;
				}
			}

			private void sendSuccess() {
				sendState(ResponseHandler.SUCCESS);
			}

			private void sendFailure() {
				sendState(ResponseHandler.FAILURE);
			}

			private void sendFinish() {
				sendState(ResponseHandler.FINISH);
			}

			private void sendStart() {
				sendState(ResponseHandler.START);
			}

			private void sendRetry() {
				sendState(ResponseHandler.RETRY);
			}

			private void sendState(int state) {
				// Each state carries the request id in arg1 and the current ResponseData in obj;
				// ResponseHandler reads both on its own thread.
				Message message = responseHandler.obtainMessage();

				message.what = state;
				message.arg1 = requestId;
				message.obj = responseData;

				responseHandler.sendMessage(message);
			}
		}

		RequestTask task = new RequestTask(httpMethod, url, headers, params,
				responseHandler);

		// Registered before the thread starts, so the entry exists by the time ResponseHandler
		// tries to remove it for this id.
		handlers.put(requestId, new WeakReference<Handler>(task));

		Thread thread = new Thread(task);

		thread.start();

		return requestId;
	}

	/**
	 * Synchronized so concurrent callers get distinct ids, which start at 0 and rise by one per
	 * request.
	 */
	private synchronized int nextRequestId() {
		return requestCount++;
	}

	private class ClientSettings {
		/** 读取超时时间(每次请求都会有效) */
		public int readTimeout = 10 * 1000;
		/** 连接超时时间(每次请求都会有效) */
		public int connectTimeout = 5 * 1000;
		/** 请求失败重试次数 */
		public int maxRetries = 0;
		/** 编码方式 */
		public String charset = HTTP.UTF_8;
	}
}
