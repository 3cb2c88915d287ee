/*
 * Plays a game video inside a host VideoPlayer activity and pairs it with a comment list, a
 * comment or reply input bar, and share and delete actions. Setup runs from onCreateView through
 * initViews into initPlayer, which borrows the host's player and view helper and then builds the
 * surface, controls, handler, input bar, window settings and seek bar in that order. One Handler
 * drives the timed work by message code: auto-hiding the bars, polling buffer percent, waiting for
 * preparation, applying a seek and ticking progress. When data arrives, onDataLoaded attaches the
 * comment list and switches to the playing layout or the error layout, and releaseResources undoes
 * the setup.
 */
package com.jalvebex.chushou.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvebex.chushou.api.ChuShouApi;
import com.jalvebex.chushou.api.ResponseCallback;
import com.jalvebex.chushou.api.SocialApi;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.Comment2;
import com.jalvebex.chushou.model.PagedData;
import com.jalvebex.chushou.model.PlayItem;
import com.jalvebex.chushou.model.VideoDetail;
import com.jalvebex.chushou.event.BusProvider;
import com.jalvebex.chushou.event.vo.ReleaseShareEvent;
import com.jalvebex.chushou.event.vo.ShowShareEvent;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.util.Logger;
import com.jalvebex.chushou.util.NetworkUtils;
import com.jalvebex.chushou.view.ConfirmDialog;
import com.jalvebex.chushou.ui.VideoPlayer;

import java.util.ArrayList;

/**
 * 玩家视频播放Fragment
 * 
 */
public class GameVideoFragment extends BaseVideoFragment implements View.OnClickListener, View.OnTouchListener
{

    /**
     * Thumbnail over the video area. adjustVideoSize gives it the video's size and hidePreview
     * removes it once it is on screen.
     */
    ImageView    previewImage;

    /**
     * Holds the title, the gift, play and comment counts and the share button. It is hidden while
     * loading or on error and shown by bindVideoInfo.
     */
    RelativeLayout infoBar;

    TextView       titleText;


    TextView       giftCountText;

    TextView       playCountText;

    TextView       commentCountText;

    /**
     * Container that showCommentFragment fills with the CommentFragment; it is hidden again by the
     * loading and error layouts.
     */
    FrameLayout    gameFragmentContainer;

    /**
     * Created lazily by showCommentFragment and removed from the fragment manager in
     * releaseResources.
     */
    private CommentFragment commentFragment     = null;

    private View            topBar              = null;
    private View            bottomBar           = null;
    private ImageButton     playButton          = null;
    private RelativeLayout  bottomInputBar      = null;

    private long            lastActionTime      = 0;
    private long            sendTime            = 0;                                           // 发送评论的时间

    /**
     * Grows with each successful deletion so the result intent carries every id removed in this
     * session, not only the latest one.
     */
    private ArrayList<String> deletedCommentIds = null;                                        // 被删除的评论的id

    /**
     * Window and its attributes, captured by initWindow; onResume writes the host's brightness
     * back through them.
     */
    private Window          window              = null;
    private WindowManager.LayoutParams windowParams = null;
    private boolean         isReplyMode         = false;                                       // 是否是回复模式
    private Comment2         replyTarget         = null;                                        // 回复目标
    private int             playState           = 0;
    private EditText        commentInput;                                                   // 输入评论框
    private long            positionTimestamp   = 0;
    private boolean         isFullscreen        = false;
    private Button deleteButton;
    private ImageView backIcon;
    private PopupWindow     popupMenu;
    /**
     * Outcome of deleting the whole video. Success sets RESULT_OK for the calling screen and
     * closes the player; failure only shows a toast and leaves the player open.
     */
    private ResponseCallback<PagedData<Void>> deleteVideoCallback = new ResponseCallback<PagedData<Void>>() {
        @Override
        public void onSuccess(PagedData<Void> response) {
            CommonUtils.showToast(getString(R.string.delete_video_success));
            getActivity().setResult(Activity.RESULT_OK);
            closePlayer();
        }

        @Override
        public void onFailure(int errorCode, String errMsg) {
            CommonUtils.showToast(getString(R.string.delete_fail));
        }
    };

    // -----------------------成员函数定义-------------------------//

    @Override
    public void onCreate(Bundle saved)
    {
        // The host activity is cached here because initViews reads it, and later code casts it to
        // VideoPlayer to reach the shared player and fragment manager.
        super.onCreate(saved);
        activity = getActivity();

        if (wasKilledInBackground())
        {
            Logger.debug("VideoPlayer_Game", "killed in backgroud");
        }
    }

    /**
     * The layout is inflated without a parent and assigned to the rootView field before initViews
     * runs, because initPlayer and its helpers look views up through that field rather than
     * through the parameter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // inflate the layout view to show
        rootView = inflater.inflate(R.layout.videoplayer_root_view_game, null);
        initViews(rootView);
        return rootView;
    }

    /**
     * Binds the info views first, since adjustVideoSize inside initPlayer resizes previewImage.
     * Player setup is skipped for a missing or finishing activity, so no surface or handler is
     * created then.
     */
    void initViews(View rootView) {
        previewImage = (ImageView) rootView.findViewById(R.id.htvVideoPreview);
        infoBar = (RelativeLayout) rootView.findViewById(R.id.rlInfoBar);
        titleText = (TextView) rootView.findViewById(R.id.video_title);
        giftCountText = (TextView) rootView.findViewById(R.id.video_gift_count);
        playCountText = (TextView) rootView.findViewById(R.id.video_play_count);
        commentCountText = (TextView) rootView.findViewById(R.id.video_comment_count);
        gameFragmentContainer = (FrameLayout) rootView.findViewById(R.id.game_fragment);
        if(activity != null && !((Activity) activity).isFinishing()){
            initPlayer();
        }
    }

