/*
 * Shared base for list screens built on a pull-to-refresh list: it tracks refresh, pause and
 * request state, switches between a loading indicator and an empty message, and routes
 * pull-to-refresh and paging events to the subclass's reload and loadMore. initViews must run on
 * an inflated layout before showLoading or showEmptyMessage, since both touch the empty-state
 * views it looks up; listView and adapter are left for subclasses to assign. Subclasses report
 * request progress through onRequestStart, onDataLoaded and onError.
 */
package com.jalvebex.chushou.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.util.Logger;
import com.jalvebex.chushou.view.PullToRefreshListView;

import org.json.JSONObject;

public abstract class BaseListFragment extends Fragment 
{
    protected Context context = null;
    protected boolean	refreshing = false;
    protected int loadedCount = 0;
    protected boolean requesting = false;
	protected ImageView emptyImage = null;
	protected TextView emptyText = null;
	protected View emptyLayout = null;
    protected View contentView = null;
    protected boolean paused = false;
    protected View loadingView = null;
    protected PullToRefreshListView listView = null;
    protected BaseListAdapter adapter;
    
    // Called when the fragment is first created. 
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onPause() 
    {
        super.onPause();
        paused = true;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        paused = false;
    }

    protected void showLoading() 
    {
    	// Clearing the adapter count before showing the spinner hides rows left over from an
    	// earlier load.
    	if( adapter != null ) 
    	{
    		adapter.setCount(0);
    		adapter.notifyDataSetChanged();
    	}
    	
    	// A non-null loadingView is the only check here; emptyImage and emptyText are assumed to
    	// come from the same initViews call.
    	if(loadingView != null) 
    	{
			emptyImage.setVisibility(View.GONE);
    		loadingView.setVisibility(View.VISIBLE);
    		emptyText.setVisibility(View.VISIBLE);
    	}
    }    
    
    protected void showEmptyMessage(String text) 
    {
    	if(loadingView != null) 
    	{    		
    		// A null text keeps whatever message the TextView already holds, but the views still
    		// switch to the empty state.
    		if(text != null) 
    		{
    			emptyText.setText(text);
    			if(!text.equals(context.getString(R.string.s_no_available_network)))
    			{
    			
	    			if(text.equals(context.getString(R.string.str_nodata))
	    					|| text.equals(context.getString(R.string.str_nohistory))
	    					|| text.equals(context.getString(R.string.str_nolive))
	    					|| text.equals(context.getString(R.string.str_nosubscribe)))
	    			{
	    				emptyImage.setClickable(true);
	    			}
	    			else
	    			{
	    				emptyImage.setClickable(true);
	    			}
    			}
    		}
    		emptyText.setVisibility(View.VISIBLE);
    		emptyImage.setVisibility(View.VISIBLE);
    		loadingView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
    	}
    }
    
    protected void stopRefreshing()
    {
    	// Only a refresh that set the refreshing flag gets its header closed; otherwise this does
    	// nothing.
    	if( refreshing ) 
    	{
            listView.onRefreshComplete();
            refreshing = false;
    	}
    }
    
    protected void initViews(View view) 
    {
    	Logger.debug("View_Base", "init() <-----");
    	emptyLayout = view.findViewById(R.id.rl_empty);
		emptyImage = (ImageView) view.findViewById(R.id.iv_empty);

		// Tapping the empty image retries through the subclass's reload.
		emptyImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				reload();

			}
		});
    	emptyText = (TextView) view.findViewById(R.id.tv_empty);
    	loadingView = view.findViewById(R.id.iv_loading);
    	Logger.debug("View_Base", "init() ----->");
    }

    /**
     * notifyDataSetChanged makes the list query getCount again and redraw with the new size.
     */
    protected void setItemCount(int count) 
    {
    	if( adapter != null ) 
    	{
    		adapter.setCount(count);
    		adapter.notifyDataSetChanged();
    	}
    }
    
    abstract protected void reload();
    abstract protected void onDataLoaded(JSONObject response);
    abstract protected void onError(int errorCode, String errorMsg);
    abstract protected void onRequestStart();    
    abstract protected void loadMore();

    protected PullToRefreshListView.OnPagingListener pagingListener = new PullToRefreshListView.OnPagingListener() 
    {
        @Override
        public void onLoadMore() 
        {
            BaseListFragment.this.loadMore();
        }
    };
    
    protected PullToRefreshListView.OnRefreshListener refreshListener = new PullToRefreshListView.OnRefreshListener() 
    {
        @Override
        public void onRefresh() 
        {
        	// refreshing is set before reload so that stopRefreshing closes the pull header once
        	// the request succeeds or fails.
        	BaseListFragment.this.refreshing = true;
        	BaseListFragment.this.reload();
        }
    };
}
