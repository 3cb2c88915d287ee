package com.jalvebex.chushou;

import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The device's one external storage root under Robolectric (registered in
 * robolectric.properties): $EXTERNAL_STORAGE (target/sdcard, set by the build), made if missing,
 * as RecordUtils reads it too. Unlike Robolectric's own temp folder it outlives a test.
 */
@Implements(Environment.class)
public class ShadowExternalStorage extends ShadowEnvironment {
    @Implementation
    protected static File getExternalStorageDirectory() {
        File root = new File(System.getenv("EXTERNAL_STORAGE"));
        root.mkdirs();
        return root;
    }
}
