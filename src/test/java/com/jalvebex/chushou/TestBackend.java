package com.jalvebex.chushou;

import android.os.Environment;

import com.http.async.ResponseData;
import com.http.async.ResponseHandler;
import com.jalvebex.chushou.api.ChuShouApi;
import com.jalvebex.chushou.api.ResponseCallback;
import com.jalvebex.chushou.api.SocialApi;
import com.jalvebex.chushou.util.AppPreferences;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

/**
 * Shared by the tests: starts the backend stand-in on a loopback port, writes the app's server
 * setting (chushoulu.kas in external storage) naming it, and signs a user in as the app does.
 */
public final class TestBackend {
    private TestBackend() {
    }

    /**
     * The port of the first stand-in started; later ones take it again, since the app's upload
     * manager (a singleton) keeps the upload host it was created with.
     */
    private static int port = 0;

    /** The stand-in on 127.0.0.1:&lt;free port&gt;, with ChuShouApi.loadServerConfig() pointed at it. */
    public static BackendServer start() {
        BackendServer server = BackendServer.start(port);
        port = server.port();
        writeServerSetting("127.0.0.1:" + server.port() + "\n");
        ChuShouApi.loadServerConfig();
        return server;
    }

    /** Stops server and answers every request on its port with body, as a server that sends only that. */
    public static HttpServer answerAllWith(BackendServer server, String body) throws IOException {
        server.stop();
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        bare.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        bare.start();
        return bare;
    }

    public static void writeServerSetting(String content) {
        File kas = new File(Environment.getExternalStorageDirectory(), "chushoulu.kas");
        kas.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(kas)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signs account in through ChuShouApi.login and keeps the answer with AppPreferences.saveUserInfo
     * (after clearing what an earlier sign-in left, as the app's logout does).
     */
    public static void signIn(final String account, final String password) {
        AppPreferences.getInstance().clearAll();
        final boolean[] done = {false};
        ChuShouApi.getInstance().fetchTimestamp(new ChuShouApi.TimestampCallback() {
            @Override
            public void onTimestamp(String ts) {
                ChuShouApi.getInstance().login(account, password, null, ts, new ResponseHandler() {
                    @Override
                    public void onSuccess(ResponseData data) {
                        try {
                            AppPreferences.getInstance().saveUserInfo(new JSONObject(data.getText()).getJSONObject("data"));
                        } catch (Exception e) {
                            throw new IllegalStateException(data.getText(), e);
                        }
                        done[0] = true;
                    }

                    @Override
                    public void onFailure(ResponseData data) {
                        throw new IllegalStateException("sign-in failed: " + data.getText());
                    }
                });
            }
        });
        waitFor(() -> done[0]);
    }

    /** Posts text to the signed-in user's space through SocialApi.addTimelineHappen and waits for the answer. */
    public static void post(String text) {
        final Object[] posted = {null};
        SocialApi.getInstance().addTimelineHappen(text, null, null, new ResponseCallback() {
            @Override
            public void onSuccess(Object o) {
                posted[0] = o;
            }

            @Override
            public void onFailure(int code, String msg) {
                posted[0] = msg;
            }
        });
        waitFor(() -> posted[0] != null);
    }

    /** Runs the main looper (callbacks of requests) until done holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
