/*
 * Hosts a home fragment and a recording fragment, stacked in a ViewAnimator, and switches between
 * them as recording moves through numbered states. States arrive two ways: as fragment callbacks
 * to onHomeState and onRecordState, or as intent actions in onNewIntent that are mapped to the
 * same states. In the usual flow, state 3 shows loading and sends the prepare action to
 * RecordToFileService. Then start_record leads to state 4, which shows the recording page and
 * starts recording. back_to_stop_recording leads to state 5, which stops it, and
 * stop_recording_finished leads to state 6, which returns home and opens the editor with the video
 * URI. Destroying the activity stops the service.
 */
package com.jalvebex.chushou.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.ViewAnimator;

import com.jalvebex.chushou.api.ResponseCallback;
import com.jalvebex.chushou.api.SocialApi;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.screenrecord.RecordToFileService;
import com.jalvebex.chushou.ui.base.ProgressActivity;
import com.jalvebex.chushou.ui.fragment.RecordHomeFragment;
import com.jalvebex.chushou.ui.fragment.RecordingFragment;

public class RecordSettingActivity extends ProgressActivity implements RecordHomeFragment.RecordHomeListener, RecordingFragment.RecordingListener {

    private final String logTag = "RecordSettingActivity";

    /**
     * These values are child positions in the ViewAnimator. showPage compares them with
     * getDisplayedChild and passes them to setDisplayedChild.
     */
    private final int PAGE_HOME = 0, PAGE_RECORDING = 1;
    private ViewAnimator pageFlipper = null;
    private RecordHomeFragment recordHomeFragment = null;
    private RecordingFragment recordingFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        pageFlipper = (ViewAnimator) findViewById(R.id.view_record_control);
        FragmentManager fragmentManager = getSupportFragmentManager();
        recordHomeFragment = (RecordHomeFragment) fragmentManager.findFragmentById(R.id.fragment_record_home);
        recordingFragment  = (RecordingFragment) fragmentManager.findFragmentById(R.id.fragment_recording);
        // If the animator already shows child 0, this call changes nothing, and fragment
        // visibility stays as the layout declares it.
        showPage(PAGE_HOME);
        // Both callbacks are empty, so the verification result is not used in this activity.
        SocialApi.getInstance().verifyToken(new ResponseCallback() {
            @Override
            public void onSuccess(Object o) {}
            @Override
            public void onFailure(int code, String reason) {}
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null){
            String action = intent.getAction();
            // Each action is mapped onto a fragment state, so a recording started or stopped from
            // outside this screen follows the same path as a fragment callback.
            if ("com.jalvebex.chushou.lu.action.start_record".equals(action)){
                onHomeState(4);
            } else if ("com.jalvebex.chushou.lu.action.back_to_stop_recording".equals(action)){
                onRecordState(5, getString(R.string.str_creating_video));
            } else if ("com.jalvebex.chushou.lu.action.stop_recording_finished".equals(action)){
                // The intent's data URI is the finished video, and state 6 hands it to the video
                // editor.
                onRecordState(6, intent.getData());
            } else if ("com.jalvebex.chushou.lu.action.show_record_home".equals(action)){
                showPage(PAGE_HOME);
                hideLoading();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity only on the home page. During recording the task moves to the
        // background and the activity stays alive.
        if (pageFlipper.getDisplayedChild() == PAGE_HOME) {
            super.onBackPressed();
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pageFlipper = null;
        recordingFragment = null;
        recordHomeFragment = null;
        // The recording service is stopped together with the activity.
        stopService(new Intent(this, RecordToFileService.class));
    }

    private void showPage(int page){
        // This does nothing when the animator is null (after onDestroy) or when the page is
        // already shown. The fragment swap and uncheckPrivacy therefore run only on a real page
        // change.
        if (pageFlipper != null && pageFlipper.getDisplayedChild() != page){
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (page == PAGE_HOME){
                transaction.show(recordHomeFragment);
                // The privacy option is unchecked each time the screen returns to the home page.
                recordingFragment.uncheckPrivacy();
                transaction.hide(recordingFragment);
            } else if (page == PAGE_RECORDING){
                transaction.hide(recordHomeFragment);
                transaction.show(recordingFragment);
            }
            // The fragment transaction is committed before the animator moves to the matching
            // child.
            transaction.commit();
            pageFlipper.setDisplayedChild(page);
        }
    }

    @Override
    public void onHomeState(int state, Object... args) {
        switch (state){
            case 1:
                showLoading(String.valueOf(args[0]));
                break;
            case 2:
                hideLoading();
                break;
            case 3:
                showLoading(String.valueOf(args[0]));
                Intent intent = new Intent(this, RecordToFileService.class);
                intent.setAction("com.jalvebex.chushou.lu.action.prepare_record");
                startService(intent);
                break;
            case 4:
                showPage(PAGE_RECORDING);
                hideLoading();
                // The recording page is shown and loading hidden before recording starts.
                recordingFragment.startRecording();
                break;
        }
    }

    @Override
    public void onRecordState(int state, Object... args) {
        switch (state){
            case 5:
                showLoading(String.valueOf(args[0]));
                recordingFragment.stopRecording();
                break;
            case 6:
                showPage(PAGE_HOME);
                hideLoading();
                // args[0] must be a Uri for the cast to succeed.
                recordingFragment.openVideoEdit((Uri) args[0]);
                break;
        }
    }
}
