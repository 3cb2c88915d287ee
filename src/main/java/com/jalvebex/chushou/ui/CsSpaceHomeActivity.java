/*
 * Shows the user's own space: a header with three count badges and entry buttons, a paged feed
 * list, pull-to-refresh and a floating menu for video upload and post editing. initView does a
 * full load of the first 20 items with a null cursor. Success goes to loadData, which reveals the
 * list, and failure goes to initListeners, which shows the retry state. Scrolling to the end
 * appends further pages using the stored cursor, and a ChatManager listener keeps the badges
 * current. Bus events handle post deletion and attachment previews, and OK results from the
 * screens opened here trigger a full reload.
 */
package com.jalvebex.chushou.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionMenu;
import com.jalvebex.chushou.UploadService;
import com.jalvebex.chushou.api.ChatManager;
import com.jalvebex.chushou.api.ResponseCallback;
import com.jalvebex.chushou.api.SocialApi;
import com.jalvebex.chushou.event.BusProvider;
import com.jalvebex.chushou.event.vo.ClickAttachEvent;
import com.jalvebex.chushou.event.vo.DeleteDynamicEvent;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.FeedAttachment;
import com.jalvebex.chushou.model.FeedInfo;
import com.jalvebex.chushou.model.PagedData;
import com.jalvebex.chushou.model.PendingVideo;
import com.jalvebex.chushou.model.StatCounts;
import com.jalvebex.chushou.ui.adapter.DynamicAdapter;
import com.jalvebex.chushou.ui.base.BaseScanVideoActivity;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.util.FloatDialog;
import com.jalvebex.chushou.view.ConfirmDialog;
import com.jalvebex.chushou.view.CsSpacePictureWall;
import com.jalvebex.chushou.view.DecorationBuilder;
import com.jalvebex.chushou.view.LoadingDataView;
import com.jalvebex.chushou.view.RefreshCallbacks;
import com.jalvebex.chushou.view.SetUploadVideoInfoDialog;
import com.photoselector.ui.PhotoPreviewActivity;
import com.tumblr.bookends.Bookends;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity acts as its own divider color and size provider for the decoration added in
 * setupRecyclerView.
 */
