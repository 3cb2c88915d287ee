/*
 * Collects a nickname, a gender and an avatar and saves them to the profile through SocialApi.
 * Three recommended avatars come from the server, and the first is preselected. Tapping one moves
 * the highlight to it, while picking a photo through ImagePicker clears the selection by setting
 * selectedAvatarIndex to -1. On submit the nickname is checked on the server, then the chosen
 * default URL is saved, or the picked file is uploaded first and its storage key saved. Progress
 * and errors go through uiHandler, and a successful save writes the values to AppPreferences and
 * finishes, opening MainActivity first when the launch action is "action_improve".
 */
package com.jalvebex.chushou.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.jalvebex.chushou.api.QiniuUploader;
import com.jalvebex.chushou.api.ResponseCallback;
import com.jalvebex.chushou.api.SocialApi;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.AdminUser;
import com.jalvebex.chushou.ui.base.TrackedAppCompatActivity;
import com.jalvebex.chushou.util.AppPreferences;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.view.LoadingDialog;
import com.jalvebex.chushou.view.RoundedImageView;
import com.jalvebex.chushou.view.TitleHeaderView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.android.http.ResponseInfo;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 完善用户的昵称，头像和性别信息
 */

public class ImproveUserInfo extends TrackedAppCompatActivity implements View.OnClickListener
{
	private ImageView addAvatarIcon = null;		//头像
	private EditText nickNameEdit = null;		//昵称

	private RoundedImageView defaultAvatar1 = null;
	private RoundedImageView defaultAvatar2 = null;
	private RoundedImageView defaultAvatar3 = null;

	private RoundedImageView addAvatarView = null;
	private LinearLayout avatarLayout = null;

	/**
	 * Created lazily on the first onActivityResult. Once it is non-null, submit can upload from it
	 * when no default avatar is selected.
	 */
	private ImagePicker avatarUploader = null;

	private RadioGroup genderGroup = null;

	/**
	 * Views for the three recommended avatars, indexed in the same way as defaultAvatarUrls and
	 * selectedAvatarIndex.
	 */
	private RoundedImageView defaultAvatarViews[] = new RoundedImageView[3];

	/**
	 * 0 to 2 for a recommended avatar. -1 when none has been chosen yet or a picked photo has
	 * replaced it.
	 */
	private int selectedAvatarIndex = -1;
	private String selectedAvatarUrl = null;

	private ArrayList<String> defaultAvatarUrls = new ArrayList<>();

	private boolean profileSaved = false;

	private LoadingDialog loadingDialog = null;

