package com.jalvebex.chushou.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalvebex.chushou.api.ChuShouApi;
import com.jalvebex.chushou.api.ResponseCallback;
import com.jalvebex.chushou.api.SocialApi;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.PagedData;
import com.jalvebex.chushou.model.PlayItem;
import com.jalvebex.chushou.model.Result;
import com.jalvebex.chushou.model.VideoDetail;
import com.jalvebex.chushou.player.BasePlayer;
import com.jalvebex.chushou.player.PlayerCallback;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.util.PlayerViewHelper;

/**
 * 视频播放Fragment的基类: 播放器事件、播放/暂停/重播、清晰度切换、拖动定位与发评论.
 * 播放器和播放信息来自宿主VideoPlayer, 界面由子类给出.
 */
public abstract class BaseVideoFragment extends Fragment implements SurfaceHolder.Callback
{
    protected Context activity;
    protected View rootView;
    protected Handler handler;
    protected BasePlayer player;
    protected PlayerViewHelper videoInfo;
    protected View surfaceView;
    protected ProgressBar progressBar;
    protected ImageButton resumeButton;
    protected Button rateButton;
    protected PopupWindow definitionPopup;
    protected TextView seekTimeText;
    protected TextView seekTimeRelativeText;
    protected GestureDetector gestureDetector;
    protected GestureListener gestureListener;
    protected int videoWidth;
    protected int videoHeight;
    protected int bufferPercent;
    protected int lastPosition;
    protected int seekOffset;
    protected int seekStartPosition;
    protected int previewDuration;                                                  // 拖动定位的范围(毫秒), 0时不可拖动
    protected long seekTargetPosition;
    protected String pendingComment;
    protected boolean isLoading;
    protected boolean isInBackground;
    protected boolean isPausedByUser;
    protected boolean isPrepared;
    protected boolean isScrolling;
    protected boolean controlBarVisible;
    protected boolean animateBar;
    private boolean restored = false;