public class CsSpaceHomeActivity extends BaseScanVideoActivity implements View.OnClickListener, RefreshCallbacks.DividerColorProvider, RefreshCallbacks.DividerSizeProvider {
    private RecyclerView recyclerView = null;
    private Bookends<DynamicAdapter> wrapperAdapter = null;
    private LinearLayoutManager layoutManager = null;
    private FloatingActionMenu fabMenu = null;
    /**
     * Scroll position is captured before a full reload replaces the data and restored afterwards,
     * so reloading does not jump the list back to the top.
     */
    private Parcelable savedLayoutState = null;
    /**
     * The scroll listener only requests another page while this is true and no page request is
     * already running.
     */
    private boolean hasMore = true;
    private boolean loadingMore = false;
    private PtrClassicFrameLayout refreshLayout;
    private TextView videoCountView = null;
    private TextView fansMessageCountView = null;
    private TextView fansReviewCountView = null;
    private LoadingDataView loadingView2 = null;
    /**
     * A value of -1 means not yet read from resources; the getters fill these on first use and
     * then reuse them.
     */
    private int dividerColor = -1;
    private int dividerHeight = -1;
    /**
     * Kept in a field so onDestroy can remove the same listener instance that setupRecyclerView
     * added.
     */
    private ChatManager.OnDataListener countListener = null;
    /**
     * A null cursor requests the first page. Each successful page stores its prevCursor here, and
     * the next append passes it back.
     */
    private String cursor = null;
    /**
     * This is the list handed to the adapter. Appends add to it and pass it again, while a full
     * load or refresh replaces it with the fetched page.
     */
    private List<FeedInfo> dynamics = null;
    /**
     * A RESULT_OK reply to any of these four requests, or to the post detail (22) and the player (33)
     * that DynamicAdapter opens, reloads the whole list in onActivityResult.
     */
    private final int REQUEST_EDIT_DYNAMIC = 11;
    private final int REQUEST_VIDEO_MANAGER = 12;
    private final int REQUEST_FANS_MESSAGE = 13;
    private final int REQUEST_FANS_COMMENT = 14;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupRecyclerView must run before initData, because initView uses refreshLayout and
        // layoutManager, which are created there.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_cs_space_home);
        setupRecyclerView();
        initData();
    }

    @Override
    protected void initData() {
        loadingView2 = (LoadingDataView) findViewById(R.id.loadingView);
        // Retry reruns the whole first-page load.
        loadingView2.setOnReTryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initView();
            }
        });
        initView();
    }

    @Override
    protected void initView() {
        loadingView2.showLoading();
        // The list stays hidden while the loading view is up, and loadData shows it again.
        if (refreshLayout.getVisibility() == View.VISIBLE) {
            refreshLayout.setVisibility(View.GONE);
        }
        savedLayoutState = layoutManager.onSaveInstanceState();
        SocialApi.getInstance().getDynamicList(null, 20, new ResponseCallback() {
            @Override
            public void onSuccess(Object data) {
                onPagedData((PagedData<FeedInfo>) data);
            }

            public void onPagedData(PagedData<FeedInfo> data) {
                cursor = data.prevCursor;
                dynamics = data.items;
                DynamicAdapter da = (DynamicAdapter) wrapperAdapter.getWrappedAdapter();
                da.setDynamics(dynamics);
                wrapperAdapter.notifyDataSetChanged();
                // hasMore is true while the adapter's item count is below data.totalPages.
                hasMore = da.getItemCount() < data.totalPages;
                // The saved layout state is restored only after notifyDataSetChanged and loadData,
                // so it is applied to the new data.
                loadData();
                layoutManager.onRestoreInstanceState(savedLayoutState);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                // Failure is routed through initListeners, which switches the loading view to its
                // failed state with the retry button.
                initListeners();
            }
        });
    }

    @Override
    protected void initListeners() {
        loadingView2.showLoadFailed();
    }

    @Override
    protected void loadData() {
        loadingView2.hide();
        if (refreshLayout.getVisibility() == View.GONE) {
            refreshLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().getMainBus().unregister(this);
        ChatManager.getInstance().removeDataListener(countListener);
    }

    private void setupRecyclerView() {
        // The bus delivers DeleteDynamicEvent and ClickAttachEvent to the onEvent methods. The
        // matching unregister is in onDestroy.
        BusProvider.getInstance().getMainBus().register(this);
        findViewById(R.id.back_btn).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_content)).setText(getString(R.string.str_csspace));
        fabMenu = (FloatingActionMenu) findViewById(R.id.menu_enter);
        fabMenu.setClosedOnTouchOutside(true);
        findViewById(R.id.btn_upload_video).setOnClickListener(this);
        findViewById(R.id.btn_edit).setOnClickListener(this);

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        DynamicAdapter dynamicAdapter = new DynamicAdapter(this);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        wrapperAdapter = new Bookends<>(dynamicAdapter);
        recyclerView = (RecyclerView) findViewById(R.id.rv_infos);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DecorationBuilder.DividerDecorationBuilder(this).colorProvider((RefreshCallbacks.DividerColorProvider) this).sizeProvider((RefreshCallbacks.DividerSizeProvider) this).build());
        View headerView = layoutInflater.inflate(R.layout.csspace_home_infos_header, recyclerView, false);
        headerView.findViewById(R.id.btn_video).setOnClickListener(this);
        headerView.findViewById(R.id.btn_fans_message).setOnClickListener(this);
        headerView.findViewById(R.id.btn_fans_review).setOnClickListener(this);
        videoCountView = (TextView) headerView.findViewById(R.id.tv_video_count);
        fansMessageCountView = (TextView) headerView.findViewById(R.id.tv_fans_message_count);
        fansReviewCountView = (TextView) headerView.findViewById(R.id.tv_fans_review_count);
        // The badges start hidden and appear only when countListener reports a positive count.
        videoCountView.setVisibility(View.GONE);
        fansMessageCountView.setVisibility(View.GONE);
        fansReviewCountView.setVisibility(View.GONE);
        wrapperAdapter.addHeader(headerView);
        FrameLayout loadingMoreView = (FrameLayout) layoutInflater.inflate(R.layout.loading_more_layout, recyclerView, false);
        wrapperAdapter.addFooter(loadingMoreView);
        wrapperAdapter.a(false);
        recyclerView.setAdapter(wrapperAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // load the next page once the list settles on its last item before the footer
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Example: with one header, 20 items and one footer, the adapter count is 22,
                    // so this fires when position 21 is the last one visible. The loadingMore flag
                    // stops repeated idle events from sending duplicate requests.
                    if (hasMore && !loadingMore && layoutManager.findLastVisibleItemPosition() == (wrapperAdapter.getItemCount() - wrapperAdapter.getFooterCount())) {
                        wrapperAdapter.a(true);
                        loadingMore = true;
                        // The same page size of 20 is used here, continuing from the cursor left
                        // by the previous load.
                        SocialApi.getInstance().getDynamicList(cursor, 20, new ResponseCallback() {
                            @Override
                            public void onSuccess(Object data) {
                                onPagedData((PagedData<FeedInfo>) data);
                            }

                            public void onPagedData(PagedData<FeedInfo> data) {
                                cursor = data.prevCursor;
                                wrapperAdapter.a(false);
                                // The flag is cleared before the empty-page return. An empty page
                                // changes nothing, and a later scroll can still try again.
                                loadingMore = false;
                                List<FeedInfo> items = data.items;
                                if (items == null || items.size() == 0) {
                                    return;
                                }
                                if (dynamics == null) {
                                    dynamics = new ArrayList<>();
                                }
                                int oldCount = dynamics.size();
                                // This is the insertion point in wrapper positions. Example: one
                                // header and 20 existing items give 21, so 20 new items occupy
                                // wrapper positions 21 to 40.
                                int centerIndex = wrapperAdapter.getHeaderCount() + oldCount;
                                DynamicAdapter da = (DynamicAdapter) wrapperAdapter.getWrappedAdapter();
                                dynamics.addAll(items);
                                da.setDynamics(dynamics);
                                hasMore = da.getItemCount() < data.totalPages;
                                // A range insert, unlike notifyDataSetChanged, keeps the current
                                // scroll position and animates only the new rows.
                                wrapperAdapter.notifyItemRangeInserted(centerIndex, items.size());
                            }

                            @Override
                            public void onFailure(int errorCode, String errorMessage) {
                                wrapperAdapter.a(false);
                                // Clearing the flag on failure lets the next idle scroll at the
                                // end retry the same cursor.
                                loadingMore = false;
                                CommonUtils.showToast(errorMessage);
                            }
                        });
                    }
                }
            }
        });
        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.ptr);
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Pull-to-refresh restarts from a null cursor and replaces the whole list. Unlike
                // initView, it does not show the loading view or restore scroll state.
                SocialApi.getInstance().getDynamicList(null, 20, new ResponseCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        onPagedData((PagedData<FeedInfo>) data);
                    }

                    public void onPagedData(PagedData<FeedInfo> data) {
                        // refreshComplete is called on both success and failure so the pull header
                        // is released either way.
                        refreshLayout.refreshComplete();
                        cursor = data.prevCursor;
                        dynamics = data.items;
                        DynamicAdapter da = (DynamicAdapter) wrapperAdapter.getWrappedAdapter();
                        da.setDynamics(dynamics);
                        wrapperAdapter.notifyDataSetChanged();
                        hasMore = da.getItemCount() < data.totalPages;
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                        refreshLayout.refreshComplete();
                        CommonUtils.showToast(errorMessage);
                    }
                });
                // The refresh also asks ChatManager for fresh counts, which arrive through
                // countListener.
                ChatManager.getInstance().scheduleRefresh();
            }
        });
        ChatManager.getInstance().addDataListener(countListener = new ChatManager.OnDataListener() {
            @Override
            public void onData(StatCounts data) {
                // The done count drives the fans-message badge. Zero or less hides it, 1 to 10 is
                // shown as the number (7 shows "7"), and anything above 10 shows "10+" (11 shows
                // "10+").
                if (data.done > 0) {
                    if (fansMessageCountView.getVisibility() == View.GONE) {
                        fansMessageCountView.setVisibility(View.VISIBLE);
                    }
                    if (data.done > 10) {
                        fansMessageCountView.setText("10+");
                    } else {
                        fansMessageCountView.setText("" + data.done);
                    }
                } else {
                    if (fansMessageCountView.getVisibility() == View.VISIBLE) {
                        fansMessageCountView.setVisibility(View.GONE);
                    }
                }

                // The failed count drives the fans-review badge with the same hide, number and
                // "10+" rules.
                if (data.failed > 0) {
                    if (fansReviewCountView.getVisibility() == View.GONE) {
                        fansReviewCountView.setVisibility(View.VISIBLE);
                    }
                    if (data.failed > 10) {
                        fansReviewCountView.setText("10+");
                    } else {
                        fansReviewCountView.setText("" + data.failed);
                    }

                } else {
                    if (fansReviewCountView.getVisibility() == View.VISIBLE) {
                        fansReviewCountView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to this screen requests fresh badge counts.
        ChatManager.getInstance().scheduleRefresh();
    }

    /**
     * The delete request is sent only after the positive button in the confirm dialog. The
     * negative button just dismisses the dialog.
     */
    public void onEvent(DeleteDynamicEvent event) {
        final FeedInfo feed = event.dynamic;
        final ConfirmDialog dialog = ConfirmDialog.createWithTexts(getString(R.string.cancel), getString(R.string.done), getString(R.string.str_delete_dynamic_dlg_tip));
        dialog.setListener(new ConfirmDialog.ButtonListener() {
            @Override
            public void onNegativeClick() {
                dialog.dismissAllowingStateLoss();
            }

            @Override
            public void onPositiveClick() {
                SocialApi.getInstance().getDynamicForward(String.valueOf(feed.feedId), new ResponseCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        DynamicAdapter da = (DynamicAdapter) wrapperAdapter.getWrappedAdapter();
                        // removeDynamic's returned index is in adapter positions, so the header
                        // count is added to get the wrapper position. Example: index 3 with one
                        // header gives 4.
                        int position = da.removeDynamic(feed) + wrapperAdapter.getHeaderCount();
                        wrapperAdapter.notifyItemRemoved(position);
                        dialog.dismissAllowingStateLoss();
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                        // On failure the list is left untouched and the error message is shown in
                        // a FloatDialog.
                        dialog.dismissAllowingStateLoss();
                        FloatDialog.show(CsSpaceHomeActivity.this, errorMessage);
                    }
                });
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    public void onEvent(ClickAttachEvent event) {
        FeedAttachment pic;
        List<FeedAttachment> items;
        CsSpacePictureWall.ImageTag imageTag = event.clickItemData;
        pic = (FeedAttachment) imageTag.item;
        items = imageTag.items;
        int index = 0;
        // The preview opens at the clicked attachment. If it is null or indexOf returns -1, the
        // start index falls back to 0.
        if (pic != null && items != null) {
            index = items.indexOf(pic);
        }
        Intent intent = new Intent(this, PhotoPreviewActivity.class);
        intent.putExtra("position", (index >= 0) ? index : 0);
        ArrayList<com.photoselector.c.c> photos = new ArrayList<>();
        // Each attachment url becomes one entry in the photos list, in the same order, so the
        // start index lines up with it.
        for (FeedAttachment pictureItem : items) {
            com.photoselector.c.c photo = new com.photoselector.c.c();
            photo.a(pictureItem.url);
            photos.add(photo);
        }
        intent.putExtra("photos", photos);
        intent.putExtra("preview", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_upload_video:
                // The floating menu is closed before leaving, so it is not still open when the
                // user returns.
                if (fabMenu.isOpened()) {
                    fabMenu.close(true);
                }
                launchVideoChooser(new String[0]);
                break;
            case R.id.btn_edit:
                if (fabMenu.isOpened()) {
                    fabMenu.close(true);
                }
                startActivityForResult(new Intent(CsSpaceHomeActivity.this, EditDynamicActivity.class), REQUEST_EDIT_DYNAMIC);
                break;
            case R.id.back_btn:
                finish();
                break;
            case R.id.btn_video:
                startActivityForResult(new Intent(CsSpaceHomeActivity.this, VideoManagerActivity.class), REQUEST_VIDEO_MANAGER);
                break;
            case R.id.btn_fans_message:
                startActivityForResult(new Intent(CsSpaceHomeActivity.this, FansLeaveComActivity.class), REQUEST_FANS_MESSAGE);
                break;
            case R.id.btn_fans_review:
                startActivityForResult(new Intent(CsSpaceHomeActivity.this, FansCommentActivity.class), REQUEST_FANS_COMMENT);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a result other than RESULT_OK, leaves the list as it is.
        if ((requestCode == REQUEST_VIDEO_MANAGER || requestCode == REQUEST_EDIT_DYNAMIC || requestCode == REQUEST_FANS_MESSAGE || requestCode == REQUEST_FANS_COMMENT || requestCode == 22 || requestCode == 33) && Activity.RESULT_OK == resultCode) {
            initView();
        }
    }

    @Override
    protected void onVideoSelected(final PendingVideo video) {
        SetUploadVideoInfoDialog dialog = SetUploadVideoInfoDialog.newInstance(video);
        dialog.show(getSupportFragmentManager(), "");
        // The listener is attached after show, and the pending video is sent only when the user
        // confirms the dialog.
        dialog.setUploadListener(new SetUploadVideoInfoDialog.UploadInfoListener() {
            @Override
            public void onUploadInfoConfirmed(String title, String category, String desc) {
                // The confirmed title, category and description are written onto the pending video
                // before it is passed to UploadService with the insert action.
                video.category = category;
                video.desc = desc;
                video.title = title;

                Intent intent = new Intent(CsSpaceHomeActivity.this, UploadService.class);
                intent.putExtra("com.jalvebex.chushou.lu.params.upload_video", video);
                intent.setAction("com.jalvebex.chushou.lu.action.upload_insert");
                startService(intent);
            }
        });
    }

    @Override
    protected void onVideoError(int error) {
        // Only codes 2, 3, 5 and 6 produce a message; any other code is ignored.
        if (error == 2) {
            CommonUtils.showToast(getString(R.string.str_video_not_found));
        } else if (error == 3) {
            CommonUtils.showToast(getString(R.string.already_added));
        } else if (error == 5) {
            CommonUtils.showToast(getString(R.string.str_choose_video_not_support));
        } else if (error == 6) {
            CommonUtils.showToast(getString(R.string.upload_error_out_of_file_size));
        }
    }

    @Override
    public int getDividerColor(int position, RecyclerView parent) {
        if (dividerColor < 0) {
            dividerColor = parent.getResources().getColor(R.color.white_10);
        }
        // Example: with one header, 20 items and one footer, lastIndex is 22 - 1 - 1 = 20, so
        // positions 0 and 20 get a transparent divider and every other position gets the cached
        // color.
        int lastIndex = wrapperAdapter.getItemCount() - wrapperAdapter.getFooterCount() - wrapperAdapter.getHeaderCount();
        if (position == 0 || position == lastIndex) {
            return parent.getResources().getColor(android.R.color.transparent);
        } else {
            return dividerColor;
        }
    }

    @Override
    public int getDividerSize(int position, RecyclerView parent) {
        if (dividerHeight < 0) {
            dividerHeight = parent.getResources().getDimensionPixelSize(R.dimen.diver_line_large);
        }
        return dividerHeight;
    }
}
