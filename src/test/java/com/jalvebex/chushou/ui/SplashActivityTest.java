package com.jalvebex.chushou.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalvebex.chushou.TestBackend;
import com.jalvebex.chushou.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private BackendServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
        AppPreferences.getInstance().clearAll();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The screen the splash opens once its wait is over. */
    private Intent routeOf() {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestBackend.waitFor(() -> splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void savedTokenIsCheckedWithTheBackend() {
        TestBackend.signIn("主播小明", "secret");
        server.site().user("主播小明").profileDone = true;
        assertEquals("com.jalvebex.chushou.ui.MainActivity", routeOf().getComponent().getClassName());

        // a token the backend no longer knows: signed out, to the sign-in screen
        server.stop();
        server = TestBackend.start();
        assertEquals(LoginActitity.class.getName(), routeOf().getComponent().getClassName());
        assertNull(AppPreferences.getInstance().getToken());
    }
}
