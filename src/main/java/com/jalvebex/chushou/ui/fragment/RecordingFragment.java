package com.jalvebex.chushou.ui.fragment;

import com.jalvebex.chushou.ui.VideoEditActivity;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.jalvebex.chushou.event.BusProvider;
import com.jalvebex.chushou.event.vo.SynPrivacyEvent;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.screenrecord.RecordToFileService;
import com.jalvebex.chushou.ui.RecordSettingActivity;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.util.MediaProjectionHolder;
import com.jalvebex.chushou.util.RecordUtils;

/**
 * The recording page: gets the screen capture consent, starts the record service and its floating
 * window, offers the privacy toggle and stop, and hands the finished video to the edit screen.
 */
public class RecordingFragment extends Fragment {

    public interface RecordingListener {
        void onRecordState(int state, Object... args);
    }

    private final int REQUEST_SCREEN_CAPTURE = 17;
    private RecordingListener listener = null;
    private CheckBox privacyCheckBox = null;
    /**
     * When the running recording started, in System.currentTimeMillis units; 0 while not recording.
     */
    private long startTimestamp = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (RecordingListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recording, container, false);
        privacyCheckBox = (CheckBox) rootView.findViewById(R.id.cb_privacy_toggle);
        privacyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BusProvider.getInstance().getMainBus().post(new SynPrivacyEvent(isChecked));
            }
        });
        rootView.findViewById(R.id.stop_record_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same rule as the floating window's stop button.
                if ((System.currentTimeMillis() - startTimestamp) / 1000 <= 5) {
                    CommonUtils.showToast(getString(R.string.record_time_cannot_lt_5s));
                } else {
                    listener.onRecordState(5, getString(R.string.str_creating_video));
                }
            }
        });
        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the app while recording brings the floating window back, with the same timer.
        if (startTimestamp > 0) {
            sendToService("com.jalvebex.chushou.lu.action.show_record_float");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public void uncheckPrivacy() {
        privacyCheckBox.setChecked(false);
    }

    /**
     * On Lollipop and later the screen capture consent is asked for first, unless a projection is
     * still held.
     */
    public void startRecording() {
        if (RecordUtils.isLollipopOrLater() && !MediaProjectionHolder.getInstance().hasProjection()) {
            MediaProjectionManager manager = (MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
        } else {
            beginRecording();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SCREEN_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                MediaProjectionHolder.getInstance().createProjection(getActivity().getApplicationContext(), data);
                beginRecording();
            } else {
                Intent intent = new Intent(getActivity(), RecordSettingActivity.class);
                intent.setAction("com.jalvebex.chushou.lu.action.show_record_home");
                startActivity(intent);
            }
        }
    }

    private void beginRecording() {
        startTimestamp = System.currentTimeMillis();
        sendToService("com.jalvebex.chushou.lu.action.start_record");
        sendToService("com.jalvebex.chushou.lu.action.show_record_float");
    }

    public void stopRecording() {
        startTimestamp = 0;
        sendToService("com.jalvebex.chushou.lu.action.stop_record");
    }

    /**
     * uri: the video path, then its thumbnail paths.
     */
    public void openVideoEdit(Uri uri) {
        Intent intent = new Intent("com.jalvebex.chushou.lu.action.record_to_video_edit", uri);
        intent.setClass(getActivity(), VideoEditActivity.class);
        startActivity(intent);
    }

    private void sendToService(String action) {
        Intent intent = new Intent(getActivity(), RecordToFileService.class);
        intent.setAction(action);
        intent.putExtra("com.jalvebex.chushou.lu.params.show_record_float_start_timestamp", startTimestamp);
        getActivity().startService(intent);
    }
}
