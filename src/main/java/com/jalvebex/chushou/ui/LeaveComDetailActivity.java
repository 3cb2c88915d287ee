/*
 * Shows one comment thread, a root comment followed by its replies, for the id passed in the
 * "timelineId" extra, and lets the user reply to or delete entries. onCreate builds the header,
 * list and input bar, then initData puts the screen into its loading state; onResume starts
 * loadComments, whose success switches to the content state and refills the shared comments list
 * that backs the adapter. replyTarget is shared by the item taps, the send paths and the load
 * callbacks, and falls back to the root comment. The inherited loaded flag tells a pull-to-refresh
 * apart from a first or retried load, and so decides how a failure is shown.
 */
package com.jalvebex.chushou.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvebex.chushou.api.ResponseCallback;
import com.jalvebex.chushou.api.SocialApi;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.FeedCollection;
import com.jalvebex.chushou.model.FeedItem;
import com.jalvebex.chushou.model.PagedData;
import com.jalvebex.chushou.ui.adapter.CommentAdapter;
import com.jalvebex.chushou.ui.adapter.ItemActionListener;
import com.jalvebex.chushou.ui.adapter.ItemActionType;
import com.jalvebex.chushou.ui.base.BaseListActivity;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.util.Logger;
import com.jalvebex.chushou.view.ConfirmDialog;
import com.jalvebex.chushou.view.DecorationBuilder;
import com.jalvebex.chushou.view.LoadingDataView;
import com.jalvebex.chushou.view.PtrLmRecyclerView;
import com.jalvebex.chushou.view.TitleHeaderView;

import java.util.ArrayList;

public class LeaveComDetailActivity extends BaseListActivity implements OnClickListener {

    private final static String TAG = LeaveComDetailActivity.class.getSimpleName();

    /**
     * -1 means no thread id was passed; loadComments returns early for it, so no request is ever
     * made.
     */
    private long timelineId = -1;
    private PtrLmRecyclerView listView = null;
    private CommentAdapter adapter = null;
    /**
     * Backing list handed to the adapter: index 0 holds the root comment (commentData.current) and
     * the rest are its replies, so adapter positions index straight into it; each successful load
     * clears and refills it.
     */
    private ArrayList<FeedItem> comments = null;
    /**
     * Body of the last successful load; the reply-sent callback reads its current field to reset
     * the reply target.
     */
    private FeedCollection commentData = null;

    private EditText inputEdit = null;
    private View addCommentLayout = null;
    private Button sendButton = null;

