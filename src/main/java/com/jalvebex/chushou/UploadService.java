/*
 * Keeps a queue of video uploads that survives restarts. Each video is held three ways, all tied
 * together by the same storage key: a row in an SQLite table, a PendingVideo in memory and an
 * UploadTask. Videos arrive through an intent action or are reloaded from the table in onCreate,
 * and startUpload submits them to UploadTokenManager one at a time. Task callbacks record progress
 * and mark the file as sent. When a task finishes, the service fetches a server timestamp and
 * publishes the video with its title, category and description; a successful publish deletes the
 * row and starts the next video. A bound client drives pause, resume and remove through
 * UploadBinder and hears about each change through a weakly held UploadListener.
 */
package com.jalvebex.chushou;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.http.async.ResponseData;
import com.http.async.ResponseHandler;
import com.jalvebex.chushou.api.ChuShouApi;
import com.jalvebex.chushou.api.UploadTask;
import com.jalvebex.chushou.api.UploadTokenManager;
import com.jalvebex.chushou.database.UploadDatabaseHelper;
import com.jalvebex.chushou.model.PendingVideo;
import com.jalvebex.chushou.util.AppPreferences;
import com.jalvebex.chushou.util.LabelUtils;
import com.jalvebex.chushou.util.Logger;
import com.jalvebex.chushou.util.RecordUtils;
import com.jalvebex.chushou.lu.R;
import com.qiniu.android.http.ResponseInfo;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own UploadTask.UploadCallback, so every task built here reports back to this
 * instance, which finds the video again by searching tasks for the reporting task.
 */
public class UploadService extends Service implements UploadTask.UploadCallback
{
    private final String tag = "UploadService";
    /**
     * Both maps are keyed by the storage key and hold the same key set; restoreTasks relies on
     * that when it reads tasks by an index taken from videos. Both are set to null in onDestroy,
     * which is why late callbacks test them for null first.
     */
    ArrayMap<String, UploadTask> tasks;
    ArrayMap<String, PendingVideo> videos;
    private UploadDatabaseHelper dbHelper = null;
    /**
     * Held weakly so the service does not keep a bound screen alive; every notification reads it
     * and skips when the referent is gone.
     */
    WeakReference<UploadListener> listener = null;
    /**
     * Start of every storage key, which goes on with the account uid, a slash, a millisecond time,
     * a dot and the file extension.
     */
    private final String videoPathPrefix = "jellyfish/game/video/";
    private UploadBinder binder = new UploadBinder();

