/*
 * Shows the current user's uploaded game videos as one scrolling list: rows still pending or
 * rejected come first, then published rows, then a loading footer while more published rows remain
 * on the server. loadData sends two requests, one per section, and each answer arrives in its own
 * ResponseHandler, which refills the shared lists and notifies the adapter. The published section
 * pages forward: the server's breakpoint is kept and sent back by loadMore when the list is
 * scrolled to the footer. The adapter reads noPublishVideos, publishedVideos and totalCount
 * directly, so every position it computes depends on those three values.
 */
package com.jalvebex.chushou.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.http.async.ResponseData;
import com.http.async.ResponseHandler;
import com.jalvebex.chushou.api.ChuShouApi;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.VideoInfo;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.util.Logger;
import com.jalvebex.chushou.util.NetworkUtils;
import com.jalvebex.chushou.ui.VideoPlayer;
import com.jalvebex.chushou.view.ConfirmDialog;
import com.jalvebex.chushou.view.DecorationBuilder;
import com.jalvebex.chushou.view.DividerProvider;
import com.jalvebex.chushou.view.DividerVisibilityProvider;
import com.jalvebex.chushou.view.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @describe 已发布的视频
 */
public class PublishedVideoListFragment extends Fragment {
    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    public final int TYPE_PUBLISHED = 0;
    public final int TYPE_PENDING = 1;
    public final int TYPE_LOADING = 2;
    /**
     * Log tag passed to every Logger call here and in the delete callback.
     */
    public final String TAG = "AlrPubVideoFragment";
    private ArrayList<VideoInfo> videos = null;
    /**
     * Rows of the first section, so adapter position i maps straight to index i.
     */
    private ArrayList<VideoInfo> noPublishVideos = null;
    /**
     * Rows of the second section; adapter position p maps to index p - noPublishVideos.size().
     */
    private ArrayList<VideoInfo> publishedVideos = null;
    private RecyclerView recyclerView = null;
    private VideoListAdapter adapter = null;
    /**
     * Set when a next-page request is sent and cleared when publishedHandler gets any answer, so
     * the scroll listener sends at most one page request at a time.
     */
    private boolean loadingMore = false;
    /**
     * Server-side total of published videos from the last published response. While
     * publishedVideos is non-empty but shorter than this, getItemCount adds a footer row and
     * scrolling may load more.
     */
    private int totalCount = 0;
    /**
     * Set by loadData so that publishedHandler replaces the published list instead of appending to
     * it, and stops the pull-to-refresh header.
     */
    private boolean refreshing = false;
    /**
     * Paging cursor from the last published response, sent with the next loadMore call.
     */
    private String breakpoint = null;
    protected PtrClassicFrameLayout refreshLayout;

	public static PublishedVideoListFragment newInstance(){
		return new PublishedVideoListFragment();
	}

