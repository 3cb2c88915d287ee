/*
 * Uploads a batch of byte arrays and files, each under its own key, with one token and one
 * UploadManager. UploadTaskBuilder collects the items. startUpload issues one put per usable item
 * and records its key in pendingKeys; the task itself is the SDK's completion handler, progress
 * handler and cancellation signal. markKeyDone moves successful keys to completedKeys and calls
 * onFinished once nothing is pending, while SDK errors and unusable batches go through onError to
 * onFailure. The category selects the token UploadTokenManager fetches and caches.
 */
package com.jalvebex.chushou.api;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.jalvebex.chushou.util.Logger;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.qiniu.android.utils.AsyncRun;

import java.io.File;
import java.util.LinkedList;

import org.json.JSONObject;

public final class UploadTask implements UpCancellationSignal, UpCompletionHandler, UpProgressHandler{
    public interface UploadCallback{
        void onComplete(UploadTask task, String key, ResponseInfo info, JSONObject response);
        void onProgress(UploadTask task, String key, double percent);
        void onFailure(UploadTask task, int errorCode, String errorMsg, LinkedList<String> pendingKeys, LinkedList<String> completedKeys);
        void onFinished(UploadTask task, LinkedList<String> pendingKeys, LinkedList<String> completedKeys);
    }

    private UploadOptions uploadOptions;
    private ArrayMap<String, File> files;
    private ArrayMap<String, byte[]> byteData;

    private LinkedList<String> completedKeys;
    private LinkedList<String> pendingKeys;

    private int category;
    private boolean clearOnFinish;

    private UploadCallback callback;
    private volatile boolean cancelled = false;

    private UploadTask(UploadTaskBuilder builder){
        category = builder.category;
        byteData = builder.byteData;
        files = builder.files;
        uploadOptions = builder.options;
        // With no options from the builder, the task registers itself, so progress() and
        // isCancelled() below take effect.
        if(uploadOptions == null){
            uploadOptions = new UploadOptions(null, null, false, this, this);
        }
        // Defaults to true in the builder: data for finished keys, and all data after an error, is
        // dropped.
        clearOnFinish = builder.clearOnFinish;
        callback = builder.callback;

        pendingKeys = new LinkedList<>();
        completedKeys = new LinkedList<>();
    }

    public void startUpload(UploadManager uploader, String token){
        cancelled = false;
        if(uploader == null){
            onError(1, "");
            return;
        }
        // A batch with no items finishes at once instead of failing.
        if(isEmpty()){
            if(callback != null){
                callback.onFinished(this, pendingKeys, completedKeys);
            }
            return;
        }

        boolean started = false;
        if(byteData != null){
            // Byte arrays start before files. A key that is already pending, from the other map or
            // from an unfinished earlier start, throws IllegalArgumentException. Puts issued
            // earlier in the loop keep running, and their keys stay pending.
            for(String key : byteData.keySet()){
                byte[] b = byteData.get(key);
                // Empty arrays are skipped and never appear in either list.
                if(b == null || b.length == 0){
                    continue;
                }
                if(pendingKeys.contains(key)){
                    throw new IllegalArgumentException("repeated key!! please check your key is unique");
                }
                pendingKeys.add(key);
                started = true;
                uploader.put(b, key, token, this, uploadOptions);
            }
        }

        if(files != null){
            for(String key : files.keySet()){
                File f = files.get(key);
                // Missing files and files of Integer.MAX_VALUE (2,147,483,647) bytes or more are
                // skipped.
                if(f == null || !f.exists() || f.length() >= Integer.MAX_VALUE){
                    continue;
                }
                if(pendingKeys.contains(key)){
                    throw new IllegalArgumentException("repeated key!! please check your key is unique");
                }
                pendingKeys.add(key);
                started = true;
                uploader.put(f, key, token, this, uploadOptions);
            }
        }
        // When every item was skipped, nothing will call back, so the task fails here.
        if(!started){
            // Example: a builder given only a zero-length array passes isEmpty() yet starts
            // nothing, so it fails here with InvalidFile.
            onError(ResponseInfo.InvalidFile, "");
        }
    }

