/*
 * Turns app requests for timelines, comments, message-board replies, profiles, room managers,
 * silenced users and live-stream settings into calls on the shared ChuShouApi client, and turns
 * the JSON replies into model objects passed to a ResponseCallback. Each request method builds an
 * anonymous ResponseHandler. Its onSuccess reads the top-level "code", parses "data" when the code
 * is 0, and otherwise hands off to handleResponse. Its onFailure goes to handleError.
 * handleResponse maps 401 to a ReLoginEvent on the main bus followed by onFailure, and maps 403 to
 * a toast alone. Many callers receive a PagedData, while some receive a bare model, a list or
 * null.
 */
package com.jalvebex.chushou.api;

import com.http.async.ResponseData;
import com.http.async.ResponseHandler;
import com.jalvebex.chushou.model.AdminUser;
import com.jalvebex.chushou.model.Comment;
import com.jalvebex.chushou.model.FeedAttachment;
import com.jalvebex.chushou.model.FeedCollection;
import com.jalvebex.chushou.model.FeedInfo;
import com.jalvebex.chushou.model.FeedItem;
import com.jalvebex.chushou.model.FeedList;
import com.jalvebex.chushou.model.Notice;
import com.jalvebex.chushou.model.PagedData;
import com.jalvebex.chushou.model.Response;
import com.jalvebex.chushou.model.Result;
import com.jalvebex.chushou.model.StatCounts;
import com.jalvebex.chushou.model.TagInfo;
import com.jalvebex.chushou.model.VideoInfo;
import com.jalvebex.chushou.event.BusProvider;
import com.jalvebex.chushou.event.vo.ReLoginEvent;
import com.jalvebex.chushou.lu.ChuShouRecApp;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialApi {
    /**
     * Tag passed to Logger by the debug and error messages in this class.
     */
    private final static String TAG = SocialApi.class.getSimpleName();
	// single instance
	private static SocialApi instance = null;
	/**
	 * Shared request client, taken from ChuShouApi.getInstance() in the constructor. Each request
	 * method below makes at most one call on it and hands over an anonymous ResponseHandler that
	 * receives the reply.
	 */
	private ChuShouApi httpClient;

	/**
	 * Creates the instance on the first call and returns that same object afterwards. The
	 * constructor is public, so calling new SocialApi() makes a separate object whose client also
	 * comes from ChuShouApi.getInstance().
	 */
	public static SocialApi getInstance() {
		if (instance == null)
			instance = new SocialApi();
		return instance;
	}

	public SocialApi() {
		httpClient = ChuShouApi.getInstance();

	}
	/**
	 * Returns the top-level integer "code" of a body. A body that is not JSON, or a missing or
	 * non-integer code, also yields 0, because the exception is only printed and the initial 0 is
	 * returned. getUserAvatar and getUserGender therefore take their code-0 branch for such a body
	 * and then rely on parseData returning null to report a failure.
	 */
	private int parseCode(String body) {
		int code = 0;
		try {
			JSONObject jsonObject = new JSONObject(body);
			code = jsonObject.getInt("code");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return code;
	}

	/**
	 * Returns the "data" object of a body, or null when the body is not JSON or "data" is missing
	 * or is not an object.
	 */
	private JSONObject parseData(String body) {
		JSONObject data = null;
		try {
			JSONObject jsonObject = new JSONObject(body);
			data = jsonObject.getJSONObject("data");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}

    /**
     * Handles replies that the transport reports as failed. With a null callback nothing happens.
     * Example: a body {"code":500,"message":"busy"} gives onFailure(500, "busy"). A body that is
     * not JSON gives onFailure(-1, localized network message) and logs the response message.
     */
    private void handleError(ResponseData data, ResponseCallback callback){
        if (callback != null) {
            // The PagedData only carries code and message from the parse to the callback; it is
            // never handed over itself.
            PagedData<?> paged = new PagedData<Object>();
            try {
                JSONObject jsonObject = new JSONObject(data.getText());
                paged.code = jsonObject.getInt("code");
                paged.message = jsonObject.getString("message");
                callback.onFailure(paged.code, paged.message);
            } catch (Exception e) {
                // Any exception lands here, including a missing message key or a non-JSON body, so
                // a non-null callback still receives onFailure with code -1.
                callback.onFailure(-1, ChuShouRecApp.getContext().getString(
                        R.string.unalbe_user_network));
                Logger.error(TAG, " handle on error e == " + data.responseMessage);
            }
        }
    }

    /**
     * Dispatches on the "code" of a reply that reached the server. Code 0 calls onSuccess with a
     * PagedData holding only code and message. 401 posts a ReLoginEvent and then calls onFailure.
     * 403 shows the message as a toast. Any other code calls onFailure. With a null callback
     * nothing happens at all, not even the event or the toast.
     */
    private void handleResponse(ResponseData data, ResponseCallback callback){
        if (callback != null) {
            PagedData<?> paged = new PagedData<Object>();
            try {
                JSONObject jsonObject = new JSONObject(data.getText());
                paged.code = jsonObject.getInt("code");
                paged.message = jsonObject.getString("message");
            } catch (JSONException e) {
            }
            // Parse errors are ignored. When the body has no integer code, the dispatch uses
            // whatever code PagedData starts with. A code with no message still dispatches on the
            // code and leaves message unset.
            if (paged.code == 0) {
                callback.onSuccess(paged);
			} else if (paged.code == 401) {
				// The event carries the application instance. The caller still gets onFailure with
				// code 401 after the event is posted.
				BusProvider.getInstance().getMainBus().post(new ReLoginEvent(ChuShouRecApp.instance));
				callback.onFailure(paged.code, paged.message);
			} else if (paged.code == 403) {
				// For 403 the callback receives neither onSuccess nor onFailure; the user only
				// sees the toast.
				CommonUtils.showToast(paged.message);
            } else {
                callback.onFailure(paged.code, paged.message);
            }
        }
    }

	/**
	 * Builds a FeedInfo from one timeline object. Every key is optional. A key present with the
	 * wrong type throws JSONException, which is swallowed, so the returned item keeps only the
	 * fields set before that key. The method never returns null.
	 */
	public FeedInfo parseDynamic(JSONObject jsonObject){
		FeedInfo item = new FeedInfo();
		try {
			if (jsonObject.has("lineId")) {
				item.feedId = jsonObject.getLong("lineId");
			}
			if (jsonObject.has("lineType")) {
				item.feedType = jsonObject.getInt("lineType");
			}
			if (jsonObject.has("creator")) {
				item.owner = parseUser(jsonObject.getJSONObject("creator"));
			}
			// optInt does not throw, so a missing or non-numeric commentCount becomes 0 instead of
			// ending the parse.
			item.replyCount = jsonObject.optInt("commentCount");
			// Only feedType 0 gets a VideoInfo; if lineType is absent, the value FeedInfo starts
			// with decides. Example: {"lineType":0,"name":" Clip ","playCount":12} gives a video
			// named "Clip" with playCount 12.
			if(item.feedType == 0){
				VideoInfo video = new VideoInfo();
				if (jsonObject.has("desc")) {
					video.desc = jsonObject.getString("desc").trim();
				}
				if (jsonObject.has("playCount")) {
					video.playCount = jsonObject.getInt("playCount");
				}
				if (jsonObject.has("giftCount")) {
					video.giftCount = jsonObject.getInt("giftCount");
				}
				if (jsonObject.has("state")) {
					video.state = jsonObject.getInt("state");
				}
				if (jsonObject.has("screenshot")) {
					video.screenshot = jsonObject.getString("screenshot");
				}
				if (jsonObject.has("duration")) {
					video.duration = jsonObject.getInt("duration");
				}
				if (jsonObject.has("size")) {
					video.size = jsonObject.getInt("size");
				}
				if (jsonObject.has("gameId")) {
					// The numeric gameId is stored in video.lastUpdated, so code that reads
					// lastUpdated gets this id.
					video.lastUpdated = jsonObject.getLong("gameId");
				}
				if (jsonObject.has("gameName")) {
					video.gameName = jsonObject.getString("gameName").trim();
				}
				if (jsonObject.has("name")) {
					video.name = jsonObject.getString("name").trim();
				}
				if (jsonObject.has("videoId")) {
					video.videoId = jsonObject.getLong("videoId");
				}
				item.video = video;
			}
			// content, createdTime and attachments are read for every lineType, after the video
			// block.
			if(jsonObject.has("content")){
				item.content = jsonObject.getString("content").trim();
			}
			if(jsonObject.has("createdTime")){
				item.createdTime = jsonObject.getLong("createdTime");
			}
			// Attachments are appended to item.subItems in array order. Each one's "index" is
			// stored on it but does not reorder the list. An element that is not an object throws
			// and ends the whole parse, keeping the attachments already added.
			if(jsonObject.has("attachmentList")){
				JSONArray jsonArray = jsonObject.getJSONArray("attachmentList");
				if(jsonArray != null){
					for(int i = 0;i<jsonArray.length();i++){
						JSONObject temp = jsonArray.getJSONObject(i);
						FeedAttachment sub = new FeedAttachment();
						if (temp.has("index")) {
							sub.index = temp.getInt("index");
						}
						if (temp.has("type")) {
							sub.type = temp.getInt("type");
						}
						if (temp.has("url")) {
							sub.url = temp.getString("url");
						}
						if (temp.has("width")) {
							sub.width = temp.getInt("width");
						}
						if (temp.has("height")) {
							sub.height = temp.getInt("height");
						}
						if (temp.has("thumbnail")) {
							sub.thumbnail = temp.getString("thumbnail");
						}
						if (temp.has("smallerThumbnail")) {
							sub.smallerThumbnail = temp.getString("smallerThumbnail");
						}
						item.subItems.add(sub);
					}
				}
			}
		} catch (JSONException e) {

		}
		return item;
	}

	/**
	 * Builds an AdminUser from a user object. parseDynamic, parseComment, parseReply,
	 * updateUserInfo and getUserProfile all use it. Keys are optional, and a wrong type stops the
	 * parse with the earlier fields kept.
	 */
	public AdminUser parseUser(JSONObject jsonObject){
		AdminUser user = new AdminUser();
		try {

			if (jsonObject.has("uid")) {
				user.uid = jsonObject.getString("uid");
			}
			if (jsonObject.has("nickname")) {
				user.nickname = jsonObject.getString("nickname");
			}
			if (jsonObject.has("avatar")) {
				user.avatar = jsonObject.getString("avatar");
			}
			if (jsonObject.has("gender")) {
				user.gender = jsonObject.getString("gender");
			}
			if (jsonObject.has("rank")) {
				// A rank that is present but JSON null or not an object makes getJSONObject throw,
				// so point stays unset and the parse ends.
				JSONObject temp = jsonObject.getJSONObject("rank");
				if (temp.has("point")) {
					user.point = temp.getInt("point");
				}
			}
		} catch (JSONException e) {
		}
		return user;
	}

	/**
	 * Maps a comment object onto Comment: lineId goes to timelineId, creator to author, replyId to
	 * parentId, replyUser to replyTo, and the trimmed content to text. getDynamicList,
	 * getDynamicDetail and getFansComments use it.
	 */
	private Comment parseComment(JSONObject jsonObject){
		Comment comment = new Comment();
		try {
			if (jsonObject.has("id")) {
				comment.id = jsonObject.getLong("id");
			}
			if (jsonObject.has("lineId")) {
				comment.timelineId = jsonObject.getLong("lineId");
			}
			if (jsonObject.has("creator")) {
				comment.author = parseUser(jsonObject.getJSONObject("creator"));
			}
			if (jsonObject.has("replyId")) {
				// replyId is read with getInt, while id and lineId are read with getLong.
				comment.parentId = jsonObject.getInt("replyId");
			}
			if (jsonObject.has("replyUser")) {
				comment.replyTo = parseUser(jsonObject.getJSONObject("replyUser"));
			}
			if (jsonObject.has("content")) {
				comment.text = jsonObject.getString("content").trim();
			}
			if(jsonObject.has("createdTime")){
				comment.createdTime = jsonObject.getLong("createdTime");
			}
		} catch (JSONException e) {
		}
		return comment;
	}

	/**
	 * Reuses FeedItem's generic fields for a message-board entry: content goes to title, type to
	 * count, replyCount to state, replyId to kind, createdTime to time, creator to owner and
	 * replyUser to parent. getFansReplies and getCommentReplies read these fields back under the
	 * same mapping.
	 */
	private FeedItem parseReply(JSONObject jsonObject){
		FeedItem item = new FeedItem();
		try {
			if (jsonObject.has("id")) {
				item.id = jsonObject.getLong("id");
			}
			if (jsonObject.has("content")) {
				item.title = jsonObject.getString("content").trim();
			}
			if (jsonObject.has("type")) {
				item.count = jsonObject.getInt("type");
			}
			if (jsonObject.has("creator")) {
				item.owner = parseUser(jsonObject.getJSONObject("creator"));
			}
			// Attachment elements are read but nothing from them is stored. An element that is not
			// an object throws, which leaves replyCount, replyId, createdTime and replyUser unset.
			if(jsonObject.has("attachmentList")){
				JSONArray jsonArray = jsonObject.getJSONArray("attachmentList");
				for(int i = 0;i<jsonArray.length();i++){
					jsonArray.getJSONObject(i);
				}
			}
			if (jsonObject.has("replyCount")) {
				item.state = jsonObject.getInt("replyCount");
			}
			if (jsonObject.has("replyId")) {
				item.kind = jsonObject.getInt("replyId");
			}
			if (jsonObject.has("createdTime")) {
				item.time = jsonObject.getLong("createdTime");
			}
			if(jsonObject.has("replyUser")){
				item.parent = parseUser(jsonObject.getJSONObject("replyUser"));
			}
		} catch (JSONException e) {
		}
		return item;
	}

	/**
	 * 显示动态
	 * @param uid           用户ID
	 * @param page          分页信息
	 * @param callback      回调
	 */
	public void getDynamicList(String uid, int page, final ResponseCallback callback) {
		// One PagedData is made per call and filled in place. items is created only when
		// data.items is present; otherwise it stays as PagedData creates it.
		final PagedData<Object> response = new PagedData<Object>();
		ResponseHandler handler = new ResponseHandler() {

			@Override
			public void onSuccess(ResponseData data) {
				try {
					JSONObject jsonObj = new JSONObject(data.getText());
					// A missing code throws into the catch below, and the callback then gets no
					// reply.
					int ret = jsonObj.getInt("code");
					if (jsonObj.has("message")) {
						response.message = jsonObj.getString("message");
					}
					response.code = ret;
					if(ret == 0){
						if (jsonObj.has("data")) {
							JSONObject dataObj = jsonObj.getJSONObject("data");
							if (dataObj.has("count")) {
								// Example: data {"count":3,"breakpoint":"p2","items":[...]} gives
								// totalPages 3 and prevCursor "p2".
								response.totalPages = dataObj.getInt("count");
							}
							// optString with a null fallback leaves prevCursor null, not empty,
							// when breakpoint is absent.
							response.prevCursor = dataObj.optString("breakpoint", null);
							JSONArray jsonArray = null;
							if (dataObj.has("items")) {
								jsonArray = dataObj.getJSONArray("items");
							}
							if (jsonArray != null) {
								response.items = new ArrayList<Object>();
								int len = jsonArray.length();
								for (int i = 0; i < len; i++) {
									JSONObject temp = jsonArray.getJSONObject(i);
									FeedInfo feedInfo = null;
									// An item without main is still added to the list, as null, and its
									// sampleComments are skipped.
									if (temp.has("main")) {
										JSONObject main = temp.getJSONObject("main");
										feedInfo = parseDynamic(main);
									}
									// Sample comments are appended to feedInfo.comments in array
									// order. They are skipped whenever main was missing.
									if(temp.has("sampleComments") && feedInfo != null){
										JSONArray sub = temp.getJSONArray("sampleComments");
										for(int j = 0;j<sub.length();j++){
											JSONObject comment = sub.getJSONObject(j);
											Comment comment1 = parseComment(comment);
											feedInfo.comments.add(comment1);
										}
									}
									response.items.add(feedInfo);
								}
							}
						}
						// Code 0 reaches onSuccess even when data or items is absent.
						if (callback != null) {
							callback.onSuccess(response);
						}
					}else {
						if (callback != null) {
							// handleResponse parses the body again. The code is nonzero here, so
							// its onSuccess branch is not reached from this path.
							handleResponse(data,callback);
						}
					}
				} catch (JSONException e) {
					// Only logged; after a wrong-typed key or a non-object element the callback
					// gets no reply.
					Logger.debug(TAG," dynamic json error e = " + e);
				}
			}

			@Override
			public void onFailure(ResponseData data) {
				handleError(data,callback);
			}
		};
		// The request is issued before the handler is handed to the callback through
		// setHttpHandler. A null callback skips only that step and the callback calls, while
		// parsing still runs.
		httpClient.getTimeline(uid, page, handler);
		if (callback != null) {
			callback.setHttpHandler(handler);
		}
	}

	/**
	 * 动态详情
	 * @param timelineId
	 * @param asc
	 * @param uid
	 * @param page
	 * @param callback
	 */
	public void getDynamicDetail(String timelineId, boolean asc ,String uid, int page, final ResponseCallback callback){
		// result.data holds a FeedList: the parsed feed, its comments, and the comment count in
		// index.
		final PagedData<FeedList> result = new PagedData<>();
		httpClient.getTimelineDetail(timelineId, asc ,uid, page, new ResponseHandler() {
			@Override
			public void onSuccess(ResponseData data) {
				FeedList feedList = new FeedList();
				Logger.debug(TAG," dynamic detail response =  "+data.getText());
				try {
					JSONObject jsonObject = new JSONObject(data.getText());
					result.code = jsonObject.getInt("code");
					result.message = jsonObject.getString("message");
					if(result.code == 0){
						// data, comments and main are all required. A missing one throws, the
						// catch swallows it, and the callback is not called.
						JSONObject object = jsonObject.getJSONObject("data");
						JSONObject sub = object.getJSONObject("comments");
						// The comment count goes to both totalPages and feedList.index.
						if(sub.has("count")){
							result.totalPages = sub.getInt("count");
							feedList.index = result.totalPages;
						}
						// main is parsed before the comment loop, so each comment's feed field
						// points at the FeedInfo already built.
						JSONObject main = object.getJSONObject("main");
						feedList.feed = parseDynamic(main);
						if(sub.has("items")){
							JSONArray temp = sub.getJSONArray("items");
							if(temp != null){
								for(int i = 0;i<temp.length();i++){
									JSONObject postObj = temp.getJSONObject(i);
									Comment cmt = parseComment(postObj);
									cmt.feed = feedList.feed;
									feedList.feedComments.add(cmt);
								}
							}
						}
						if(sub.has("breakpoint")){
							result.prevCursor = sub.getString("breakpoint");
						}
						result.data = feedList;
						// callback is used without a null check on this path, so callers must pass
						// one.
						callback.onSuccess(result);
					}else {
						handleResponse(data,callback);
					}
				} catch (JSONException e) {

				}
			}

			@Override
			public void onFailure(ResponseData data) {
				handleError(data,callback);
			}
		});
	}
	/**
	 * @param tid
	 * @param callback
	 */
	public void getDynamicForward(String tid,final ResponseCallback callback){
		// Sends a deleteTimeline request for tid and reports the outcome through handleResponse
		// and handleError. No response data is parsed.
		httpClient.deleteTimeline(tid, new ResponseHandler() {
			@Override
			public void onSuccess(ResponseData data) {
				handleResponse(data,callback);
			}

			@Override
			public void onFailure(ResponseData data) {
				handleError(data,callback);
			}
		});
	}

	/**
	 * 添加回复
	 * @param id        动态ID
	 * @param content   内容
	 * @param extra     额外
	 * @param callback  回调
	 */
	public void addTimelineComment(String id, String content
			, String extra, final ResponseCallback callback) {
		// A null or empty content fails at once with code 0 and a localized message, and no
		// request is sent. Content made only of spaces passes. callback must be non-null on this
		// path.
		if (content == null || "".equals(content)) {
			callback.onFailure(0, ChuShouRecApp.instance.getString(R.string.reply_comment_not_empty));
		} else {
			ResponseHandler handler = new ResponseHandler() {

				@Override
				public void onSuccess(ResponseData data) {
					handleResponse(data,callback);
				}

				@Override
				public void onFailure(ResponseData data) {
					handleError(data,callback);
				}
			};
			// Same order as getDynamicList: the request goes out first, then the handler is
			// registered on the callback.
			httpClient.addTimelineComment(id, content, extra, handler);
			if (callback != null) {
				callback.setHttpHandler(handler);
			}
		}
	}

	/**
	 * @param id
	 * @param callback
	 */
	public void deleteComment(long id, final ResponseCallback callback) {

		// On code 0 the callback receives the PagedData from handleResponse, which holds only code
		// and message.
		httpClient.deleteTimelineComment(id, new ResponseHandler() {

			@Override
			public void onSuccess(ResponseData data) {
				handleResponse(data,callback);
			}

			@Override
			public void onFailure(ResponseData data) {
				handleError(data,callback);
			}
		});
	}


	/**
	 * 添加动态互动
	 * @param timelineId
	 * @param type
	 * @param extra
	 * @param callback
	 */
	public void addTimelineHappen(String timelineId, String type, String extra, final ResponseCallback callback){
		// type and extra are forwarded unchanged; the outcome only comes through the code
		// dispatch.
		httpClient.addTimelineHappen(timelineId, type, extra, new ResponseHandler() {
			@Override
			public void onSuccess(ResponseData data) {
				handleResponse(data, callback);
			}

			@Override
			public void onFailure(ResponseData data) {
				handleError(data,callback);
			}
		});
	}

	/**
	 * 获取粉丝评论
	 * @param uid
	 * @param cursor
	 * @param callback
	 */
	public void getFansComments(String uid, int cursor, final ResponseCallback callback){
		// items is created before the request, so a page with zero entries still yields an empty
		// list.
		final PagedData<Comment> result = new PagedData();
		result.items = new ArrayList<>();
		httpClient.getCommentsByUid(uid, cursor, new ResponseHandler() {
			@Override
			public void onSuccess(ResponseData data) {
				Logger.debug(TAG," fans comments response == "+data.getText());
				try {
					JSONObject object = new JSONObject(data.getText());
					result.code = object.getInt("code");
					result.message = object.getString("message");
					if(result.code == 0){
						JSONObject result1 = object.getJSONObject("data");
						// count, items and breakpoint are all required here. A missing key throws
						// and the callback is not called.
						result.totalPages = result1.getInt("count");
						JSONArray array = result1.getJSONArray("items");
						result.prevCursor = result1.getString("breakpoint");
						for(int i = 0;i<array.length();i++){
							JSONObject temp = array.getJSONObject(i);
							Comment comment = new Comment();
							// An entry without comment still adds an empty Comment.
							if(temp.has("comment")){
								JSONObject commentObj = temp.getJSONObject("comment");
								comment = parseComment(commentObj);
							}
							// Every comment stores the page's count in level and the page's
							// breakpoint in extra. Example: count 25, breakpoint "b2" and three
							// entries give three comments, each with level 25 and extra "b2".
							comment.level = result.totalPages;
							if(temp.has("main")){
								// main is parsed independently of comment; without it, feed stays
								// as Comment creates it.
								comment.feed = parseDynamic(temp.getJSONObject("main"));
							}
							comment.extra = result.prevCursor;
							result.items.add(comment);
							Logger.debug(TAG," fans comment =  "+comment.toString());
						}
						if(callback != null){
							callback.onSuccess(result);
						}
					}else {
						  handleResponse(data,callback);
					}
				} catch (JSONException e) {

				}

			}

			@Override
			public void onFailure(ResponseData data) {
				handleError(data,callback);
			}
		});
	}

	/**
	 * 获取留言
	 * @param uid
	 * @param cursor
	 * @param callback
	 */
	public void getFansReplies(String uid, int cursor, final ResponseCallback callback){
		// result.code is never set in this handler. On success, callers see message, totalPages,
		// prevCursor and items.
		final PagedData<FeedItem> result = new PagedData();
		result.items = new ArrayList<>();
		httpClient.getMessageBoard(uid, cursor, new ResponseHandler() {
			@Override
			public void onSuccess(ResponseData data) {
				try {
					JSONObject object = new JSONObject(data.getText());
					int code = object.getInt("code");
					if (object.has("message")) {
						result.message = object.getString("message");
					}
					if (code == 0) {
						JSONObject data1 = object.getJSONObject("data");
						// count and items are required; breakpoint is optional.
						int count = data1.getInt("count");
						result.totalPages = count;
						if(data1.has("breakpoint")){
							result.prevCursor = data1.getString("breakpoint");
						}
						JSONArray array = data1.getJSONArray("items");
						if (array != null) {
							for (int i = 0; i < array.length(); i++) {
								JSONObject item = array.getJSONObject(i);
								FeedItem item1 = parseReply(item);
								// Each reply's order receives the total count. Example: count 40
								// gives order 40 on every FeedItem of the page.
								item1.order = count;
								result.items.add(item1);
							}
						}
						if(callback != null){
							callback.onSuccess(result);
						}
					} else {
						handleResponse(data,callback);
					}
				} catch (JSONException e) {

				}
			}

			@Override
			public void onFailure(ResponseData data) {
				handleError(data,callback);
			}
		});

	}

	/**
	 * 发留言评论
	 * @param id
	 * @param content
	 * @param replyId
	 * @param callback
	 */
	public void postComment(long id, String content, String replyId, final ResponseCallback callback){
		// Same empty check as addTimelineComment but with a fixed message. It returns before any
		// request is sent, and callback must be non-null here.
		if(content == null || "".equals(content)){
			callback.onFailure(0, "请输入评论内容");
			return;
		}
		httpClient.addMessageBoardReply(id, content, replyId, new ResponseHandler() {
			@Override
			public void onSuccess(ResponseData data) {
				handleResponse(data, callback);
			}

			@Override
			public void onFailure(ResponseData data) {
				handleError(data, callback);
			}
		});
	}

	/**
	 * 获取未读数量
	 * @param callback
	 */
	public void getUnreadCount(final ResponseCallback callback){
		// Reads the unread counters into a StatCounts inside a PagedData.
		final PagedData<StatCounts> response = new PagedData();
		httpClient.getUnreadCountV2(new ResponseHandler() {
			@Override
			public void onSuccess(ResponseData data) {
				try {
					JSONObject jsonObject = new JSONObject(data.getText());
					response.code = jsonObject.getInt("code");
					if (jsonObject.has("message")) {
						response.message = jsonObject.getString("message");
					}
					// A nonzero code and a transport failure both leave the callback uncalled
					// here, unlike the methods that pass them to handleResponse and handleError.
					if (response.code == 0) {
						JSONObject jsonObject1 = jsonObject.getJSONObject("data");
						StatCounts statCounts = new StatCounts();
						// All three keys are required. Their values are stored by position:
						// timelineCommentCount goes to failed, messageBoardCount to done, and
						// count to total.
						statCounts.failed = jsonObject1.getInt("timelineCommentCount");// 动态
						statCounts.done = jsonObject1.getInt("messageBoardCount");// 留言
						statCounts.total = jsonObject1.getInt("count");// 总数
						response.data = statCounts;
						if (callback != null) {
						            				callback.onSuccess(response);
						            			}
					}
				} catch (Exception e) {
					Logger.debug(TAG," e == "+e);
				}
			}

			@Override
			public void onFailure(ResponseData data) {

			}
		});
	}

	/**
	 * @param id
	 * @param callback
	 */
	public void likeComment(long id,final ResponseCallback callback){
		// Sends deleteMessageBoardMessage for id and reports the outcome through the shared code
		// dispatch.
		httpClient.deleteMessageBoardMessage(id, new ResponseHandler() {
			@Override
			public void onSuccess(ResponseData data) {
				handleResponse(data,callback);
			}

			@Override
			public void onFailure(ResponseData data) {
				handleError(data,callback);
			}
		});
	}

	/**
	 * 获取回复列表
	 */
	public void getCommentReplies(long commentId, boolean asc, final ResponseCallback callback) {
		// result.data receives a FeedCollection: the replies in feeds, and the entry they belong
		// to in current.
		final PagedData<FeedCollection> result = new PagedData<>();
		result.items = new ArrayList<>();
		httpClient.getMessageBoardReplies(commentId, asc, new ResponseHandler() {
			@Override
			public void onSuccess(ResponseData data) {
				try {
					JSONObject jsonObject = new JSONObject(data.getText());
					// message is not read here; on a nonzero code, handleResponse reads it.
					result.code = jsonObject.getInt("code");
					if (result.code == 0) {
						JSONObject jsonObject1 = jsonObject.getJSONObject("data");
						FeedCollection collection = new FeedCollection();
						// replyList and main are both optional. Code 0 always reaches onSuccess
						// with whatever was present.
						if(jsonObject1.has("replyList")){
							JSONObject list = jsonObject1.getJSONObject("replyList");
							if(list.has("count")){
								result.totalPages = list.getInt("count");
							}
							if(list.has("items")){
								JSONArray array = list.getJSONArray("items");
								for(int i = 0;i<array.length();i++){
									JSONObject temp  = array.getJSONObject(i);
									FeedItem item = parseReply(temp);
									collection.feeds.add(item);
								}
							}
							if(list.has("breakpoint")){
								String cursor = list.getString("breakpoint");
								result.prevCursor = cursor;
							}
						}
						if(jsonObject1.has("main")){
							JSONObject object = jsonObject1.getJSONObject("main");
							// main goes through parseReply, so current uses the same field mapping
							// as the replies.
							collection.current = parseReply(object);
						}
						result.data = collection;
						if(callback != null){
							callback.onSuccess(result);
						}
					}else {
						handleResponse(data,callback);
					}
				} catch (JSONException e) {
					Logger.debug(TAG," e == "+e);
				}
			}

			@Override
			public void onFailure(ResponseData data) {
				handleError(data,callback);
			}
		});
	}

	/**
	 * 获取开机广告
	 * @param terminalType
	 * @param mediaType
	 * @param callback
	 */
	public void getSplashAd(int terminalType, int mediaType, final ResponseCallback callback) {
		final PagedData<Response> result = new PagedData();
		httpClient.getOpeningScreen(terminalType, mediaType, new ResponseHandler() {
			@Override
			public void onSuccess(ResponseData data) {
				try {
					JSONObject jsonObject = new JSONObject(data.getText());
					result.code = jsonObject.getInt("code");
					if (result.code == 0) {
						JSONObject data1 = jsonObject.getJSONObject("data");
						Response response = new Response();
						// Reuses the generic Response as a holder: duration goes to code, imageUrl
						// to message, canSkip to success and clickUrl to url. Example:
						// {"duration":3,"imageUrl":"a.png","canSkip":true} gives code 3, message
						// "a.png", success true, and url unset.
						if(data1.has("duration")){
							response.code = data1.getInt("duration");
						}
						if(data1.has("imageUrl")){
							response.message = data1.getString("imageUrl");
						}
						if(data1.has("canSkip")){
							response.success = data1.getBoolean("canSkip");
						}
						if(data1.has("clickUrl")){
							response.url = data1.getString("clickUrl");
						}
						result.data = response;
						// No null check on callback in this path.
						callback.onSuccess(result);
					} else {
						handleResponse(data,callback);
					}
				} catch (JSONException e) {

				}
			}

			@Override
			public void onFailure(ResponseData data) {
				handleError(data,callback);
			}
		});
	}

	/**
	 * Returns 0 at once; the address arrives later through the callback, with pushUrl in
	 * result.nextCursor and liveSourceId in result.errorCode. Example: liveSourceId 7 gives
	 * errorCode 7.
	 */
	public int getPushUrl(long roomId, int type, int screenType,ResponseCallback callback){
			final PagedData<String> result = new PagedData();
			httpClient.getPushUrl(roomId, type, screenType, new ResponseHandler() {
				@Override
				public void onSuccess(ResponseData data) {
					try {
						JSONObject jsonObject = new JSONObject(data.getText());
						// the push url carries the stream credentials, so the body is not logged
						Logger.debug(TAG," push url response received");
                        int code = jsonObject.getInt("code");
                        if(code == 0){
                            JSONObject dataObj = jsonObject.getJSONObject("data");
                            // Both keys are required. A missing one is printed, and the callback
                            // gets no reply.
                            String urls = dataObj.getString("pushUrl");
                            int serverId = dataObj.getInt("liveSourceId");
                            result.nextCursor = urls;
                            result.errorCode = serverId;
                            callback.onSuccess(result);
                        }else {
                            handleResponse(data, callback);
                        }
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(ResponseData data) {
					handleError(data,callback);
				}
			});
		// The int methods here always return 0, whatever the request does; the outcome only comes
		// through the callback.
		return 0;
	}

	/**
	 * 设置状态
	 * @param terminalType
	 * @param roomId
	 * @param mediaType
	 * @param pushId
	 * @param pullId
	 * @param callback
	 * @return
	 */
	public int goOnline(int terminalType, long roomId, int mediaType, String pushId, String pullId, final ResponseCallback callback) {
		new PagedData<Object>();
		// Forwards the terminal type, room, media type and both ids unchanged; the outcome goes
		// through the shared dispatch.
		httpClient.goOnline(terminalType, roomId, mediaType, pushId, pullId, new ResponseHandler() {
			@Override
			public void onSuccess(ResponseData data) {
				handleResponse(data,callback);
			}

			@Override
			public void onFailure(ResponseData data) {
				handleError(data,callback);
			}
		});
		return 0;
	}

	/**
	 * 设置公告
	 * @param roomId
	 * @param userId
	 * @param announcement
	 * @param callback
	 * @return
	 */
	public int updateAnnouncement(long roomId, String userId, String announcement, final ResponseCallback callback) {
		// The announcement text is forwarded as given; no length or empty check is made here.
		httpClient.updateAnnouncement(roomId, userId, announcement, new ResponseHandler() {
			@Override
			public void onSuccess(ResponseData data) {
				handleResponse(data,callback);
			}

			@Override
			public void onFailure(ResponseData data) {
				handleError(data,callback);
			}
		});
		return 0;
	}

	/**
	 * 删videoId
	 * @param uid
	 * @param videoId
	 * @param callback
	 * @return
	 */
	public int deleteGameVideo(String uid, String videoId, final ResponseCallback callback) {
		// Sends deleteGameVideo and reports the outcome through handleResponse and handleError.
		httpClient.deleteGameVideo(uid, videoId, new ResponseHandler() {
			@Override
			public void onSuccess(ResponseData data) {
				handleResponse(data,callback);
			}

			@Override
			public void onFailure(ResponseData data) {
				handleError(data,callback);
			}
		});
		return 0;
	}

	/**
	 * 发送视频评论
	 * @param videoId
	 * @param comment
	 * @param extra
	 * @param callback
	 * @return
	 */
	public int getShareInfo(String videoId, String comment, String extra, final ResponseCallback callback) {
		final PagedData<Result> result = new PagedData();
		// Posts a video comment through addVideoComment. On code 0 the whole parsed body goes to
		// GameZoomParser.parseSendResult, and the Result is wrapped in result.data.
		httpClient.addVideoComment(videoId, comment, extra, new ResponseHandler() {
			@Override
			public void onSuccess(ResponseData data) {
				try {
					// A JSONException is swallowed here, so the callback is not called.
					JSONObject jsonObject = new JSONObject(data.getText());
					int code = jsonObject.getInt("code");
					if(code == 0){
						Result result2 = GameZoomParser.parseSendResult(jsonObject);
						result.data = result2;
						callback.onSuccess(result);
					}else {
						handleResponse(data,callback);
					}
				} catch (JSONException e) {
				}
			}

			@Override
			public void onFailure(ResponseData data) {
				handleError(data,callback);
			}
		});
		return 0;
	}

	/**
	 * 标记视频已播放
	 * @param vid
	 * @param callback
	 * @return
	 */
	public int markVideoPlayed(String vid, ResponseCallback callback) {
		// Sends the request and ignores both outcomes. callback is never used.
		httpClient.markVideoPlayed(vid, new ResponseHandler() {
			@Override
			public void onSuccess(ResponseData data) {

			}

			@Override
			public void onFailure(ResponseData data) {

			}
		});
		return 0;
	}

    /**
     * A null callback is replaced with one that ignores both outcomes. handleResponse and
     * handleError do nothing when callback is null, so without this a 401 would post no
     * ReLoginEvent and a 403 would show no toast.
     */
    public int verifyToken(ResponseCallback callback) {
        final ResponseCallback safeCallback = (callback == null ? new ResponseCallback() {
            @Override
            public void onSuccess(Object obj) {
            }

            @Override
            public void onFailure(int code, String msg) {
            }
        } : callback);
        httpClient.verifyToken(new ResponseHandler() {
            @Override
            public void onSuccess(ResponseData data) {
                handleResponse(data,safeCallback);
            }

            @Override
            public void onFailure(ResponseData data) {
                handleError(data, safeCallback);
            }
        });
        return 0;
    }

	/**
	 * 封房
	 * @param userId
	 * @param roomId
	 * @param reason
	 * @param callback
	 * @return
	 */
	public int banUser(long userId, long roomId, String reason, final ResponseCallback callback) {
		// Forwards userId, roomId and reason unchanged; the outcome goes through the shared
		// dispatch.
		httpClient.banUser(userId, roomId, reason, new ResponseHandler() {
			@Override
			public void onSuccess(ResponseData data) {
				handleResponse(data, callback);
			}

			@Override
			public void onFailure(ResponseData data) {
				handleError(data, callback);
			}
		});
		return 0;
	}

	/**
	 * 搜索建议
	 * @param callback
	 * @return
	 */
	public int getSearchSuggestion(final ResponseCallback callback) {
		final PagedData<ArrayList<String>> result = new PagedData();
		// The reply is read without any code check. The body is expected to carry top-level "sug"
		// and "bak" arrays.
		httpClient.checkPushService(new ResponseHandler() {
			@Override
			public void onSuccess(ResponseData data) {
				result.data = new ArrayList<String>();
				try {
						JSONObject jsonObject = new JSONObject(data.getText());
						// sug is required; a missing sug throws before bak is tried, leaving the
						// list empty. Only one element is kept. Example: sug ["a","b"] gives
						// ["a"]. sug [] with bak ["c"] gives ["c"].
						JSONArray sug = jsonObject.getJSONArray("sug");
						if(sug != null && sug.length() >0){
							result.data.add(sug.getString(0));
						}else {
							JSONArray bak = jsonObject.getJSONArray("bak");
							if(bak != null && bak.length() > 0){
								result.data.add(bak.getString(0));
							}
						}

				} catch (JSONException e) {

				}
				// Once a body arrives, onSuccess is called whether or not parsing worked, so the
				// list may be empty. callback is used without a null check.
				callback.onSuccess(result);
			}

			@Override
			public void onFailure(ResponseData data) {
				handleError(data,callback);
			}
		});
		return 0;
	}

	public int sendRecHeartbeat(long roomId, String reco, String rs, String idfa, String model, final ResponseCallback callback) {
		httpClient.sendRecHeartbeat(roomId, reco,rs,idfa,model, new ResponseHandler() {
			@Override
			public void onSuccess(ResponseData data) {
				handleResponse(data,callback);
			}

			@Override
			public void onFailure(ResponseData data) {
			}
		});
		return 0;
	}

	/**
	 * 消息列表
	 * @param callback
	 * @param cursor
	 * @return
	 */
	public int listSystemMessages(final ResponseCallback callback, String cursor) {
		final PagedData<ArrayList<Notice>> result = new PagedData();
		// cursor is passed after the handler, as the last argument of listSystemMessages.
		httpClient.listSystemMessages(new ResponseHandler(){
			@Override
			public void onSuccess(ResponseData data) {
				try {
					JSONObject jsonObject = new JSONObject(data.getText());
					int code = jsonObject.getInt("code");
					if(code == 0) {
						Logger.debug(TAG,"system msg list" + data.getText());
						JSONObject resutl1 = jsonObject.getJSONObject("data");
						result.totalPages = resutl1.getInt("count");
						// getString throws when breakpoint is missing, and the broad catch then
						// reports a failure.
						result.prevCursor = resutl1.getString("breakpoint");
						JSONArray array = resutl1.getJSONArray("items");
						ArrayList<Notice> temp = new ArrayList<>();
						for(int i = 0; i<array.length();i++){
							JSONObject object = array.getJSONObject(i);
							// Each Notice is built by its own constructor from the item object.
							Notice notice = new Notice(object);
							temp.add(notice);
						}
						result.data = temp;
						callback.onSuccess(result);
					}else {
						handleResponse(data, callback);
					}
				} catch (Exception e) {
					// The broad catch also catches exceptions thrown inside callback.onSuccess or
					// handleResponse and turns them into this onFailure with code -1.
					callback.onFailure(-1, ChuShouRecApp.getContext().getString(R.string.get_system_msg_failure));
				}
			}

			@Override
			public void onFailure(ResponseData data) {
				handleError(data,callback);
			}
		},cursor
		);
		return 0;
	}


	/**
	 * update userinfo
	 * @param user
	 * @param callback
	 */
	public void updateUserInfo(AdminUser user, final ResponseCallback callback){
		// Sends the whole AdminUser through updateProfile. On code 0 the callback receives the
		// parsed AdminUser itself, not a PagedData.
		httpClient.updateProfile(user, new ResponseHandler() {
			@Override
			public void onSuccess(ResponseData data) {
				try {
					JSONObject jsonObject = new JSONObject(data.getText());
					int code = jsonObject.getInt("code");
					if(code == 0){
						JSONObject user2 = jsonObject.getJSONObject("data");
						AdminUser user1 = parseUser(user2);
						callback.onSuccess(user1);
					}else {
						handleResponse(data,callback);
					}

				} catch (JSONException e) {
					// A missing or wrong-typed data object is only printed, and the callback gets
					// no reply.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(ResponseData data) {
				handleError(data,callback);
			}
		});
	}

	/**
	 * update avatar
	 * @param avatar
	 * @param callback
	 */
	public void getUserAvatar(String avatar,final ResponseCallback callback){
		// result.data holds a new AdminUser with only avatar set from the reply.
		final PagedData<AdminUser> result = new PagedData();
		httpClient.updateAvatar(avatar, new ResponseHandler() {
			@Override
			public void onSuccess(ResponseData data) {
				// The body is parsed twice: once for the code and once for data.
				int code = parseCode(data.getText());
				if(code == 0){
					JSONObject data1 = parseData(data.getText());
					if (data1 == null) {
						callback.onFailure(-1, ChuShouRecApp.getContext().getString(R.string.update_failed));
						return;
					}
                    AdminUser user = new AdminUser();
					try {
						// A missing avatar key is only printed; onSuccess still follows with
						// avatar unset.
						user.avatar = data1.getString("avatar");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					result.data = user;
					callback.onSuccess(result);
				}else {
					handleResponse(data,callback);
				}
			}

			@Override
			public void onFailure(ResponseData data) {
				handleError(data,callback);
			}
		});
	}

	/**
	 * update gender
	 * @param gender
	 * @param callback
	 */
	public void getUserGender(String gender, final ResponseCallback callback){
		// Same flow as getUserAvatar, but only gender is copied into the returned AdminUser.
		final PagedData<AdminUser> result = new PagedData();
		httpClient.updateGender(gender, new ResponseHandler() {
			@Override
			public void onSuccess(ResponseData data) {
				int code = parseCode(data.getText());
				if(code == 0){
					JSONObject data1 = parseData(data.getText());
					if (data1 == null) {
						callback.onFailure(-1, ChuShouRecApp.getContext().getString(R.string.update_failed));
						return;
					}
					AdminUser user = new AdminUser();
					try {
						user.gender = data1.getString("gender");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					result.data = user;
					callback.onSuccess(result);
				}else {
					handleResponse(data,callback);
				}
			}

			@Override
			public void onFailure(ResponseData data) {
				handleError(data,callback);
			}
		});
	}

	/**
	 * get user info
	 * @param callback
	 */
	public void getUserProfile(final ResponseCallback callback){
		final PagedData<AdminUser> result = new PagedData();
		httpClient.getProfile(new ResponseHandler() {
			@Override
			public void onSuccess(ResponseData data) {
				try {
					JSONObject jsonObject = new JSONObject(data.getText());
					int code = jsonObject.getInt("code");
					if(code == 0){
						JSONObject data1 = jsonObject.getJSONObject("data");
						// data.user is required. verifyInfo and roomList are read only when
						// present.
						JSONObject data2 = data1.getJSONObject("user");
						AdminUser userInfo = parseUser(data2);
						if(data1.has("verifyInfo")){
							JSONObject verify = data1.getJSONObject("verifyInfo");
							// optString yields an empty string for a missing key, so these three
							// fields are never left unset by a missing key.
							userInfo.bankCard = verify.optString("bankCard");
							userInfo.idCard = verify.optString("idCard");
							userInfo.phone = verify.optString("phone");
						}
						// When roomList is present, only its first room is read. An empty list or
						// a missing professional key throws, and the catch leaves the callback
						// uncalled.
						if(data1.has("roomList")){
							// 是否为职业游戏主播
							JSONObject room = data1.getJSONArray("roomList").getJSONObject(0);
							userInfo.professional = room.getInt("professional");
						}

						result.data = userInfo;
						callback.onSuccess(result);
					}else {
						handleResponse(data,callback);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(ResponseData data) {
				handleError(data,callback);
			}
		});
	}

	/**
	 * check nickname
	 * @param nickname
	 * @param callback
	 */
	public void checkNicknameValid(String nickname, final ResponseCallback callback){
		// The result comes only from the code dispatch: code 0 calls onSuccess with code and
		// message, and any other code calls onFailure or shows a toast.
		httpClient.checkNicknameValid(nickname, new ResponseHandler() {
			@Override
			public void onSuccess(ResponseData data) {
				handleResponse(data,callback);
			}

			@Override
			public void onFailure(ResponseData data) {
				handleError(data,callback);
			}
		});
	}

	/**
	 * get recommended avatars
	 * @param callback
	 */
	public void getRecommendAvatars(final ResponseCallback callback){
		// On code 0 the callback receives an ArrayList of the recommended avatar strings directly,
		// not a PagedData.
		httpClient.getPresetConfig(new ResponseHandler() {
			@Override
			public void onSuccess(ResponseData data) {
				// parseCode decides the branch; the body is then parsed again to read data.
				int code = parseCode(data.getText());
				if(code == 0){
					try {
						JSONObject jsonObject = new JSONObject(data.getText());
						JSONObject data1 = jsonObject.getJSONObject("data");
						JSONArray array = data1.getJSONArray("recommendAvatarList");
						ArrayList<String> imgs = new ArrayList<>();
						for(int i = 0;i<array.length();i++){
							imgs.add(array.getString(i));
						}
						callback.onSuccess(imgs);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else {
					handleResponse(data,callback);
				}
			}

			@Override
			public void onFailure(ResponseData data) {
				handleError(data,callback);
			}
		});
	}

	/**
	 * upload
	 * @param type
	 * @param code
	 * @param vid
	 * @param pid
	 * @param callback
	 */
	public void notifyUpload(String type, String code, String vid, String pid,final ResponseCallback callback){
		// All four values are forwarded unchanged; the outcome goes through the shared dispatch.
		httpClient.notifyUpload(type, code, vid, pid, new ResponseHandler() {
			@Override
			public void onSuccess(ResponseData data) {
				handleResponse(data,callback);
			}

			@Override
			public void onFailure(ResponseData data) {
				handleError(data,callback);
			}
		});
	}

	/**
	 * shareinfo
	 * @param type
	 * @param id
	 * @param callback
	 */
	public void getShareDetail(String type, String id, final ResponseCallback callback){
		// Reads shareInfo into a TagInfo and passes it to onSuccess directly. Every key used below
		// is required.
		httpClient.getShareInfo(type, id, new ResponseHandler() {
			@Override
			public void onSuccess(ResponseData data) {
				try {
					JSONObject jsonObject = new JSONObject(data.getText());
					int code = jsonObject.getInt("code");
					if(code == 0){
						JSONObject data1 = jsonObject.getJSONObject("data");
						JSONObject shareInfo = data1.getJSONObject("shareInfo");
						JSONArray ids = shareInfo.getJSONArray("source");
						ArrayList<Integer> list = new ArrayList<Integer>();
						for(int i = 0; i<ids.length(); i++){
							list.add(ids.getInt(i));
						}
						TagInfo info = new TagInfo();
						// TagInfo fields are reused: thumbnail goes to name, title to url, url to
						// description, content to icon, and the integer source array to tagIds.
						// Example: source [1,2] gives tagIds [1, 2].
						info.name = shareInfo.getString("thumbnail");
						info.url = shareInfo.getString("title");
						info.description = shareInfo.getString("url");
						info.icon = shareInfo.getString("content");
						info.tagIds = list;
						callback.onSuccess(info);
					}else {
						handleResponse(data,callback);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(ResponseData data) {
				handleError(data,callback);
			}
		});
	}

	/**
	 * get manager list
	 * @param uid
	 * @param callback
	 */
	public void getManagerList(String uid, final ResponseCallback callback){
		httpClient.getRoomManagers(uid, new ResponseHandler() {
			@Override
			public void onSuccess(ResponseData data) {
				try {
					JSONObject jsonObject = new JSONObject(data.getText());
					int code = jsonObject.getInt("code");
					if(code == 0){
						// optJSONObject and optJSONArray return null for a missing key. The next
						// dereference then throws, the broad catch swallows it, and the callback
						// is not called.
						JSONObject o = jsonObject.optJSONObject("data");
						JSONArray array = o.optJSONArray("managerList");
						ArrayList<AdminUser> users = new ArrayList<>(array.length());
						for(int i = 0, size = array.length(); i < size; i++){
							JSONObject object = array.optJSONObject(i);
							AdminUser temp = new AdminUser();
							temp.uid = object.optString("uid");
							temp.nickname = object.optString("nickname");
							temp.avatar = object.optString("avatar");
							temp.gender = object.optString("gender");
							// isNull is true for a missing rank and for JSON null, and both give
							// point 0.
							temp.point = object.isNull("rank") ? 0 : object.optJSONObject("rank").optInt("point");
							users.add(temp);
						}
						// The callback receives the ArrayList of AdminUser directly.
						callback.onSuccess(users);
					}else {
						handleResponse(data,callback);
					}
				} catch (Exception e) {

				}
			}

			@Override
			public void onFailure(ResponseData data) {
				handleError(data,callback);
			}
		});
	}

	/**
	 * On code 0 the callback receives null, so callers get no data from a success.
	 */
	public void addManager(String uid, final ResponseCallback callback){
		httpClient.addRoomManager(uid, new ResponseHandler() {
			@Override
			public void onSuccess(ResponseData data) {
				try {
					JSONObject jsonObject = new JSONObject(data.getText());
					int code = jsonObject.getInt("code");
					if(code == 0){
						callback.onSuccess(null);
					}else {
						handleResponse(data,callback);
					}
				} catch (Exception e) {

				}
			}

			@Override
			public void onFailure(ResponseData data) {
				handleError(data,callback);
			}
		});
	}

	/**
	 * Mirrors addManager: success calls onSuccess(null), and other codes go through
	 * handleResponse.
	 */
	public void deleteManager(String uid, final ResponseCallback callback){
		httpClient.removeRoomManager(uid, new ResponseHandler() {
			@Override
			public void onSuccess(ResponseData data) {
				try {
					JSONObject jsonObject = new JSONObject(data.getText());
					int code = jsonObject.getInt("code");
					if(code == 0){
						callback.onSuccess(null);
					}else {
						handleResponse(data,callback);
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(ResponseData data) {
				handleError(data,callback);
			}
		});
	}

	/**
	 * get silent users
	 * @param uid
	 * @param cursor
	 * @param type
	 * @param callback
	 */
	public void getSilentUsers(String uid, String cursor, String type, final ResponseCallback callback){
		// The PagedData is created inside the handler for each reply; data holds the user list,
		// totalPages holds the count, and prevCursor holds the breakpoint.
		httpClient.getBlacklist(uid, cursor, type, new ResponseHandler() {
			@Override
			public void onSuccess(ResponseData data) {
				try {
					JSONObject jsonObject = new JSONObject(data.getText());
					int code = jsonObject.getInt("code");
					if(code == 0){
						PagedData result = new PagedData();
						JSONObject data1 = jsonObject.optJSONObject("data");
						result.totalPages = data1.optInt("count");
						// optString gives an empty string when breakpoint is missing, so this page
						// still succeeds, unlike listSystemMessages.
						result.prevCursor = data1.optString("breakpoint");
						JSONArray array = data1.optJSONArray("items");
						ArrayList<AdminUser> users = new ArrayList<>(array.length());
						for(int i = 0, size = array.length(); i < size; i++){
							JSONObject object = array.optJSONObject(i);
							AdminUser temp = new AdminUser();
							temp.uid = object.optString("uid");
							temp.nickname = object.optString("nickname");
							temp.avatar = object.optString("avatar");
							temp.gender = object.optString("gender");
							temp.point = object.isNull("rank") ? 0 : object.optJSONObject("rank").optInt("point");
							// silentTypeName becomes an empty string when meta is missing or JSON
							// null.
							temp.silentTypeName = object.isNull("meta") ? "" : object.optJSONObject("meta").optString("silentTypeName");
							users.add(temp);
						}
						result.data = users;
						callback.onSuccess(result);
					}else {
						handleResponse(data, callback);
					}
				} catch (Exception e) {

				}
			}

			@Override
			public void onFailure(ResponseData data) {
				handleError(data,callback);
			}
		});
	}

	/**
	 * remove silent
	 * @param uid
	 * @param dstUid
	 * @param callback
	 */
	public void removeSilentUser(String uid, String dstUid, final ResponseCallback callback){
		// Sends freeChatPrivilege for dstUid under uid. Code 0 calls onSuccess(null).
		httpClient.freeChatPrivilege(uid, dstUid, new ResponseHandler() {
			@Override
			public void onSuccess(ResponseData data) {
				try {
					JSONObject jsonObject = new JSONObject(data.getText());
					int code = jsonObject.getInt("code");
					if(code == 0){
						callback.onSuccess(null);
					}else {
						handleResponse(data,callback);
					}
				} catch (Exception e) {

				}

			}

			@Override
			public void onFailure(ResponseData data) {
				handleError(data,callback);

			}
		});
	}
}
