/*
 * Builds and sends the app's HTTP API requests through one shared RequestClient. Most request
 * methods fill a RequestParams, add the device model and app key with addDeviceInfo, add the
 * stored token and a signature with addTokenAndSign, and pass the result to dispatch, which
 * prefixes RequestSigner.apiBaseUrl and chooses GET or POST. Order matters: only fields put before
 * addTokenAndSign are covered by the signature, so the methods here add device info first. Many
 * write operations call fetchTimestamp first and build their request inside its callback, so they
 * make two requests one after the other. loadServerConfig rewrites the static base URLs in
 * RequestSigner that each request reads.
 */
package com.jalvebex.chushou.api;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.http.async.RequestClient;
import com.http.async.RequestParams;
import com.http.async.ResponseData;
import com.http.async.ResponseHandler;
import com.jalvebex.chushou.parser.PatchManager;
import com.jalvebex.chushou.lu.ChuShouRecApp;
import com.jalvebex.chushou.model.AdminUser;
import com.jalvebex.chushou.model.TransferTask;
import com.jalvebex.chushou.util.AppPreferences;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.util.Logger;

import java.io.File;

/**
 * Request methods return the int that RequestClient.get or post gives back, except the void ones,
 * which drop it.
 */
public class ChuShouApi {
    private static final String TAG = ChuShouApi.class.getSimpleName();

    /**
     * Assigned only inside getInstance, so the request methods rely on the object that getInstance
     * returns.
     */
    private RequestClient httpClient = null;
    /**
     * Receives the response text of the timestamp request, or the string "-1" when that request
     * fails.
     */
    public interface TimestampCallback {
        void onTimestamp(String ts);
    }
    private static ChuShouApi instance = null;
    /**
     * Creates the single instance and its RequestClient on the first call; later calls return the
     * same object and client.
     */
    public static ChuShouApi getInstance() {
        if (instance == null) {
            instance = new ChuShouApi();
            instance.httpClient = new RequestClient();
        }
        return instance;
    }

    public ChuShouApi() {
    }

    private String lastToken = null;

    /**
     * Reads server hosts from a text file at the external storage root. If the file exists and has
     * at most three lines, it rebuilds every base URL in RequestSigner and passes the server to
     * PatchManager and UpdateManager. If there is no file, or it has four or more lines, the
     * earlier values stay. These are static fields read on each request, so requests made after
     * this call use the new hosts.
     */
    public static void loadServerConfig() {
        File file = null;
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/chushoulu.kas";
        file = new File(filePath);
        String content = null;
        if (file != null && file.exists()) {
            content = CommonUtils.readFileAsString(filePath);
            Log.d("", " chushou content == " + content);
        }
        if (content != null) {
            // 第一行: api服务器, 第二行(可省, 缺省同第一行): 聊天服务器; 换行可为\r\n或\n
            String[] contents = content.split("\r?\n");
            // String.split drops trailing empty strings, so a single host followed by a newline
            // gives one element, and chat falls back to the first line. Example: lines h1 and h2
            // build the chat base from h2 and every other base from h1; a third line passes the
            // length check but is never read.
            if (contents != null && contents.length <= 3) {
                RequestSigner.apiBaseUrl = "http://" + contents[0] + "/jellyfish-server/";
                // Unlike the other bases this one has no trailing slash, so its users append paths
                // that start with a slash, as checkPushService and checkUpdate do.
                RequestSigner.videoBaseUrl = "http://" + contents[0] ;
                RequestSigner.chatBaseUrl = "http://" + contents[contents.length > 1 ? 1 : 0] + "/jellyfish-chatroom/";
                RequestSigner.baseUrl = "http://" + contents[0] + "/";
                RequestSigner.domainUrl = "http://" + contents[0] + "/";
                // PatchManager gets the host plus the server path without a scheme, and
                // UpdateManager gets only the first line.
                PatchManager.setServer(contents[0] + "/jellyfish-server/");
                UpdateManager.setServerHost(contents[0]);
            }
        }
    }

    /**
     * Reports one stream quality sample taken from a TransferTask. Speed and both backlog counts
     * are turned into strings by concatenation, while the other task fields are put with their own
     * types. Sent as a signed GET.
     */
    public int reportQos(long roomId, int liveSourceId, TransferTask task, ResponseHandler cb) {
        RequestParams params = new RequestParams();

        params.put("roomId", roomId);
        params.put("liveSourceId", liveSourceId);
        params.put("type", task.failType);

        params.put("speed", "" + task.speed);
        params.put("backlogVideo", "" + task.blockVideo);
        params.put("backlogAudio", "" + task.blockAudio);

        params.put("_appVersion", task.appVersion);
        params.put("_osVersion", task.osVersion);

        params.put("bitrate", task.bitrate);
        params.put("pushIP", task.pushIp);

        // Device fields go in before signing so that _sign covers them.
        params = addDeviceInfo(params);
        params = addTokenAndSign(params);
        return dispatch(RequestClient.HttpMethod.GET, "api/qos/rec.htm", params, cb);
    }

