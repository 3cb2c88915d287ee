package com.jalvebex.chushou.util;

/**
 * Push statistics shared by the recorder threads, the native recorder callbacks and the QoS
 * reports. The fields are written from several threads, hence volatile.
 */
public class RecordStats {
    private static RecordStats instance = new RecordStats();

    /**
     * Cumulative send counter and blocked count, as the native recorder reports them on KitKat.
     */
    public volatile long sendCount = 0;
    public volatile long blockCount = 0;
    /**
     * Packets waiting to be sent, audio and video.
     */
    public volatile long blockAudio = 0;
    public volatile long blockVideo = 0;
    public volatile long videoPacketCount = 0;
    public volatile long audioPacketCount = 0;
    public volatile long droppedCount = 0;
    public volatile long avSpeed = 0;
    public volatile long encodedFrames = 0;
    public volatile long audioSource = 0;
    public volatile long videoSource = 0;

    private RecordStats() {
    }

    public static RecordStats getInstance() {
        return instance;
    }

    public void reset() {
        sendCount = 0;
        blockCount = 0;
        blockAudio = 0;
        blockVideo = 0;
        videoPacketCount = 0;
        audioPacketCount = 0;
        droppedCount = 0;
        avSpeed = 0;
        encodedFrames = 0;
        audioSource = 0;
        videoSource = 0;
    }

    /**
     * Called each time the video queue is cut back to its last keyframe.
     */
    public void onFramesDropped() {
        droppedCount++;
    }
}
