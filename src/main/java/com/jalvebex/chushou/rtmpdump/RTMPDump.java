/*
 * Java front end to a native RTMP sender. The static block loads the native library, and each
 * public method calls one native function while tracking connection state in mStatus. Callers go
 * Init, then Connect, then SendAVHeader and SendAVData, then DisConnect. Data reaches native code
 * only while the status is S_CONNECTED. A non-zero native result moves the status to S_NETERROR
 * and broadcasts the error code, so later sends are skipped.
 */
package com.jalvebex.chushou.rtmpdump;

import android.content.Context;
import android.content.Intent;

/*RTMP sending control*/
public class RTMPDump {
    static
    {
        // Runs once, when the class is first used; if the library cannot be loaded, class
        // initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("RtrmDump");
    }

    public static final int AUDIO_DATA = 1; /*audio data*/
    public static final int VIDEO_DATA = 0; /*video data*/

    /*RTMP network status*/
    public enum Status {
        S_UNINIT,      /*uninit status*/
        S_INITED,      /*after init librtmp*/
        S_CONNECTED,   /*after connected RTMP server*/
        S_NETERROR,    /*after there has some error*/
        S_DISCONNECT,  /*after disconnect RTMP server*/
    }
    /**
     * Changed only by Init, Connect, the two send methods and DisConnect; a failed Connect leaves
     * the previous status in place.
     */
    public Status mStatus = Status.S_UNINIT;

    Context mContext;
    public RTMPDump(Context context) {
        mContext = context;
    }

    private native void initRTMP();
    private native boolean connectServer(String url);
    private native void disconnect();
    private native int sendData(byte[] data, int offset, int length, long timestamp);
    private native long[] nativeGetSendFeedback();
    private native int sendHeader(byte[] data, int offset, int length);

    /*call this first*/
    public void Init() {
        initRTMP();
        mStatus = Status.S_INITED;
    }

    /*rtmp connection*/
    public boolean Connect(String url) {
        boolean retval = connectServer(url);
        if (retval) {
            mStatus = Status.S_CONNECTED;
        }

        return retval;
    }

    /**
     * When the status is not S_CONNECTED, nothing is sent and retval stays 0, so the result is
     * true; false means only that the native call returned non-zero.
     */
    public boolean SendAVHeader(byte[] data, int offset, int length) {
        int retval = 0;
        if (mStatus == Status.S_CONNECTED) {
            retval = sendHeader(data, offset, length);
            if (retval != 0) {
                mStatus = Status.S_NETERROR;
                notifyFailed(retval);
            }
        }
        return retval == 0;
    }

    /**
     * Uses the same status rule as SendAVHeader; the timestamp is passed to native code unchanged.
     */
    public boolean SendAVData(byte[] data, int offset, int length, long timestamp) {
        int retval = 0;
        if (mStatus == Status.S_CONNECTED) {
            retval = sendData(data, offset, length, timestamp);
            if (retval != 0) {
                mStatus = Status.S_NETERROR;
                notifyFailed(retval);
            }
        }
        return retval == 0;
    }

    public void DisConnect() {
        disconnect();
        mStatus = Status.S_DISCONNECT;
    }

    /**
     * Broadcasts action rtmp_sendpack_failed with the native error code as an int extra, through
     * the Context given to the constructor.
     */
    private void notifyFailed(int error) {
        Intent intent = new Intent("rtmp_sendpack_failed");
        intent.putExtra("rtmp_sendpack_failed_code", error);
        mContext.sendBroadcast(intent);
    }

    public long[] getSendFeedback() {
        return nativeGetSendFeedback();
    }

}
