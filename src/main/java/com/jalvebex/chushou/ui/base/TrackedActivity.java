package com.jalvebex.chushou.ui.base;

import android.app.Activity;

import com.tendcloud.tenddata.TCAgent;

/**
 * Each screen is counted by TalkingData as a page under its class name, from resume to pause.
 */
public class TrackedActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        TCAgent.onPageStart(this, getClass().getSimpleName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPageEnd(this, getClass().getSimpleName());
    }
}
