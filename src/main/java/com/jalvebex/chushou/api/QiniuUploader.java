/*
 * Uploads one file to Qiniu through a chain of asynchronous steps. startUpload stores the key and
 * path and asks ChuShouApi for the server time. onTimestamp uses that time to request an upload
 * token of uploadType. tokenCallback reads the token and hands the file to the UploadManager built
 * in the constructor, and completeHandler passes the result to the listener. Each failure before
 * the put, whether a "-1" time, an HTTP error, a non-zero code or a parse error, goes through
 * notifyFailure, so the listener still receives onComplete.
 */
package com.jalvebex.chushou.api;

import com.http.async.ResponseData;
import com.http.async.ResponseHandler;
import com.jalvebex.chushou.util.Logger;
import com.jalvebex.chushou.util.StoragePaths;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.qiniu.android.storage.persistent.FileRecorder;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 7牛文件上传逻辑处理
 */
public class QiniuUploader implements ChuShouApi.TimestampCallback
{
	/**
	 * Directory where the SDK's FileRecorder keeps resume records for chunked uploads;
	 * UploadTokenManager builds the same path.
	 */
	private static final String recordPath = new File(StoragePaths.rootDir, "uploadRecord").getAbsolutePath();

	
	private String pendingKey = null;
	/** 七牛上传api */
	private UploadManager uploader = null;

	/**
	 * onComplete also reports failures that happen before any upload starts, with a null response.
	 */
	public interface UploadListener
	{
		void onProgress(String key, double percent);

		void onComplete(String key, ResponseInfo info, JSONObject response);
	}

	private UploadListener listener = null;
	private int retries = 0;
	/** getUpToken使用 */
	private String key = null;
	/** getUpToken使用 */
	private String filePath = null;
	private String upToken = null;
	private int uploadType = 1;
	//任务中的中断标识
	private volatile AtomicBoolean cancelled=new AtomicBoolean(false);
	/**
	 * 获取上传token的回调
	 */
	private ResponseHandler tokenCallback = new ResponseHandler()
	{
		@Override
		public void onSuccess(ResponseData ret)
		{
			Logger.debug("QiNiuUpLoad", "mUpTokenHttpHandler onSuccess");
			try
			{
			    // The body must be JSON with an integer "code": 0 means "data" holds the token,
			    // otherwise "message" explains the error. A missing field throws and is handled by
			    // the catch below.
			    JSONObject rootObject = new JSONObject(ret.getText());
                if (rootObject.getInt("code") == 0)
                {
                    String token = rootObject.getString("data");
                    upToken = token;
                    Logger.debug("QiNiuUpLoad", "mUpTokenHttpHandler onSuccess token received");
                    uploader.put(filePath, key, upToken, completeHandler, uploadOptions);
                }
                else
                {
                    Logger.debug("QiNiuUpLoad", "mUpTokenHttpHandler error msg = " + rootObject.getString("message"));
                    notifyFailure();
                }
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Logger.debug("QiNiuUpLoad", "mUpTokenHttpHandler onSuccess exception = " + e.toString());
				notifyFailure();
			}
		}

		@Override
		public void onFailure(ResponseData ret)
		{
			Logger.debug("QiNiuUpLoad", "mUpTokenHttpHandler onError = " + ret.getText());
			notifyFailure();
		}

	};



    /**
     * 七牛上传回调
     */
    private final UpCompletionHandler completeHandler = new UpCompletionHandler()
    {
        @Override
        public void complete(String key, ResponseInfo info, JSONObject response) {
            Logger.debug("QiNiuUpLoad", "7niu uploads complete key = " + key + " response = " + response);
            if (info != null && info.isOK()) {
                // The local log is marked as uploaded using the key from its last slash on, e.g.
                // "logs/app.log" gives "/app.log", and older logs are pruned. The listener is told
                // either way.
                Logger.renameToUploaded(key.substring(key.lastIndexOf("/")));
                Logger.deleteOldLogs();
            }
            if(listener != null) {
                listener.onComplete(key, info, response);
            }
        }
    };

    /**
     * Progress goes to the listener, and the SDK polls the cancel flag below during the put.
     */
    private final UploadOptions uploadOptions = new UploadOptions(null, null, false, new UpProgressHandler(){
        @Override
        public void progress(String key, double percent) {
            Logger.debug("QiNiuUpLoad", "7niu uploads progress percent = " + percent + " key = " + key);
            if(listener != null) {
                listener.onProgress(key, percent);
            }
        }
    }, new UpCancellationSignal(){
        @Override
        public boolean isCancelled() {
            synchronized (cancelled){
                return cancelled.get();
            }
        }
    });


	public QiniuUploader(UploadListener lis, int type)
	{
		this.uploadType = type;
		initUploader();
		listener = lis;
	}

	private void initUploader() {
        //断点续传记录文件
        FileRecorder fileRecorder = null;
        try {
            // If the recorder can't be created, the exception is swallowed and construction goes
            // on with a null recorder.
            fileRecorder = new FileRecorder(recordPath);
        } catch (Exception ex) {
        }

        // 上传地址与api服务器同一行设置
        Configuration config = new Configuration.Builder().chunkSize(262144).putThreshhold(524288).connectTimeout(10).responseTimeout(60).recorder(fileRecorder)
                .zone(new FixedZone(new String[]{RequestSigner.videoBaseUrl.replace("http://", "")})).build();

        // 七牛SDK的上传日志收集不发往外部
        com.qiniu.android.collect.Config.isRecord = false;
        com.qiniu.android.collect.Config.isUpload = false;
        uploader = new UploadManager(config);
	}

	

	/**
	 * 开始上传
	 * 
	 * @param key
	 *            上传后文件的key
	 * @param filePath
	 *            上传文件的路径
	 */
	public void startUpload(String key, String filePath)
	{
		// Both fields are read later by tokenCallback and notifyFailure. A second call before the
		// token arrives replaces the key and path the first chain will use.
		this.key = key;
		this.filePath = filePath;
		//首先获取后台服务器时间
		ChuShouApi.getInstance().fetchTimestamp(this);
	}




    /** 用户获得时间后回调 */
    @Override
    public void onTimestamp(String timestamp) {
        //根据时间戳获取token
        if(!timestamp.equals("-1")) {
            // On "-1" the chain stops here and the listener receives a failed completion.
            ChuShouApi.getInstance().getUploadToken(timestamp, tokenCallback, uploadType);
        } else {
            notifyFailure();
        }
    }

    /**
     * The failure is built with ResponseInfo.invalidToken and the reason "no upload token".
     */
    private void notifyFailure() {
        if(listener != null) {
            listener.onComplete(key, ResponseInfo.invalidToken("no upload token"), null);
        }
    }

}
