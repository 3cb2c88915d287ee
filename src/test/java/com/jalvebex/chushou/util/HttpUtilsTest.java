package com.jalvebex.chushou.util;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;

public class HttpUtilsTest {
    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }

    @Test
    public void signsTheParametersSortedByName() throws Exception {
        // case-insensitive order: A, b, token; the key comes first
        String expected = md5("SIGN_KEY_PLACEHOLDER&A=1&b=2&token=t");
        assertEquals(expected, HttpUtils.sign("token=t&b=2&A=1"));
        assertEquals(expected, HttpUtils.sign("A=1&token=t&b=2"));
    }
}