    /**
     * The roomStyle argument is sent under liveSourceId and the watermark state under wm, together
     * with the version name of the running app.
     */
    public int getPushUrl(long roomId, int roomStyle, int watermarkState, ResponseHandler cb) {
        RequestParams params = new RequestParams();
        params.put("roomId", roomId);

        params.put("wm", watermarkState);
        params.put("liveSourceId", roomStyle);
        params.put("_appVersion", CommonUtils.getVersionName(ChuShouRecApp.instance));
        params = addDeviceInfo(params);
        params = addTokenAndSign(params);
        return dispatch(RequestClient.HttpMethod.GET, "api/live-room/get-push-url.htm", params, cb);
    }

    /**
     * Signed POST that marks the room online with its game, title, style and live source.
     */
    public int goOnline(int roomStyle, long roomId, int liveSourceId, String gameName, String roomName, ResponseHandler cb) {
        RequestParams params = new RequestParams();

        params.put("roomId", roomId);
        params.put("liveSourceId", liveSourceId);
        params.put("gameName", gameName);
        params.put("roomName", roomName);
        params.put("style", roomStyle);
        params = addDeviceInfo(params);
        params = addTokenAndSign(params);
        return dispatch(RequestClient.HttpMethod.POST, "api/live-room/online.htm", params, cb);
    }

    /**
     * Only the room id is sent beside the common device, token and signature fields.
     */
    public int goOffline(long roomId, ResponseHandler cb) {
        RequestParams params = new RequestParams();
        params.put("roomId", roomId);
        params = addDeviceInfo(params);
        params = addTokenAndSign(params);
        return dispatch(RequestClient.HttpMethod.POST, "api/live-room/offline.htm", params, cb);
    }

    /**
     * 登录
     */
    public int login(String username, String password, String imei, String ts, ResponseHandler cb) {
        // The password passes through PasswordEncoder before it is put, so the raw value is never
        // a request field. imei is left out when null, and ts becomes _t, which is signed with the
        // rest.
        RequestParams params = new RequestParams();


        params.put("username", username);

        params.put("password", PasswordEncoder.encode(password));

        params.put("_t", ts);

        if (imei != null) {
            params.put("imei", imei);
        }

        params = addDeviceInfo(params);
        params = addTokenAndSign(params);
        return dispatch(RequestClient.HttpMethod.POST, "api/chushou-login.htm", params, cb);
    }

    /**
     * ts is sent as _t and the upload type as type; both are covered by the signature.
     */
    public int getUploadToken(String ts,ResponseHandler cb, int type) {
        RequestParams params = new RequestParams();

        params.put("type", type);

        params.put("_t", ts);

        params = addDeviceInfo(params);
        params = addTokenAndSign(params);
        return dispatch(RequestClient.HttpMethod.GET, "api/upload/up-token.htm", params, cb);
    }

    public int getCategoryPanel(ResponseHandler cb) {
        RequestParams params = new RequestParams();
        params = addDeviceInfo(params);
        params = addTokenAndSign(params);
        return dispatch(RequestClient.HttpMethod.GET, "api/category-panel/get.htm", params, cb);
    }

    /**
     * Signed GET that sends the typed text under name.
     */
    public int suggestGame(String query, ResponseHandler cb) {
        RequestParams params = new RequestParams();

        params.put("name", query);
        params = addDeviceInfo(params);
        params = addTokenAndSign(params);

        return dispatch(RequestClient.HttpMethod.GET, "api/game/suggest.htm", params, cb);
    }

    /**
     * Sends only the common fields, so what it checks is the stored token that addTokenAndSign
     * puts in.
     */
    public int verifyToken(ResponseHandler cb) {
        RequestParams params = new RequestParams();
        params = addDeviceInfo(params);
        params = addTokenAndSign(params);
        return dispatch(RequestClient.HttpMethod.GET, "api/token/verify.htm", params, cb);
    }

    /**
     * For this endpoint the room id is sent under id, not roomId.
     */
    public int updateAnnouncement(long roomId, String announcement, String ts, ResponseHandler cb) {
        RequestParams params = new RequestParams();

        params.put("_t", ts);
        params.put("announcement", announcement);
        params.put("id", roomId);

        params = addDeviceInfo(params);
        params = addTokenAndSign(params);

        return dispatch(RequestClient.HttpMethod.POST, "api/room/update-announcement.htm", params, cb);
    }

