package com.jalvebex.chushou.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalvebex.chushou.TestBackend;
import com.jalvebex.chushou.event.BusProvider;
import com.jalvebex.chushou.event.UserLogicEventProcess;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.RoomInfo;
import com.jalvebex.chushou.util.AppPreferences;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import backend.BackendServer;
import backend.Site;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private BackendServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
        TestBackend.signIn("anchor", "pw");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Site.User me() {
        return server.site().user("anchor");
    }

    @Test
    public void announcementReachesTheRoomAndIsKept() {
        AnnounceActivity activity = Robolectric.setupActivity(AnnounceActivity.class);
        activity.findViewById(R.id.confirm_btn).performClick();
        assertEquals(activity.getString(R.string.announce_null_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.announcement_input_edit)).setText("今晚八点开播");
        activity.findViewById(R.id.confirm_btn).performClick();
        assertTrue(activity.isFinishing());
        TestBackend.waitFor(() -> "今晚八点开播".equals(AppPreferences.getInstance().getLiveAnnouncement()));
        assertEquals("今晚八点开播", server.site().room(me().roomId).announcement);
        assertEquals("今晚八点开播", RoomInfo.getInstance().getAnnouncement());
    }

    @Test
    public void systemMessagesPageInAndALinkedOneOpensItsPage() {
        // the welcome message (with the rules link) is the oldest: it comes with the second page
        for (int i = 1; i <= 24; i++) {
            server.site().addSystemMessage("anchor", "通知" + i, "内容" + i, "");
        }
        ActivityController<SysMsgActivity> screen = Robolectric.buildActivity(SysMsgActivity.class).setup();
        SysMsgActivity activity = screen.get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.sys_msg_list_view);
        TestBackend.waitFor(() -> list.getVisibility() == View.VISIBLE);
        // 20 messages and the loading row
        assertEquals(21, list.getAdapter().getItemCount());
        // coming back to the screen loads nothing more
        screen.pause().resume();
        long end = System.currentTimeMillis() + 500;
        TestBackend.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(21, list.getAdapter().getItemCount());

        list.scrollToPosition(20);
        TestBackend.waitFor(() -> ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition() == 20);
        // a small drag back ends in the idle state with the loading row still in view
        list.smoothScrollBy(0, -1);
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() == 25);

        list.scrollToPosition(24);
        TestBackend.waitFor(() -> ((LinearLayoutManager) list.getLayoutManager()).findViewByPosition(24) != null);
        View welcome = ((LinearLayoutManager) list.getLayoutManager()).findViewByPosition(24);
        assertEquals("欢迎", ((TextView) welcome.findViewById(R.id.sys_msg_title)).getText().toString());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.tv_detail).getVisibility());
        welcome.performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getData().toString().endsWith("/m/anchor/rule.htm"));

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        assertEquals(web.getData().toString(), shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void unreadBadgeShowsTheNewCountOnReturnHome() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        final TextView badge = (TextView) home.get().findViewById(R.id.msg_count);
        TestBackend.waitFor(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));
        server.site().addSystemMessage("anchor", "通知", "内容", "");
        home.pause().resume();
        TestBackend.waitFor(() -> "2".equals(badge.getText().toString()));
    }

    @Test
    public void profileCompletionSavesNicknameAndGenderAndOpensHome() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ImproveUserInfo.class).setAction("action_improve");
        ImproveUserInfo activity = Robolectric.buildActivity(ImproveUserInfo.class, start).setup().get();
        TestBackend.waitFor(() -> activity.findViewById(R.id.avatar_default1).getVisibility() == View.VISIBLE);

        // an empty nickname goes nowhere; one the backend refuses keeps the screen open
        activity.findViewById(R.id.commit_user_info_btn).performClick();
        assertEquals(activity.getString(R.string.input_nickname_hint), ShadowToast.getTextOfLatestToast());
        assertNull(server.lastRequest("is-nickname-valid.htm"));
        server.site().signIn("小红", "pw2");
        ((EditText) activity.findViewById(R.id.nick_name_edit)).setText("小红");
        activity.findViewById(R.id.commit_user_info_btn).performClick();
        TestBackend.waitFor(() -> "昵称已被使用".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.nick_name_edit)).setText("新主播");
        ((RadioButton) activity.findViewById(R.id.male_btn)).setChecked(true);
        activity.findViewById(R.id.avatar_default2).performClick();
        activity.findViewById(R.id.commit_user_info_btn).performClick();
        TestBackend.waitFor(activity::isFinishing);

        assertEquals("com.jalvebex.chushou.ui.MainActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(me().profileDone);
        assertEquals("新主播", me().nickname);
        assertEquals("male", me().gender);
        assertTrue(me().avatar.endsWith("/img/avatar2.png"));
        assertEquals("新主播", AppPreferences.getInstance().getNickname());
        assertFalse(AppPreferences.getInstance().isForceUpdate());
    }

    /** Taps the avatar and picks a picture from the gallery. */
    private static void pickAvatar(UserInfoActivity activity) throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.findViewById(R.id.user_icon).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    @Test
    public void avatarWithTheBackendDownAndGenderAnsweredWithoutDataSayTheUpdateFailed() throws Exception {
        UserInfoActivity activity = Robolectric.setupActivity(UserInfoActivity.class);
        final View info = activity.findViewById(R.id.user_info_ll);
        TestBackend.waitFor(() -> info.getVisibility() == View.VISIBLE);
        server.stop();
        pickAvatar(activity);
        TestBackend.waitFor(() -> activity.getString(R.string.update_failed).equals(ShadowToast.getTextOfLatestToast()));

        ShadowToast.reset();
        HttpServer bare = TestBackend.answerAllWith(server, "{\"code\":0,\"message\":\"\"}");
        try {
            activity.findViewById(R.id.user_gender_layout).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.gender_female).performClick();
            TestBackend.waitFor(() -> activity.getString(R.string.update_failed).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("male", AppPreferences.getInstance().getGender());
        } finally {
            bare.stop(0);
            server = TestBackend.start();
        }
    }

    @Test
    public void myProfileChangesGenderAndAvatarAndSignsOut() throws Exception {
        UserInfoActivity activity = Robolectric.setupActivity(UserInfoActivity.class);
        final View info = activity.findViewById(R.id.user_info_ll);
        TestBackend.waitFor(() -> info.getVisibility() == View.VISIBLE);
        assertEquals("anchor", ((TextView) activity.findViewById(R.id.user_nick_name)).getText().toString());

        activity.findViewById(R.id.user_gender_layout).performClick();
        Dialog genderDialog = ShadowDialog.getLatestDialog();
        genderDialog.findViewById(R.id.gender_female).performClick();
        TestBackend.waitFor(() -> "female".equals(AppPreferences.getInstance().getGender()));
        assertEquals("female", me().gender);

        // a picture picked from the gallery is cropped, uploaded and set as the avatar
        pickAvatar(activity);
        TestBackend.waitFor(() -> me().avatar.startsWith("jellyfish/rec/avatar/" + me().roomId + "/"));
        assertTrue(server.store().get(me().avatar) != null);
        TestBackend.waitFor(() -> AppPreferences.getInstance().getAvatar().endsWith(me().avatar));

        // the home screen below handles the sign-out event
        UserLogicEventProcess home = new UserLogicEventProcess();
        BusProvider.getInstance().getMainBus().register(home);
        activity.findViewById(R.id.logout_btn).performClick();
        BusProvider.getInstance().getMainBus().unregister(home);
        assertEquals(LoginActitity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(AppPreferences.getInstance().getToken());
    }
}