    @Override
    public void onCreate(Bundle saved)
    {
        super.onCreate(saved);
        restored = (saved != null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // 视频区域的点击与水平拖动交给手势检测, 抬起时结束拖动定位
        view.findViewById(R.id.video_root_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector == null) {
                    return false;
                }
                gestureDetector.onTouchEvent(event);
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (gestureListener.state == 3 && handler != null) {
                        seekTargetPosition = player.getCurrentPosition() + seekOffset;
                        handler.removeMessages(14);
                        handler.sendEmptyMessage(14);
                    }
                    gestureListener.state = 0;
                    isScrolling = false;
                    seekOffset = 0;
                    onGestureEnd(event);
                }
                return true;
            }
        });
    }

    @Override
    public void onStart()
    {
        super.onStart();
        isInBackground = false;
        // 回到前台时, 未被用户暂停且未播完的视频继续播放
        if (isPrepared && !isLoading && !isPausedByUser && handler != null) {
            handler.sendEmptyMessage(10);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        isInBackground = true;
        onStopPlayback();
    }

    protected boolean wasKilledInBackground() {
        return restored;
    }

    protected void closePlayer() {
        ((Activity) activity).finish();
    }

    /** 开始播放当前源的选中地址 */
    public void applyPlayItem(PlayItem item) {
        videoInfo.setCurrent(item);
        onPlayerReset();
        isLoading = true;
        showLoadingOverlay(false);
        player.setCallback(playerCallback);
        player.setDataSource(Uri.parse(item.selectedUrl));
        player.open();
        if (handler != null) {
            handler.sendEmptyMessage(8);
        }
    }

    protected boolean hasVideoData() {
        return videoInfo != null && videoInfo.getOverlay() != null;
    }

    protected void onPlayerPrepared() {
        isLoading = false;
        rootView.findViewById(R.id.LoadingProgressBar).setVisibility(View.GONE);
        rootView.findViewById(R.id.LoadingPercent).setVisibility(View.GONE);
        hidePreview();
        previewDuration = Math.min(player.getDuration(), 5 * 1000);
        updateProgress();
        if (!isPausedByUser && !isInBackground) {
            resumePlayback();
        }
    }

    protected void resumePlayback() {
        if (player != null) {
            player.play();
            isPausedByUser = false;
            if (handler != null) {
                handler.removeMessages(15);
                handler.sendEmptyMessage(15);
            }
        }
    }

    protected void pausePlayback(boolean byUser) {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        isPausedByUser = byUser;
    }

    protected void switchPlayback(boolean byUser) {
        if (player.isPlaying()) {
            pausePlayback(byUser);
        } else {
            resumePlayback();
        }
    }

    protected void replayVideo(boolean fromStart) {
        if (fromStart) {
            player.seekTo(0);
        }
        resumePlayback();
    }

    /** 显示加载圈, withPercent时同时显示缓冲百分比 */
    protected void showLoadingOverlay(boolean withPercent) {
        rootView.findViewById(R.id.LoadingProgressBar).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.LoadingPercent).setVisibility(withPercent ? View.VISIBLE : View.GONE);
        if (withPercent && handler != null) {
            handler.sendEmptyMessage(5);
        }
    }

    protected void showRatePopup(View anchor, int x, int y) {
        showDefinitionMenu();
        if (definitionPopup != null) {
            definitionPopup.showAsDropDown(anchor, x, y);
        }
    }

    /**
     * 切换清晰度: quality为"biaoqing"/"gaoqing"/"chaoqing", v的tag是所属的源. 从当前位置继续播放.
     */
    protected void selectDefinition(View v, LinearLayout content, String quality) {
        PlayItem item = (PlayItem) v.getTag();
        String url = "chaoqing".equals(quality) ? item.shdUrl : ("gaoqing".equals(quality) ? item.hdUrl : item.sdUrl);
        // 一次只选中一个源的一个清晰度
        for (int i = 0; i < content.getChildCount(); i++) {
            RadioGroup group = (RadioGroup) content.getChildAt(i).findViewById(R.id.rg_defi);
            if (group.getTag() != item) {
                group.clearCheck();
            }
        }
        definitionPopup.dismiss();
        if (item == videoInfo.getCurrent() && url.equals(item.selectedUrl)) {
            return;
        }
        int position = player.getCurrentPosition();
        item.selectedUrl = url;
        applyPlayItem(item);
        player.seekTo(position);
    }

    /** 水平拖动dx像素对应的定位偏移(毫秒): 拖过整个视频宽度为previewDuration */
    protected int calcSeekOffset(int dx) {
        return videoWidth > 0 ? (int) ((long) dx * previewDuration / videoWidth) : 0;
    }

    protected void sendCommentRequest(final String videoId, final String text) {
        ChuShouApi.getInstance().fetchTimestamp(new ChuShouApi.TimestampCallback() {
            @Override
            public void onTimestamp(String ts) {
                SocialApi.getInstance().getShareInfo(videoId, text, ts, new ResponseCallback<PagedData<Result>>() {
                    @Override
                    public void onSuccess(PagedData<Result> o) {
                        VideoDetail video = videoInfo.getOverlay();
                        video.commentCount = String.valueOf(Integer.parseInt(video.commentCount) + 1);
                        updateCommentCount(CommonUtils.formatCountDefault(video.commentCount));
                        getActivity().setResult(Activity.RESULT_OK);
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        CommonUtils.showToast(msg);
                    }
                });
            }
        });
    }

    protected void onStopPlayback() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    protected void releaseResources() {
        if (definitionPopup != null) {
            definitionPopup.dismiss();
            definitionPopup = null;
        }
        if (player != null) {
            player.setCallback(null);
            player = null;
        }
        videoInfo = null;
    }

    public void onPlayerReset() {
        isPrepared = false;
        bufferPercent = 0;
        lastPosition = 0;
    }

    public void showErrorState(String message) {
        isLoading = false;
        CommonUtils.showToast(message);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public abstract void onVideoUnavailable(String errorMsg);

    public abstract void onDataLoaded();

    public abstract void onPlaybackEnded();

    public abstract void updateCommentCount(String commentCount);

    public abstract void onGestureEnd(MotionEvent e);

    protected abstract void updatePlayButton(boolean clean, boolean show);

    protected abstract void showDefinitionMenu();

    protected abstract void hidePreview();

    protected abstract void updateProgress();

    protected abstract boolean onSingleTap(GestureListener g, MotionEvent e);

    protected abstract boolean onScroll(GestureListener g, MotionEvent e1, MotionEvent e2, float distanceX,
                                        float distanceY);

    // ----------------------- 播放器回调 ----------------------//
    private PlayerCallback playerCallback = new PlayerCallback() {
        @Override
        public void onPrepared() {
            isPrepared = true;
        }

        @Override
        public void onPlay() {
            // 等调用方改完按钮后, 再按播放器的实际状态显示
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (player != null && player.isPlaying()) {
                            updatePlayButton(true, false);
                        }
                    }
                });
            }
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onCompletion() {
            if (handler != null) {
                handler.removeMessages(15);
            }
            onPlaybackEnded();
        }

        @Override
        public void onError(int what) {
            if (handler != null) {
                handler.removeMessages(8);
            }
            showErrorState(activity.getString(R.string.video_play_failed));
        }

        @Override
        public void onBufferingStart() {
            showLoadingOverlay(true);
        }

        @Override
        public void onBufferingEnd() {
            rootView.findViewById(R.id.LoadingProgressBar).setVisibility(View.GONE);
            rootView.findViewById(R.id.LoadingPercent).setVisibility(View.GONE);
        }

        @Override
        public void onBufferingUpdate(int percent) {
            bufferPercent = percent;
        }

        @Override
        public void onVideoSizeChanged() {
        }
    };

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) {
            player.setDisplay(null);
        }
    }

    /** 视频区域的手势: state 0 空闲, 3 拖动定位中 */
    protected class GestureListener extends GestureDetector.SimpleOnGestureListener {
        int state = 0;
        int startProgress = 0;

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return onSingleTap(this, e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return BaseVideoFragment.this.onScroll(this, e1, e2, distanceX, distanceY);
        }
    }
}
