package com.jalvebex.chushou.api;

import com.http.async.ResponseData;
import com.http.async.ResponseHandler;
import com.jalvebex.chushou.lu.ChuShouRecApp;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.GiftInfo;
import com.jalvebex.chushou.model.RankInfo;
import com.jalvebex.chushou.util.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton behind the live screen's bang meter. startPolling asks for the room's gift points with
 * the bang levels and the gifts of the burst (api/live-point/get.htm); queryBangTime fires the bang
 * (api/live-point/bang.htm), whose answer is the time of the last bang. Gifts sent after that time
 * count towards the next bang.
 */
public final class BangManager
{
	private static BangManager sInstance = null;

	private long bangTime = 0;
	private BangListCallback bangListCallback = null;
	private BangTimeCallback bangTimeCallback = null;

	public interface BangListCallback
	{
		void onBangList(List<RankInfo> ranks, List<GiftInfo> levels, int point);
	}

	public interface BangTimeCallback
	{
		void onResult(boolean changed, String errMsg);
	}

	public static BangManager getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new BangManager();
		}
		return sInstance;
	}

	/**
	 * Answer data: point, bangTime, bangList[]{bangName, readyIcon, bangIcon, bangPoint} in rising
	 * order of bangPoint, giftList[]{id, name, desc, icon, point}. A failed or unparsable reply
	 * reports nothing.
	 */
	private ResponseHandler pointCallback = new ResponseHandler()
	{
		@Override
		public void onSuccess(ResponseData ret)
		{
			try
			{
				JSONObject root = new JSONObject(ret.getText());
				if (root.getInt("code") != 0)
				{
					return;
				}
				JSONObject data = root.getJSONObject("data");
				bangTime = data.optLong("bangTime", bangTime);
				List<RankInfo> ranks = new ArrayList<>();
				JSONArray bangList = data.getJSONArray("bangList");
				for (int i = 0; i < bangList.length(); i++)
				{
					JSONObject item = bangList.getJSONObject(i);
					RankInfo rank = new RankInfo();
					rank.bangName = item.optString("bangName");
					rank.readyIcon = item.optString("readyIcon");
					rank.bangIcon = item.optString("bangIcon");
					rank.bangPoint = item.optInt("bangPoint");
					ranks.add(rank);
				}
				List<GiftInfo> gifts = new ArrayList<>();
				JSONArray giftList = data.optJSONArray("giftList");
				for (int i = 0; giftList != null && i < giftList.length(); i++)
				{
					JSONObject item = giftList.getJSONObject(i);
					GiftInfo gift = new GiftInfo();
					gift.id = item.optInt("id");
					gift.name = item.optString("name");
					gift.desc = item.optString("desc");
					gift.iconUrl = item.optString("icon");
					gift.point = item.optInt("point");
					gifts.add(gift);
				}
				if (bangListCallback != null && ranks.size() > 0)
				{
					bangListCallback.onBangList(ranks, gifts, data.getInt("point"));
				}
			}
			catch (Exception e)
			{
			}
		}

		@Override
		public void onFailure(ResponseData ret)
		{
		}
	};

	/**
	 * changed is true when the answer's bangTime is later than the one held, i.e. the bang went
	 * off; otherwise errMsg is the server's message, or the network one when there is none.
	 */
	private ResponseHandler bangCallback = new ResponseHandler()
	{
		@Override
		public void onSuccess(ResponseData ret)
		{
			boolean changed = false;
			String message = ChuShouRecApp.getContext().getString(R.string.unalbe_user_network);
			try
			{
				JSONObject root = new JSONObject(ret.getText());
				message = root.optString("message", message);
				if (root.getInt("code") == 0)
				{
					long time = root.getJSONObject("data").getLong("bangTime");
					changed = time > bangTime;
					bangTime = Math.max(time, bangTime);
				}
			}
			catch (Exception e)
			{
			}
			if (bangTimeCallback != null)
			{
				bangTimeCallback.onResult(changed, message);
			}
		}

		@Override
		public void onFailure(ResponseData ret)
		{
			// An error body carries the server's message the same way.
			onSuccess(ret);
		}
	};

	public void startPolling()
	{
		ChuShouApi.getInstance().getLivePoint(AppPreferences.getInstance().getRoomId(), pointCallback);
	}

	public void queryBangTime()
	{
		ChuShouApi.getInstance().getBangList(AppPreferences.getInstance().getRoomId(), bangCallback);
	}

	public long getBangTime()
	{
		return bangTime;
	}

	public void setBangListCallback(BangListCallback callback)
	{
		bangListCallback = callback;
	}

	public void setBangTimeCallback(BangTimeCallback callback)
	{
		bangTimeCallback = callback;
	}

	/**
	 * Drops the callbacks so replies still in flight reach no screen; the next getInstance starts
	 * afresh.
	 */
	public void release()
	{
		bangListCallback = null;
		bangTimeCallback = null;
		sInstance = null;
	}
}
