/*
 * Bundles per-upload settings and normalises them once at construction. Only "x:"-prefixed params
 * with a non-empty value are kept, and a null or empty MIME type falls back to a generic binary
 * type. Null progress or cancellation callbacks are replaced with defaults that log progress or
 * never cancel, so readers of these fields need no null checks.
 */
package com.f.upload;

import android.util.Log;

import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpProgressHandler;

import java.util.HashMap;
import java.util.Map;

final public class UploadOptions {
    /**
     * Holds only entries whose key starts with "x:" and whose value is non-empty; never null,
     * possibly empty.
     */
    final Map<String, String> customVars;
    final String mimeType;
    final boolean secure;
    final UpProgressHandler progressListener;
    final UpCancellationSignal cancelChecker;

    public UploadOptions(Map<String, String> params, String mimeType, boolean secure, UpProgressHandler progress, UpCancellationSignal cancel) {
        this.customVars = filterXVars(params);
        this.mimeType = defaultMimeType(mimeType);
        this.secure = secure;
        // A null progress handler becomes one that logs each percentage at debug level.
        this.progressListener = progress == null ? new UpProgressHandler() {
            @Override
            public void progress(String key, double percent) {
                Log.d("qiniu up progress", "" + percent);
            }
        } : progress;
        // A null cancellation signal becomes one that always answers false, so the upload is never
        // cancelled.
        this.cancelChecker = cancel == null ? new UpCancellationSignal() {
            @Override
            public boolean isCancelled() {
                return false;
            }
        } : cancel;
    }

    /**
     * Builds a new map, e.g. {"x:a"="1", "x:b"="", "y"="2"} yields {"x:a"="1"}; null params yield
     * an empty map.
     */
    private static Map<String, String> filterXVars(Map<String, String> params) {
        Map<String, String> vars = new HashMap<String, String>();
        if (params != null) {
            for (Map.Entry<String, String> p : params.entrySet()) {
                if (p.getKey().startsWith("x:") && p.getValue() != null && !p.getValue().equals("")) {
                    vars.put(p.getKey(), p.getValue());
                }
            }
        }
        return vars;
    }

    /**
     * No custom vars, octet-stream type, non-secure, a logging progress handler and no
     * cancellation.
     */
    static UploadOptions defaults() {
        return new UploadOptions(null, null, false, null, null);
    }

    /**
     * Both null and "" map to "application/octet-stream"; any other value is returned unchanged.
     */
    private static String defaultMimeType(String mimeType) {
        return mimeType == null || mimeType.equals("") ? "application/octet-stream" : mimeType;
    }
}
