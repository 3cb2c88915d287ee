/*
 * Reads share details from its launch intent into a ShowShareEvent posted on the main bus, then
 * finishes itself on its first onPause.
 */
package com.jalvebex.chushou.ui;

import android.content.Intent;
import android.os.Bundle;

import com.jalvebex.chushou.event.BusProvider;
import com.jalvebex.chushou.event.vo.ShowShareEvent;
import com.jalvebex.chushou.ui.base.TrackedActivity;

public class DeskTopActivity extends TrackedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        ShowShareEvent event = new ShowShareEvent(this, null);
        // getStringExtra returns null for any extra the intent lacks, so missing fields stay null
        // in the event.
        event.mType = intent.getStringExtra("share_event_type");
        event.extra = intent.getStringExtra("share_event_extra");
        event.mTargetType = intent.getStringExtra("share_event_target_type");
        BusProvider.getInstance().getMainBus().post(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.finish();
    }
}