    @Override
    public void onCreate()
    {
        super.onCreate();
        tasks = new ArrayMap<String, UploadTask>();
        videos = new ArrayMap<String, PendingVideo>();
        dbHelper = new UploadDatabaseHelper(getApplicationContext());
        // Runs after the maps and helper exist, since restoreTasks fills both maps from the table
        // and may already submit a task.
        restoreTasks();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        tasks.clear();
        videos.clear();
        // With the maps null, public calls and task callbacks that test for null return early
        // instead of touching a stopped service.
        tasks = null;
        videos = null;
        if (dbHelper != null)
        {
            dbHelper.close();
            dbHelper = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        int retValue = super.onStartCommand(intent, flags, startId);
        if (intent != null)
        {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action))
            {
                // Only this action adds a video; any other intent just runs the empty-queue check
                // below.
                if (action.equals("com.jalvebex.chushou.lu.action.upload_insert"))
                {
                    Bundle data = intent.getExtras();
                    // addVideo throws IllegalArgumentException when the extras, or the
                    // PendingVideo in them, are missing.
                    addVideo(data);
                }
            }
        }
        // With nothing left to upload the service stops itself, e.g. on an intent with a different
        // action while the queue is empty.
        if (tasks == null || tasks.size() == 0)
        {
            stopSelf();
        }
        return retValue;
    }

    /**
     * Builds a new map under the same keys, filled with the result of each video's copy(), rather
     * than handing out the service's own map; tasks are not exposed at all.
     */
    public ArrayMap<String, PendingVideo> getVideos()
    {
        int size = videos.size();
        ArrayMap<String, PendingVideo> result = new ArrayMap<String, PendingVideo>(size);
        for (int i = 0; i < size; i++)
        {
            String key = videos.keyAt(i);
            PendingVideo video = videos.valueAt(i);
            result.put(key, video.copy());
        }
        return result;
    }

    /**
     * Cancels the video's task and sets its status to 1, a value startUpload never picks, so the
     * video stays put until queueUpload. Because the paused video no longer holds 4, the
     * startUpload call at the end can start the next video at status 0.
     */
    public void pauseUpload(String key)
    {
        if (TextUtils.isEmpty(key))
        {
            return;
        }
        if (videos.containsKey(key))
        {
            PendingVideo video = videos.get(key);
            // Assumes a task exists for every key in videos, which the shared key set provides.
            UploadTask task = tasks.get(key);
            task.cancel();
            video.status = 1;
            if (listener != null)
            {
                UploadListener ul = listener.get();
                if (ul != null)
                {
                    ul.onPaused(key);
                }
            }
            startUpload();
        }
    }

    /**
     * Cancels the task, drops the video from both maps and deletes its row, then lets startUpload
     * pick the next waiting video. A successful publish in onFinished also ends here, so finished
     * videos leave the queue the same way removed ones do.
     */
    public void removeUpload(String key)
    {
        if (TextUtils.isEmpty(key) || videos == null)
        {
            return;
        }
        if (videos.containsKey(key))
        {
            PendingVideo video = videos.remove(key);
            UploadTask task = tasks.remove(key);
            task.cancel();
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // The row is matched by PendingVideo.id, the rowid returned by insert or read from
            // _id, not by the key.
            db.delete("Upload_Table", "_id=" + video.id, null);
            db.close();
            if (listener != null)
            {
                UploadListener ul = listener.get();
                if (ul != null)
                {
                    ul.onRemoved(key);
                }
            }
            startUpload();
        }
    }

    /**
     * Resumes a paused or failed video by setting it to 4 and submitting its task straight to
     * UploadTokenManager; unlike startUpload, it does not first check whether another video is
     * already at 4.
     */
    public void queueUpload(String key)
    {
        if (TextUtils.isEmpty(key))
        {
            return;
        }
        if (videos.containsKey(key))
        {
            PendingVideo pendingVideo = videos.get(key);
            pendingVideo.status = 4;
            UploadTask task = tasks.get(key);
            // A failed task has dropped its file (UploadTask.onError), so it is built again;
            // started empty it would publish a video whose file was never sent.
            if (task.isEmpty())
            {
                UploadTask.UploadTaskBuilder builder = new UploadTask.UploadTaskBuilder(1);
                builder.setCallback(this);
                // The rebuilt task keeps the same key, so its callbacks still map to this video,
                // and it replaces the old task in tasks so the lookups by task in onFailure and
                // onFinished find it.
                builder.addFilePath(key, pendingVideo.filePath);
                task = builder.build();
                tasks.put(key, task);
            }
            UploadTokenManager.getInstance().submit(task);
            if (listener != null)
            {
                UploadListener ul = listener.get();
                if(ul!=null)
                {
                    ul.onResumed(key);
                }
            }
        }
    }

    /**
     * Replaces any previous listener. Since only a weak reference is kept, the caller must hold
     * the listener itself for callbacks to keep arriving.
     */
    public void setListener(UploadListener listener)
    {
        this.listener = new WeakReference<UploadListener>(listener);
    }

    /**
     * Rebuilds both maps from every row of the upload table and stores a generated key for keyless
     * rows. It then resumes work: videos at 3 or 4 are resubmitted, otherwise startUpload picks
     * the first video at 0.
     */
    private void restoreTasks()
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // A distinct query with no selection and all columns returns every row.
        Cursor cursor =
                db.query(true, "Upload_Table", null, null, null, null, null, null, null);
        if (cursor != null)
        {
            // keys generated here have to be written back to the table
            HashSet<String> fakeKeySet = new HashSet<String>();
            if (cursor.moveToFirst())
            {
                // Generated keys use the current time as a counter: with suffix starting at T, the
                // first keyless row gets prefix T.ext and the next one T+1.ext, so rows restored
                // in one pass never share a key.
                long suffix = System.currentTimeMillis();
                String accountId = AppPreferences.getInstance().getUid();
                String pathPrefix = videoPathPrefix + accountId + "/";
                int idIndex = cursor.getColumnIndex(BaseColumns._ID);
                int videoPathIndex = cursor.getColumnIndex("VideoFilePath");
                int videoSizeIndex = cursor.getColumnIndex("VideoSize");
                int videoStatusIndex = cursor.getColumnIndex("UploadStatus");
                int videoDurationIndex = cursor.getColumnIndex("VideoDuration");
                int videoTitleIndex = cursor.getColumnIndex("VideoTitle");
                int videoCateIndex = cursor.getColumnIndex("VideoCategory");
                int videoDescIndex = cursor.getColumnIndex("VideoDesc");
                int videoProcessIndex = cursor.getColumnIndex("UploadProcess");
                int videoKeyIndex = cursor.getColumnIndex("VideoKey");
                int videoNameIndex = cursor.getColumnIndex("VideoName");
                do
                {
                    String videoPath = cursor.getString(videoPathIndex);
                    String videoKey = cursor.getString(videoKeyIndex);
                    int status = cursor.getInt(videoStatusIndex);
                    // A row without a file path is left out of memory entirely; continue inside a
                    // do-while still reaches moveToNext.
                    if (TextUtils.isEmpty(videoPath))
                    {
                        continue;
                    }
                    if (TextUtils.isEmpty(videoKey))
                    {
                        String extenName = RecordUtils.getFileExtension(videoPath);
                        videoKey = pathPrefix + suffix + "." + extenName;
                        suffix++;
                        fakeKeySet.add(videoKey);
                    }
                    UploadTask.UploadTaskBuilder builder =
                            new UploadTask.UploadTaskBuilder(1);
                    builder.setCallback(this);
                    // an already uploaded file is not sent again
                    if (status != 3)
                    {
                        builder.addFilePath(videoKey, videoPath);
                    }
                    UploadTask task = builder.build();
                    tasks.put(videoKey, task);
                    int id = cursor.getInt(idIndex);
                    long videoSize = cursor.getLong(videoSizeIndex);
                    int progress = cursor.getInt(videoProcessIndex);
                    long videoDuration = cursor.getLong(videoDurationIndex);
                    String videoTitle = cursor.getString(videoTitleIndex);
                    String videoCate = cursor.getString(videoCateIndex);
                    String videoDesc = cursor.getString(videoDescIndex);
                    String videoName = cursor.getString(videoNameIndex);
                    PendingVideo pendingVideo = new PendingVideo();
                    pendingVideo.id = id;
                    pendingVideo.size = videoSize;
                    pendingVideo.status = status;
                    pendingVideo.progress = progress;
                    pendingVideo.duration = videoDuration;
                    pendingVideo.title = videoTitle;
                    pendingVideo.category = videoCate;
                    pendingVideo.desc = videoDesc;
                    pendingVideo.name = videoName;
                    pendingVideo.key = videoKey;
                    pendingVideo.filePath = videoPath;
                    // A later row with the same key would replace this entry in both maps.
                    videos.put(videoKey, pendingVideo);
                } while (cursor.moveToNext());
            }
            cursor.close();
            // The read handle is closed before the writable one is opened for the key updates.
            db.close();
            if (!fakeKeySet.isEmpty())
            {
                Iterator<String> it = fakeKeySet.iterator();
                SQLiteDatabase writeableDb = dbHelper.getWritableDatabase();
                try
                {
                    writeableDb.beginTransaction();
                    while (it.hasNext())
                    {
                        String key = it.next();
                        // Each generated key was put into videos in the loop above, so this lookup
                        // yields the row id to update.
                        PendingVideo video = videos.get(key);
                        ContentValues cv = new ContentValues();
                        cv.put("VideoKey", key);
                        writeableDb.update("Upload_Table", cv, "_id=" + video.id, null);
                    }
                    writeableDb.setTransactionSuccessful();
                }
                finally
                {
                    writeableDb.endTransaction();
                    writeableDb.close();
                }
            }
            int size = videos.size();
            boolean needTryUpload = true;
            for (int i = 0; i < size; i++)
            {
                PendingVideo video = videos.valueAt(i);
                // Videos at 3 got a task without a file, and videos at 4 were in flight when the
                // service last stopped. Each of these is submitted, so several can run at once
                // after a restore.
                if (video.status == 3 || video.status == 4)
                {
                    // Index i taken from videos gives the matching task only because both maps
                    // received the same keys in the same order.
                    UploadTask task = tasks.valueAt(i);
                    UploadTokenManager.getInstance().submit(task);
                    needTryUpload = false;
                }
            }
            // startUpload runs only when nothing was resubmitted, so it does not start another
            // video beside a resumed one.
            if (needTryUpload == true)
            {
                startUpload();
            }
        }
    }

    /**
     * Takes the PendingVideo from the intent extras, refuses one whose file is already queued, and
     * gives it a fresh key. If the row insert succeeds, it registers the video and task and asks
     * startUpload to start it.
     */
    private void addVideo(Bundle data)
    {
        if (data == null)
        {
            throw new IllegalArgumentException("no video info");
        }
        PendingVideo videoInfo =
                (PendingVideo) data.getSerializable("com.jalvebex.chushou.lu.params.upload_video");
        if (videoInfo == null)
        {
            throw new IllegalArgumentException("no video info");
        }
        int count = videos.size();
        for (int i = 0; i < count; i++)
        {
            PendingVideo pd = videos.valueAt(i);
            // Duplicates are found by file path, not by key, because every call generates a new
            // key.
            if (pd.filePath.equals(videoInfo.filePath))
            {
                showErrorTip(getString(R.string.already_added));
                return;
            }
        }
        String pathPrefix = videoPathPrefix + AppPreferences.getInstance().getUid() + "/";
        // A new key is made on each call from the current uid and the current millisecond time.
        videoInfo.key =
                pathPrefix + System.currentTimeMillis() + "." + RecordUtils.getFileExtension(videoInfo.filePath);
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insert("Upload_Table", null, videoInfo.toContentValues());
        db.close();
        // SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as stored.
        // That id is what later updates and deletes match on.
        if (rowId > 0)
        {
            final String key = videoInfo.key;
            final String filePath = videoInfo.filePath;
            UploadTask.UploadTaskBuilder taskBuilder = new UploadTask.UploadTaskBuilder(1);
            taskBuilder.setCallback(UploadService.this);
            taskBuilder.addFilePath(key, filePath);
            videoInfo.id = rowId;
            final UploadTask task = taskBuilder.build();
            videos.put(key, videoInfo);
            tasks.put(key, task);
            if (listener != null)
            {
                UploadListener ul = listener.get();
                if(ul!=null)
                {
                    ul.onAdded(key, videoInfo.copy());
                }
            }
            // Passing the key makes startUpload submit this video at once, unless another video is
            // already at 4; then the new video keeps the status it arrived with until a later
            // startUpload without a key picks it at 0.
            startUpload(key);
        }
        else
        {
            showErrorTip(getString(R.string.str_insert_upload_failure));
        }
    }

    /**
     * Writes the progress and status of each given video to its row in one transaction, skipping
     * null entries. The finally block ends the transaction and closes the handle even if an update
     * throws, and without setTransactionSuccessful the updates are rolled back.
     */
    private void saveVideoStatus(PendingVideo... videos)
    {
        int size = videos.length;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try
        {
            db.beginTransaction();
            for (int i = 0; i < size; i++)
            {
                ContentValues cv = new ContentValues();
                PendingVideo video = videos[i];
                if(video!=null)
                {
                    cv.put("UploadProcess", video.progress);
                    cv.put("UploadStatus", video.status);
                    db.update("Upload_Table", cv, "_id=" + video.id, null);
                }
            }
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Does nothing while any video is at 4. Given a key, it starts that video; without one, it
     * starts the first video at status 0 in map order, e.g. with statuses 1, 0, 0 only the second
     * is submitted.
     */
    private void startUpload(final String... keys)
    {
        if(videos==null)
        {
            return;
        }
        // only one video is submitted at a time
        int count = videos.size();
        for (int i = 0; i < count; i++)
        {
            PendingVideo pd = videos.valueAt(i);
            if (pd.status == 4)
            {
                return;
            }
        }
        String key = null;
        if (keys.length > 0)
        {
            key = keys[0];
        }
        if (!TextUtils.isEmpty(key))
        {
            // The key must name a video in the map.
            PendingVideo pendingVideo = videos.get(key);
            if (pendingVideo.status != 4)
            {
                pendingVideo.status = 4;
                UploadTask task = tasks.get(key);
                UploadTokenManager.getInstance().submit(task);
            }
            return;
        }
        for (int i = 0; i < count; i++)
        {
            PendingVideo video = videos.valueAt(i);
            String currentKey = videos.keyAt(i);
            if (video.status == 0)
            {
                video.status = 4;
                UploadTask task = tasks.get(currentKey);
                UploadTokenManager.getInstance().submit(task);
                // break keeps this to a single submission.
                break;
            }
        }
    }

    /**
     * Builds a custom toast from upload_tip_layout that spans the screen width at the top, with
     * the given background colour, text and icon, shown for LENGTH_LONG.
     */
    private void showTip(String content, int bgColor, final Drawable icon)
    {
        Toast toast = new Toast(this);
        View layout = LayoutInflater.from(this).inflate(R.layout.upload_tip_layout, null);
        View spaceLayout = layout.findViewById(R.id.cs_space_tip_layout);
        spaceLayout.setBackgroundColor(bgColor);
        TextView tipContent = (TextView) layout.findViewById(R.id.tip_content);
        tipContent.setText(content);
        ImageView tipIcon = (ImageView) layout.findViewById(R.id.tip_icon);
        tipIcon.setImageDrawable(icon);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setMargin(0, 0);
        toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, 0);
        toast.show();
    }

    /**
     * Success look: upload_success_tip_bkg background with the confirm_hook icon.
     */
    final void showSuccessTip(String content)
    {
        int successBg = getResources().getColor(R.color.upload_success_tip_bkg);
        Drawable successIcon = getResources().getDrawable(R.drawable.confirm_hook);
        showTip(content, successBg, successIcon);
    }

    /**
     * Error look, used for task and publish failures and for refused or failed inserts.
     */
    final void showErrorTip(String content)
    {
        int errorBg = getResources().getColor(R.color.upload_net_error_tip_bkg);
        Drawable successIcon = getResources().getDrawable(R.drawable.network_error_tip_icon);
        showTip(content, errorBg, successIcon);
    }

    /**
     * Sets the video to 2, a status that neither startUpload nor restoreTasks resubmits, so it
     * waits for queueUpload. The listener hears onFailed for any key present in videos.
     */
    final void markFailed(String key)
    {
        if (TextUtils.isEmpty(key) || videos == null)
        {
            return;
        }
        if (videos.containsKey(key))
        {
            PendingVideo video = videos.get(key);
            if (video != null)
            {
                video.status = 2;
            }
            if(listener!=null)
            {
                UploadListener uploadListener = listener.get();
                if(uploadListener!=null)
                {
                    uploadListener.onFailed(key);
                }
            }
        }
    }


    /**
     * At every trim level, the status and progress of all videos are saved, so if the process is
     * later killed, restoreTasks resumes from these values.
     */
    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        Logger.debug(tag, "onTrimMemory = " + level);
        if (videos != null)
        {
            PendingVideo[] items = videos.values().toArray(new PendingVideo[videos.size()]);
            saveVideoStatus(items);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    /**
     * Saves every video's status when clients unbind, so progress kept only in memory since the
     * last save reaches the table.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        boolean retValue = super.onUnbind(intent);
        if (videos != null)
        {
            PendingVideo[] items = videos.values().toArray(new PendingVideo[videos.size()]);
            saveVideoStatus(items);
        }
        return retValue;
    }

    /**
     * A whole task failed, so the error toast is shown and the key is found by scanning tasks for
     * an equal task before the video is marked failed. After onDestroy, tasks is null, count is 0
     * and only the log line remains.
     */
    @Override
    public void onFailure(UploadTask task, int statusCode, String errorMsg, LinkedList<String> targetFiles,
                          LinkedList<String> uploadedFiles)
    {
        Logger.error(tag, "onUploadTaskFailure " + targetFiles + ",\n" + uploadedFiles + ",\nerrorMsg : " + errorMsg);
        showErrorTip(getString(R.string.upload_failure_tip));
        String key = null;
        int count = tasks == null ? 0 : tasks.size();
        for (int i = 0; i < count; i++)
        {
            UploadTask usingTask = tasks.valueAt(i);
            if (usingTask.equals(task))
            {
                key = tasks.keyAt(i);
                break;
            }
        }
        if (TextUtils.isEmpty(key))
        {
            Logger.error(tag, "onUploadTaskFinish don't find current task key" + task);
        }
        else
        {
            markFailed(key);
        }
    }

    /**
     * The task has sent its files, so the video is published next. The server timestamp is fetched
     * first and passed to uploadGameVideo along with the key, category, title and description; the
     * response decides between success (row removed, next video started) and failure (video marked
     * 2).
     */
    @Override
    public void onFinished(UploadTask task, LinkedList<String> targetFiles, LinkedList<String> uploadedFiles)
    {
        // A task no longer in tasks, e.g. one whose video was removed meanwhile, is ignored.
        if (task == null || tasks == null || !tasks.containsValue(task))
        {
            Logger.error(tag, "mUploadTaskQueue don't contain current task" + task);
            return;
        }
        String key = null;
        int count = tasks.size();
        for (int i = 0; i < count; i++)
        {
            UploadTask usingTask = tasks.valueAt(i);
            if (usingTask.equals(task))
            {
                key = tasks.keyAt(i);
                break;
            }
        }
        if (TextUtils.isEmpty(key))
        {
            Logger.error(tag, "onUploadTaskFinish don't find current task key" + task);
        }
        else
        {
            final String currentKey = key;
            ChuShouApi.getInstance().fetchTimestamp(new ChuShouApi.TimestampCallback()
            {
                @Override
                public void onTimestamp(String timestamp)
                {
                    // This runs later in the timestamp callback, when the service may be destroyed
                    // or the video removed; in either case nothing is published.
                    final PendingVideo success = videos != null ? videos.get(currentKey) : null;
                    if (success == null)
                    {
                        return;
                    }
                    final String category = success.category;
                    // Category and duration are read here because removeUpload, in the success
                    // path, drops the video from the map before the analytics event is sent.
                    final long duration = success.duration;
                    // The clip flag sent to the server is "1" only for file names starting with
                    // "a4_" or "clip_", otherwise "0"; a video without a name (picked files,
                    // restored rows) is judged by its file's name.
                    String name = success.name != null ? success.name : new File(success.filePath).getName();
                    boolean isClip = name.startsWith("a4_") || name.startsWith("clip_");
                    Logger.debug(tag, " get timestamp current success video =" + success);
                    ChuShouApi.getInstance()
                            .uploadGameVideo(timestamp, currentKey, success.category, success.title, success.desc, null,
                                    isClip ? "1" : "0", new ResponseHandler()
                                    {
                                        @Override
                                        public void onSuccess(ResponseData responseData)
                                        {
                                            Logger.debug(tag, " uploadVideo response == " + responseData.getText());
                                            JSONObject result = null;
                                            try
                                            {
                                                result = new JSONObject(responseData.getText());
                                            }
                                            catch (JSONException e)
                                            {
                                                e.printStackTrace();
                                                Logger.logError(tag, "parse uploadVideo response error!", e);
                                            }
                                            if (result == null)
                                            {
                                                // A body that is not JSON counts as a failure.
                                                markFailed(currentKey);
                                            }
                                            else
                                            {
                                                // optInt returns 0 when code is missing, so a JSON
                                                // body without a code is treated as success.
                                                int code = result.optInt("code");
                                                String message = result.optString("message");
                                                if (code != 0)
                                                {
                                                    showErrorTip(message);
                                                    markFailed(currentKey);
                                                }
                                                else
                                                {
                                                    showSuccessTip(getString(R.string.upload_success_tip));
                                                    // removeUpload deletes the row and may start the
                                                    // next waiting video; the startUpload below then
                                                    // returns early if that video is now at 4.
                                                    removeUpload(currentKey);
                                                    if (listener != null)
                                                    {
                                                        UploadListener ul = listener.get();
                                                        if (ul != null)
                                                        {
                                                            ul.onSuccess(currentKey);
                                                        }
                                                    }
                                                    startUpload();
                                                    Map<String, String> params = new HashMap<String, String>();
                                                    params.put("游戏", category);
                                                    params.put("视频时长", LabelUtils.getDurationRange(duration));
                                                    TCAgent.onEvent(UploadService.this, "上传视频", null, params);
                                                    // The service stops only once the last video is
                                                    // published; if removeUpload started another, tasks
                                                    // is not empty and it keeps running.
                                                    if (tasks != null && tasks.isEmpty())
                                                    {
                                                        stopSelf();
                                                    }
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(ResponseData data)
                                        {
                                            Logger.error(tag, "onError " + data);
                                            showErrorTip(getString(R.string.upload_failure_tip));
                                            markFailed(currentKey);
                                        }
                                    });
                }
            });
        }
    }

    @Override
    public void onComplete(UploadTask task, String key, ResponseInfo res, JSONObject info)
    {
        if (videos == null)
        {
            return;
        }
        // The key the task reports equals the video key, because every task here is built with
        // addFilePath(videoKey, path).
        PendingVideo video = videos.get(key);
        if(video!=null&&res.isOK())
        {
            // Only a known key with res.isOK() true is marked 3 at 100 percent, and that state is
            // saved at once rather than waiting for unbind.
            video.status = 3;
            video.progress = 100;
            saveVideoStatus(video);

        }
    }

    /**
     * Stores the fraction scaled to a whole percent, e.g. 0.456 becomes 45 because the cast
     * truncates. The listener gets the raw fraction, and only when that whole number went up for a
     * task that is not cancelled.
     */
    @Override
    public void onProgress(UploadTask task, String key, double percent)
    {
        if (videos == null)
        {
            return;
        }
        PendingVideo videoInfo = videos.get(key);
        if (videoInfo == null)
        {
            Logger.debug(tag, "onUploadItemProgress videoInfo is null");
            return;
        }
        int oldProgress = videoInfo.progress;
        videoInfo.progress = (int) (percent * 100);
        // Progress is stored even for a cancelled task, so a paused video keeps its last value for
        // the next save.
        if (task.isCancelled() == false)
        {
            if (listener != null && oldProgress < videoInfo.progress)
            {
                UploadListener ul = listener.get();
                if (ul == null)
                {
                    return;
                }
                ul.onProgressChanged(key, percent);
            }
        }
    }

    /**
     * Callbacks for a bound screen, each carrying the video's key; onAdded also receives the
     * copy() of the newly added video.
     */
    public interface UploadListener
    {
        public void onProgressChanged(String key, double percent);

        public void onRemoved(String key);

        public void onAdded(String key, PendingVideo video);

        public void onPaused(String key);

        public void onResumed(String key);

        public void onSuccess(String key);

        public void onFailed(String key);
    }

    /**
     * Lets a client in the same process bind and call the service's public methods directly.
     */
    public class UploadBinder extends Binder
    {
        public UploadService getService()
        {
            return UploadService.this;
        }
    }
}
