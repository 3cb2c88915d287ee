package com.jalvebex.chushou.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.PendingVideo;
import com.jalvebex.chushou.view.SetUploadVideoInfoDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoManagerTest {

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
}