    /**
     * The three lists are created here, before any view or handler can read them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videos = new ArrayList<>();
        publishedVideos = new ArrayList<>();
        noPublishVideos = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with the activity's inflater and not attached, as the fragment manager attaches
        // the returned view itself.
        return LayoutInflater.from(getActivity()).inflate(R.layout.alr_no_publish_video_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list, the empty view and the refresh layout all come from the layout inflated in
        // onCreateView.
        recyclerView = (RecyclerView) view.findViewById(R.id.video_info_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), OrientationHelper.VERTICAL, false));
        adapter = new VideoListAdapter();
        recyclerView.setAdapter(adapter);

        // The sticky header decoration asks the adapter for header ids and header views, so the
        // section titles stay pinned while their rows scroll.
        StickyRecyclerHeadersDecoration decoration = new StickyRecyclerHeadersDecoration(adapter);
        recyclerView.addItemDecoration(decoration);

        // Add decoration for dividers between list items
        recyclerView.addItemDecoration(new DecorationBuilder(getActivity())
                .paintProvider((DividerProvider) adapter)
                .visibilityProvider((DividerVisibilityProvider) adapter)
                .build());
        // The empty view starts hidden; updateEmptyState shows it later only if both requests
        // return no rows.
        view.findViewById(R.id.empty_video_layout).setVisibility(View.GONE);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int state) {
                switch (state) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // The field is read instead of the callback argument; both refer to the
                        // same list here.
                        LinearLayoutManager layoutManager = (LinearLayoutManager) PublishedVideoListFragment.this.recyclerView.getLayoutManager();
                        int totalItemCount = layoutManager.getItemCount();
                        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                        Logger.info(TAG," last visible item coming "+lastVisibleItem +" totale count == "+totalItemCount);
                        // With 3 pending rows, 20 published and totalCount 45, getItemCount is 24;
                        // once the last visible position reaches 23 and no page is in flight, the
                        // next page is requested.
                        if (!loadingMore && (lastVisibleItem >= totalItemCount - 1) && publishedVideos.size() < totalCount) {
                            Logger.info(TAG," last visible item coming ");
                            // The footer row exists only when publishedVideos is non-empty, so
                            // paging starts only after a first page has arrived.
                            if (publishedVideos.size() > 0) {
                                loadMore(breakpoint);
                                // Set after the request is sent; publishedHandler clears it on
                                // success or failure.
                                loadingMore = true;
                            }
                        }
                        break;
                }
            }
        });
        // Must run after the view exists, since initRefreshLayout looks the layout up through
        // getView().
        initRefreshLayout();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both sections reload on every resume, including the return from the video player.
        loadData();
    }

    @Override
    public void onDetach() {
        // Lists and views are dropped here; stopRefresh and updateEmptyState check refreshLayout
        // and getView() for null before use.
        super.onDetach();
        videos = null;
        noPublishVideos = null;
        publishedVideos = null;
        recyclerView = null;
        adapter = null;
        breakpoint = null;
        refreshLayout = null;
        // The handlers are cancelled before their references are cleared, so pending requests are
        // stopped together with the lists they would write.
        noPublishHandler.cancel();
        noPublishHandler = null;
        publishedHandler.cancel();
        publishedHandler = null;
    }

    protected void initRefreshLayout() {
        refreshLayout = (PtrClassicFrameLayout) getView().findViewById(R.id.refresh_layout);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Closes the refresh header after 5 seconds even if publishedHandler never
                // answers; an earlier answer closes it first.
                frame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopRefresh();
                    }
                }, 5 * 1000);
                // Same reload as onResume, so pulling refreshes both sections.
                loadData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull is only accepted when the content cannot scroll up further, that is when
                // the list is at its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        // The last-update time shown in the header is tied to this fragment.
        refreshLayout.setLastUpdateTimeRelateObject(this);
        refreshLayout.setResistance(1.0f);
        refreshLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        refreshLayout.setDurationToClose(200);
        refreshLayout.setDurationToCloseHeader(1000);
        // With pull-to-refresh off, the refresh starts when the finger is released past the
        // threshold, not while still pulling.
        refreshLayout.setPullToRefresh(false);
        // The header stays on screen until refreshComplete is called.
        refreshLayout.setKeepHeaderWhenRefresh(true);
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 150);
    }

    public void loadData() {
        // Tells publishedHandler that its next answer replaces the list rather than appending to
        // it.
        refreshing = true;

        // The pending request always passes a null breakpoint, so it starts from the beginning;
        // its handler clears its list on every success.
        ChuShouApi.getInstance().listGameVideos(VideoInfo.STATUS_INVALID, 90, null, noPublishHandler);
        // A null breakpoint asks for the first published page; later pages go through loadMore
        // with the saved cursor.
        ChuShouApi.getInstance().listGameVideos(VideoInfo.STATUS_DEFAULT, 20, null, publishedHandler);
    }

    /**
     * Called from a delayed runnable and from the handlers, so it checks for a detached fragment
     * first.
     */
    protected void stopRefresh() {
        if (refreshLayout != null) {
            refreshLayout.refreshComplete();
        }
    }

    /**
     * Shares publishedHandler with loadData; with refreshing false the handler appends the new
     * page.
     */
    private void loadMore(String breakpoint) {
        ChuShouApi.getInstance().listGameVideos(VideoInfo.STATUS_DEFAULT, 20, breakpoint, publishedHandler);
    }

