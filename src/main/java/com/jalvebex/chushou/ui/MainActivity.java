/*
 * Home screen: shows the user's avatar, name, room id, gender and professional badge from
 * AppPreferences, an unread-message badge, and entries to recording, live streaming, the space
 * page, profile, rules, system messages, announcements and sharing. onCreate registers
 * UserLogicEventProcess on the main bus, adds the unread listener to ChatManager and starts
 * UpdateService and UploadService. onResume re-reads the profile and asks ChatManager for a
 * refresh, and onDestroy posts ReleaseShareEvent and undoes the bus and listener registrations.
 * The record and live entries set the static ScreenRecorder.recordToFile flag before opening their
 * settings screens.
 */
package com.jalvebex.chushou.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvebex.chushou.UpdateService;
import com.jalvebex.chushou.UploadService;
import com.jalvebex.chushou.api.ChatManager;
import com.jalvebex.chushou.api.RequestSigner;
import com.jalvebex.chushou.event.BusProvider;
import com.jalvebex.chushou.event.UserLogicEventProcess;
import com.jalvebex.chushou.event.vo.ReleaseShareEvent;
import com.jalvebex.chushou.event.vo.ShowShareEvent;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.StatCounts;
import com.jalvebex.chushou.screenrecord.ScreenRecorder;
import com.jalvebex.chushou.ui.base.TrackedAppCompatActivity;
import com.jalvebex.chushou.util.AppPreferences;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.util.NetworkUtils;
import com.jalvebex.chushou.view.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tendcloud.tenddata.TCAgent;

public class MainActivity extends TrackedAppCompatActivity {

    private RoundedImageView avatarView = null;
    private TextView nameView = null;
    private TextView roomIdView = null;
    private TextView msgCountView = null;
    private ImageView genderIcon = null;

    private UserLogicEventProcess userLogicProcess = null;
    private ChatManager.OnDataListener unreadListener = null;

