package com.jalvebex.chushou.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.jalvebex.chushou.TestBackend;
import com.jalvebex.chushou.event.BusProvider;
import com.jalvebex.chushou.event.UserLogicEventProcess;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.util.AppPreferences;

import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.Site;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private BackendServer server;
    private final UserLogicEventProcess process = new UserLogicEventProcess();

    @Before
    public void setUp() {
        server = TestBackend.start();
        TestBackend.signIn("anchor", "pw");
        // as the home screen does while it is open
        BusProvider.getInstance().getMainBus().register(process);
        ShadowAlertDialog.reset();
    }

    @After
    public void tearDown() {
        BusProvider.getInstance().getMainBus().unregister(process);
        server.stop();
    }

    /** The floating window's share: DeskTopActivity relays it, the sheet shows; returns the sheet. */
    private AlertDialog shareFromFloatingWindow(String roomId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeskTopActivity.class)
                .putExtra("share_event_type", "1")
                .putExtra("share_event_extra", "")
                .putExtra("share_event_target_type", roomId);
        Robolectric.buildActivity(DeskTopActivity.class, intent).setup();
        TestBackend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks the sheet's "copy link" entry and returns what it put on the clipboard. */
    private String copyLink(AlertDialog sheet) {
        CharSequence[] items = shadowOf(sheet).getItems();
        String copy = RuntimeEnvironment.getApplication().getString(R.string.copy);
        shadowOf(sheet).clickOnItem(Arrays.asList(items).indexOf(copy));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.copy_success), ShadowToast.getTextOfLatestToast());
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getText().toString();
    }

    @Test
    public void shareShowsTheRoomsShareInfoAndCopiesItsLink() {
        long roomId = AppPreferences.getInstance().getRoomId();
        Site.Room room = server.site().room(roomId);
        AlertDialog sheet = shareFromFloatingWindow(String.valueOf(roomId));

        Map<String, String> asked = server.lastRequest("share/info.htm");
        assertEquals("1", asked.get("type"));
        assertEquals(String.valueOf(roomId), asked.get("targetKey"));
        assertEquals(room.name, shadowOf(sheet).getTitle().toString());
        assertEquals(Arrays.asList("SinaWeibo", "QQ", "QZone", "Wechat", "WechatMoments", "复制链接"),
                Arrays.asList(shadowOf(sheet).getItems()));
        assertEquals("http://127.0.0.1:" + server.port() + "/room/" + roomId, copyLink(sheet));
    }

    @Test
    public void shareInfoRefusedFallsBackToTheLocalTextAndTheRoomLink() {
        AlertDialog sheet = shareFromFloatingWindow("999999");

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_ssdk_share_title), shadowOf(sheet).getTitle().toString());
        // the room's share link kept at sign-in
        long roomId = AppPreferences.getInstance().getRoomId();
        assertEquals("http://127.0.0.1:" + server.port() + "/room/" + roomId, copyLink(sheet));
    }
}
