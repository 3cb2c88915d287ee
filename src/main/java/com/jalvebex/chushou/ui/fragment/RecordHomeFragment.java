package com.jalvebex.chushou.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.screenrecord.ScreenRecorder;

/**
 * The first page of the record screen: quality and orientation, and the start button, which asks
 * the activity (state 3) to prepare the record service.
 */
public class RecordHomeFragment extends Fragment {

    public interface RecordHomeListener {
        void onHomeState(int state, Object... args);
    }

    private RecordHomeListener listener = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (RecordHomeListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_record_home, container, false);
        RadioGroup densityGroup = (RadioGroup) rootView.findViewById(R.id.live_density_radio_btn);
        densityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.normal_density:
                        ScreenRecorder.bitrate = 500000;
                        break;
                    case R.id.high_density:
                        ScreenRecorder.bitrate = 1000000;
                        break;
                    case R.id.super_density:
                        ScreenRecorder.bitrate = 2000000;
                        break;
                }
            }
        });
        RadioGroup orientationGroup = (RadioGroup) rootView.findViewById(R.id.orientation_radio_btn);
        orientationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.horizontal_btn:
                        ScreenRecorder.orientation = 0;
                        break;
                    case R.id.portrait_btn:
                        ScreenRecorder.orientation = 1;
                        break;
                }
            }
        });
        // The same starting values as the live setting screen.
        orientationGroup.check(R.id.horizontal_btn);
        densityGroup.check(R.id.high_density);
        rootView.findViewById(R.id.start_record_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onHomeState(3, getString(R.string.str_prepare_record));
            }
        });
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
