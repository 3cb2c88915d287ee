package com.jalvebex.chushou.api;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.http.async.ResponseData;
import com.http.async.ResponseHandler;
import com.jalvebex.chushou.model.ChatMessage;
import com.jalvebex.chushou.model.ChatMessagePage;
import com.jalvebex.chushou.model.PagedData;
import com.jalvebex.chushou.model.StatCounts;
import com.jalvebex.chushou.util.AppPreferences;
import com.jalvebex.chushou.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Singleton that runs three repeating jobs through one Handler: chat polling, viewer count and
 * unread stat counts. Each job reschedules itself from its own response.
 */
public final class ChatManager
{
	private static final String TAG = ChatManager.class.getSimpleName();
	private static ChatManager sInstance = null;
	private List<ChatMessage> filteredMessages;
	
	public ArrayList<ChatMessage> recentMessages = null;
	public ArrayList<ChatMessage> allMessages = null;
	
	@SuppressWarnings("unused")
	private boolean enabled = true;
	
	private String lastCursor = null;
	private long roomId = 0;
	private String currentUser = null;
	
	public ChatMessage pinnedMessage = null;
	public ChatMessage latestMessage = null;
	
	public ArrayList<OnMessagesListener> messagesListeners = null;
	public ArrayList<OnMessageCountListener> messageCountListeners = null;
	public ArrayList<OnViewerCountListener> viewerCountListeners = null;
	private ArrayList<OnDataListener> dataListeners = null;
	
	public HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

    private HashMap<String, ChatMessage> userMessages = new HashMap<>();
	
	private boolean heartbeatStarted = false;
	private boolean polling = false;
	private int totalCount = 0;
	public int viewerCount = 0;

    /** 上次获取的屏蔽消息类型，用于判断设置是否变化 */
    private Set<Integer> blockedTypes = new HashSet<Integer>();
	
	/**
	 * Message codes: 3 polls chat from lastCursor, 4 fetches the viewer count, 5 fetches unread
	 * counts. new Handler() binds to the Looper of the thread that builds the instance, so
	 * getInstance must first run on a thread that has one.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case 3:
					ChuShouApi.getInstance().getChatMessages(roomId, lastCursor, chatCallback);
					break;
				case 4:
					ChuShouApi.getInstance().getOnlineCount(roomId, viewerCountCallback);
					break;
				case 5:
					SocialApi.getInstance().getUnreadCount(refreshCallback);
					break;
			}
		}
	};
	
	/**
	 * Each page replaces recentMessages; updateMessages then merges it into allMessages.
	 */
	private ResponseHandler chatCallback = new ResponseHandler()
	{
		@Override
		public void onSuccess(ResponseData ret)
		{
			try
			{
				JSONObject rootObject = new JSONObject(ret.getText());
				if (rootObject.getInt("code") == 0)
				{
					ChatMessagePage page = new ChatMessagePage(rootObject.getString("data"));
					recentMessages.clear();
					if (page.messages.size() != 0)
					{
						// existIds only drops repeats inside this page. Ids already seen on
						// earlier pages are filtered against allMessages in updateMessages.
						Set<Long> existIds = new HashSet<>();
						for (ChatMessage msg : page.messages)
						{
							long id = msg.id;
							if (existIds.contains(id))
							{
								Logger.error(TAG, "exist info id (" + id + "):" + msg.contentText);
								continue;
							}
							// Type 1 becomes 6 when the sender's nickname equals currentUser and 5
							// otherwise, so listeners see the final type.
							if (msg.type == 1)
							{
								if (TextUtils.equals(msg.nicknameText, currentUser))
								{
									msg.type = 6;
								}
								else
								{
									msg.type = 5;
								}
							}
							else if (msg.type == 3 && msg.gift != null)
							{
								// totalCount keeps growing across pages for the life of this
								// instance. Gift counts 2 then 3 reach listeners as 2, then 5.
								totalCount += msg.gift.count;
								if (messageCountListeners != null && messageCountListeners.size() > 0)
								{
									for (OnMessageCountListener listener : messageCountListeners)
									{
										listener.onMessageCount(totalCount, msg);
									}
								}

                                // The first gift message from each nickname is kept, and its
                                // gift.totalCount collects later counts. Sender A giving 2 then 3
                                // leaves A's stored message at totalCount 5.
                                if (!userMessages.containsKey(msg.nicknameText)){
                                    userMessages.put(msg.nicknameText, msg);
                                    userMessages.get(msg.nicknameText).gift.totalCount = msg.gift.count;
                                }else {
                                    userMessages.get(msg.nicknameText).gift.totalCount += msg.gift.count;
                                }
                            }
							recentMessages.add(msg);
							existIds.add(id);
						}
						if (recentMessages.size() > 0)
						{
							updateMessages();
						}
					}
					// The cursor moves only on code 0. A failed or rejected poll asks again from
					// the same cursor.
					lastCursor = page.breakpoint;
				}
			}
			catch (Exception e)
			{
			}
			Logger.debug(TAG, "chat success  == " + ret.getText());
			// The next poll is chained off this response and runs one second after it, only while
			// polling is on.
			if (polling)
			{
				handler.sendEmptyMessageDelayed(3, 1000);
			}
		}

		@Override
		public void onFailure(ResponseData ret)
		{
			Logger.debug(TAG, "chat error " + ret.getText());
			if (polling)
            {
                handler.sendEmptyMessageDelayed(3, 1000);
            }
		}

		@Override
		public void onFinish(ResponseData ret)
		{
			Logger.debug(TAG, "chat cancel" + ret.getText());
			handler.sendEmptyMessageDelayed(3, 1000);
		}

		@Override
		public void onRetry(ResponseData ret) {

		}

		@Override
		public void onStart(ResponseData ret) {

		}

	};
	
