package com.jalvebex.chushou.ui.base;

import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.jalvebex.chushou.model.PendingVideo;
import com.jalvebex.chushou.util.RecordUtils;

import java.io.File;
import java.util.Arrays;

/**
 * Lets the user pick a video to upload. The pick comes back as onVideoSelected, or as
 * onVideoError with 0 (nothing picked), 2 (file not found), 3 (already added),
 * 5 (not a video) or 6 (too large).
 */
public abstract class BaseScanVideoActivity extends BaseListActivity {
    private static final int REQUEST_CHOOSE_VIDEO = 0x5643;
    /** The largest file accepted for upload: 2 GB. */
    private static final long MAX_VIDEO_SIZE = 2L * 1024 * 1024 * 1024;
    private String[] addedPaths = new String[0];

    /**
     * Opens the system's video picker. A picked file whose path is in addedPaths is refused as
     * already added.
     */
    protected void launchVideoChooser(String[] addedPaths) {
        this.addedPaths = addedPaths;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        startActivityForResult(intent, REQUEST_CHOOSE_VIDEO);
    }

    protected abstract void onVideoSelected(PendingVideo video);

    protected abstract void onVideoError(int errorCode);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CHOOSE_VIDEO) {
            return;
        }
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            onVideoError(0);
            return;
        }
        String path = getFilePath(data.getData());
        if (path == null || !new File(path).isFile()) {
            onVideoError(2);
            return;
        }
        if (Arrays.asList(addedPaths).contains(path)) {
            onVideoError(3);
            return;
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(RecordUtils.getFileExtension(path).toLowerCase());
        if (mimeType == null || !mimeType.startsWith("video/")) {
            onVideoError(5);
            return;
        }
        File file = new File(path);
        if (file.length() > MAX_VIDEO_SIZE) {
            onVideoError(6);
            return;
        }
        PendingVideo video = new PendingVideo();
        video.filePath = path;
        video.name = file.getName();
        video.size = file.length();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            video.duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            // the duration stays 0 and is then not shown
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing more to free
            }
        }
        onVideoSelected(video);
    }

    private String getFilePath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
