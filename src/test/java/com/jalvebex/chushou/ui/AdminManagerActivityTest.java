package com.jalvebex.chushou.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.http.async.ResponseData;
import com.http.async.ResponseHandler;
import com.jalvebex.chushou.TestBackend;
import com.jalvebex.chushou.api.ChuShouApi;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.ui.fragment.AdminListFragment;
import com.jalvebex.chushou.ui.fragment.BannedUserFragment;
import com.jalvebex.chushou.util.AppPreferences;
import com.jalvebex.chushou.view.tablayou.ITabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import backend.BackendServer;
import backend.Site;

@RunWith(RobolectricTestRunner.class)
public class AdminManagerActivityTest {
    private BackendServer server;
    private Site.Room room;
    private Site.User fan;

    @Before
    public void setUp() {
        server = TestBackend.start();
        server.site().signIn("观众阿杰", "pw");
        fan = server.site().user("观众阿杰");
        TestBackend.signIn("主播阿明", "pw");
        room = server.site().room(AppPreferences.getInstance().getRoomId());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void entriesWithoutRankOrMetaStillList() throws Exception {
        HttpServer bare = TestBackend.answerAllWith(server, "{\"code\":0,\"data\":{\"managerList\":[{\"uid\":\"7\"}],"
                + "\"count\":1,\"breakpoint\":\"\",\"items\":[{\"uid\":\"8\"}]}}");
        try {
            AdminManagerActivity activity = Robolectric.buildActivity(AdminManagerActivity.class).setup().get();
            TestBackend.waitFor(() -> tabTitle(activity, 0).equals("房管(1)") && tabTitle(activity, 1).equals("禁言(1)"));
        } finally {
            bare.stop(0);
            server = TestBackend.start();
        }
    }

    private AdminManagerActivity open() {
        AdminManagerActivity activity = Robolectric.buildActivity(AdminManagerActivity.class).setup().get();
        TestBackend.waitFor(() -> tabTitle(activity, 1).equals("禁言(" + room.bans.size() + ")")
                && tabTitle(activity, 0).equals("房管(" + room.managers.size() + ")"));
        return activity;
    }

    /** The text the tab at index shows. */
    private static String tabTitle(AdminManagerActivity activity, int index) {
        ViewGroup strip = (ViewGroup) ((ITabLayout) activity.findViewById(R.id.tabs)).getChildAt(0);
        ViewGroup tab = (ViewGroup) strip.getChildAt(index);
        for (int i = 0; i < tab.getChildCount(); i++) {
            if (tab.getChildAt(i) instanceof TextView) return ((TextView) tab.getChildAt(i)).getText().toString();
        }
        throw new AssertionError(index);
    }

    /** The row at position of the list in the fragment of type page. */
    private static View row(AdminManagerActivity activity, Class<?> page, int position) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                RecyclerView list = (RecyclerView) f.getView().findViewById(page == AdminListFragment.class ? R.id.rv : R.id.recycler_view);
                list.scrollToPosition(position);
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 800);
                return list.findViewHolderForAdapterPosition(position).itemView;
            }
        }
        throw new AssertionError(page);
    }

    /** Bans uid in the anchor's room through the app's ban call. */
    private void ban(long uid) {
        final boolean[] banned = {false};
        ChuShouApi.getInstance().banUser(room.id, uid, "1", new ResponseHandler() {
            @Override
            public void onSuccess(ResponseData data) {
                banned[0] = true;
            }

            @Override
            public void onFailure(ResponseData data) {
            }
        });
        TestBackend.waitFor(() -> banned[0]);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void adminAddedByNicknameShowsAndIsDeletedAfterConfirm() {
        final AdminManagerActivity activity = open();
        ((EditText) activity.findViewById(R.id.edt_condition)).setText("观众阿杰");
        activity.findViewById(R.id.btn_add).performClick();
        TestBackend.waitFor(() -> tabTitle(activity, 0).equals("房管(1)"));
        assertEquals(fan.uid, (long) room.managers.get(0));
        View row = row(activity, AdminListFragment.class, 1);
        assertEquals("观众阿杰", text(row, R.id.tv_nickname));
        assertEquals("ID: " + fan.uid, text(row, R.id.tv_id));

        row.findViewById(R.id.btn_delete).performClick();
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().getFragments().get(0).getFragmentManager().findFragmentByTag("tip") != null);
        Fragment tip = activity.getSupportFragmentManager().getFragments().get(0).getFragmentManager().findFragmentByTag("tip");
        assertEquals(activity.getString(R.string.rec_delete_admin_tip, "观众阿杰"), text(tip.getView(), R.id.dialog_content));
        tip.getView().findViewById(R.id.dialog_positive_btn).performClick();
        TestBackend.waitFor(() -> tabTitle(activity, 0).equals("房管(0)"));
        assertTrue(room.managers.isEmpty());
    }

    @Test
    public void userBannedOnTheSiteShowsAndIsReleased() {
        ban(fan.uid);
        final AdminManagerActivity activity = open();
        assertEquals("禁言(1)", tabTitle(activity, 1));
        View row = row(activity, BannedUserFragment.class, 1);
        assertEquals("观众阿杰", text(row, R.id.tv_nickname));
        assertEquals("ID: " + fan.uid, text(row, R.id.tv_id));
        assertEquals("禁言", text(row, R.id.tv_banned));

        row.findViewById(R.id.btn_release).performClick();
        TestBackend.waitFor(() -> tabTitle(activity, 1).equals("禁言(0)"));
        assertTrue(room.bans.isEmpty());
    }

    @Test
    public void bannedListLoadsTheNextPageAtItsEnd() {
        for (int i = 0; i < 25; i++) {
            server.site().signIn("观众" + i, "pw");
            ban(server.site().user("观众" + i).uid);
        }
        AdminManagerActivity activity = open();
        row(activity, BannedUserFragment.class, 0);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // the action row, the first 20 and the load-more footer
        assertEquals(22, list.getAdapter().getItemCount());

        list.scrollToPosition(21);
        TestBackend.waitFor(() -> {
            list.layout(0, 0, 480, 800);
            return list.getAdapter().getItemCount() == 26;
        });
        assertEquals("观众0", text(row(activity, BannedUserFragment.class, 25), R.id.tv_nickname));
    }

    @Test
    public void emptyNameIsRefused() {
        AdminManagerActivity activity = open();
        activity.findViewById(R.id.btn_add).performClick();
        assertEquals(activity.getString(R.string.rec_hint_input_nick_id), ShadowToast.getTextOfLatestToast());
        assertNull(server.lastRequest("manager/add.htm"));
    }
}
