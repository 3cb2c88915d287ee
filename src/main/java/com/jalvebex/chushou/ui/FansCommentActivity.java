/*
 * Shows a paged list of comments left by fans, lets the user delete one, and opens the post or
 * video a comment belongs to. loadComments fetches pages of 20 from the social API. The inherited
 * flags loaded and paused mark a request as a pull-to-refresh or a load-more, and the result
 * handlers branch on them to clear, append or report errors. Switching between the list, the
 * loading view, the failure view and the empty message goes through initView, initListeners and
 * loadData. Results from the detail screens remove the affected comments locally and pass
 * RESULT_OK on to the caller.
 */
package com.jalvebex.chushou.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.jalvebex.chushou.api.ResponseCallback;
import com.jalvebex.chushou.api.SocialApi;
import com.jalvebex.chushou.model.Comment;
import com.jalvebex.chushou.model.PagedData;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.util.Logger;
import com.jalvebex.chushou.lu.ChuShouRecApp;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.ui.adapter.FansCommentAdapter;
import com.jalvebex.chushou.ui.adapter.ItemActionListener;
import com.jalvebex.chushou.ui.adapter.ItemActionType;
import com.jalvebex.chushou.ui.base.BaseListActivity;
import com.jalvebex.chushou.view.ConfirmDialog;
import com.jalvebex.chushou.view.DecorationBuilder;
import com.jalvebex.chushou.view.LoadingDataView;
import com.jalvebex.chushou.view.PtrLmRecyclerView;
import com.jalvebex.chushou.view.RefreshCallbacks;
import com.jalvebex.chushou.view.TitleHeaderView;

import java.util.ArrayList;