    /**
     * Adds neither device info nor a signature. The stored token is put directly, without the
     * non-empty check used elsewhere.
     */
    public int getLivePoint(long roomId, ResponseHandler cb) {
        RequestParams params = new RequestParams();

        params.put("roomId", roomId);
        params.put("token", AppPreferences.getInstance().getToken());

        return dispatch(RequestClient.HttpMethod.GET, "api/live-point/get.htm", params, cb);
    }

    /**
     * Adds device info and the raw token but no signature.
     */
    public int getBangList(long roomId, ResponseHandler cb) {
        RequestParams params = new RequestParams();

        params.put("roomId", roomId);
        params.put("token", AppPreferences.getInstance().getToken());
        params = addDeviceInfo(params);

        return dispatch(RequestClient.HttpMethod.GET, "api/live-point/bang.htm", params, cb);
    }

    public int uploadGameVideo(String ts, String videoKey, String gameName, String title, String desc, String coverUri, String watermarkState, ResponseHandler cb) {
        RequestParams params = new RequestParams();

        params.put("uri", videoKey);//视频
        params.put("gameName", gameName);//游戏名称

        params.put("_t", ts);
        params.put("name", title);
        if (desc != null)
            params.put("desc", desc);//简介

        if (coverUri != null)
            params.put("screenshot", coverUri);
        params.put("watermarkState", watermarkState);

        params = addDeviceInfo(params);
        params = addTokenAndSign(params);

        return dispatch(RequestClient.HttpMethod.POST, "api/gamezone/upload/upload.htm", params, cb);
    }

    public int listGameVideos(int type, int pageSize, String breakpoint, ResponseHandler cb) {
        RequestParams params = new RequestParams();

        params.put("type", type);
        params.put("pageSize", pageSize);
        params.put("breakpoint", breakpoint);

        params = addDeviceInfo(params);
        params = addTokenAndSign(params);

        return dispatch(RequestClient.HttpMethod.GET, "api/gamezone/upload/get-list.htm", params, cb);
    }
    /**
     * Sends the video id with device info only: no token and no signature.
     */
    public int getGameVideo(String videoId, ResponseHandler cb) {
        RequestParams params = new RequestParams();

        params.put("videoId", videoId);
        params = addDeviceInfo(params);


        return dispatch(RequestClient.HttpMethod.GET, "api/gamezone/gamevideo/get.htm", params, cb);
    }

    /**
     * breakpoint is the paging cursor the caller passes along; no token or signature is sent.
     */
    public int getVideoComments(String videoId, String breakpoint, ResponseHandler cb) {
        RequestParams params = new RequestParams();

        params.put("videoId", videoId);
        params.put("breakpoint", breakpoint);

        params = addDeviceInfo(params);


        return dispatch(RequestClient.HttpMethod.GET, "api/gamezone/video/comment/flow/down.htm", params, cb);
    }

    /**
     * Signed POST; ts is sent as _t so the server sees a fresh timestamp in the signed set.
     */
    public int deleteGameVideo(String videoId, String ts, ResponseHandler cb) {
        RequestParams params = new RequestParams();

        params.put("videoId", videoId);

        params.put("_t", ts);

        params = addDeviceInfo(params);
        params = addTokenAndSign(params);

        return dispatch(RequestClient.HttpMethod.POST, "api/gamezone/upload/delete.htm", params, cb);
    }

    public int addVideoComment(String videoId, String content, String ts, ResponseHandler cb) {
        RequestParams params = new RequestParams();

        params.put("videoId", videoId);
        params.put("comment", content);

        params.put("_t", ts);


        params = addDeviceInfo(params);
        params = addTokenAndSign(params);

        return dispatch(RequestClient.HttpMethod.POST, "api/gamezone/gamevideo/add-comment.htm", params, cb);
    }

    public int markVideoPlayed(String videoId, ResponseHandler cb) {
        RequestParams params = new RequestParams();

        params.put("videoId", videoId);

        params = addDeviceInfo(params);
        params = addTokenAndSign(params);
        return dispatch(RequestClient.HttpMethod.GET, "api/gamezone/gamevideo/played.htm", params, cb);
    }

    /**
     * Bypasses dispatch and sends no parameters: a plain GET to a path appended to videoBaseUrl,
     * which has no trailing slash.
     */
    public int checkPushService(ResponseHandler cb) {
        String url = RequestSigner.videoBaseUrl + "/dnionpush";

        return httpClient.get(url, cb);
    }

    /**
     * Signed POST carrying the room id, the timestamp, and the name and package of the app being
     * recorded.
     */
    public int sendRecHeartbeat(long roomId, String appKey, String appName, String packageName, String ts, ResponseHandler cb) {
        RequestParams params = new RequestParams();

        params.put("roomId", roomId);
        params.put("_t", ts);
        params.put("appName", appName);
        params.put("packageName", packageName);

        params = addDeviceInfo(params);
        params = addTokenAndSign(params);

        return dispatch(RequestClient.HttpMethod.POST, "api/rec-duration/heartbeat.htm", params, cb);
    }


