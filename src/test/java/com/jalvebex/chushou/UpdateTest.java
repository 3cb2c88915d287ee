package com.jalvebex.chushou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.ui.UpdateTipActivity;
import com.jalvebex.chushou.util.StoragePaths;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String APP = "com.jalvebex.chushou.lu";
    private BackendServer server;
    private Application app;

    @Before
    public void setUp() {
        server = TestBackend.start();
        app = RuntimeEnvironment.getApplication();
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void setNetwork(int type) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Starts the update check as the home screen does (installed version code 1). */
    private ServiceController<UpdateService> check() {
        shadowOf(app).clearNextStartedActivities();
        return Robolectric.buildService(UpdateService.class, new Intent(app, UpdateService.class)).create().startCommand(0, 1);
    }

    @Test
    public void newerVersionOpensTheTipAndItsDownloadIsSavedAndOpened() throws Exception {
        byte[] apk = new byte[50000];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) i;
        }
        server.setRelease(APP, 2, "1.1", "修复了直播断流", "chushoulu-1.1.apk", apk);
        File saved = new File(StoragePaths.rootDir, "chushoulu2.apk");
        saved.delete();
        ServiceController<UpdateService> service = check();

        TestBackend.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent tipIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateTipActivity.class.getName(), tipIntent.getComponent().getClassName());
        UpdateTipActivity tip = Robolectric.buildActivity(UpdateTipActivity.class, tipIntent).setup().get();
        assertEquals("修复了直播断流", ((TextView) tip.findViewById(R.id.message)).getText().toString());
        TextView download = (TextView) tip.findViewById(R.id.download);
        assertEquals(tip.getString(R.string.update_download), download.getText().toString());

        download.performClick();
        Intent command = shadowOf(tip).getNextStartedService();
        assertEquals(3, command.getIntExtra("data", 0));
        service.withIntent(command).startCommand(0, 2);

        TestBackend.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(saved.getPath(), install.getData().getPath());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // once saved, the tip offers to install it
        tip = Robolectric.buildActivity(UpdateTipActivity.class, tipIntent).setup().get();
        assertEquals(tip.getString(R.string.update_install), ((TextView) tip.findViewById(R.id.download)).getText().toString());
    }

    @Test
    public void noNewerVersionOrNoWifiOpensNothing() {
        server.setRelease(APP, 1, "1.0", "当前版本", "chushoulu-1.0.apk", new byte[10]);
        check();
        TestBackend.waitFor(() -> server.lastRequest("osm-common/osmcommon") != null);
        long end = System.currentTimeMillis() + 500;
        TestBackend.waitFor(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(app).peekNextStartedActivity());

        server.stop();
        server = TestBackend.start();
        server.setRelease(APP, 2, "1.1", "新版本", "chushoulu-1.1.apk", new byte[10]);
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        check();
        assertNull(server.lastRequest("osm-common/osmcommon"));
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void installFromTheTipOnARestartedServiceStopsIt() {
        // restarted by the system, the service holds no update record when the tip's install comes
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class,
                new Intent(app, UpdateService.class).putExtra("data", 1)).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
