package com.jalvebex.chushou.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {
    @Test
    public void formatsTimes() {
        assertEquals("01:02:05", CommonUtils.formatDuration(3725));
        assertEquals("02:05", CommonUtils.formatDuration(125));
        assertEquals("[-01:05]", CommonUtils.formatTimestamp(-65000, true));
        long now = System.currentTimeMillis();
        assertEquals("刚刚", CommonUtils.formatTimeAgo(now - 5000));
        assertEquals("30秒前", CommonUtils.formatTimeAgo(now - 30000));
        assertEquals("2分钟前", CommonUtils.formatTimeAgo(now - 150000));
        assertEquals("3小时前", CommonUtils.formatTimeAgo(now - 3 * 3600000 - 1000));
    }

    @Test
    public void formatsSizesAndCounts() {
        assertEquals("1.5M", CommonUtils.formatFileSize(1572864));
        assertEquals("10M", CommonUtils.formatFileSize(11219763));
        assertEquals("0.0M", CommonUtils.formatFileSize(100)); // not "9.5M" from 9.5E-5
        assertEquals("2.0G", CommonUtils.formatFileSize(2048L * 1024 * 1024));
        assertEquals("1.2万", CommonUtils.formatCountDefault("12345"));
        assertEquals("999", CommonUtils.formatCountDefault("999"));
    }
}