    public int getProfileDetail(long uid, ResponseHandler cb) {
        RequestParams params = new RequestParams();

        params.put("uid", uid);

        params = addDeviceInfo(params);
        params = addTokenAndSign(params);

        return dispatch(RequestClient.HttpMethod.GET, "api/profile/detail.htm", params, cb);
    }

    /**
     * Only device info is added; no token or signature.
     */
    public int getOnlineCount(long roomId, ResponseHandler cb) {
        RequestParams params = new RequestParams();

        params.put("roomId", roomId);

        params = addDeviceInfo(params);

        return dispatch(RequestClient.HttpMethod.GET, "api/room/get-online-count.htm", params, cb);
    }

    /**
     * Signed POST that bans uid in the given room, with ts as _t.
     */
    public int banUser(long roomId, long uid, String ts, ResponseHandler cb) {
        RequestParams params = new RequestParams();

        params.put("roomId", roomId);
        params.put("uid", uid);
        params.put("_t", ts);
        params = addDeviceInfo(params);
        params = addTokenAndSign(params);

        return dispatch(RequestClient.HttpMethod.POST, "api/chat/privilege/ban.htm", params, cb);
    }


    /**
     * Pages system messages from the breakPoint cursor with a signed GET.
     */
    public int listSystemMessages(ResponseHandler cb, String breakPoint) {
        RequestParams params = new RequestParams();
        params.put("breakpoint", breakPoint);

        params = addDeviceInfo(params);
        params = addTokenAndSign(params);

        return dispatch(RequestClient.HttpMethod.GET, "api/system-message/rec/list.htm", params, cb);
    }

    public int getUnreadMessageCount(ResponseHandler cb) {
        RequestParams params = new RequestParams();

        params = addDeviceInfo(params);
        params = addTokenAndSign(params);

        return dispatch(RequestClient.HttpMethod.GET, "api/system-message/rec/get-unread-count.htm", params, cb);
    }

    public int updateGame(long roomId,String gameName,String ts, ResponseHandler cb) {
        RequestParams params = new RequestParams();

        params.put("roomId", roomId);
        params.put("gameName", gameName);
        params.put("_t", ts);

        params = addDeviceInfo(params);
        params = addTokenAndSign(params);

        return dispatch(RequestClient.HttpMethod.POST, "api/live-room/update-game.htm", params, cb);
    }

    /** 请求接口签名timestamp */
    public int fetchTimestamp(final TimestampCallback callback) {
        // The id returned by dispatch is dropped, and this method returns -1 every time. Passing
        // null params makes dispatch use an empty set, so this request carries no device info,
        // token or signature. On failure the callback still runs with "-1", so callers that sign
        // inside it then send _t of -1.
        dispatch(RequestClient.HttpMethod.GET, "api/timestamp/get.htm", null, new ResponseHandler() {
            @Override
            public void onSuccess(ResponseData data) {
                String ts = data.getText();
                callback.onTimestamp(ts);
            }

            @Override
            public void onFailure(ResponseData data) {
                callback.onTimestamp("-1");
            }
        });
        return -1;
    }

    /**
     * Joins RequestSigner.apiBaseUrl with apiPath; the base ends in a slash, so apiPaths here
     * start without one.
     */
    public int dispatch(RequestClient.HttpMethod method, String apiPath, RequestParams params, ResponseHandler cb) {
        int ret = 0;

        // fetchTimestamp depends on this, because it passes null.
        if (params == null) {
            params = new RequestParams();
        }


        String url = RequestSigner.apiBaseUrl + apiPath;
        Logger.debug(TAG, "request url == " + url);

        // A null callback becomes one that ignores both outcomes, so callers may pass null when
        // they don't care about the result.
        if (cb == null) {
            cb = new ResponseHandler() {
                @Override
                public void onSuccess(ResponseData data) {

                }

                @Override
                public void onFailure(ResponseData data) {

                }
            };
        }

        // Only GET and POST are sent; any other method sends nothing and returns 0.
        if (method == RequestClient.HttpMethod.GET) {
            ret = httpClient.get(url, params, cb);
        } else if (method == RequestClient.HttpMethod.POST) {
            ret = httpClient.post(url, params, cb);
        }

        return ret;
    }

    /**
     * Puts the stored token only when it is non-empty, then signs the params as they stand and
     * adds the result as _sign. Anything put after this call is outside the signature, and _sign
     * is added after signing, so it is not part of its own input.
     */
    public RequestParams addTokenAndSign(RequestParams params) {
        if (params == null) {
            params = new RequestParams();
        }

        String tk = AppPreferences.getInstance().getToken();

        if (tk != null && tk.length() > 0) {
            params.put("token", tk);
        }

        String sign = RequestSigner.sign(params);

        params.put("_sign", sign);

        return params;
    }

