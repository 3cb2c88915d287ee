/*
 * Wraps a RecyclerView inside a pull-to-refresh frame and adds paging driven by scrolling; both
 * views are inflated from one layout once this view finishes inflating from XML. A pull runs the
 * refresh listener and arms a 5 second timeout that closes the header. A scroll that brings the
 * last item into full view asks the load-more listener for the next page, at most once per growth
 * in item count. Callers must set a LinearLayoutManager and a LoadMoreAdapter before calling
 * initLoadMore, because the scroll callback casts the one and queries the other. Footer state is
 * switched through the view holder of the adapter's last row.
 */
package com.jalvebex.chushou.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.ui.adapter.LoadMoreAdapter;
import com.jalvebex.chushou.util.Logger;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

public class PtrLmRecyclerView extends FrameLayout
{
    private RecyclerView recyclerView = null;
    private RecyclerView.OnScrollListener scrollListener = null;
    private OnLoadMoreListener loadMoreListener = null;
    private PtrClassicFrameLayout ptrLayout = null;
    private OnRefreshListener refreshListener = null;
    private int lastVisiblePosition = 0;
    private int itemCount = 0;
    private int preLoadItemCount = 0;
    private boolean isLoadingMore = false;
    private LoadMoreAdapter adapter = null;
    /**
     * Posted on the pull frame when a refresh begins; it ends the refresh whether or not the
     * caller has called refreshComplete.
     */
    private final Runnable refreshTimeout = new Runnable() {
        @Override
        public void run() {
            refreshComplete();
        }
    };

    public PtrLmRecyclerView(Context context) {
        this(context, null);
    }

    public PtrLmRecyclerView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public PtrLmRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only this callback assigns recyclerView and ptrLayout, so every public method that
        // delegates to them needs this view to be inflated from XML first.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.recyclerview_ptr_loadmore_layout,this,true);
        recyclerView = view.findViewById(R.id.recycler_view);
        ptrLayout = view.findViewById(R.id.ptr_layout);
        initPtr();
    }

    private void initPtr(){
        ptrLayout.setPtrHandler(new PtrHandler(){
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                //最多5秒后结束刷新
                frame.removeCallbacks(refreshTimeout);
                // The callback removed just above is posted again, so back-to-back refreshes each
                // get a fresh 5000 ms window rather than several pending timeouts.
                frame.postDelayed(refreshTimeout,5000);
                if (null != refreshListener){
                    // Clearing the paging marks before the refresh lets the first scroll over the
                    // new data request a page again, even if the item count did not grow past the
                    // old mark.
                    resetLoadMoreState();
                    refreshListener.onRefresh();
                }

            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A refresh may start only when the content cannot scroll further up, as judged by
                // the library's default check.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        ptrLayout.setLastUpdateTimeRelateObject(this);
        ptrLayout.setResistance(1.0f);
        // The header must be pulled to 1.2 times its height; with pull-to-refresh off, the refresh
        // starts on release rather than as soon as that mark is crossed, and the header stays
        // shown while refreshing.
        ptrLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        ptrLayout.setDurationToClose(200);
        ptrLayout.setDurationToCloseHeader(1000);
        ptrLayout.setPullToRefresh(false);
        ptrLayout.setKeepHeaderWhenRefresh(true);
        postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        },150);
    }

    public void initLoadMore(){
        // Removing the previous listener first lets initLoadMore be called again without two
        // listeners each requesting the same page.
        recyclerView.removeOnScrollListener(scrollListener);
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) PtrLmRecyclerView.this.recyclerView.getLayoutManager();
                lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();
                itemCount = layoutManager.getItemCount();
                int count = PtrLmRecyclerView.this.getChildCount();
                // A pending load counts as finished once a scroll sees more items than when it was
                // requested: requested at 20 items, a scroll seeing 30 clears the flag and moves
                // the mark to 30.
                if (isLoadingMore && itemCount > preLoadItemCount){
                    isLoadingMore = false;
                    preLoadItemCount = itemCount;
                }
                Logger.debug("PtrLmRecyclerView"," visible item count == " + lastVisiblePosition + " pre item count" + preLoadItemCount
                        + " total item count == " + itemCount + " load more == " + isLoadingMore + " child count == " + count);
                // Paging is skipped entirely while the adapter's isLoadingMore returns false.
                if (!adapter.isLoadingMore())return;
                // Fires when the last fully visible position is within one of the item count: with
                // 20 items, position 19 gives 1 and triggers, while position 18 gives 2 and does
                // not.
                if (!isLoadingMore && itemCount - lastVisiblePosition <= 1){
                    if (null != loadMoreListener){
                        loadMoreListener.onLoadMore(itemCount,lastVisiblePosition);
                    }
                    isLoadingMore = true;
                    preLoadItemCount = itemCount;
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        // Only affects an adapter that is already set and still has no footer view, so setAdapter
        // should come before this call.
        if (adapter != null && adapter.getFooterView() == null){
            adapter.setKnownTotal(R.layout.loading_more_layout);
        }

    }

    /**
     * Also called at the start of each refresh, before the refresh listener runs.
     */
    public void resetLoadMoreState(){
        preLoadItemCount = 0;
        isLoadingMore = false;
    }



    public void setLayoutManager(RecyclerView.LayoutManager layoutManager){
        recyclerView.setLayoutManager(layoutManager);
    }

    public void setAdapter(LoadMoreAdapter adapter){
        this.adapter = adapter;
        recyclerView.setAdapter(adapter);
    }

    public void setHasFixedSize(boolean enable){
        recyclerView.setHasFixedSize(enable);
    }

    public void addItemDecoration(RecyclerView.ItemDecoration decor){
        recyclerView.addItemDecoration(decor);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener){
        this.loadMoreListener = loadMoreListener;
    }


    public void refreshComplete(){
        ptrLayout.refreshComplete();
    }

    public void setOnRefreshListener(OnRefreshListener listener){
        this.refreshListener = listener;
    }

    public void showLoadingMore(){
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // switch does nothing while the footer row is off screen or of another type.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(adapter.getItemCount()-1);
        if (holder instanceof LoadMoreAdapter.LoadMoreViewHolder){
            ((LoadMoreAdapter.LoadMoreViewHolder) holder).showLoadingLayout();
        }
    }

    public void showLoadMoreError(){
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(adapter.getItemCount()-1);
        if (holder instanceof LoadMoreAdapter.LoadMoreViewHolder){
            ((LoadMoreAdapter.LoadMoreViewHolder) holder).showRetryLayout();
        }
    }
    public void setReTryLoadMoreListener(OnClickListener listener){
        if (adapter != null){
            // Shows the retry layout before wiring the click listener, and does nothing if no
            // adapter has been set.
            showLoadMoreError();
            adapter.setRetryListener(listener);
        }
    }

    public RecyclerView.LayoutManager getLayoutManager(){
        return recyclerView.getLayoutManager();
    }



    public interface OnRefreshListener{
        void onRefresh();
    }


    /**
     * Receives the item count and the last fully visible position seen at the moment of the
     * trigger.
     */
    public interface OnLoadMoreListener{
        void onLoadMore(int totalItemCount,int lastVisibleItem);
    }

}
