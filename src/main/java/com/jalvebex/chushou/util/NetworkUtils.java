package com.jalvebex.chushou.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.util.Locale;

import com.http.async.RequestParams;
import com.jalvebex.chushou.lu.ChuShouRecApp;

public class NetworkUtils {
	/**
	 * @return  type of the active network (0 mobile, 1 wifi, ...), -1 if there is none
	 */
	public static int getNetworkType() {
		ConnectivityManager cm =
				(ConnectivityManager) ChuShouRecApp.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		int ret = -1;
		if (cm != null) {
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (activeNetwork != null) {
				ret = activeNetwork.getType();
			}
		}
		return ret;
	}
	
	/**
	 * True only when the active network is CONNECTED; a connecting or absent network counts as not
	 * connected.
	 */
	public static boolean isNetworkConnected() {
		ConnectivityManager cm =
				(ConnectivityManager) ChuShouRecApp.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
		}
		return false;
	}
	
	public static String appendCommonParams(String url) {
		StringBuilder buf = new StringBuilder(url);
		// Only URLs whose host is one of these get the extra parameters; others come back
		// unchanged.
		if (url != null && isOwnHost(url)) {
			RequestParams rp = new RequestParams();
			rp.put("_appkey", "YOUR_APP_KEY");
			String token = AppPreferences.getInstance().getToken();
			// Added only when a token is stored.
			if (token != null) {
				rp.put("token", token);
			}
			// A URL that already has a query string gets "&" before the parameters, otherwise "?".
			if (url.toString().contains("?")) {
				buf.append("&").append(rp.toEncodedString());
			} else {
				buf.append("?").append(rp.toEncodedString());
			}
		}
		return buf.toString();
	}

	private static boolean isOwnHost(String url) {
		String host = Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase(Locale.US);
		return host.equals("streaming.example") || host.endsWith(".streaming.example")
				|| host.equals("203.0.113.10") || host.matches("192\\.168\\.\\d{1,3}\\.\\d{1,3}");
	}
}
