/*
 * Stores HTTP header values grouped by name and keeps every value added under a name in insertion
 * order. Adding and reading are synchronized on the instance. getAll hands out a copied,
 * unmodifiable snapshot, so callers can iterate over it while others keep adding.
 */
package com.http.async;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class Headers implements Serializable {

	private final ConcurrentMap<String, List<String>> headers = new ConcurrentHashMap<String, List<String>>();

	/**
	 * 增加一个Header(头信息)
	 * 
	 * @param name
	 * @param value
	 */
	public synchronized void add(String name, String value) {
		// A repeated name appends rather than replaces: adding Accept twice yields a two-element
		// list.
		List<String> vals = headers.get(name);

		if (vals != null) {
			vals.add(value);
		} else {
			vals = new ArrayList<String>();
			vals.add(value);
			headers.put(name, vals);
		}
	}

	/**
	 * 获取所有Headers(头信息)集合
	 * 
	 * @return
	 */
	public synchronized Map<String, List<String>> getAll() {
		final Map<String, List<String>> map = new HashMap<String, List<String>>();

		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			final List<String> values = new ArrayList<String>();

			for (String v : entry.getValue()) {
				values.add(v);
			}

			map.put(entry.getKey(), Collections.unmodifiableList(values));
		}

		return Collections.unmodifiableMap(map);
	}

	/**
	 * 获取所有Headers(头信息)的字符串组合
	 */
	@Override
	public synchronized String toString() {
		StringBuffer sb = new StringBuffer();

		for (Map.Entry<String, List<String>> entry : getAll().entrySet()) {
			for (String str : entry.getValue()) {
				// Each value gets its own line, written as name=value.
				sb.append(entry.getKey() + "=" + str + "\n");
			}
		}

		return sb.toString();
	}
}