    /**
     * Pending keys stay in pendingKeys for the callback, and puts already started keep running.
     * Their later successes can still reach markKeyDone and onFinished.
     */
    public void onError(int statusCode, String errmessage){
        if(clearOnFinish){
            byteData = null;
            files = null;
        }

        if(callback != null){
            callback.onFailure(this, statusCode, errmessage, pendingKeys, completedKeys);
        }
    }

    /**
     * Only a key found in pendingKeys is moved; the null checks cover data already dropped by
     * onError. The emptiness check runs even for an unknown key, so a success that arrives after
     * cancel() cleared the list still reports onFinished.
     */
    public void markKeyDone(String key){
        if(TextUtils.isEmpty(key)){
            return;
        }

        if(pendingKeys.remove(key)){
            completedKeys.add(key);
            if(clearOnFinish){
                if(byteData != null){
                    byteData.remove(key);
                }
                if(files != null){
                    files.remove(key);
                }
            }
        }
        if(pendingKeys.isEmpty() && callback != null){
            callback.onFinished(this, pendingKeys, completedKeys);
        }
    }

    /**
     * Counts entries, not usable ones: a map holding only empty arrays or since-deleted files is
     * not empty.
     */
    public boolean isEmpty(){
        boolean byteDataIsEmpty = byteData == null || byteData.size() == 0;
        boolean filesIsEmpty = files == null || files.size() == 0;
        return byteDataIsEmpty && filesIsEmpty;
    }

    public int getCategory(){
        return category;
    }

    /**
     * The SDK polls isCancelled() and reports stopped puts as cancelled, which complete() ignores.
     * Clearing pendingKeys means no late completion waits on those keys.
     */
    public void cancel(){
        cancelled  = true;
        pendingKeys.clear();
    }

    @Override
    public boolean isCancelled(){
        return cancelled;
    }

    @Override
    public void progress(String key, double percent){
        Logger.debug("QiNiuUploadTask", "percent = " + percent);
        if(callback != null){
            callback.onProgress(this, key, percent);
        }
    }

    @Override
    public void complete(String key, final ResponseInfo info, JSONObject response) {
        Logger.debug("QiNiuUploadTask", "complete key = " + key + "info = " + info + ", response = " + response);
        // onComplete runs before markKeyDone, so each key's result arrives before the batch's
        // onFinished.
        if (info.isOK()) {
            if (callback != null) {
                callback.onComplete(this, key, info, response);
            }
            markKeyDone(key);
        } else if(!info.isCancelled()){ //如果是被cancel则忽略错误
            // The SDK reports a failed request on its network thread; the callbacks touch the UI.
            AsyncRun.runInMain(new Runnable() {
                @Override
                public void run() {
                    onError(info.statusCode, info.error);
                }
            });
        }
    }

    public static class UploadTaskBuilder{
        private ArrayMap<String, File> files;
        private ArrayMap<String, byte[]> byteData;

        private int category;
        private boolean clearOnFinish = true;
        private UploadOptions options;

        private UploadCallback callback;

        /**
         * The category is later passed to UploadTokenManager as the token type; the no-argument
         * constructor uses 2.
         */
        public UploadTaskBuilder(int category){
            this.category = category;
        }
        public UploadTaskBuilder(){
            this(2);
        }

        /**
         * Null arrays are dropped, and adding the same key twice keeps the later value because
         * ArrayMap replaces it.
         */
        public UploadTaskBuilder addBytes(String key, byte[] b){
            if(b != null){
                if(byteData == null){
                    byteData = new ArrayMap<>();
                }
                byteData.put(key, b);
            }
            return this;
        }

        /**
         * Existence is checked here and again in startUpload, so a file deleted in between is
         * still skipped.
         */
        public UploadTaskBuilder addFile(String key, File file){
            if(file != null && file.exists()){
                if(files == null){
                    files = new ArrayMap<>();
                }
                files.put(key, file);
            }
            return this;
        }

        public UploadTaskBuilder addFilePath(String key, String filePath){
            if(!TextUtils.isEmpty(filePath)) {
                addFile(key, new File(filePath));
            }

            return this;
        }


        public UploadTaskBuilder setCallback(UploadCallback callback){
            this.callback = callback;
            return this;
        }

        public UploadTask build(){
            return new UploadTask(this);
        }
    }
}