    /**
     * One listener serves every entry; with no network it only shows a toast, so nothing opens
     * offline.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!NetworkUtils.isNetworkConnected()) {// 没有网络
                CommonUtils.showToast(getString(R.string.s_no_available_network));
            } else {
                switch (v.getId()) {
                    case R.id.record_video_item://录屏
                        // The static flag tells ScreenRecorder to record to a file; the live entry
                        // below sets it to false.
                        ScreenRecorder.recordToFile = true;
                        startActivity(new Intent(MainActivity.this, RecordSettingActivity.class));
                        break;
                    case R.id.online_live_item://在线直播
                        ScreenRecorder.recordToFile = false;
                        startActivity(new Intent(MainActivity.this, OnlineLiveSettingActivity.class));
                        break;
                    case R.id.cs_space_item:
                        startActivity(new Intent(MainActivity.this, CsSpaceHomeActivity.class));
                        break;
                    case R.id.user_icon://用户头像
                        startActivity(new Intent(MainActivity.this, UserInfoActivity.class));
                        break;
                    case R.id.user_info_layout://个人信息区
                        startActivity(new Intent(MainActivity.this, UserInfoActivity.class));
                        break;
                    case R.id.info_btn://主播须知
                        Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                        // The rules page is opened in WebViewActivity from
                        // RequestSigner.apiBaseUrl plus a fixed path, with a title extra.
                        intent.setData(Uri.parse(RequestSigner.apiBaseUrl + "/m/anchor/rule.htm"));
                        intent.putExtra("web_view_title", getString(R.string.live_anchor));
                        startActivity(intent);
                        break;
                    case R.id.sys_msg_btn://系统消息
                        startActivity(new Intent(MainActivity.this, SysMsgActivity.class));
                        break;
                    case R.id.announce_btn://公告
                        startActivity(new Intent(MainActivity.this, AnnounceActivity.class));
                        break;
                    case R.id.share_btn://分享
                        ShowShareEvent shareEvent = new ShowShareEvent(MainActivity.this, v);
                        // Share type "1" and the room id as target are posted on the main bus;
                        // this class only posts the event and does not handle it.
                        shareEvent.mType = "1";
                        shareEvent.mTargetType = String.valueOf(AppPreferences.getInstance().getRoomId());
                        BusProvider.getInstance().getMainBus().post(shareEvent);
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        userLogicProcess = new UserLogicEventProcess();
        // Registered here and unregistered in onDestroy, so the bus does not keep a stale
        // subscriber.
        BusProvider.getInstance().getMainBus().register(userLogicProcess);

        initViews();

        //启动升级服务
        startService(new Intent(this, UpdateService.class));
        //启动上传服务
        startService(new Intent(this, UploadService.class));

        // Tags analytics globally with the room id stored in AppPreferences.
        TCAgent.setGlobalKV("房间号", String.valueOf(AppPreferences.getInstance().getRoomId()));
    }

    private void initViews() {
        avatarView = (RoundedImageView) findViewById(R.id.user_icon);
        nameView = (TextView) findViewById(R.id.user_name);
        roomIdView = (TextView) findViewById(R.id.user_room_id);
        msgCountView = (TextView) findViewById(R.id.msg_count);
        avatarView.setOnClickListener(clickListener);

        TextView appVersionView = (TextView) findViewById(R.id.app_version);
        // Formats the installed version name into the app_version_name string.
        String appVersionText = getString(R.string.app_version_name, CommonUtils.getVersionName(this));
        appVersionView.setText(appVersionText);

        findViewById(R.id.online_live_item).setOnClickListener(clickListener);
        findViewById(R.id.cs_space_item).setOnClickListener(clickListener);
        findViewById(R.id.record_video_item).setOnClickListener(clickListener);
        findViewById(R.id.info_btn).setOnClickListener(clickListener);
        findViewById(R.id.sys_msg_btn).setOnClickListener(clickListener);
        findViewById(R.id.announce_btn).setOnClickListener(clickListener);
        findViewById(R.id.share_btn).setOnClickListener(clickListener);

        // Badge rule: hidden when the total is 0 or less, the exact count for 1 to 10, and "10+"
        // above that; for example, 10 shows "10" and 11 shows "10+".
        unreadListener = new ChatManager.OnDataListener() {
            @Override
            public void onData(StatCounts stat) {
                int nTotal = stat.total;
                if (nTotal > 0) {
                    if (msgCountView.getVisibility() == View.GONE) {
                        msgCountView.setVisibility(View.VISIBLE);
                    }
                    if (nTotal > 10) {
                        msgCountView.setText("10+");
                    } else {
                        msgCountView.setText(nTotal + "");
                    }
                } else {
                    if (msgCountView.getVisibility() == View.VISIBLE) {
                        msgCountView.setVisibility(View.GONE);
                    }
                }
            }
        };
        // Removed again in onDestroy, so ChatManager does not keep calling into a destroyed
        // screen.
        ChatManager.getInstance().addDataListener(unreadListener);

        genderIcon = (ImageView) findViewById(R.id.user_gender_icon);
        ImageView professionalIcon = (ImageView) findViewById(R.id.user_professional_icon);
        // Only a professional value of 1 shows the badge icon.
        if (AppPreferences.getInstance().getProfessional() == 1) {
            professionalIcon.setVisibility(View.VISIBLE);
        } else {
            professionalIcon.setVisibility(View.GONE);
        }
        findViewById(R.id.user_info_layout).setOnClickListener(clickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Profile fields are re-read on every resume, so changes made on other screens appear when
        // the user returns.
        String avatar = AppPreferences.getInstance().getAvatar();
        if (!TextUtils.isEmpty(avatar)) {
            ImageLoader.getInstance().displayImage(avatar, avatarView);
        } else {
            avatarView.setImageResource(R.drawable.default_user_icon);
        }
        // Any gender other than "female" gets the male icon.
        if (AppPreferences.getInstance().getGender().equals("female")) {
            genderIcon.setImageResource(R.drawable.gender_female_icon);
        } else {
            genderIcon.setImageResource(R.drawable.gender_man_icon);
        }

        nameView.setText(AppPreferences.getInstance().getNickname());
        roomIdView.setText(getString(R.string.room_id_str, AppPreferences.getInstance().getRoomId()));

        // Asks ChatManager for a refresh each time the screen is shown.
        ChatManager.getInstance().scheduleRefresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //当activity退出时，释放分享内容
        BusProvider.getInstance().getMainBus().post(new ReleaseShareEvent());

        // Pairs with the register call in onCreate.
        BusProvider.getInstance().getMainBus().unregister(userLogicProcess);

        ChatManager.getInstance().removeDataListener(unreadListener);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
