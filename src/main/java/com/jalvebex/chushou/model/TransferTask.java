package com.jalvebex.chushou.model;

/**
 * One QoS report of the live push (ChuShouApi.reportQos).
 */
public class TransferTask {
    public String osVersion;
    public String appVersion;
    public String pushIp;
    public String model;
    public long blockVideo;
    public long speed;
    public long bitrate;
    public long blockAudio;
    /**
     * failType starts at 1, not 0; counters start at zero.
     */
    public int failType = 1;
}
