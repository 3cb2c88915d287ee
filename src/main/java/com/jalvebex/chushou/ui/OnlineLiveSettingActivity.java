package com.jalvebex.chushou.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.http.async.ResponseData;
import com.http.async.ResponseHandler;
import com.jalvebex.chushou.api.ChuShouApi;
import com.jalvebex.chushou.api.RequestSigner;
import com.jalvebex.chushou.api.ResponseCallback;
import com.jalvebex.chushou.api.SocialApi;
import com.jalvebex.chushou.event.BusProvider;
import com.jalvebex.chushou.event.vo.LoginEvent;
import com.jalvebex.chushou.event.vo.ReleaseShareEvent;
import com.jalvebex.chushou.event.vo.ShowShareEvent;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.GameCategory;
import com.jalvebex.chushou.model.GameInfo;
import com.jalvebex.chushou.model.RoomInfo;
import com.jalvebex.chushou.screenrecord.ScreenRecorder;
import com.jalvebex.chushou.screenrecord.ScreenRecorderService;
import com.jalvebex.chushou.ui.base.TrackedAppCompatActivity;
import com.jalvebex.chushou.util.AppPreferences;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.util.FloatDialog;
import com.jalvebex.chushou.util.LabelUtils;
import com.jalvebex.chushou.util.Logger;
import com.jalvebex.chushou.util.MediaProjectionHolder;
import com.jalvebex.chushou.util.NetworkUtils;
import com.jalvebex.chushou.lu.ChuShouRecApp;
import com.jalvebex.chushou.view.ConfirmDialog;
import com.jalvebex.chushou.view.LoadingDialog;
import com.jalvebex.chushou.view.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * NAME:直播设置界面
 */
public class OnlineLiveSettingActivity extends TrackedAppCompatActivity
{
	private static final String TAG = OnlineLiveSettingActivity.class.getSimpleName();

	private LiveActionReceiver receiver = null;

	private MediaProjectionManager projectionManager = null;

	private DrawerLayout drawerLayout = null;
	private RoundedImageView userIcon = null;
	private TextView userName = null;
	private EditText titleEdit = null;
	private TextView liveTagView = null;
	private RadioGroup densityGroup = null;
	private RadioGroup orientationGroup = null;
	private Button shareBtn = null;
	private Button liveControlBtn = null;
	private LayoutInflater inflater = null;

	// 游戏标签
	private AutoCompleteTextView tagInputEdit = null;
	private ImageView confirmTagBtn = null;
	private RecyclerView tagList = null;
	private Map<String,List<String>> paramsMap = null;
	private List<GameCategory> tagCategories = null;
	private TagCategoryAdapter tagAdapter = null;

	private boolean pendingCapture = false;
	private LoadingDialog connectingDialog = null;
	private String liveTitle = null, liveTag = null;
	private ArrayAdapter<String> tipAdapter = null;

	private boolean tagsLoaded = false;
	private TextView onlineTimeView = null;
	private boolean isLiving = false;
	private boolean densityTipShown = false;
	private TextView sysMsgCountView = null;
	private EditText searchEdit = null;

	/**
	 * What 1 polls the unread message count and reschedules itself every 20 * 60 * 1000 =
	 * 1,200,000 ms. The loop runs until onDestroy removes the pending message.
	 */
	private Handler timerHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
				case 1:
					//请求大厅未读消息
					ChuShouApi.getInstance().getUnreadMessageCount(unreadCallback);
					this.sendEmptyMessageDelayed(1,20*60*1000);
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = LayoutInflater.from(this);