    //要回复的目标评论
    private FeedItem replyTarget = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave_comments_detail);

        Intent intent = getIntent();
        if (intent != null) {
            // Falls back to -1 when the extra is missing.
            timelineId = intent.getLongExtra("timelineId", -1);
        }
        // initData and initView use listView and addCommentLayout, which initList and initInput
        // look up, so these calls must stay in this order.
        initTitleHeader();
        // init list
        initList();
        // initialize input
        initInput();

        initData();
    }

    private void initTitleHeader() {
        titleHeader = (TitleHeaderView) findViewById(R.id.title_header);
        titleHeader.setLeftBtnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleHeader.setTitleContent(R.string.leave_comment_detail);
        titleHeader.setRightBtnVisibility(View.VISIBLE);
        titleHeader.setRightImageResource(R.drawable.btn_delete);
        titleHeader.setRightBtnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header's delete button targets the root comment itself; on success,
                // deleteComment closes the screen instead of editing the list.
                showDeleteConfirm(getString(R.string.delete_fans_comment_tip), timelineId);
            }
        });
    }

    private void initList() {
        listView = (PtrLmRecyclerView) findViewById(R.id.list_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager
                .VERTICAL, false);
        listView.setLayoutManager(layoutManager);
        listView.setHasFixedSize(true);

        comments = new ArrayList<>();
        adapter = new CommentAdapter(this, comments);
        listView.setAdapter(adapter);
        listView.addItemDecoration(new DecorationBuilder.DividerDecorationBuilder(this)
                .marginProvider((DecorationBuilder.MarginProvider) adapter)
                .setDividerProvider(adapter).showLastDivider().build());
        listView.setOnRefreshListener(new PtrLmRecyclerView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Marks this load as a pull-to-refresh, so the callbacks end the refresh animation
                // and a failure shows a toast instead of the full failure view.
                loaded = true;
                loadComments(timelineId);
            }
        });
        adapter.setItemActionListener(new ItemActionListener() {
            @Override
            public void onItemAction(int pos, View view, ItemActionType actionType) {
                // The adapter is built over comments, so pos indexes this list directly.
                FeedItem itemData = comments.get(pos);
                if (actionType == ItemActionType.DELETE_COMMENT_TYPE) {
                    showDeleteConfirm(getString(R.string.delete_comment_reply_tip), itemData.id);
                } else {
                    // Any other action makes the tapped entry the reply target; for example,
                    // tapping position 2 answers the second reply.
                    if (comments != null && comments.size() > 0) {
                        setReplyTarget(comments.get(pos));
                    }
                }
            }
        });
    }

    /**
     * Shared by the header delete (root id) and the per-item delete (reply id); the request goes
     * out only on a positive click.
     */
    private void showDeleteConfirm(String title, final long commentId) {
        final ConfirmDialog dialog = ConfirmDialog.newInstance();
        dialog.setContent(title);
        dialog.setListener(new ConfirmDialog.ButtonListener() {
            @Override
            public void onNegativeClick() {
                // dismissAllowingStateLoss does not throw if the activity state was already saved.
                dialog.dismissAllowingStateLoss();
            }

            @Override
            public void onPositiveClick() {
                deleteComment(commentId);
                dialog.dismissAllowingStateLoss();
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    private void initInput() {
        addCommentLayout = findViewById(R.id.add_comment_layout);
        inputEdit = (EditText) findViewById(R.id.et_input);
        sendButton = (Button) findViewById(R.id.btn_send);
        inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int i, KeyEvent keyEvent) {
                // Only the IME send action posts; returning true consumes every editor action, not
                // just send.
                if (i == EditorInfo.IME_ACTION_SEND) {
                    sendReply(replyTarget);
                }
                return true;
            }
        });
        sendButton.setOnClickListener(this);

        //init the hint of input text
        inputEdit.setHint(getString(R.string.reply_edit_text_hint));
        sendButton.setText(getString(R.string.reply_str).trim());
    }

    @Override
    protected void initData() {
        // Only wires the retry button and shows the loading state; the first request comes from
        // onResume.
        loadingView = (LoadingDataView) findViewById(R.id.loading_view);
        loadingView.setOnReTryClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry returns to the loading state before requesting again.
                initView();
                loadComments(timelineId);
            }
        });
        initView();
    }

    public void setReplyTarget(FeedItem targetComment) {
        replyTarget = targetComment;
        // The hint becomes the reply label, the target's nickname and ":", so the user sees whom
        // they are answering.
        inputEdit.setHint(getString(R.string.reply_str).trim() + targetComment.owner.nickname + ":");
        CommonUtils.toggleKeyboard(context);
        inputEdit.requestFocus();
    }

    /**
     * initView, initListeners and loadData act here as three display states (loading, failed,
     * content): each sets the loading view and hides or shows both the list and the input bar.
     */
    @Override
    protected void initView() {
        loadingView.showLoading();
        if (listView.getVisibility() == View.VISIBLE) {
            listView.setVisibility(View.GONE);
        }
        if (addCommentLayout.getVisibility() == View.VISIBLE) {
            addCommentLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initListeners() {
        // Failed state: failure view with a retry button, list and input hidden.
        loadingView.showLoadFailed();
        if (listView.getVisibility() == View.VISIBLE) {
            listView.setVisibility(View.GONE);
        }
        if (addCommentLayout.getVisibility() == View.VISIBLE) {
            addCommentLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void loadData() {
        // Content state: loading view hidden, list and input shown.
        loadingView.hide();
        if (listView.getVisibility() == View.GONE) {
            listView.setVisibility(View.VISIBLE);
        }
        if (addCommentLayout.getVisibility() == View.GONE) {
            addCommentLayout.setVisibility(View.VISIBLE);
        }
    }

    private void sendReply(FeedItem targetComment) {
        // sendComment rejects empty text with a toast, but the input is cleared and the hint reset
        // in either case.
        sendComment(inputEdit.getText().toString().trim(),
                targetComment);
        CommonUtils.hideKeyboard(inputEdit);
        inputEdit.setText("");
        inputEdit.setHint(getString(R.string.reply_edit_text_hint));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the thread is reloaded whenever the screen comes back to the
        // front.
        loadComments(timelineId);
    }

    private void loadComments(long commentId) {
        if (commentId == -1) {
            return;
        }

        SocialApi.getInstance().getCommentReplies(commentId, false, new ResponseCallback() {
            @Override
            public void onSuccess(Object data) {
                handleCommentsLoaded((PagedData<FeedCollection>) data);
            }

            public void handleCommentsLoaded(PagedData<FeedCollection> response) {
                Logger.debug(TAG, " response data == " + response);
                // Switches to the content state before the list is refilled.
                loadData();
                comments.clear();
                commentData = response.data;
                if (commentData != null) {
                    // Defaults the target to the root only when none is chosen, so a reply the
                    // user picked survives a reload.
                    if (replyTarget == null) {
                        replyTarget = commentData.current;
                    }
                    // The root is always added first, which keeps it at position 0.
                    comments.add(commentData.current);
                    if (response.data.feeds != null) {
                        comments.addAll(response.data.feeds);
                    }
                    adapter.notifyDataSetChanged();
                }
                // Ends a pull-to-refresh and resets its flag so the next failure shows the full
                // failure view again.
                if (loaded) {
                    listView.refreshComplete();
                }
                loaded = false;
            }

            @Override
            public void onFailure(int errorCode, String error) {
                // On a first or retried load, the full failure view replaces the screen; on a
                // pull-to-refresh, the old list stays, a toast is shown and the refresh animation
                // stops.
                if (!loaded) {
                    initListeners();
                } else {
                    CommonUtils.showToast(getString(R.string.refresh_failed));
                    listView.refreshComplete();
                }
            }
        });
    }

    /**
     * 删除评论
     */
    private void deleteComment(final long commentId) {
        // Sends the request for commentId; handleDeleted decides which view to update.
        SocialApi.getInstance().likeComment(commentId, new ResponseCallback() {
            @Override
            public void onSuccess(Object data) {
                handleDeleted((PagedData<Void>) data);
            }

            public void handleDeleted(PagedData<Void> response) {
                CommonUtils.showToast(getString(R.string.delete_success));
                // Removing the root ends the thread: the original intent is returned with
                // RESULT_OK and the screen closes.
                if (commentId == timelineId) {
                    setResult(RESULT_OK, getIntent());
                    finish();
                } else {
                    if (comments.size() > 0) {
                        // Removes the first entry with a matching id; the break right after remove
                        // stops the for-each before its iterator would see the changed list and
                        // throw ConcurrentModificationException.
                        for (FeedItem commentData : comments) {
                            if (commentData.id == commentId) {
                                comments.remove(commentData);
                                break;
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String error) {
                CommonUtils.showToast(getString(R.string.delete_fail));
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send:
                sendReply(replyTarget);
                break;
        }
    }

    /**
     * 回复某个评论
     */
    private void sendComment(final String content, FeedItem commentData) {
        // sendReply trims the text first, so whitespace-only input also ends up here.
        if (content == null || "".equals(content)) {
            CommonUtils.showToast(getString(R.string.input_valid_string));
        } else {
            // commentData is the parameter (the reply target), not the field; its id names the
            // comment being answered.
            SocialApi.getInstance().postComment(commentData.id, content, null, new ResponseCallback() {
                @Override
                public void onSuccess(Object data) {
                    handleReplySent((PagedData<Void>) data);
                }

                public void handleReplySent(PagedData<Void> response) {
                    Logger.debug(TAG, "on success" + response);
                    // After a reply, the target resets to the root and the thread reloads so the
                    // new reply appears.
                    replyTarget = LeaveComDetailActivity.this.commentData.current;
                    loadComments(timelineId);
                    CommonUtils.showToast(getString(R.string.reply_success));
                }

                @Override
                public void onFailure(int errorCode, String error) {
                    CommonUtils.showToast(getString(R.string.reply_failed));
                }
            });
        }
    }
}
