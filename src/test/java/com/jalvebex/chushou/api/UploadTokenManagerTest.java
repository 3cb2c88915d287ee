package com.jalvebex.chushou.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.jalvebex.chushou.TestBackend;
import com.qiniu.android.http.ResponseInfo;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTokenManagerTest {
    @Test
    public void uploadArrivesAtTheCloudStore() {
        BackendServer server = TestBackend.start();
        try {
            TestBackend.signIn("anchor", "pw");
            final byte[] bytes = "一张图片".getBytes(StandardCharsets.UTF_8);
            final LinkedList<String> done = new LinkedList<>();
            UploadTask task = new UploadTask.UploadTaskBuilder()
                    .addBytes("jellyfish/timeline/attachment/1/1.jpg", bytes)
                    .setCallback(new UploadTask.UploadCallback() {
                        @Override
                        public void onComplete(UploadTask task, String key, ResponseInfo info, JSONObject response) {
                        }

                        @Override
                        public void onProgress(UploadTask task, String key, double percent) {
                        }

                        @Override
                        public void onFailure(UploadTask task, int errorCode, String errorMsg, LinkedList<String> pendingKeys, LinkedList<String> completedKeys) {
                            throw new AssertionError(errorCode + " " + errorMsg);
                        }

                        @Override
                        public void onFinished(UploadTask task, LinkedList<String> pendingKeys, LinkedList<String> completedKeys) {
                            done.addAll(completedKeys);
                        }
                    }).build();

            UploadTokenManager.getInstance().submit(task);
            TestBackend.waitFor(() -> !done.isEmpty());

            assertEquals("jellyfish/timeline/attachment/1/1.jpg", done.get(0));
            assertArrayEquals(bytes, server.store().get("jellyfish/timeline/attachment/1/1.jpg"));
        } finally {
            server.stop();
        }
    }
}
