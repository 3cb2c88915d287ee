/*
 * Runs the full-screen live chat screen shown while a screen recording is live. onCreate picks a
 * portrait or landscape layout from ScreenRecorder.orientation, then wires the camera preview, the
 * chat lists, the gift energy bar, game-name editing and a help drawer, and registers listeners
 * with ChatManager and BangManager. Each chat batch updates chatMsgs and the full list. Its newest
 * one or two messages are queued and dripped into the two-row mini list by pumpMiniQueue, while
 * qualifying gift messages go to broadcastQueue, which WeakChatHandler shows one at a time in the
 * gift bar. uiHandler drives auto-hiding of the controls and tip and a once-a-minute
 * foreground-app check, and onDestroy undoes the registrations made in onCreate.
 */
package com.jalvebex.chushou.ui;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import android4.com.jalvebex.screenrecorder.nativeapi.RecorderUtil;

import com.http.async.ResponseData;
import com.http.async.ResponseHandler;
import com.jalvebex.chushou.api.BangManager;
import com.jalvebex.chushou.api.ChatManager;
import com.jalvebex.chushou.api.ChuShouApi;
import com.jalvebex.chushou.api.RequestSigner;
import com.jalvebex.chushou.api.ResponseCallback;
import com.jalvebex.chushou.api.SocialApi;
import com.jalvebex.chushou.event.BusEvent;
import com.jalvebex.chushou.event.BusProvider;
import com.jalvebex.chushou.event.vo.ReleaseShareEvent;
import com.jalvebex.chushou.event.vo.ScreenCapEvent;
import com.jalvebex.chushou.event.vo.ShowShareEvent;
import com.jalvebex.chushou.event.vo.SynPrivacyEvent;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.ChatMessage;
import com.jalvebex.chushou.model.GiftInfo;
import com.jalvebex.chushou.model.PagedData;
import com.jalvebex.chushou.model.RankInfo;
import com.jalvebex.chushou.screenrecord.ScreenRecorder;
import com.jalvebex.chushou.screenrecord.ScreenRecorderService;
import com.jalvebex.chushou.ui.base.TrackedAppCompatActivity;
import com.jalvebex.chushou.util.AppPreferences;
import com.jalvebex.chushou.util.CameraHelper;
import com.jalvebex.chushou.util.ClickThrottle;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.util.FloatDialog;
import com.jalvebex.chushou.util.Logger;
import com.jalvebex.chushou.util.NetworkUtils;
import com.jalvebex.chushou.util.QrBitmapUtils;
import com.jalvebex.chushou.util.RecordUtils;
import com.jalvebex.chushou.util.StoragePaths;
import com.jalvebex.chushou.view.ActionSheet;
import com.jalvebex.chushou.view.BitmapDrawableWrapper;
import com.jalvebex.chushou.view.ChuShouSurfaceView;
import com.jalvebex.chushou.view.ConfirmDialog;
import com.jalvebex.chushou.view.ContributionDialog;
import com.jalvebex.chushou.view.EmanateView;
import com.jalvebex.chushou.view.GiftProgressBar;
import com.jalvebex.chushou.view.LoadingDialog;
import com.jalvebex.chushou.view.RoundedImageView;
import com.jalvebex.chushou.view.anim.ViewAnimationListener;
import com.jalvebex.chushou.view.span.ChatSegment;
import com.jalvebex.chushou.view.span.SpannableTextBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.tendcloud.tenddata.TCAgent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 飞屏聊天Activity
 */
public class FullScreenChatActivity extends TrackedAppCompatActivity implements SurfaceHolder.Callback{

    private final static String TAG = FullScreenChatActivity.class.getSimpleName();

    private Fragment currentFragment = null;

    private LayoutInflater inflater = null;

    /**
     * 聊天列表
     */
    private RecyclerView chatListView = null;
    /**
     * 聊天
     */
    private ArrayList<ChatMessage> chatMsgs = new ArrayList<>();
    /**
     * 关闭开启聊天列表按钮
     */

    private CheckBox toggleListCheck = null;
    /**
     * 保存消息列表状态
     */
    private boolean msgListOpen = false;

    /**
     * Adapter over chatMsgs. The message listener pairs each change to chatMsgs with a matching
     * notify call, so row positions stay in step with the list.
     */
    private ChatMsgAdapter chatAdapter = null;
    /**
     * 输入框所在布局
     */
    private View sendMsgLayout = null;
    /**
     * 聊天房间底部控制按钮布局
     */
    private View controlBtnLayout = null;
    /**
     * 发送消息编辑框
     */
    private EditText sendMsgEdit = null;

    /**
     * 消息列表
     */
    private boolean msgListEnabled = true;

    /**
     * Taken from the saved nickname in onCreate.
     */
    private String roomKey = null;

    private String pendingTitle = null;

    /**
     * 直播ID
     */
    private long liveId = 0;
    /**
     * 上次发送弹幕
     */
    private String lastSentMsg = null;

    /**
     * mini列表
     */
    private RecyclerView miniMsgList = null;
    /**
     * Rows of the mini list. refreshMiniList and pumpMiniQueue keep it at most miniLimit long by
     * dropping the oldest row before adding to a full list.
     */
    private ArrayList<ChatMessage> miniMsgs = new ArrayList<>(2);
    private MiniMsgAdapter miniAdapter = null;
    /**
     * Used both as the mini list's row cap and as the number of newest messages taken from each
     * batch for it.
     */
    private final int miniLimit = 2;

    /**
     * Messages waiting to enter the mini list. The message listener fills it, and pumpMiniQueue
     * drains it one message per 300 ms step.
     */
    private LinkedBlockingQueue<ChatMessage> miniMsgQueue;
    /**
     * 广播礼物消息队列，依次在礼物条中展示
     */
    private LinkedBlockingQueue<ChatMessage> broadcastQueue;

    /**
     * 是否正在播放mini列表消息
     */
    private volatile boolean pumpingMiniMsg;

    /**
     * 图像缓存
     */
    private HashMap<String,Bitmap> imageCache = new HashMap<>();

    /**
     * 消息筛选按钮
     */
    private Button filterButton = null;
    /**
     * 筛选消息弹出窗口
     */
    private PopupWindow filterPopup = null;
    /**
     * 在线人数
     */
    private TextView onlineTextView = null;

    /**
     * When unchecked, imageSwitchBtn opens the wallpaper action sheet; when checked, the same
     * button switches the camera.
     */
    private CheckBox cameraToggle = null;
    private Button imageSwitchBtn = null;
    private View liveControlLayout = null;
    private View controlTipLayout = null;
    private Button liveControlBtn = null;
    /**
     * Shows the wallpaper bitmap decoded by loadImageAsync. It falls back to the default chat icon
     * when the wallpaper file is deleted.
     */
    private ImageView indicatorImage = null;
    /**
     * Created lazily by showLoading and set back to null by dismissLoading, so each show after a
     * dismiss gets a fresh dialog.
     */
    private LoadingDialog loadingDialog = null;

    private TextView onlineCountText = null;
    private int unreadCount = 0;
    private TextView contributionText = null;

    /**
     * Restored from saved state in onCreate and applied through cameraToggle.setChecked in
     * initCameraControls, which drives the surface and camera state.
     */
    private boolean cameraOpen = false;
    private ChuShouSurfaceView cameraSurface = null;
    private CameraHelper cameraManager = null;
    /**
     * Only round-tripped through saved state under camera_face in this class.
     */
    private int cameraFace = Camera.CameraInfo.CAMERA_FACING_FRONT;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private ActionReceiver actionReceiver = null;

    /**
     * These listener instances are kept in fields so onDestroy can remove exactly the objects that
     * were added to ChatManager.
     */
    private ChatManager.OnMessagesListener chatMsgListener = null;
    private ChatManager.OnViewerCountListener onlineCountListener = null;

    /**
     * Created lazily by the first message batch. showGiftBar and hideGiftBar post to it, so they
     * run only after a batch has arrived.
     */
    private WeakChatHandler messageHandler;
    private GiftProgressBar giftProgressBar;
    private ImageView giftAnchorImage;
    private EmanateView emanateView;
    private LinearLayout giftLayout;
    private TextView levelNameText;
    private TextView currentLevelText;
    private LinearLayout levelAnsLayout;
    /**
     * Energy total shown on the gift bar. It is set from BangManager's point, grows by giftPoint ×
     * count for gifts newer than the last bang time, and returns to 0 when a bang-time query
     * reports a change.
     */
    private int giftTotalPoints = 0;
    private int giftBaseScore = 0;
    /**
     * Level data from BangManager that is handed to emanateView after a bang.
     */
    private List<GiftInfo> levelList = null;
    /**
     * Rank thresholds whose bangPoint values drive findLevelIndex and updateGiftProgress. It stays
     * null until onBangList delivers a point of 0 or more, and the gift-count listener returns
     * early while it is null.
     */
    private List<RankInfo> giftLevels = null;
    private boolean giftPending = false;
    /**
     * Index into giftLevels for the level the current total has reached.
     */
    private int currentLevelIndex = 0;
    private ImageView modifyNameBtn = null;
    private ImageView confirmModifyBtn = null;
    EditText modifyEdit = null;
    TextView liveGameNameText = null;
    private View gameNameLayout;
    private View confirmModifyLayout = null;
    /**
     * Label of an app seen in the foreground for ten checks in a row. toggleGameNameEdit prefers
     * it over the saved game name when prefilling the editor.
     */
    private String pendingGameName = null;

    /**
     * appCheckCount counts samples of a foreign foreground app in the current window of ten.
     * runningApps collects the distinct labels seen in that window, with each label used as both
     * key and value.
     */
    private int appCheckCount = 0;
    private String homePackageName = null;
    private HashMap<String, String> runningApps = new HashMap<String, String>();

    private ChatManager.OnMessageCountListener giftListener = null;
    private CheckBox privacyToggle;

