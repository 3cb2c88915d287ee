package com.jalvebex.chushou.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvebex.chushou.TestBackend;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.util.AppPreferences;
import com.jalvebex.chushou.util.Md5Digest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {
    private BackendServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
        // the preferences outlive a test: start signed out
        AppPreferences.getInstance().clearAll();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private LoginActitity signIn(String account, String password) {
        LoginActitity activity = Robolectric.buildActivity(LoginActitity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_account)).setText(account);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_btn).performClick();
        return activity;
    }

    /** The screen that activity opens when it leaves. */
    private static Intent nextOf(final Activity activity) {
        TestBackend.waitFor(() -> activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Signs in on the form; the screen that the one it opens goes on to. */
    private Intent signInAndGoOn(String account, String password) throws Exception {
        Intent next = nextOf(signIn(account, password));
        Class<? extends Activity> opened = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return nextOf(Robolectric.buildActivity(opened, next).setup().get());
    }

    @Test
    public void knownAccountStoresTokenAndAnnouncementAndOpensHome() throws Exception {
        server.site().signIn("主播小明", Md5Digest.md5Of("secret"));
        server.site().user("主播小明").profileDone = true;
        server.site().room(server.site().user("主播小明").roomId).announcement = "今晚八点开播";
        Intent next = signInAndGoOn("主播小明", "secret");

        assertEquals("com.jalvebex.chushou.ui.MainActivity", next.getComponent().getClassName());
        assertEquals(server.site().user("主播小明").token, AppPreferences.getInstance().getToken());
        assertEquals(server.site().user("主播小明").roomId, AppPreferences.getInstance().getRoomId());
        assertEquals("今晚八点开播", AppPreferences.getInstance().getLiveAnnouncement());
        // the home screen shows the stored nickname
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("主播小明", ((TextView) home.findViewById(R.id.user_name)).getText().toString());
    }

    @Test
    public void newAccountIsAskedToCompleteItsProfile() throws Exception {
        Intent next = signInAndGoOn("新主播", "secret");
        assertEquals(ImproveUserInfo.class.getName(), next.getComponent().getClassName());
        assertEquals("action_improve", next.getAction());
        assertTrue(AppPreferences.getInstance().isForceUpdate());
    }

    @Test
    public void refusedSignInsStayOnTheForm() {
        LoginActitity activity = signIn("主播小明", "");
        assertEquals(activity.getString(R.string.login_password_empty), ShadowToast.getTextOfLatestToast());
        assertNull(server.lastRequest("chushou-login.htm"));

        server.site().signIn("主播小明", Md5Digest.md5Of("secret"));
        signIn("主播小明", "wrong");
        TestBackend.waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(AppPreferences.getInstance().getToken());
        assertTrue(!activity.isFinishing());
    }
}
