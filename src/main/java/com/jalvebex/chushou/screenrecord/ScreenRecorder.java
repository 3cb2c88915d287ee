/*
 * Records the screen and microphone into H.264 video and AAC audio on one worker thread. When the
 * static recordToFile is set, both tracks go to an MP4 through MediaMuxer; otherwise they are
 * pushed over RTMP by two sender threads fed from packet queues, with an optional side MP4 opened
 * by startMuxer. create sizes an instance from the display and the static bitrate, and start()
 * runs run(): it sets up both encoders, hands the video encoder's input surface to a
 * ScreenCapturer, starts the AudioRecord, then loops over audio input, audio output, snapshot
 * overlay and video output until stopRecording sets the stop flag. Leaving the loop, by stop or by
 * an exception, disconnects RTMP in streaming mode and calls release.
 */
package com.jalvebex.chushou.screenrecord;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.util.FloatDialog;
import com.jalvebex.chushou.util.Logger;
import com.jalvebex.chushou.util.RecordStats;
import com.jalvebex.chushou.util.RecordUtils;
import com.jalvebex.chushou.lu.ChuShouRecApp;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.rtmpdump.RTMPDump;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <pre>
 *********************************************************************
 * 从MediaProjection截屏并编码视频到MP4文件
 *********************************************************************
 *
 */
public class ScreenRecorder extends Thread
{
    /**
     * Read by create to choose the base video size (1000000, 2000000 and 500000 map to 480, 720
     * and 360). Any other value leaves the base size at 0. setupVideoEncoder also reads this
     * static for KEY_BIT_RATE.
     */
    public static int bitrate = 500000;
	/**
	 * 录制帧率
	 */
	private final static int FRAME_RATE = 24;
    /**
     * Passed unchanged as the first argument of the ScreenCapturer constructor in run.
     */
    final int mode = 2;
    /**
     * Read by the constructor: 1 swaps the given width and height. Any value other than 0 or 1
     * leaves both dimensions at 0.
     */
    public static int orientation = 0;//0:竖向;1:横向

    /**
     * Evaluated once, at class load. create only takes its parent directory and builds a fresh
     * timestamped name for each instance.
     */
    private final static File outputFile =
            new File(Environment.getExternalStorageDirectory(),
                    "record_" + System.currentTimeMillis() + ".mp4");