    /**
     * Adds the device model and a fixed app key as _modelName and _appkey; callers run it before
     * addTokenAndSign so the signature includes them.
     */
    public RequestParams addDeviceInfo(RequestParams params) {
        if (params == null) {
            params = new RequestParams();
        }

        params.put("_modelName", Build.MODEL);

        params.put("_appkey", "CSRecAndroid");

        return params;
    }

    /********* video room api ************/
    /********* chat ***********/
    //发弹幕
    public int sendChatMessage(long roomId, String content, ResponseHandler cb) {
        // Goes to the chat server: the URL comes from chatBaseUrl, which loadServerConfig may
        // point at a different host. The post skips dispatch, so a null cb reaches RequestClient
        // as it is.
        RequestParams params = new RequestParams();
        params.put("roomId", roomId);
        params.put("content", content);
        params = addDeviceInfo(params);
        params = addTokenAndSign(params);

        String url = RequestSigner.chatBaseUrl + "chat/send.htm";

        Logger.debug(TAG, "request url == " + url);

        int ret = httpClient.post(url, params, cb);
        return ret;
    }
    //得到弹幕列表
    public int getChatMessages(long roomId, String breakpoint, ResponseHandler cb) {
        // _ltn carries the current time in milliseconds and style is fixed at 2. breakpoint is
        // sent only when non-null, so a first fetch goes without a cursor.
        RequestParams params = new RequestParams();
        params.put("roomId", roomId);
        params.put("_ltn", System.currentTimeMillis());
        params.put("style", 2);
        if (breakpoint != null) {
            params.put("breakpoint", breakpoint);
        }

        params = addDeviceInfo(params);
        params = addTokenAndSign(params);

        String url = RequestSigner.chatBaseUrl + "chat/get.htm";

        Logger.debug(TAG, "request url == " + url);

        int ret = httpClient.get(url, params, cb);
        return ret;
    }

    /********* common api ************/
    public int checkUpdate(String packageName, String version, String sdkVersion,
                           String lang, String apkSource, boolean forceUpdate, ResponseHandler cb) {
        // Uses a different request shape for the update service: appkey without an underscore, no
        // _modelName, and the signature stored as appsig instead of _sign. The token goes in only
        // when non-empty and before signing, forceUpdate is sent as 1 or 0, and the URL hangs off
        // videoBaseUrl rather than apiBaseUrl.
        RequestParams params = new RequestParams();
        params.put("method", "common.getUpdateVersionInfo");
        params.put("app_name", packageName);//应用名
        params.put("app_version", version);//版本号
        params.put("appkey", "CSRecAndroid");

        String tk = AppPreferences.getInstance().getToken();
        if (tk != null && tk.length() > 0) {
            params.put("token", tk);
        }

        params.put("sdkVersion", sdkVersion);
        params.put("langCode", lang);
        params.put("apkSource", apkSource);
        params.put("forceupdate", forceUpdate ? 1 : 0);

        String sign = RequestSigner.sign(params);

        params.put("appsig", sign);
        String url = RequestSigner.videoBaseUrl + "/osm-common/osmcommon";

        Logger.debug(TAG, "request url == " + url);

        int ret = httpClient.get(url, params, cb);
        return ret;
    }

    /**
     * Puts the token directly when non-empty and adds device info, but no signature; returns
     * nothing to the caller.
     */
    public void getTimeline(String breakPoint, int pageSize, ResponseHandler cb) {
        RequestParams params = new RequestParams();
        params.put("pageSize", pageSize);
        params.put("breakpoint", breakPoint);
        String tk = AppPreferences.getInstance().getToken();

        if (tk != null && tk.length() > 0) {
            params.put("token", tk);
        }

        params = addDeviceInfo(params);

        dispatch(RequestClient.HttpMethod.GET, "api/rec/space/timeline/flow/down.htm", params, cb);
    }
    // 某条动态的详情
    public void getTimelineDetail(String detailId, boolean getMore, String breakpoint, int pagesize, ResponseHandler cb) {
        // getMore is sent under onlyComment, with paging by breakpoint and pageSize; the request
        // is unsigned.
        RequestParams params = new RequestParams();
        params.put("timelineId", detailId);
        params.put("onlyComment", getMore);
        params.put("breakpoint", breakpoint);
        params.put("pageSize", pagesize);
        String tk = AppPreferences.getInstance().getToken();

        if (tk != null && tk.length() > 0) {
            params.put("token", tk);
        }

        params = addDeviceInfo(params);

        dispatch(RequestClient.HttpMethod.GET, "api/rec/space/timeline/detail.htm", params, cb);
    }