public class FansCommentActivity extends BaseListActivity{
    private final static String TAG = FansCommentActivity.class.getSimpleName();
    private PtrLmRecyclerView listView = null;
    private FansCommentAdapter commentAdapter = null;
    private ArrayList<Comment> comments = null;
    /**
     * Cursor for the next page, taken from the result's prevCursor; null requests the first page.
     */
    private String nextPageKey = null;
    /**
     * Feed and video last opened from a comment, kept so onActivityResult knows which comments to
     * remove; -1 means none yet.
     */
    private long selectedDynamicId = -1;
    private long selectedVideoId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fans_leave_comments);

        initTitleBar();
        initList();
        initData();
        // Loads the first page of 20 with neither flag set, so a failure shows the full-screen
        // failure view.
        loadComments(null, 20);
    }

    private void initTitleBar(){
        titleHeader = (TitleHeaderView) findViewById(R.id.title_header);
        titleHeader.setLeftBtnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                finish();
            }
        });
        titleHeader.setTitleContent(R.string.fans_comment);
    }


    private void initList(){
        listView = (PtrLmRecyclerView) findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        comments = new ArrayList<>();
        commentAdapter = new FansCommentAdapter(context, comments);
        listView.setAdapter(commentAdapter);
        listView.addItemDecoration(new DecorationBuilder.DividerDecorationBuilder(context).
                setCommentActionListener((DecorationBuilder.CommentActionListener) commentAdapter).
                setDividerProvider((RefreshCallbacks.DividerProvider) commentAdapter).build());


        listView.setOnRefreshListener(new PtrLmRecyclerView.OnRefreshListener(){
            @Override
            public void onRefresh(){
                // loaded marks a pull-to-refresh in progress, so the result replaces the list
                // instead of extending it.
                loaded = true;
                listView.resetLoadMoreState();
                loadComments(null, 20);
            }
        });
        listView.initLoadMore();
        listView.setOnLoadMoreListener(new PtrLmRecyclerView.OnLoadMoreListener(){
            @Override
            public void onLoadMore(int firstVisibleItemPosition, int visibleItemCount){
                Logger.debug(TAG, " load more item coming ");
                // paused marks a load-more in progress, so a failure shows the inline retry
                // instead of the full-screen error.
                paused = true;
                loadComments(nextPageKey, 20);
            }
        });
        listView.setReTryLoadMoreListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                paused = true;
                listView.showLoadingMore();
                loadComments(nextPageKey, 20);
            }
        });

        commentAdapter.setItemActionListener(itemClickListener);
    }

    private ItemActionListener itemClickListener = new ItemActionListener(){
        @Override
        public void onItemAction(int position, View v, ItemActionType actionType){
            // The position indexes the comments list shared with the adapter.
            final Comment comment = comments.get(position);
            if(actionType == ItemActionType.DELETE_COMMENT_TYPE){
                confirmDelete(comment.id);
            }else if(actionType == ItemActionType.DETAIL_DN_TYPE){
                // type 1: text/picture dynamic, type 0: video
                if(comment.feed.feedType == 1){
                    Intent it = new Intent(context, TextDynDetailActivity.class);
                    selectedDynamicId =  comment.feed.feedId;
                    it.putExtra("timeLineId", selectedDynamicId);
                    // Request code 1 makes onActivityResult match comments by feedId.
                    startActivityForResult(it, 1, null);
                }else if(comment.feed.feedType == 0){
                    // A negative state means the video was deleted, so it is not opened.
                    if(comment.feed.video.state < 0){
                        CommonUtils.showToast(ChuShouRecApp.instance.getString(R.string.video_deleted));
                        return;
                    }

                    Intent intent = new Intent(FansCommentActivity.this, VideoPlayer.class);
                    selectedVideoId = comment.feed.video.videoId;
                    intent.setData(CommonUtils.buildPlayUri(String.valueOf(selectedVideoId), "2,1"));
                    intent.setAction(Intent.ACTION_VIEW);
                    // Request code 2 makes onActivityResult match comments by videoId.
                    startActivityForResult(intent, 2, null);
                }

            }
        }
    };

    @Override
    protected void initData(){
        loadingView = (LoadingDataView) findViewById(R.id.loading_view);
        loadingView.setOnReTryClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Retry shows the loading view again and reloads from the first page.
                initView();
                loadComments(null, 20);
            }
        });
    }

    @Override
    protected void initView(){
        // Hides the list and shows the loading indicator; loadData does the reverse, and
        // initListeners shows the failure state.
        if(listView.getVisibility() == View.VISIBLE){
            listView.setVisibility(View.GONE);
        }
        loadingView.showLoading();

    }

    @Override
    protected void initListeners(){
        if(listView.getVisibility() == View.VISIBLE){
            listView.setVisibility(View.GONE);
        }
        loadingView.showLoadFailed();

    }

    @Override
    protected void loadData(){
        if(listView.getVisibility() == View.GONE){
            listView.setVisibility(View.VISIBLE);
        }
        loadingView.hide();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results change anything; the result is forwarded so the caller can react
        // as well.
        if(resultCode == RESULT_OK){
            setResult(RESULT_OK);
            runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    // An explicit id list removes just those comments, with ids compared as
                    // strings.
                    if(data != null && data.hasExtra("delete_fans_comment")){
                        ArrayList<String> ids = data.getStringArrayListExtra("delete_fans_comment");
                        // Iterates over a copy, because removing from comments while iterating it
                        // would throw ConcurrentModificationException.
                        ArrayList<Comment> temp = new ArrayList<Comment>();
                        temp.addAll(comments);
                        for(Comment comment : temp){
                            for(String id : ids){
                                if(String.valueOf(comment.id).equals(id)){
                                    comments.remove(comment);
                                    break;
                                }
                            }
                        }
                        // The total is lowered by one for the whole batch and never goes below 0.
                        commentAdapter.setTotalCount(commentAdapter.getTotalCount() > 0 ? commentAdapter.getTotalCount() - 1 : 0);
                        commentAdapter.notifyDataSetChanged();
                    }else{
                        ArrayList<Comment> temp = new ArrayList<Comment>();
                        temp.addAll(comments);
                        // Without ids, every comment on the opened feed is removed and the total
                        // is lowered once per removal; for example, three comments on one post
                        // reduce it by three.
                        if(requestCode == 1){
                            for(Comment comment : temp){
                                if(comment.feed != null && comment.feed.feedId == selectedDynamicId){
                                    comments.remove(comment);
                                    commentAdapter.setTotalCount(commentAdapter.getTotalCount() > 0 ? commentAdapter.getTotalCount() - 1 : 0);
                                }
                            }
                        }else{
                            for(Comment comment : temp){
                                if(comment.feed != null && comment.feed.video != null && comment.feed.video.videoId == selectedVideoId){
                                    commentAdapter.setTotalCount(commentAdapter.getTotalCount() > 0 ? commentAdapter.getTotalCount() - 1 : 0);
                                    comments.remove(comment);
                                }
                            }
                        }

                        commentAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    private void loadComments(String cursor, int count){
        SocialApi.getInstance().getFansComments(cursor, count, new ResponseCallback(){
            @Override
            public void onSuccess(Object o){
                paused = false;
                handleResult((PagedData) o);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage){
                    // Neither flag set means the first load failed, so the whole screen switches
                    // to the failure view.
                    if(!paused && !loaded){
                        FansCommentActivity.this.initListeners();
                    }
                    if(loaded){
                        loaded = false;
                        listView.refreshComplete();
                        CommonUtils.showToast(getString(R.string.refresh_failed));
                    }
                    if(paused){
                        listView.showLoadMoreError();
                        paused = false;
                    }
            }

            public void handleResult(PagedData<Comment> result){
                // Zero pages means no comments: a refresh clears the old list, and the empty
                // message replaces the list view.
                if(result.totalPages == 0){
                    if(loaded){
                        listView.refreshComplete();
                        FansCommentActivity.this.comments.clear();
                        commentAdapter.notifyDataSetChanged();
                        loaded = false;
                    }
                    listView.setVisibility(View.GONE);
                    loadingView.showTextMessage(getString(R.string.no_comment_tip));
                }else{
                    loadData();
                    // A refresh clears the old items first so the new first page replaces them; a
                    // load-more just appends.
                    if(loaded){
                        listView.refreshComplete();
                        FansCommentActivity.this.comments.clear();
                        loaded = false;
                    }
                    FansCommentActivity.this.comments.addAll(result.items);
                    // The next load-more continues from prevCursor.
                    FansCommentActivity.this.nextPageKey = result.prevCursor;
                    commentAdapter.notifyDataSetChanged();
                    // The adapter total is set to totalPages from the response.
                    commentAdapter.setTotalCount(result.totalPages);
                }
            }
        });
    }

    private void confirmDelete(final long commentId){
        final ConfirmDialog dialog = ConfirmDialog.newInstance();
        dialog.setContent(getString(R.string.delete_comment_tip));
        dialog.setListener(new ConfirmDialog.ButtonListener()
        {
            @Override
            public void onNegativeClick()
            {
                dialog.dismissAllowingStateLoss();
            }

            @Override
            public void onPositiveClick() {
                dialog.dismissAllowingStateLoss();
                deleteComment(commentId);
            }
        });
        // The comment is deleted only from the positive button.
        dialog.show(getSupportFragmentManager(), "");
    }

    private void deleteComment(final long commentId){
        SocialApi.getInstance().deleteComment(commentId, new ResponseCallback(){
            @Override
            public void onSuccess(Object o){
                handleDeleteResult((PagedData) o);
            }

            public void handleDeleteResult(PagedData<Void> v){
                // Removes the first comment with the id and stops, which also avoids changing the
                // list during further iteration; the total then drops by one, never below 0.
                if(comments.size() > 0){
                    for(Comment comment : comments){
                        if(comment.id == commentId){
                            comments.remove(comment);
                            break;
                        }
                    }
                    commentAdapter.setTotalCount(commentAdapter.getTotalCount() > 0 ? commentAdapter.getTotalCount() - 1 : 0);
                    commentAdapter.notifyDataSetChanged();
                }
                // The success toast shows even when the list was empty and nothing was removed
                // locally.
                CommonUtils.showToast(getString(R.string.delete_comment_success));
            }

            @Override
            public void onFailure(int errorCode, String errorMsg){
                CommonUtils.showToast(getString(R.string.delete_fail));
            }
        });
    }
}
