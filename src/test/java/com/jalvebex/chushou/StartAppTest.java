package com.jalvebex.chushou;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvebex.chushou.ui.LoginActitity;
import com.jalvebex.chushou.ui.SplashActivity;
import com.jalvebex.chushou.util.AppPreferences;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

/**
 * The start: the backend stand-in on a loopback port, the server setting naming it, then the app
 * (ChuShouRecApp, created from the manifest) and its launcher SplashActivity, run until the
 * screens stop changing. Prints the screen that shows and draws it to target/start.png.
 * Run alone: mvn -B test -Dtest=StartAppTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartAppTest {

    @Test
    public void firstStartShowsSignIn() throws Exception {
        // the setting is written before the application exists, so its onCreate reads it
        BackendServer server = TestBackend.start();
        System.out.println("START backend: 127.0.0.1:" + server.port() + ", app: "
                + RuntimeEnvironment.getApplication().getClass().getName());
        // a first start: no user saved (the preferences outlive a test run in the same JVM)
        AppPreferences.getInstance().clearAll();
        try {
            Activity shown = runCourse(Robolectric.buildActivity(SplashActivity.class).setup().get());
            System.out.println("START screen: " + shown.getClass().getName());
            printTexts(shown.getWindow().getDecorView());
            View v = shown.getWindow().getDecorView();
            Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            try (FileOutputStream o = new FileOutputStream("target/start.png")) {
                b.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
            System.out.println("START picture: target/start.png");
            assertEquals(LoginActitity.class, shown.getClass());
        } finally {
            server.stop();
        }
    }

    /**
     * Runs the main looper (and the requests' replies) and builds each activity started, until 5 s
     * pass without one. The app times its waits by the wall clock, so this waits in real time.
     */
    static Activity runCourse(Activity current) throws Exception {
        long lastChange = System.currentTimeMillis();
        while (System.currentTimeMillis() - lastChange < 5000 || current.isFinishing()) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                current = Robolectric.buildActivity(type, next).setup().get();
                lastChange = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - lastChange > 60000) {
                throw new AssertionError("no screen left open");
            }
        }
        return current;
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            if (t.getText().length() > 0) {
                System.out.println("  " + t.getText());
            } else if (t.getHint() != null) {
                System.out.println("  [" + t.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
