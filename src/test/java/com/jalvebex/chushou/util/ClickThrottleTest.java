package com.jalvebex.chushou.util;

import static org.junit.Assert.*;

import android.view.View;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class ClickThrottleTest {
    @Test public void disablesThenReenables() {
        View v = new View(RuntimeEnvironment.getApplication());
        v.setClickable(true);
        ClickThrottle.getInstance().disableClick(v);
        assertFalse(v.isClickable());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(v.isClickable());
    }
}
