package com.jalvebex.chushou.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.http.async.ResponseData;
import com.http.async.ResponseHandler;
import com.jalvebex.chushou.TestBackend;
import com.jalvebex.chushou.UploadService;
import com.jalvebex.chushou.api.ChuShouApi;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.PendingVideo;
import com.jalvebex.chushou.ui.fragment.NoPublishVideoFragment;
import com.jalvebex.chushou.ui.fragment.PublishedVideoListFragment;
import com.jalvebex.chushou.view.ConfirmDialog;
import com.jalvebex.chushou.view.SetUploadVideoInfoDialog;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class VideoManagerTest {
    private BackendServer server;
    private ServiceController<UploadService> service;

    @Before
    public void setUp() {
        server = TestBackend.start();
        TestBackend.signIn("anchor", "pw");
        // the screen's upload list binds the service: Robolectric hands it this one's binder
        service = Robolectric.buildService(UploadService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), UploadService.class), service.get().onBind(null));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pickedVideoIsUploadedAndThenListedAsPublished() throws Exception {
        File file = newVideoFile();
        VideoManagerActivity activity = Robolectric.buildActivity(VideoManagerActivity.class).setup().get();

        activity.findViewById(R.id.upload_video_btn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();

        SetUploadVideoInfoDialog dialog = (SetUploadVideoInfoDialog) activity.getSupportFragmentManager().findFragmentByTag("");
        View form = dialog.getView();
        ((TextView) form.findViewById(R.id.live_title_edit)).setText("五杀集锦");
        ((TextView) form.findViewById(R.id.tag_input_edit)).setText("英雄联盟");
        form.findViewById(R.id.confirm_input_tag_btn).performClick();
        ((CheckBox) form.findViewById(R.id.read_licence_checkbox)).setChecked(true);
        form.findViewById(R.id.start_upload_video_btn).performClick();

        Intent upload;
        do { // the first one recorded is the upload list's bind
            upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (upload.getAction() == null);
        assertEquals("com.jalvebex.chushou.lu.action.upload_insert", upload.getAction());
        service.withIntent(upload).startCommand(0, 1);
        TestBackend.waitFor(() -> server.site().videos().size() == 1);

        String key = server.site().videos().get(0).key;
        assertTrue(key, key.startsWith("jellyfish/game/video/"));
        assertEquals(3000, server.store().get(key).length);
        assertEquals("英雄联盟", server.site().videos().get(0).gameName);
        TestBackend.waitFor(() -> ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() != null);
        assertEquals(activity.getString(R.string.upload_success_tip),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tip_content)).getText().toString());

        activity.findViewById(R.id.already_upload_btn).performClick();
        RecyclerView list = (RecyclerView) fragment(activity, PublishedVideoListFragment.class).getView().findViewById(R.id.video_info_list);
        TestBackend.waitFor(() -> texts(list).contains("五杀集锦"));
    }

    @Test
    public void failedUploadIsMarkedOnItsRowAndSentWhenContinued() throws Exception {
        VideoManagerActivity activity = Robolectric.buildActivity(VideoManagerActivity.class).setup().get();
        PendingVideo video = new PendingVideo();
        video.filePath = newVideoFile().getPath();
        video.title = "断网的视频";
        server.stop();
        service.withIntent(new Intent("com.jalvebex.chushou.lu.action.upload_insert")
                .putExtra("com.jalvebex.chushou.lu.params.upload_video", video)).startCommand(0, 1);

        activity.findViewById(R.id.no_upload_btn).performClick();
        View list = activity.findViewById(R.id.video_info_page);
        TestBackend.waitFor(() -> texts(list).contains("断网的视频\n" + activity.getString(R.string.upload_failed)));
        assertEquals(activity.getString(R.string.upload_failure_tip),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tip_content)).getText().toString());

        // back on line, the row's dialog continues the upload
        server = TestBackend.start();
        TestBackend.signIn("anchor", "pw");
        RecyclerView rows = (RecyclerView) fragment(activity, NoPublishVideoFragment.class).getView().findViewById(R.id.video_info_list);
        rows.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        fragment(activity, ConfirmDialog.class).getView().findViewById(R.id.dialog_positive_btn).performClick();
        TestBackend.waitFor(() -> server.site().videos().size() == 1);
        assertEquals(3000, server.store().get(server.site().videos().get(0).key).length);
    }

    @Test
    public void videoWhoseFileIsGoneIsMarkedFailedAndNotPublished() throws Exception {
        VideoManagerActivity activity = Robolectric.buildActivity(VideoManagerActivity.class).setup().get();
        PendingVideo video = new PendingVideo();
        File file = newVideoFile();
        video.filePath = file.getPath();
        video.title = "删掉的视频";
        service.withIntent(new Intent("com.jalvebex.chushou.lu.action.upload_insert")
                .putExtra("com.jalvebex.chushou.lu.params.upload_video", video)).startCommand(0, 1);
        // deleted while the upload waits for its token
        file.delete();

        activity.findViewById(R.id.no_upload_btn).performClick();
        View list = activity.findViewById(R.id.video_info_page);
        TestBackend.waitFor(() -> texts(list).contains("删掉的视频\n" + activity.getString(R.string.upload_failed)));
        assertTrue(server.site().videos().isEmpty());
    }

    @Test
    public void pendingVideoDeletedFromTheListIsGoneFromTheBackend() {
        // published with a file that never reached the cloud store: the backend lists it as pending
        final boolean[] done = {false};
        ChuShouApi.getInstance().fetchTimestamp(ts ->
                ChuShouApi.getInstance().uploadGameVideo(ts, "jellyfish/game/video/x/1.mp4", "英雄联盟",
                        "没传完的视频", null, null, "0", new ResponseHandler() {
                            @Override
                            public void onSuccess(ResponseData data) {
                                done[0] = true;
                            }

                            @Override
                            public void onFailure(ResponseData data) {
                                throw new AssertionError(data.getText());
                            }
                        }));
        TestBackend.waitFor(() -> done[0]);
        VideoManagerActivity activity = Robolectric.buildActivity(VideoManagerActivity.class).setup().get();
        RecyclerView list = (RecyclerView) fragment(activity, PublishedVideoListFragment.class).getView().findViewById(R.id.video_info_list);
        TestBackend.waitFor(() -> texts(list).contains("没传完的视频"));

        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        fragment(activity, ConfirmDialog.class).getView().findViewById(R.id.dialog_positive_btn).performClick();

        TestBackend.waitFor(() -> server.site().videos().get(0).deleted);
        TestBackend.waitFor(() -> !texts(list).contains("没传完的视频"));
    }

    @Test
    public void uploadDialogRefusesAnEmptyTitle() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        PendingVideo video = new PendingVideo();
        video.filePath = "/sdcard/a.mp4";
        final String[] confirmed = {null};
        SetUploadVideoInfoDialog dialog = SetUploadVideoInfoDialog.newInstance(video);
        dialog.setUploadListener((title, tag, desc) -> confirmed[0] = title);
        dialog.show(activity.getSupportFragmentManager(), "");
        shadowOf(Looper.getMainLooper()).idle();

        View view = dialog.getView();
        ((CheckBox) view.findViewById(R.id.read_licence_checkbox)).setChecked(true);
        ((TextView) view.findViewById(R.id.live_tag_tv)).setText("英雄联盟");
        ((TextView) view.findViewById(R.id.live_title_edit)).setText("  ");
        view.findViewById(R.id.start_upload_video_btn).performClick();

        assertNull(confirmed[0]);
        assertEquals(activity.getString(R.string.valid_info_for_video), ShadowToast.getTextOfLatestToast());
    }

    private static File newVideoFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "game.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[3000]);
        }
        return file;
    }

    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The texts of the list's rows as laid out now. */
    private static String texts(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
