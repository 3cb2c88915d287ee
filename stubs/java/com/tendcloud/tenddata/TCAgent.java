// Stand-in for the TalkingData analytics SDK (com.tendcloud.tenddata.TCAgent), which is not served.
// It keeps the events, global values and page visits in memory and sends nothing.
package com.tendcloud.tenddata;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TCAgent {
	public static final List<String> events = new ArrayList<>();
	public static final Map<String, Object> globalKV = new HashMap<>();
	public static final List<String> pages = new ArrayList<>();

	public static void init(Context context) {
		// nothing to set up: no server is reached
	}

	public static void onEvent(Context context, String eventId, String label) {
		onEvent(context, eventId, label, null);
	}

	public static void onEvent(Context context, String eventId, String label, Map<String, ?> map) {
		events.add(eventId + (label == null ? "" : "/" + label) + (map == null ? "" : " " + map));
	}

	public static void setGlobalKV(String key, Object value) {
		globalKV.put(key, value);
	}

	public static void onPageStart(Context context, String pageName) {
		pages.add("start " + pageName);
	}

	public static void onPageEnd(Context context, String pageName) {
		pages.add("end " + pageName);
	}
}
