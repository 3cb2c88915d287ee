/*
 * Shows a paged list of replies fetched with SocialApi.getFansReplies, 20 per request, with
 * pull-to-refresh, load-more and a loading view for the first-load, failure and empty states.
 * Every fetch goes through loadComments. Its callback reads and clears the inherited paused flag,
 * set by load-more, and the loaded flag, set by refresh, to decide whether to append, replace the
 * list or report a failure. nextCursor carries the paging position from one request to the next.
 * onActivityResult removes an item whose id another screen sends back.
 */
package com.jalvebex.chushou.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.jalvebex.chushou.api.ResponseCallback;
import com.jalvebex.chushou.api.SocialApi;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.FeedItem;
import com.jalvebex.chushou.model.PagedData;
import com.jalvebex.chushou.ui.adapter.LeaveCommentAdapter;
import com.jalvebex.chushou.ui.base.BaseListActivity;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.view.DecorationBuilder;
import com.jalvebex.chushou.view.LoadingDataView;
import com.jalvebex.chushou.view.PtrLmRecyclerView;
import com.jalvebex.chushou.view.TitleHeaderView;

import java.util.ArrayList;

public class FansLeaveComActivity extends BaseListActivity
{
	private TitleHeaderView titleHeader2 = null;

	private PtrLmRecyclerView recyclerView = null;
	private LeaveCommentAdapter adapter = null;
	private ArrayList<FeedItem> comments = null;
	/**
	 * Cursor for the next load-more request. Null asks for the first page, and each successful
	 * page replaces it with that page's prevCursor.
	 */
	private String nextCursor = null;
	/**
	 * Compared with FeedItem ids in onResume, not with list positions. -1 means no removal is
	 * pending.
	 */
	private int pendingRemoveIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_fans_leave_comments);

		initTitleHeader();

		initRecyclerView();

		initData();

		// The first request passes a null cursor with neither paused nor loaded set, so a failure
		// here shows the failure view.
		loadComments(null);
	}

	private void initTitleHeader()
	{
		titleHeader2 = (TitleHeaderView) findViewById(R.id.title_header);
		titleHeader2.setLeftBtnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		titleHeader2.setTitleContent(R.string.str_fans_message);
	}

	private void initRecyclerView()
	{
		recyclerView = (PtrLmRecyclerView) findViewById(R.id.list_view);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);
		comments = new ArrayList<>();
		recyclerView.setAdapter(adapter = new LeaveCommentAdapter(comments, this));
		// The adapter supplies both the dividers and the items to the decoration builder.
		recyclerView.addItemDecoration(
				new DecorationBuilder.DividerDecorationBuilder(this).setDividerProvider(adapter)
						.setItemProvider(adapter).build());
		recyclerView.initLoadMore();
		recyclerView.setOnLoadMoreListener(new PtrLmRecyclerView.OnLoadMoreListener()
		{
			@Override
			public void onLoadMore(int first, int last)
			{
				// Marks the request as a load-more, so the callback appends the page and, on
				// failure, shows the load-more error instead of the failure view.
				paused = true;
				loadComments(nextCursor);
			}
		});

		recyclerView.setOnRefreshListener(new PtrLmRecyclerView.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// Marks the request as a refresh, so the callback clears the old items before
				// adding the first page again. Load-more state is reset so paging can start again
				// from the new cursor.
				loaded = true;
				recyclerView.resetLoadMoreState();
				loadComments(null);
			}
		});
	}

	@Override
	protected void initData()
	{
		loadingView = (LoadingDataView) findViewById(R.id.loading_view);
		loadingView.setOnReTryClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Retry reuses nextCursor, which stays null until a page succeeds, so a failed
				// first load is retried from the first page.
				initView();
				loadComments(nextCursor);
			}
		});
		// Starts in the loading state, with the list hidden until the first page arrives.
		initView();
	}

	@Override
	protected void initView()
	{
		loadingView.showLoading();
		if (recyclerView.getVisibility() == View.VISIBLE)
		{
			recyclerView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void initListeners()
	{
		// Shows the load-failed state. Only onFailure calls this, and only when the failed request
		// was neither a refresh nor a load-more.
		loadingView.showLoadFailed();
		if (recyclerView.getVisibility() == View.VISIBLE)
		{
			recyclerView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void loadData()
	{
		// Reveals the list once a non-empty page has loaded.
		loadingView.hide();
		if (recyclerView.getVisibility() == View.GONE)
		{
			recyclerView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (pendingRemoveIndex != -1) {
			boolean remove = false;
			// The loop stops right after the removal, so the for-each iterator never moves on over
			// a list that has changed, which would throw ConcurrentModificationException.
			for (FeedItem item : comments) {
				if (item.id == pendingRemoveIndex) {
					comments.remove(item);
					remove = true;
					break;
				}
			}
			if (remove) {
				adapter.notifyDataSetChanged();
			}
			pendingRemoveIndex = -1;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && data != null) {
			// The id comes back under the "timelineId" extra, and -1 is used when the extra is
			// absent. Only the first item with that id is removed. The total count drops by one
			// but never below 0, and the immediate return keeps the loop off the changed list.
			long id = data.getLongExtra("timelineId", -1);
			for (FeedItem item : comments) {
				if (item.id == id) {
					adapter.setTotalCount(adapter.getTotalCount() > 0 ? adapter.getTotalCount() - 1 : 0);
					comments.remove(item);
					adapter.notifyDataSetChanged();
					return;
				}
			}
		}
	}

	private void loadComments(String cursor)
	{
		SocialApi.getInstance().getFansReplies(cursor, 20, new ResponseCallback()
		{
			@Override
			public void onSuccess(Object response)
			{
				// The response is cast without a check, so the API must deliver a PagedData of
				// FeedItem here.
				loadPage((PagedData<FeedItem>)response);
			}

			@Override
			public void onFailure(int code, String msg)
			{
				boolean showFailView = !paused && !loaded;
				if (loaded)
				{
					CommonUtils.showToast(getString(R.string.refresh_failed));
					recyclerView.refreshComplete();
					loaded = false;
				}

				if (paused)
				{
					recyclerView.showLoadMoreError();
					paused = false;
				}

				// Both flags are read before the branches above clear them, so this runs only on
				// the initial load or a retry.
				if (showFailView)
				{
					initListeners();
				}
			}

			public void loadPage(PagedData<FeedItem> response)
			{
				PagedData<FeedItem> page = response;

				// An empty result hides the list and shows the empty tip. A refresh clears the old
				// items and completes first.
				if (page.totalPages == 0)
				{
					if (loaded)
					{
						loaded = false;
						comments.clear();
						adapter.notifyDataSetChanged();
						recyclerView.refreshComplete();
					}
					recyclerView.setVisibility(View.GONE);
					//EmptyView
					loadingView.showTextMessage(getString(R.string.no_leave_comment_tip));
					return;
				}

				// For a non-empty refresh the old items are cleared before the new page is
				// appended, so page one replaces the list instead of being added twice.
				if(loaded)
				{
					loaded = false;
					comments.clear();
					recyclerView.refreshComplete();
				}

				loadData();
				comments.addAll(page.items);
				// The adapter's total count is set from totalPages, not from the number of items.
				adapter.setTotalCount(page.totalPages);
				adapter.notifyDataSetChanged();
				// The next load-more continues from this page's prevCursor.
				nextCursor = page.prevCursor;
				loaded = false;
				paused = false;
			}
		});
	}
}