    /**
     * 视频宽度
     */
    private static int lowWidth = 480;
    private static int lowHeight = 360;
    /**
     * Threshold on the bytes still waiting in videoQueue; above it VideoThread trims the queue
     * back to its last key frame.
     */
    private static int maxBufferBytes = 10 * 1024 * 1024;//10MB缓存
    /**
     * Gates writes to the side muxer in streaming mode, so a local file starts on a key frame.
     * stopMuxer clears it, so the next side recording waits for a new key frame.
     */
    private boolean keyframeSeen = false;
    //加入本地录制开关，默认关，本地录制用到的参数
    public static boolean recordToFile = false;
    /**
     * True while a side MP4 is being written during streaming. Set by startMuxer and cleared by
     * stopMuxer. drainAudioOutput and drainVideoOutput check it on the recording thread.
     */
    private boolean muxing = false;
    private MediaProjection mediaProjection = null;//录制屏幕视频的参数;
    private ScreenCapturer.VirtualDisplayCallback listener = null;
    private MediaMuxer muxer = null;//合混器
    private MediaCodec videoEncoder = null;//视频编码器
    private int width = 0;//视频的宽度
    private int height = 0;//视频的高度
    private String filePath = null;//视频生成的路径
    private int videoBitrate = 0;//录制的质量
    /**
     * Polled by the main loop and by both RTMP sender threads. One set ends all three loops at
     * their next check.
     */
    private AtomicBoolean stopRequested = new AtomicBoolean(false);
    private boolean audioFailed = false;
    private boolean videoFailed = false;
    private Surface inputSurface = null;
    private int dpi = 0;
    /**
     * Timeout in microseconds for every dequeueInputBuffer and dequeueOutputBuffer call, so each
     * call blocks at most 5 ms.
     */
    private int timeoutUs = 5000;//超时设置
    /**
     * writeSample writes only while this is true. In file mode it becomes true once the tracks are
     * added and the muxer is started; in side recording, once startMuxer succeeds.
     */
    private boolean muxerStarted = false;
    private int videoTrackIndex = -1;
    private int audioTrackIndex = -1;
    private AudioRecord audioRecord = null;
    private MediaCodec audioEncoder = null;
    /**
     * File-mode count of tracks added to the muxer. The muxer starts when it reaches 2, or earlier
     * from the video side when audio is not recording.
     */
    private int trackCount = 0;
    private Object syncLock = new Object();
    private Thread audioThread = null;
    private Thread videoThread = null;
    long lastVideoTsMs = -1;
    long lastAudioTsMs = -1;
    /**
     * Shared millisecond origin for both packet queues. The first enqueued audio or video packet
     * sets it, and run resets it to -1 before each streaming session.
     */
    volatile long baseTsMs = -1;
    /**
     * Presentation time in nanoseconds handed to screenCapture.renderFrame. Each dequeued video
     * output buffer updates it to its presentationTimeUs times 1000.
     */
    private long lastPtsNs = 0;//时间戳
    private MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
    private MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
    private volatile WeakReference<Bitmap> previewRef = null;
    private RTMPDump rtmpDump = null;
    /**
     * Serialises every rtmpDump call: headers and DisConnect come from the recording thread, data
     * from the two sender threads.
     */
    private final Object rtmpLock = new Object();
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the recorder. run
     * posts codes 34, 51 and 68 here so the dialogs are shown on that thread, not on the recording
     * thread.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // 34 comes from initAudioRecord, 68 from a failed startRecording in run, and 51,
            // delayed by 500 ms, from run's catch when both audio and video have failed.
            switch(msg.what)
            {
                case 34: // 音频初始化失败
                    FloatDialog.show(ChuShouRecApp.instance, ChuShouRecApp.instance.getString(R.string.audio_record_initial_error));
                    break;
                case 51: // 音频服务异常
                    FloatDialog.show(ChuShouRecApp.instance, ChuShouRecApp.instance.getString(R.string.audio_record_server_error));
                    break;
                case 68: // 音频启动失败
                    FloatDialog.show(ChuShouRecApp.instance, ChuShouRecApp.instance.getString(R.string.audio_record_start_error));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 录制音频
     **/
    private int audioBufferSize = 0;
    /**
     * Created in run after the encoders exist, and stopped and cleared first in release. Methods
     * called from other threads skip their work while it is null.
     */
    private ScreenCapturer screenCapture = null;
    // 私密模式快照
    private volatile WeakReference<Bitmap> snapshotRef = null;
    /**
     * Strong reference kept next to snapshotRef, so the weak reference stays set until
     * recycleSnapshot clears both.
     */
    private Bitmap snapshot = null;
    private final Object bitmapLock = new Object();
    /**
     * Set by setSnapshot and consumed by the main loop, which applies the overlay once and clears
     * the flag, both under bitmapLock.
     */
    private boolean snapshotPending = false;
    // 背景图片
    private Bitmap background = null;

    /**
     * Dimensions are stored as given when orientation is 0 and swapped when it is 1. Example: a
     * 640x368 request becomes width 368, height 640 in landscape mode.
     */
    public ScreenRecorder(int width, int height, int videoBitrate,
                          int dpi, MediaProjection mediaProjection, ScreenCapturer.VirtualDisplayCallback listener,String filePath) {
        super();
        if (orientation == 0)
        {
            this.width = width;
            this.height = height;
        }
        else if (orientation == 1)
        {
            this.width = height;
            this.height = width;
        }
        this.videoBitrate = videoBitrate;
        this.dpi = dpi;
        this.mediaProjection = mediaProjection;
        this.listener = listener;
        this.filePath = filePath;
    }


    /**
     * This reads the static bitrate and orientation at call time. Every instance gets its own
     * timestamped output path unless setFilePath changes it.
     */
    public static ScreenRecorder create(MediaProjection mediaProjection,ScreenCapturer.VirtualDisplayCallback listener,RTMPDump dump)
    {
        WindowManager wm = (WindowManager) ChuShouRecApp.instance
                .getSystemService(Context.WINDOW_SERVICE);
        Point fullSizePoint = new Point();
        wm.getDefaultDisplay().getRealSize(fullSizePoint);
        int fullHeight = fullSizePoint.y;
        int fullWidth = fullSizePoint.x;
        // Ratio of real display height to width. Example: a 1080x1920 portrait screen gives about
        // 1.78.
        float aspect = (float) fullHeight / fullWidth;

        int baseSize = 0;
        if(bitrate == 1000000)
        {
            baseSize = 480;
        }
        else if(bitrate == 2000000)
        {
            baseSize = 720;
        }
        else if(bitrate == 500000)
        {
            baseSize = 360;
        }

        // 必须 16 对齐
        int newVideoWidth = ((int)(aspect * baseSize) + 15) / 16 * 16;
        int newVideoHeight = (baseSize + 15) / 16 * 16;

        Log.d("ScreenRecorder"," display width = " + newVideoWidth + " height = " + newVideoHeight + " x " + fullWidth);
        File recordFile = new File(outputFile.getParentFile(), "record_" + System.currentTimeMillis() + ".mp4");
        // Passes 1 as dpi and the static bitrate as the stored bitrate.
        ScreenRecorder mediaRecord = new ScreenRecorder(newVideoWidth,newVideoHeight,bitrate,1,mediaProjection,listener,recordFile.getAbsolutePath());
        // Set directly after construction, before start(), so the sender threads and header sends
        // see it.
        mediaRecord.rtmpDump = dump;
        return mediaRecord;
    }

    public int getWidth()
    {
        return width;
    }
    public int getHeight()
    {
        return height;
    }
    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }


