/*
 * Shows a paged list of system notices in a RecyclerView, loading the first page from onResume and
 * further pages when scrolling stops with the last row visible. Both response callbacks share
 * msgList, totalCount, breakpoint, firstLoad and loadingMore. Each success appends to msgList and
 * stores the next breakpoint. On the first page it also swaps the loading layout for the list.
 * loadingMore is set around each request and cleared on every callback path, so neither trigger
 * starts a request while it is set. The adapter adds a footer row while totalCount exceeds the
 * loaded count.
 */
package com.jalvebex.chushou.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.http.async.ResponseData;
import com.http.async.ResponseHandler;
import com.jalvebex.chushou.api.ChuShouApi;
import com.jalvebex.chushou.api.ResponseCallback;
import com.jalvebex.chushou.api.SocialApi;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.Notice;
import com.jalvebex.chushou.model.PagedData;
import com.jalvebex.chushou.ui.base.TrackedAppCompatActivity;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.util.Logger;
import com.jalvebex.chushou.util.RecordUtils;
import com.jalvebex.chushou.view.DecorationBuilder;
import com.jalvebex.chushou.view.RefreshCallbacks;
import com.jalvebex.chushou.view.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SysMsgActivity extends TrackedAppCompatActivity
{
	public static final String TAG = SysMsgActivity.class.getSimpleName();
	private RecyclerView recyclerView = null;
	private MsgAdapter adapter = null;
	private ArrayList<Notice> msgList = new ArrayList<>();
	/**
	 * Cursor returned by the last response and passed to the next request; null requests the first
	 * page.
	 */
	private String breakpoint = null;
	/**
	 * Total reported by the last response, compared with msgList.size() to decide whether a footer
	 * row is shown and whether the scroll listener may request more.
	 */
	private int totalCount = 0;
	/**
	 * Stays true until a page loads successfully, so onResume keeps retrying the first page and
	 * the first success reveals the list.
	 */
	private boolean firstLoad = true;
	/**
	 * Set while a request is out; both triggers check it so that a second request is not started
	 * on top of the first.
	 */
	private boolean loadingMore = false;

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sys_msg_layout);
		recyclerView = (RecyclerView) findViewById(R.id.sys_msg_list_view);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		adapter = new MsgAdapter();
		recyclerView.setAdapter(adapter);
		// The adapter also supplies the divider paint through getDividerPaint.
		recyclerView.addItemDecoration(new DecorationBuilder.DividerDecorationBuilder(this).setDividerProvider(adapter).withDefaults().build());
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				finish();
			}
		});
		// The list stays hidden behind the loading layout until a callback calls showList.
		showLoading();
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				super.onScrolled(recyclerView, dx, dy);
			}

			@Override public void onScrollStateChanged(RecyclerView recyclerView, int newState)
			{
				super.onScrollStateChanged(recyclerView, newState);
				if (newState == RecyclerView.SCROLL_STATE_IDLE)
				{
					// load more once the last item is visible
					LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
					int total = llm.getItemCount();
					int last = llm.findLastVisibleItemPosition();
					// Example: totalCount 50 and 20 loaded gives 21 items including the footer;
					// stopping with position 20 visible satisfies last >= 20 and requests more.
					// The size > 0 check keeps scrolling from requesting before the first page has
					// arrived.
					if (!loadingMore && last >= (total - 1) && (msgList.size() < totalCount) && msgList.size() > 0)
					{
						ChuShouApi.getInstance().listSystemMessages(requestCallback, breakpoint);
						// Blocks further scroll-triggered requests until a callback clears the
						// flag.
						loadingMore = true;
					}
				}
			}
		});
	}

	private void showLoading()
	{
		findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.sys_msg_list_view).setVisibility(View.GONE);
	}

	private void showList()
	{
		findViewById(R.id.loading_layout).setVisibility(View.GONE);
		findViewById(R.id.sys_msg_list_view).setVisibility(View.VISIBLE);
	}

	@Override protected void onResume()
	{
		super.onResume();
		// This runs until the first page has loaded, with the stored breakpoint, and msgCallback
		// appends to msgList rather than replacing it.
		if (firstLoad && !loadingMore)
		{
			loadingMore = true;
			SocialApi.getInstance().listSystemMessages(msgCallback, breakpoint);
		}
	}

	private class LoadingViewHolder extends RecyclerView.ViewHolder
	{
		public LoadingViewHolder(View view)
		{
			super(view);
		}
	}

	private class MsgViewHolder extends RecyclerView.ViewHolder
	{
		RoundedImageView                iconView;
		TextView                        titleView;
		TextView                        contentView;
		TextView                        timeView;
		TextView                        detailView;

		public MsgViewHolder(View itemView)
		{
			super(itemView);
			contentView = (TextView) itemView.findViewById(R.id.msg_content);
			iconView = (RoundedImageView) itemView.findViewById(R.id.sys_msg_icon);
			titleView = (TextView) itemView.findViewById(R.id.sys_msg_title);
			timeView = (TextView) itemView.findViewById(R.id.sys_msg_time);
			detailView = (TextView) itemView.findViewById(R.id.tv_detail);
		}
	}

	private class MsgAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RefreshCallbacks.DividerProvider
	{
		@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			RecyclerView.ViewHolder viewHolder;
			// Type 0 is the footer row that getItemViewType returns for the position just past the
			// last notice.
			if (viewType == 0)
			{
				View view = LayoutInflater.from(SysMsgActivity.this).inflate(R.layout.loading_more_layout, parent, false);
				viewHolder = new LoadingViewHolder(view);
			}
			else
			{
				View view = LayoutInflater.from(SysMsgActivity.this).inflate(R.layout.sys_msg_item, parent, false);
				viewHolder = new MsgViewHolder(view);
			}
			return viewHolder;
		}

		@Override public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
		{
			// Footer holders have nothing to bind.
			if (viewHolder instanceof MsgViewHolder)
			{
				final Notice n = msgList.get(position);
				MsgViewHolder holder = (MsgViewHolder) viewHolder;
				if (n != null)
				{
					ImageLoader.getInstance().displayImage(n.icon, holder.iconView);

					holder.titleView.setText(n.title);
					holder.contentView.setText(n.content);
					holder.timeView.setText(CommonUtils.formatTimeAgo(n.createdTime));
					holder.itemView.setTag(n);

					// Both branches set the detail visibility and the click listener, so a
					// recycled row never keeps the link of the notice it showed before.
					if (RecordUtils.isHttpUrl(n.url))
					{
						holder.detailView.setVisibility(View.VISIBLE);
						// Copied to a final local so the anonymous listener captures this notice's
						// URL rather than reading the holder later.
						final String url = n.url;
						holder.itemView.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								Intent i = new Intent(SysMsgActivity.this, WebViewActivity.class);
								i.setData(Uri.parse(url));
								startActivity(i);
							}
						});
					} else
					{
						holder.detailView.setVisibility(View.GONE);
						holder.itemView.setOnClickListener(null);
					}
				}
			}
		}

		@Override public int getItemCount()
		{
			// Example: totalCount 50 with 20 loaded gives 21 rows, the last being the footer; once
			// 50 are loaded the count is 50 and the footer disappears.
			return (totalCount > msgList.size()) ? (msgList.size() + 1) : msgList.size();
		}

		@Override public int getItemViewType(int position)
		{
			// Position equal to msgList.size() exists only when getItemCount added the footer.
			return position == msgList.size() ? 0 : 1;
		}

		@Override public Paint getDividerPaint(int itemPosition, RecyclerView parent)
		{
			// A new Paint is built per call: colour white_5 and a stroke of 0.5dp converted to
			// pixels, e.g. 1px at density 2.
			Paint p = new Paint();
			p.setColor(getResources().getColor(R.color.white_5));
			float h = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getResources().getDisplayMetrics());
			p.setStrokeWidth(h);
			return p;
		}
	}

	private ResponseCallback msgCallback = new ResponseCallback()
	{
		@Override public void onSuccess(Object result)
		{
			handleSuccess((PagedData) result);
		}

		public void handleSuccess(PagedData<ArrayList<Notice>> result)
		{
			// This callback stores totalPages as the total used by getItemCount and the scroll
			// check.
			totalCount = result.totalPages;
			breakpoint = result.prevCursor;
			int oldCount = msgList.size();
			msgList.addAll(result.data);
			Logger.debug(TAG, " msg list count == " + msgList.size());
			// An empty page leaves the adapter untouched.
			if (msgList.size() > oldCount)
			{
				adapter.notifyDataSetChanged();
			}
			if (firstLoad)
			{
				showList();
				firstLoad = false;
			}
			loadingMore = false;
		}

		@Override public void onFailure(int errorCode, String errorReason)
		{
			// Clearing the flag lets the next scroll or onResume retry; showList keeps the loading
			// layout from staying up after a failed first load.
			loadingMore = false;
			CommonUtils.showToast(errorReason);
			showList();
		}
	};
	private ResponseHandler requestCallback = new ResponseHandler()
	{
		@Override public void onSuccess(ResponseData responseData)
		{
			try
			{
				JSONObject resp = new JSONObject(responseData.getText());
				int code = resp.getInt("code");
				// 0:success
				if (code == 0)
				{
					Logger.debug(TAG, "system msg list" + responseData.getText());
					JSONObject data = resp.getJSONObject("data");
					totalCount = data.getInt("count");
					breakpoint = data.getString("breakpoint");
					JSONArray items = data.getJSONArray("items");
					int oldCount = msgList.size();
					for (int i = 0; i < items.length(); i++)
					{
						Notice n = new Notice(items.getJSONObject(i));
						msgList.add(n);
					}
					Logger.debug(TAG, " msg list count == " + msgList.size());
					if (msgList.size() > oldCount)
					{
						adapter.notifyDataSetChanged();
					}
					if (firstLoad)
					{
						showList();
						firstLoad = false;
					}
				} else
				{
					String msg = resp.getString("message");
					CommonUtils.showToast(msg);
				}
			} catch (Exception ex)
			{
				adapter.notifyDataSetChanged();
				CommonUtils.showToast(getString(R.string.get_system_msg_failure));
				showList();
			}
			// Cleared after both the success and error branches so the next scroll can request
			// again.
			loadingMore = false;
		}

		@Override public void onFailure(ResponseData responseData)
		{
			loadingMore = false;
			CommonUtils.showToast(getString(R.string.get_system_msg_failure));
			showList();
		}
	};
}
