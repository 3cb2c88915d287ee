package com.jalvebex.chushou.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalvebex.chushou.TestBackend;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.PendingVideo;
import com.jalvebex.chushou.view.SetUploadVideoInfoDialog;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoEditActivityTest {

    @Test
    public void clipOfFiveSecondsOrLessIsRefused() throws Exception {
        VideoEditActivity activity = openRecording(5000);

        activity.findViewById(R.id.clip_video_btn).performClick();

        assertEquals(activity.getString(R.string.clip_video_time_more_than_5s), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(""));
    }

    @Test
    public void trimmedClipGoesToTheUploadDialog() throws Exception {
        VideoEditActivity activity = openRecording(12000);
        String recording = activity.getIntent().getData().getPathSegments().get(0);

        // drag the start handle a third of the way along the thumbnail bar
        View bar = activity.findViewById(R.id.slid_edit_progress);
        View startHandle = bar.findViewById('>');
        drag(startHandle, bar.getWidth() / 3f);
        activity.findViewById(R.id.clip_video_btn).performClick();

        TestBackend.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("") != null);
        SetUploadVideoInfoDialog dialog = (SetUploadVideoInfoDialog) activity.getSupportFragmentManager().findFragmentByTag("");
        shadowOf(Looper.getMainLooper()).idle();
        View form = dialog.getView();
        String clipName = ((TextView) form.findViewById(R.id.video_name)).getText().toString();
        assertTrue(clipName, clipName.startsWith("clip_"));
        ((TextView) form.findViewById(R.id.live_title_edit)).setText("精彩片段");
        ((TextView) form.findViewById(R.id.live_tag_tv)).setText("英雄联盟");
        ((CheckBox) form.findViewById(R.id.read_licence_checkbox)).setChecked(true);
        form.findViewById(R.id.start_upload_video_btn).performClick();

        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.jalvebex.chushou.lu.action.upload_insert", upload.getAction());
        PendingVideo video = (PendingVideo) upload.getSerializableExtra("com.jalvebex.chushou.lu.params.upload_video");
        assertEquals(clipName, new File(video.filePath).getName());
        assertTrue(new File(video.filePath).length() > 0);
        assertTrue(video.duration > 5000 && video.duration < 12000);
        assertFalse(new File(recording).exists());
    }

    /** A recording of the given length as the record screen hands it over: its path, then a thumbnail. */
    private static VideoEditActivity openRecording(int durationMs) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File video = new File(dir, "record_" + durationMs + ".mp4");
        byte[] samples = new byte[2048];
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(samples);
        }
        File thumb = new File(dir, "thumb.jpg");
        thumb.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()), MediaFormat.createVideoFormat("video/avc", 320, 240), samples);
        Uri uri = new Uri.Builder().scheme("file").appendPath(video.getPath()).appendPath(thumb.getPath()).build();
        VideoEditActivity activity = Robolectric.buildActivity(VideoEditActivity.class,
                new Intent("com.jalvebex.chushou.lu.action.record_to_video_edit", uri)).setup().get();
        SurfaceView surface = activity.findViewById(R.id.video_suface_view);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        return activity;
    }

    private static void drag(View handle, float dx) {
        long t = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10 + dx, 10, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10 + dx, 10, 0));
    }
}
