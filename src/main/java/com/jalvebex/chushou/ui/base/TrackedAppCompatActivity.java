package com.jalvebex.chushou.ui.base;

import android.support.v7.app.AppCompatActivity;

import com.tendcloud.tenddata.TCAgent;

/**
 * Each screen is counted by TalkingData as a page under its class name, from resume to pause.
 */
public class TrackedAppCompatActivity extends AppCompatActivity {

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
