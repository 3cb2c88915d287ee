package com.jalvebex.chushou.api;

import com.http.async.ResponseData;
import com.http.async.ResponseHandler;
import com.jalvebex.chushou.util.Logger;
import com.jalvebex.chushou.util.StoragePaths;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 7牛文件上传逻辑处理
 */
public class QiniuUploader implements ChuShouApi.TimestampCallback
{
	/**
	 * Same record directory as UploadTokenManager.
	 */
	private static final String recordPath = new File(StoragePaths.rootDir, "uploadRecord").getAbsolutePath();

	
	private String pendingKey = null;
	/** 七牛上传api */
	private com.f.a.d.j uploader = null;

	public interface UploadListener
	{
		void onProgress(String key, double percent);

		void onComplete(String key, com.f.a.c.m info, JSONObject response);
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
			    JSONObject rootObject = new JSONObject(ret.getText());
                if (rootObject.getInt("code") == 0)
                {
                    String token = rootObject.getString("data");
                    upToken = token;
                    Logger.debug("QiNiuUpLoad", "mUpTokenHttpHandler onSuccess token received");
                    // key and filePath come from the most recent startUpload. A second call made
                    // before the token arrives uploads the newer values.
                    uploader.a(key, filePath, upToken, completeHandler, uploadOptions);
                }
                else
                {
                    Logger.debug("QiNiuUpLoad", "mUpTokenHttpHandler error msg = " + rootObject.getString("message"));
                }
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Logger.debug("QiNiuUpLoad", "mUpTokenHttpHandler onSuccess exception = " + e.toString());
			}
		}

		@Override
		public void onFailure(ResponseData ret)
		{
			Logger.debug("QiNiuUpLoad", "mUpTokenHttpHandler onError = " + ret.getText());
		}

	};



    /**
     * 七牛上传回调
     */
    private final com.f.a.d.g completeHandler = new com.f.a.d.g()
    {
        @Override
        public void a(String key, com.f.a.c.m info, JSONObject response) {
            Logger.debug("QiNiuUpLoad", "7niu uploads complete key = " + key + " response = " + response);
            // The substring keeps the leading slash, so "logs/a.txt" gives "/a.txt". A key with no
            // slash makes lastIndexOf return -1, and substring(-1) throws.
            Logger.renameToUploaded(key.substring(key.lastIndexOf("/")));
            Logger.deleteOldLogs();
            if(listener != null) {
                listener.onComplete(key, info, response);
            }
        }
    };

    private final com.f.a.d.k uploadOptions = new com.f.a.d.k(null, null, false, new com.f.a.d.h(){
        @Override
        public void a(String key, double percent) {
            Logger.debug("QiNiuUpLoad", "7niu uploads progress percent = " + percent + " key = " + key);
            if(listener != null) {
                listener.onProgress(key, percent);
            }
        }
    }, new com.f.a.d.f(){
        @Override
        public boolean a() {
            synchronized (cancelled){
                return cancelled.get();
            }
        }
    });


	/**
	 * type is passed as-is to getUploadToken. The default is 1.
	 */
	public QiniuUploader(UploadListener lis, int type)
	{
		this.uploadType = type;
		initUploader();
		listener = lis;
	}

	private void initUploader() {
        //断点续传记录文件
        com.f.a.d.a.a_2 fileRecorder = null;
        try {
            // If the record file cannot be opened, fileRecorder stays null and is passed to the
            // config as null.
            fileRecorder = new com.f.a.d.a.a_2(recordPath);
        } catch (Exception ex) {
        }

        com.f.a.d.a_2 config = new com.f.a.d.a_2.a_3().a(262144).b(524288).c(10).d(60).a(fileRecorder).a();

        uploader = new com.f.a.d.j(config);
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
            // On "-1" the chain stops here and the listener receives no callback.
            ChuShouApi.getInstance().getUploadToken(timestamp, tokenCallback, uploadType);
        }
    }

}