    /**
     * 礼物动画播放出发燃爆
     */
    private boolean playingGift;
    /**
     * Main-thread handler for timed UI work selected by msg.what: 4 toggles the live controls, 5
     * hides the tip, 6 samples the foreground app and reschedules itself, and 8 sets gift progress
     * to arg1, animated when obj is true.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Arrives 5 s after toggleLiveControls or resetHideTimer scheduled it. The
                // controls are visible at that point, so the toggle hides them.
                case 4:
                    toggleLiveControls();
                    break;
                case 5:
                    // The check makes a second hide harmless: showControlTip sends this message at
                    // once when the tip is tapped while already showing.
                    if (controlTipLayout.getVisibility() == View.VISIBLE) {
                        controlTipLayout.
                                setAnimation(AnimationUtils.loadAnimation(asContext(), R.anim.live_control_bottom_top_anim));
                        controlTipLayout.setVisibility(View.GONE);
                    }
                    break;
                case 6:
                    ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    PackageManager pm = getPackageManager();
                    List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
                    if (procList != null && procList.size() > 0) {
                        String packName = null;
                        // Treats the first entry of the running-process list as the foreground
                        // process.
                        ActivityManager.RunningAppProcessInfo info = procList.get(0);
                        if (info != null) {
                            try {
                                // The launcher and this app are not counted as candidate game
                                // apps.
                                if (!info.processName.equals(homePackageName) && !info.processName.equals(getPackageName())) {
                                    packName = info.processName;
                                    ApplicationInfo ai = pm.getApplicationInfo(packName, 0);
                                    String name = pm.getApplicationLabel(ai).toString();
                                    Logger.debug(TAG, " app package name = " + packName);
                                    // Works over a window of ten foreign samples, one per minute.
                                    // If all ten had the same label, runningApps holds one key and
                                    // that label becomes pendingGameName. Two different labels,
                                    // for example nine samples of one app and one of another,
                                    // leave pendingGameName unchanged. The map and the counter are
                                    // then reset for the next window.
                                    appCheckCount++;
                                    runningApps.put(name, name);
                                    if (appCheckCount == 10) {
                                        if (runningApps.size() == 1) {
                                            pendingGameName = runningApps.get(name);
                                        }
                                        runningApps.clear();
                                        appCheckCount = 0;
                                    }
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                    // Runs after every sample, including ones whose lookup threw into the silent
                    // catch, so the loop keeps going once onStop starts it until onDestroy removes
                    // it.
                    sendEmptyMessageDelayed(6, 60 * 1000);
                    break;
                case 8:
                    int point = msg.arg1;
                    // msg.obj must be a Boolean, otherwise this unboxing cast throws.
                    boolean anim = (boolean) msg.obj;
                    giftProgressBar.setProgressAnimated(point, anim);
                    break;
            }
        }
    };
    private DrawerLayout drawerLayout = null;
    /**
     * Hidden until onPageFinished, when it replaces webLoadingBar.
     */
    private WebView levelWebView = null;
    private ProgressBar webLoadingBar = null;
    /**
     * Gift broadcast bar that showGiftBar slides in and hideGiftBar slides out.
     */
    private View giftBarLayout;
    private TextView giftTipText;
    private TextView captureText;

	/**
	 * 自动隐藏延时
	 */
	private final int AUTO_HIDE_MS = 5000;