    /**
     * Handles the pending-section answer: on code 0 it replaces the whole list with the returned
     * items. A non-zero code leaves the list unchanged.
     */
    private ResponseHandler noPublishHandler = new ResponseHandler() {
        @Override
        public void onSuccess(ResponseData response) {
            Activity ctx = getActivity();
            // Answers that come after the activity is gone or finishing are logged and dropped.
            if (ctx != null && !ctx.isFinishing()) {
                String data = response.getText();

                try {
                    JSONObject allData = new JSONObject(data);
                    int code = allData.getInt("code");
                    // Only code 0 is treated as success.
                    if (code == 0) {
                        // 删除所有
                        noPublishVideos.clear();
                        // The items array and the count and breakpoint fields are read from the
                        // same data object.
                        JSONObject videoData = allData.getJSONObject("data");
                        JSONArray videoArray = videoData.getJSONArray("items");
                        int count = videoArray.length();

                        for (int i = 0; i < count; i++) {
                            JSONObject videoJson = videoArray.getJSONObject(i);
                            VideoInfo video = new VideoInfo(videoJson);
                            // Each pending item also carries the response's count and breakpoint
                            // in reserved and extra.
                            video.reserved = videoData.getInt("count");
                            video.extra = videoData.getString("breakpoint");
                            noPublishVideos.add(video);
                            Logger.info(TAG, " upload success !" + video.toString());
                        }
                        // The whole list is redrawn, because the pending section sits at the top
                        // and shifts every published position.
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                }
                // Runs after every processed answer, including when parsing failed, so the loading
                // view is hidden either way.
                updateEmptyState();
            } else {
                Logger.debug(TAG, "getNoPubVideoListHandler isFinishing");
            }
        }

        @Override
        public void onFailure(ResponseData response) {

        }
    };

    /**
     * Handles the published-section answer for both the first page and later pages, tells the
     * adapter which rows were added, and resets the loading and refreshing flags.
     */
    private ResponseHandler publishedHandler = new ResponseHandler() {
        @Override
        public void onSuccess(ResponseData response) {
            Activity ctx = getActivity();
            if (ctx != null && !ctx.isFinishing()) {
                String data = response.getText();

                try {
                    JSONObject allData = new JSONObject(data);
                    int code = allData.getInt("code");
                    if (code == 0) {
                        // 删除所有
                        if (refreshing) {
                            // Only for a fresh load; a next-page answer keeps the rows already
                            // shown.
                            publishedVideos.clear();
                        }
                        // Size before the new rows are added, used below to find where they start
                        // in adapter positions.
                        int count = publishedVideos.size();
                        JSONObject videoData = allData.getJSONObject("data");
                        JSONArray videoArray = videoData.getJSONArray("items");
                        totalCount = videoData.getInt("count");
                        // Stored for the next loadMore call; each page overwrites the cursor from
                        // the one before.
                        breakpoint = videoData.getString("breakpoint");
                        int size = videoArray.length();
                        for (int i = 0; i < size; i++) {
                            JSONObject videoJson = videoArray.getJSONObject(i);
                            VideoInfo video = new VideoInfo(videoJson);
                            video.reserved = totalCount;
                            video.extra = breakpoint;
                            // Every published row is marked STATUS_DEFAULT whatever state the JSON
                            // gives it.
                            video.state = VideoInfo.STATUS_DEFAULT;
                            publishedVideos.add(video);
                            Logger.info(TAG, " upload success !" + video.toString());
                        }
                        // True only for an appended page that added rows: with 3 pending, 20 old
                        // and 20 new rows, rows 23 to 42 are inserted. A first or refreshed page
                        // has count 0 and goes to notifyDataSetChanged.
                        if (count > 0 && count < publishedVideos.size()) {
                            if (publishedVideos.size() >= totalCount) {
                                // When the list has reached totalCount, getItemCount drops the
                                // footer, which sat at position pending + count, so that row is
                                // reported as removed first.
                                adapter.notifyItemRemoved(noPublishVideos.size() + count);
                            }
                            // Rows are inserted at the footer's old position, so a footer that
                            // stays is pushed to the end.
                            adapter.notifyItemRangeInserted(noPublishVideos.size() + count, publishedVideos.size() - count);
                        } else {
                            // Used for a first page, a refresh, or a page that returned no rows.
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // A non-zero code is handed with the server message to the shared error
                        // handler.
                        String message = allData.getString("message");
                        CommonUtils.handleHttpError(getActivity(), code, message);
                    }
                } catch (Exception e) {
                }

                // Cleared on every success so the next idle scroll can request another page.
                loadingMore = false;
                // Only a refresh or a resume reload closes the header; a page load leaves it
                // alone.
                if (refreshing) {
                    stopRefresh();
                    refreshing = false;
                }
                updateEmptyState();
            } else {
                Logger.debug(TAG, "getVideoListHandler isFinishing");
            }
        }

        @Override
        public void onFailure(ResponseData response) {
            // A failed page load must also clear the flag, or the scroll listener would never ask
            // again.
            loadingMore = false;
            if (refreshing) {
                stopRefresh();
                refreshing = false;
            }
            updateEmptyState();
            // getString needs the fragment attached; this path does not check getActivity() the
            // way onSuccess does.
            CommonUtils.showToast(getString(R.string.get_data_failed));
        }
    };


    /**
     * The empty view is shown only when both lists are empty. The loading layout is hidden after
     * the first processed response, whatever its outcome. It does nothing when getView() is null.
     */
    private void updateEmptyState() {
        if (getView() == null) {
            return;
        }
        View emptyViesw = getView().findViewById(R.id.empty_video_layout);
        View refreshView = getView().findViewById(R.id.refresh_layout);
        View loadView = getView().findViewById(R.id.loading_layout);

        // Both lists are read, so after only one of the two answers has arrived the choice may
        // change when the other one comes in.
        if (publishedVideos.size() == 0 && noPublishVideos.size() == 0) {
            if (publishedVideos.size() == 0 && noPublishVideos.size() == 0) {
                if (emptyViesw.getVisibility() == View.GONE) {
                    emptyViesw.setVisibility(View.VISIBLE);
                }
                if (refreshView.getVisibility() == View.VISIBLE) {
                    refreshView.setVisibility(View.GONE);
                }
            }
        } else {
            if (emptyViesw.getVisibility() == View.VISIBLE) {
                emptyViesw.setVisibility(View.GONE);
            }
            if (refreshView.getVisibility() == View.GONE) {
                refreshView.setVisibility(View.VISIBLE);
            }
        }
        // Whichever branch ran, the first processed answer ends the loading state.
        if (loadView.getVisibility() == View.VISIBLE) {
            loadView.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the footer row shown while more published pages exist; nothing is bound to it.
     */
    private class LoadingMoreViewHolder extends RecyclerView.ViewHolder {
        public LoadingMoreViewHolder(View itemView) {
            super(itemView);
        }
    }


    /**
     * Holds one published row; the bound VideoInfo is kept as the item view's tag so the click
     * handler can read it.
     */
    private class PublishedVideoViewHolder extends RecyclerView.ViewHolder {
        TextView verifyStatusView = null;
        RoundedImageView thumbnailView = null;
        TextView titleView = null;
        TextView categoryView = null;
        TextView giftCountView = null;
        TextView playCountView = null;
        TextView commentCountView = null;
        TextView sizeDurationView = null;
        View giftCommentLayout = null;

        public PublishedVideoViewHolder(View itemView) {
            super(itemView);
            thumbnailView = (RoundedImageView) itemView.findViewById(R.id.video_thumbnail);
            verifyStatusView = (TextView) itemView.findViewById(R.id.verify_status);
            titleView = (TextView) itemView.findViewById(R.id.video_title);
            categoryView = (TextView) itemView.findViewById(R.id.video_category);
            giftCountView = (TextView) itemView.findViewById(R.id.video_gift_count);
            playCountView = (TextView) itemView.findViewById(R.id.video_play_count);
            commentCountView = (TextView) itemView.findViewById(R.id.video_comment_count);
            sizeDurationView = (TextView) itemView.findViewById(R.id.video_size_duration_tv);
            giftCommentLayout = itemView.findViewById(R.id.video_gift_comment_layout);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is set in onBindViewHolder, so the click always opens the video
                    // bound at that moment.
                    VideoInfo info = (VideoInfo) v.getTag();
                    Intent intent = new Intent(getActivity(), VideoPlayer.class);
                    // The play URI is built from the video id and the fixed string passed here.
                    intent.setData(CommonUtils.buildPlayUri(String.valueOf(info.videoId), "2,1"));
                    intent.setAction(Intent.ACTION_VIEW);
                    // Started through the activity with request code 0x21, so the result goes to
                    // the activity and not to this fragment.
                    getActivity().startActivityForResult(intent, 0x21, null);
                }
            });
        }
    }

    /**
     * Holds one pending row; it uses the same item layout as a published row and its click handler
     * is set in onBindViewHolder.
     */
    private class PendingVideoViewHolder extends RecyclerView.ViewHolder {
        TextView verifyStatusView = null;
        RoundedImageView thumbnailView = null;
        TextView titleView = null;
        TextView categoryView = null;
        TextView giftCountView = null;
        TextView playCountView = null;
        TextView commentCountView = null;
        TextView sizeDurationView = null;
        View giftCommentLayout = null;

        public PendingVideoViewHolder(View itemView) {
            super(itemView);
            thumbnailView = (RoundedImageView) itemView.findViewById(R.id.video_thumbnail);
            verifyStatusView = (TextView) itemView.findViewById(R.id.verify_status);
            titleView = (TextView) itemView.findViewById(R.id.video_title);
            categoryView = (TextView) itemView.findViewById(R.id.video_category);
            giftCountView = (TextView) itemView.findViewById(R.id.video_gift_count);
            playCountView = (TextView) itemView.findViewById(R.id.video_play_count);
            commentCountView = (TextView) itemView.findViewById(R.id.video_comment_count);
            sizeDurationView = (TextView) itemView.findViewById(R.id.video_size_duration_tv);
            giftCommentLayout = itemView.findViewById(R.id.video_gift_comment_layout);
        }
    }

    /**
     * Adapter for both sections and the footer, also serving as divider paint, divider visibility
     * and sticky header source for the two decorations set up in onViewCreated.
     */
    private class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DividerProvider, DividerVisibilityProvider, StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

        @Override
        public Paint getDividerPaint(int parentPosition, RecyclerView parent) {
            // A new Paint is built on every call, filled with the white_5 colour and as wide as
            // the divider_height dimension.
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getResources().getColor(R.color.white_5));
            paint.setStrokeWidth(getResources().getDimension(R.dimen.divider_height));

            return paint;
        }

