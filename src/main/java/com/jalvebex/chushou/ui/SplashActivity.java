/*
 * Splash screen that shows a cached advert image, fetches the advert config for the next launch,
 * and checks login before routing onward. It can go to the main screen, login, profile completion,
 * the chat screen, or the advert's web page. Login runs as a chain: a stored token is verified,
 * then the profile is fetched, the room and owner are parsed, and the forceUpdateProfile flag is
 * checked. Network or parse errors fall through to enterApp. SplashHandler messages delay each
 * route until adDuration ms have passed since startTime. startTime is set in onCreate and reset
 * when the advert image appears.
 */
package com.jalvebex.chushou.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.http.async.ResponseData;
import com.http.async.ResponseHandler;
import com.jalvebex.chushou.api.ChuShouApi;
import com.jalvebex.chushou.api.ResponseCallback;
import com.jalvebex.chushou.api.SocialApi;
import com.jalvebex.chushou.event.BusProvider;
import com.jalvebex.chushou.event.UserLogicEventProcess;
import com.jalvebex.chushou.event.vo.LoginEvent;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.PagedData;
import com.jalvebex.chushou.model.Response;
import com.jalvebex.chushou.model.RoomInfo;
import com.jalvebex.chushou.ui.base.TrackedActivity;
import com.jalvebex.chushou.util.AppPreferences;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.util.Logger;
import com.jalvebex.chushou.screenrecord.ScreenRecorderService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.tencent.bugly.crashreport.CrashReport;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends TrackedActivity implements View.OnClickListener {

    private SplashHandler splashHandler;
    private TextView skipButton;
    private UserLogicEventProcess eventProcess = null;
    /**
     * Milliseconds to show the splash. It is 3000 unless a cached advert config sets it as seconds
     * times 1000.
     */
    private int adDuration = 3000;
    /**
     * Package-private because SplashHandler reads it to work out the remaining splash time.
     */
    long startTime;
    private ResponseHandler loginCallback = new ResponseHandler(){

        @Override
        public void onSuccess(ResponseData response) {
            try {
                JSONObject jsonObject = new JSONObject(response.getText());
                int nResult = jsonObject.getInt("code");
                // A non-zero code sends the user to login. A code of 0 goes on to fetch the
                // profile for the stored uid.
                if (nResult != 0) {
                    goToLogin();
                } else{
                    Logger.debug("", " runToMain mage cooo =======");
                    ChuShouApi.getInstance().getProfileDetail(Long.valueOf(AppPreferences.getInstance().getUid()), userInfoCallback);
                }
            } catch (Exception e) {
                // Any exception here, including malformed JSON, enters the app instead of going to
                // login.
                enterApp();
                return;
            }
        }

        @Override
        public void onFailure(ResponseData response) {
            enterApp();
        }
    };


    private ResponseHandler userInfoCallback = new ResponseHandler() {

        @Override
        public void onSuccess(ResponseData response) {
            try {
                JSONObject jsonObject = new JSONObject(response.getText());
                int nResult = jsonObject.getInt("code");
                if (nResult == 0) {
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    JSONArray room_list = dataObject.getJSONArray("roomList");
                    // Only the first room in roomList is parsed. Its announcement is then copied
                    // into preferences.
                    if (room_list != null && room_list.length() > 0) {
                        JSONObject roomObject = room_list.getJSONObject(0);
                        RoomInfo info = RoomInfo.getInstance();
                        info.parseRoom(roomObject);
                        AppPreferences.getInstance().setLiveAnnouncement(RoomInfo.getInstance().getAnnouncement());
                    }
                    // If "user" is missing, getJSONObject throws, and the catch below enters the
                    // app.
                    JSONObject userInfo = dataObject.getJSONObject("user");
                    RoomInfo info = RoomInfo.getInstance();
                    info.parseOwner(userInfo);
                    // The flag is saved before message 4 is sent. enterApp also reads it, so a
                    // flag saved on an earlier launch still leads to profile completion.
                    if (dataObject.has("forceUpdateProfile") && dataObject.getInt("forceUpdateProfile") == 1) {
                        AppPreferences.getInstance().setForceUpdate(true);
                        splashHandler.sendEmptyMessage(4);
                    } else {
                        enterApp();
                    }
                } else {
                    enterApp();
                }
            } catch (Exception e) {
                enterApp();
                return;
            }
        }

        @Override
        public void onFailure(ResponseData response) {
            enterApp();
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_layout);
        eventProcess = new UserLogicEventProcess();
        // Registered for the activity's lifetime and paired with the unregister in onDestroy.
        BusProvider.getInstance().getMainBus().register(eventProcess);
        splashHandler = new SplashHandler(this);
        loadAdvert();
        checkLoginState();
        // Messages sent during onCreate are handled only after it returns, so startTime is already
        // set when SplashHandler reads it.
        startTime = System.currentTimeMillis();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().getMainBus().unregister(eventProcess);
    }

    private void loadAdvert() {
        JSONObject jsonObject = AppPreferences.getInstance().getSplashImage();
        if (jsonObject != null) {
            final boolean canSkip = jsonObject.optBoolean("canSkip");
            String toUrl = jsonObject.optString("clickUrl");
            // optInt returns 0 when duration is missing, which gives a zero wait. For example, 4
            // becomes 4000 ms.
            adDuration = jsonObject.optInt("duration") * 1000;
            String url= jsonObject.optString("imageUrl");
            // The skip button is looked up and wired only when a cached config exists.
            skipButton = (TextView) findViewById(R.id.btn_skip);
            skipButton.setOnClickListener(this);
            ImageView imageView = (ImageView) findViewById(R.id.iv_adv);
            if (!TextUtils.isEmpty(toUrl)) {
                imageView.setTag(toUrl);
                imageView.setOnClickListener(this);
            }
            // No placeholder is shown for empty, loading or failed images, and the image is cached
            // on disk.
            DisplayImageOptions commentoption = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(null).showImageOnLoading((Drawable)null).showImageOnFail(null).cacheOnDisk(true)
                    .displayer(new FadeInBitmapDisplayer(500){
                        @Override
                        public void display(Bitmap loadedImage, ImageAware imageAware,
                                      LoadedFrom loadedFrom) {
                            super.display(loadedImage, imageAware, loadedFrom);
                            // The wait restarts when the image is displayed, so the full duration
                            // counts from when the advert becomes visible. canSkip decides whether
                            // the skip button shows.
                            startTime = System.currentTimeMillis();
                            if (canSkip) {
                                skipButton.setVisibility(View.VISIBLE);
                            } else {
                                skipButton.setVisibility(View.GONE);
                            }
                        }
                    })
                    .build();
            ImageLoader.getInstance().displayImage(url, imageView, commentoption);
        }
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Requests an advert sized to the screen. The result is only saved to preferences, so it
        // is shown on the next launch.
        SocialApi.getInstance().getSplashAd(dm.widthPixels, dm.heightPixels, new ResponseCallback() {
            @Override
            public void onSuccess(Object o) {
                onSplashAd((PagedData<Response>) o);
            }

            @Override
            public void onFailure(int code, String reason) {

            }

            public void onSplashAd(PagedData<Response> pagedData) {
                try {
                    Response response = pagedData.data;
                    // The Response fields are reused: success becomes canSkip, url becomes
                    // clickUrl, code becomes duration, and message becomes imageUrl. The config is
                    // saved only when message is non-empty.
                    if (!TextUtils.isEmpty(response.message)) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("canSkip", response.success);
                        jsonObject.put("clickUrl", response.url);
                        jsonObject.put("duration", response.code);
                        jsonObject.put("imageUrl", response.message);
                        AppPreferences.getInstance().setSplashImage(jsonObject.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void checkLoginState() {
        String token = AppPreferences.getInstance().getToken();
        if (!TextUtils.isEmpty(token)) {
            //录屏中
            if (CommonUtils.isServiceRunning(this, ScreenRecorderService.class.getName())) {
                startActivity(new Intent(this, FullScreenChatActivity.class));
                finish();
            } else {
                //异步验证accesstoken是否失效
                ChuShouApi.getInstance().verifyToken(loginCallback);
                // Tags crash reports with the room id.
                CrashReport.setUserId(String.valueOf(AppPreferences.getInstance().getRoomId()));
            }
        }else {
            goToLogin();
        }
    }


    private void enterApp(){
        //强制进入新手填写操作
        if (AppPreferences.getInstance().isForceUpdate()) {
            splashHandler.sendEmptyMessage(4);
        } else {
            showSplashWait();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_adv:
                // Main is started before the web page, so the web page opens on top of main.
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                String toUrl= (String) v.getTag();
                Intent intent = new Intent(SplashActivity.this, WebViewActivity.class);
                intent.setData(Uri.parse(toUrl));
                startActivity(intent);
                finish();
                break;
            case R.id.btn_skip:
                // Pending navigation messages are cancelled so skipping routes at once. With a
                // token it goes to profile completion or main, depending on the force flag.
                // Without one it posts a LoginEvent.
                splashHandler.removeCallbacksAndMessages(null);
                String token = AppPreferences.getInstance().getToken();
                if (!TextUtils.isEmpty(token)) {
                    if (AppPreferences.getInstance().isForceUpdate()) {
                        splashHandler.sendEmptyMessage(5);
                    } else {
                        goToMain();
                    }
                } else {
                    BusProvider.getInstance().getMainBus().post(new LoginEvent(this));
                }
                break;
            default:
                break;
        }
    }

    public void goToLogin() {
        splashHandler.sendEmptyMessage(3);
    }

    public void showSplashWait() {
        splashHandler.sendEmptyMessage(2);
    }
    public void goToMain() {
        splashHandler.sendEmptyMessage(1);
    }

    /**
     * Static and holding only a WeakReference, so delayed messages don't keep a destroyed activity
     * reachable. Messages are ignored once the activity is gone or finishing.
     */
    private static class SplashHandler extends Handler{
        private WeakReference<SplashActivity> activityRef;
        public SplashHandler(SplashActivity activity) {
            activityRef = new WeakReference<SplashActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final SplashActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                // wait out the rest of the splash time, then open the main screen
                case 2:
                    // Pending 1 and 2 messages are removed so repeated calls don't queue more than
                    // one navigation.
                    removeMessages(2);
                    removeMessages(1);
                    long now =  System.currentTimeMillis();
                    // The delay is the remaining splash time. With adDuration 3000 and 1200 ms
                    // elapsed, main opens 1800 ms later. A negative delay is treated as zero.
                    this.sendEmptyMessageDelayed(1, activity.adDuration - (now -activity.startTime));
                    break;
                case 1:
                    removeMessages(1);
                    removeMessages(2);
                    activity.startActivity(new Intent(activity, MainActivity.class));
                    activity.finish();
                    break;
                // ask for login once the splash time is over
                case 3:
                    // This case checks itself again until the time is up. With 3000 ms and 500
                    // elapsed, it re-runs after 2500 ms and then posts the LoginEvent.
                    long current = System.currentTimeMillis();
                    long next = activity.adDuration - (current -activity.startTime);
                    if (next <= 0) {
                        BusProvider.getInstance().getMainBus().post(new LoginEvent(activity));
                    } else {
                        this.sendEmptyMessageDelayed(3, next);
                    }
                    break;
                // wait out the rest of the splash time, then open the profile completion screen
                case 4:
                    removeMessages(2);
                    removeMessages(1);
                    long curTime =  System.currentTimeMillis();
                    // Same timing as case 2, but it ends in case 5, the profile completion screen.
                    this.sendEmptyMessageDelayed(5, activity.adDuration - (curTime -activity.startTime));
                    break;
                case 5:
                    Intent intent = new Intent(activity, ImproveUserInfo.class);
                    // The "action_improve" action is set on the intent for the profile screen, and
                    // the splash finishes.
                    intent.setAction("action_improve");
                    activity.startActivity(intent);
                    activity.finish();
                    break;
            }

        }
    }
}