	private ResponseHandler sendCallback = new ResponseHandler()
	{
		@Override
		public void onSuccess(ResponseData ret)
		{
			Logger.debug(TAG, " send msg back == " + ret.getText());
			try
			{
				JSONObject rootObject = new JSONObject(ret.getText());
				rootObject.getInt("code");
			}
			catch (Exception e)
			{
			}
		}

		@Override
		public void onFailure(ResponseData ret)
		{

		}
	};
	
	/**
	 * Viewer count repeats every 60 s (60 * 1000 ms) while it is started. It is rescheduled on
	 * success, parse error and failure alike.
	 */
	private ResponseHandler viewerCountCallback = new ResponseHandler()
	{
		@Override
		public void onSuccess(ResponseData ret)
		{
			try
			{
				JSONObject rootObject = new JSONObject(ret.getText());
				if (rootObject.getInt("code") == 0)
				{
					int count = rootObject.getInt("data");
					if (viewerCountListeners.size() > 0)
					{
						for (int i = 0; i < viewerCountListeners.size(); i++)
						{
							viewerCountListeners.get(i).onViewerCount(count);
						}
					}
					// The count reaches listeners before this field changes, so a listener reading
					// viewerCount still sees the old value.
					viewerCount = count;
				}
			}
			catch (Exception e)
			{
			}
			if (heartbeatStarted)
			{
				handler.sendEmptyMessageDelayed(4, 60 * 1000);
			}
		}

		@Override
		public void onFailure(ResponseData ret)
		{
			if (heartbeatStarted)
			{
				handler.sendEmptyMessageDelayed(4, 60 * 1000);
			}
		}

		@Override
		public void onFinish(ResponseData ret)
		{
			if (heartbeatStarted)
			{
				handler.sendEmptyMessageDelayed(4, 60 * 1000);
			}
		}
	};
	
	/**
	 * Unread counts repeat every 20 minutes: 20 * 60 * 1000 = 1,200,000 ms.
	 */
	private ResponseCallback<PagedData<StatCounts>> refreshCallback = new ResponseCallback()
	{
		@Override
		public void onSuccess(Object o)
		{
			handleCounts((PagedData)o);

		}

		public void handleCounts(PagedData<StatCounts> data) {
			if (dataListeners != null) {
				for (OnDataListener onDataListener : dataListeners) {
					onDataListener.onData(data.data);
				}
			}
			handler.sendEmptyMessageDelayed(5, 20 * 60 * 1000);
		}

		@Override
		public void onFailure(int statusCode, String errMsg) {
			handler.sendEmptyMessageDelayed(5, 20 * 60 * 1000);
		}
    };
	
	public interface OnViewerCountListener
	{
		abstract void onViewerCount(int count);
	}
	
	public interface OnMessageCountListener
	{
		abstract void onMessageCount(int count, ChatMessage msg);
	}
	
