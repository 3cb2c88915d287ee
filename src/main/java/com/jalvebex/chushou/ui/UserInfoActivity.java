/*
 * Shows the signed-in user's profile (nickname, gender, avatar, professional badge, phone and
 * ID-card state) and lets the user change the avatar and gender. Each onResume hides the profile,
 * shows loadingView and calls requestUserInfo. Success runs bindUserInfo and then loadData to swap
 * the views back, and failure runs initListeners to show a retry state whose button reruns
 * initView. An avatar change flows from onActivityResult through ImagePicker to uploadAvatar, and
 * a gender change goes through the lazily built gender dialog to updateGender. Both show and close
 * loadingDialog through handler messages.
 */
package com.jalvebex.chushou.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvebex.chushou.api.RequestSigner;
import com.jalvebex.chushou.api.ResponseCallback;
import com.jalvebex.chushou.api.SocialApi;
import com.jalvebex.chushou.event.BusProvider;
import com.jalvebex.chushou.event.vo.LoginEvent;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.AdminUser;
import com.jalvebex.chushou.model.PagedData;
import com.jalvebex.chushou.ui.base.BaseListActivity;
import com.jalvebex.chushou.util.AppPreferences;
import com.jalvebex.chushou.util.StoragePaths;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.view.LoadingDataView;
import com.jalvebex.chushou.view.LoadingDialog;
import com.jalvebex.chushou.view.RoundedImageView;
import com.jalvebex.chushou.view.TitleHeaderView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class UserInfoActivity extends BaseListActivity {
    private static Uri headerIconUri = Uri.fromFile(new File(StoragePaths.thumbnailDir,
            "headericon.jpg"));
    private int iconSize = 400;
    private Dialog genderDialog = null;
    private TextView genderText = null;
    private LoadingDialog loadingDialog = null;
    private RoundedImageView userIcon = null;
    private TextView verifyPhoneLabel = null;
    private TextView verifyPhoneText = null;
    private TextView confirmInfoLabel = null;
    private TextView confirmInfoText = null;
    private TextView nickNameText = null;
    private ImageView professionalIcon = null;
    private View userInfoLayout = null;

    private AdminUser userInfo = null;

    /**
     * Created on the first onActivityResult and reused for every later result.
     */
    private ImagePicker avatarUploader = null;

    // 17: show the loading dialog, 18: close it
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 17: {
                    if (!loadingDialog.isAdded()) {
                    }

                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    Fragment prev = getSupportFragmentManager().findFragmentByTag("loading");
                    if (prev != null) {
                        ft.remove(prev);
                    }

                    loadingDialog.show(getSupportFragmentManager(), "loading");
                    break;
                }

                case 18: {
                    if (!loadingDialog.isHidden()) {
                        // dismissAllowingStateLoss still dismisses after the activity state has
                        // been saved, for example when a network callback returns while the screen
                        // is in the background.
                        loadingDialog.dismissAllowingStateLoss();
                    }
                    break;
                }
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = null;
            // Dispatches on the id of the tapped view, since one listener serves all five
            // clickable views.
            switch (v.getId()) {
                case R.id.user_icon:
                    ImagePicker.showChooser(UserInfoActivity.this);
                    break;
                case R.id.user_gender_layout:
                    // The dialog is built on the first tap and kept, so later taps only show it
                    // again.
                    if (null == genderDialog) {
                        showGenderDialog();
                    }
                    genderDialog.show();
                    break;
                case R.id.confirm_info_layout:
                    intent = new Intent(UserInfoActivity.this, WebViewActivity.class);
                    // The ID-card page URL is the API base URL plus a fixed path, opened in
                    // WebViewActivity through the intent's data Uri.
                    intent.setData(Uri.parse(RequestSigner.apiBaseUrl + "m/anchor/id-card.htm"));
                    startActivity(intent);
                    break;
                case R.id.logout_btn:
                    // Logout here only posts a LoginEvent on the main bus, and this activity does
                    // nothing else.
                    BusProvider.getInstance().getMainBus().post(new LoginEvent(UserInfoActivity.this));
                    break;
                // A tap on the phone row falls through to default and does nothing.
                case R.id.verify_phone_layout:
                default:
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        TitleHeaderView infoTitle = (TitleHeaderView) findViewById(R.id.title_header);
        infoTitle.setTitleContent(R.string.mine_info);
        infoTitle.setLeftBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        userIcon = (RoundedImageView) findViewById(R.id.user_icon);
        // The default icon shows until ImageLoader delivers the avatar URL cached in preferences,
        // and bindUserInfo later replaces it with the server's value.
        userIcon.setImageResource(R.drawable.default_user_icon);
        ImageLoader.getInstance().displayImage(AppPreferences.getInstance().getAvatar(), userIcon);
        userIcon.setOnClickListener(clickListener);

        genderText = (TextView) findViewById(R.id.user_gender);
        loadingDialog = LoadingDialog.newInstance();
        loadingDialog.setTip(getString(R.string.updating_user_info));

        verifyPhoneLabel = (TextView) findViewById(R.id.verify_by_phone_str);
        verifyPhoneText = (TextView) findViewById(R.id.verify_by_phone);
        confirmInfoLabel = (TextView) findViewById(R.id.confirm_info_str);
        confirmInfoText = (TextView) findViewById(R.id.confirm_info);
        nickNameText = (TextView) findViewById(R.id.user_nick_name);
        professionalIcon = (ImageView) findViewById(R.id.professional_icon);
        userInfoLayout = findViewById(R.id.user_info_ll);

        findViewById(R.id.user_gender_layout).setOnClickListener(clickListener);
        findViewById(R.id.confirm_info_layout).setOnClickListener(clickListener);
        findViewById(R.id.verify_phone_layout).setOnClickListener(clickListener);
        findViewById(R.id.logout_btn).setOnClickListener(clickListener);
        // This must run here rather than later: it assigns loadingView, which initView reads in
        // onResume, and it needs userInfoLayout, found just above.
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches the profile on every resume, so returning from the ID-card page shows fresh
        // verification state.
        initView();
    }

    @Override
    protected void initData() {
        loadingView = (LoadingDataView) findViewById(R.id.loadingView);
        loadingView.setOnReTryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initView();
            }
        });
        userInfoLayout.setVisibility(View.GONE);
    }

    @Override
    protected void initView() {
        // Enters the loading state (spinner shown, profile hidden) before the request, so a retry
        // after a failure starts from the same view state.
        if (loadingView.getVisibility() == View.GONE) {
            loadingView.setVisibility(View.VISIBLE);
        }

        if (userInfoLayout.getVisibility() == View.VISIBLE) {
            userInfoLayout.setVisibility(View.GONE);
        }
        requestUserInfo();
    }

    @Override
    protected void initListeners() {
        // Failure path of requestUserInfo: the profile stays hidden and loadingView shows its
        // failed state, whose retry button calls initView.
        if (userInfoLayout.getVisibility() == View.VISIBLE) {
            userInfoLayout.setVisibility(View.GONE);
        }
        loadingView.showLoadFailed();
    }

    @Override
    protected void loadData() {
        // Success path: reveal the profile and hide the loading view, after bindUserInfo has
        // filled it.
        if (userInfoLayout.getVisibility() == View.GONE) {
            userInfoLayout.setVisibility(View.VISIBLE);
        }
        loadingView.hide();
    }

    public void requestUserInfo() {
        SocialApi.getInstance().getUserProfile(new ResponseCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object data) {
                // The callback receives an untyped object; it is cast to PagedData<AdminUser>, and
                // a response of another type would throw ClassCastException here.
                this.onData((PagedData<AdminUser>) data);
            }

            public void onData(PagedData<AdminUser> data) {
                // The user sits in the data field of the paged wrapper.
                bindUserInfo(data.data);
                loadData();
            }

            @Override
            public void onFailure(int code, String message) {
                initListeners();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (avatarUploader == null) {
            // The key prefix has the form jellyfish/rec/avatar/<roomId>/<currentTimeMillis>, so
            // room 42 at time 5000 gives jellyfish/rec/avatar/42/5000. The time is read only when
            // the picker is created, so later uploads through the same picker share this prefix.
            StringBuilder builder = new StringBuilder();
            builder.append("jellyfish/rec/avatar/");
            builder.append(AppPreferences.getInstance().getRoomId()).append("/");
            builder.append(System.currentTimeMillis());
            // 17: uploaded, 18: failed, 19: upload started
            avatarUploader = ImagePicker.create(this, new ImagePicker.Callback() {

                @Override
                public void onResult(int status, Object result) {
                    if (status == 17) {
                        // On status 17 the result is the stored key, as a String, which is handed
                        // to the profile API.
                        uploadAvatar((String) result);
                    } else if (status == 18) {
                        showUpdateFailed(getString(R.string.update_failed));
                    } else if (status == 19) {
                        // Status 19 opens the loading dialog; it stays open until uploadAvatar's
                        // success or showUpdateFailed sends message 18.
                        handler.sendEmptyMessage(17);
                    }
                }
            }).setKeyPrefix(builder.toString()).onActivityResult(requestCode, resultCode, data);
        } else {
            // Every later activity result, whatever its requestCode, is forwarded to the existing
            // picker.
            avatarUploader.onActivityResult(requestCode, resultCode, data);
        }

    }

    private void uploadAvatar(String key) {
        SocialApi.getInstance().getUserAvatar(key, new ResponseCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object data) {
                this.onData((PagedData<AdminUser>) data);
            }

            public void onData(PagedData<AdminUser> result) {
                // Saving the returned avatar URL means the next onCreate shows the new image
                // immediately from preferences.
                AppPreferences.getInstance().setAvatar(result.data.avatar);
                ImageLoader.getInstance().displayImage(result.data.avatar, userIcon);
                handler.sendEmptyMessage(18);
            }

            @Override
            public void onFailure(int code, String message) {
                showUpdateFailed(getString(R.string.update_failed));
            }
        });
    }

    private void showUpdateFailed(String message) {
        // Closes the loading dialog before the toast, so no failure path leaves it open; picker
        // failures and failed API calls both end here.
        handler.sendEmptyMessage(18);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * 更新用户性别
     */
    private void updateGender(String gender) {
        // The dialog opens before the request and closes only in onData or showUpdateFailed.
        handler.sendEmptyMessage(17);
        SocialApi.getInstance().getUserGender(gender, new ResponseCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object data) {
                this.onData((PagedData<AdminUser>) data);
            }

            public void onData(PagedData<AdminUser> data) {
                // The server's gender, not the label the dialog set, decides the final text; only
                // an exact "female" gives the female label, and any other value gives the male
                // one.
                if (data.data.gender.equals("female")) {
                    setGenderText(R.string.gender_female_str, R.drawable.gender_female_icon);
                } else {
                    setGenderText(R.string.gender_mal_str, R.drawable.gender_man_icon);
                }
                // Stores the server's gender value in preferences.
                AppPreferences.getInstance().setGender(data.data.gender);
                handler.sendEmptyMessage(18);
            }

            @Override
            public void onFailure(int code, String message) {
                showUpdateFailed(getString(R.string.update_failed));
            }
        });

    }

    private void setGenderText(int stringId, int drawableId) {
        genderText.setText(getString(stringId));
    }

    private void showGenderDialog() {
        genderDialog = new Dialog(UserInfoActivity.this, R.style.alert_dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.gender_seletect_dlg, null);
        view.findViewById(R.id.gender_female).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                genderDialog.dismiss();
                // Comparing with the current label means tapping the gender already shown sends no
                // request.
                String str = genderText.getText().toString();
                if (!str.equals(getString(R.string.gender_female_str))) {
                    // Sets the label before the request returns; onData then rewrites it from the
                    // server's answer.
                    str = getString(R.string.gender_female_str);
                    genderText.setText(str);
                    updateGender("female");
                }
            }
        });
        view.findViewById(R.id.gender_man).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                genderDialog.dismiss();
                String str = genderText.getText().toString();
                if (!str.equals(getString(R.string.gender_mal_str))) {
                    str = getString(R.string.gender_mal_str);
                    genderText.setText(str);
                    updateGender("male");
                }
            }
        });
        genderDialog.getWindow().setBackgroundDrawableResource(R.drawable.choose_photo_round_corner_bkg);
        Point pt = CommonUtils.getScreenSize(UserInfoActivity.this);
        // Dialog width is two thirds of the screen width, truncated, so a 1080-pixel-wide screen
        // gives 720. The height is twice the videoplayer_bar_height dimension.
        int w = (int) (pt.x / 1.5);
        int h = getResources().getDimensionPixelSize(R.dimen.videoplayer_bar_height) * 2;
        // A tap outside the dialog closes it without changing the gender.
        genderDialog.setCanceledOnTouchOutside(true);
        genderDialog.setContentView(view, new ViewGroup.LayoutParams(w, h));
    }

    private void bindUserInfo(AdminUser user) {
        // A null nickname clears the field, so no text from earlier remains.
        if (user.nickname != null) {
            nickNameText.setText(user.nickname);
        } else {
            nickNameText.setText("");
        }
        if (user.gender != null) {
            // Only "male" maps to the male label; any other non-null value shows the female label,
            // and null clears the field.
            if (user.gender.equals("male")) {
                genderText.setText(R.string.gender_mal_str);
            } else {
                genderText.setText(R.string.gender_female_str);
            }
        } else {
            genderText.setText("");
        }

        String avatar = user.avatar;
        ImageLoader.getInstance().displayImage(avatar, userIcon);
        // The badge shows only when professional is positive; zero or negative hides it and frees
        // its space.
        if (user.professional > 0) {
            professionalIcon.setVisibility(View.VISIBLE);
        } else {
            professionalIcon.setVisibility(View.GONE);
        }

        // The phone counts as verified only when it has exactly 11 characters. A 10-character
        // number gets an empty field, the gray label icon and the open_tag_n marker.
        if (!TextUtils.isEmpty(user.phone) && user.phone.length() == 11) {
            verifyPhoneText.setText(user.phone);
            //设置电话左侧图标
            setCompoundDrawables(verifyPhoneLabel, R.drawable.userinfo_phone, 0);
            //设置电话右侧图标
            setCompoundDrawables(verifyPhoneText, 0, R.drawable.userinfo_authentication);
        } else {
            verifyPhoneText.setText("");
            setCompoundDrawables(verifyPhoneLabel, R.drawable.userinfo_phone_gray, 0);
            setCompoundDrawables(verifyPhoneText, 0, R.drawable.open_tag_n);
        }

        // Any non-empty ID-card value is treated as verified and shown as-is.
        if (!TextUtils.isEmpty(user.idCard)) {
            confirmInfoText.setText(user.idCard);
            setCompoundDrawables(confirmInfoLabel, R.drawable.userinfo_realname, 0);
            setCompoundDrawables(confirmInfoText, 0, R.drawable.userinfo_authentication);
        } else {
            confirmInfoText.setText("");
            setCompoundDrawables(confirmInfoLabel, R.drawable.userinfo_realname_gray, 0);
            setCompoundDrawables(confirmInfoText, 0, R.drawable.open_tag_n);
        }
    }

    /***
     * 设置左右两侧图标，资源 id 为 0 时不显示
     */
    public void setCompoundDrawables(TextView textView, int leftId, int rightId) {

        // Top and bottom are always passed as null, so each call replaces all four drawables.
        // Passing 0 therefore removes an icon set by an earlier bind, which is why bindUserInfo
        // gives 0 for the side it does not use.
        textView.setCompoundDrawablesWithIntrinsicBounds(leftId == 0 ? null : ContextCompat.getDrawable(this, leftId),
                null,
                rightId == 0 ? null : ContextCompat.getDrawable(this, rightId), null);
    }
}
