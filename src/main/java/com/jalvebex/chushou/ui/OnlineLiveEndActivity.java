/*
 * Shows a bundled HTML end-of-live page in a WebView and exposes a JavaScript bridge that gives
 * the page the API base URL, token and user info. When the page calls requestSuccess, the activity
 * waits 3 seconds and then does three things: it writes a screenshot of the WebView to a file on a
 * worker thread, fetches share details, and fades in the save and close buttons. If the share
 * request fails, the share panel is built from local preferences instead. The fields
 * shareImagePath, imageSaved and pageLoaded are shared by the bridge, the button handler and back
 * handling. Back deletes a capture unless the save button kept it. The mHandler runs all UI work
 * on the main thread.
 */
package com.jalvebex.chushou.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;
import cn.sharesdk.onekeyshare.PlatformListFakeActivity;
import cn.sharesdk.onekeyshare.theme.custom1.PlatformListView;

import com.jalvebex.chushou.api.RequestSigner;
import com.jalvebex.chushou.api.ResponseCallback;
import com.jalvebex.chushou.api.SocialApi;
import com.jalvebex.chushou.event.BusProvider;
import com.jalvebex.chushou.event.vo.ShowShareEvent;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.TagInfo;
import com.jalvebex.chushou.util.AppPreferences;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.util.LabelUtils;
import com.jalvebex.chushou.util.QrBitmapUtils;
import com.jalvebex.chushou.util.ShareHelper;
import com.jalvebex.chushou.util.StoragePaths;
import com.jalvebex.chushou.view.LoadingDataView;
import com.jalvebex.chushou.view.SplashView;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineLiveEndActivity extends Activity{

    private WebView webView = null;
    private LoadingDataView loadingView = null;
    private String shareImagePath = null;
    private ImageView shareRoomInfoBtn = null;
    private ImageView closeBtn = null;
    private PlatformListView platformListView = null;
    private OnekeyShare onekeyShare = null;
    /**
     * Set only by the save button. While false, leaving the screen deletes the captured image.
     */
    private boolean imageSaved = false;
    /**
     * Set by the page through requestSuccess. Until then the save button shows a failure toast.
     */
    private boolean pageLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.online_live_end_activity);
        webView = (WebView) findViewById(R.id.share_web_view);
        loadingView = (LoadingDataView) findViewById(R.id.loading_view);
        shareRoomInfoBtn = (ImageView) findViewById(R.id.share_room_info_btn);
        // Both buttons share one listener, which dispatches on the view id.
        shareRoomInfoBtn.setOnClickListener(clickListener);
        closeBtn = (ImageView) findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(clickListener);
        platformListView = (PlatformListView) findViewById(R.id.show_share);
        // Both buttons stay hidden until showButtons runs, which happens after the page reports
        // success.
        shareRoomInfoBtn.setVisibility(View.GONE);
        closeBtn.setVisibility(View.GONE);
        setupWebView();
    }

    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Returning true consumes every long press, so the WebView never starts its own long-press
        // handling. setLongClickable(false) below backs this up.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webView.setLongClickable(false);
        // The page reaches these @JavascriptInterface methods through the global object named
        // ChuShouRecJS.
        webView.addJavascriptInterface(new JSInteraction(), "ChuShouRecJS");
        webView.setWebChromeClient(new WebChromeClient() {});
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Once the asset finishes loading, the spinner is hidden. The "finish_current"
                // broadcast is sent 200 ms later to any receiver registered for that action.
                loadingView.hide();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendBroadcast(new Intent("finish_current"));
                    }
                }, 200L);
            }
        });
        webView.loadUrl("file:///android_asset/share.html");
    }

    private void showButtons() {
        shareRoomInfoBtn.setVisibility(View.VISIBLE);
        closeBtn.setVisibility(View.VISIBLE);
        // A single animation instance fades both buttons from 0 to 1 over 600 ms.
        AlphaAnimation animation = new AlphaAnimation(0F, 1F);
        animation.setDuration(600L);
        shareRoomInfoBtn.startAnimation(animation);
        closeBtn.startAnimation(animation);
    }

    @Override
    public void onBackPressed() {
        // The capture file is deleted only when one was taken and the save button never marked it
        // kept. The delete runs on a new thread so file I/O stays off the main thread. The try
        // only guards starting that thread.
        if (shareImagePath != null && !imageSaved) {
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new File(shareImagePath).delete();
                    }
                }).start();
            }catch (Exception e){}
        }
        super.onBackPressed();
    }

    /**
     * This handler is bound to the main looper, so messages and runnables posted from the bridge
     * thread run on the UI thread.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // msg.obj must be a SplashView for this case, because the cast is unchecked.
                case 19:
                    ((SplashView)msg.obj).startSplashAnimation();
                    break;
                case 17:
                    // captureScreen assigns the new path before it returns, so event.extra gets
                    // the new path even though the file is still being written on the worker
                    // thread.
                    captureScreen();
                    ShowShareEvent event = new ShowShareEvent(OnlineLiveEndActivity.this, webView);
                    event.mType = "7";
                    event.mTargetType = String.valueOf(AppPreferences.getInstance().getRoomId());
                    event.mTheme = OnekeyShareTheme.CUSTOM1;
                    event.extra = shareImagePath;
                    event.data = webView;
                    BusProvider.getInstance().getMainBus().post(event);
                    break;
                case 18:
                    // Shows the capture-failed text in the custom share_toast layout rather than
                    // the default toast.
                    Toast toast = new Toast(OnlineLiveEndActivity.this);
                    View layout = LayoutInflater.from(OnlineLiveEndActivity.this).inflate(R.layout.share_toast, null);
                    TextView text = (TextView) layout.findViewById(R.id.share_toast_text);
                    text.setText(getString(R.string.share_screen_capture_failed));
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(layout);
                    toast.show();
                    break;
            }
        };
    };

    /**
     * Requests share details for type "7" and the current room id. Both success and failure end in
     * showShareDialog.
     */
    private void loadShareInfo() {
        SocialApi.getInstance().getShareDetail("7", String.valueOf(AppPreferences.getInstance().getRoomId()), new ResponseCallback() {
            @Override
            public void onSuccess(Object o) {
                onTagInfo((TagInfo) o);
            }

            public void onTagInfo(TagInfo info) {
                showShareDialog(info);
            }

            @Override
            public void onFailure(int code, String reason) {
                // The fallback maps fields as showShareDialog reads them: url holds the share
                // title, description holds the room URL, and icon holds the share text. The room
                // URL is appended to the text when it is non-empty, so content "X" with room URL
                // "u" gives "Xu".
                TagInfo info = new TagInfo();
                info.url = getString(R.string.str_ssdk_share_title);
                info.description = AppPreferences.getInstance().getRoomUrl();
                info.icon = getString(R.string.str_ssdk_share_content);
                if(!TextUtils.isEmpty(info.description))
                    info.icon += info.description;
                info.name = AppPreferences.getInstance().getAvatar();
                showShareDialog(info);
            }
        });
    }

    private void showShareDialog(TagInfo info) {
        final OnlineLiveEndActivity activity = this;
        if (this != null) {
            // The builder takes url as the title, icon as the text and description as the title
            // link. tagIds selects the platforms.
            ShareHelper.ShareBuilder shareBuilder = new ShareHelper.ShareBuilder(activity).setTitle(info.url).setText2(info.icon).setTitleUrl(info.description);
            shareBuilder.setImagePath(shareImagePath);
            onekeyShare = shareBuilder.setPlatforms(info.tagIds).setItemClickListener(new ShareHelper.OnItemClickListener() {
                @Override
                public void onItemClick(Platform platform, Platform.ShareParams params) {
                    // Every platform tap records an analytics event keyed by the platform's
                    // display name.
                    HashMap<String, String> paramsTalking = new HashMap<>();
                    paramsTalking.put("分享到", LabelUtils.getPlatformName(platform));
                    paramsTalking.put("荣耀", "");
                    TCAgent.onEvent(activity, "分享", null, paramsTalking);
                }
            }).build();

            // The image path is set again on each share tap, because shareImagePath can be
            // replaced by a later capture after the share object was built.
            platformListView.setOnShareButtonClickListener(new PlatformListFakeActivity.OnShareButtonClickListener() {
                @Override
                public void onClick(View view, List<Object> objects) {
                    onekeyShare.setImagePath(shareImagePath);
                }
            });
            platformListView.show(onekeyShare);
        }
    }

    private void captureScreen() {
        // The path is assigned on the calling thread so callers can read it right away. The file
        // itself is written later by the worker.
        shareImagePath = StoragePaths.newScreenshotPath();
        new Thread(new Runnable() {
            @Override
            public void run() {
                QrBitmapUtils.captureView(webView, shareImagePath);
                QrBitmapUtils.saveShareImage(Uri.fromFile(new File(shareImagePath)).toString(), 1, R.drawable.share_room_info_mixed_bkg);
                StoragePaths.postEvent(OnlineLiveEndActivity.this, shareImagePath, "image/*");
            }
        }).start();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.share_room_info_btn:
                    // Saving works only after the page has reported success. An existing capture
                    // is reused, and imageSaved stops onBackPressed from deleting it.
                    if (pageLoaded) {
                        if (shareImagePath == null)
                            captureScreen();
                        imageSaved = true;
                        CommonUtils.showToast(getString(R.string.capture_save_success));
                    }else {
                        CommonUtils.showToast(getString(R.string.share_screen_capture_failed));
                    }
                    break;
                case R.id.close_btn:
                    // Close goes through onBackPressed, so the cleanup of an unkept capture also
                    // runs here.
                    onBackPressed();
                    break;
            }
        }
    };

    /**
     * The WebView calls these methods on its own bridge thread rather than the main thread, so any
     * UI work is posted to mHandler.
     */
    public class JSInteraction{
        @JavascriptInterface
        public String getApi() {
            return RequestSigner.apiBaseUrl;
        }

        @JavascriptInterface
        public String getToken() {
            return AppPreferences.getInstance().getToken();
        }

        @JavascriptInterface
        public void close() {
            // The back handling is posted to mHandler so it runs on the main thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            });
        }

        @JavascriptInterface
        public void share() {
        }

        @JavascriptInterface
        public void showActionButton() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @JavascriptInterface
        public String getUserInfo() {
            // Returns a JSON string with roomId, avatar and nickname. If put throws, the keys
            // added before the failure are still returned.
            JSONObject userInfo = new JSONObject();
            try {
                userInfo.put("roomId", AppPreferences.getInstance().getRoomId());
                userInfo.put("avatar", AppPreferences.getInstance().getAvatar());
                userInfo.put("nickname", AppPreferences.getInstance().getNickname());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return userInfo.toString();
        }

        @JavascriptInterface
        public void requestSuccess() {
            // The flag is set at once, which enables the save button. The capture, the share fetch
            // and the button fade run 3000 ms later. Capture comes before loadShareInfo so that
            // shareImagePath is already set when the share object is built.
            pageLoaded = true;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    captureScreen();
                    loadShareInfo();
                    showButtons();
                }
            }, 3000L);
        }

        @JavascriptInterface
        public void test(String directions) {
            // Shows whatever text the page passes in.
            CommonUtils.showToast(directions);
        }

    }

}