	public interface OnMessagesListener
	{
		abstract void onMessagesUpdated(boolean isNewMessagesLoaded, ArrayList<ChatMessage> recentMessages, ArrayList<ChatMessage> allMessages);
	}
	
	public interface OnDataListener
	{
		abstract void onData(StatCounts count);
	}
	
	/**
	 * After release() clears sInstance, the next call builds a fresh instance with empty lists and
	 * zero counts.
	 */
	public static ChatManager getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new ChatManager();
		}
		return sInstance;
	}
	
	/**
	 * All listener lists are created here, so the add and remove methods need no null checks.
	 */
	public ChatManager()
	{
		recentMessages = new ArrayList<ChatMessage>();
		allMessages = new ArrayList<ChatMessage>();
		messagesListeners = new ArrayList<OnMessagesListener>();
		viewerCountListeners = new ArrayList<OnViewerCountListener>();
		messageCountListeners = new ArrayList<OnMessageCountListener>();
		dataListeners = new ArrayList<>();
	}
	
	/**
	 * The heartbeatStarted guard keeps a second chain of code 4 messages from starting.
	 */
	public void startViewerCount()
	{
		if (!heartbeatStarted)
		{
			handler.sendEmptyMessage(4);
			heartbeatStarted = true;
		}
	}
	
	/**
	 * roomId and nickname are read once at start. A change takes effect only after stopChatPolling
	 * and a new start. removeMessages(3) drops any pending poll so only one chain runs.
	 */
	public void startChatPolling()
	{
		if (!polling)
		{
			roomId = AppPreferences.getInstance().getRoomId();
			currentUser = AppPreferences.getInstance().getNickname();
			handler.removeMessages(3);
			handler.sendEmptyMessage(3);
			polling = true;
		}
	}
	
	/**
	 * Stops the chat and viewer chains only. The code 5 refresh chain keeps running.
	 */
	public void stopChatPolling()
	{
		handler.removeMessages(3);
		handler.removeMessages(4);
		polling = false;
		heartbeatStarted = false;
	}
	
	public void scheduleRefresh()
	{
		handler.removeMessages(5);
		handler.sendEmptyMessage(5);
	}
	
	/**
	 * The code 5 refresh chain and dataListeners are not touched here.
	 */
	public void release()
	{
		handler.removeMessages(3);
		handler.removeMessages(4);
		// Replies still in flight must not restart the chains on this released instance.
		polling = false;
		heartbeatStarted = false;

		if (messagesListeners != null)
		{
			messagesListeners.clear();
		}
		
		if (viewerCountListeners != null)
		{
			viewerCountListeners.clear();
		}
		
		if (messageCountListeners != null)
		{
			messageCountListeners.clear();
		}
		
		sInstance = null;
	}
	
	public Bitmap getCachedBitmap(String url)
	{
		Bitmap bmp = null;
		if (bitmapCache.containsKey(url))
			bmp = bitmapCache.get(url);
		return bmp;
	}
	
	/**
	 * The first bitmap stored for a URL wins, and later ones for the same URL are ignored.
	 */
	public void cacheBitmap(String url, Bitmap bmp)
	{
		if (!bitmapCache.containsKey(url))
			bitmapCache.put(url, bmp);
	}
	
	public void sendMessage(String text)
	{
		ChuShouApi.getInstance().sendChatMessage(this.roomId, text, this.sendCallback);
	}
	
	public void addMessageCountListener(OnMessageCountListener listener)
	{
		if (!messageCountListeners.contains(listener))
		{
			messageCountListeners.add(listener);
		}
	}
	
	public void removeMessageCountListener(OnMessageCountListener listener)
	{
		if (messageCountListeners.contains(listener))
		{
			messageCountListeners.remove(listener);
		}
	}
	
	public void addMessagesListener(OnMessagesListener listener)
	{
		if (!messagesListeners.contains(listener))
		{
			messagesListeners.add(listener);
		}
	}
	
	public void removeMessagesListener(OnMessagesListener listener)
	{
		if (messagesListeners.contains(listener))
		{
			messagesListeners.remove(listener);
		}
	}
	
	public void addViewerCountListener(OnViewerCountListener listener)
	{
		if (!viewerCountListeners.contains(listener))
		{
			viewerCountListeners.add(listener);
		}
	}
	
	public void removeViewerCountListener(OnViewerCountListener listener)
	{
		if (viewerCountListeners.contains(listener))
		{
			viewerCountListeners.remove(listener);
		}
	}
	
	public void addDataListener(OnDataListener listener)
	{
		if (!dataListeners.contains(listener))
		{
			dataListeners.add(listener);
		}
	}
	
	public void removeDataListener(OnDataListener listener)
	{
		if (dataListeners.contains(listener))
		{
			dataListeners.remove(listener);
		}
	}
	
	/**
	 * Appends recent messages whose id is not yet in allMessages, keeps only the last 100, then
	 * filters both lists by the blocked message types before notifying.
	 */
	public void updateMessages()
	{
		ArrayList<ChatMessage> newAllMsgs = new ArrayList<ChatMessage>();
		
		for (ChatMessage recentMsg : recentMessages)
		{
			boolean contains = false;
			
			for (ChatMessage oldMsg : this.allMessages)
			{
				if (oldMsg.id == recentMsg.id)
				{
					contains = true;
					Logger.error(TAG, "all msg list contains recent msg id(" + recentMsg.id + "):" + recentMsg.contentText 
							+ ",all msg id(" + oldMsg.id + "):" + oldMsg.contentText);
					break;
				}
			}
			
			if (!contains)
			{
				newAllMsgs.add(recentMsg);
			}
		}
		
		this.allMessages.addAll(newAllMsgs);
		
		if (recentMessages.size() > 0)
		{
			// The list is copied first because subList is a view; clearing allMessages would break
			// a view taken from it directly. Example: 95 old + 10 new = 105, so items 5..104 are
			// kept.
			if (this.allMessages.size() > 100)
			{
				ArrayList<ChatMessage> tempMsgs = new ArrayList<ChatMessage>();
				tempMsgs.addAll(this.allMessages);
				List<ChatMessage> sublist = tempMsgs.subList(tempMsgs.size() - 100, tempMsgs.size());
				this.allMessages.clear();
				this.allMessages.addAll(sublist);
			}
		}

		if (messagesListeners.size() > 0)
		{
            // The set holds the types to hide. newChanged is true when it differs from the set
            // seen on the previous call.
            Set<Integer> liveMsgTypes = AppPreferences.getInstance().getLiveMsgTypes();
            boolean newChanged = !liveMsgTypes.equals(blockedTypes);
            blockedTypes = liveMsgTypes;

            ArrayList<ChatMessage> newRecents;
            ArrayList<ChatMessage> newAlls;
            // With nothing blocked, listeners get the live lists themselves rather than copies.
            if(liveMsgTypes.isEmpty()){
                newRecents = recentMessages;
                newAlls = allMessages;
            } else{
                newRecents = new ArrayList<>(recentMessages.size());
                for (ChatMessage msg : recentMessages) {
                    if(!liveMsgTypes.contains(msg.type)){
                        newRecents.add(msg);
                    }
                }

                newAlls = new ArrayList<>(allMessages.size());
                for (ChatMessage msg : allMessages) {
                    if(!liveMsgTypes.contains(msg.type)){
                        newAlls.add(msg);
                    }
                }
            }

            // A settings change that leaves the filtered list equal to the previous one is
            // reported as unchanged.
            if (newChanged && filteredMessages != null && newAlls != null && filteredMessages.equals(newAlls)) {
                newChanged = false;
            }
            filteredMessages = newAlls;

			for (int i = 0; i < messagesListeners.size(); i++)
			{
                messagesListeners.get(i).onMessagesUpdated(newChanged, newRecents, newAlls);
			}
		}
	}

    /**
     * Orders senders by accumulated gift count, highest first. A with 5 and B with 12 gives B,
     * then A.
     */
    public ArrayList<Map.Entry<String, ChatMessage>> getSortedUsers(){

        ArrayList<Map.Entry<String, ChatMessage>> list = new ArrayList<>(userMessages.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String, ChatMessage>>() {
            @Override
            public int compare(Map.Entry<String, ChatMessage> lhs,
                               Map.Entry<String, ChatMessage> rhs) {
                return rhs.getValue().gift.totalCount - lhs.getValue().gift.totalCount;
            }
        });

        for (Map.Entry<String, ChatMessage> entry : list) {
            Logger.debug("", "sort name " + entry.getKey() + " value == " + entry.getValue());
        }
        return list;
    }

    public int getTotalCount(){
        return totalCount;
    }

}