    /**
     * Restores camera and list state from the bundle before the init methods run, because
     * initCameraControls and initBottomBar apply cameraOpen and msgListOpen to their check boxes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        roomKey = AppPreferences.getInstance().getNickname();
        // liveId is sent with ban requests from the chat rows.
        liveId = AppPreferences.getInstance().getRoomId();
        if (savedInstanceState != null) {
            cameraFace = savedInstanceState.getInt("camera_face");
            cameraOpen = savedInstanceState.getBoolean("camera_is_open");
            unreadCount = savedInstanceState.getInt("unread_msg_count");
            msgListOpen = savedInstanceState.getBoolean("msg_list_is_open");
        }
        inflater = LayoutInflater.from(this);
        View view = null;
        // Orientation 1 gets the portrait layout with ADJUST_RESIZE, so the input bar rises with
        // the keyboard. Any other value gets the landscape layout with ADJUST_NOTHING.
        if (ScreenRecorder.orientation == 1) {
            view = inflater.inflate(R.layout.portrait_full_chat_drawerlayout, null);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else {
            view = inflater.inflate(R.layout.landscanp_full_chat_drawerlayout, null);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        setContentView(view);

        if (ScreenRecorder.orientation == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        cameraSurface = (ChuShouSurfaceView) view.findViewById(R.id.cameraOnTexture_surfaceView);
        // With this activity as the surface callback, surfaceCreated opens the camera whenever
        // cameraSurface becomes visible.
        cameraSurface.getHolder().addCallback(this);

        indicatorImage = (ImageView) view.findViewById(R.id.indicator);
        // When a saved wallpaper file exists, imageUri is pointed at it and the image is decoded
        // off the main thread into indicatorImage.
        if (CommonUtils.wallpaperFile().exists()) {
            imageUri = CommonUtils.wallpaperUri();
            loadImageAsync(imageUri);
        }

        // initChatLists has to run before initBottomBar, which calls toggleListCheck.setChecked on
        // the box that initChatLists looks up. initCameraControls relies on cameraSurface being
        // set above.
        initCameraControls(view);
        initChatLists(view);
        initBottomBar(view);
        initContribution(view);
        privacyToggle = (CheckBox) view.findViewById(R.id.cb_privacy_toggle);
        // The privacy toggle becomes visible on Lollipop or later, or on KitKat when local
        // encoding is supported; otherwise it keeps its layout visibility. A change is posted as
        // SynPrivacyEvent, and onEvent mirrors incoming events back onto the box.
        if (RecordUtils.isLollipopOrLater() || (RecordUtils.isKitKat() && RecorderUtil.getInstance().supportLocalEncoding())) {
            privacyToggle.setVisibility(View.VISIBLE);
            privacyToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    BusProvider.getInstance().getMainBus().post(new SynPrivacyEvent(isChecked));
                    ClickThrottle.getInstance().disableClick(buttonView);
                }
            });
        }
        initGiftViews(view);
        initGameNameEdit(view);

        initDrawer(view);

        // These broadcast actions are handled by ActionReceiver; onDestroy unregisters it.
        actionReceiver = new ActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("online_live_start");
        filter.addAction("offline_action");
        filter.addAction("request_error");
        filter.addAction("online_action_time");
        filter.addAction("finish_current");
        registerReceiver(actionReceiver, filter);

        // Resolves the launcher's package so the foreground-app check in uiHandler can skip it.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo res = getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        homePackageName = res.activityInfo.packageName;
        // Clears the stored message-type filter, so a new screen starts unfiltered until the
        // filter popup writes a value.
        AppPreferences.getInstance().setLiveMsgType(null);

        // Registers for bus events such as SynPrivacyEvent, delivered to onEvent.
        BusProvider.getInstance().getMainBus().register(this);

        int configOrientation = getResources().getConfiguration().orientation;
        int displayOrient = getWindowManager().getDefaultDisplay().getOrientation();
        Logger.debug(TAG, " configOrientation == " + configOrientation + " displayOrient" + displayOrient);
		// The popup itself appears on the first global layout, once share_btn_layout has a size.
		showSharePopup();
    }

    /**
     * The drawer is locked closed, so swipes cannot open it. levelNameText opens it through
     * openDrawer, which still works under the lock. Each opening of the end drawer reloads the
     * help page with the common request parameters and records an analytics event with its URL.
     */
    private void initDrawer(View view) {
        drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        levelWebView = (WebView) view.findViewById(R.id.level_web_view);
        webLoadingBar = (ProgressBar) view.findViewById(R.id.web_loading);
        levelWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                levelWebView.setVisibility(View.VISIBLE);
                webLoadingBar.setVisibility(View.GONE);
            }
        });
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                    String url = NetworkUtils.appendCommonParams(RequestSigner.baseUrl + "rec-help/bang-guide.htm");
                    levelWebView.loadUrl(url);
					Map<String,String> map = new HashMap<>();
					map.put("URL", url);
					TCAgent.onEvent(FullScreenChatActivity.this, "展示网页", null, map);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (!drawerLayout.isDrawerOpen(Gravity.END)) {

                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
    }

    /**
     * Removes the listener instances, receiver and bus subscription added during setup and drops
     * pending uiHandler timers, so delayed work does not reach views after destruction.
     * WeakChatHandler checks isFinishing itself before touching the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(actionReceiver);
        ChatManager.getInstance().removeMessagesListener(chatMsgListener);
        ChatManager.getInstance().removeViewerCountListener(onlineCountListener);
        ChatManager.getInstance().removeMessageCountListener(giftListener);
        BangManager.getInstance().release();
        uiHandler.removeMessages(ACTION_HIDE_TIP);
        uiHandler.removeMessages(ACTION_HIDE_CONTROLS);
        uiHandler.removeMessages(ACTION_CHECK_TOP_APP);
        // ReleaseShareEvent is posted while this object is still registered on the bus, before the
        // unregister call below.
        BusProvider.getInstance().getMainBus().post(new ReleaseShareEvent());
        BusProvider.getInstance().getMainBus().unregister(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.debug(TAG, " onConfig changed orientation == " + newConfig.orientation);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 恢复时若直播服务已不在运行，则释放聊天并结束页面
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // A restore without a running ScreenRecorderService means the live has ended, so chat is
        // released and the screen closes before the base class restores view state.
        if (!CommonUtils.isServiceRunning(this, ScreenRecorderService.class.getName())) {
            Logger.warn(TAG, "finish if was restored and live service was not running");
            ChatManager.getInstance().release();
            finish();
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Shows ChatManager's total count, which the message listener refreshes with each batch.
     * Tapping it opens ContributionDialog.
     */
    private void initContribution(View view) {
        contributionText = (TextView) view.findViewById(R.id.contribution_total_value);
        contributionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContributionDialog dialog = new ContributionDialog();
                dialog.show(getSupportFragmentManager(), "");
            }
        });
        contributionText.setText("" + ChatManager.getInstance().getTotalCount());
    }

	/**
	 * Measures the tip with UNSPECIFIED specs to get its natural size, then waits for the first
	 * global layout, because share_btn_layout has no size before that. The listener removes
	 * itself, so the popup is shown once.
	 */
	private void showSharePopup() {
		View contentView = LayoutInflater.from(this).inflate(R.layout.rec_share_tip_popu, null);
		contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final PopupWindow popupWindow = new PopupWindow(contentView, contentView.getMeasuredWidth(), contentView
				.getMeasuredHeight());
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setOutsideTouchable(true);
		getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						View shareLayout = findViewById(R.id.share_btn_layout);
						int w = popupWindow.getWidth();
						// The offsets place the tip over about 90% of the button's width and raise
						// it above the button. Example: a 200×80 popup over a 100×60 button gives
						// w = (200 − 90) >> 1 = 55 and h = 80 + 51 = 131, shown at (−55, −131)
						// from the anchor.
						w = w - Math.round(shareLayout.getWidth() * 0.9f);
						w = w >> 1;
						int h = popupWindow.getHeight();
						h = h + Math.round(shareLayout.getHeight() * 0.85f);
						popupWindow.showAsDropDown(shareLayout, -w, -h);
						getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				});
	}

    private void initChatLists(View view) {
        miniMsgQueue = new LinkedBlockingQueue<>();
        broadcastQueue = new LinkedBlockingQueue<>();

        chatListView = (RecyclerView) view.findViewById(R.id.chat_msg_list_view);
        // Vertical list. The full list and the mini list get separate layout managers.
        chatListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        chatListView.setHasFixedSize(true);
        toggleListCheck = (CheckBox) view.findViewById(R.id.close_open_list_msg_btn);

        sendMsgLayout = view.findViewById(R.id.send_msg_edit_layout);

        miniMsgList = (RecyclerView) view.findViewById(R.id.mini_msg_list);
        miniAdapter = new MiniMsgAdapter();
        miniMsgList.setAdapter(miniAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacks from the end, so the mini list's few rows sit at the bottom, nearest the input
        // area.
        layoutManager.setStackFromEnd(true);
        miniMsgList.setLayoutManager(layoutManager);
        // Checked shows the full list scrolled to its end and hides the mini list; unchecked does
        // the reverse. The two lists are never shown together.
        toggleListCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    chatListView.setVisibility(View.VISIBLE);
                    chatListView.smoothScrollToPosition(chatAdapter.getItemCount());
                    buttonView.setText(getString(R.string.close_str));
                    miniMsgList.setVisibility(View.GONE);
                } else {
                    chatListView.setVisibility(View.INVISIBLE);
                    buttonView.setText(getString(R.string.open_str));
                    miniMsgList.setVisibility(View.VISIBLE);
                }
            }
        });
        // setChecked fires no listener when the box is already unchecked, so the full list is
        // hidden explicitly just below as well.
        toggleListCheck.setChecked(false);
        if (chatListView.getVisibility() == View.VISIBLE) {
            chatListView.setVisibility(View.INVISIBLE);
        }
        chatAdapter = new ChatMsgAdapter();
        chatListView.setAdapter(chatAdapter);
        // Taps on the cover are routed to mOnClickListener, which behaves like onScreenTapped.
        view.findViewById(R.id.cover).setOnClickListener(mOnClickListener);

        // Detects taps without consuming events: ACTION_DOWN stores the time, and an ACTION_UP
        // within the tap timeout calls onScreenTapped. Returning false leaves scrolling and row
        // clicks working. Both lists share lastTapTime.
        chatListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        lastTapTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (System.currentTimeMillis() - lastTapTime < ViewConfiguration.getTapTimeout()) {
                            onScreenTapped();
                        }
                        break;
                }
                return false;
            }
        });
        miniMsgList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        lastTapTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (System.currentTimeMillis() - lastTapTime < ViewConfiguration.getTapTimeout()) {
                            onScreenTapped();
                        }
                        break;
                }
                return false;
            }
        });

        // Polling starts before the listener is added below. Messages ChatManager already holds
        // are copied in after registration.
        ChatManager.getInstance().startChatPolling();
        chatMsgListener = new ChatManager.OnMessagesListener() {
            @Override
            public void onMessagesUpdated(boolean init, ArrayList<ChatMessage> oldMessages, ArrayList<ChatMessage> latestMessages) {
                final int start = chatAdapter.getItemCount();
                int realCount = latestMessages.size();
                int oldCount = oldMessages.size();
                // An init batch replaces every row: remove all old rows, insert the full list and
                // rebuild the mini list from the new tail.
                if (init) {// 重新刷新整个消息列表
                    chatMsgs.clear();
                    chatAdapter.notifyItemRangeRemoved(0, start);// 原来的消息全部移除
                    chatMsgs.addAll(latestMessages);
                    chatAdapter.notifyItemRangeInserted(0, latestMessages.size());
                    refreshMiniList();// mini列表也刷新一下
                } else if (oldCount > 0) {
                    // Once the full list holds 100 or more, it is treated as a fixed window. If it
                    // is longer than what is shown, the shown rows are overwritten in place and
                    // the extra ones are appended. Example: 90 shown and 100 latest gives 90
                    // changed rows plus 10 inserted at 90.
                    if (realCount >= 100) {
                        if (realCount > start) {// 直接刷新整个列表
                            chatMsgs.clear();
                            final int staticCount = start;
                            // 先更新已有的项
                            chatMsgs.addAll(latestMessages.subList(0, staticCount));
                            chatAdapter.notifyItemRangeChanged(0, staticCount);
                            // 再更新剩余项
                            chatMsgs.addAll(latestMessages.subList(staticCount, realCount));
                            chatAdapter.notifyItemRangeInserted(staticCount, realCount - staticCount);
                        } else {// 只更新oldCount个
                            // The oldest row goes out for each new one appended.
                            for (int i = 0; i < oldCount; i++) {
                                chatMsgs.remove(0);
                                chatAdapter.notifyItemRemoved(0);
                                chatMsgs.add(oldMessages.get(i));
                                chatAdapter.notifyItemInserted(chatMsgs.size() - 1);
                            }
                        }
                    } else {
                        // Below 100, the batch is simply appended. Example: 40 rows and a batch of
                        // 5 inserts rows 40 to 44.
                        chatMsgs.addAll(oldMessages);
                        chatAdapter.notifyItemRangeInserted(start, oldMessages.size());
                    }

                    // 更新mini列表
                    // Takes the last one or two entries of the batch, the newest, for the mini
                    // list: a batch of 1 gives the range [0, 1), a batch of 5 gives [3, 5).
                    int index = oldMessages.size() - miniLimit;
                    // 确定新增消息的头部位置
                    if (index < 0) {
                        index = 0;
                    }
                    // Null entries are skipped, and pumpMiniQueue then starts draining if it is
                    // idle.
                    List<ChatMessage> msgs = oldMessages.subList(index, oldMessages.size());
                    for (ChatMessage msg : msgs) {
                        if (msg != null) {
                            miniMsgQueue.offer(msg);
                        }
                    }
                    pumpMiniQueue();
                }

                // Jumps to the newest row only when the full list is showing; the hidden list is
                // left where it is.
                if (chatListView.getVisibility() == View.VISIBLE) {
                    chatListView.scrollToPosition(chatAdapter.getItemCount() - 1);
                }
                contributionText.setText("" + ChatManager.getInstance().getTotalCount());

                // 广播礼物消息放入broadcastQueue，在礼物条中展示
                for (int i = 0; i < oldCount; i++) {
                    ChatMessage msg = oldMessages.get(i);
                    if (msg != null) {
                        // A message joins the gift bar queue only when its type is 2, it carries a
                        // gift and gift.sendType is 1. Other gifts appear only in the chat lists.
                        if (msg.type == 2 && msg.gift != null) {
                            if (msg.gift.sendType == 1) {
                                broadcastQueue.offer(msg);
                            }
                        }
                    }
                }

                // This is where the handler is created, so gift bar calls depend on a batch having
                // arrived first.
                if (messageHandler == null) {
                    messageHandler = new WeakChatHandler(FullScreenChatActivity.this);
                }
                // The handler ignores this message when the queue is empty or a bar is already
                // showing.
                messageHandler.sendEmptyMessage(ACTION_POP_BROADCAST);
            }
        };
        ChatManager.getInstance().addMessagesListener(chatMsgListener);
        // Seeds the lists with the history ChatManager already holds, so reopening the screen
        // shows messages before the next batch arrives.
        if (ChatManager.getInstance().allMessages.size() != 0) {
            chatMsgs.clear();
            chatMsgs.addAll(ChatManager.getInstance().allMessages);
            chatAdapter.notifyDataSetChanged();
            refreshMiniList();// mini列表也刷新一下
        }
    }

    private void initGiftViews(View view) {
        giftProgressBar = (GiftProgressBar) view.findViewById(R.id.gift_progressbar);
        giftAnchorImage = (ImageView) view.findViewById(R.id.play_gift_animation_anchor);
        levelNameText = (TextView) view.findViewById(R.id.level_name);
        emanateView = (EmanateView) view.findViewById(R.id.emanate_view);
        giftLayout = (LinearLayout) view.findViewById(R.id.play_gift_layout);
        currentLevelText = (TextView) view.findViewById(R.id.current_level);
        levelAnsLayout = (LinearLayout) view.findViewById(R.id.gift_level_ans_layout);

        // The emanate animation is positioned relative to the gift anchor image.
        emanateView.setAnchorView(giftAnchorImage);
        // After the first layout, giftLayout is pulled up and levelAnsLayout pulled down by the
        // progress bar's bottom margin, so both overlap the bar. The listener then removes itself.
        giftProgressBar.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) giftLayout
                                .getLayoutParams();
                        params.topMargin = -(int) (giftProgressBar.getProBarMarginBottom());
                        giftLayout.setLayoutParams(params);

                        LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) levelAnsLayout
                                .getLayoutParams();
                        params1.bottomMargin = -(int) (giftProgressBar.getProBarMarginBottom());
                        levelAnsLayout.setLayoutParams(params1);
                        giftProgressBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

        // Taps are ignored while the animation runs. Otherwise playingGift is set and polling
        // restarts, and the next onBangList reply sees the flag and queries the bang time.
        giftAnchorImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emanateView.isAnimating()) {
                    return;
                }
                playingGift = true;
                BangManager.getInstance().startPolling();
            }
        });
        BangManager.getInstance().setBangListCallback(new BangManager.BangListCallback() {
            @Override
            public void onBangList(List<RankInfo> ranks, List<GiftInfo> levels, int point) {
                // A negative point carries no new level data. If a tap is pending, it only logs
                // the bang with the current threshold and queries the bang time.
                if (point < 0) {
                    if (playingGift) {
                        playingGift = false;
						Map<String, String> map = new HashMap<>();
						map.put("能量值", String.valueOf(giftLevels.get(currentLevelIndex).bangPoint));
						TCAgent.onEvent(FullScreenChatActivity.this, "放炮", null, map);
                        BangManager.getInstance().queryBangTime();
                    }
                } else {
                    // Stores the fresh total and levels, then finds the level the total falls in.
                    giftTotalPoints = point;
                    levelList = levels;
                    giftLevels = ranks;
                    currentLevelIndex = findLevelIndex();
                    int currentMaxPoint = giftLevels.get(currentLevelIndex).bangPoint;
                    // Above the current threshold, the anchor becomes visible. A pending tap shows
                    // the bang icon and queries the bang time; otherwise the ready icon, the
                    // current name and the next level's name are shown, or the current name again
                    // at the top level. At or below the threshold, the anchor is hidden.
                    if (giftTotalPoints > currentMaxPoint) {
                        if (giftLayout.getVisibility() == View.INVISIBLE) {
                            giftLayout.setVisibility(View.VISIBLE);
                        }
                        if (playingGift) {
                            ImageLoader.getInstance().displayImage(giftLevels.get(currentLevelIndex).bangIcon, giftAnchorImage);
                            playingGift = false;
							Map<String, String> map = new HashMap<>();
							map.put("能量值", String.valueOf(currentMaxPoint));
							TCAgent.onEvent(FullScreenChatActivity.this, "放炮", null, map);
                            BangManager.getInstance().queryBangTime();
                        } else {
                            ImageLoader.getInstance().displayImage(giftLevels.get(currentLevelIndex).readyIcon, giftAnchorImage);
                            currentLevelText.setText(giftLevels.get(currentLevelIndex).bangName);
                            if (currentLevelIndex < giftLevels.size() - 1) {
                                levelNameText.setText(giftLevels.get(currentLevelIndex + 1).bangName);
                            } else {
                                levelNameText.setText(giftLevels.get(currentLevelIndex).bangName);
                            }
                        }
                    } else {
                        levelNameText.setText(giftLevels.get(currentLevelIndex).bangName);
                        giftLayout.setVisibility(View.INVISIBLE);
                    }
                    // The bar jumps to the polled value without animation.
                    updateGiftProgress(false);
                }
            }
        });

        BangManager.getInstance().setBangTimeCallback(new BangManager.BangTimeCallback() {
            @Override
            public void onResult(boolean changed, String errMsg) {
                // A changed bang time means a bang took effect, so level, base score and total
                // return to zero and the bar animates back. A failure clears playingGift and shows
                // the server message.
                if (changed) {
                    currentLevelIndex = 0;
                    giftBaseScore = 0;
                    giftTotalPoints = 0;
                    emanateView.setGiftLevels(levelList);
                    levelNameText.setText(giftLevels.get(currentLevelIndex).bangName);
                    updateGiftProgress(true);
                } else {
                    playingGift = false;
                    CommonUtils.showToast(errMsg);
                }
            }
        });
        // Counted gifts add giftPoint × count only when created after the last bang time, so gifts
        // from before a bang do not refill the bar. While the animation runs or before levels
        // arrive, only the total changes.
        ChatManager.getInstance().addMessageCountListener(giftListener = new ChatManager.OnMessageCountListener() {
            @Override
            public void onMessageCount(int count, ChatMessage msg) {
                if (BangManager.getInstance().getBangTime() < msg.createdTime) {
                    giftTotalPoints += msg.gift.giftPoint * msg.gift.count;
                }
                if (emanateView.isAnimating() || giftLevels == null) {
                    return;
                }
                int currentMaxPoint = giftLevels.get(currentLevelIndex).bangPoint;
                // Crossing the current threshold shows the anchor, advances the level and shows
                // its ready icon. The next level's name is shown unless the level is the last one.
                if (giftTotalPoints > currentMaxPoint) {
                    if (giftLayout.getVisibility() == View.INVISIBLE) {
                        giftLayout.setVisibility(View.VISIBLE);
                    }
                    currentLevelIndex = findLevelIndex();
                    ImageLoader.getInstance().displayImage(giftLevels.get(currentLevelIndex).readyIcon, giftAnchorImage);
                    currentLevelText.setText(giftLevels.get(currentLevelIndex).bangName);
                    if (currentLevelIndex < giftLevels.size() - 1) {
                        levelNameText.setText(giftLevels.get(currentLevelIndex + 1).bangName);
                    }
                }
                updateGiftProgress(true);
            }
        });
        // When the bar finishes resetting, the anchor is hidden, the animation cleared and
        // BangManager polled again for fresh levels.
        giftProgressBar.setResetCallback(new GiftProgressBar.ResetCallback() {
            @Override
            public void onReset() {
                resetGiftBar();
                BangManager.getInstance().startPolling();
            }
        });
        levelNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.END);
            }
        });

        // The first poll fills giftLevels through onBangList.
        BangManager.getInstance().startPolling();

		giftBarLayout = findViewById(R.id.ll_gift_bar);
		giftTipText = (TextView) findViewById(R.id.tv_tip);
		// The selected state is what lets a TextView with marquee ellipsize scroll its text.
		giftTipText.setSelected(true);
		captureText = (TextView) findViewById(R.id.tv_capture);
		// The gift bar stays hidden until showGiftBar runs.
		giftBarLayout.setVisibility(View.GONE);
	}

    /**
     * Hides the gift anchor and resets the emanate animation.
     */
    private void resetGiftBar() {
        giftLayout.setVisibility(View.INVISIBLE);
        emanateView.reset();
    }

    /**
     * Places the popup above the button: y moves up by the window height, the button height and
     * the bottom margin, and x moves left by half of filter_msg_window_height and right by half
     * the button width. The popup and its boxes are built on the first call; later calls only
     * reshow it when hidden.
     */
    private void showFilterPopup(final View v) {
        int offsetY = -getResources().getDimensionPixelSize(R.dimen.filter_msg_window_height);
        offsetY -= v.getMeasuredHeight() + getResources().getDimensionPixelSize(
                R.dimen.filter_msg_window_margin_bottom);

        int offsetX = -getResources().getDimensionPixelSize(R.dimen.filter_msg_window_height) / 2
                + v.getMeasuredWidth() / 2;
        if (filterPopup == null) {
            final View contentView = LayoutInflater.from(this).inflate(R.layout.msg_filter_window_layout, null);
            filterCheckBoxes = new HashMap<>();
            filterPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                filterPopup.setAttachedInDecor(false);
            }
            filterPopup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            filterPopup.setOutsideTouchable(true);
            filterPopup.showAsDropDown(v, offsetX, offsetY, Gravity.TOP);
            // Rebuilds the filter on each box change from the tags of all checked boxes joined by
            // '#'. With only the chat box checked the buffer is 6#5#, and trimming the last '#'
            // stores 6#5. With none checked it stays empty. ChatManager then re-filters its
            // messages.
            CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    StringBuffer stringBuffer = new StringBuffer();

                    for (CheckBox checkBox : filterCheckBoxes.values()) {
                        if (checkBox.isChecked()) {
                            stringBuffer.append(checkBox.getTag() + "#");
                        }
                    }
                    int lastIndex = stringBuffer.lastIndexOf("#");
                    if (lastIndex > 0) {
                        stringBuffer.delete(lastIndex, stringBuffer.length());
                    }
                    AppPreferences.getInstance().setLiveMsgType(stringBuffer.toString());
                    ChatManager.getInstance().updateMessages();
                    // The button shows the filtered look while any box is checked and reverts only
                    // when all three are unchecked.
                    if (isChecked) {
                        filterButton.setBackgroundResource(R.drawable.filter_msg_success_btn);
                    } else {
                        if (findCheckBox(contentView, R.id.filter_gift_check).isChecked()
                                || findCheckBox(contentView, R.id.filter_sys_msg_check).isChecked()
                                || findCheckBox(contentView, R.id.filter_chat_msg_check).isChecked()) {
                        } else {
                            filterButton.setBackgroundResource(R.drawable.no_filter_msg_btn);
                        }
                    }
                }
            };

            CheckBox giftCheck = findCheckBox(contentView, R.id.filter_gift_check);
            CheckBox systemMsgCheck = findCheckBox(contentView, R.id.filter_sys_msg_check);
            CheckBox commentMsgCheck = findCheckBox(contentView, R.id.filter_chat_msg_check);
            filterCheckBoxes.put(R.id.filter_gift_check, giftCheck);
            filterCheckBoxes.put(R.id.filter_sys_msg_check, systemMsgCheck);
            filterCheckBoxes.put(R.id.filter_chat_msg_check, commentMsgCheck);
            giftCheck.setTag(ChatMessage.TYPE_THREE);
            systemMsgCheck.setTag(ChatMessage.TYPE_FOUR);
            commentMsgCheck.setTag("6#5");
            giftCheck.setOnCheckedChangeListener(listener);
            systemMsgCheck.setOnCheckedChangeListener(listener);
            commentMsgCheck.setOnCheckedChangeListener(listener);
        } else if (!filterPopup.isShowing()) {
            filterPopup.showAsDropDown(v, offsetX, offsetY, Gravity.TOP);
        }
    }

    /**
     * Boxes by view id, created together with the popup. The listener iterates over them, so
     * HashMap order decides the order of the joined tags.
     */
    private HashMap<Integer, CheckBox> filterCheckBoxes;

    private CheckBox findCheckBox(View view, int id) {
        CheckBox checkBox = (CheckBox) view.findViewById(id);
        return checkBox;
    }

    /**
     * The floating text always shows the raw total. The maximum is the next level's threshold once
     * the total passes the current one below the top level, otherwise the current threshold.
     * Progress is capped at the last threshold. Example: levels 100/300/600 with a total of 350 at
     * index 1 give a max of 600 and progress 350; a total of 700 gives progress 600.
     */
    private void updateGiftProgress(boolean anim) {
        Log.d(TAG, " current total point == " + giftTotalPoints);
        giftProgressBar.setFloatTextStr(String.valueOf(giftTotalPoints));

        if (currentLevelIndex < giftLevels.size() - 1 && giftTotalPoints > giftLevels.get(currentLevelIndex).bangPoint) {
            giftProgressBar.setMaxProgress(giftLevels.get(currentLevelIndex + 1).bangPoint);
        } else {
            giftProgressBar.setMaxProgress(giftLevels.get(currentLevelIndex).bangPoint);
        }
        if (giftTotalPoints <= giftLevels.get(giftLevels.size() - 1).bangPoint) {
            giftProgressBar.setProgressAnimated(giftTotalPoints, anim);
        } else {
            giftProgressBar.setProgressAnimated(giftLevels.get(giftLevels.size() - 1).bangPoint, anim);
        }
    }

    /**
     * Returns the level whose open interval (bangPoint[i], bangPoint[i+1]) contains the total, or
     * the last index once the total reaches the last threshold. Example with 100/300/600: 150
     * gives 0, 350 gives 1, 650 gives 2, and 50 matches no interval and falls back to 0. A total
     * exactly equal to an inner threshold, such as 300, also falls back to 0.
     */
    private int findLevelIndex() {
        int i = 0;
        for (; i < giftLevels.size() - 1; i++) {
            if (giftTotalPoints > giftLevels.get(i).bangPoint && giftTotalPoints < giftLevels.get(i + 1).bangPoint) {
                break;
            }
        }
        // 没有落在任何区间内时回到第一级
        if (i >= giftLevels.size() - 1) {
            i = 0;
        }
        if (giftTotalPoints >= giftLevels.get(giftLevels.size() - 1).bangPoint) {
            i = giftLevels.size() - 1;
        }
        return i;
    }

    /**
     * Prefills the editor and label with the saved game name, with the cursor at the end.
     * Confirming needs a trimmed, non-empty name, closes the editor, fetches a server timestamp
     * and then sends the update. Code 0 saves the name locally and shows it; any other code shows
     * the server message. JSON errors and request failures change nothing on screen.
     */
    private void initGameNameEdit(View view) {
        modifyNameBtn = (ImageView) view.findViewById(R.id.modify_game_name_btn);
        modifyEdit = (EditText) view.findViewById(R.id.modify_edit);
        gameNameLayout = view.findViewById(R.id.modify_game_name_layout);
        liveGameNameText = (TextView) view.findViewById(R.id.live_game_name);
        String gameName = AppPreferences.getInstance().getLiveGameName();
        modifyEdit.setText(gameName);
        modifyEdit.setSelection(gameName.length());
        liveGameNameText.setText(gameName);
        confirmModifyBtn = (ImageView) view.findViewById(R.id.confirm_modify_btn);
        confirmModifyLayout = view.findViewById(R.id.confirm_modify_name);
        modifyNameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleGameNameEdit();
            }
        });
        confirmModifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String name = modifyEdit.getText().toString().trim();
                if (name == null || "".equals(name)) {
                    CommonUtils.showToast(getString(R.string.input_valide_game_name));
                    return;
                }
                toggleGameNameEdit();
				Map<String,String> map = new HashMap<>();
				map.put("游戏", name);
				TCAgent.onEvent(FullScreenChatActivity.this, "修改标签", null , map);

				ChuShouApi.getInstance().fetchTimestamp(new ChuShouApi.TimestampCallback() {
					@Override
					public void onTimestamp(String timestamp) {
						ChuShouApi.getInstance().updateGame(AppPreferences.getInstance().getRoomId(), name, timestamp,
								new ResponseHandler() {
									@Override
									public void onSuccess(ResponseData response) {
										try {
											JSONObject jsonObject = new JSONObject(response.getText());
											int code = jsonObject.getInt("code");
											String msg = jsonObject.getString("message");
											if (code == 0) {
												CommonUtils.showToast(FullScreenChatActivity.this.getString(R.string.modify_live_game_name_success));
												liveGameNameText.setText(name);
												AppPreferences.getInstance().setLiveGameName(name);
											} else {
												CommonUtils.showToast(msg);
											}
										} catch (JSONException e) {
										}
									}

									@Override
									public void onFailure(ResponseData response) {
									}
								});
					}
				});
            }
        });
    }

	/**
	 * Slides the bar in with the message's rendered segments and schedules ACTION_HIDE_BANBAN
	 * after AUTO_HIDE_MS. The in animation is loaded once and reused.
	 */
	private void showGiftBar(ChatMessage msg) {
		if (giftInAnim == null) {
			giftInAnim = AnimationUtils.loadAnimation(this, R.anim.float_gift_right_to_left_in);
		}
		giftBarLayout.setVisibility(View.VISIBLE);
		SpannableTextBuilder builder = new SpannableTextBuilder();
        ChatSegment.appendSegments(this, builder, msg.contentSegments, 14, -1);
		giftTipText.setText(builder);
		giftBarLayout.startAnimation(giftInAnim);
		messageHandler.sendEmptyMessageDelayed(ACTION_HIDE_BANBAN, AUTO_HIDE_MS);
	}

	/**
	 * When the out animation ends, the bar is hidden and ACTION_SHOW_BANBAN_CONTINUE is sent,
	 * which re-arms the handler and pulls the next queued gift. The listener is attached only when
	 * the animation is first loaded.
	 */
	private void hideGiftBar() {
		if (giftOutAnim == null) {
			giftOutAnim = AnimationUtils.loadAnimation(this, R.anim.float_gift_right_to_left_out);
			giftOutAnim.setAnimationListener(new ViewAnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					giftBarLayout.setVisibility(View.GONE);
					messageHandler.sendEmptyMessage(ACTION_SHOW_BANBAN_CONTINUE);// 隐藏之后继续下一条
				}
			});
		}
		giftBarLayout.startAnimation(giftOutAnim);
	}

	/**
	 * Refills the mini list with the newest two chat messages, oldest first: chat [m0..m4] gives
	 * [m3, m4]. An empty chat gives an empty mini list.
	 */
	private void refreshMiniList() {
		final int start = miniAdapter.getItemCount();
		miniMsgs.clear();
		// Old rows are removed and notified before new ones are inserted, so the adapter never
		// sees a count that does not match miniMsgs.
		miniAdapter.notifyItemRangeRemoved(0, start);
		int size = chatMsgs.size();
		int limit = Math.min(size, miniLimit);
		for (int i = 0; i < limit; i++) {
			miniMsgs.add(chatMsgs.get(size - limit + i));
		}
		miniAdapter.notifyItemRangeInserted(0, limit);
	}

	/**
	 * 在主界面显示mini消息
	 */
	private void pumpMiniQueue() {
		// pumpingMiniMsg ensures only one delayed insert is pending at a time. An empty queue
		// simply stops the chain.
		if (pumpingMiniMsg) {
			return;
		}
		if (miniMsgQueue.isEmpty()) {
			return;
		}

		if (!isFinishing()) {
			pumpingMiniMsg = true;
			final ChatMessage msg = miniMsgQueue.poll();
			// 消息展现需要延时
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// After the activity starts finishing, the insert is skipped and
					// pumpingMiniMsg stays set, so no further pumps run.
					if (!isFinishing()) {
						int start = miniAdapter.getItemCount();
						if (start == miniLimit) {// 超过限制，删除老消息,更新UI
							miniMsgs.remove(0);
							miniAdapter.notifyItemRemoved(0);
							start--;// 新消息插入到删除后的末尾
						}
						miniMsgs.add(msg);
						miniAdapter.notifyItemInserted(start);
						pumpingMiniMsg = false;
						pumpMiniQueue();
					}
				}
			}, 300);
		}
	}

    /**
     * Touch-down time shared by the tap detectors on both chat lists.
     */
    private long lastTapTime = 0;

    /**
     * onlineTextView and onlineCountText point at the same view. The count starts from
     * ChatManager.viewerCount, and the viewer-count listener then keeps it current.
     */
    private void initBottomBar(View view) {
        controlBtnLayout = view.findViewById(R.id.chat_room_control_btn_layout);
        filterButton = (Button) view.findViewById(R.id.close_open_msg_btn);
        sendMsgEdit = (EditText) view.findViewById(R.id.send_msg_edit);
        onlineTextView = (TextView) view.findViewById(R.id.online_live_person_num);

        View v = view.findViewById(R.id.ll_online);
        v.setOnClickListener(mOnClickListener);

        onlineCountText = (TextView) view.findViewById(R.id.online_live_person_num);
        onlineCountText.setText("" + ChatManager.getInstance().viewerCount);

		View shareBtn = view.findViewById(R.id.share_btn_layout);
		shareBtn.setOnClickListener(mOnClickListener);

		view.findViewById(R.id.trigger_edit_layout).setOnClickListener(mOnClickListener);
        View closeListLayout = view.findViewById(R.id.close_open_list_layout);
        // Clicks on the wider layout are forwarded to the filter button, which opens the filter
        // popup.
        closeListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterButton.performClick();
            }
        });
		view.findViewById(R.id.screen_capture).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.close_send_msg_edit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMsgLayout.setVisibility(View.GONE);
                controlBtnLayout.setVisibility(View.VISIBLE);
                CommonUtils.hideKeyboard(sendMsgEdit);
            }
        });
        // The IME send action sends the text, then closes the input bar and keyboard and brings
        // back the control bar. Other editor actions are left to the system.
        sendMsgEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    String content = sendMsgEdit.getText().toString();
                    sendChatMessage(content);
                    sendMsgLayout.setVisibility(View.GONE);
                    CommonUtils.hideKeyboard(sendMsgEdit);
                    controlBtnLayout.setVisibility(View.VISIBLE);
                    handled = true;
                }
                return handled;
            }
        });
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterPopup(v);
            }
        });
        onlineCountListener = new ChatManager.OnViewerCountListener() {
            @Override
            public void onViewerCount(int count) {
                onlineCountText.setText("" + count);
            }
        };
        ChatManager.getInstance().addViewerCountListener(onlineCountListener);
        ChatManager.getInstance().startViewerCount();
        // Applies the restored msgListOpen, which fires the list toggle listener only when the
        // value differs from the current check state.
        toggleListCheck.setChecked(msgListOpen);
    }

    /**
     * Sets up the camera and live control buttons. CameraHelper reports supported preview sizes to
     * the surface view whenever a camera is ready.
     */
    private void initCameraControls(View view) {
        liveControlLayout = view.findViewById(R.id.live_control_layout);
        cameraToggle = (CheckBox) view.findViewById(R.id.open_camera);
        imageSwitchBtn = (Button) view.findViewById(R.id.update_image_switch_btn);
        controlTipLayout = view.findViewById(R.id.show_control_tip_layout);
        liveControlBtn = (Button) view.findViewById(R.id.open_live_control_btn);
        // 初始化mCamera
        cameraManager = CameraHelper.getInstance();
        cameraManager.setCameraCallback(new CameraHelper.CameraCallback() {
            @Override
            public void onCameraReady(Camera camera) {
                cameraSurface.setSupportPreviewSizes(camera.getParameters().getSupportedPreviewSizes());
            }
        });
        // Any change restarts the controls' auto-hide timer. Unchecking closes the camera and
        // hides the surface. Checking without camera permission shows a toast and unchecks the
        // box, which re-enters this listener through the unchecked path. Otherwise the surface is
        // shown, and surfaceCreated opens the camera.
        cameraToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                resetHideTimer();
                if (!isChecked) {
                    cameraManager.closeCamera();
                    cameraSurface.setVisibility(View.GONE);
                    cameraOpen = false;
                    imageSwitchBtn.setBackgroundResource(R.drawable.update_image_btn);
                } else {
                    if (!cameraManager.hasCameraPrivilege()) {
                        CommonUtils.showToast(getString(R.string.check_camera_privilege));
                        cameraToggle.setChecked(false);
                        return;
                    }
                    cameraSurface.setVisibility(View.VISIBLE);
                    cameraOpen = true;
                    imageSwitchBtn.setBackgroundResource(R.drawable.switch_camera_orientation_btn);
                }
            }
        });
        // Applies the restored camera state through the listener above.
        cameraToggle.setChecked(cameraOpen);
        imageSwitchBtn.setOnClickListener(mOnClickListener);
        liveControlBtn.setOnClickListener(mOnClickListener);
        view.findViewById(R.id.stop_live).setOnClickListener(mOnClickListener);
    }

    /**
     * Target for the wallpaper image. onCreate replaces it with the wallpaper file's Uri when that
     * file exists, and a photo request points it there before launching.
     */
    private Uri imageUri = Uri.parse("file:///" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/jalvebex/chushoulu/test.jpg");

    /**
     * These request codes also select the source in launchImageSource.
     */
    private static final int REQUEST_PICK_PICTURE = 9162;
    private static final int REQUEST_TAKE_PHOTO = 3002;

    /**
     * Picking launches ACTION_GET_CONTENT for images and shows a toast if no app can handle it.
     * Taking a photo points imageUri at the wallpaper Uri first, so the camera writes there and
     * onActivityResult can decode from the same Uri.
     */
    private void launchImageSource(int which) {
        if (which == REQUEST_PICK_PICTURE) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            try {
                startActivityForResult(intent, REQUEST_PICK_PICTURE);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.crop__pick_error, Toast.LENGTH_SHORT).show();
            }
        } else if (which == REQUEST_TAKE_PHOTO) {
            Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            imageUri = CommonUtils.wallpaperUri();
            openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

            try {
                startActivityForResult(openCameraIntent, REQUEST_TAKE_PHOTO);
            } catch (ActivityNotFoundException e) {
            }
        }
    }

    /**
     * Reuses one LoadingDialog until dismissLoading clears it and makes it non-cancelable, so back
     * cannot close it while the live is being stopped.
     */
    public void showLoading(String msg) {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.newInstance();
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        loadingDialog.setTip(msg);
        loadingDialog.show(getSupportFragmentManager(), "dialog");
        loadingDialog.setCancelable(false);
    }

    /**
     * dismissAllowingStateLoss does not throw after the activity state has been saved. The field
     * is cleared in either case.
     */
    public void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismissAllowingStateLoss();
        }
        loadingDialog = null;
    }

    /**
     * These codes match the cases handled by uiHandler.
     */
    private static final int ACTION_HIDE_CONTROLS = 4;
    private static final int ACTION_HIDE_TIP = 5;
    private static final int ACTION_CHECK_TOP_APP = 6;

    /**
     * Holds the activity weakly so queued messages do not keep it alive. Once the activity is gone
     * or finishing, the reference is dropped and all later messages are ignored. isReady allows
     * only one gift bar at a time: POP clears it, and CONTINUE queues a new POP and then sets it,
     * which works because the queued POP is handled later on the same looper.
     */
    private static class WeakChatHandler extends Handler {
        private WeakReference<FullScreenChatActivity> activityRef;
        private boolean isReady = true;
        public WeakChatHandler(FullScreenChatActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        private void releaseActivity() {
            if (activityRef != null) {
                activityRef.clear();
                activityRef = null;
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FullScreenChatActivity activity = activityRef == null ? null : activityRef.get();
            if (activity == null || activity.isFinishing()) {
                releaseActivity();
                return;
            }
            switch (msg.what) {
                case ACTION_POP_BROADCAST:
                    LinkedBlockingQueue<ChatMessage> broadcastQueue = activity.broadcastQueue;
                    if (broadcastQueue != null && !broadcastQueue.isEmpty() && isReady) {
                        isReady = false;
                        activity.showGiftBar(broadcastQueue.poll());
                    }
                    break;
                case ACTION_HIDE_BANBAN:
                    activity.hideGiftBar();
                    break;
                case ACTION_SHOW_BANBAN_CONTINUE:
                    sendEmptyMessage(ACTION_POP_BROADCAST);
                    isReady = true;
                    break;
            }
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.open_live_control_btn:
                    // toggleLiveControls removes any pending tip hide, so the tip is hidden
                    // explicitly right after.
                    toggleLiveControls();
                    uiHandler.sendEmptyMessage(ACTION_HIDE_TIP);
                    break;
                case R.id.cover:
                    // Same routing as onScreenTapped: with the game-name editor closed, a tap
                    // shows the tip when the controls are hidden and hides the controls when they
                    // are shown; with the editor open, it closes the editor.
                    if (confirmModifyLayout.getVisibility() == View.GONE) {
                        if (liveControlLayout.getVisibility() == View.GONE) {
							showControlTip();
                        } else {
							toggleLiveControls();
                        }
                    } else {
                        toggleGameNameEdit();
                    }
                    break;
                // Closes the camera, shows a blocking loading dialog and asks the recorder to stop
                // by broadcast. ActionReceiver dismisses the dialog and finishes on request_error
                // or finish_current.
                case R.id.stop_live:
                    cameraManager.closeCamera();
                    showLoading(getString(R.string.disconnect_server));
                    Intent intent = new Intent("stop_record_action");
                    // Keeps the screen in its current orientation while the live stops.
                    FullScreenChatActivity.this.setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                            ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    asContext().sendBroadcast(intent);
                    break;
                case R.id.update_image_switch_btn:
                    resetHideTimer();
                    // With the camera on, the button switches camera and shows a toast on failure.
                    // With it off, an action sheet offers to take, pick or delete the wallpaper.
                    // Deleting restores the default icon only when the file was actually removed.
                    if (cameraOpen) {
                        if (!cameraManager.switchCamera()) {
                            CommonUtils.showToast(FullScreenChatActivity.this.getString(R.string.switch_camera_error));
                        }
                    } else {
                        final ActionSheet actionSheet = new ActionSheet();
                        actionSheet.setTakePhotoListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                actionSheet.dismiss();
								Logger.debug(TAG, " uri is == " + String.valueOf(imageUri));
                                launchImageSource(REQUEST_TAKE_PHOTO);
                            }
                        });
                        actionSheet.setPickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                actionSheet.dismiss();
                                launchImageSource(REQUEST_PICK_PICTURE);
                            }
                        });
                        actionSheet.setDeleteListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                actionSheet.dismiss();
                                if (CommonUtils.wallpaperFile().delete()) {
                                    indicatorImage.setImageResource(R.drawable.full_screen_chat_icon);
                                }
                            }
                        });

                        actionSheet.show(getSupportFragmentManager(), "");
                    }
                    break;
                case R.id.trigger_edit_layout:
                    sendMsgLayout.setVisibility(View.VISIBLE);
                    sendMsgEdit.requestFocus();
                    CommonUtils.toggleKeyboard(FullScreenChatActivity.this);
                    // INVISIBLE keeps the control bar's space in the layout while the input bar is
                    // shown.
                    controlBtnLayout.setVisibility(View.INVISIBLE);
                    break;
                case R.id.screen_capture:
                    // Disables the button, then captures and saves the root view on a background
                    // thread. A ScreenCapEvent is posted on the main looper only when both steps
                    // succeed; a failure posts nothing.
                    v.setClickable(false);
                    final View rootView = findViewById(android.R.id.content);
                    final String path = StoragePaths.newScreenshotPath();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap = QrBitmapUtils.captureView(rootView, path);
                            if (bitmap != null) {
                                if (QrBitmapUtils.saveBitmap(path, bitmap)) {
                                    final Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ScreenCapEvent event = new ScreenCapEvent();
                                            event.mPath = path;
                                            event.mScreenCapSuccess = true;
                                            BusProvider.getInstance().getMainBus().post(event);
                                        }
                                    });
                                }
                            }
                        }
                    }).start();
                    // Re-enables the button after 500 ms, whether or not the capture thread has
                    // finished.
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setClickable(true);
                        }
                    }, 500);
                    break;
                case R.id.share_btn_layout:
                    // Asks the bus subscriber to show the share panel anchored at the button, with
                    // type "1" and the room id as target.
                    ShowShareEvent share = new ShowShareEvent(FullScreenChatActivity.this, v);
                    share.mType = "1";
                    share.mTargetType = String.valueOf(AppPreferences.getInstance().getRoomId());
                    BusProvider.getInstance().getMainBus().post(share);
                    break;
                case R.id.ll_online:
                    // Opens the admin screen without a transition animation.
                    Intent intent1 = new Intent(FullScreenChatActivity.this, AdminManagerActivity.class);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent1);
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picked image replaces imageUri, is decoded for display and is copied through
        // CommonUtils. A photo result decodes imageUri, which launchImageSource set before
        // starting the camera. Cancelled results change nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_PICK_PICTURE) {
                if (data.getData() != null) {
                    imageUri = data.getData();
                    loadImageAsync(imageUri);
                    CommonUtils.copyUriToFile(asContext(), imageUri);
                }
            } else if (requestCode == REQUEST_TAKE_PHOTO) {
                loadImageAsync(imageUri);
            }
        }
    }

    /**
     * 本地加载图片
     */
    private void loadImageAsync(final Uri uri) {
        // Decodes off the main thread with a sample size computed from the Uri. Any exception or
        // OutOfMemoryError yields null, which leaves indicatorImage unchanged. The stream is
        // closed in finally on every path.
        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                Bitmap bitmap = null;
                InputStream inputStream = null;
                try {
                    Logger.debug(TAG, " current uri == " + String.valueOf(uri));
                    int sampleSize = QrBitmapUtils.calculateUriSampleSize(uri, FullScreenChatActivity.this);
                    inputStream = asContext().getContentResolver().openInputStream(uri);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = sampleSize;
                    options.outWidth = getWindowManager().getDefaultDisplay().getWidth();
                    options.outHeight = getWindowManager().getDefaultDisplay().getHeight();
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                } catch (Exception | OutOfMemoryError ignored) {
                    /* Image corrupt (or too large) - ignore */
                } finally {
                    IoUtils.closeSilently(inputStream);
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                // Runs on the main thread, so the view can be updated here.
                if (bitmap != null) {
                    indicatorImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    indicatorImage.setImageDrawable(new BitmapDrawableWrapper(bitmap));
                }
            }
        };

        task.execute();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Hands the holder to CameraHelper and then opens the camera. This runs each time the surface
     * is created, for example when cameraToggle makes it visible.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        cameraManager.startPreview(holder, cameraSurface);
        cameraManager.openCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Uses the keys onCreate reads back. The list state comes from the check box itself rather
     * than msgListOpen.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("camera_face", cameraFace);
        outState.putBoolean("camera_is_open", cameraOpen);
        outState.putInt("unread_msg_count", unreadCount);
        outState.putBoolean("msg_list_is_open", toggleListCheck.isChecked());
    }

    /**
     * Closes the camera and asks for the float view while the screen is hidden, and onResume asks
     * for it to be hidden again. The top-app check is restarted 60 s out; removing it first keeps
     * repeated stops from starting two loops, and onResume does not stop it.
     */
    @Override
    protected void onStop() {
        super.onStop();
		cameraManager.closeCamera();
		BusProvider.getInstance().getMainBus().post(new BusEvent<String>("show_float_view_action"));
        uiHandler.removeMessages(ACTION_CHECK_TOP_APP);
        uiHandler.sendEmptyMessageDelayed(ACTION_CHECK_TOP_APP, 60 * 1000);
    }

    /**
     * Empty text is ignored, and a repeat of the last sent text is refused with a toast. Example:
     * sending "hi" twice refuses the second, while "hi", "yo", "hi" sends all three. Only a
     * successful send remembers the text and clears the editor.
     */
    private void sendChatMessage(String chatMsg) {
        if (!"".equals(chatMsg)) {
            if (lastSentMsg != null && (lastSentMsg == null || lastSentMsg.equals(chatMsg))) {
                CommonUtils.showToast(getString(R.string.forbid_send_same_msg));
            } else {
                ChatManager.getInstance().sendMessage(chatMsg);
                lastSentMsg = chatMsg;
                sendMsgEdit.setText("");
            }
        }
    }

    /**
     * Renders the mini list from miniMsgs. Message types 5, 4 and 3 use the standard row, 6 uses
     * chat_room_my_msg_item with UserMsgViewHolder, and 2 uses the broadcast row.
     */
    private class MiniMsgAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return miniMsgs.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == 5) {
                View view = inflater.inflate(R.layout.chat_room_msg_item, parent, false);
                holder = new ChatMsgViewHolder(view);
            } else if (viewType == 6) {
                View mineM = inflater.inflate(R.layout.chat_room_my_msg_item, parent, false);
                holder = new UserMsgViewHolder(mineM);
            } else if (viewType == 2) {
                View view = inflater.inflate(R.layout.chat_room_broadcast_msg_item, parent,
                        false);
                holder = new BroadcastViewHolder(view);
            } else if (viewType == 4) {
                View view = inflater.inflate(R.layout.chat_room_msg_item, parent, false);
                holder = new ChatMsgViewHolder(view);
            } else if (viewType == 3) {
                View view = inflater.inflate(R.layout.chat_room_msg_item, parent, false);
                holder = new ChatMsgViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ChatMessage msg = miniMsgs.get(position);
            // The tag ties the recycled row to its message. Async image callbacks and row clicks
            // read it back to confirm which message the row shows now.
            holder.itemView.setTag(msg);

            if (holder instanceof ChatMsgViewHolder) {
                final ChatMsgViewHolder viewHolder = (ChatMsgViewHolder) holder;
                viewHolder.ownerName.setText("@" + msg.nicknameText);
                viewHolder.ownerIcon.setImageResource(R.drawable.default_user_icon);
                // Gift rows first show plain text, then swap in text with the gift icon when the
                // loader finishes, but only if the row still shows this message. A bitmap already
                // cached by ChatManager is applied immediately.
                if (msg.type == 3) {// 礼物
                    if (msg.avatar != null) {
                        ImageLoader.getInstance().displayImage(msg.avatar, viewHolder.ownerIcon);
                    }
                    viewHolder.msgContent.setText(msg.contentText);
                    if (msg.gift.giftIcon != null) {
                        viewHolder.msgContent.setText(msg.contentText);
                        ImageLoader.getInstance().loadImage(msg.gift.giftIcon,
                                new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view,
                                                                  Bitmap loadedImage) {
                                        if (loadedImage != null && viewHolder.itemView.getTag() == msg) {
                                            viewHolder.msgContent.setText(CommonUtils.buildImageText(
                                                    msg.contentText, loadedImage));
                                        }
                                    }
                                });
                    }
                    if (ChatManager.getInstance().getCachedBitmap(msg.gift.giftIcon) != null) {
                        viewHolder.msgContent.setText(CommonUtils.buildImageText(msg.contentText,
                                ChatManager.getInstance().getCachedBitmap(msg.gift.giftIcon)));
                    }
                } else if (msg.type == 4) {// 系统消息
                    // System rows get the broadcast icon on a tinted background, centered inside.
                    viewHolder.ownerIcon.setBackgroundResource(R.drawable.system_msg_icon_bkg);
                    viewHolder.ownerIcon.setImageResource(R.drawable.broadcast_icon);
                    viewHolder.ownerIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    viewHolder.msgContent.setText(msg.contentText);
                    viewHolder.ownerName.setText("@" + getString(R.string.system_msg));
                } else {// 评论 入场
                    // The background and scale type are reset because a recycled row may still
                    // carry system-message styling.
                    viewHolder.ownerIcon.setBackgroundResource(R.drawable.default_user_icon);
                    viewHolder.ownerIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    if (msg.avatar != null) {
                        ImageLoader.getInstance().displayImage(msg.avatar, viewHolder.ownerIcon);
                    }
                    viewHolder.msgContent.setText(msg.contentText);
                    viewHolder.ownerName.setText("@" + msg.nicknameText);
                }
            } else if (holder instanceof UserMsgViewHolder) {
                ((UserMsgViewHolder) holder).userMsgText.setText(miniMsgs.get(position).contentText);
            } else if (holder instanceof BroadcastViewHolder) {
                BroadcastViewHolder broadcastViewHolder = (BroadcastViewHolder) holder;
                broadcastViewHolder.msgContent.setText(msg.contentText);
                broadcastViewHolder.ownerName.setText("@" + msg.nicknameText);
                broadcastViewHolder.ownerIcon.setImageResource(R.drawable.default_user_icon);
                ImageLoader.getInstance().displayImage(msg.avatar, broadcastViewHolder.ownerIcon);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Using the message type as the view type keeps each row in the layout chosen by
            // onCreateViewHolder.
            return miniMsgs.get(position).type;
        }
    }

    @Override
    protected void onResume() {
        // Hides the keyboard and the floating view while this screen is in front; onStop asks for
        // the float view again.
        super.onResume();
        FloatDialog.hideKeyboard(this, sendMsgEdit);
        BusProvider.getInstance().getMainBus().post(new BusEvent<String>("hide_float_view_action"));
    }


    /**
     * Same row binding as MiniMsgAdapter but over chatMsgs, and gift icons arrive only through the
     * image loader.
     */
    private class ChatMsgAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return chatMsgs.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == 5) {
                View view = inflater.inflate(R.layout.chat_room_msg_item, parent, false);
                holder = new ChatMsgViewHolder(view);
            } else if (viewType == 6) {
                View mineM = inflater.inflate(R.layout.chat_room_my_msg_item, parent, false);
                holder = new UserMsgViewHolder(mineM);
            } else if (viewType == 2) {
                View view = inflater.inflate(R.layout.chat_room_broadcast_msg_item, parent,
                        false);
                holder = new BroadcastViewHolder(view);
            } else if (viewType == 4) {
                View view = inflater.inflate(R.layout.chat_room_msg_item, parent, false);
                holder = new ChatMsgViewHolder(view);
            } else if (viewType == 3) {
                View view = inflater.inflate(R.layout.chat_room_msg_item, parent, false);
                holder = new ChatMsgViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ChatMessage msg = chatMsgs.get(position);
            holder.itemView.setTag(msg);

            if (holder instanceof ChatMsgViewHolder) {
                final ChatMsgViewHolder viewHolder = (ChatMsgViewHolder) holder;
                viewHolder.ownerName.setText("@" + msg.nicknameText);
                viewHolder.ownerIcon.setImageResource(R.drawable.default_user_icon);
                // The avatar and the gift icon load asynchronously. The icon text is applied only
                // if the row is still bound to this message.
                if (msg.type == 3) {// 礼物
                    viewHolder.msgContent.setText(msg.contentText);
                    if (msg.avatar != null) {
                        ImageLoader.getInstance().displayImage(msg.avatar, viewHolder.ownerIcon);
                    }
                    if (msg.gift.giftIcon != null) {
                        viewHolder.msgContent.setText(msg.contentText);
                        ImageLoader.getInstance().loadImage(msg.gift.giftIcon,
                                new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view,
                                                                  Bitmap loadedImage) {
                                        if (loadedImage != null && viewHolder.itemView.getTag() == msg) {
                                            viewHolder.msgContent.setText(CommonUtils.buildImageText(
                                                    msg.contentText, loadedImage));
                                        }
                                    }
                                });
                    }

                } else if (msg.type == 4) {// 系统消息
                    viewHolder.ownerIcon.setBackgroundResource(R.drawable.system_msg_icon_bkg);
                    viewHolder.ownerIcon.setImageResource(R.drawable.broadcast_icon);
                    viewHolder.ownerIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    viewHolder.msgContent.setText(msg.contentText);
                    viewHolder.ownerName.setText("@" + getString(R.string.system_msg));
                } else {// 评论 入场
                    viewHolder.ownerIcon.setBackgroundResource(R.drawable.default_user_icon);
                    viewHolder.ownerIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    if (msg.avatar != null) {
                        ImageLoader.getInstance().displayImage(msg.avatar, viewHolder.ownerIcon);
                    }
                    viewHolder.msgContent.setText(msg.contentText);
                    viewHolder.ownerName.setText("@" + msg.nicknameText);
                }
            } else if (holder instanceof UserMsgViewHolder) {
                ((UserMsgViewHolder) holder).userMsgText.setText(chatMsgs.get(position).contentText);
            } else if (holder instanceof BroadcastViewHolder) {
                BroadcastViewHolder broadcastViewHolder = (BroadcastViewHolder) holder;
                broadcastViewHolder.msgContent.setText(msg.contentText);
                broadcastViewHolder.ownerName.setText("@" + msg.nicknameText);
                broadcastViewHolder.ownerIcon.setImageResource(R.drawable.default_user_icon);
                ImageLoader.getInstance().displayImage(msg.avatar, broadcastViewHolder.ownerIcon);
            }
        }

        @Override
        public int getItemViewType(int position) {
            return chatMsgs.get(position).type;
        }
    }

	private class BroadcastViewHolder extends RecyclerView.ViewHolder {
		RoundedImageView ownerIcon;
		TextView ownerName;
		TextView msgContent;

		public BroadcastViewHolder(View itemView) {
			super(itemView);
			ownerIcon = (RoundedImageView) itemView.findViewById(R.id.msg_owner_icon);
			ownerName = (TextView) itemView.findViewById(R.id.msg_owner_name);
			msgContent = (TextView) itemView.findViewById(R.id.msg_content);
		}
	}

    /**
     * Rows from chat_room_my_msg_item may wrap across several lines.
     */
    private class UserMsgViewHolder extends RecyclerView.ViewHolder {
        TextView userMsgText;

        public UserMsgViewHolder(View itemView) {
            super(itemView);
            userMsgText = (TextView) itemView.findViewById(R.id.user_msg);
            userMsgText.setSingleLine(false);
        }
    }

    private class ChatMsgViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView ownerIcon;
        TextView ownerName;
        TextView msgContent;

        public ChatMsgViewHolder(final View itemView) {
            super(itemView);
            ownerIcon = (RoundedImageView) itemView.findViewById(R.id.msg_owner_icon);
            ownerName = (TextView) itemView.findViewById(R.id.msg_owner_name);
            msgContent = (TextView) itemView.findViewById(R.id.msg_content);
            // One listener per holder reads the tag at click time, so it always acts on the
            // message currently bound. Only type 5 rows open the ban confirmation. Confirming
            // fetches a timestamp, closes the dialog and asks SocialApi to ban the sender in this
            // live, with a toast for either result.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ChatMessage msg = (ChatMessage) itemView.getTag();
                    if (msg.type == 5) {// 点击评论消息弹出禁言确认框
                        final ConfirmDialog dialog = ConfirmDialog.newInstance();
                        dialog.show(getSupportFragmentManager(), "");
                        dialog.setContent(msg.nicknameText + "：" + msg.contentText);
                        dialog.setTitle(getString(R.string.ban_speak));
                        dialog.setNegativeText(getString(R.string.cancel));
                        dialog.setPositiveText(getString(R.string.done));
                        dialog.setListener(new ConfirmDialog.ButtonListener() {
                            @Override
                            public void onNegativeClick() {
                                dialog.dismissAllowingStateLoss();
                            }

                            @Override
                            public void onPositiveClick() {
                                ChuShouApi.getInstance().fetchTimestamp(new ChuShouApi.TimestampCallback() {
                                    @Override
                                    public void onTimestamp(String timestamp) {
                                        dialog.dismissAllowingStateLoss();
                                        SocialApi.getInstance().banUser(liveId, msg.uid, timestamp,
                                                new ResponseCallback() {
                                            @Override
                                            public void onSuccess(Object o) {
                                                onBanSuccess((PagedData<Void>) o);
                                            }

                                            public void onBanSuccess(PagedData<Void> result) {
                                                CommonUtils.showToast(getString(R.string.ban_speak_success));
                                            }

                                            @Override
                                            public void onFailure(int code, String errMsg) {
                                                CommonUtils.showToast(errMsg);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Opening toggles the keyboard, prefills the detected pendingGameName or else the saved name
     * with the cursor at the end, and slides the editor down. Closing hides the keyboard and
     * slides it up.
     */
    final void toggleGameNameEdit() {
        if (confirmModifyLayout.getVisibility() == View.GONE) {
            CommonUtils.toggleKeyboard(FullScreenChatActivity.this);
            String defaultValue = pendingGameName == null ? AppPreferences.getInstance().getLiveGameName() : pendingGameName;
            modifyEdit.setText(defaultValue);
            modifyEdit.setSelection(defaultValue.length());
            modifyEdit.requestFocus();
            confirmModifyLayout.setAnimation(AnimationUtils.loadAnimation(asContext(), R.anim.live_control_top_bottom_anim));
            confirmModifyLayout.setVisibility(View.VISIBLE);
        } else {
            CommonUtils.hideKeyboard(modifyEdit);
            confirmModifyLayout.setAnimation(AnimationUtils.loadAnimation(asContext(), R.anim.live_control_bottom_top_anim));
            confirmModifyLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Showing the tip schedules its hide after 5 s. Calling this while the tip is visible cancels
     * that timer and hides it at once.
     */
    private void showControlTip() {
        if (controlTipLayout.getVisibility() == View.GONE) {
            controlTipLayout.setAnimation(AnimationUtils.loadAnimation(asContext(), R.anim.live_control_top_bottom_anim));
            controlTipLayout.setVisibility(View.VISIBLE);
            uiHandler.sendEmptyMessageDelayed(ACTION_HIDE_TIP, 5 * 1000);
        } else {
            uiHandler.removeMessages(ACTION_HIDE_TIP);
            uiHandler.sendEmptyMessage(ACTION_HIDE_TIP);
        }
    }

    /**
     * Showing cancels a pending tip hide and schedules the controls to hide after 5 s. Hiding
     * cancels that timer so it cannot reopen them.
     */
    private void toggleLiveControls() {
        if (liveControlLayout.getVisibility() == View.GONE) {
            liveControlLayout.setAnimation(AnimationUtils.loadAnimation(asContext(), R.anim.live_control_top_bottom_anim));
            liveControlLayout.setVisibility(View.VISIBLE);
            uiHandler.removeMessages(ACTION_HIDE_TIP);
            uiHandler.sendEmptyMessageDelayed(ACTION_HIDE_CONTROLS, 5 * 1000);
        } else {
            uiHandler.removeMessages(ACTION_HIDE_CONTROLS);
            liveControlLayout.setAnimation(AnimationUtils.loadAnimation(asContext(), R.anim.live_control_bottom_top_anim));
            liveControlLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Restarts the 5 s auto-hide countdown after interaction with the controls.
     */
    private void resetHideTimer() {
        uiHandler.removeMessages(ACTION_HIDE_CONTROLS);
        uiHandler.sendEmptyMessageDelayed(ACTION_HIDE_CONTROLS, 5 * 1000);
    }

    /**
     * Tap routing shared with the cover click in mOnClickListener.
     */
    private void onScreenTapped() {
        if (confirmModifyLayout.getVisibility() == View.GONE) {
            if (liveControlLayout.getVisibility() == View.GONE) {
				showControlTip();
            } else {
				toggleLiveControls();
            }
        } else {
            toggleGameNameEdit();
        }
    }

    /**
     * Loaded lazily by showGiftBar and hideGiftBar.
     */
    private Animation giftInAnim, giftOutAnim;
    /**
     * Message codes for WeakChatHandler, which show a gift, hide it and continue to the next one.
     */
    private static final int ACTION_POP_BROADCAST = 1;
    private static final int ACTION_HIDE_BANBAN = 2;
    private static final int ACTION_SHOW_BANBAN_CONTINUE = 3;

    /**
     * offline_action opens the end screen without finishing this one. request_error and
     * finish_current close the loading dialog and finish. The other registered actions do nothing
     * here.
     */
    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("online_live_start".equals(action)) {
                // 开始直播
            } else if ("offline_action".equals(action)) {
                // 直播已经下线
                Intent in = new Intent(FullScreenChatActivity.this, OnlineLiveEndActivity.class);
                startActivity(in);
            } else if ("request_error".equals(action)) {
                dismissLoading();
                finish();
            } else if ("online_action_time".equals(action)) {
            } else if ("finish_current".equals(action)) {
                dismissLoading();
                finish();
            }
        }
    }

    private Context asContext() {
        return this;
    }

    /**
     * Mirrors privacy changes from the bus. Setting a different value fires the toggle's listener,
     * which posts the event again, while a matching value leaves the box untouched.
     */
    public void onEvent(SynPrivacyEvent event) {
        if (privacyToggle != null) {
            if (privacyToggle.isChecked() != event.isPrivacyModel) {
                privacyToggle.setChecked(event.isPrivacyModel);
            }
        }
    }

    /**
     * Back closes the topmost overlay in order: input bar, filter popup, help drawer. With none
     * open, the task moves to the background instead of finishing, so the live screen stays alive.
     */
    @Override
    public void onBackPressed() {
        if (sendMsgLayout.getVisibility() == View.VISIBLE) {
            findViewById(R.id.close_send_msg_edit_btn).performClick();
        } else if (filterPopup != null && filterPopup.isShowing()) {
            filterPopup.dismiss();
        } else if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
        } else {
            moveTaskToBack(true);
        }
    }
}
