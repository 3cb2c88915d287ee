/*
 * Process-wide entry point that starts UploadTask batches with an upload token. submit starts a
 * task at once when its category has a cached token. Otherwise it queues the task and requests the
 * server time. Each onTimestamp takes one task from the queue head, fetches a token for its
 * category, caches it with the current time and starts the task. A failure at any step reaches the
 * task's onError.
 */
package com.jalvebex.chushou.api;

import android.util.LongSparseArray;

import com.http.async.ResponseData;
import com.http.async.ResponseHandler;
import com.jalvebex.chushou.lu.ChuShouRecApp;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.util.StoragePaths;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.persistent.FileRecorder;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public class UploadTokenManager implements ChuShouApi.TimestampCallback{
    private UploadManager uploader;
    private LinkedBlockingQueue<UploadTask> pendingTasks;
    /**
     * 3,500,000 ms is 58 minutes 20 seconds.
     */
    private final long tokenTtlMillis = 3500000L;
    /**
     * Maps each category to its tokens, keyed by the time each was received. LongSparseArray keeps
     * keys sorted, so index 0 is the oldest.
     */
    private HashMap<Integer, LongSparseArray<String>> tokenCache;

    private static UploadTokenManager instance = new UploadTokenManager();

    public static UploadTokenManager getInstance(){
        return instance;
    }

    private UploadTokenManager(){
        String recordPath = new File(StoragePaths.rootDir, "uploadRecord").getAbsolutePath();
        // 上传地址与api服务器同一行设置
        Configuration.Builder builder = new Configuration.Builder().zone(new FixedZone(new String[]{RequestSigner.videoBaseUrl.replace("http://", "")}));
        try{
            builder.recorder( new FileRecorder(recordPath));
        }catch (Exception e){
            e.printStackTrace();
        }
        // 七牛SDK的上传日志收集不发往外部
        com.qiniu.android.collect.Config.isRecord = false;
        com.qiniu.android.collect.Config.isUpload = false;
        uploader = new UploadManager(builder.build());

        pendingTasks = new LinkedBlockingQueue<>();
        tokenCache = new HashMap<>();
    }

    public boolean submit(final UploadTask task){
        if (task == null) return false;

        final String token = getCachedToken(task.getCategory());
        if(token != null){
            task.startUpload(uploader, token);
            return true;
        }

        // Each queued task triggers its own timestamp request, matching the one task onTimestamp
        // takes per call.
        boolean queued = pendingTasks.offer(task);
        if(queued){
            ChuShouApi.getInstance().fetchTimestamp(this);
        }
        return queued;
    }

    private String getCachedToken(int category){
        String token = null;
        LongSparseArray<String> timetokens = tokenCache.get(category);
        if(timetokens != null && timetokens.size() != 0){
            // Expired entries are dropped oldest first, one per recursive call. Example: with
            // tokens from t=0 and t=3,000,000, a lookup at t=3,600,000 removes the first
            // (3,600,000 ms old) and returns the second (600,000 ms old). With no valid entry,
            // null sends submit to the queue.
            long time = timetokens.keyAt(0);
            if(System.currentTimeMillis() - time > tokenTtlMillis){
                timetokens.remove(time);
                return getCachedToken(category);
            }
            token = timetokens.get(time);
        }
        return token;
    }


    @Override
    public void onTimestamp(String timestamp) {
        final UploadTask task = pendingTasks.poll();
        // A "-1" time fails the task with 502 and the localized network error text.
        if("-1".equals(timestamp)){
            task.onError(502, ChuShouRecApp.instance.getString(R.string.network_error_str));
            return;
        }
        ChuShouApi.getInstance().getUploadToken(timestamp, new ResponseHandler() {
            @Override
            public void onSuccess(ResponseData ret) {
                JSONObject o = null;
                try{
                    o = new JSONObject(ret.getText());
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                if(o == null){
                    // A body that isn't JSON fails the task with code 11.
                    task.onError(11, "");
                    return;
                }

                int code = o.optInt("code");
                if(code == 0){
                    String token = o.optString("data");
                    LongSparseArray<String> timetokens = tokenCache.get(task.getCategory());
                    if(timetokens == null){
                        timetokens = new LongSparseArray<>();
                        tokenCache.put(task.getCategory(), timetokens);
                    }
                    // Stored under the current time, the token also serves later submits of this
                    // category until it expires.
                    timetokens.append(System.currentTimeMillis(), token);
                    task.startUpload(uploader, token);
                }
                else{
                    String msg = o.optString("message");
                    task.onError(code, msg);
                }
            }

            @Override
            public void onFailure(ResponseData ret) {
                task.onError(ret.statusCode, ret.responseMessage);
            }
        }, task.getCategory());
    }

}
