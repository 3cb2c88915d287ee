/*
 * Shows a rotating set of privacy images as the screen recorder's snapshot while privacy mode is
 * on, and takes a live snapshot again when it is turned off. Each SynPrivacyEvent cancels any
 * running rotation. A runnable on the main handler then decodes one image, hands it to the
 * recorder and reposts itself every three seconds, with mPrivacyIndex as shared state that stops
 * the cycle when set to -1.
 */
package com.jalvebex.chushou.event;

import android.graphics.Bitmap;
import android.os.Handler;

import com.jalvebex.chushou.event.vo.SynPrivacyEvent;
import com.jalvebex.chushou.lu.ChuShouRecApp;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.screenrecord.ScreenRecorder;
import com.jalvebex.chushou.util.Logger;
import com.jalvebex.chushou.util.QrBitmapUtils;

public class RecordEventProcess {
    private final String TAG = "RecordEventProcess";
    private int[] horResId = new int[]{R.drawable.privacy_hor_1
            , R.drawable.privacy_hor_2
            , R.drawable.privacy_hor_3
            , R.drawable.privacy_hor_4
            , R.drawable.privacy_hor_5};
    private int[] verResId = new int[]{R.drawable.privacy_ver_1
            , R.drawable.privacy_ver_2
            , R.drawable.privacy_ver_3
            , R.drawable.privacy_ver_4
            , R.drawable.privacy_ver_5};
    /**
     * Index of the next image to show, 0 to 4 while rotating; -1 means stopped.
     */
    private int mPrivacyIndex = -1;
    private Runnable mPrivacyRunable = null;
    private Handler mMainHandler;

    public RecordEventProcess() {
        // Handler() binds to the constructing thread's Looper, so this object must be created on a
        // thread that has one.
        this.mMainHandler = new Handler();
    }

    public void onEvent(SynPrivacyEvent event) {
        // The previous rotation is cancelled first so that two runnables never advance the index
        // at once.
        this.mMainHandler.removeCallbacks(this.mPrivacyRunable);
        boolean isPrivacyModel = event.isPrivacyModel;
        final ScreenRecorder mRecord = event.mRecord;
        if(isPrivacyModel) {
            this.mPrivacyIndex = 0;
            // A new runnable is created for each privacy-on event and captures that event's mRecord.
            this.mPrivacyRunable = null;
            if(this.mPrivacyRunable == null) {
                this.mPrivacyRunable = new Runnable() {
                    public void run() {
                        if(RecordEventProcess.this.mPrivacyIndex >= 0) {
                            // Orientation 0 selects the horizontal images; any other value selects
                            // the vertical ones.
                            boolean width = ScreenRecorder.orientation == 0;
                            int resId = 0;
                            if(width) {
                                resId = RecordEventProcess.this.horResId[RecordEventProcess.this.mPrivacyIndex];
                            } else {
                                resId = RecordEventProcess.this.verResId[RecordEventProcess.this.mPrivacyIndex];
                            }

                            if(mRecord == null) {
                                RecordEventProcess.this.mPrivacyIndex = -1;
                            } else {
                                Bitmap bitmap = QrBitmapUtils.decodeSampledBitmapFromResource(ChuShouRecApp.instance.getResources(), resId, mRecord.getWidth(), mRecord.getHeight());
                                Bitmap tempBitmap = QrBitmapUtils.fitBitmapToScreen(bitmap);
                                Logger.debug("RecordEventProcess", " decode bitmap width = " + tempBitmap.getWidth() + " height == " + tempBitmap.getHeight() + ", size = " + tempBitmap.getByteCount());
                                mRecord.setSnapshot(tempBitmap);
                                // Advances 0,1,2,3,4 and wraps to 0, so each image stays three
                                // seconds and a full cycle takes fifteen; horResId.length serves
                                // both arrays since each holds five ids.
                                RecordEventProcess.this.mPrivacyIndex = (RecordEventProcess.this.mPrivacyIndex + 1) % horResId.length;
                                RecordEventProcess.this.mMainHandler.postDelayed(this, 3000L);
                            }
                        }
                    }
                };
            }
            Logger.debug("RecordEventProcess", " main handler is comming ");
            this.mMainHandler.post(this.mPrivacyRunable);
        } else {
            this.mPrivacyIndex = -1;
            if(mRecord != null) {
                mRecord.takeSnapshot();
            }
        }
    }

    public void release() {
        // After release the handler and arrays are null, so onEvent must not be called again.
        this.mMainHandler.removeCallbacksAndMessages(null);
        this.mMainHandler = null;
        this.mPrivacyRunable = null;
        this.horResId = null;
        this.verResId = null;
    }
}
