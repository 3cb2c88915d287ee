/*
 * Shows one timeline entry with its comments and lets the user comment or reply, delete a comment
 * or the entry, and share it. loadComments is the only fetch path. The inherited flags loaded
 * (refresh or reload after posting) and paused (load more) tell its callback whether to clear the
 * list first, which list state to reset and how to report failure. Results fill commentList
 * together with the adapter's detail header and total count. initView, loadData and initListeners
 * switch the list, input bar and LoadingDataView between loading, content and failed states. Posts
 * and deletions set an OK result for the caller, and comment deletions also return the accumulated
 * ids.
 */
package com.jalvebex.chushou.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvebex.chushou.api.ResponseCallback;
import com.jalvebex.chushou.api.SocialApi;
import com.jalvebex.chushou.event.BusProvider;
import com.jalvebex.chushou.event.vo.ShowShareEvent;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.Comment;
import com.jalvebex.chushou.model.FeedList;
import com.jalvebex.chushou.model.PagedData;
import com.jalvebex.chushou.ui.adapter.DynamicDetailAdapter;
import com.jalvebex.chushou.ui.adapter.ItemActionListener;
import com.jalvebex.chushou.ui.adapter.ItemActionType;
import com.jalvebex.chushou.ui.base.BaseListActivity;
import com.jalvebex.chushou.util.AppPreferences;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.util.Logger;
import com.jalvebex.chushou.view.ConfirmDialog;
import com.jalvebex.chushou.view.DecorationBuilder;
import com.jalvebex.chushou.view.LoadingDataView;
import com.jalvebex.chushou.view.PtrLmRecyclerView;
import com.jalvebex.chushou.view.RefreshCallbacks;
import com.jalvebex.chushou.view.TitleHeaderView;

import java.util.ArrayList;

