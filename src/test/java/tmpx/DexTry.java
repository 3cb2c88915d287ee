package tmpx;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import dalvik.system.DexClassLoader;
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DexTry {
    @Test public void t() throws Exception {
        ClassLoader systemCl = ClassLoader.getSystemClassLoader();
        System.out.println("DEXTRY systemCl=" + systemCl + " parent=" + systemCl.getParent());
        try {
            DexClassLoader cl = new DexClassLoader("/tmp/dextest/hello.jar", "/tmp/dextest", null, systemCl.getParent());
            System.out.println("DEXTRY made " + cl);
            Class<?> c = cl.loadClass("x.Hello");
            Object o = c.newInstance();
            System.out.println("DEXTRY " + c.getMethod("resolve", String.class).invoke(o, "x"));
        } catch (Throwable t) { System.out.println("DEXTRY fail"); t.printStackTrace(System.out); }
    }
}
