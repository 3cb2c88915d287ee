package com.jalvebex.chushou.screenrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalvebex.chushou.TestBackend;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.ui.RecordSettingActivity;
import com.jalvebex.chushou.view.VideoEditSlidLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RecordToFileTest {
    private BackendServer server;
    private Application app;

    @After
    public void tearDown() {
        server.stop();
        ScreenRecorder.recordToFile = false;
    }

    /**
     * Record screen -> prepare -> consent -> start + floating window -> stop (refused under 5 s)
     * -> the record screen gets the file's Uri and hands it to the edit screen.
     */
    @Test
    public void recordsToAFileAndReturnsItsUri() throws Exception {
        server = TestBackend.start();
        app = RuntimeEnvironment.getApplication();
        // The device's encoders; Robolectric has none of its own.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 16, 16)).setColorFormats(new int[]{0x7F000789}).build()).build());
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder("video/avc", copy);
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", copy);
        ScreenRecorder.recordToFile = true;
        // The device's storage root is EXTERNAL_STORAGE (set by the build); it keeps earlier runs' recordings.
        File recordDir = new File(System.getenv("EXTERNAL_STORAGE"), "jalvebex/chushoulu/record");
        File[] earlier = recordDir.listFiles();
        for (File old : earlier == null ? new File[0] : earlier) {
            old.delete();
        }

        ActivityController<RecordSettingActivity> screen = Robolectric.buildActivity(RecordSettingActivity.class).setup();
        screen.get().findViewById(R.id.start_record_btn).performClick();
        Intent prepare = shadowOf(app).getNextStartedService();
        assertEquals("com.jalvebex.chushou.lu.action.prepare_record", prepare.getAction());
        ServiceController<RecordToFileService> service = Robolectric.buildService(RecordToFileService.class, prepare).create().startCommand(0, 1);

        screen.newIntent(nextActivity("com.jalvebex.chushou.lu.action.start_record"));
        // The user allows the capture (the system's result carries the projection's binder).
        ShadowActivity.IntentForResult consent = shadowOf(screen.get()).getNextStartedActivityForResult();
        shadowOf(screen.get()).receiveResult(consent.intent, Activity.RESULT_OK,
                new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder()));
        shadowOf(app).clearNextStartedActivities();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.jalvebex.chushou.lu.action.start_record", start.getAction());
        Intent showFloat = shadowOf(app).getNextStartedService();
        assertEquals("com.jalvebex.chushou.lu.action.show_record_float", showFloat.getAction());
        service.withIntent(start).startCommand(0, 2);
        service.withIntent(showFloat).startCommand(0, 3);

        // The floating icon opens the menu with the timer.
        ((View) windowView(R.id.floating_icon).getParent()).performClick();
        TestBackend.waitFor(() -> ((TextView) windowView(R.id.tv_recording_duration)).getText().toString().startsWith("00 : 0"));
        windowView(R.id.btn_stop_recording).performClick();
        assertEquals(app.getString(R.string.record_time_cannot_lt_5s), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The privacy toggle puts the recorder's privacy image in.
        windowView(R.id.cb_privacy_toggle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((ScreenRecorder) ReflectionHelpers.getField(service.get(), "pipeline")).isPrivacyMode());

        // The muxer has opened the output file; the codec's metadata for it is set here.
        File[] files = recordDir.listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, files.length);
        String video = files[0].getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
        int thumbStep = VideoEditSlidLayout.getThumbCount(app, 8000);
        ShadowMediaMetadataRetriever.addFrame(video, thumbStep * 1000L, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        // The stop rule reads the wall clock: over 5 whole seconds must pass.
        Thread.sleep(6000);
        windowView(R.id.btn_stop_recording).performClick();
        screen.newIntent(nextActivity("com.jalvebex.chushou.lu.action.back_to_stop_recording"));
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("com.jalvebex.chushou.lu.action.stop_record", stop.getAction());
        service.withIntent(stop).startCommand(0, 4);

        final Intent[] finished = new Intent[1];
        TestBackend.waitFor(() -> (finished[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("com.jalvebex.chushou.lu.action.stop_recording_finished", finished[0].getAction());
        Uri uri = finished[0].getData();
        assertEquals(video, uri.getPathSegments().get(0));
        assertTrue(new File(uri.getPathSegments().get(1)).getName().endsWith("_" + thumbStep + ".png"));
        assertTrue(new File(uri.getPathSegments().get(1)).length() > 0);
        screen.newIntent(finished[0]);
        Intent edit = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals("com.jalvebex.chushou.ui.VideoEditActivity", edit.getComponent().getClassName());
        assertEquals(uri, edit.getData());
        // Leaving the record screen stops the service; the finished video stays.
        service.destroy();
        assertTrue(new File(video).exists());
    }

    private Intent nextActivity(String action) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(action, intent.getAction());
        return intent;
    }

    /** A view shown in one of the overlay windows. */
    private View windowView(int id) {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View root : windows.getViews()) {
            View view = root.findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        throw new AssertionError("no window shows " + app.getResources().getResourceEntryName(id));
    }
}