    //删除自己发表的动态
    public void deleteTimeline(final String timelineId, final ResponseHandler cb) {
        // Void: the delete is built inside the fetchTimestamp callback, so it is sent only after
        // the timestamp request returns. It carries that timestamp, or -1 on failure, as _t.
        fetchTimestamp(new TimestampCallback() {
            @Override
            public void onTimestamp(String ts) {
                RequestParams params = new RequestParams();
                params.put("timelineId", timelineId);
                params.put("_t", ts);
                params = addDeviceInfo(params);
                params = addTokenAndSign(params);
                dispatch(RequestClient.HttpMethod.POST, "api/rec/space/timeline/del.htm", params, cb);
            }
        });
    }

    //添加评论
    public void addTimelineComment(final String timelineId,final String comment,final String replyId, final ResponseHandler cb) {
        // Same two-step flow; replyId is put as given beside the timeline id and comment text.
        fetchTimestamp(new TimestampCallback() {
            @Override
            public void onTimestamp(String ts) {
                RequestParams params = new RequestParams();
                params.put("timelineId", timelineId);
                params.put("_t", ts);
                params.put("comment", comment);
                params.put("replyId", replyId);
                params = addDeviceInfo(params);
                params = addTokenAndSign(params);
                dispatch(RequestClient.HttpMethod.POST, "api/rec/space/timeline/comment/add.htm", params, cb);
            }
        });


    }
    //删除评论
    public void deleteTimelineComment(final long commentId, final ResponseHandler cb) {
        // Fetches a timestamp, then posts commentId as a signed request.
        fetchTimestamp(new TimestampCallback() {
            @Override
            public void onTimestamp(String ts) {
                RequestParams params = new RequestParams();
                params.put("commentId", commentId);
                params.put("_t", ts);
                params = addDeviceInfo(params);
                params = addTokenAndSign(params);
                dispatch(RequestClient.HttpMethod.POST, "api/rec/space/timeline/comment/del.htm", params, cb);
            }
        });
    }

    //发表新动态
    public void addTimelineHappen(final String content,final String imageUrls,final String height, final ResponseHandler cb) {
        // attachments and pixels are sent together and only when imageUrls is neither null nor
        // empty. Otherwise height is dropped and only the text is posted.
        fetchTimestamp(new TimestampCallback() {
            @Override
            public void onTimestamp(String ts) {
                RequestParams params = new RequestParams();
                params.put("content", content);
                params.put("_t", ts);
                if(!TextUtils.isEmpty(imageUrls)){
                    params.put("attachments",imageUrls);
                    params.put("pixels",height);
                }
                params = addDeviceInfo(params);
                params = addTokenAndSign(params);
                dispatch(RequestClient.HttpMethod.POST, "api/rec/space/timeline/happen/add.htm", params, cb);
            }
        });
    }


    //收到的人的评论
    public void getCommentsByUid(String breakPoint, int pageSize, ResponseHandler cb) {
        // Uses POST even though it reads a page; the token is put directly when non-empty, and
        // there is no signature.
        RequestParams params = new RequestParams();
        params.put("breakpoint", breakPoint);
        params.put("pageSize", pageSize);
        String tk = AppPreferences.getInstance().getToken();

        if (tk != null && tk.length() > 0) {
            params.put("token", tk);
        }

        params = addDeviceInfo(params);

        dispatch(RequestClient.HttpMethod.POST, "api/rec/space/timeline/comment/down-by-uid.htm", params, cb);
    }

    // 留言板列表
    public void getMessageBoard(String breakPoint, int pageSize, ResponseHandler cb) {
        // Unsigned GET: token when non-empty, plus device info and the paging cursor.
        RequestParams params = new RequestParams();
        params.put("breakpoint", breakPoint);
        params.put("pageSize", pageSize);
        String tk = AppPreferences.getInstance().getToken();

        if (tk != null && tk.length() > 0) {
            params.put("token", tk);
        }

        params = addDeviceInfo(params);

        dispatch(RequestClient.HttpMethod.GET, "api/rec/message/board/flow/down.htm", params, cb);
    }

    //留言板回复
    public void addMessageBoardReply(final long replyMessageId, final String content,final String imgUrl, final ResponseHandler cb) {
        // imgUrl is put under attachments with no emptiness check, unlike addTimelineHappen; the
        // reply is signed with a fetched timestamp.
        fetchTimestamp(new TimestampCallback() {
            @Override
            public void onTimestamp(String ts) {
                RequestParams params = new RequestParams();
                params.put("replyMessageId", replyMessageId);
                params.put("_t", ts);
                params.put("attachments", imgUrl);
                params.put("content", content);
                params = addDeviceInfo(params);
                params = addTokenAndSign(params);
                dispatch(RequestClient.HttpMethod.POST, "api/rec/message/board/add.htm", params, cb);
            }
        });

    }

