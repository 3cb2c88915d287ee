package com.jalvebex.chushou.parser;

import static org.junit.Assert.assertArrayEquals;

import com.jalvebex.chushou.TestBackend;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FuncSoManagerTest {

    @Test
    public void startLoadsTheLibraryAndDownloadsANewerOne() throws Exception {
        // the setting is written before the application exists, so its onCreate reads it
        BackendServer server = TestBackend.start();
        try {
            // the newer part: the same stand-in library with some bytes after it, so it stays loadable
            byte[] lib = Files.readAllBytes(Paths.get("target/native/libcsfun.so"));
            byte[] newer = Arrays.copyOf(lib, lib.length + 64);
            server.setRelease("com.jalvebex.funcso", 2, "2", "", "libcsfun.so", newer);
            // none in place yet: the start copies the one the app ships, then replaces it
            File so = new File(FuncSoManager.soPath);
            so.delete();

            RuntimeEnvironment.getApplication();
            TestBackend.waitFor(() -> so.length() == newer.length);
            assertArrayEquals(newer, Files.readAllBytes(so.toPath()));
        } finally {
            server.stop();
        }
    }
}
