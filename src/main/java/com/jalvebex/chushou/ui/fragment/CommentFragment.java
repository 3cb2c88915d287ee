/*
 * Shows the comment list for the video loaded in the hosting VideoPlayer, fetching pages through
 * ChuShouApi.getVideoComments. onCreateView inflates the layout and runs initViews, which wires
 * the adapter and the refresh and paging listeners; onResume then reads the video id from the
 * player overlay and starts the first request. Every response passes through requestCallback into
 * onDataLoaded or onError, which append to or clear the shared comments list and tell the list
 * view whether paging can go on. Refresh and reload pass a null cursor to fetch from the start,
 * while loadMore passes the id of the last loaded comment.
 */
package com.jalvebex.chushou.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.http.async.ResponseData;
import com.http.async.ResponseHandler;
import com.jalvebex.chushou.api.ChuShouApi;
import com.jalvebex.chushou.api.GameZoomParser;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.CategoryList;
import com.jalvebex.chushou.model.Comment2;
import com.jalvebex.chushou.model.Result;
import com.jalvebex.chushou.model.VideoDetail;
import com.jalvebex.chushou.ui.VideoPlayer;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.util.Logger;
import com.jalvebex.chushou.util.NetworkUtils;
import com.jalvebex.chushou.util.PlayerViewHelper;
import com.jalvebex.chushou.view.PullToRefreshListView;
import com.jalvebex.chushou.view.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentFragment extends BaseListFragment
{
    View rootView = null;
    public String roomId;
    /**
     * True while headerView is attached, so updateHeader adds or removes it at most once per
     * change.
     */
    private boolean headerAdded = false;
    private View headerView = null;
    PullToRefreshListView commentList;
	RelativeLayout emptyContainer;
	private boolean resetOnLoad = false;// clear the list when the next response arrives
	private ArrayList<Comment2> comments;
	private OnCommentClickListener itemClickListener = null;
	private OnDeleteListener deleteListener = null;
	public Context activity;
	private PlayerViewHelper playerInfo;

    public interface OnCommentClickListener
	{
		void onCommentClick(Comment2 itemClicked);
	}
    
    public interface OnDeleteListener {
        void onDelete(Comment2 comment);
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// context is captured here because initViews, called from onCreateView, needs it before
		// any later callback.
		context = getActivity();
		activity = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.view_game_banrrage_page, null);
        commentList = (PullToRefreshListView) rootView.findViewById(R.id.list_game_banrrage);
        // initView skips view setup when the activity is null or finishing, leaving listView and
        // adapter unset.
        initView();
		return rootView;
	}

    @Override
    public void initViews(View view) 
    {		
    	Logger.debug("View_Game_Comment", "init() <-----");
    	super.initViews(view);
    	// The cast requires the host activity to be a VideoPlayer; playerInfo supplies the overlay
    	// whose videoId becomes roomId.
    	playerInfo = ((VideoPlayer)context).getPlayerViewHelper();
    	requesting = false;
        headerAdded = false;
        // listView takes commentList as found in onCreateView, before commentList is looked up
        // again from the passed view.
        listView = commentList;
        // resetOnLoad makes the first response replace, rather than append to, any existing
        // comments.
        resetOnLoad = true;
        if (comments != null)
		{
			comments.clear();
		}
        // With refreshing set, onRequestStart resets loadedCount and stopRefreshing runs
        // onRefreshComplete after the first response.
        refreshing = true;
        loadedCount = 0;
        commentList = (PullToRefreshListView) view.findViewById(R.id.list_game_banrrage);
        emptyContainer = (RelativeLayout) view.findViewById(R.id.rl_empty);
        adapter = new CommentAdapter(context);
        listView.setAdapter(adapter);
        listView.setonRefreshListener(refreshListener);
        // pagingListener2 calls the same loadMore as the inherited pagingListener.
        listView.setPagingableListener(pagingListener2);
		headerView = LayoutInflater.from(getActivity()).inflate(R.layout.empty_comment_tip_layout, null);
        // showLoading reaches CommentAdapter.setCount, which copies the just-cleared comments
        // list, so the list is empty until data arrives.
        showLoading();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (itemClickListener != null && comments != null && comments.size() > 0)
				{
					// Positions include the header row, so list position 1 maps to
					// comments.get(0); this reads the fragment's list, not the adapter's copy.
					Comment2 comment = comments.get(position - 1);// 因为head view
					itemClickListener.onCommentClick(comment);
				}
			}
		});
        
        Logger.debug("View_Game_Comment", "init() ----->");
    }
    
    private void updateHeader(VideoDetail newInfo) 
    {
        // Synchronizing on the fragment keeps the add/remove decision and the headerAdded update
        // together.
        synchronized (this) 
        {
            // The tip header shows only while the adapter is empty: it is added when the count is
            // 0 and removed once items exist.
            if (!headerAdded && (adapter.getCount() == 0)) 
            {
                listView.addHeaderView(headerView);
                headerAdded = true;
            } 
            else if (headerAdded && (adapter.getCount() > 0))
            {
            	listView.removeHeaderView(headerView);
                headerAdded = false;
            }
        }
    }
    
    private ResponseHandler requestCallback = new ResponseHandler() 
    {
        @Override
        public void onStart(ResponseData response) 
        {
            onRequestStart();
        }
        
        // Parses response.getText() as JSON and passes it to onDataLoaded. On a JSONException
        // onError runs with code -1.
        @Override
        public void onSuccess(ResponseData response) 
        {
            try 
            {
                JSONObject json = new JSONObject(response.getText());
                onDataLoaded(json);
            } 
            catch (JSONException e) 
            {
            	// Parse failures report code -1 with no message, which onError turns into the
            	// network-busy text.
            	onError(-1, null);
            	stopRefreshing();
            }
        }
        
        @Override
        public void onFailure(ResponseData error) 
        {
        	onError(-1, null);
        	stopRefreshing();
        }
    };
	void initView()
	{
		if (context != null && !((Activity)context).isFinishing())
		{
			initViews(rootView);
		}
	}

	public void requestComments() {
        // requesting stays true after this call and only initViews resets it, so setRoomId from
        // onResume requests once per view setup.
        requesting = true;
        // Without a network no request is made and the empty state shows the no-network string
        // instead.
        if(NetworkUtils.isNetworkConnected())
         ChuShouApi.getInstance().getVideoComments(roomId, null, requestCallback);
        else
		showEmptyMessage(context.getString(R.string.s_no_available_network));
	}
	
	/**
	 * Keeps its own snapshot of comments in items; getCount reports the snapshot's size, and
	 * setCount ignores its argument and copies the fragment's list again, so setItemCount only
	 * refreshes the snapshot.
	 */
	private class CommentAdapter extends BaseListAdapter {
	    private ArrayList<Comment2> items = new ArrayList<>();
	    public CommentAdapter(Context context) {
	        super(context);
	    }
	    public int getCount() {
	        return items.size();
	    }

	    @Override
	    public void setCount(int c) {
	    	// While comments is still null the snapshot is left as it is.
	    	if(CommentFragment.this.comments != null)
	    		items = new ArrayList<>(CommentFragment.this.comments);
	    }
	    
	    public Comment2 getComment(int index) {
	        return items.get(index);
	    }
	    
	    @Override
	    public Object getItem(int position) {
	    	return getComment(position);
	    }
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	        // Rows are inflated once and then reused; findViewCached keeps child lookups on the
	        // reused view's tag.
	        if (convertView == null) 
	        {
                convertView = inflater.inflate(R.layout.game_comment_item, null);
	        }
	        // Positions beyond the snapshot return the recycled view unchanged.
	        if (position < items.size()) {
	            RoundedImageView iv_thumb = (RoundedImageView) findViewCached(convertView, R.id.iv_thumb);
	            TextView tv_top = (TextView) findViewCached(convertView, R.id.tv_top);
	            TextView tv_content = (TextView) findViewCached(convertView, R.id.tv_bottom);
	            TextView tv_time = (TextView) findViewCached(convertView, R.id.tv_time);
	            final Comment2 comment = getComment(position);
	            
	          //加载聊天用户头像
                String url = comment.avatarUrl;
                ImageLoader.getInstance().displayImage(url, iv_thumb);
                
                //用户的性别
                String gender = comment.gender;
                // Only the exact value "female" gets the female icon; null or any other value gets
                // the male one.
                int resId ;
                if (gender != null && gender.equals("female")) {
                    resId = R.drawable.user_female_small;
                } else {
                    resId = R.drawable.user_man_small;
                }
                tv_top.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(resId),null);
                tv_top.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.gender_margin));

                if (comment.nickname != null && comment.nickname.length() > 0) 	//加载用户
                {
                    tv_top.setText(comment.nickname);
                }
                else
                {
                    tv_top.setText("");
                }

                if (comment.content != null && comment.content.length() > 0) 	//加载弹幕
                {
                	//这条弹幕是回复的, 我们来构建我们的回复字符串
                	if (comment.replyTo != null) {
                		// Content is trimmed in both branches; a reply shows the reply prefix, the
                		// colored nickname, then the text.
                		tv_content.setText(buildReplyText(comment.replyTo.nickname, comment.content.trim()));
                	} else {
                		tv_content.setText(comment.content.trim());
                	}
                }
                else
                {
                	tv_content.setText("");
                }
                
                // A time of 0 counts as unknown and leaves the time blank.
                if (comment.time != 0) 
                {
                	tv_time.setText(CommonUtils.formatTimeAgo(comment.time));
                }
                else
                {
                	tv_time.setText("");
                }
                // The delete icon is drawn on the time view, so a tap on tv_time is the delete
                // action; the listener is rebuilt on each bind so it captures this row's comment.
                tv_time.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.delete_comment_item_btn), null);
                tv_time.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.gender_margin));
                tv_time.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (deleteListener != null) {
                            deleteListener.onDelete(comment);
                        }
                    }
                });

	        }
             return convertView;
	    }

		/**
		 * Colors only the nickname and its trailing space: if reply_str is 3 characters and the
		 * name is "Ann", the span covers offsets 3 to 7, and the content appended afterwards stays
		 * uncolored because the span's end is exclusive.
		 */
		private SpannableStringBuilder buildReplyText(String replyName, String content) {
			SpannableStringBuilder builder = new SpannableStringBuilder("");
			String replyStr = getString(R.string.reply_str);
			builder.append(replyStr);
			builder.append(replyName + " ");
			builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.nick_name_color)),
					replyStr.length(), builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			builder.append(content);
			return builder;
		}

	}
	public void setItemClickListener(OnCommentClickListener listener)
	{
		itemClickListener = listener;
	}

    public void setDeleteListener(OnDeleteListener listener) {
        deleteListener = listener;
    }
	public void onCommentChanged(String comment)
	{
		
	}

    /**
     * Stores the video id and requests the first page unless a request has already started.
     */
    private void setRoomId(String roomId) 
    {
    	this.roomId = roomId;
        if (! requesting) 
            requestComments();
    }
    
    @Override
    public void onResume() 
    {
        super.onResume();
        
        // playerInfo is null until initViews runs; the overlay's videoId serves as the room id.
        if (playerInfo != null) 
        {        	
        	if( playerInfo.getOverlay() != null )
        		setRoomId(playerInfo.getOverlay().videoId);
        	
        }
    }
	public void refreshComments()
	{
		// Restarts from the first page; offline it closes the refresh header and shows a toast
		// rather than the empty state.
		refreshing = true;
		loadedCount = 0;
		if (comments != null)
		{
			comments.clear();
		}
        if(NetworkUtils.isNetworkConnected())
        {
            resetOnLoad = true;
    		ChuShouApi.getInstance().getVideoComments(roomId, null, requestCallback);
        }
		else
		{
			stopRefreshing();
			Toast.makeText(context, R.string.s_no_available_network, Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	protected void onRequestStart()
	{
		// During a refresh the count restarts; otherwise the spinner shows only before the first
		// page, so paging requests don't blank the list.
		if (refreshing) 
		{
            loadedCount = 0;
		}
		else if (loadedCount == 0)
		{
        	showLoading();			
		}
	}

    @Override
    protected void onError(int errorCode, String errorMsg) 
    {
		// With nothing loaded, an error replaces the list with an empty message: code -2 without a
		// message picks the no-data text, any other code the network-busy text. Once items exist
		// they stay, paging ends through onLoadMoreComplete(true, true), and a toast is shown.
		if (loadedCount == 0)
		{
			String busyMsg = errorMsg;
			if (CommonUtils.isEmptyOrNull(errorMsg))
			{
				busyMsg = context.getString(R.string.s_network_busy);
				if (errorCode == -2)
				{
					busyMsg = context.getString(R.string.str_nodata);
				}
			}
			adapter.setCount(0);
			showEmptyMessage(busyMsg);
		}
		else
		{
			listView.onLoadMoreComplete(true, true);
			String busyMsg = errorMsg;
			if (CommonUtils.isEmptyOrNull(errorMsg))
			{
				busyMsg = context.getString(R.string.s_network_busy);
			}
			Toast.makeText(context, busyMsg, Toast.LENGTH_SHORT).show();
		}
		// Cleared so that a later page appends instead of replacing.
		resetOnLoad = false;
    }

    @Override
    protected void onDataLoaded(JSONObject response) 
    {
        if (response != null) 
        {
        	// rl_empty is hidden as soon as any response arrives; onError can show it again
        	// through showEmptyMessage.
        	emptyContainer.setVisibility(View.GONE);
        	Result result = GameZoomParser.parseComments(response);
			// Only code 0 with a payload counts as success; other codes pass the server's message
			// on to onError.
			if(result.code == 0 && result.payload != null)
			{
				CategoryList list = (CategoryList) result.payload;
				if( list != null && list.entries != null && list.entries.size() != 0 )
				{
					// The first non-empty page becomes the comments list itself; later pages
					// append, or replace everything while resetOnLoad is set.
					if(comments == null)
						comments = list.entries;
					else
					{
						if( resetOnLoad )
						{
							comments.clear();
						}
						comments.addAll(list.entries);
					}
					if( comments != null ) 
					{
	            		loadedCount += comments.size();
	            	}
					// CommentAdapter sizes itself from comments, not from this argument.
					setItemCount(loadedCount);
					listView.onLoadMoreComplete(true, false);
				}
				else
				{
					// An empty page after earlier data ends paging; with nothing loaded it becomes
					// the no-data error (-2).
					if (loadedCount > 0)
					{
						listView.onLoadMoreComplete(false, false);
					}
					else
					{
						this.onError(-2, null);// 无数据
					}
				}
				stopRefreshing();
			}
			else
			{
				this.onError(result.code, result.message);
				stopRefreshing();
			}
        }
        else
        {
        	this.onError(-1, null);// 数据异常
        	stopRefreshing();
        }
        
        // The header check runs after every response, success or failure, once the adapter count
        // has settled.
        if(playerInfo.getOverlay() != null)
        	updateHeader(playerInfo.getOverlay());
    	// Cleared after every response, so only the first response after a reset replaces the
    	// list.
    	resetOnLoad = false;
    }

    @Override
    protected void setItemCount(int count) {
    	super.setItemCount(count);
    }    
    
	@Override
	protected void loadMore()
	{
		if(NetworkUtils.isNetworkConnected()){
		// With no comments loaded there is no cursor, so paging ends without a request.
		if (comments == null || comments.isEmpty())
		{
			listView.onLoadMoreComplete(true, false);
			return;
		}
		// The last loaded comment's id is the cursor for the next page; the response appends
		// because resetOnLoad is normally false by then.
		String s = comments.get(comments.size()-1).id;
		ChuShouApi.getInstance().getVideoComments(roomId, s, requestCallback);	
		}else{
			listView.onLoadMoreComplete(true, true);
			Toast.makeText(context, R.string.s_no_available_network, Toast.LENGTH_SHORT).show();
		}
		
	}
	// Caches looked-up child views in a SparseArray stored as the parent's tag
	@SuppressWarnings("unchecked")
	public <T extends View> T findViewCached(View parent, int rid) 
    {
        // Each row view keeps one SparseArray keyed by view id, so findViewById runs once per id
        // for each row.
        SparseArray<View> cache = (SparseArray<View>) parent.getTag();
        if( cache == null ) 
        {
            cache = new SparseArray<View>();
            parent.setTag(cache);
        }
        
        // A lookup that finds nothing stores null and is tried again on the next call.
        View v = cache.get(rid);
        if( v == null ) 
        {
            v = parent.findViewById(rid);
            cache.put(rid, v);
        }
        
        return (T)v;
    }

	protected PullToRefreshListView.OnPagingListener pagingListener2 = new PullToRefreshListView.OnPagingListener() 
    {
        @Override
        public void onLoadMore() 
        {
        	CommentFragment.this.loadMore();
        }
    };
	@Override
	protected void reload() 
	{
		// Same steps as refreshComments; this is what pull-to-refresh and the empty-image tap
		// invoke.
		refreshing = true;
		loadedCount = 0;
		if (comments != null)
		{
			comments.clear();
		}
        if(NetworkUtils.isNetworkConnected()){
            resetOnLoad = true;
    		ChuShouApi.getInstance().getVideoComments(roomId, null, requestCallback);
        }		
		else
		{
			stopRefreshing();
			Toast.makeText(context, R.string.s_no_available_network, Toast.LENGTH_SHORT).show();
		}
	}
}