        @Override
        public boolean isDividerHidden(int parentPosition, RecyclerView parent) {
            // Hides the divider under the last pending row, where the section header follows. With
            // no pending rows the index is -1 and no divider is hidden.
            return parentPosition == noPublishVideos.size() - 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder result = null;
            // Both row types use the same item layout; the holder class decides how
            // onBindViewHolder fills it.
            if (viewType == TYPE_PUBLISHED) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.already_publish_video_item, parent, false);
                result = new PublishedVideoViewHolder(view);
            } else if (viewType == TYPE_PENDING) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.already_publish_video_item, parent, false);
                result = new PendingVideoViewHolder(view);
            } else {
                // Any other type, in practice TYPE_LOADING, gets the footer layout.
                View loadingFooterView = LayoutInflater.from(getActivity()).inflate(R.layout.loading_more_layout, parent, false);
                result = new LoadingMoreViewHolder(loadingFooterView);
            }
            return result;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof PublishedVideoViewHolder) {
                // Published rows come after the pending rows: with 3 pending rows, position 5
                // binds publishedVideos index 2.
                VideoInfo video = publishedVideos.get(position - noPublishVideos.size());
                PublishedVideoViewHolder pubHolder = (PublishedVideoViewHolder) holder;
                // When the gift/comment block is found hidden, it is shown again and the
                // size/duration line is hidden.
                if (pubHolder.giftCommentLayout.getVisibility() == View.GONE) {
                    pubHolder.giftCommentLayout.setVisibility(View.VISIBLE);
                    pubHolder.sizeDurationView.setVisibility(View.GONE);
                }
                pubHolder.verifyStatusView.setVisibility(View.GONE);
                pubHolder.titleView.setText(video.name);
                pubHolder.categoryView.setText(video.gameName);
                pubHolder.giftCountView.setText(CommonUtils.formatCountDefault(String.valueOf(video.giftCount)));
                pubHolder.playCountView.setText(CommonUtils.formatCountDefault(String.valueOf(video.playCount)));
                pubHolder.commentCountView.setText(CommonUtils.formatCountDefault(String.valueOf(video.commentCount)));
                ImageLoader.getInstance().displayImage(video.screenshot, pubHolder.thumbnailView);
                // Read back by the click listener set up in PublishedVideoViewHolder.
                holder.itemView.setTag(video);
            } else if (holder instanceof PendingVideoViewHolder) {
                PendingVideoViewHolder pHolder = (PendingVideoViewHolder) holder;
                // Pending rows sit at the top, so the position is the list index.
                VideoInfo data = noPublishVideos.get(position);
                pHolder.titleView.setText(data.name);
                ImageLoader.getInstance().displayImage(data.screenshot, pHolder.thumbnailView);
                pHolder.giftCommentLayout.setVisibility(View.GONE);
                // STATUS_INVALID rows show the upload_failed_icon drawable, the verify_failed
                // texts and a red size/duration line; every other state shows the verify_ing badge
                // and hides that line.
                if (data.state == VideoInfo.STATUS_INVALID) {
                    pHolder.titleView.setText(data.name);
                    pHolder.giftCommentLayout.setVisibility(View.GONE);
                    pHolder.sizeDurationView.setVisibility(View.VISIBLE);
                    Resources resource = getResources();
                    Drawable drawable = resource.getDrawable(R.drawable.upload_failed_icon);
                    int widthAndHeight = resource.getDimensionPixelSize(R.dimen.upload_status_icon_w_h);
                    // setCompoundDrawables uses the bounds as they are, so they are set to the
                    // square upload_status_icon_w_h size first.
                    drawable.setBounds(0, 0, widthAndHeight, widthAndHeight);
                    pHolder.sizeDurationView.setCompoundDrawables(drawable, null, null, null);
                    pHolder.sizeDurationView.setCompoundDrawablePadding(resource.getDimensionPixelSize(R.dimen.upload_status_icon_padding));
                    pHolder.sizeDurationView.setText(getString(R.string.verify_failed_tip));
                    pHolder.verifyStatusView.setBackgroundResource(R.drawable.verify_failed);
                    pHolder.verifyStatusView.setText(getString(R.string.verify_failed));
                    pHolder.categoryView.setText(data.gameName);
                    pHolder.sizeDurationView.setTextColor(Color.parseColor("#ff5959"));
                    ImageLoader.getInstance().displayImage(data.screenshot, pHolder.thumbnailView);
                } else {
                    pHolder.giftCommentLayout.setVisibility(View.GONE);
                    pHolder.verifyStatusView.setBackgroundResource(R.drawable.verify_ing);
                    pHolder.categoryView.setText(data.gameName);
                    pHolder.verifyStatusView.setText(getString(R.string.verify_ing));
                    pHolder.sizeDurationView.setVisibility(View.GONE);
                }
                // The id, not the position, is captured, so the delete later removes the right row
                // even if the list has changed by then.
                final long videoId = data.videoId;
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a pending row asks for confirmation before deleting it.
                        final ConfirmDialog dialog = ConfirmDialog.createWithTexts(
                                getString(R.string.cancel), getString(R.string.done), getString(R.string.delete_video_dlg_tip));
                        dialog.setListener(new ConfirmDialog.ButtonListener() {
                            @Override
                            public void onNegativeClick() {
                                dialog.dismissAllowingStateLoss();
                            }

                            @Override
                            public void onPositiveClick() {
                                // Without a connection only a toast is shown and no request is
                                // sent.
                                if (NetworkUtils.isNetworkConnected()) {
                                    // The delete call needs a server timestamp, so it is sent only
                                    // from inside the timestamp callback.
                                    ChuShouApi.getInstance().fetchTimestamp(new ChuShouApi.TimestampCallback() {
                                        @Override
                                        public void onTimestamp(String timestamp) {
                                            ChuShouApi.getInstance().deleteGameVideo(String.valueOf(videoId), timestamp, new ResponseHandler() {
                                                @Override
                                                public void onSuccess(ResponseData response) {
                                                    // The answer may come after the fragment's activity
                                                    // has finished, so it is dropped then.
                                                    if (getActivity() == null || getActivity().isFinishing()) {
                                                        Logger.debug(TAG, "deleteVideo isFinishing");
                                                        return;
                                                    }
                                                    try {
                                                        JSONObject data = new JSONObject(response.getText());
                                                        // The first row with this id is removed; if none
                                                        // matches, the list stays as it was but the toast
                                                        // and redraw still run.
                                                        if (data.getInt("code") == 0) {
                                                            // Removes the row with this video id, then redraws
                                                            // the whole list.
                                                            for (int i = 0; i < noPublishVideos.size(); i++) {
                                                                if (noPublishVideos.get(i).videoId == videoId) {
                                                                    noPublishVideos.remove(i);
                                                                    break;
                                                                }
                                                            }

                                                            // Success is reported only on code 0; other codes
                                                            // and parse errors are silent.
                                                            CommonUtils.showToast(getString(R.string.delete_video_success));
                                                            adapter.notifyDataSetChanged();
                                                        }
                                                    } catch (JSONException e) {

                                                    }
                                                }

                                                @Override
                                                public void onFailure(ResponseData response) {

                                                }
                                            });
                                        }
                                    });
                                } else {
                                    CommonUtils.showToast(getString(R.string.s_no_available_network));
                                }
                                // The dialog closes as soon as the request is started, without
                                // waiting for the answer.
                                dialog.dismissAllowingStateLoss();
                            }
                        });
                        // Shown through the fragment manager with an empty tag.
                        dialog.show(getFragmentManager(), "");
                    }
                });
            } else if (holder instanceof LoadingMoreViewHolder) {

            }

        }

        @Override
        public long getHeaderId(int position) {
            // Pending rows share header id 1 and all later rows, footer included, share id 2; the
            // sticky decoration starts a new header where the id changes.
            if (position < noPublishVideos.size()) {
                return 1;
            } else {
                return 2;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.publish_video_header_layout, parent, false);
            // The header needs no bound fields, so an anonymous holder wraps the inflated view.
            RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
            };

            return holder;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
            TextView textView = (TextView) holder.itemView.findViewById(R.id.header_tv);

            // Position 0 gets the no_publish title when pending rows exist and the published title
            // when the list starts with published rows; the header at any other position gets the
            // published title with its view set to GONE.
            if (position == 0 && noPublishVideos.size() > 0) {
                textView.setText(getString(R.string.no_publish));
            } else if (position == 0 && noPublishVideos.size() == 0) {
                textView.setText(getString(R.string.published));
            } else {
                holder.itemView.setVisibility(View.GONE);
                textView.setText(getString(R.string.published));
            }

        }

        @Override
        public int getItemCount() {
            int result = 0;
            // One extra row for the footer while published rows are loaded but fewer than
            // totalCount: 3 pending, 20 published and a total of 45 give 24 rows; once 45 are
            // loaded there are 48.
            if (publishedVideos.size() > 0 && publishedVideos.size() < totalCount) {
                result = publishedVideos.size() + noPublishVideos.size() + 1;
            } else {
                result = publishedVideos.size() + noPublishVideos.size();
            }
            return result;
        }

        @Override
        public int getItemViewType(int position) {
            int result = 0;
            if (position < noPublishVideos.size()) {
                result = TYPE_PENDING;
            } else if (position == noPublishVideos.size() + publishedVideos.size()) {
                result = TYPE_LOADING;
            } else {
                result = TYPE_PUBLISHED;
            }
            return result;
        }
    }
}