    //未读消息
    public void getUnreadCountV2( ResponseHandler cb) {
        // Unsigned: the token only if non-empty, plus device info.
        RequestParams params = new RequestParams();

        String tk = AppPreferences.getInstance().getToken();

        if (tk != null && tk.length() > 0) {
            params.put("token", tk);
        }
        params = addDeviceInfo(params);

        dispatch(RequestClient.HttpMethod.GET, "api/system-message/rec/get-unread-count-v2.htm", params, cb);
    }


    //删除留言
    public void deleteMessageBoardMessage(final long messageId, final ResponseHandler cb) {
        // Fetches a timestamp, then sends a signed POST with messageId.
        fetchTimestamp(new TimestampCallback() {
            @Override
            public void onTimestamp(String ts) {
                RequestParams params = new RequestParams();
                params.put("messageId", messageId);
                params.put("_t", ts);
                params = addDeviceInfo(params);
                params = addTokenAndSign(params);
                dispatch(RequestClient.HttpMethod.POST, "api/rec/message/board/del.htm", params, cb);
            }
        });
    }

    /**
     * replyMessageId is sent as messageBoardId and isReplyList as onlyReplyList; the request is
     * unsigned.
     */
    public void getMessageBoardReplies(long replyMessageId, boolean isReplyList, ResponseHandler cb) {
        RequestParams params = new RequestParams();
        params.put("messageBoardId", replyMessageId);
        params.put("onlyReplyList", isReplyList);
        String tk = AppPreferences.getInstance().getToken();
        if (tk != null && tk.length() > 0) {
            params.put("token", tk);
        }
        params = addDeviceInfo(params);
        dispatch(RequestClient.HttpMethod.GET, "api/rec/message/board/flow/down-reply.htm", params, cb);
    }

    // 获取开机图
    public void getOpeningScreen( int screenWidth,int screenHeight ,ResponseHandler cb) {
        // Sends the screen width and height with device info only; no token or signature.
        RequestParams params = new RequestParams();
        params.put("screenWidth", screenWidth);
        params.put("screenHeight", screenHeight);
        params = addDeviceInfo(params);
        dispatch(RequestClient.HttpMethod.GET, "api/opening/screen/get.htm", params, cb);
    }


    //修改用户资料，头像，性别，昵称
    public void updateProfile(final AdminUser user, final ResponseHandler cb) {
        // Only the non-null fields of user are put, so a null field is left out of the request.
        // With all three null, the request carries just the timestamp and the common fields.
        fetchTimestamp(new TimestampCallback() {
            @Override
            public void onTimestamp(String ts) {
                RequestParams params = new RequestParams();
                if(user.avatar!=null){
                    params.put("avatar",user.avatar);
                }
                if(user.gender!=null){
                    params.put("gender",user.gender);
                }
                if(user.nickname!=null){
                    params.put("nickname",user.nickname);
                }

                params.put("_t", ts);
                params = addDeviceInfo(params);
                params = addTokenAndSign(params);
                dispatch(RequestClient.HttpMethod.POST, "api/profile/update.htm", params, cb);
            }
        });
    }
    //仅修改头像
    public void updateAvatar(final String avatarUrl, final ResponseHandler cb) {
        // Fetches a timestamp, then sends avatarUrl under avatar in a signed POST.
        fetchTimestamp(new TimestampCallback() {
            @Override
            public void onTimestamp(String ts) {
                RequestParams params = new RequestParams();
                params.put("avatar",avatarUrl);
                params.put("_t", ts);
                params = addDeviceInfo(params);
                params = addTokenAndSign(params);
                dispatch(RequestClient.HttpMethod.POST, "api/profile/update-avatar.htm", params, cb);
            }
        });
    }
    //仅修改性别
    public void updateGender(final String gender, final ResponseHandler cb) {
        // Fetches a timestamp, then sends gender in a signed POST.
        fetchTimestamp(new TimestampCallback() {
            @Override
            public void onTimestamp(String ts) {
                RequestParams params = new RequestParams();
                params.put("gender",gender);
                params.put("_t", ts);
                params = addDeviceInfo(params);
                params = addTokenAndSign(params);
                dispatch(RequestClient.HttpMethod.POST, "api/profile/update-gender.htm", params, cb);
            }
        });
    }

    //获取用户详情
    public void getProfile(ResponseHandler cb) {
        // Same endpoint as getProfileDetail but without a uid field; only the common fields and
        // token are sent.
        RequestParams params = new RequestParams();

        params = addDeviceInfo(params);
        params = addTokenAndSign(params);

        dispatch(RequestClient.HttpMethod.GET, "api/profile/detail.htm", params, cb);
    }

