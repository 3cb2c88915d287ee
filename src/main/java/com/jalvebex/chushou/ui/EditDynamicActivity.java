/*
 * Lets the user write a text post with up to nine photos and publish it. Photos come back from a
 * selector screen and a preview screen through onActivityResult. They are kept in selectedPhotos,
 * which also feeds the grid adapter. Pressing publish checks the input, shows a loading indicator
 * and hands a Bundle to PublishTask. The task compresses each photo off the UI thread, builds an
 * upload request and submits it to the upload queue. When the uploads finish, the task sends the
 * text and the comma-joined image keys and sizes to the social API, and closes the screen on
 * success.
 */
package com.jalvebex.chushou.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalvebex.chushou.api.ResponseCallback;
import com.jalvebex.chushou.api.SocialApi;
import com.jalvebex.chushou.api.UploadTokenManager;
import com.jalvebex.chushou.api.UploadTask;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.util.Logger;
import com.jalvebex.chushou.util.AppPreferences;
import com.jalvebex.chushou.util.FloatDialog;
import com.jalvebex.chushou.util.QrBitmapUtils;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.ui.adapter.PhotoGridAdapter;
import com.jalvebex.chushou.ui.base.ProgressActivity;
import com.jalvebex.chushou.view.SpaceItemDecoration;
import com.photoselector.c.c;
import com.photoselector.ui.PhotoPreviewActivity;
import com.photoselector.ui.PhotoSelectorActivity;
import com.qiniu.android.http.ResponseInfo;
import com.tendcloud.tenddata.TCAgent;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class EditDynamicActivity extends ProgressActivity implements View.OnClickListener{
    private EditText contentEdit;
    private RecyclerView picRecyclerView;

    private PhotoGridAdapter photoAdapter;
    private PhotoGridAdapter.SpanLayoutManager photoLayoutManager;
    /**
     * Upper bound on photos per post: the adapter caps the grid at it, and the selector is told
     * only the slots still free.
     */
    private final int maxPhotoCount = 9;
    /**
     * Request codes that let onActivityResult tell a fresh selection, which is appended, from a
     * preview result, which replaces the list.
     */
    private final int requestSelectPhoto = 1;
    private final int requestPreviewPhoto = 2;
    /**
     * Ordered list of chosen photos, shared with the adapter and sent whole to the preview screen,
     * so its order defines the grid positions.
     */
    private LinkedList<c> selectedPhotos;

    private PublishTask publishTask = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_dynamic);

        initViews();
    }

    private void initViews(){
        selectedPhotos = new LinkedList<>();
        contentEdit = (EditText) findViewById(R.id.edt_content);
        picRecyclerView = (RecyclerView) findViewById(R.id.rv_pic);
        photoAdapter = new PhotoGridAdapter(new SelectPhotoClickListener(), new PreviewPhotoClickListener());
        photoAdapter.setMaxCount(maxPhotoCount);
        // Four columns per row; the layout manager is an inner class of the adapter, so it is
        // created through that adapter instance.
        photoLayoutManager = photoAdapter.new SpanLayoutManager(this, 4);
        picRecyclerView.setLayoutManager(photoLayoutManager);
        picRecyclerView.addItemDecoration(new SpaceItemDecoration(this, R.dimen.diver_line_large));
        picRecyclerView.setAdapter(photoAdapter);

        Button publishButton = (Button) findViewById(R.id.btn_publish);
        publishButton.setOnClickListener(this);

        ImageButton backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setBackgroundResource(R.drawable.close_dlg_btn);
        backBtn.setOnClickListener(this);

        TextView titleView = (TextView) findViewById(R.id.title_content);
        titleView.setText(R.string.str_say_something);
    }


    @Override
    public void onClick(View view){
        switch (view.getId()){
            case R.id.back_btn:
                finish();
                break;
            case R.id.btn_publish:
                String content = contentEdit.getText().toString();
                // At least one of text or photos is required; empty text with no photos only shows
                // a toast, and nothing is sent.
                if(TextUtils.isEmpty(content) && (selectedPhotos == null || selectedPhotos.size() == 0)){
                    CommonUtils.showToast(getString(R.string.str_publish_cannot_null_tip));
                }else if(!TextUtils.isEmpty(content) && content.length() > 500){
                    CommonUtils.showToast(getString(R.string.str_edit_dynamic_text_max_length, 500));
                }else{
                    showLoading(getString(R.string.str_publishing));
                    // Keys are added only when present, so the task can tell a text-only post from
                    // a photo-only post; the checks above guarantee the bundle is never empty
                    // here.
                    Bundle args = new Bundle();
                    if(selectedPhotos != null && selectedPhotos.size() > 0){
                        // Copies into an ArrayList so the Bundle holds a Serializable snapshot
                        // that later edits to selectedPhotos do not touch.
                        ArrayList<c> pictures = new ArrayList<c>(selectedPhotos);
                        args.putSerializable("photos", pictures);
                    }

                    if(!TextUtils.isEmpty(content)){
                        args.putString("content", content);
                    }

                    // A new task is created for each click because an AsyncTask can be executed
                    // only once.
                    publishTask = new PublishTask(this);
                    publishTask.execute(args);
                }
                break;
            default:
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == requestSelectPhoto){
            if(resultCode == RESULT_OK){
                ArrayList<c> pictures = (ArrayList<c>) data.getSerializableExtra("photos");
                // Newly picked photos are appended to the existing ones; the selector was given
                // only the free slots as its limit.
                selectedPhotos.addAll(pictures);
                photoAdapter.setPhotos(selectedPhotos);
            }
        }else if(requestCode == requestPreviewPhoto){
            if(resultCode == RESULT_OK){
                ArrayList<c> pictures = (ArrayList<c>) data.getSerializableExtra("photos");
                // The preview result is treated as the complete list, so the current selection is
                // cleared before the result is copied in.
                selectedPhotos.clear();
                selectedPhotos.addAll(pictures);
                photoAdapter.setPhotos(selectedPhotos);
            }
        }
    }

    class SelectPhotoClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view){
            Intent intent = new Intent(EditDynamicActivity.this, PhotoSelectorActivity.class);
            // Passes only the remaining capacity; with 3 photos already chosen, the selector is
            // allowed 6 more.
            intent.putExtra("key_max", maxPhotoCount - selectedPhotos.size());
            intent.putExtra("key_show_camera", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(intent, requestSelectPhoto);
        }
    }

    class PreviewPhotoClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view){
            // The adapter stores the tapped item's index in the view tag, and the preview opens at
            // that position with the whole current list.
            int position = (int) view.getTag();
            Intent intent = new Intent(EditDynamicActivity.this, PhotoPreviewActivity.class);
            intent.putExtra("key_delete", true);
            intent.putExtra("position", position);
            intent.putExtra("photos", selectedPhotos);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(intent, requestPreviewPhoto);
        }
    }


    /**
     * Static, so it holds no implicit reference to the activity; it reaches the activity only
     * through a weak reference, which the upload and API callbacks check for null before touching
     * the UI. It is also the upload callback for the task it builds.
     */
    private static class PublishTask extends AsyncTask<Bundle,Object, UploadTask.UploadTaskBuilder> implements UploadTask.UploadCallback{
        /**
         * Shared by all images of one task; compressImage resets the decode options and the matrix
         * after each use.
         */
        private BitmapFactory.Options options = null;
        private Matrix matrix = null;
        private String content = "";
        /**
         * Maps each upload key to its final "widthxheight"; its iteration order sets the order of
         * keys and sizes sent to the API.
         */
        private ArrayMap<String, String> imageSizes = null;
        private WeakReference<EditDynamicActivity> activityRef;
        public PublishTask(EditDynamicActivity activity){
            activityRef = new WeakReference<EditDynamicActivity>(activity);
            imageSizes = new ArrayMap<String, String>();
            options = new BitmapFactory.Options();
            // Starts in bounds-only mode, so the first decode of each image reads its dimensions
            // without allocating pixels.
            options.inJustDecodeBounds = true;
            matrix = new Matrix();
        }

        @Override
        protected UploadTask.UploadTaskBuilder doInBackground(Bundle... args){
            // Runs on a worker thread, so all decoding and JPEG encoding happen off the UI thread;
            // the result reaches onPostExecute on the UI thread.
            return buildUploadRequest(args);
        }

        @Override
        protected void onPostExecute(UploadTask.UploadTaskBuilder builder){
            onUploadRequestBuilt(builder);
        }

        @Override
        protected void onProgressUpdate(Object... values){
            super.onProgressUpdate(values);
        }

        /**
         * Returns null when there is nothing to send, which onUploadRequestBuilt reports as a
         * build failure.
         */
        protected UploadTask.UploadTaskBuilder buildUploadRequest(Bundle... args){
            if(args == null || args.length == 0){
                return null;
            }

            Bundle bundle = args[0];
            if(bundle == null || bundle.isEmpty()){
                return null;
            }

            // Content is stored on the task because submitDynamic reads it later, after the
            // uploads finish.
            if(bundle.containsKey("content")){
                content = bundle.getString("content");
            }else{
                content = "";
            }

            UploadTask.UploadTaskBuilder builder = new UploadTask.UploadTaskBuilder();
            builder.setCallback(this);
            // All keys share a per-user prefix, the uid followed by a slash, under which each
            // image gets a millisecond timestamp name.
            final String prefix = "jellyfish/timeline/attachment/" + AppPreferences.getInstance().getUid() + "/";
            if(bundle.containsKey("photos")){
                // The name counter starts at the current time and grows by one for each image that
                // compressed, so keys within one post differ: t.jpg, then (t+1).jpg.
                long keyName = System.currentTimeMillis();
                ArrayList<c> pictures = (ArrayList<c>) bundle.getSerializable("photos");
                for(c picture : pictures){
                    String keyPostFix = keyName + ".jpg";
                    String key = prefix + keyPostFix;
                    String path = picture.a();
                    Logger.debug("EditDynamicActivity", "convert byte array time = " + System.currentTimeMillis() + "\n path = " + path);
                    // Compression also records the key's dimensions in imageSizes; an image that
                    // fails to decode adds no bytes to the builder.
                    byte[] bytes = compressImage(key, path);
                    if(bytes != null && bytes.length != 0){
                        keyName += 1;
                        builder.addBytes(key, bytes);
                    }
                }
            }

            return builder;
        }

        /**
         * Runs on the UI thread after the build; the queue may refuse the task, in which case the
         * user is told it is full and the recorded sizes are dropped.
         */
        protected void onUploadRequestBuilt(UploadTask.UploadTaskBuilder builder){
            EditDynamicActivity activity = activityRef.get();
            if(builder == null){
                activity.hideLoading();
                FloatDialog.show(activity, activity.getString(R.string.str_upload_build_failure));
            } else {
                UploadTask task = builder.build();
                boolean successful = UploadTokenManager.getInstance().submit(task);
                if(!successful){
                    if (activity != null)
                    {
                        activity.hideLoading();
                        FloatDialog.show(activity, activity.getString(R.string.str_upload_queue_full));
                    }
                    //提交失败，直接清除数据
                    imageSizes.clear();
                }
            }
        }

        /**
         * Called once uploads are done. It builds two parallel comma-separated lists in the same
         * iteration, so position i in keys matches position i in sizes, e.g. "a.jpg,b.jpg" and
         * "1280x853,960x1280".
         */
        private void submitDynamic(){
            StringBuffer keys = new StringBuffer();
            StringBuffer imageSizeBuffer = new StringBuffer();
            Iterator<String> iterator = imageSizes.keySet().iterator();
            while(iterator.hasNext()){
                String key = iterator.next();
                String value = imageSizes.get(key);
                keys.append(key);
                imageSizeBuffer.append(value);
                // A separator goes only between entries, so there is no trailing comma; when no
                // images were recorded, both strings are empty.
                if(iterator.hasNext()){
                    keys.append(",");
                    imageSizeBuffer.append(",");
                }
            }

            SocialApi.getInstance().addTimelineHappen(content, keys.toString(), imageSizeBuffer.toString(), new ResponseCallback() {
                @Override
                public void onSuccess(Object o) {
                    EditDynamicActivity activity = activityRef.get();
                    if (activity != null){
                        activity.hideLoading();
                        // RESULT_OK tells the calling screen that a new post exists.
                        activity.setResult(RESULT_OK);
                        activity.finish();
                        Map<String, String> params = new HashMap<>();
                        // The analytics event records the number of attachments sent.
                        params.put("附件数量", String.valueOf(imageSizes.size()));
                        TCAgent.onEvent(activity, "发布动态", null, params);
                    }
                }

                @Override
                public void onFailure(int errorCode, String msg) {
                    EditDynamicActivity activity = activityRef.get();
                    if (activity != null)
                    {
                        activity.hideLoading();
                        FloatDialog.show(activity, msg);
                    }
                }
            });
        }

        @Override
        public void onFailure(UploadTask task, int erroCode, String message,
                               LinkedList<String> succUploadedFiles, LinkedList<String> failedUploadedFiles){
            EditDynamicActivity activity = activityRef.get();
            if(activity != null){
                activity.hideLoading();
                // Code 502 gets a generic connection message; any other code shows the server
                // message with the code in brackets.
                if(erroCode == 502){
                    FloatDialog.show(activity, activity.getString(R.string.connect_error_try));
                }else{
                    FloatDialog.show(activity, message + "[" + erroCode + "]");
                }
            }
        }

        /**
         * 上传结束，可能有些文件上传失败，有些文件上传成功
         */
        @Override
        public void onFinished(UploadTask task, LinkedList<String> succUploadedFiles,
                               LinkedList<String> failedUploadedFiles){
            // Submits the post using the keys recorded during compression; the lists of succeeded
            // and failed files are not consulted.
            submitDynamic();
        }

        /**
         * 图片上传完成回调
         *
         * @param task     上传任务
         * @param key      图片key
         * @param hresp    回调的http信息
         * @param response 服务器响应
         */
        @Override
        public void onComplete(UploadTask task, String key, ResponseInfo hresp, JSONObject response){
            // Keys and progress go through publishProgress, but onProgressUpdate only calls super,
            // so they change nothing on screen.
            publishProgress(key);
            Logger.debug("EditDynamicActivity", "complete key = " + key);
        }

        /**
         * 图片上传进度回调
         * @param task     上传任务
         * @param key      图片key
         * @param progress 上传进度
         */
        @Override
        public void onProgress(UploadTask task, String key, double progress){
            publishProgress(key, progress);
            Logger.debug("EditDynamicActivity", "progress key = " + key + ",progress = " + progress);
        }

        /**
         * Returns quality-80 JPEG bytes of the image scaled so that both sides are at most 1280
         * pixels and rotated by its EXIF rotation. It returns null if the path is empty or
         * decoding fails.
         */
        private byte[] compressImage(String key, String path){
            if(TextUtils.isEmpty(path)){
                return null;
            }
            // Bounds-only pass: fills outWidth and outHeight without producing a bitmap.
            BitmapFactory.decodeFile(path, options);
            int width = options.outWidth;
            int height = options.outHeight;
            // Each axis is divided by 1280 and rounded up, and the larger ratio becomes
            // inSampleSize. For example, 3000x2000 gives 3 and 2, so the sample size is 3, which
            // the decoder rounds down to the power of two 2.
            double widthRatio = Math.ceil(width / 1280f);
            double heightRatio = Math.ceil(height / 1280f);
            if(widthRatio > 1 || heightRatio > 1){
                if(widthRatio > heightRatio){
                    options.inSampleSize = (int) widthRatio;
                }else{
                    options.inSampleSize = (int) heightRatio;
                }
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            // reset decode state for the next image, also when this one cannot be decoded
            options.inJustDecodeBounds = true;
            options.inSampleSize = 1;
            if(bitmap == null){
                return null;
            }
            boolean isConverted = false;
            // After the real decode, outWidth holds the sampled size, and the matrix does the
            // exact fit: 3000x2000 decoded at 1500x1000 gives min(0.853, 1.28) = 0.853, for a
            // final 1280x853.
            double ratio = Math.min(1280f / options.outWidth, 1280f / options.outHeight);
            if(ratio < 1){
                matrix.setScale((float) ratio, (float) ratio);
                isConverted = true;
            }
            // Rotation is applied after the scale, so width and height swap for 90 or 270 degrees,
            // and the recorded size is the rotated one.
            int degree = QrBitmapUtils.getExifRotation(path);
            if(degree > 0){
                matrix.postRotate(degree);
                isConverted = true;
            }

            if(isConverted){
                // One new bitmap carries both the scale and the rotation; the source is recycled
                // once the copy exists.
                Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                if(bitmap != null && !bitmap.isRecycled()){
                    bitmap.recycle();
                }
                bitmap = newBitmap;
            }
            if(bitmap == null){
                return null;
            }else{
                imageSizes.put(key, bitmap.getWidth() + "x" + bitmap.getHeight());
                // Reset here so the next image starts from an identity transform.
                matrix.reset();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                if(bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)){
                    byte[] bytes = baos.toByteArray();
                    return bytes;
                }
                try{
                    if(bitmap != null && !bitmap.isRecycled()){
                        bitmap.recycle();
                    }
                    baos.reset();
                    baos.close();
                }catch(Exception ie){
                    ie.printStackTrace();
                }
            }
            return null;
        }

    }
}
