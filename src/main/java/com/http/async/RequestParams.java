/*
 * Collects string parameters and named file streams for a request and turns them into either a
 * URL-encoded string or a multipart body. Plain values go into params and files into fileParts.
 * hasFiles decides which form RequestClient uses, and buildEntity builds the multipart body once
 * and caches it for later calls.
 */
package com.http.async;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class RequestParams implements Serializable {

	/** 参数编码方式，默认为UTF8 */
	protected String charset = HTTP.UTF_8;

	/** 普通请求参数 */
	protected ConcurrentMap<String, String> params = new ConcurrentHashMap<String, String>();

	/** 上传的文件流参数 */
	protected ConcurrentMap<String, FilePart> fileParts = new ConcurrentHashMap<String, FilePart>();

	/** 缓存的HTTP_ENTITY实体 */
	private MultipartBody cachedEntity = null;

	private static class FilePart {
		/** 文件名 */
		public String fileName;
		/** 内容类型 */
		public String contentType;
		/** 文件流参数内容 */
		public InputStream stream;

		/**
		 * Falls back to the literal name nofilename when none was set.
		 */
		public String getFileName() {
			return (fileName != null ? fileName : "nofilename");
		}
	}

	/**
	 * 添加参数
	 * 
	 * @param key
	 * @param value
	 */
	public void put(String key, String value) {
		if (key != null && value != null) {
			params.put(key, value);
		}
	}

	/**
	 * 添加参数
	 * 
	 * @param key
	 * @param object
	 */
	public void put(String key, Object object) {
		// object must not be null, since its toString is called directly.
		put(key, object.toString());
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (result.length() > 0) {
				result.append("&");
			}
			result.append(entry.getKey());
			result.append("=");
			result.append(entry.getValue());
		}
		for (Map.Entry<String, FilePart> entry : fileParts.entrySet()) {
			if (result.length() > 0) {
				result.append("&");
			}
			result.append(entry.getKey());
			result.append("=");
			// Files appear only as key=FILE, and this text is not URL-encoded.
			result.append("FILE");
		}
		return result.toString();
	}

	public ConcurrentMap<String, String> getParams() {
		return params;
	}

	/**
	 * 将params集合转换成BasicNameValuePair集合形式的数据
	 * 
	 * @return
	 */
	protected List<BasicNameValuePair> toNameValuePairs() {
		List<BasicNameValuePair> nameValuePairs = new LinkedList<BasicNameValuePair>();

		// content参数
		for (Map.Entry<String, String> entry : params.entrySet()) {
			nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry
					.getValue()));
		}

		return nameValuePairs;
	}

	/**
	 * 将params参数集合转换成GET方式中的字符串形式
	 * 
	 * @return
	 */
	public String toEncodedString() {
		// Form-encodes only the plain params in the set charset, so {q: "a b"} becomes q=a+b; file
		// parts are left out.
		return URLEncodedUtils.format(toNameValuePairs(), charset);
	}

	/**
	 * 是否包含上传文件
	 * 
	 * @return
	 */
	protected boolean hasFiles() {
		return !fileParts.isEmpty();
	}

	/**
	 * 生成上传文件时的HTTP_ENTITY实体内容
	 * 
	 * @return
	 * @throws IOException
	 */
	protected MultipartBody buildEntity() throws IOException {
		MultipartBody entity = null;

		if (!fileParts.isEmpty()) {
			// The cache makes repeated calls return the same body and boundary. This matters
			// because addFilePart closes each file stream after reading it. Without files the
			// method returns null.
			if (cachedEntity != null) {
				entity = cachedEntity;
			} else {
				entity = new MultipartBody();

				for (ConcurrentMap.Entry<String, String> entry : params
						.entrySet()) {
					entity.addPart(entry.getKey(), entry.getValue());
				}

				// Add dataparts
				int lastPos = fileParts.entrySet().size() - 1;
				// lastPos is the index of the final file entry, for example 1 for two files. That
				// part is written without a trailing boundary, so the closing boundary added later
				// ends the body.
				int pos = 0;
				for (ConcurrentMap.Entry<String, FilePart> entry : fileParts
						.entrySet()) {
					FilePart dataPart = entry.getValue();

					// Parts without a stream are skipped, yet pos still advances below.
					if (dataPart.stream != null) {
						final boolean isLast = (pos == lastPos);
						if (dataPart.contentType != null) {
							entity.addFilePart(entry.getKey(),
									dataPart.getFileName(), dataPart.stream,
									dataPart.contentType, isLast);
						} else {
							entity.addFilePart(entry.getKey(),
									dataPart.getFileName(), dataPart.stream,
									isLast);
						}
					}

					pos++;
				}

				cachedEntity = entity;
			}
		}

		return entity;
	}
}