		View layout = inflater.inflate(R.layout.online_setting_layout, null);
		setContentView(layout);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawerlayout);
		paramsMap = new HashMap<>();

		initViews(layout);
		initTagViews(layout);

		this.inflater = LayoutInflater.from(this);
		tagCategories = new ArrayList<>();

		// The projection manager exists only on API 21+. requestScreenCapture is reached only from
		// the matching branch of the live button.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		}
		// Registered here and unregistered in onDestroy. The four actions report how an attempt to
		// go live ended, plus online time updates.
		receiver = new LiveActionReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("online_live_start");
		filter.addAction("offline_action");
		filter.addAction("request_error");
		filter.addAction("online_action_time");
		registerReceiver(receiver, filter);

		timerHandler.sendEmptyMessage(1);
		SocialApi.getInstance().verifyToken(new ResponseCallback() {
			@Override
			public void onSuccess(Object result) {
			}

			@Override
			public void onFailure(int code, String msg) {
			}
		});
	}

	private void initTagViews(View rootView){
		tagInputEdit = (AutoCompleteTextView) rootView.findViewById(R.id.tag_input_edit);
		tagList = (RecyclerView) rootView.findViewById(R.id.tag_list);
		tagList.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
		tagAdapter = new TagCategoryAdapter();
		tagList.setAdapter(tagAdapter);

		confirmTagBtn = (ImageView) rootView.findViewById(R.id.confirm_input_tag_btn);
		tagInputEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String string = tagInputEdit.getText().toString();
				// Each non-empty change sends a suggestion request, and the confirm button is
				// shown only while there is text.
				if (!"".equals(string)) {
					if (confirmTagBtn.getVisibility() == View.GONE) {
						confirmTagBtn.setVisibility(View.VISIBLE);
					}
					ChuShouApi.getInstance().suggestGame(string, suggestCallback);
				} else if ("".equals(string) && confirmTagBtn.getVisibility() == View.VISIBLE) {
					confirmTagBtn.setVisibility(View.GONE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		confirmTagBtn.setOnClickListener(clickListener);
		tagInputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean isConsumed = false;
				// DONE is consumed even on empty input, so the toast shows and the drawer stays
				// open.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String inputTag = tagInputEdit.getText().toString();
					if (inputTag == null || TextUtils.isEmpty(inputTag.trim())) {
						CommonUtils.showToast(getString(R.string.input_tag_tip));
					} else {
						liveTagView.setText(inputTag);
						drawerLayout.closeDrawers();
						hideKeyboard(liveTagView);
					}
					isConsumed = true;
				}
				return isConsumed;
			}
		});

		tipAdapter = new ArrayAdapter<String>(this,R.layout.game_tag_tip_item,R.id.tag_tip_item);
		tagInputEdit.setAdapter(tipAdapter);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String liveTitle = AppPreferences.getInstance().getLiveTitle();
		titleEdit.setText(liveTitle);
		titleEdit.setSelection(liveTitle.length());
		liveTagView.setText(AppPreferences.getInstance().getLiveGameName());
	}

	private void hideKeyboard(View tv) {
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(tv.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private void initViews(View rootView){
		rootView.findViewById(R.id.back_btn).setOnClickListener(clickListener);

		userIcon = (RoundedImageView) rootView.findViewById(R.id.user_icon);
		userName = (TextView) rootView.findViewById(R.id.user_name);
		TextView roomId = (TextView) rootView.findViewById(R.id.user_room_id);
		roomId.setText(getString(R.string.room_id_str, AppPreferences.getInstance().getRoomId()));
		titleEdit = (EditText) rootView.findViewById(R.id.live_title_edit);
		liveTagView = (TextView) rootView.findViewById(R.id.live_tag_tv);
		rootView.findViewById(R.id.select_live_tag).setOnClickListener(clickListener);

		userIcon.setOnClickListener(clickListener);
		rootView.findViewById(R.id.sys_msg_btn).setOnClickListener(clickListener);
		sysMsgCountView = (TextView) rootView.findViewById(R.id.sys_msg_count_tv);
		searchEdit = (EditText) rootView.findViewById(R.id.announce_edit);
		onlineTimeView = (TextView) rootView.findViewById(R.id.online_time_tv);

		drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) { // 每次滑动都会调用
			}
			@Override
			public void onDrawerOpened(View drawerView) {
				// The start drawer edits the announcement. The saved text wins, and the room's
				// announcement is used only when nothing is saved.
				if (drawerLayout.isDrawerOpen(Gravity.START)) {
					String announce = AppPreferences.getInstance().getLiveAnnouncement();
					if(announce == null || "".equals(announce)) {
						announce= RoomInfo.getInstance().getAnnouncement();
					}
					searchEdit.setText(announce);
					searchEdit.setSelection(announce.length());
					CommonUtils.toggleKeyboard(OnlineLiveSettingActivity.this);
				} else if (drawerLayout.isDrawerOpen(Gravity.END)) {
					// The request is asynchronous, so on the first opening the second check still
					// sees false. The "my tags" group is merged when the response arrives.
					if (!tagsLoaded) {
						ChuShouApi.getInstance().getCategoryPanel(tagListCallback);
					}
					if (tagsLoaded) {
						syncMyTags();
					}
				}
			}
			@Override
			public void onDrawerClosed(View drawerView) { // draw关闭时调用
				CommonUtils.hideKeyboard(tagInputEdit);
			}
			@Override
			public void onDrawerStateChanged(int state) { // 状态改变时调用(最多调用三次，打开抽屉并且完全展示一次，关闭抽屉并且完全闭合一次，静止)
			}
		});

		String iconUrl = AppPreferences.getInstance().getAvatar();
		if(iconUrl != null && !"".equals(iconUrl)) {
			ImageLoader.getInstance().displayImage(iconUrl, userIcon);
		}

		shareBtn = (Button) rootView.findViewById(R.id.share_btn);
		liveControlBtn = (Button) rootView.findViewById(R.id.online_live_control_btn);

		SharedPreferences preferences = getSharedPreferences("user_info", Context.MODE_PRIVATE);
		userName.setText(preferences.getString("nickname", ""));

		densityGroup = (RadioGroup) rootView.findViewById(R.id.live_density_radio_btn);
		// The choice is written straight into ScreenRecorder's static fields, which startLive also
		// reads for analytics.
		densityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId){
					case R.id.normal_density:
						ScreenRecorder.bitrate = 500000;
						break;
					case R.id.high_density:
						ScreenRecorder.bitrate = 1000000;
						break;
					case R.id.super_density:
						ScreenRecorder.bitrate = 2000000;
						break;
				}
			}
		});

		orientationGroup = (RadioGroup) rootView.findViewById(R.id.orientation_radio_btn);
		orientationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId){
					case R.id.horizontal_btn:
						ScreenRecorder.orientation = 0;
						break;
					case R.id.portrait_btn:
						ScreenRecorder.orientation = 1;
						break;
				}
			}
		});
		// check() fires the listeners registered above, so landscape and the high setting become
		// the starting values. The listeners must be set before these calls.
		orientationGroup.check(R.id.horizontal_btn);
		densityGroup.check(R.id.high_density);

		shareBtn.setOnClickListener(clickListener);
		liveControlBtn.setOnClickListener(clickListener);

		String liveTitle = AppPreferences.getInstance().getLiveTitle();
		String liveLabelName = AppPreferences.getInstance().getLiveGameName();
		// An empty saved game name leaves the layout's placeholder text in place. startLive
		// rejects that placeholder.
		if (liveTitle != null) {
			titleEdit.setText(liveTitle);
			titleEdit.setSelection(liveTitle.length());
		}
		if (liveLabelName != null && !"".equals(liveLabelName)) {
			liveTagView.setText(liveLabelName);
		}

		userName.setOnClickListener(clickListener);

		View anchorView = findViewById(R.id.anchor);
		anchorView.setOnClickListener(clickListener);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()){
				case R.id.user_icon:
					final ConfirmDialog confirmDialog = ConfirmDialog.newInstance();
					confirmDialog.show(getSupportFragmentManager(), "");
					confirmDialog.setListener(new ConfirmDialog.ButtonListener() {
						@Override
						public void onPositiveClick() {
							confirmDialog.dismiss();
							BusProvider.getInstance().getMainBus().post(new LoginEvent(OnlineLiveSettingActivity.this));
						}

						@Override
						public void onNegativeClick() {
							confirmDialog.dismiss();
						}
					});
					confirmDialog.setNegativeText(getString(R.string.click_incorrect_str));
					confirmDialog.setPositiveText(getString(R.string.logout_str));
					confirmDialog.setContent(getString(R.string.logout_content_str));
					break;
				case R.id.share_btn:
					ShowShareEvent event = new ShowShareEvent(OnlineLiveSettingActivity.this,v);
					event.mType = "1";
					event.mTargetType= String.valueOf(AppPreferences.getInstance().getRoomId());
					BusProvider.getInstance().getMainBus().post(event);
					break;
				case R.id.sys_msg_btn:
					startActivity(new Intent(OnlineLiveSettingActivity.this,SysMsgActivity.class));
					break;
				case R.id.back_btn:
					finish();
					break;
				case R.id.confirm_input_tag_btn:
					String inputTag = tagInputEdit.getText().toString();
					if (inputTag == null || TextUtils.isEmpty(inputTag.trim())) {
						CommonUtils.showToast(getString(R.string.input_tag_tip));
					} else {
						liveTagView.setText(inputTag);
						drawerLayout.closeDrawers();
						CommonUtils.hideKeyboard(liveTagView);
					}
					break;
				case R.id.anchor:
					Intent intent = new Intent(OnlineLiveSettingActivity.this, WebViewActivity.class);
					StringBuilder sb = new StringBuilder();
					sb.append(RequestSigner.apiBaseUrl).append("m/anchor/rule.htm");
					intent.setData(Uri.parse(sb.toString()));
					startActivity(intent);
					break;
				case R.id.select_live_tag:
					hideKeyboard(titleEdit);
					drawerLayout.openDrawer(Gravity.END);
					break;
				// isLiving blocks a second start while a connection attempt is in progress. Every
				// broadcast outcome clears it through dismissConnectingDialog.
				case R.id.online_live_control_btn:
					if(!isLiving) {
						boolean networkEnabled = NetworkUtils.isNetworkConnected();
						if (networkEnabled) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
								if (!MediaProjectionHolder.getInstance().hasProjection()) {
									// pendingCapture tells onActivityResult to go on into
									// startLive once the user grants capture.
									requestScreenCapture();
									pendingCapture = true;
								} else {
									startLive();
								}
							}else{
								// Below API 21 going live requires an external cache directory to
								// exist.
								File path = ChuShouRecApp.instance.getExternalCacheDir();
								if (path != null && path.exists()) {
									startLive();
								} else {
									CommonUtils.showToast(getString(R.string.no_external_storage));
								}
							}
						} else {
							CommonUtils.showToast(getString(R.string.unalbe_user_network));
						}
					}
					break;
			}
		}
	};

	public boolean closeDrawersIfOpen() {
		if (drawerLayout.isDrawerOpen(Gravity.START)
				|| drawerLayout.isDrawerOpen(Gravity.END)) {
			drawerLayout.closeDrawers();
			return true;
		}
		return false;
	}

	@TargetApi(21)
	private void requestScreenCapture() {
		if (!MediaProjectionHolder.getInstance().hasProjection()) {
			Intent captureIntent = projectionManager.createScreenCaptureIntent();
			try {
				// Some devices have no activity for this intent. The error dialog is shown instead
				// of crashing.
				startActivityForResult(captureIntent, 17);
			}catch(Exception e){
				FloatDialog.show(this,getString(R.string.rom_do_not_support));
			}
		}
	}

	public void showConnectingDialog(String text) {
		// A dialog is created only when none is held, so repeated calls do not stack.
		if (connectingDialog == null) {
			connectingDialog = LoadingDialog.newInstance();
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);

			connectingDialog.setTip(text);
			connectingDialog.show(getSupportFragmentManager(), "dialog");
			// The dialog cannot be cancelled, so it stays until a broadcast result dismisses it.
			connectingDialog.setCancelable(false);
		}
	}

	public void dismissConnectingDialog() {
		isLiving = false;
		if (connectingDialog != null&&connectingDialog.getDialog().isShowing()) {
			// The broadcast that triggers this may arrive after state is saved, so dismissal must
			// allow state loss.
			connectingDialog.dismissAllowingStateLoss();
		}
		connectingDialog = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		String gameName = AppPreferences.getInstance().getLiveGameName();
		// The saved name must be non-null here. The view is refreshed only when the name changed
		// since the last startLive and is not empty.
		if(!gameName.equals(liveTag) && !"".equals(gameName)) {
			liveTagView.setText(AppPreferences.getInstance().getLiveGameName());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 17 must match the request code used in requestScreenCapture.
		if (resultCode == Activity.RESULT_OK && requestCode == 17) {
			MediaProjectionHolder.getInstance().createProjection(getApplicationContext(),data);
			if (pendingCapture) {
				startLive();
			}
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	// 开始开播录屏服务
	private void startLive() {
		String title = titleEdit.getText().toString();
		String labelName = liveTagView.getText().toString();
		liveTag = labelName;
		// A title is required, and so is a tag that is neither empty nor the placeholder text.
		// liveTag is recorded even when this check fails.
		if ("".equals(title)||getString(R.string.select_live_tag).equals(labelName) || "".equals(labelName)) {
			CommonUtils.showToast(getString(R.string.input_invalid_tag_title));
		}else {
			isLiving = true;
			showConnectingDialog(getString(R.string.connecting_server));
			liveTitle = title;
			// The chosen game is saved as the current one and also added to the saved names that
			// feed "my tags" and the suggestions.
			AppPreferences.getInstance().setLiveGameName(liveTag);
			AppPreferences.getInstance().setLiveTitle(liveTitle);
			AppPreferences.getInstance().addLiveGameName(liveTag);
			startService(new Intent(OnlineLiveSettingActivity.this, ScreenRecorderService.class));
			Map<String,String> param = new HashMap<>();
			param.put("屏幕方向", LabelUtils.getOrientationName(ScreenRecorder.orientation));
			param.put("清晰度",LabelUtils.getQualityName(ScreenRecorder.bitrate));
			param.put("游戏",liveTag);
			TCAgent.onEvent(this,"直播",null,param);
		}
	}

	private class TagViewHolder extends RecyclerView.ViewHolder {
		TextView tagView;
		public TagViewHolder(View itemView) {
			super(itemView);
			tagView = (TextView) itemView.findViewById(R.id.tag_tv);
			tagView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GameInfo info = (GameInfo) v.getTag();
					drawerLayout.closeDrawers();
					liveTagView.setText(info.name);
				}
			});
		}
	}

	private class CategoryViewHolder extends RecyclerView.ViewHolder {
		TextView titleView;
		public CategoryViewHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.category_title);
		}
	}

	/**
	 * Each category fills one full-width header row and then its tags two per row. An odd tag
	 * count gets one blank slot so the group ends on a whole row. getItemCount, getItemViewType,
	 * findCategoryAt and findTagAt must all follow this same layout, so a change to one must be
	 * made in all four.
	 */
	private class TagCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@Override
		public int getItemCount() {
			// Count is one header per category plus its tags rounded up to even. For example,
			// groups of 3 and 4 tags give 2 + 4 + 4 = 10 items.
			int itemCount = tagCategories.size();
			int sizePerGroup = 0;
			for (int i = 0; i < tagCategories.size(); i++){
				sizePerGroup = tagCategories.get(i).games.size();
				if (sizePerGroup % 2 != 0) {
					sizePerGroup = sizePerGroup + 1;
				}
				Logger.debug(TAG," itemSize === " + sizePerGroup);
				itemCount = itemCount + sizePerGroup;
			}
			Logger.debug(TAG," item count == " + itemCount);
			return itemCount;
		}

		@Override
		public int getItemViewType(int position) {
			// Header rows sit at the running start offsets. For groups of 3 and 4 tags these are 0
			// and 5, and every other position is a tag cell.
			int type = 0;
			int start = 0;
			if (position != start) {
				// 不在任何分类标题位置时为标签项
				type = 1;
				int sizePerGroup;
				for (int i = 0; i < tagCategories.size(); i++) {
					sizePerGroup = tagCategories.get(i).games.size();
					if (position == start) {
						type = 0;
						break;
					} else if (start > position) {
						type = 1;
						break;
					} else {
						if (sizePerGroup % 2 != 0) {
							// The extra + 1 skips the blank slot of an odd-sized group, so the
							// next header lands after it.
							start = start + sizePerGroup + 1 + 1;
						}else{
							start = start + sizePerGroup + 1;
						}
					}
				}
				Logger.debug(TAG, " current type == " + type);
			}
			return type;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder = null;
			if (viewType == 0) {
				View itemView = inflater.inflate(R.layout.game_category_tag_title, parent, false);
				holder = new CategoryViewHolder(itemView);
			} else if (viewType == 1) {
				View itemView = inflater.inflate(R.layout.game_category_tag_item, parent, false);
				holder = new TagViewHolder(itemView);
			}
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			StaggeredGridLayoutManager.LayoutParams layoutParams =
					(StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
			if (holder instanceof CategoryViewHolder) {
				// Headers span both columns of the staggered grid, while tag cells take one column
				// each.
				layoutParams.setFullSpan(true);
				GameCategory category = findCategoryAt(position);
				((CategoryViewHolder) holder).titleView.setText(category.name);

			}else if(holder instanceof TagViewHolder) {
				layoutParams.setFullSpan(false);
				TagViewHolder tagHolder = (TagViewHolder) holder;
				GameInfo info = findTagAt(position);
				// A null here means the position is the blank slot of an odd-sized group. The cell
				// is hidden rather than left empty, and is shown again when it is reused for a
				// real tag.
				if (info != null) {
					if (tagHolder.tagView.getVisibility() == View.GONE) {
						tagHolder.tagView.setVisibility(View.VISIBLE);
					}
					tagHolder.tagView.setText(info.name);
					tagHolder.tagView.setTag(info);
				}else{
					tagHolder.tagView.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Returns the category whose header sits exactly at the position, or null when no header
		 * starts there.
		 */
		private GameCategory findCategoryAt(int position) {
			GameCategory category = null;
			int sizePerGroup = 0;
			int start = 0;
			for (int i = 0; i < tagCategories.size(); i++) {
				sizePerGroup = tagCategories.get(i).games.size();
				if (position == start) {
					category = tagCategories.get(i);
					break;
				}else{
					if (sizePerGroup % 2 != 0) {
						start = start + sizePerGroup + 1 + 1;
					}else{
						start = start + sizePerGroup + 1;
					}
				}
			}

			return category;
		}

		/**
		 * Offsets 1 to size inside a group map to games 0 to size - 1. For a group of 3 at start
		 * 0, positions 1 to 3 give games 0 to 2. Position 4 is past the group and matches no later
		 * group either, so it yields null.
		 */
		private GameInfo findTagAt(int position) {
			GameInfo info = null;
			int tagsSize;
			int itemSize;
			int start = 0;
			int finalItemSize;
			for (int i = 0; i < tagCategories.size(); i++) {
				tagsSize = tagCategories.get(i).games.size();
				finalItemSize = tagsSize % 2 == 0 ? tagsSize : tagsSize + 1;
				itemSize = position - start;
				if (itemSize < 0 || itemSize > tagsSize) {
					start = start + finalItemSize + 1;
					continue;
				}
				info = tagCategories.get(i).games.get(itemSize - 1);
				break;
			}

			return info;
		}
	}

	/**
	 * Keeps a synthetic "my tags" category at index 0, marked by id -32768L. It is built from the
	 * saved game names, which are the names stored by startLive. Nothing happens when no names are
	 * saved or the category list is absent.
	 */
	private void syncMyTags(){
		List<String> myTags = AppPreferences.getInstance().getLiveGameNames();//我的标签
		if (myTags == null || myTags.size() == 0 || tagCategories == null) {
			return;
		}
		GameCategory mine = null;
		if(tagCategories.size() > 0 && tagCategories.get(0).id == -32768L){
			mine = tagCategories.get(0);
		}
		// The category is inserted only once. Later calls reuse the entry already at index 0.
		if(mine == null) {
			mine = new GameCategory();
			mine.id = -32768L;
			mine.name = getString(R.string.online_live_mytag);
			mine.games = new ArrayList<>();
			tagCategories.add(0,mine);
		}
		// The list is rebuilt and the adapter refreshed only when the saved count differs from the
		// shown count.
		if(mine.games.size() != myTags.size()){
			mine.games.clear();
			for (String tag:myTags){
				GameInfo info = new GameInfo();
				info.name = tag;
				mine.games.add(info);
			}
			tagAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 游戏标签解析成功响应
	 */
	private ResponseHandler suggestCallback = new ResponseHandler() {
		@Override
		public void onSuccess(ResponseData response) {
			try {
				JSONObject jsonObject = new JSONObject(response.getText());
				int code = jsonObject.getInt("code");
				Logger.debug(TAG, " suggest json == " + response.getText());
				if (code == 0) {
					JSONArray array = jsonObject.getJSONArray("data");
					List<String> tips = new ArrayList<>();
					String name = null;
					for (int i = 0; i < array.length(); i++) {
						name = array.getJSONObject(i).getString("name");
						tips.add(name);
					}
					Logger.debug(TAG, "request ur = " + tips);
					// Server suggestions come first and saved game names follow. A fresh adapter
					// replaces the old list on each response.
					tips.addAll(AppPreferences.getInstance().getLiveGameNames());
					tipAdapter = new ArrayAdapter<String>(OnlineLiveSettingActivity.this,
							R.layout.game_tag_tip_item, R.id.tag_tip_item,tips);
					tagInputEdit.setAdapter(tipAdapter);
					tipAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {

			}
		}

		@Override
		public void onFailure(ResponseData response) {

		}
	};

	/**
	 * 游戏标签分类加载成功
	 */
	private ResponseHandler tagListCallback = new ResponseHandler() {
		@Override
		public void onSuccess(ResponseData response) {
			Logger.debug(TAG," response is " + response.getText());
			try {
				JSONObject root = new JSONObject(response.getText());
				int code = root.getInt("code");
				if (code == 0) {
					JSONArray array = root.getJSONArray("data");
					// Server categories are appended first. syncMyTags then puts the "my tags"
					// group in front of them.
					for (int i = 0; i < array.length(); i++) {
						tagCategories.add(new GameCategory(array.getJSONObject(i)));
					}
					syncMyTags();
					Logger.debug(TAG, " response is size  " + tagCategories.get(0).games.size());
					tagAdapter.notifyDataSetChanged();
					findViewById(R.id.loading_tag).setVisibility(View.GONE);
					// tagsLoaded becomes true only after a successful parse. After a failure, the
					// next opening of the tag drawer requests the list again.
					tagsLoaded = true;
				}
			}catch (Exception e){
			}
		}

		@Override
		public void onFailure(ResponseData response) {
		}
	};

	@Override
	protected void onDestroy() {
		connectingDialog = null;
		// Ends the screen capture and the unread-count loop together with the screen.
		MediaProjectionHolder.getInstance().stopProjection();
		unregisterReceiver(receiver);
		timerHandler.removeMessages(1);
		BusProvider.getInstance().getMainBus().post(new ReleaseShareEvent());
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// A PopupWindow anchored to a view needs the window attached, which holds once focus
		// arrives. Clearing the login flag shows the tip once per login, and densityTipShown
		// guards against repeats within this instance.
		if(AppPreferences.getInstance().isUserLogin() && !densityTipShown){
			showDensityTip();
			densityTipShown = true;
			AppPreferences.getInstance().setUserLogin(false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer and leaves the screen only when none is open.
		if (!closeDrawersIfOpen()) {
			super.onBackPressed();
		}
	}

	private class LiveActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("online_live_start".equals(action)) {
				dismissConnectingDialog();
				startActivity(new Intent(OnlineLiveSettingActivity.this, FullScreenChatActivity.class));
			} else if ("offline_action".equals(action)) {
				dismissConnectingDialog();
				Logger.uploadLogs();
			} else if("request_error".equals(action)){
				dismissConnectingDialog();
			}else if("online_action_time".equals(action)) {
				long onlineTime = intent.getLongExtra("online_action_time",0);
				onlineTimeView.setText(CommonUtils.formatDuration(onlineTime));
			}
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 *显示首次登陆用户的清晰度提示
	 */
	public void showDensityTip(){
		Resources r = getResources();
		int width = (int) r.getDimension(R.dimen.density_tip_w);
		int height = (int) r.getDimension(R.dimen.density_tip_h);

		final ImageView view = new ImageView(this);
		view.setImageResource(R.drawable.density_tip);
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		PopupWindow popupWindow=new PopupWindow(view, width, height);

		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		View v = findViewById(R.id.normal_density);

		int distance_X = (int) r.getDimension(R.dimen.density_tip_left);
		// The negative offset lifts the popup above the anchor's bottom edge by density_tip_top.
		int distance_Y = - (int) r.getDimension(R.dimen.density_tip_top);
		// From API 22 the popup is detached from the decor so it is not confined to the decor
		// view's bounds.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
			popupWindow.setAttachedInDecor(false);
		}
		popupWindow.showAsDropDown(v, distance_X, distance_Y);
	}

	private ResponseHandler unreadCallback = new ResponseHandler() {
		@Override
		public void onSuccess(ResponseData response) {
			try {
				JSONObject rootJson = new JSONObject(response.getText());
				int code = rootJson.getInt("code");
				if (code == 0){
					int count = rootJson.getInt("data");
					// Counts above 99 show as "99+". The text is set only when the badge goes from
					// hidden to shown.
					if (count > 0){
						if(sysMsgCountView.getVisibility() == View.GONE) {
							sysMsgCountView.setVisibility(View.VISIBLE);
							if(count > 99) {
								sysMsgCountView.setText("99+");
							} else {
								sysMsgCountView.setText(count+"");
							}
						}
					}else {
						if(sysMsgCountView.getVisibility() == View.VISIBLE) {
							sysMsgCountView.setVisibility(View.GONE);
						}
					}
				}
			} catch (Exception e){

			}
		}

		@Override
		public void onFailure(ResponseData response) {

		}
	};
}
