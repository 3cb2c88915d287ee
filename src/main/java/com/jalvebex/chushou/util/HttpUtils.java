/*
 * Builds a request signature from a query string and runs plain HTTP GETs. sign parses "k=v"
 * pairs, orders them by key ignoring case, adds a fixed key prefix and hashes the result with
 * Md5Digest.md5Of. execGet performs one GET with fixed timeouts and hands back the raw response.
 */
package com.jalvebex.chushou.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class HttpUtils {

    public static String sign(String queryStr) {
        if (queryStr == null) {
            return null;
        }
        String signed = null;
        try {
            String[] params = queryStr.split("&");
            HashMap<String, String> paramPairs = new HashMap<>();
            for (String param : params) {
                // Splitting on "=" uses only the first two pieces, so "a=b=c" stores a→b. A param
                // with no "=" stores null, which StringBuffer later appends as "null". A repeated
                // key keeps its last value.
                String[] pair = param.split("=");
                if (pair.length > 0) {
                    if (pair.length > 1) {
                        paramPairs.put(pair[0], pair[1]);
                    } else {
                        paramPairs.put(pair[0], null);
                    }
                }
            }

            // parameters sorted by key, case-insensitively, then signed with the key prefix
            StringBuffer toSignStr = new StringBuffer();
            List<String> storedKeys = new ArrayList<String>(paramPairs.keySet());
            // Example: "b=2&A=1" sorts to A, b and becomes "A=1&b=2" before the prefix is added.
            Collections.sort(storedKeys, String.CASE_INSENSITIVE_ORDER);
            for (String storedKey : storedKeys) {
                toSignStr.append("&").append(storedKey).append("=").append(paramPairs.get(storedKey));
            }

            // substring(1) drops the leading "&" that the loop writes before every pair.
            String toSign = "SIGN_KEY_PLACEHOLDER" + "&" + toSignStr.toString().substring(1);

            signed = Md5Digest.md5Of(toSign);
            if (paramPairs != null) {
                paramPairs.clear();
            }
            if (storedKeys != null) {
                storedKeys.clear();
            }

        } catch (Exception e) {
            // Any exception leaves signed null, which is what the caller gets.
            e.printStackTrace();
        }

        return signed;
    }

    public static HttpResponse execGet(String url) {
        HttpClient httpClient = new DefaultHttpClient();
        // Connect and read timeouts are both 10000 ms.
        httpClient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 10000);
        httpClient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 10000);
        HttpGet getRequest = null;
        HttpResponse httpresponse = null;
        try {
            getRequest = new HttpGet(url);
            httpresponse = httpClient.execute(getRequest);
        } catch (Exception e) {
            Logger.error("HttpManage", "Update HttpManager Request Exception");
        }
        // Null when the request could not be built or executed; a response with an error status is
        // still returned as is.
        return httpresponse;
    }
}