public class TextDynDetailActivity extends BaseListActivity
{
	private static final String TAG = TextDynDetailActivity.class.getSimpleName();
	private PtrLmRecyclerView listView = null;
	/**
	 * Passed to the adapter constructor in initList and afterwards only changed in place, followed
	 * by notifyDataSetChanged.
	 */
	private ArrayList<Comment> commentList = null;
	private DynamicDetailAdapter commentAdapter = null;
	/**
	 * Created on the first successful comment deletion; collects every deleted id as a string for
	 * the result intent.
	 */
	private ArrayList<String> deletedCommentIds = null;
	/**
	 * -1 means no id arrived in the intent, in which case onCreate makes no request.
	 */
	private long dynamicId = -1;
	/**
	 * Cursor for the next page; reset to null on refresh so the first page is fetched again.
	 */
	private String breakpoint = null;
	private EditText inputEdit = null;
	private View inputLayout = null;
	private Button sendButton = null;
	/**
	 * When null, a sent comment goes on the entry itself; otherwise it replies to this comment.
	 */
	private Comment replyTarget = null;
	private boolean replying = false;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_leave_comments_detail);
		Intent intent = getIntent();
		if (intent != null)
		{
			// The entry id is read from the "timeLineId" extra, defaulting to -1.
			dynamicId = intent.getLongExtra("timeLineId", -1);
		}

		initTitle();
		initList();
		initInput();

		// initData installs the retry listener before the first request, so a failed initial load
		// can be retried.
		initData();
		if (dynamicId != -1)
		{
			// Neither loaded nor paused is set here, so a failure takes the initial-load branch
			// and shows the failed view.
			loadComments(String.valueOf(dynamicId), false, null, 20);
		}
	}

	private void initTitle()
	{
		titleHeader = (TitleHeaderView) findViewById(R.id.title_header);
		titleHeader.setLeftBtnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		titleHeader.setTitleContent(R.string.dynamic);

		titleHeader.setRightBtnVisibility(View.VISIBLE);
		titleHeader.setRightImageResource(R.drawable.btn_delete);

		// The share button is created in code and placed to the left of the header's right button.
		ImageView shareBtn = new ImageView(this);
		shareBtn.setBackgroundResource(R.drawable.share_others_btn);
		int w = getResources().getDimensionPixelSize(R.dimen.share_btn_size);
		int h = w;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
		lp.addRule(RelativeLayout.LEFT_OF, R.id.right_btn);
		titleHeader.addView(shareBtn, lp);
		shareBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ShowShareEvent event =
						new ShowShareEvent(TextDynDetailActivity.this, v);
				event.mType = "1";
				event.mTargetType = String.valueOf(AppPreferences.getInstance().getRoomId());
				BusProvider.getInstance().getMainBus().post(event);
			}
		});

		titleHeader.setRightBtnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Deleting is refused while a refresh or load more is running.
				if (!paused && !loaded)
				{
					confirmDelete(dynamicId, DeleteType.DELETE_DYNAMIC);
				}
			}
		});

	}

	private void initList()
	{
		listView = (PtrLmRecyclerView) findViewById(R.id.list_view);
		RecyclerView.LayoutManager lm = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
		listView.setLayoutManager(lm);
		commentList = new ArrayList<>();
		commentAdapter = new DynamicDetailAdapter(context, commentList, null);
		listView.setAdapter(commentAdapter);
		listView.addItemDecoration(new DecorationBuilder.DividerDecorationBuilder(context)
				.setCommentActionListener((DecorationBuilder.CommentActionListener) commentAdapter)
				.setDividerProvider((RefreshCallbacks.DividerProvider) commentAdapter)
				.withDefaults().build());
		// Setting loaded makes the success callback clear commentList before adding the first
		// page, and makes a failure report a refresh error.
		listView.setOnRefreshListener(new PtrLmRecyclerView.OnRefreshListener()
		{
			@Override public void onRefresh()
			{
				listView.resetLoadMoreState();
				loaded = true;
				breakpoint = null;
				loadComments(String.valueOf(dynamicId), false, null, 20);
			}
		});
		listView.initLoadMore();
		listView.setOnLoadMoreListener(new PtrLmRecyclerView.OnLoadMoreListener()
		{
			@Override public void onLoadMore(int itemsCount, int maxLastVisiblePosition)
			{
				Logger.debug(TAG, " load more item coming ");
				// paused marks a load-more in progress. Success clears it, and failure shows the
				// retry footer.
				paused = true;
				// Continues from the cursor saved by the last successful load.
				loadComments(String.valueOf(dynamicId), false, breakpoint, 20);
			}
		});
		listView.setReTryLoadMoreListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// Retrying from the error footer puts the loading footer back before repeating the
				// same page request.
				paused = true;
				listView.showLoadingMore();
				loadComments(String.valueOf(dynamicId), false, breakpoint, 20);
			}
		});
		commentAdapter.setItemActionListener(new ItemActionListener()
		{
			@Override public void onItemAction(int position, View action, ItemActionType type)
			{
				if (type == ItemActionType.DELETE_COMMENT_TYPE)
				{
					// Same guard as the header delete button: no deletion while a load is running.
					if (!paused && !loaded)
					{
						Comment c = commentList.get(position);
						confirmDelete(c.id, DeleteType.DELETE_COMMENT);
					}
				} else if (type == ItemActionType.CLICK_ITEM_TYPE)
				{
					if (commentList != null && commentList.size() >= position)
					{
						replying = true;
						Comment comment = commentList.get(position);
						setReplyTarget(comment);
					}
				}
			}
		});
	}

	private void initInput()
	{
		inputLayout = findViewById(R.id.add_comment_layout);
		inputEdit = (EditText) findViewById(R.id.et_input);
		sendButton = (Button) findViewById(R.id.btn_send);

		inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == 4)
				{
					sendComment();
				}
				// Returning true marks every editor action as handled, whether or not it sent the
				// comment.
				return true;
			}
		});
		sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				sendComment();
			}
		});
	}

	public void setReplyTarget(Comment comment)
	{
		replyTarget = comment;
		// Hint example: the trimmed reply string followed by the author's nickname and a colon.
		inputEdit.setHint(getString(R.string.reply_str).trim() + comment.author.nickname + ":");
		CommonUtils.toggleKeyboard(context);
		inputEdit.requestFocus();
	}

	private void sendComment()
	{
		String commentContent = inputEdit.getText().toString().trim();
		String replyCommentId = "-1";
		String timelineId = "";
		// A reply uses the target's own timeline id and comment id; a plain comment uses the entry
		// id with "-1" as the reply id.
		if (replyTarget != null)
		{
			replyCommentId = String.valueOf(replyTarget.id);
			timelineId = String.valueOf(replyTarget.timelineId);
		} else
		{
			timelineId = String.valueOf(dynamicId);
		}
		SocialApi.getInstance().addTimelineComment(timelineId, commentContent, replyCommentId, new ResponseCallback()
		{
			@Override public void onSuccess(Object result)
			{
				handleSuccess((PagedData) result);
			}

			public void handleSuccess(PagedData<Void> result)
			{
				Logger.debug(TAG, " response info " + result.message);
				// loaded makes the reload replace the list with a fresh first page, which should
				// include the new comment.
				loaded = true;
				loadComments(String.valueOf(dynamicId), false, null, 20);
				if (inputEdit != null)
				{
					inputEdit.setText(null);
					inputEdit.setHint(getString(R.string.send_msg_hint_tip));
				}
				// Clearing the target means the next send is a plain comment again.
				replyTarget = null;
				CommonUtils.hideKeyboard(inputEdit);
				setResult(Activity.RESULT_OK);
			}

			@Override public void onFailure(int errCode, String errMsg)
			{
				// An error code of 0 shows the server's message; any other code shows a generic
				// failure text.
				if (errCode == 0)
				{
					CommonUtils.showToast(errMsg);
				} else
				{
					CommonUtils.showToast(getString(R.string.reply_comment_fail));
				}
			}
		});
	}

	private void confirmDelete(final long id, final DeleteType type)
	{
		// The dialog text depends on the type, and the positive button routes the same id to
		// deleteComment or deleteDynamic.
		final ConfirmDialog dialog = ConfirmDialog.newInstance();
		if (type == DeleteType.DELETE_COMMENT)
		{
			dialog.setContent(getString(R.string.delete_comment_tip));
		} else if (type == DeleteType.DELETE_DYNAMIC)
		{
			dialog.setContent(getString(R.string.delete_dynamic_tip));
		}
		dialog.setListener(new ConfirmDialog.ButtonListener()
		{
			@Override public void onNegativeClick()
			{
				dialog.dismissAllowingStateLoss();
			}

			@Override public void onPositiveClick()
			{
				dialog.dismissAllowingStateLoss();
				if (type == DeleteType.DELETE_COMMENT)
				{
					deleteComment(id);
				} else if (type == DeleteType.DELETE_DYNAMIC)
				{
					deleteDynamic(String.valueOf(id));
				}
			}
		});
		dialog.show(getSupportFragmentManager(), "");
	}

	@Override protected void initData()
	{
		loadingView = (LoadingDataView) findViewById(R.id.loading_view);
		loadingView.setOnReTryClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// Switches to the loading state and repeats the request with the current cursor.
				initView();
				loadComments(String.valueOf(dynamicId), false, breakpoint, 20);
			}
		});
	}

	@Override protected void initView()
	{
		// Loading state: the list and input bar are hidden and the loading view spins.
		if (listView.getVisibility() == View.VISIBLE)
		{
			listView.setVisibility(View.GONE);
		}
		loadingView.showLoading();
		if (inputLayout.getVisibility() == View.VISIBLE)
		{
			inputLayout.setVisibility(View.GONE);
		}
	}

	@Override protected void initListeners()
	{
		// Failed state: the list and input bar are hidden and the loading view shows its retry
		// prompt.
		if (listView.getVisibility() == View.VISIBLE)
		{
			listView.setVisibility(View.GONE);
		}
		if (inputLayout.getVisibility() == View.VISIBLE)
		{
			inputLayout.setVisibility(View.GONE);
		}
		loadingView.showLoadFailed();
	}

	@Override protected void loadData()
	{
		// Content state: the list and input bar are visible and the loading view is hidden.
		if (listView.getVisibility() == View.GONE)
		{
			listView.setVisibility(View.VISIBLE);
		}
		loadingView.hide();
		if (inputLayout.getVisibility() == View.GONE)
		{
			inputLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override protected void onResume()
	{
		super.onResume();
	}

	private void deleteComment(final long id)
	{
		SocialApi.getInstance().deleteComment(id, new ResponseCallback()
		{
			@Override public void onSuccess(Object result)
			{
				handleSuccess((PagedData) result);
			}

			public void handleSuccess(PagedData<Void> result)
			{
				CommonUtils.showToast(getString(R.string.delete_success));
				// Only the first comment with the id is removed; breaking right after remove keeps
				// the for-each iterator from being advanced over a modified list.
				for (Comment c : commentList)
				{
					if (c.id == id)
					{
						commentList.remove(c);
						break;
					}
				}
				Logger.debug(TAG, " list size == " + commentList.size() + " adapter count == " + commentAdapter.getTotalCount()
						+ " tiems count == " + commentAdapter.getDataCount());
				// Decrements the adapter total without going below 0.
				commentAdapter.setTotalCount((commentAdapter.getTotalCount() > 0) ? commentAdapter.getTotalCount() - 1 : 0);
				commentAdapter.notifyDataSetChanged();
				if (deletedCommentIds == null)
				{
					deletedCommentIds = new ArrayList<>();
				}
				deletedCommentIds.add(String.valueOf(id));
				// The result carries every id deleted during this screen's lifetime, not only the
				// latest.
				Intent i = new Intent();
				i.putExtra("delete_fans_comment", deletedCommentIds);
				setResult(Activity.RESULT_OK, i);
			}

			@Override public void onFailure(int errCode, String errMsg)
			{
				if (errCode == 0)
				{
					CommonUtils.showToast(errMsg);
				} else
				{
					CommonUtils.showToast(getString(R.string.delete_fail));
				}
			}
		});
	}

	private void deleteDynamic(String id)
	{
		// On success the screen shows a toast, sets RESULT_OK and closes; any failure shows the
		// generic delete-failed text.
		SocialApi.getInstance().getDynamicForward(id, new ResponseCallback()
		{
			@Override public void onSuccess(Object result)
			{
				handleSuccess((PagedData) result);
			}

			public void handleSuccess(PagedData<Void> result)
			{
				CommonUtils.showToast(getString(R.string.delete_success));
				setResult(Activity.RESULT_OK);
				finish();
			}

			@Override public void onFailure(int errCode, String errMsg)
			{
				CommonUtils.showToast(getString(R.string.delete_fail));
			}
		});
	}

	private void loadComments(String timelineId, boolean hotFirst, String breakpoint, int size)
	{
		SocialApi.getInstance().getDynamicDetail(timelineId, hotFirst, breakpoint, size, new ResponseCallback()
		{
			@Override public void onSuccess(Object result)
			{
				handleSuccess((PagedData) result);
			}

			public void handleSuccess(PagedData<FeedList> result)
			{
				Logger.debug(TAG, " on success ");
				// A refresh or post reload replaces the list and ends the pull-to-refresh state
				// before the new page is added.
				if (loaded)
				{
					commentList.clear();
					loaded = false;
					listView.refreshComplete();
					listView.resetLoadMoreState();
				}
				if (paused)
				{
					paused = false;
				}
				loadData();
				// The cursor is stored on the activity field, not on the parameter of the same
				// name, so the next load more continues from it.
				TextDynDetailActivity.this.breakpoint = result.prevCursor;
				commentAdapter.setDetail(result.data.feed);
				commentList.addAll(result.data.feedComments);
				// Example: totalPages 12 sets the adapter total to 13.
				commentAdapter.setTotalCount(result.totalPages + 1);
				commentAdapter.notifyDataSetChanged();
			}

			@Override public void onFailure(int errCode, String errMsg)
			{
				// With neither flag set this is the initial load or a retry, so the whole screen
				// switches to the failed view. A refresh failure only shows a toast, and a
				// load-more failure shows the retry footer.
				if (!paused && !loaded)
				{
					CommonUtils.showToast(errMsg);
					initListeners();
				}
				if (loaded)
				{
					loaded = false;
					listView.refreshComplete();
					CommonUtils.showToast(getString(R.string.refresh_failed));
				}
				if (paused)
				{
					paused = false;
					listView.showLoadMoreError();
				}
			}
		});
	}

	private enum DeleteType
	{
		DELETE_COMMENT,
		DELETE_DYNAMIC
	}
}