	/**
	 * Message 34 closes the progress dialog if it is showing and shows the String in obj as a
	 * toast. Message 17 shows the dialog, creating it and setting its tip on first use. The
	 * callbacks below reach it through sendEmptyMessage and showErrorMessage.
	 */
	private Handler uiHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// hide the progress dialog and show the error text
				case 34:
				{
					if(loadingDialog!=null&&!loadingDialog.isHidden())
					{
						loadingDialog.dismissAllowingStateLoss();
					}
					String errMsg = (String) msg.obj;
					CommonUtils.showToast(errMsg);
					break;
				}
				// show the progress dialog
				case 17:
					if(loadingDialog==null)
					{
						loadingDialog = LoadingDialog.newInstance();
						loadingDialog.setTip(getString(R.string.updating_user_info));
						loadingDialog.show(getSupportFragmentManager(), "");
					}
					else
					{
						loadingDialog.show(getSupportFragmentManager(), "");
					}
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_improve_user_info);

		TitleHeaderView titleHeader1 = (TitleHeaderView) findViewById(R.id.title_header);
		titleHeader1.setTitleContent(R.string.improve_user_info);
		titleHeader1.setLeftBtnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		genderGroup = (RadioGroup)findViewById(R.id.gender_radio_btn);
		// addAvatarIcon and addAvatarView are both looked up by the same view id, add_avatar.
		addAvatarIcon = (RoundedImageView) findViewById(R.id.add_avatar);

		nickNameEdit = (EditText) findViewById(R.id.nick_name_edit);
		findViewById(R.id.upload_avatar_layout).setOnClickListener(this);

		defaultAvatar1 = (RoundedImageView) findViewById(R.id.avatar_default1);
		defaultAvatar2 = (RoundedImageView) findViewById(R.id.avatar_default2);
		defaultAvatar3 = (RoundedImageView) findViewById(R.id.avatar_default3);
		addAvatarView = (RoundedImageView) findViewById(R.id.add_avatar);
		avatarLayout = (LinearLayout)findViewById(R.id.avatar_layout);

		defaultAvatar1.setOnClickListener(this);
		defaultAvatar2.setOnClickListener(this);
		defaultAvatar3.setOnClickListener(this);

		defaultAvatarViews[0] = defaultAvatar1;
		defaultAvatarViews[1] = defaultAvatar2;
		defaultAvatarViews[2] = defaultAvatar3;

		addAvatarView.setOnClickListener(this);

		findViewById(R.id.commit_user_info_btn).setOnClickListener(this);

		// Sizes the avatar row after it has been measured, because getMeasuredWidth returns 0
		// before the first layout pass.
		avatarLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				int frameWidth = avatarLayout.getMeasuredWidth();

				int margin = getResources().getDimensionPixelSize(R.dimen.add_avatar_item_margin);

				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) defaultAvatar1.getLayoutParams();
				// Four equal squares, the three defaults plus the add button, share the row width
				// less three margins. For a 1000px row and a 20px margin each side is (1000 - 60)
				// / 4 = 235px.
				int width = (frameWidth - 3 * margin)/4;
				layoutParams.width = width;
				layoutParams.height = width;
				LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) addAvatarView.getLayoutParams();
				layoutParams2.width = width;
				layoutParams2.height = width;
				addAvatarView.setLayoutParams(layoutParams2);

				//添加间距
				layoutParams.leftMargin = margin;
				// The three default avatars get the same LayoutParams object, so each has the same
				// size and left margin.
				defaultAvatar1.setLayoutParams(layoutParams);
				defaultAvatar2.setLayoutParams(layoutParams);
				defaultAvatar3.setLayoutParams(layoutParams);

				// Removing the listener stops later layout passes from resizing the row again.
				avatarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});

		// The recommended avatars stay invisible, though they keep their space, until their URLs
		// arrive.
		hideDefaultAvatars();
		loadDefaultAvatars();
	}

	private void hideDefaultAvatars()
	{
		defaultAvatar1.setSelectedInfo(R.drawable.selecte_default_avatar_icon);
		defaultAvatar2.setSelectedInfo(R.drawable.selecte_default_avatar_icon);
		defaultAvatar3.setSelectedInfo(R.drawable.selecte_default_avatar_icon);
		defaultAvatar1.setVisibility(View.INVISIBLE);
		defaultAvatar2.setVisibility(View.INVISIBLE);
		defaultAvatar3.setVisibility(View.INVISIBLE);
	}

	private void loadDefaultAvatars()
	{
		SocialApi.getInstance().getRecommendAvatars(new ResponseCallback()
		{
			@Override
			public void onSuccess(Object response)
			{
				showDefaultAvatars((ArrayList<String>) response);
			}

			public void showDefaultAvatars(ArrayList<String> urls)
			{
				// Each URL is shown in the view at its position in the list, so the order of the
				// response decides which view holds which URL.
				for(String url : urls)
				{
					ImageLoader.getInstance().displayImage(url, defaultAvatarViews[urls.indexOf(url)]);
				}

				defaultAvatarUrls = urls;

				// The first recommendation is preselected, so a user who only types a nickname can
				// submit with it. The list must hold at least one URL here, or get(0) throws.
				selectedAvatarUrl = urls.get(0);
				selectedAvatarIndex = 0;
				defaultAvatar1.setSelectedIndicator(true);
				defaultAvatar1.setBorderWidth(getBorderWidth());
				defaultAvatar1.setBorderColor(getBorderColor());

				defaultAvatar1.setVisibility(View.VISIBLE);
				defaultAvatar2.setVisibility(View.VISIBLE);
				defaultAvatar3.setVisibility(View.VISIBLE);
			}

			@Override
			public void onFailure(int code, String msg)
			{

			}
		});
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.add_avatar:
				ImagePicker.showChooser(this);
				break;
			case R.id.avatar_default1:
				// Each default-avatar case sets its index, draws a border on its own view and
				// removes the indicator and border from the other two, so only one avatar is
				// highlighted.
				selectedAvatarIndex = 0;
				defaultAvatar1.setSelectedIndicator(true);
				defaultAvatar1.setBorderWidth(getBorderWidth());
				defaultAvatar1.setBorderColor(ColorStateList.valueOf(getBorderColor()));

				defaultAvatar2.setSelectedIndicator(false);
				defaultAvatar2.setBorderWidth(0.0F);
				defaultAvatar2.setBorderColor(android.R.color.transparent);
				defaultAvatar3.setSelectedIndicator(false);
				defaultAvatar3.setBorderWidth(0.0F);
				defaultAvatar3.setBorderColor(android.R.color.transparent);
				break;
			case R.id.avatar_default2:
				selectedAvatarIndex = 1;
				defaultAvatar2.setSelectedIndicator(true);
				defaultAvatar2.setBorderWidth(getBorderWidth());
				defaultAvatar2.setBorderColor(ColorStateList.valueOf(getBorderColor()));

				defaultAvatar1.setSelectedIndicator(false);
				defaultAvatar1.setBorderWidth(0.0F);
				defaultAvatar1.setBorderColor(android.R.color.transparent);
				defaultAvatar3.setSelectedIndicator(false);
				defaultAvatar3.setBorderWidth(0.0F);
				defaultAvatar3.setBorderColor(android.R.color.transparent);
				break;
			case R.id.avatar_default3:
				selectedAvatarIndex = 2;
				defaultAvatar3.setSelectedIndicator(true);
				defaultAvatar3.setBorderWidth(getBorderWidth());
				defaultAvatar3.setBorderColor(ColorStateList.valueOf(getBorderColor()));

				defaultAvatar2.setSelectedIndicator(false);
				defaultAvatar2.setBorderWidth(0.0F);
				defaultAvatar2.setBorderColor(android.R.color.transparent);
				defaultAvatar1.setSelectedIndicator(false);
				defaultAvatar1.setBorderWidth(0.0F);
				defaultAvatar1.setBorderColor(android.R.color.transparent);
				break;
			case R.id.commit_user_info_btn:
				String nickName = nickNameEdit.getText().toString();
				// The check runs on the trimmed text, as saveUserInfo sends it trimmed.
				if (TextUtils.isEmpty(nickName.trim()))
				{
					CommonUtils.showToast(getString(R.string.input_nickname_hint));
				}
				else if (selectedAvatarIndex < 0 && avatarUploader == null)
				{
					ImagePicker.showChooser(this);
				}
				else
				{
					// The dialog is shown before the nickname check. Each failure path below
					// closes it through showErrorMessage.
					uiHandler.sendEmptyMessage(17);
					SocialApi.getInstance().checkNicknameValid(nickName, new ResponseCallback()
					{
						@Override
						public void onSuccess(Object response)
						{
							// A non-negative index means a recommended avatar is current, so its
							// URL is saved without an upload.
							if(selectedAvatarIndex>=0)
							{
								String selectedUrl = defaultAvatarUrls.get(selectedAvatarIndex);
								saveUserInfo(selectedUrl);
							}
							else
							{
								// Otherwise the picked photo is uploaded first, and the returned
								// key, not a URL, is saved as the avatar.
								avatarUploader.uploadCroppedFile(new QiniuUploader.UploadListener()
								{
									@Override
									public void onProgress(String key, double percent)
									{
									}

									@Override
									public void onComplete(String key, ResponseInfo res, JSONObject body)
									{
										if (res.isOK())
										{
											saveUserInfo(key);
										}
										else
										{
											showErrorMessage(res.error);
										}
									}
								});
							}
						}

						@Override
						public void onFailure(int code, String msg)
						{
							showErrorMessage(msg);
						}
					});
				}
				break;
			default:
				break;
		}
	}

	private void showErrorMessage(String value)
	{
		// The text travels in the message's obj field, which handleMessage casts back to String.
		Message msg = uiHandler.obtainMessage(34, value);
		uiHandler.sendMessage(msg);
	}

	private void saveUserInfo(String avatar)
	{
		AdminUser user = new AdminUser();
		user.nickname = nickNameEdit.getText().toString().trim();
		// Anything other than the male button, including no button checked, is sent as "female".
		if(genderGroup.getCheckedRadioButtonId()==R.id.male_btn)
		{
			user.gender = "male";
		}
		else
		{
			user.gender = "female";
		}

		user.avatar = avatar;

		SocialApi.getInstance().updateUserInfo(user, new ResponseCallback()
		{
			@Override
			public void onSuccess(Object response)
			{
				onSaved((AdminUser)response);
			}

			public void onSaved(AdminUser user)
			{
				profileSaved = true;
				setResult(RESULT_OK);
				// The values stored locally come from the server's response, not from the form.
				AppPreferences.getInstance().setAvatar(user.avatar);
				AppPreferences.getInstance().setGender(user.gender);
				AppPreferences.getInstance().setNickname(user.nickname);
				AppPreferences.getInstance().setForceUpdate(false);

				// Only a screen started with the "action_improve" action goes on to MainActivity.
				// Otherwise it just returns RESULT_OK to its caller.
				if ("action_improve".equals(getIntent().getAction()))
				{
					Intent intent = new Intent(ImproveUserInfo.this, MainActivity.class);
					startActivity(intent);
				}
				finish();
			}

			@Override
			public void onFailure(int code, String msg)
			{
				showErrorMessage(msg);
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	private float getBorderWidth()
	{
		// The border width is read from a dimension resource, in pixels.
		return getResources().getDimension(R.dimen.default_avatar_border_width);
	}

	private int getBorderColor()
	{
		return Color.parseColor("#4eb7cd");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The picker is built on the first result, with cropping off and upload keys prefixed by
		// the avatar directory, and that first result goes straight to it. Later results go to the
		// existing picker.
		if (avatarUploader == null)
		{
			avatarUploader = ImagePicker.create(this, new ImagePicker.Callback()
			{
				@Override
				public void onResult(int event, Object value)
				{
					// a picked avatar replaces the default selection
					if (event == 17)
					{
						defaultAvatar2.setSelectedIndicator(false);
						defaultAvatar2.setBorderWidth(0.0F);
						defaultAvatar2.setBorderColor(android.R.color.transparent);
						defaultAvatar1.setSelectedIndicator(false);
						defaultAvatar1.setBorderWidth(0.0F);
						defaultAvatar1.setBorderColor(android.R.color.transparent);
						defaultAvatar3.setBorderWidth(0.0F);
						defaultAvatar3.setBorderColor(android.R.color.transparent);
						defaultAvatar3.setSelectedIndicator(false);

						// Setting -1 makes submit upload the picked photo instead of saving a
						// default URL.
						selectedAvatarIndex = -1;
						// Memory and disk caching are turned off for this display, so each new
						// pick is drawn from the image itself rather than from a cached copy.
						ImageLoader.getInstance().displayImage((String)value, addAvatarView, new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false).build());
					}
				}
			}).setCropEnabled(false).setKeyPrefix(ImagePicker.getAvatarDir()).onActivityResult(requestCode, resultCode, data);
		}
		else
		{
			avatarUploader.onActivityResult(requestCode, resultCode, data);
		}
	}
}