    /**
     * Starts a side MP4 at the given path while streaming. The audio track is added first, then
     * the video track, and both formats must already have been stored by the encoders'
     * format-changed events. On any failure the half-built muxer is released and muxing goes back
     * to false, so a later call can try again.
     */
    public void startMuxer(final String url)
    {
        if (!muxing)
        {
            muxing = true;
            if (muxer == null) {
                try {
                    muxer = new MediaMuxer(url, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    audioTrackIndex = muxer.addTrack(audioFormat);
                    videoTrackIndex = muxer.addTrack(videoFormat);
                    muxer.start();
                    // writeSample checks this flag, so samples are written only after muxer.start
                    // has returned.
                    muxerStarted = true;
                    CommonUtils.showToast("本地录制启动成功！");
                } catch (Exception e) {
                    if (muxer != null) {
                        muxer.release();
                        muxer = null;
                    }
                    muxing = false;
                    CommonUtils.showToast("启动异常");
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Stops the side recording, holding the muxer object's lock. writeSample holds the same lock
     * while writing, so no sample write is in flight during stop and release.
     */
    public void stopMuxer()
    {
        if (muxing)
        {
            muxing = false;

            if (muxer != null) {
                synchronized (muxer) {
                    try {
                        muxer.stop();
                        muxer.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                        CommonUtils.showToast("停止失败");
                    }
                    // Cleared inside the lock, so a writeSample waiting on this muxer sees the
                    // reference changed and skips its write.
                    muxer = null;
                    muxing = false;
                    muxerStarted = false;
                    // 下次本地录制需重新等待关键帧
                    keyframeSeen = false;

                    CommonUtils.showToast("本地录制停止成功！");
                }
            }
        }
    }

    /**
     * In privacy mode only a toast is shown. Otherwise the counter text is drawn through the
     * capturer at the recorder's current size, and nothing happens before run has created the
     * capturer.
     */
    public void captureScreen(String counter)
    {
        if (isPrivacyMode())
        {
            CommonUtils.showToast(ChuShouRecApp.getContext().
                            getString(R.string.privacy_mode_can_not_screen_cap));
        }
        else
        {
            if (screenCapture != null)
            {
                screenCapture.drawText(counter, getWidth(), getHeight());
            }
        }
    }


    /**
     * 终止录屏
     */
    public final void stopRecording() {
        // Only sets flags. The recording thread leaves its loop at the next check and releases
        // everything in run's finally block. The sender threads stop on their next pass as well.
        stopRequested.set(true);
        listener = null;
    }

    /**
     * 设置快照图片，同时私有模式下显示
     * @param bmp
     */
    public void setSnapshot(Bitmap bmp)
    {
        if (bitmapLock != null)
        {
            synchronized (bitmapLock)
            {
                // The previous snapshot bitmap is recycled before the new one is stored. The main
                // loop applies the new one as an overlay on its next pass.
                recycleSnapshot();
                snapshotRef = new WeakReference<Bitmap>(bmp);
                snapshot = bmp;
                snapshotPending = true;
            }
        }
    }

    /**
     * 取消快照显示
     */
    public void takeSnapshot()
    {
        // Recycles the current snapshot and clears the capturer's overlay. This ends privacy mode,
        // since isPrivacyMode only checks snapshotRef. It does nothing before the capturer exists.
        if (bitmapLock != null && screenCapture != null)
        {
            synchronized (bitmapLock)
            {
                recycleSnapshot();
                screenCapture.clearOverlay();
            }
        }
    }

    /**
     * Callers hold bitmapLock. The bitmap is recycled only if it is still reachable and not
     * already recycled, and both references are then cleared.
     */
    private void recycleSnapshot()
    {
        if (snapshotRef != null)
        {
            Bitmap bmp = snapshotRef.get();
            if (bmp != null && !bmp.isRecycled())
            {
                bmp.recycle();
            }
        }
        snapshotRef = null;
        snapshot = null;
    }

    /**
     * 设置背景
     * @param bmp
     */
    public void setBackground(Bitmap bmp)
    {
        // The previous background is recycled first. run hands the current one to
        // screenCapture.start and recycles it right after, so a background applies to a single
        // start.
        recycleBackground();
        background = bmp;
    }

    private void recycleBackground()
    {
        if (background != null)
        {
            background.recycle();
            background = null;
        }
    }


    /**
     * True from setSnapshot until takeSnapshot, because setSnapshot always stores a non-null
     * WeakReference.
     */
    public boolean isPrivacyMode()
    {
        synchronized (bitmapLock)
        {
            return (snapshotRef != null);
        }
    }


    /**
     * Wall-clock time in ms of the last key frame, used only to log gaps over 3000 ms between key
     * frames.
     */
    long lastKeyframeTime = -1;
    int frameIndex = 0;
    @Override
    public void run()
    {
        // The recorder is built without a Runnable, so Thread.run does nothing here.
        super.run();

        try
        {
            setName("ScreenRecord_Main");
            // In streaming mode timestamps, stats and both queues are reset, and new sender
            // threads start before the encoders exist. The sender threads just wait on empty
            // queues until packets arrive.
            if (!recordToFile)
            {
                baseTsMs = -1;
                lastVideoTsMs = -1;
                lastAudioTsMs = -1;
                RecordStats.getInstance().reset();
                audioQueue.clear();
                videoQueue.clear();
                audioThread = new AudioThread();
                videoThread = new VideoThread();
                audioThread.start();
                videoThread.start();
            }
            lastPtsNs = 0;

            // The video encoder comes first because its inputSurface must exist before
            // screenCapture.start can render into it.
            setupVideoEncoder();
            setupAudioEncoder();
            if (recordToFile)
            {
                // 录制本地
                muxer = new MediaMuxer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            }

            // Captured in a local so the same bitmap that was passed to start is the one recycled
            // afterwards.
            Bitmap tmpBg = background;
            screenCapture = new ScreenCapturer(mode, mediaProjection, false);
            boolean captureStarted = screenCapture.start(width, height, dpi, FRAME_RATE, inputSurface, tmpBg, listener);
            if (tmpBg != null)
            {
                recycleBackground();
            }
            if (!captureStarted)
            {
                // Jumps to the catch block, which broadcasts stop_record_action, and then to
                // finally, which releases everything.
                throw new IllegalStateException("screen capture start failed");
            }

            //音频录制
            initAudioRecord();
            // Stays STOPPED when audio failed to initialise, so the loop below never touches the
            // audio encoder in that case.
            int audioState = AudioRecord.RECORDSTATE_STOPPED;
            if (!audioFailed) {
                audioRecord.startRecording();
                audioState = audioRecord.getRecordingState();
                if(audioState == AudioRecord.RECORDSTATE_STOPPED)
                {
                    handler.sendEmptyMessage(68);
                }
            }

            // Each pass feeds at most one audio input buffer, drains at most one audio output and
            // one video output, and applies a pending snapshot. The audio check uses the state
            // read once before the loop.
            while (!stopRequested.get())
            {
                // 音频
                if (!audioFailed && (audioState == AudioRecord.RECORDSTATE_RECORDING)) {
                    queueAudioInput();
                    drainAudioOutput();
                }
                // 视频
                synchronized (bitmapLock)
                {
                    if (snapshotPending && snapshotRef != null &&
                            snapshotRef.get() != null)
                    {
                        screenCapture.setOverlay(snapshotRef.get());
                        snapshotPending = false;
                    }
                }
                // Any error in here comes back as an IllegalStateException and ends the loop
                // through the catch block.
                drainVideoOutput();
            }//while
        }
        catch (Exception pe)
        {
            Logger.error("", " pe e=" +pe);
            // Dialog 51 is shown only when both encoders have failed. The stop broadcast is sent
            // for every exception.
            if (audioFailed && videoFailed)
            {
                Logger.debug("ScreenRecorder" , " audio service error");
                handler.sendEmptyMessageDelayed(51,500);
            }
            ChuShouRecApp.instance.sendBroadcast(new Intent("stop_record_action"));
        }
        finally
        {
            // 推流模式下断开 RTMP
            if (!recordToFile)
            {
                // Held under rtmpLock so the disconnect cannot interleave with a send from a
                // sender thread.
                synchronized (rtmpLock)
                {
                    if (rtmpDump != null)
                    {
                        rtmpDump.DisConnect();
                    }
                }
            }
            release();
        }
        Log.e("ScreenRecorder","ScreenRecord_Main thread out"+stopRequested.get());
    }

    /**
     * Sets up 44100 Hz mono 16-bit microphone capture. The buffer is the minimum size rounded up
     * to a multiple of 2048, e.g. 3528 becomes ceil(1.72)*2048 = 4096. An uninitialised recorder
     * marks audio as failed, so run never starts it.
     */
    private void initAudioRecord() {
        int recordChannelMask = AudioFormat.CHANNEL_IN_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        audioBufferSize = (int) Math.ceil(AudioRecord.getMinBufferSize(
                44100, recordChannelMask,
                audioFormat) / 2048.0f) * 2048;
        int audioSource = MediaRecorder.AudioSource.MIC;
        audioRecord = new AudioRecord(audioSource,
                44100, recordChannelMask, audioFormat,
                audioBufferSize);
        if(audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED)
        {
            handler.sendEmptyMessage(34);
            audioFailed = true;
        }
    }

    /**
     * Reads PCM straight into one free encoder input buffer, stamped with the current
     * System.nanoTime in microseconds. If no buffer frees up within timeoutUs, nothing is read on
     * this pass. An IllegalStateException marks audio failed, which stops later audio work in the
     * loop and skips encoder stop in release.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void queueAudioInput() {
        try {
            int index = audioEncoder.dequeueInputBuffer(timeoutUs);
            if (index >= 0) {
                ByteBuffer buffer;
                if (RecordUtils.isLollipopOrLater()) {
                    buffer = audioEncoder.getInputBuffer(index);
                } else {
                    buffer = audioEncoder.getInputBuffers()[index];
                }
                if (buffer != null) {
                    buffer.clear();
                    int length = audioRecord.read(buffer, buffer.remaining());
                    // On these read errors the buffer is queued back empty and the method returns.
                    if (length == AudioRecord.ERROR_INVALID_OPERATION
                            || length == AudioRecord.ERROR_BAD_VALUE) {
                        audioEncoder.queueInputBuffer(index, 0, 0, System.nanoTime()/1000, 0);
                        return;
                    }
                    audioEncoder.queueInputBuffer(index, 0 , length, System.nanoTime()/1000, 0);
                }
            }
        } catch (IllegalStateException e) {
            audioFailed = true;
        }
    }

    /**
     * Handles at most one encoder output per call. A format change stores the format, and codec
     * config is sent as the RTMP audio header (type 1) and then not written. Each media buffer is
     * written to the muxer and, in streaming mode, also queued for RTMP.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void drainAudioOutput() {
        try {
            int index = audioEncoder.dequeueOutputBuffer(audioBufferInfo, timeoutUs);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                onAudioFormatChanged();
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            } else if (index >= 0) {
                ByteBuffer buffer = null;
                if (RecordUtils.isLollipopOrLater()) {
                    buffer = audioEncoder.getOutputBuffer(index);
                } else {
                    buffer = audioEncoder.getOutputBuffers()[index];
                }
                // 设置 header
                if ((audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // 编码配置数据，发送为 RTMP header 后把 size 设置为0，不再写入.
                    if (!ScreenRecorder.recordToFile && buffer != null)
                    {
                        // Config data is copied up to the buffer's limit, and every byte is logged
                        // in hex before the header is sent.
                        byte[] array = new byte[buffer.limit()];
                        buffer.get(array);

                        for(int i = 0; i < array.length; i++)
                        {
                            Log.d("ScreenRecorder"," audio config byte = " +  Integer.toHexString(array[i]));
                        }

                        synchronized (rtmpLock)
                        {
                            if (rtmpDump != null)
                            {
                                // 音频 RTMP 设置 header
                                rtmpDump.SendAVHeader(array, 1, array.length);
                            }
                        }
                    }
                    // Zeroing the size makes the checks below drop the buffer, so config data
                    // never reaches the muxer or the packet queue.
                    audioBufferInfo.size = 0;
                }
                if (audioBufferInfo.size == 0) {
                    buffer = null;
                }
                if (buffer != null) {
                    // Adjust the ByteBuffer values to match BufferInfo.
                    buffer.position(audioBufferInfo.offset);
                    buffer.limit(audioBufferInfo.offset + audioBufferInfo.size);
                    // Keeps audio stamps non-negative and increasing. Example: last 1000000 µs,
                    // new 990000 µs becomes 1023219 µs.
                    if (audioBufferInfo.presentationTimeUs < 0)
                    {
                        audioBufferInfo.presentationTimeUs = 0;
                        Log.d("","audio presentationTimeUs small 0");
                    }
                    if (audioBufferInfo.presentationTimeUs < lastPtsUs)
                    {
                        audioBufferInfo.presentationTimeUs = lastPtsUs + 23219;
                    }
                    lastPtsUs = audioBufferInfo.presentationTimeUs;

                    // Copies the sample bytes for the RTMP packet. The muxer path gets the
                    // ByteBuffer together with audioBufferInfo.
                    byte[] array = new byte[buffer.limit()];
                    buffer.get(array);

                    // RTMP
                    if (recordToFile)
                    {
                        writeSample(audioTrackIndex, buffer, audioBufferInfo);
                    }
                    else if(array.length > 0)
                    {
                        // Audio goes to the side muxer without waiting for keyframeSeen; only
                        // video is gated on the first key frame.
                        if (muxing)
                        {
                            writeSample(audioTrackIndex, buffer, audioBufferInfo);
                        }
                        enqueueAudioPacket(array, array.length, audioBufferInfo.presentationTimeUs);
                    }
                }
                // Returns the output buffer to the codec on every path that dequeued one,
                // including config and empty buffers.
                audioEncoder.releaseOutputBuffer(index, false);
            }
        } catch (IllegalStateException e) {
            audioFailed = true;
        }
    }

    /**
     * Takes one read of the muxer field, locks on that object, then re-checks that it is still the
     * started, current muxer. A stopMuxer racing on another thread makes this either finish its
     * write before the stop or skip it.
     */
    private void writeSample(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        MediaMuxer m = muxer;
        if (muxerStarted && m != null) {
            synchronized (m) {
                if (muxerStarted && muxer == m) {
                    m.writeSampleData(trackIndex, buffer, info);
                }
            }
        }
    }

    /**
     * In streaming mode this only stores the format for a later startMuxer. In file mode it adds
     * the video track; the muxer starts once the audio track is added too, or at once when no audio
     * is being recorded. A second format change after start throws.
     */
    private void onVideoFormatChanged()
    {
        // A second format change after the muxer started throws from here. drainVideoOutput turns
        // that into a video failure.
        if (muxerStarted) {
            throw new IllegalStateException("output format already changed!");
        }
        videoFormat = videoEncoder.getOutputFormat();
        if (recordToFile)
        {
            videoTrackIndex = muxer.addTrack(videoFormat);
            // Example: audio added first makes trackCount 1, and the video add raises it to 2 and
            // starts the muxer. Without working audio, video alone starts it.
            if (++trackCount >= 2 || audioFailed
                    || audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                muxer.start();
                muxerStarted = true;
            }
        }
        Log.i("ScreenRecorder", "started media muxer, videoIndex=" + videoTrackIndex);
    }

    // 在调用这个之前 输出缓冲区 已经在写数据了，所以要先储存format，后再加到 muxer
    private void onAudioFormatChanged()
    {
        // Stored for startMuxer in streaming mode as well. Unlike the video side there is no
        // fallback here: the start waits until both tracks are counted.
        audioFormat = audioEncoder.getOutputFormat();
        if (recordToFile)
        {
            audioTrackIndex = muxer.addTrack(audioFormat);
            // 添加了两个才启动
            if (++trackCount >= 2) {
                muxer.start();
                muxerStarted = true;
            }
        }
    }

    /**
     * Renders the current capture frame into the encoder surface, then handles at most one encoder
     * output. SPS and PPS go out as the RTMP video header (type 0). Frames go to the file muxer,
     * the side muxer once a key frame has been seen, and the RTMP queue. Any exception marks video
     * failed and is rethrown as IllegalStateException.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void drainVideoOutput() {
        try
        {
            // send current frame data to screenCapture
            screenCapture.renderFrame(lastPtsNs);
            int index = videoEncoder.dequeueOutputBuffer(videoBufferInfo, timeoutUs);
            if (index >= 0)
            {
                ByteBuffer buffer = null;
                if (RecordUtils.isLollipopOrLater()) {
                    buffer = videoEncoder.getOutputBuffer(index);
                } else {
                    buffer = videoEncoder.getOutputBuffers()[index];
                }

                if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    if (!ScreenRecorder.recordToFile && buffer != null)
                    {
                        // Unlike the audio header, this copies using the buffer info's offset and
                        // size.
                        byte[] array = new byte[videoBufferInfo.size];
                        buffer.position(videoBufferInfo.offset);
                        buffer.limit(videoBufferInfo.offset + videoBufferInfo.size);
                        buffer.get(array);
                        synchronized (rtmpLock)
                        {
                            if (rtmpDump != null)
                            {
                                // 视频 RTMP 设置 header
                                rtmpDump.SendAVHeader(array, 0, array.length);
                            }
                        }
                    }
                    // SPS or PPS. 这里把size设置为0，没有被使用.
                    videoBufferInfo.size = 0;
                }
                if (videoBufferInfo.size == 0)
                {
                    buffer = null;
                }
                if (buffer != null)
                {
                    buffer.position(videoBufferInfo.offset);
                    buffer.limit(videoBufferInfo.offset + videoBufferInfo.size);
                    // A zero stamp is replaced with the current monotonic time in microseconds.
                    if (videoBufferInfo.presentationTimeUs == 0)
                    {
                        Log.d("", " video presentationTimeUs is zero");
                        videoBufferInfo.presentationTimeUs = (System.nanoTime()/1000);
                    }

                    byte[] array = new byte[videoBufferInfo.size];
                    buffer.get(array);

                    // Counts as a key frame only when the flags equal BUFFER_FLAG_KEY_FRAME
                    // exactly. The same test marks packets for queue trimming and keyframeSeen.
                    if( videoBufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME)
                    {
                        if(lastKeyframeTime < 0)
                        {
                            lastKeyframeTime = System.currentTimeMillis();
                            Log.e("", "==========keyframe time = " + lastKeyframeTime);
                        }
                        else
                        {
                            long frameTime = lastKeyframeTime;
                            lastKeyframeTime = System.currentTimeMillis();
                            long delta = lastKeyframeTime - frameTime;
                            // The encoder asks for a key frame every 2 s, so this logs gaps of
                            // more than 3 s between key frames.
                            if(delta > 3000)
                            {
                                Log.e("", "===================keyframe time = " + lastKeyframeTime + " delta = " + delta);
                            }
                        }
                    }

                    long startTime = System.currentTimeMillis();
                    if (recordToFile)
                    {
                        writeSample(videoTrackIndex, buffer, videoBufferInfo);
                    }
                    else if(array.length > 0)
                    {
                        if (muxing)
                        {
                            // 由于 muxing 是在另外的线程设置，会存在从非关键帧开始录
                            if (videoBufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME && !keyframeSeen)
                            {
                                keyframeSeen = true;
                            }

                            // Example: side recording starts during a P-frame, so nothing is
                            // written until the next key frame sets keyframeSeen; later frames are
                            // all written.
                            if (keyframeSeen)
                            {
                                writeSample(videoTrackIndex, buffer, videoBufferInfo);
                            }
                            Logger.debug("ScreenRecorder"," write video data consume time == " + (System.currentTimeMillis() - startTime));
                        }


                        // The stamp passed is presentationTimeUs in microseconds; the enqueue
                        // method divides it by 1000.
                        enqueueVideoPacket(array,array.length,videoBufferInfo.presentationTimeUs,(videoBufferInfo.flags )== MediaCodec.BUFFER_FLAG_KEY_FRAME);
                    }
                }
                // Updated for every dequeued buffer, config and empty ones included, and fed to
                // the next renderFrame.
                lastPtsNs = videoBufferInfo.presentationTimeUs * 1000L;
                videoEncoder.releaseOutputBuffer(index, false);
            }
            else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            {
                onVideoFormatChanged();
            }
            else if (index == MediaCodec.INFO_TRY_AGAIN_LATER)
            {
                try {
                    // Throttles the loop when the encoder has no output, on top of the 5 ms
                    // dequeue timeout.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
        }
        catch (Exception e)
        {
            videoFailed = true;
            if(e instanceof IllegalStateException) {
                throw new IllegalStateException(" video MediaCodec error");
            }
            else {
                throw new IllegalStateException(" openGL error "
                        + e.toString());
            }
        }
    }

    /**
     * Last audio presentation time written, in microseconds, used to keep audio stamps increasing.
     */
    private long lastPtsUs = 0;
    /**
     * Stored by onVideoFormatChanged and read by startMuxer for the side recording.
     */
    private MediaFormat videoFormat = null;
    private MediaFormat audioFormat = null;
    /**
     * Picks the first encoder listing video/avc. The second scan overwrites that choice with an
     * encoder advertising AVC High profile; its break only leaves the profile loop, so the last
     * such encoder in the list wins. The encoder is configured for surface input at FRAME_RATE,
     * with a key frame every 2 s.
     */
    private void setupVideoEncoder() throws IOException {
        String foundEncoder = null;
        {
            int n = MediaCodecList.getCodecCount();
            for (int i = 0; i < n && foundEncoder == null; i++) {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

                if (!codecInfo.isEncoder()) {
                    continue;
                }

                boolean isMime = false;
                String[] modes = codecInfo.getSupportedTypes();
                for (int j = 0; j < modes.length && !isMime; j++) {
                    if (modes[j].equals("video/avc")) {
                        isMime = true;
                    }
                }
                if (isMime) {
                    foundEncoder = codecInfo.getName();
                    break;
                }
            }
        }
        // 优先使用支持 High profile 的编码器
        String foundHighProfileEncoder = null;
        {
            int n = MediaCodecList.getCodecCount();
            for (int i = 0; i < n; i++) {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

                if (!codecInfo.isEncoder()) {
                    continue;
                }

                String[] modes = codecInfo.getSupportedTypes();
                for (int j = 0; j < modes.length; j++) {
                    if (modes[j].equals("video/avc")) {
                        MediaCodecInfo.CodecCapabilities capabilities
                                = codecInfo.getCapabilitiesForType(modes[j]);
                        for (int k = 0; k < capabilities.profileLevels.length; k++) {
                            if (capabilities.profileLevels[k].profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh) {
                                foundHighProfileEncoder = codecInfo.getName();
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (foundHighProfileEncoder != null) {
            foundEncoder = foundHighProfileEncoder;
        }

        Log.d("ScreenRecorder", "Found " + foundEncoder + " supporting video/avc");
        videoEncoder = MediaCodec.createByCodecName(foundEncoder);

        final MediaFormat format = MediaFormat.createVideoFormat(
                "video/avc",
                width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Reads the static bitrate, not the videoBitrate given to the constructor.
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        videoEncoder.configure(format, null, null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);

        // MediaCodec requires the input surface to be created between configure and start.
        inputSurface = videoEncoder.createInputSurface();
        videoEncoder.start();
    }

    /**
     * AAC at 44100 Hz mono and 64 kbps, matching the AudioRecord settings. The local format
     * shadows the field, which gets the encoder's real output format later in
     * onAudioFormatChanged.
     */
    private void setupAudioEncoder() throws IOException {
        MediaFormat audioFormat =
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        audioEncoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
        audioEncoder.configure(audioFormat, null, null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);

        audioEncoder.start();
    }

    /**
     * Stops the capturer first so nothing keeps rendering into the encoder surface, then releases
     * the encoders, the AudioRecord and finally the muxer. Each reference is nulled after release.
     */
    public void release()
    {
        Logger.debug("ScreenRecorder"," screen record release ");
        if (screenCapture != null)
        {
            screenCapture.stop();
            screenCapture = null;
        }
        // Encoders marked as failed are released here without being stopped.
        if (videoEncoder != null)
        {
            if (!videoFailed)
            {
                videoEncoder.stop();
            }
            videoEncoder.release();
            videoEncoder = null;
        }
        if (audioEncoder != null)
        {
            if (!audioFailed)
            {
                audioEncoder.stop();
            }
            audioEncoder.release();
            audioEncoder = null;
        }
        if (audioRecord != null)
        {
            // stop is called only on an initialised recorder that is still recording; release is
            // called in every case.
            if(audioRecord.getState() == AudioRecord.STATE_INITIALIZED &&
                    audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
            {
                audioRecord.stop();
            }
            audioRecord.release();
            audioRecord = null;
        }

        // In file mode, or during a side recording, the muxer is stopped. A stop that throws, for
        // example on a muxer that never started, is logged, and the reference is still cleared.
        if (recordToFile || muxing) {
            if (muxer != null) {
                try {
                    muxer.stop();
                    muxer.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                muxer = null;
            }
        }
    }

    /**
     * CopyOnWriteArrayList, but every access here also synchronises on the list itself so
     * producers can notify the waiting sender threads.
     */
    CopyOnWriteArrayList<Packet> videoQueue = new CopyOnWriteArrayList<Packet>();
    CopyOnWriteArrayList<Packet> audioQueue = new CopyOnWriteArrayList<Packet>();
    private boolean dropping = false;
    // 推送视频数据到RTMP队列
    void enqueueVideoPacket(byte[] data, int size, long tsMs, boolean keyFrame)
    {
        synchronized (videoQueue)
        {
            final Packet packet = new Packet();
            packet.data = data;
            packet.size = size;
            packet.keyFrame = keyFrame;
            RecordStats.getInstance().videoPacketCount++;
            if (baseTsMs < 0)
            {
                baseTsMs = tsMs / 1000 - 1000;
            }
            packet.timestampMs = tsMs / 1000 - baseTsMs;
            // 推流
            videoQueue.add(packet);
            // Records the queue depth. VideoThread counts it down on sends and trims.
            RecordStats.getInstance().blockVideo = videoQueue.size();
            // Wakes VideoThread if it is waiting on the empty queue.
            videoQueue.notifyAll();
        }
    }

    /**
     * Same timestamp rule as enqueueVideoPacket and the same shared base, so audio and video
     * stamps share one origin.
     */
    void enqueueAudioPacket(byte[] data,int size,long tsMs)
    {
        synchronized (audioQueue)
        {
            final Packet packet = new Packet();
            packet.data = data;
            packet.size = size;
            RecordStats.getInstance().audioPacketCount++;
            if (baseTsMs < 0)
            {
                baseTsMs = tsMs / 1000 - 1000;
            }
            packet.timestampMs = tsMs / 1000 - baseTsMs;
            audioQueue.add(packet);
            audioQueue.notifyAll();
        }
    }

    /**
     * Takes audio packets in FIFO order and sends each as type 1 under rtmpLock, outside the queue
     * lock. The queue is never trimmed here, and packets left when the stop flag is seen are not
     * sent.
     */
    class AudioThread extends Thread
    {
        @Override
        public void run() {
            super.run();
            setName("RTMPAudio_Thread");
            while (!stopRequested.get())
            {
                Packet packet = null;
                synchronized (audioQueue)
                {
                    try
                    {
                        if (audioQueue.size() > 0)
                        {
                            packet = audioQueue.remove(0);
                        }
                        else
                        {
                            // The wait releases the queue lock for up to 30 ms. The packet stays
                            // null, so the loop checks the stop flag and the queue again.
                            audioQueue.wait(30);
                        }
                    } catch (InterruptedException e)
                    {
                        packet = null;
                    }
                }

                if (packet != null)
                {
                    lastAudioTsMs = packet.timestampMs;
                    synchronized (rtmpLock)
                    {
                        if (rtmpDump != null)
                        {
                            rtmpDump.SendAVData(packet.data,
                                    1,packet.size,packet.timestampMs);
                        }
                    }
                }
            }
            Log.e("ScreenRecorder","RTMPAudioThread out");
        }
    }

    /**
     * Takes video packets in FIFO order and sends each as type 0 under rtmpLock. When the bytes
     * still queued exceed maxBufferBytes, it skips ahead to the last key frame so the stream
     * resumes on a decodable frame.
     */
    class VideoThread extends Thread {

        @Override
        public void run()
        {
            setName("RTMPVideo_Thread");
            super.run();
            while (!stopRequested.get())
            {
                Packet packet = null;
                synchronized (videoQueue)
                {
                    try {
                        if (videoQueue.size() > 0)
                        {
                            packet = videoQueue.remove(0);

                            // Sums the bytes of the packets still waiting, after the head has been
                            // taken out.
                            int totalQueueSize = videoQueue.size();
                            long totalQueueData = 0;
                            for (int i = 0; i < totalQueueSize; i++)
                            {
                                totalQueueData += videoQueue.get(i).size;
                            }
                            double totalQueueDataMB = totalQueueData * 1.0 / (1024 * 1024);

                            // 缓冲区超过 maxBufferBytes
                            if(totalQueueData > maxBufferBytes)
                            {
                                int gopIndex = -1;// 关键帧
                                // 查找这个队列里的最后一个关键帧
                                for (int i = videoQueue.size() - 1; i >= 0; i--)
                                {
                                    if (videoQueue.get(i).keyFrame)
                                    {
                                        gopIndex = i;
                                        break;
                                    }
                                }

                                // Example: with the waiting queue [P, P, K, P] over the limit,
                                // gopIndex is 2, the two P packets are removed, K replaces the
                                // head taken earlier, and [P] remains.
                                if (gopIndex >= 0)
                                {
                                    if (RecordStats.getInstance().blockVideo > 0)
                                    {
                                        RecordStats.getInstance().blockVideo--;
                                    }
                                    for (int i = 0; i < gopIndex; i++)
                                    {
                                        videoQueue.remove(0);
                                        if (RecordStats.getInstance().blockVideo > 0)
                                        {
                                            RecordStats.getInstance().blockVideo--;
                                        }
                                    }
                                }
                                // Counted whenever the limit is exceeded, even when no key frame
                                // was found. In that case only the next packet replaces the first
                                // one taken.
                                RecordStats.getInstance().onFramesDropped();
                                if (videoQueue.size() > 0)
                                {
                                    packet = videoQueue.remove(0);
                                }
                                // Pending audio is dropped along with the trimmed video.
                                if (audioQueue.size() > 0)
                                {
                                    audioQueue.clear();
                                }
                            }
                        } else
                        {
                            videoQueue.wait(30);
                            packet = null;
                        }
                    } catch (InterruptedException e) {
                        packet = null;
                    }
                }

                if (packet != null)
                {
                    lastVideoTsMs = packet.timestampMs;
                    synchronized (rtmpLock)
                    {
                        if (rtmpDump != null)
                        {
                            boolean sent = rtmpDump.SendAVData(packet.data,
                                    0,packet.size,packet.timestampMs);
                            // blockVideo is decreased only when SendAVData reports success, and
                            // never below zero.
                            if (sent)
                            {
                                if (RecordStats.getInstance().blockVideo > 0)
                                {
                                    RecordStats.getInstance().blockVideo--;
                                }
                            }
                        }
                    }
                }
            }
            Log.e("ScreenRecorder","RTMPVideoThread out");
        }
    }

    /**
     * One encoded frame for RTMP. timestampMs is relative to baseTsMs, and keyFrame marks the
     * points VideoThread may trim back to.
     */
    class Packet
    {
        byte[] data;
        int size;
        boolean keyFrame = false;
        long timestampMs;
    }
}
