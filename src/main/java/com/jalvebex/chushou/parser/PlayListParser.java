/*
 * Turns the resolver's JSON reply into a Result with its code and message and, when code is 0 and
 * data exists, one PlayItem per entry holding only the keys present.
 */
package com.jalvebex.chushou.parser;

import com.jalvebex.chushou.model.PlayItem;
import com.jalvebex.chushou.model.Result;
import com.jalvebex.chushou.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayListParser
{
	public static Result parsePlayList(JSONObject result)
	{
		Logger.debug("Parser_Player", "parseGetPlayList :" + result.toString());
		ArrayList<PlayItem> playList = null;

		// Both defaults remain when code is missing, since getInt throws before either is set.
		int rc = -1;
		String rm = "";
		try {
			rc = result.getInt("code");
			if (result.has("message")) {
				rm = result.getString("message");
			}
			Logger.info("Parser_Player", "rc = " + rc + " msg=" + rm);
			if (rc == 0 && result.has("data")) {
				playList = new ArrayList<PlayItem>();
				JSONArray jo = result.getJSONArray("data");
				int i = 0;
				int j = jo.length();
				while (i < j) {
					PlayItem o = new PlayItem();
					// A non-object entry gives null here and has then throws; the catch keeps the
					// items already added, so data [obj, 5] with code 0 returns one item.
					JSONObject joo = jo.optJSONObject(i);
					if (joo.has("protocol")) {
						o.protocol = joo.getString("protocol");
					}
					if (joo.has("name")) {
						o.label = joo.getString("name");
					}
					if (joo.has("sdPlayUrl")) {
						o.sdUrl = joo.getString("sdPlayUrl");
					}
					if (joo.has("shdPlayUrl")) {
						o.shdUrl = joo.getString("shdPlayUrl");
					}
					if (joo.has("hdPlayUrl")) {
						o.hdUrl = joo.getString("hdPlayUrl");
					}
					playList.add(o);
					i++;
				}
				Logger.info("Parser_Player", "parser sucess");
			}
		} catch (Exception e) {
			Logger.error("Parser_Player", "error " + e.toString());
		}
		Result ret = new Result();
		ret.payload = playList;
		ret.code = rc;
		ret.message = rm;
		return ret;
	}
}
