package com.jalvebex.chushou.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvebex.chushou.TestBackend;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.screenrecord.ScreenRecorderService;
import com.jalvebex.chushou.util.AppPreferences;
import com.jalvebex.chushou.util.Logger;
import com.jalvebex.chushou.util.MediaProjectionHolder;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import backend.BackendServer;
import backend.Site;

@RunWith(RobolectricTestRunner.class)
public class OnlineLiveTest {
    private BackendServer server;
    private Site.Room room;
    private ServiceController<ScreenRecorderService> live;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        // the logs of earlier tests go, so the push's own log is the one uploaded
        File[] logs = new File(Logger.logDir).listFiles();
        for (int i = 0; logs != null && i < logs.length; i++) {
            logs[i].delete();
        }
        new File(Logger.logDir).mkdirs();
        server = TestBackend.start();
        TestBackend.signIn("anchor", "pw");
        room = server.site().room(AppPreferences.getInstance().getRoomId());
    }

    @After
    public void tearDown() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).destroy();
        }
        if (live != null) {
            live.destroy();
        }
        MediaProjectionHolder.getInstance().stopProjection();
        server.stop();
    }

    /**
     * What the system hands back when the user allows the capture: the projection's binder, here
     * one that grants everything it is asked.
     */
    private static Intent captureAllowed() {
        final Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    return method.getName().equals("asBinder") ? binder : type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                });
        binder.attachInterface(projection, IMediaProjection.class.getName());
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** The setting screen with title and tag typed, after a tap on "go live" and the user's consent. */
    private OnlineLiveSettingActivity tapGoLive(String title, String tag) {
        OnlineLiveSettingActivity setting = open(OnlineLiveSettingActivity.class, null);
        ((EditText) setting.findViewById(R.id.live_title_edit)).setText(title);
        if (tag != null) {
            ((TextView) setting.findViewById(R.id.live_tag_tv)).setText(tag);
        }
        setting.findViewById(R.id.online_live_control_btn).performClick();
        Intent consent = shadowOf(setting).getNextStartedActivityForResult().intent;
        shadowOf(setting).receiveResult(consent, Activity.RESULT_OK, captureAllowed());
        return setting;
    }

    private static boolean sent(String action) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** Waits until the app has started this screen; its intent. */
    private static Intent started(Class<? extends Activity> screen) {
        final Intent[] found = {null};
        TestBackend.waitFor(() -> {
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (screen.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Runs the service the setting screen started, until it reports the live start. */
    private void goLive() {
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ScreenRecorderService.class.getName(), service.getComponent().getClassName());
        live = Robolectric.buildService(ScreenRecorderService.class, service).create().startCommand(0, 1);
        TestBackend.waitFor(() -> sent("online_live_start"));
    }

    @Test
    public void goingLiveGetsThePushUrlGoesOnlineAndBroadcastsTheStart() {
        tapGoLive("周末开黑", "王者荣耀");
        goLive();

        assertNotNull(server.lastRequest("live-room/get-push-url.htm"));
        Map<String, String> online = server.lastRequest("live-room/online.htm");
        assertEquals("王者荣耀", online.get("gameName"));
        assertEquals("周末开黑", online.get("roomName"));
        assertEquals(String.valueOf(room.id), online.get("roomId"));
        // the setting screen hands over to the live screen
        started(FullScreenChatActivity.class);
    }

    @Test
    public void goingLiveWithoutAGameTagShowsItsPrompt() {
        OnlineLiveSettingActivity setting = tapGoLive("周末开黑", null);

        assertEquals(setting.getString(R.string.input_invalid_tag_title), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void stopGoesOfflineAndOpensTheEndPage() {
        tapGoLive("周末开黑", "王者荣耀");
        goLive();
        FullScreenChatActivity chat = openLiveScreen();

        chat.findViewById(R.id.stop_live).performClick();
        TestBackend.waitFor(() -> !room.live);
        OnlineLiveEndActivity page = open(OnlineLiveEndActivity.class, started(OnlineLiveEndActivity.class));
        assertEquals("file:///android_asset/share.html", shadowOf((WebView) page.findViewById(R.id.share_web_view)).getLastLoadedUrl());
        // the setting screen sends the push's log to the cloud store under the room's key
        String prefix = "jellyfish/rec/log/" + room.id + "/log_";
        TestBackend.waitFor(() -> server.store().objects().keySet().stream().anyMatch(k -> k.startsWith(prefix)));
    }

    /** The live screen, on a phone with a home screen (which it looks up). */
    private FullScreenChatActivity openLiveScreen() {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.android.launcher";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        return open(FullScreenChatActivity.class, null);
    }

    private static boolean floatingIconShown() {
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (window.findViewById(R.id.floating_icon) != null) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void leavingTheLiveScreenShowsTheFloatingWindow() {
        live = Robolectric.buildService(ScreenRecorderService.class).create();
        openLiveScreen();
        ActivityController<?> chat = screens.get(0);

        chat.pause().stop();
        TestBackend.waitFor(OnlineLiveTest::floatingIconShown);
        chat.start().resume();
        TestBackend.waitFor(() -> !floatingIconShown());
    }

    /** The room's first QoS report of this type, read under the stand-in's lock. */
    private Map<String, String> qosReport(String type) {
        synchronized (server) {
            for (Map<String, String> report : room.qos) {
                if (type.equals(report.get("type"))) {
                    return report;
                }
            }
            return null;
        }
    }

    @Test
    public void aSendFailureIsReportedWithItsType() {
        tapGoLive("周末开黑", "王者荣耀");
        goLive();

        Intent failed = new Intent("rtmp_sendpack_failed").putExtra("rtmp_sendpack_failed_code", 110);
        RuntimeEnvironment.getApplication().sendBroadcast(failed);
        TestBackend.waitFor(() -> qosReport("4") != null);
        Map<String, String> report = qosReport("4");
        assertEquals(android.os.Build.VERSION.RELEASE, report.get("_osVersion"));
        assertEquals("127.0.0.1", report.get("pushIP"));
    }
}