    //判断昵称是否合法
    public void checkNicknameValid(String nicknameStr,ResponseHandler cb) {
        // Signed GET sending nicknameStr under nickname.
        RequestParams params = new RequestParams();
        params.put("nickname",nicknameStr);
        params = addDeviceInfo(params);
        params = addTokenAndSign(params);

        dispatch(RequestClient.HttpMethod.GET, "api/profile/is-nickname-valid.htm", params, cb);
    }

    //获取预设头像，预设昵称等操作
    public void getPresetConfig(ResponseHandler cb) {
        // Sends only the common signed fields.
        RequestParams params = new RequestParams();
        params = addDeviceInfo(params);
        params = addTokenAndSign(params);
        dispatch(RequestClient.HttpMethod.GET, "api/user/preset/get.htm", params, cb);
    }

    //通知服务器上传完成
    public void notifyUpload(final String taskType,final String targetKey,final String uri,final String index, final ResponseHandler cb) {
        // Reports a finished upload: type, targetKey, uri and index are put as strings, with a
        // fresh timestamp as _t.
        fetchTimestamp(new TimestampCallback() {
            @Override
            public void onTimestamp(String ts) {
                RequestParams params = new RequestParams();
                params.put("type",taskType );
                params.put("targetKey", targetKey);
                params.put("uri", uri);
                params.put("index", index);
                params.put("_t", ts);
                params = addDeviceInfo(params);
                params = addTokenAndSign(params);
                dispatch(RequestClient.HttpMethod.POST, "api/upload/notify.htm", params, cb);
            }
        });
    }

    //分享获取详情信息
    public void getShareInfo(final String type,final String key, final ResponseHandler cb) {
        // key is sent under targetKey; signed GET without a timestamp.
        RequestParams params = new RequestParams();
        params.put("type",type);
        params.put("targetKey",key);
        params = addDeviceInfo(params);
        params = addTokenAndSign(params);
        dispatch(RequestClient.HttpMethod.GET, "api/share/info.htm", params, cb);
    }
    //我的场控，黑名单管理-获取房间管理员
    public void getRoomManagers(String roomId,final ResponseHandler cb) {
        // roomId is a String here, while most other methods take a long.
        RequestParams params = new RequestParams();
        params.put("roomId",roomId);

        params = addDeviceInfo(params);
        params = addTokenAndSign(params);
        dispatch(RequestClient.HttpMethod.GET, "api/rec/room/manager/list.htm", params, cb);
    }
    //我的场控-添加房管
    public void addRoomManager(final String keyword, final ResponseHandler cb) {
        // Fetches a timestamp, then sends keyword in a signed POST.
        fetchTimestamp(new TimestampCallback() {
            @Override
            public void onTimestamp(String ts) {
                RequestParams params = new RequestParams();
                params.put("keyword", keyword);
                params.put("_t", ts);
                params = addDeviceInfo(params);
                params = addTokenAndSign(params);
                dispatch(RequestClient.HttpMethod.POST, "api/rec/room/manager/add.htm", params, cb);
            }
        });
    }

    //我的场控-删除房管
    public void removeRoomManager(final String uid,final ResponseHandler cb) {
        // Fetches a timestamp, then posts uid in a signed request.
        fetchTimestamp(new TimestampCallback() {
            @Override
            public void onTimestamp(String ts) {
                RequestParams params = new RequestParams();
                params.put("uid",uid);
                params.put("_t", ts);
                params = addDeviceInfo(params);
                params = addTokenAndSign(params);
                dispatch(RequestClient.HttpMethod.POST, "api/rec/room/manager/delete.htm", params, cb);
            }
        });


    }

    //黑名单管理-查看黑名单列表
    public void getBlacklist(String roomId,String keyworkd,String breakPoint,final ResponseHandler cb) {
        // keyworkd is sent as keyword and breakPoint as breakpoint in a signed GET.
        RequestParams params = new RequestParams();
        params.put("roomId",roomId);
        params.put("keyword",keyworkd);
        params.put("breakpoint",breakPoint);
        params = addDeviceInfo(params);
        params = addTokenAndSign(params);
        dispatch(RequestClient.HttpMethod.GET, "api/room/blacklist/get-list.htm", params, cb);
    }

    //黑名单管理-解禁
    public void freeChatPrivilege(final String roomId,final String unBanUids,final ResponseHandler cb) {
        // unBanUids is sent under keyword, not under a uid field, with a fetched timestamp as _t.
        fetchTimestamp(new TimestampCallback() {
            @Override
            public void onTimestamp(String ts) {
                RequestParams params = new RequestParams();
                params.put("roomId",roomId);
                params.put("keyword",unBanUids);
                params.put("_t", ts);
                params = addDeviceInfo(params);
                params = addTokenAndSign(params);
                dispatch(RequestClient.HttpMethod.POST, "api/chat/privilege/free.htm", params, cb);
            }
        });
    }
}