    /**
     * Shows the play icon without the resume overlay and cancels any pending auto-hide, so the
     * bars stay as they are while the screen is away.
     */
    @Override
    public void onPause()
    {
        Logger.debug("VideoPlayer_Game", "onPause");
        super.onPause();
        updatePlayButton(false, false);
        if (handler != null) {
            handler.removeMessages(1);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Logger.info("VideoPlayer_Game", "video player game onResume");

        // start is true only when the video is not loading, not in the background and not paused
        // by the user. When true, the pause icon shows and the overlay hides. When false, the play
        // icon and the resume overlay show. For example, a video paused by the user before leaving
        // comes back as updatePlayButton(false, true).
        boolean start = (!isLoading && !isInBackground && !isPausedByUser);
        updatePlayButton(start, start ? false : true);
        // windowParams is set only by initWindow, so brightness is skipped when initPlayer never
        // ran. Reapplying the host's brightness keeps a level chosen there after pause and resume.
        if (null != windowParams) {
            windowParams.screenBrightness = ((VideoPlayer) activity).brightness;
            window.setAttributes(windowParams);
        }
    }

    @Override
    public void onStopPlayback() {
        super.onStopPlayback();

    }

    @Override
    public void onDestroy() {
        // Local resources are released first. Then a ReleaseShareEvent goes out on the main bus,
        // pairing with the ShowShareEvent that the share button posts.
        super.onDestroy();
        releaseResources();
        BusProvider.getInstance().getMainBus().post(new ReleaseShareEvent());
    }

    @Override
    protected void releaseResources() {
        Logger.error("VideoPlayer_Game", "release <----------");
        // Removes each message code the handler uses before dropping it, so no delayed step runs
        // against views after teardown. The progress tick also checks handler for null before it
        // reschedules.
        if (handler != null) {
            handler.removeMessages(1);
            handler.removeMessages(8);
            handler.removeMessages(10);
            handler.removeMessages(5);
            handler.removeMessages(11);
            handler.removeMessages(12);
            handler.removeMessages(15);
            handler.removeMessages(14);
            handler = null;
        }

        gestureDetector = null;
        gestureListener = null;
        FragmentManager fm = ((VideoPlayer) activity).getSupportFragmentManager();
        // A destroyed fragment manager cannot take a transaction, so removal is skipped then.
        // commitAllowingStateLoss lets the removal go through even after the activity state has
        // been saved.
        if (!fm.isDestroyed()) {
            FragmentTransaction ft = fm.beginTransaction();
            if (commentFragment != null) {
                ft.remove(commentFragment);
            }
            ft.commitAllowingStateLoss();
        }

        commentFragment = null;
        // Clears the listeners on the input so the anonymous callbacks, which reference this
        // fragment, no longer hang off the EditText.
        if (commentInput != null) {
            commentInput.addTextChangedListener(null);
            commentInput.setOnTouchListener(null);
            commentInput.setOnEditorActionListener(null);
            commentInput = null;
        }
        // The base cleanup runs last, after the subclass has dropped its handler and fragment.
        super.releaseResources();
        Logger.error("VideoPlayer_Game", "release ---------->");
    }

    /**
     * Order matters here. adjustVideoSize must set videoWidth and videoHeight before initSurface
     * sizes the SurfaceView. initControls must run before showLoadingState, which uses topBar,
     * rateButton and playButton. initSeekBar must run before updateProgress and setBufferProgress,
     * which need progressBar.
     */
    private void initPlayer() {
        // The player and the view helper belong to the VideoPlayer host and are shared with it;
        // this fragment works on those same objects.
        player = ((VideoPlayer) activity).getPlayer();
        videoInfo = ((VideoPlayer) activity).getPlayerViewHelper();
        adjustVideoSize();

        // 初始化手势检测对象
        if (gestureDetector == null) {
            // Built only when absent, so a repeated setup reuses the existing detector and
            // listener.
            gestureListener = new GestureListener();
            gestureDetector = new GestureDetector(activity, gestureListener);
        }


        initSurface();
        // 初始化resumebutton
        if (resumeButton == null) {
            // Bound once; its touches go to onTouch, where the action fires on ACTION_UP.
            resumeButton = (ImageButton) rootView.findViewById(R.id.resumebutton);
            resumeButton.setOnTouchListener(this);
        }

        seekTimeText = (TextView) rootView.findViewById(R.id.time_seekbar);
        seekTimeRelativeText = (TextView) rootView.findViewById(R.id.time_seekbar_relative);
        
        initControls();
        initHandler();

        initCommentInput();
        // 显示Loading的状态
        showLoadingState();
        // 初始化Window
        initWindow();
        
        initSeekBar();
        updateProgress();

        // 缓冲进度设为满
        setBufferProgress(100);
        
        if (videoInfo.getCurrent() != null)
        {
            applyPlayItem(videoInfo.getCurrent());
        }

        showLoadingOverlay(false);
        if (videoInfo != null && videoInfo.getCurrent() != null) {
            // Caps at 5000 ms. A 180000 ms video gives 5000 and a 3000 ms clip gives 3000.
            // onScroll allows drag-seeking only while this is above zero, so a zero duration turns
            // dragging off.
            previewDuration = Math.min(player.getDuration(), 5 * 1000);
        }
    }

    @Override
    public void onVideoUnavailable(String errorMsg) {
        // Reached when the video cannot be played; shows only the top bar with its back icon.
        showNoLiveView();
    }

    private void initCommentInput() {
        // The input bar starts hidden and slides in through showBottomBar once showCompleteState
        // runs.
        bottomInputBar = (RelativeLayout) rootView.findViewById(R.id.rl_bottom_bar);
        bottomInputBar.setVisibility(View.GONE);
        commentInput = (EditText)bottomInputBar.findViewById(R.id.et_input);
        rootView.findViewById(R.id.btn_send).setOnClickListener(this);
        // The IME send key goes through onClick with the send button, so both paths choose between
        // a comment and a reply in the same way. Returning false leaves the editor's own handling
        // in place.
        commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(EditorInfo.IME_ACTION_SEND == actionId){
                    onClick(rootView.findViewById(R.id.btn_send));
                }
                return false;
            }
        });
    }

    private void initWindow() {
        // The window is cached once, but its attributes are fetched again on each call.
        if (null == window) {
            window = ((Activity) activity).getWindow();
        }
        windowParams = window.getAttributes();
    }

    private void initHandler() {
        // The Handler is built without a Looper argument, so it runs on the looper of the thread
        // that calls initHandler. Any exception inside a case is logged and swallowed, so one
        // failing step does not crash the UI thread.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case 1: // 隐藏控制条
                            setControlBarVisible(false, true);
                            break;
                        case 10: // 恢复播放
                            resumePlayback();
                            break;
                        case 5: // 刷新缓冲百分比
                            TextView percent;
                            int per;
                            // Code 5 reposts itself every 200 ms only while the percent text is
                            // visible, so the loop stops once that text is hidden.
                            percent = (TextView) rootView.findViewById(R.id.LoadingPercent);
                            if (percent != null) {
                                if (percent.getVisibility() == View.VISIBLE) {
                                    // 百分比小于0时显示0，达到100时显示99
                                    per = bufferPercent;
                                    if (per >= 0) {
                                        if (per >= 100) {
                                            per = 99;
                                        }
                                    } else {
                                        per = 0;
                                    }
                                    percent.setText(activity.getString(R.string.str_buffer_percent) + ":" + per + "%");
                                    sendEmptyMessageDelayed(5, 200);
                                }
                            }
                            break;

                        case 8: // 等待播放器准备完成
                            // Code 8 polls isPrepared every 100 ms. Removing queued copies first
                            // keeps several pending code-8 messages from turning into parallel
                            // polls.
                            removeMessages(8);
                            if (isPrepared) {
                                onPlayerPrepared();
                            } else {
                                sendEmptyMessageDelayed(8, 100);
                            }
                            break;
                        case 14: { // 定位到拖动的位置
                            // Code 14 is posted by onStopTrackingTouch. It jumps to the target
                            // chosen on the seek bar, hides the seek overlays and resumes play if
                            // a current item exists.
                            player.seekTo((int) seekTargetPosition);
                            if (seekTimeRelativeText != null && seekTimeText != null) {
                                seekTimeText.setVisibility(View.GONE);
                                seekTimeRelativeText.setVisibility(View.GONE);
                            }
                            isLoading = false;
                            if (!isLoading && videoInfo.getCurrent() != null) {
                                player.play();
                            }
                            break;
                        }

                        case 15: { // 刷新播放进度
                            if (player.isPlaying()) {
                                int pos = player.getCurrentPosition();
                                if (lastPosition != pos) {
                                    updateProgress();
                                    lastPosition = pos;
                                }
                                // Aims the next tick at the next whole second, but waits at least
                                // 500 ms. Position 12300 gives 1000-300 = 700 ms, while 12800
                                // gives 200, which is raised to 500. The tick stops once the
                                // player is not playing.
                                long delay = 1000 - (pos % 1000);
                                if (delay < 500) {
                                    delay = 500;
                                }

                                // releaseResources nulls handler, so this check stops the tick
                                // from rescheduling after teardown.
                                if (handler != null) {
                                    sendEmptyMessageDelayed(15, delay);
                                }
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                    Logger.error("VideoPlayer_Game", "handlemessage error e=" + e.toString() + " msg=" + msg.toString());
                }
            }
        };
    }

    private void showCommentFragment() {
        // Switches to the playing layout before the list appears.
        showPlayingState();
        if (commentFragment == null) {
            // Added only once. The listeners are set on the instance right after the transaction
            // is scheduled: clicks go to showReplyHint, and deletes go to deleteComment after a
            // confirm dialog.
            commentFragment = new CommentFragment();
            FragmentTransaction ft = ((VideoPlayer) activity).getSupportFragmentManager().beginTransaction();
            ft.add(R.id.game_fragment, commentFragment);
            ft.commitAllowingStateLoss();
            commentFragment.setItemClickListener(new CommentFragment.OnCommentClickListener() {
                @Override
                public void onCommentClick(Comment2 comment) {
                    showReplyHint(comment);
                }
            });
            commentFragment.setDeleteListener(new CommentFragment.OnDeleteListener() {
                @Override
                public void onDelete(final Comment2 comment) {
                    final ConfirmDialog dialog = ConfirmDialog.createWithTexts(getString(R.string.cancel),
                            getString(R.string.done), getString(R.string.delete_comment_tip));
                    dialog.setListener(new ConfirmDialog.ButtonListener() {
                        @Override
                        public void onNegativeClick() {
                            dialog.dismissAllowingStateLoss();
                        }

                        @Override
                        public void onPositiveClick() {
                            deleteComment(comment);
                            dialog.dismissAllowingStateLoss();
                        }
                    });
                    dialog.show(getFragmentManager(), "");
                }
            });
        }
        // Shown on every call, including when the fragment already exists.
        gameFragmentContainer.setVisibility(View.VISIBLE);
        // 拦截信息栏的触摸事件，防止点击穿透
        infoBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @SuppressLint("NewApi")
    private void initSurface() {
        RelativeLayout surfaceLayout = (RelativeLayout) rootView.findViewById(R.id.video_root_view);
        surfaceView = new SurfaceView(activity);
        SurfaceView tmpView = (SurfaceView) surfaceView;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(videoWidth, videoHeight);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        tmpView.setLayoutParams(params);
        surfaceLayout.addView(tmpView, 0);
        tmpView.getHolder().addCallback(this);
        if (player != null) {
            // Attaches the display only when the shared player is already present.
            player.setDisplay(tmpView.getHolder());
        }
    }

    @Override
    public void onPlayerReset() {
        super.onPlayerReset();
    }

    private void showNoLiveView() {
        // Hides the surface and every playback control but keeps the top bar and back icon, so the
        // only way forward is to leave.
        Logger.error("VideoPlayer_Game", "showNoLiveView");
        RelativeLayout surfaceLayout = (RelativeLayout) rootView.findViewById(R.id.video_root_view);
        if (surfaceView != null) {
            surfaceView.setVisibility(View.GONE);
        }

        topBar.setVisibility(View.VISIBLE);
        rateButton.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
        rootView.findViewById(R.id.rl_seekbar).setVisibility(View.GONE);
        rootView.findViewById(R.id.back_icon).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.LoadingProgressBar).setVisibility(View.GONE);
        rootView.findViewById(R.id.LoadingPercent).setVisibility(View.GONE);
        rootView.findViewById(R.id.resumebutton).setVisibility(View.GONE);
        rootView.findViewById(R.id.video_root_view).setVisibility(View.VISIBLE);

        bottomInputBar.setVisibility(View.GONE);
    }

    /**
     * 删除评论
     *
     * @param comment
     */
    private void deleteComment(final Comment2 comment) {
        // comment.id is parsed as a long before the request, so a non-numeric id throws here. On
        // success the list reloads, the id is recorded and the result intent is rebuilt.
        SocialApi.getInstance().deleteComment(Long.parseLong(comment.id), new ResponseCallback<PagedData<Void>>() {
            @Override
            public void onSuccess(PagedData<Void> response) {
                commentFragment.refreshComments();
                CommonUtils.showToast(getString(R.string.delete_comment_success));
                if (null == deletedCommentIds) {
                    deletedCommentIds = new ArrayList<String>();
                }
                deletedCommentIds.add(String.valueOf(comment.id));
                Intent intent = new Intent();
                // Each success sets a new result carrying the whole list under
                // delete_fans_comment, so the last one holds every deleted id.
                intent.putExtra("delete_fans_comment", deletedCommentIds);
                getActivity().setResult(Activity.RESULT_OK, intent);
            }

            @Override
            public void onFailure(int errorCode, String errMsg) {
                CommonUtils.showToast(getString(R.string.delete_fail));
            }
        });
    }

    /**
     * 显示回复提示
     */
    public void showReplyHint(Comment2 comment) {
        // Enters reply mode against this comment. The hint becomes the trimmed reply label, then
        // the nickname, then a colon. The mode lasts until sendReply accepts some text.
        isReplyMode = true;
        replyTarget = comment;
        commentInput.setHint((getString(R.string.reply_str).trim()) + comment.nickname + ":");
        CommonUtils.toggleKeyboard(activity);
        commentInput.requestFocus();
    }

    // ----------------------- 控制界面初始化 ----------------------//
    private void initControls() {
        // The back icon and rate button are wired here. The delete button is only bound here; its
        // click listener is attached in showPlayingState, so it does nothing before the playing
        // layout appears.
        topBar = rootView.findViewById(R.id.topview);
        backIcon = (ImageView) topBar.findViewById(R.id.back_icon);
        backIcon.setOnClickListener(this);

        if (rateButton == null) {
            rateButton = (Button) rootView.findViewById(R.id.btn_rate);
            rateButton.setOnClickListener(this);
        }

        deleteButton = (Button) rootView.findViewById(R.id.btn_delete);

        bottomBar = rootView.findViewById(R.id.bottomview);
        playButton = (ImageButton) bottomBar.findViewById(R.id.playbutton);
        playButton.setOnTouchListener(this);
    }

    // ----------------------- 界面控制相关 ----------------------//

    /**
     * 调整视频播放窗口尺寸：宽度取屏幕短边，高度按缩略图比例计算
     */
    private void adjustVideoSize() {
        // Width is the shorter screen side, so the video spans the portrait width whatever the
        // orientation. Height follows the integer ratio resources, multiplying before dividing.
        // With a 1080-pixel width and integers 9 and 16, the height would be 1080*9/16 = 607.
        Point screenSize = CommonUtils.getScreenSize(activity);
        videoWidth = Math.min(screenSize.x, screenSize.y);
        videoHeight = videoWidth * getResources().getInteger(R.integer.h_thumb_height_def)
                / getResources().getInteger(R.integer.h_thumb_width_def);
        ViewGroup.LayoutParams params = rootView.findViewById(R.id.video_root_view).getLayoutParams();
        params.height = videoHeight;
        params.width = videoWidth;
        ViewGroup.LayoutParams previewParams = previewImage.getLayoutParams();
        previewParams.height = videoHeight;
        previewParams.width = videoWidth;
    }

    /**
     * 控制bar的显示或者隐藏
     *
     * @param visible
     * @param reset
     * @return visible
     */
    public boolean setControlBarVisible(boolean visible, boolean reset) {
        // Returns at once when the state already matches, so repeated calls do not restart
        // animations or timers. Showing the bars reschedules the 5 s auto-hide. Hiding them also
        // closes open popups. Slides play only when reset is true and the bar really changes
        // visibility.
        Logger.debug("VideoPlayer_Game", "controlBarVisible:" + visible + " " + "misCtrlBarShowing = " + controlBarVisible);
        if (controlBarVisible == visible) {
            return controlBarVisible;
        }

        if (handler != null) {
            handler.removeMessages(1);
        }

        if (visible) {
            if (bottomBar.getVisibility() != View.VISIBLE && reset) {
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_in_bottom_anim);
                bottomBar.startAnimation(animation);
            }

            bottomBar.setVisibility(View.VISIBLE);
            if(topBar.getVisibility() != View.VISIBLE && reset){
                Animation animation = AnimationUtils.loadAnimation(activity,R.anim.slide_in_top_anim);
                topBar.startAnimation(animation);
            }
            topBar.setVisibility(View.VISIBLE);
            // 5秒隐藏控制条
            if (handler != null) {
                handler.sendEmptyMessageDelayed(1, 5000);
            }
        } else {
            // 隐藏的同时 隐藏掉选择清晰度的popupWindow
            if (null != definitionPopup) {
                definitionPopup.dismiss();
            }

            if (null != popupMenu)
            {
                popupMenu.dismiss();
            }

            if (bottomBar.getVisibility() != View.GONE && reset) {
                Animation animation = AnimationUtils.loadAnimation(activity,R.anim.slide_out_bottom_anim);
                bottomBar.startAnimation(animation);
            }
            bottomBar.setVisibility(View.GONE);
            if(topBar.getVisibility() != View.GONE && reset){
                Animation animation = AnimationUtils.loadAnimation(activity,R.anim.slide_out_top_anim);
                topBar.startAnimation(animation);
            }
            topBar.setVisibility(View.GONE);
        }
        controlBarVisible = visible;
        return controlBarVisible;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // 分享
            case R.id.share_btn:
            {
                // Sends the share request on the main bus with the type "4" and the video id as
                // the target; the anchor view goes along for placing the share UI.
                String videoId = videoInfo.getOverlay().videoId;
                ShowShareEvent event = new ShowShareEvent(getActivity(), v);
                event.mType = "4";
                event.mTargetType = videoId;
                BusProvider.getInstance().getMainBus().post(event);
                break;
            }
            // 返回按钮
            case R.id.back_icon:
            {
                closePlayer();
                break;
            }
            // 清晰度按钮
            case R.id.btn_rate:
            {
                v.getHeight();
                showRatePopup(v, 0, 0);
                break;
            }
            case R.id.btn_delete:
            {
                // On confirm with a network connection, a server timestamp is fetched first, and
                // the delete call then carries it. The outcome goes to deleteVideoCallback. The
                // dialog closes right after the request starts, without waiting for the result.
                final ConfirmDialog dialog = ConfirmDialog.createWithTexts(getString(R.string.cancel), getString(R.string.done), getString(R.string.delete_video_dlg_tip));
                dialog.setListener(new ConfirmDialog.ButtonListener() {
                    @Override
                    public void onNegativeClick() {
                        dialog.dismissAllowingStateLoss();
                    }

                    @Override
                    public void onPositiveClick() {
                        if (NetworkUtils.isNetworkConnected()){
                            ChuShouApi.getInstance().fetchTimestamp(new ChuShouApi.TimestampCallback() {
                                @Override
                                public void onTimestamp(String ts) {
                                    SocialApi.getInstance().deleteGameVideo(videoInfo.getOverlay().videoId, ts, deleteVideoCallback);
                                }
                            });
                        } else{
                            CommonUtils.showToast(getString(R.string.s_no_available_network));
                        }
                        dialog.dismissAllowingStateLoss();
                    }
                });
                dialog.show(getFragmentManager(), "");
                break;
            }
            case R.id.btn_send: {
                // The same button sends a new comment or a reply, depending on the mode that
                // showReplyHint set.
                if(!isReplyMode){
                    sendComment(commentInput.getText().toString());
                }else{
                    sendReply(commentInput.getText().toString());
                }
                break;
            }
        }
    }

    /**
     * 隐藏preview
     */
    @Override
    protected void hidePreview() {
        // isShown also checks the ancestors, so the image is hidden only when it is actually on
        // screen.
        if (previewImage.isShown()) {
            previewImage.setVisibility(View.GONE);
        }
    }

    // ----------------------- 播放控制与获取 ----------------------//
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns true only for ACTION_DOWN. Claiming the down event makes the view keep receiving
        // the rest of that gesture, including the ACTION_UP the resume button acts on.
        switch (v.getId()) {
            // 界面点击停止按钮
            case R.id.resumebutton: {
                // On release there are three paths: a user pause resumes and tells the host; a
                // finished video tells the host and replays from the start; any other state
                // toggles through switchPlayback. Press-down only swaps in the pressed artwork.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // 手动暂停时，点击继续播放按钮
                    if (isPausedByUser) {
                        isPausedByUser = false;
                        videoInfo.setPaused(false);
                        resumePlayback();
                        updatePlayButton(false, !animateBar);
                        ((VideoPlayer) activity).updatePlayer(true, null);
                    }
                    // 播放结束后，重新播放视频
                    else if (player.isStopped()) {
                        Logger.error("VideoPlayer_Game", "replay this video...");
                        ((VideoPlayer) activity).updatePlayer(false, null);
                        isLoading = false;
                        replayVideo(true);
                        updatePlayButton(false, !animateBar);
                    } else {
                        switchPlayback(true);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    resumeButton.setBackgroundResource(R.drawable.btn_pause_down);
                }
                break;
            }
            case R.id.playbutton: {
                switch (event.getAction()) {
                    // The play button acts on press-down. Its ACTION_UP only redraws the icon from
                    // whatever state the player reached.
                    case MotionEvent.ACTION_DOWN:
                        if (player.isPlaying()) {
                            // 暂停播放
                            pausePlayback(true);
                        }
                        // 手动暂停时，点击继续播放按钮
                        else if (isPausedByUser) {
                            isPausedByUser = false;
                            videoInfo.setPaused(false);
                            resumePlayback();
                            ((VideoPlayer) activity).updatePlayer(true, null);
                        }
                        // 播放结束后，重新播放视频
                        else if (player.isStopped()) {
                            Logger.error("VideoPlayer_Game", "replay this video...");
                            ((VideoPlayer) activity).updatePlayer(false, null);

                        } else {
                            switchPlayback(true);
                        }
                        // The first branch updates state and notifies VideoPlayer, and resumes a
                        // user pause itself. This second check runs only if the player is still
                        // not playing.
                        if (!player.isPlaying()) {
                            if (isPausedByUser) {
                                // 手动暂停时，点击继续播放按钮
                                isPausedByUser = false;
                                resumePlayback();
                            } else if (player.isStopped()) {
                                // 播放结束后，重新播放视频
                                Logger.error("VideoPlayer_Game", "replay this video...");
                                replayVideo(true);
                            }
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        // Playing shows the pause icon with no overlay. Stopped shows the play
                        // icon with the overlay hidden. Otherwise the play icon shows and the
                        // overlay appears unless animateBar is set.
                        if (player.isPlaying()) {
                            updatePlayButton(true, false);
                        } else if (player.isStopped()) {
                            updatePlayButton(false, false);
                        } else {
                            updatePlayButton(false, !animateBar);
                        }
                        break;
                }
                break;
            }
        }
        return event.getAction() == MotionEvent.ACTION_DOWN ? true : false;
    }

    /**
     * clean=true means playing: pause icon, overlay hidden. With clean=false, the overlay changes
     * only when its visibility differs from show. For example, show=true with the overlay gone
     * sets the resume art and makes it visible, while a repeat call with the same value changes
     * nothing.
     */
    @Override
    protected void updatePlayButton(boolean clean, boolean show) {
        if (clean) {
            if (null != playButton) {
                playButton.setBackgroundResource(R.drawable.btn_pause_selector);
            }
            if (null != resumeButton) {
                resumeButton.setVisibility(View.GONE);
            }
        } else {
            if (null != playButton) {
                playButton.setBackgroundResource(R.drawable.btn_play_selector);
            }
            if (resumeButton != null && (show != (resumeButton.getVisibility() == View.VISIBLE))) {
                if (show) {
                    resumeButton.setBackgroundResource(R.drawable.resume);
                    resumeButton.setVisibility(View.VISIBLE);
                } else {
                    resumeButton.setVisibility(View.GONE);
                }
            }
        }
    }

    // ----------------------- 播放状态切换界面 ----------------------//

    /**
     * 显示加载状态界面
     */
    private void showLoadingState() {
        // Marks the bars as visible to match the top bar, so the first single tap hides them. The
        // comment list and info bar wait for onDataLoaded.
        topBar.setVisibility(View.VISIBLE);
        rateButton.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
        rootView.findViewById(R.id.back_icon).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.LoadingProgressBar).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.video_root_view).setVisibility(View.VISIBLE);
        controlBarVisible = (topBar.getVisibility() == View.VISIBLE);
        gameFragmentContainer.setVisibility(View.GONE);
        infoBar.setVisibility(View.GONE);
    }

    /**
     * 显示视频播放界面
     */
    private void showPlayingState() {
        // The delete button becomes visible and clickable only here, from showCommentFragment.
        topBar.setVisibility(View.VISIBLE);
        rateButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        deleteButton.setOnClickListener(this);
        bottomBar.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.back_icon).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.LoadingProgressBar).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.video_root_view).setVisibility(View.VISIBLE);
    }

    @Override
    public void showErrorState(String message) {
        // A null videoInfo means initPlayer never ran, so there is nothing to tear down. Otherwise
        // the surface is detached and nulled, after which SeekBarListener ignores progress
        // changes.
        if (null == videoInfo) {
            return;
        }
        super.showErrorState(message);
        if(surfaceView != null){
            surfaceView.setVisibility(View.GONE);
            ((ViewGroup)rootView.findViewById(R.id.video_root_view)).removeView(surfaceView);
            surfaceView = null;
        }
        RelativeLayout surfaceLayout = (RelativeLayout) rootView.findViewById(R.id.video_root_view);
        if (surfaceView != null) {
            surfaceView.setVisibility(View.GONE);
        }

        topBar.setVisibility(View.VISIBLE);
        rateButton.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
        rootView.findViewById(R.id.back_icon).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.LoadingProgressBar).setVisibility(View.GONE);
        rootView.findViewById(R.id.LoadingPercent).setVisibility(View.GONE);
        rootView.findViewById(R.id.resumebutton).setVisibility(View.GONE);
        rootView.findViewById(R.id.video_root_view).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.rl_seekbar).setVisibility(View.GONE);
        infoBar.setVisibility(View.GONE);
        bottomInputBar.setVisibility(View.GONE);

        gameFragmentContainer.setVisibility(View.GONE);
    }

    @Override
    protected void showDefinitionMenu() {
        if (null == definitionPopup) {
            View layout;
            PlayItem item;
            LayoutInflater layoutInflater = LayoutInflater.from(activity);
            layout = layoutInflater.inflate(R.layout.definition_layout, null);
            layout.setBackgroundColor(getResources().getColor(R.color.black_90));
            if (player != null) {
                ArrayList<PlayItem> arrAll = videoInfo.items;
                if (arrAll == null || arrAll.size() <= 0)
                    return;
                final LinearLayout llContent = (LinearLayout) layout.findViewById(R.id.ll_layout);
                int definitionSize = 0;
                RadioButton cbSd;
                RadioButton cbHd;
                RadioButton cbShd;
                for (int i = 0, size = arrAll.size(); i < size; i++)
                {
                    item = arrAll.get(i);
                    View content = LayoutInflater.from(activity).inflate(R.layout.definition_item, null, false);
                    TextView text = (TextView) content.findViewById(R.id.tv_name);
                    // An empty label hides the row's name text and leaves only the quality
                    // buttons.
                    if (item.label.equals("")) {
                        text.setVisibility(View.GONE);
                    } else {
                        text.setText(item.label);
                    }
                    cbSd = (RadioButton) content.findViewById(R.id.cb_sd);
                    cbSd.setTag(item);
                    cbSd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectDefinition(v, llContent, "biaoqing");
                        }
                    });
                    cbHd = (RadioButton) content.findViewById(R.id.cb_hd);
                    cbHd.setTag(item);
                    cbHd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectDefinition(v, llContent, "gaoqing");
                        }
                    });
                    cbShd = (RadioButton) content.findViewById(R.id.cb_shd);
                    cbShd.setTag(item);
                    cbShd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectDefinition(v, llContent, "chaoqing");
                        }
                    });
                    // Tracks the largest number of non-empty URLs in any one row, capped at 3.
                    // Rows offering two URLs and then three end at 3, so the popup is three
                    // item-widths wide.
                    if (definitionSize < 3) {
                        int count = !CommonUtils.isEmptyOrNull(item.sdUrl) ? 1 : 0;
                        count += !CommonUtils.isEmptyOrNull(item.hdUrl) ? 1 : 0;
                        count += !CommonUtils.isEmptyOrNull(item.shdUrl) ? 1 : 0;
                        if (count > definitionSize) {
                            definitionSize = count;
                        }
                    }
                    cbSd.setVisibility(CommonUtils.isEmptyOrNull(item.sdUrl) ? View.GONE : View.VISIBLE);
                    cbHd.setVisibility(CommonUtils.isEmptyOrNull(item.hdUrl) ? View.GONE : View.VISIBLE);
                    cbShd.setVisibility(CommonUtils.isEmptyOrNull(item.shdUrl) ? View.GONE : View.VISIBLE);
                    cbHd.getVisibility();
                    cbSd.getVisibility();
                    RadioGroup rgDefi = (RadioGroup) content.findViewById(R.id.rg_defi);
                    rgDefi.setTag(item);

                    // The button whose URL equals the current item's selectedUrl starts checked;
                    // if none match, the row has no selection.
                    PlayItem playItem = videoInfo.getCurrent();
                    if (playItem != null) {
                        if (playItem.selectedUrl.equals(item.sdUrl)) {
                            rgDefi.check(R.id.cb_sd);
                        } else if (playItem.selectedUrl.equals(item.hdUrl)) {
                            rgDefi.check(R.id.cb_hd);
                        } else if (playItem.selectedUrl.equals(item.shdUrl)) {
                            rgDefi.check(R.id.cb_shd);
                        }
                    }
                    llContent.addView(content);
                    // The divider under the last row is hidden so the list ends without a line.
                    if (i == arrAll.size() - 1) {
                        content.findViewById(R.id.diliver).setVisibility(View.GONE);
                    } else {
                        content.findViewById(R.id.diliver).setVisibility(View.VISIBLE);
                        content.findViewById(R.id.diliver).setBackgroundColor(
                                getResources().getColor(R.color.pop_win_p_diliver_color));
                    }
                }
                int width = definitionSize
                        * getResources().getDimensionPixelSize(R.dimen.videoplayer_pop_item_width);
                definitionPopup = new PopupWindow(layout, width, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Focusable plus outside-touchable with a background set, so a tap outside the
                // popup closes it.
                definitionPopup.setFocusable(true);
                definitionPopup.setOutsideTouchable(true);
                definitionPopup
                        .setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.popwindow_bg));
                definitionPopup.update();
            }

        }
    }

    @Override
    protected boolean onSingleTap(GestureListener g, MotionEvent e) {
        if (handler != null) {
            CommonUtils.hideKeyboard(rootView);
            if (controlBarVisible) {
                setControlBarVisible(false, true);
            } else {
                setControlBarVisible(true, true);
            }
        }
        return false;
    }


    @Override
    protected boolean onScroll(GestureListener g, MotionEvent e1, MotionEvent e2, float distanceX,
                               float distanceY) {
        Logger.debug("VideoPlayer_Game", "[doScroll]");

        if (e1 == null || e2 == null) {
            return false;
        }

        int xSpace = (int) (e1.getRawY() - e2.getRawY());
        int x = (int) (e2.getRawX() - e1.getRawX());

        if (g.state == 0) {
            // 水平滑动距离足够时进入拖动定位状态
            if ((previewDuration > 0) && (Math.abs(xSpace) < Math.abs(x)) && Math.abs(x) > 5) {
                isScrolling = true;
                g.state = 3;
                if (progressBar != null) {
                    g.startProgress = progressBar.getProgress();
                }
            }
        } else if (g.state == 3) {

            seekOffset = calcSeekOffset(x);

            if (seekOffset != 0) {
                int position = player.getCurrentPosition();
                int duration = player.getDuration();
                int newPosition = seekOffset + position;
                if (newPosition < 0) {
                    seekOffset = 0 - position;
                    newPosition = 0;
                } else if (newPosition > duration) {
                    seekOffset = duration - position;
                    newPosition = duration;
                }

                if (seekTimeRelativeText != null && seekTimeText != null) {
                    seekTimeText.setVisibility(View.VISIBLE);
                    seekTimeRelativeText.setVisibility(View.VISIBLE);

                    seekTimeText.setText(CommonUtils.formatTimestamp(newPosition, false));
                    seekTimeRelativeText.setText(CommonUtils.formatTimestamp(seekOffset, true));
                }

                if (duration > 1000 && progressBar != null) {
                    // Uses the same 0–1000 scale as updateProgress. With a 120000 ms duration each
                    // unit is 120 ms, so a 60000 ms target gives 500. Durations of 1000 ms or less
                    // are skipped to avoid a zero divisor.
                    int pos = newPosition / (duration / 1000);
                    progressBar.setProgress(pos);
                }
            }
        }

        return true;
    }

    @Override
    protected void updateProgress() {
        // 如果seek或者滚动时不刷新
        if (isSeeking || isScrolling) {
            return;
        }
        try {
            int position = 0;
            int duration = 0;

            if (null != player) {
                position = player.getCurrentPosition();
                duration = player.getDuration();
            }

            if (duration > 1000) {

                int pos = (int) (position / (duration / 1000));
                progressBar.setProgress(pos);

                durationText.setText(CommonUtils.formatTimestamp(player.getDuration(), false));
                positionText.setText(CommonUtils.formatTimestamp(position, false));
            }
        } catch (NullPointerException exception) {
            // 控件尚未初始化时忽略
        }
    }

    /**
     * Set when a seek-bar drag starts and cleared when it ends; it pauses updateProgress and
     * enables the target calculation in onProgressChanged.
     */
    private boolean isSeeking = false;

    private TextView durationText = null;
    private TextView positionText = null;

    @SuppressLint("WrongViewCast")
    private void initSeekBar() {
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarl);
        if (null != progressBar) {
            if (progressBar instanceof SeekBar) {
                ((SeekBar) progressBar).setOnSeekBarChangeListener(new SeekBarListener());
            }
            progressBar.setMax(1000);
        }
        durationText = (TextView) rootView.findViewById(R.id.tv_time_duration);
        positionText = (TextView) rootView.findViewById(R.id.tv_time_pos);
        seekTimeText = (TextView) rootView.findViewById(R.id.time_seekbar);
        seekTimeRelativeText = (TextView) rootView.findViewById(R.id.time_seekbar_relative);
    }

    private void setBufferProgress(int percent) {
        // Percent to the 0–1000 scale: 45 becomes 45*1000/100 = 450.
        int progress = (percent * 1000) / 100;
        progressBar.setSecondaryProgress(progress);
    }

    /**
     * The last progress and source seen by SeekBarListener; an identical repeat notification is
     * ignored.
     */
    private int lastProgress = 0;
    private boolean lastFromUser = false;
    /**
     * Translates user drags on the seek bar into a target time. The seek itself is posted as
     * handler code 14 when the touch ends.
     */
    class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {

            // After showErrorState drops the surface there is nothing to seek, so changes are
            // ignored.
            if (null == surfaceView) {
                return;
            }

            if (lastProgress != progress || lastFromUser != fromUser) {
                lastProgress = progress;
                lastFromUser = fromUser;
            } else {
                return;
            }

            if (fromUser) {
                if (isSeeking) {
                    // Scales per-mille progress to milliseconds, dividing first. A 125000 ms video
                    // at progress 400 gives 125*400 = 50000. With 125600 ms, full progress reaches
                    // 125000, which is 600 ms short of the end.
                    seekTargetPosition = player.getDuration() / 1000 * progress;
                }
                positionText.setText(CommonUtils.formatTimestamp((int) seekTargetPosition, false));

                seekTimeText.setText(CommonUtils.formatTimestamp((int) seekTargetPosition, false));
                // The relative text shows the distance from the position captured in
                // onStartTrackingTouch; a negative value is a jump backwards.
                seekTimeRelativeText.setText(CommonUtils.formatTimestamp(
                        (int) seekTargetPosition - seekStartPosition, true));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar arg0) {
            isSeeking = true;
            seekStartPosition = player.getCurrentPosition();
        }

        @Override
        public void onStopTrackingTouch(SeekBar arg0) {
            if (handler != null) {
                if (isSeeking) {
                    isSeeking = false;
                }
                // Replaces any queued seek so that only the latest target is applied.
                handler.removeMessages(14);
                handler.sendEmptyMessage(14);
            }
        }
    }

    /**
     * 发送评论
     *
     * @param text
     * @return true/false
     */
    public boolean sendComment(String text) {
        // Checks the raw text but sends the trimmed copy. Any on-screen view can close the
        // keyboard, which is why the count text is used. The result is true once the request has
        // started, not once the server accepts it. Without a network connection a short toast
        // appears (duration 0 is LENGTH_SHORT) and it returns false.
        if (!CommonUtils.isEmptyOrNull(text)) {
            CommonUtils.hideKeyboard(commentCountText);
            if (NetworkUtils.isNetworkConnected()) {
                pendingComment = text.trim();
                sendTime = System.currentTimeMillis();
                sendCommentRequest(videoInfo.getOverlay().videoId, pendingComment);
                if (commentInput != null) {
                    commentInput.setText(null);
                }
                return true;
            } else {
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.s_no_available_network), 0).show();
            }
        }
        return false;
    }

    /**
     * Posts to the video's line id with the replied comment's id; the request carries the text as
     * typed while pendingComment holds the trimmed copy. Once text passes the checks, the input is
     * cleared, the hint reset and reply mode ended. This happens even when replyTarget is null and
     * no request is sent.
     */
    private boolean sendReply(String text) {
        if (!CommonUtils.isEmptyOrNull(text)) {
            CommonUtils.hideKeyboard(commentCountText);
            if (NetworkUtils.isNetworkConnected()) {
                pendingComment = text.trim();
                sendTime = System.currentTimeMillis();
                if (null != replyTarget) {
                    SocialApi.getInstance().addTimelineComment(videoInfo.getOverlay().lineId, text, String.valueOf(replyTarget.id), new ResponseCallback<PagedData<Void>>() {
                        @Override
                        public void onSuccess(PagedData<Void> response) {
                            Logger.debug("VideoPlayer_Game", " response info " + response.message);
                            commentFragment.refreshComments();
                            getActivity().setResult(Activity.RESULT_OK);
                            CommonUtils.showToast(getString(R.string.reply_comment_success));
                        }

                        @Override
                        public void onFailure(int errorCode, String errMsg) {
                            Logger.debug("VideoPlayer_Game", " response info " + errMsg);
                            CommonUtils.showToast(getString(R.string.reply_comment_fail));
                        }
                    });
                }
                if (commentInput != null) {
                    commentInput.setText(null);
                    commentInput.setHint(getString(R.string.send_msg_hint_tip));
                }
                isReplyMode = false;
                return true;
            } else {
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.s_no_available_network), 0).show();
            }
        }
        return false;
    }

    // 更新 评论数
    @Override
    public void updateCommentCount(String commentCount) {
        // Nothing changes until the comment list exists, including the count text in the info bar.
        if (commentFragment != null) {
            commentFragment.refreshComments();
            commentFragment.onCommentChanged(commentCount);
            commentCountText.setText(commentCount);
        }
    }

    @Override
    public void onPlaybackEnded() {
        isLoading = true;
        resetProgress();
    }

    /**
     * 视频播放完成时更新播放时间
     */
    private void resetProgress() {
        // Shows the resume overlay so the next tap replays. It also marks the helper as paused and
        // resets the seek target, the bar and the position text.
        updatePlayButton(false, true);

        if (null != videoInfo) {
            videoInfo.setPaused(true);
        }
        seekTargetPosition = 0;
        if (null != seekTimeRelativeText && null != seekTimeText) {
            seekTimeText.setVisibility(View.GONE);
            seekTimeRelativeText.setVisibility(View.GONE);
        }

        progressBar.setProgress(0);
        positionText.setText("00:00");
    }

    @Override
    public void onDataLoaded() {
        showCommentFragment();
        if (hasVideoData()) {
            bindVideoInfo();
            showCompleteState();
        } else {
            showErrorState(activity.getString(R.string.str_nodata));
        }
    }

    private void bindVideoInfo() {
        // The share button is bound only here, so sharing works only after video data has loaded.
        VideoDetail video = videoInfo.getOverlay();
        titleText.setText(video.title);
        giftCountText.setText(CommonUtils.formatCountDefault(video.giftCount));
        playCountText.setText(CommonUtils.formatCountDefault(video.playCount));
        commentCountText.setText(CommonUtils.formatCountDefault(video.commentCount));
        infoBar.findViewById(R.id.share_btn).setOnClickListener(this);
        infoBar.setVisibility(View.VISIBLE);
    }

    /**
     * 显示播放成功状态
     */
    private void showCompleteState() {
        // Restores the surface and the controls, slides the input bar in, and starts the 5 s
        // auto-hide, replacing any pending hide.
        Logger.info("VideoPlayer_Game", "on Complete");

        if (surfaceView != null) {
            surfaceView.setVisibility(View.VISIBLE);
        }

        topBar.setVisibility(View.VISIBLE);
        rateButton.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        showBottomBar(true);

        if (handler != null) {
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 5000);
        }

        if (null != videoInfo) {
            videoInfo.getOverlay();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onGestureEnd(MotionEvent e) {

    }

    /**
     * Animates only when the visibility really changes. Hiding uses INVISIBLE, which keeps the
     * bar's layout space, unlike the GONE set in initCommentInput.
     */
    private void showBottomBar(boolean show){
        if(bottomInputBar != null){
            if(show){
                if(bottomInputBar.getVisibility() != View.VISIBLE){
                    bottomInputBar.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(activity,R.anim.slide_in_bottom_anim);
                    bottomInputBar.startAnimation(animation);
                }
            }else{
                if(bottomInputBar.getVisibility() != View.INVISIBLE){
                    bottomInputBar.setVisibility(View.INVISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(activity,R.anim.slide_out_bottom_anim);
                    bottomInputBar.startAnimation(animation);
                }
            }
        }
    }
}
