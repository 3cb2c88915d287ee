/*
 * Asks the update server over HTTP GET for a newer build of a component and reads the download URI
 * from the XML reply, plus a version code for the library query. Both lookups sign their parameter
 * string with HttpUtils.sign, send it to serverUrl and walk the reply with a pull parser. A result
 * is kept only when the response element has rc equal to "0". Otherwise null is returned, as it is
 * for empty input, no response or a parse error. The response entity is released in a finally
 * block.
 */
package com.jalvebex.chushou.api;

import android.app.Activity;

import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.util.HttpUtils;
import com.jalvebex.chushou.util.Logger;

import java.io.File;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class UpdateManager
{
	private static UpdateManager instance = null;
	/**
	 * Ends with "?" so lookups append their parameters directly; setServerHost swaps only the host
	 * part and keeps this path.
	 */
	public static String serverUrl = "http://update-server.example:8300/osm-common/osmcommon?";

	private String versionName = null;
	private String apkSource = null;

	private boolean checked = false;

	private String downloadUrl = null;
	private Activity activity = null;
	private File apkFile = null;
	private String apkPath = null;

	private boolean downloading = false;
	private Thread downloadThread = null;

	public static void setServerHost(String server)
	{
		if (server != null)
			serverUrl = "http://" + server + "/osm-common/osmcommon?";
	}

	public static UpdateInfo getFuncSoUpdateInfo(String vers)
	{
		Logger.info("UpdateManager", "getFuncSoNetVersion");
		UpdateInfo update = null;
		if (vers != null && !vers.isEmpty()) {
			String params = "method=common.getUpdateVersionInfoType" + "&osType=1"
					+ "&app_name=com.jalvebex.funcso" + "&app_version=" + vers + "&appkey=YOUR_APP_KEY"
					+ "&token=YOUR_TOKEN" + "&apkSource=" + CommonUtils.loadCode(null);
			// The signature covers only params, so appsig is added after signing and the server
			// URL plays no part in it.
			String url = serverUrl + params + "&appsig=" + HttpUtils.sign(params);
			// 只记录服务器地址，不记录带token的参数
			Logger.info("HttpManage", serverUrl + "");
			HttpResponse response = HttpUtils.execGet(url);
			if (response != null) {
				Logger.info("UpdateManager", "response not null");
				HttpEntity entity = response.getEntity();
				try {
					InputStream inputStream = entity.getContent();

					XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
					XmlPullParser parser = pullFactory.newPullParser();
					parser.setInput(inputStream, "UTF-8");
					int eventType = parser.getEventType();
					String rc = null;
					String name = null;
					// Created before parsing; a tag missing from the reply leaves its field null.
					update = new UpdateInfo();

					while (eventType != XmlPullParser.END_DOCUMENT) {
						name = parser.getName();
						switch (eventType) {
						case XmlPullParser.START_TAG:
							if (name.equals("response")) {
								// Without an rc attribute getAttributeValue returns null, so
								// toString throws and the catch returns null for the whole lookup.
								rc = parser.getAttributeValue(null, "rc").toString();
							}
							else if (name.equals("uri")) {
								update.uri = parser.nextText();
							}
							else if (name.equals("apk_versionCode")) {
								update.versionCode = parser.nextText();
							}
							break;

						default:
							break;
						}
						eventType = parser.next();
					}
					// A reply with no response element leaves rc null and discards the filled-in
					// object.
					if (rc != null && rc.equals("0")) {

					}
					else {

						update = null;
					}
				} catch (Exception e) {
					e.printStackTrace();

					return null;
				} finally {
					releaseEntity(entity);
				}

			}

		}
		else {
			update = null;
			Logger.error("UpdateManager", "version" + vers);
		}
		return update;
	}
	/**
	 * Same request as above, without osType and with another method name; returns only the uri
	 * text, or null for an empty name or version or the same failures.
	 */
	public static String getNetVersion(String name, String version)
	{
		Logger.info("UpdateManager", "getNetVersion");
		String uri = null;
		if (name != null && !name.isEmpty() && version != null && !version.isEmpty()) {
			String params = "method=common.getUpdateVersionInfo" + "&app_name=" + name + "&app_version="
					+ version + "&appkey=YOUR_APP_KEY" +
					"&token=YOUR_TOKEN" + "&apkSource=" + CommonUtils.loadCode(null);
			String url = serverUrl + params + "&appsig=" + HttpUtils.sign(params);
			// 只记录服务器地址，不记录带token的参数
			Logger.info("HttpManage", serverUrl + "");
			HttpResponse response = HttpUtils.execGet(url);
			if (response != null) {
				Logger.info("UpdateManager", "response not null");
				HttpEntity entity = response.getEntity();
				try {
					InputStream inputStream = entity.getContent();

					XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
					XmlPullParser parser = pullFactory.newPullParser();
					parser.setInput(inputStream, "UTF-8");
					int eventType = parser.getEventType();
					String rc = null;
					String tagName = null;

					while (eventType != XmlPullParser.END_DOCUMENT) {
						tagName = parser.getName();
						switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							if (tagName.equals("response")) {
								rc = parser.getAttributeValue(null, "rc").toString();
							}
							else if (tagName.equals("uri")) {
								uri = parser.nextText();
							}
							break;

						default:
							break;
						}
						eventType = parser.next();
					}
					if (rc == null || !rc.equals("0")) {
						uri = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
					uri = null;
					return null;
				} finally {
					releaseEntity(entity);
				}

			}

		}
		else {
			Logger.debug("UpdateManager", "name" + name + "version" + version);
		}
		return uri;
	}

	/**
	 * consumeContent marks the body as no longer needed so its stream is released; failures are
	 * only printed so they do not replace the caller's return value.
	 */
	private static void releaseEntity(HttpEntity entity)
	{
		if (entity == null)
			return;
		try {
			entity.consumeContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static class UpdateInfo
	{
		public String uri;
		public String versionCode;

	}
}
