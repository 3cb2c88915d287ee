/*
 * Shows a full-screen overlay with two tabs, room admins and banned users, and a bottom input
 * panel. Depending on the selected tab, the panel's one field either adds an admin or lifts a
 * user's ban. The overlay fades and slides in 50 ms after creation, once an event to hide the
 * floating view has been posted. It fades and slides out before finishing. Tapping the background,
 * the close button or back all lead to that exit, though back first closes the input panel if it
 * is shown. fragments is shared with the pager adapter, which replaces its entries with the
 * instances the pager actually attaches.
 */
package com.jalvebex.chushou.ui;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.jalvebex.chushou.api.ResponseCallback;
import com.jalvebex.chushou.api.SocialApi;
import com.jalvebex.chushou.event.BusEvent;
import com.jalvebex.chushou.event.BusProvider;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.ui.base.TrackedAppCompatActivity;
import com.jalvebex.chushou.ui.fragment.AdminListFragment;
import com.jalvebex.chushou.ui.fragment.BannedUserFragment;
import com.jalvebex.chushou.util.AppPreferences;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.view.anim.AnimatorEndAdapter;
import com.jalvebex.chushou.view.tablayou.ITabLayout;

public class AdminManagerActivity extends TrackedAppCompatActivity
{
	/**
	 * Each tab index is used as the key into fragments and tabTitles and as the fragment's own
	 * type argument.
	 */
	private final int tabRoomAdmin = 0;
	private final int tabBanned = 1;
	private ViewPager viewPager;
	private ITabLayout tabLayout;
	private SparseArray<Fragment> fragments;
	private CharSequence[] tabTitles;
	private AdminPagerAdapter pagerAdapter;

	private ImageButton closeButton;
	private EditText conditionEdit;
	private View addAdminPanel;
	private ColorMatrixColorFilter colorFilter;
	private ColorMatrixColorFilter grayFilter;
	private View rootView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Inflated by hand so rootView can be kept for the background click and the fade
		// animations.
		rootView = LayoutInflater.from(this).inflate(R.layout.activity_admin_manager, null);
		setContentView(rootView);

		// closeButton is assigned further down, but clicks only arrive after onCreate has
		// returned.
		rootView.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				closeButton.performClick();
			}
		});

		tabLayout = (ITabLayout) findViewById(R.id.tabs);
		viewPager = (ViewPager) findViewById(R.id.vp);

		//Fragments
		fragments = new SparseArray<>(2);
		fragments.append(tabRoomAdmin, AdminListFragment.newInstance(tabRoomAdmin));
		fragments.append(tabBanned, BannedUserFragment.newInstance(tabBanned));

		//Titles
		tabTitles = new CharSequence[fragments.size()];
		// Titles start with zero counts; setTabTitle can replace them later.
		tabTitles[tabRoomAdmin] = getString(R.string.rec_tab_room_admin,0,0);
		tabTitles[tabBanned] = getString(R.string.rec_tab_banned,0);

		// Both pages stay attached, so each tab keeps its list while the other tab is shown.
		viewPager.setOffscreenPageLimit(2);

		pagerAdapter = new AdminPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		tabLayout.setupWithViewPager(viewPager);

		addAdminPanel = findViewById(R.id.ll_addAdmin);
		View mask = findViewById(R.id.mask);
		// Touching the mask closes the input panel and consumes the touch, so it does not reach
		// the views below.
		mask.setOnTouchListener(new View.OnTouchListener()
		{
			@Override public boolean onTouch(View v, MotionEvent event)
			{
				toggleAddPanel(false);
				return true;
			}
		});

		closeButton = (ImageButton) findViewById(R.id.btn_close);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// Disabling rootView stops further background taps from calling the close listener
				// while the exit runs.
				rootView.setEnabled(false);
				ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(rootView, "alpha", 1F, 0F);
				fadeAnimator.setDuration(700);

				View target = findViewById(R.id.ll_content);
				// The content slides down by its own height over 500 ms and stays there because of
				// fillAfter. The fade runs for 700 ms, and finish is called when the fade ends,
				// with no window transition.
				TranslateAnimation ta = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0F,
				                                               TranslateAnimation.RELATIVE_TO_SELF, 0F,
				                                               TranslateAnimation.RELATIVE_TO_SELF, 0f,
				                                               TranslateAnimation.RELATIVE_TO_SELF, 1f);
				ta.setDuration(500);
				ta.setFillAfter(true);
				target.startAnimation(ta);

				fadeAnimator.start();
				fadeAnimator.addListener(new AnimatorEndAdapter()
				{
					@Override public void onAnimationEnd(Animator animation)
					{
						finish();
						overridePendingTransition(0, 0);
					}
				});
			}
		});

		conditionEdit = (EditText) findViewById(R.id.edt_condition);
		findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				final String content = conditionEdit.getText().toString();
				// Empty input only shows a hint; otherwise the selected tab decides which request
				// is sent.
				if(TextUtils.isEmpty(content)){
					showToast(getString(R.string.rec_hint_input_nick_id),true);
				} else {
					final int position = tabLayout.getSelectedTabPosition();
					if(position == tabRoomAdmin){
						SocialApi.getInstance().addManager(content, new ResponseCallback()
						{
							@Override public void onSuccess(Object result)
							{
								showToast(getString(R.string.rec_add_admin_success),false);
								conditionEdit.setText("");
								((AdminListFragment) fragments.get(tabRoomAdmin)).loadAdmins();
								toggleAddPanel(false);
							}

							@Override public void onFailure(int errCode, String errInfo)
							{
								showToast(errInfo,true);
							}
						});
					} else if(position == tabBanned){
						//remove SL
						SocialApi.getInstance().removeSilentUser(String.valueOf(AppPreferences.getInstance().getRoomId()), content, new ResponseCallback()
						{
							// The text that was typed and sent to the server is also what the
							// banned list's removeUser receives.
							@Override public void onSuccess(Object result)
							{
								showToast(getString(R.string.rec_free_banned_success),false);
								conditionEdit.setText("");
								((BannedUserFragment) fragments.get(tabBanned)).removeUser(content);
								toggleAddPanel(false);
							}

							@Override public void onFailure(int errCode, String errInfo)
							{
								showToast(errInfo,true);
							}
						});
					}
				}
			}
		});

		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(1);
		colorFilter = new ColorMatrixColorFilter(matrix);
		ColorMatrix matrix2 = new ColorMatrix();
		matrix2.setSaturation(0);
		grayFilter = new ColorMatrixColorFilter(matrix2);

		// The view stays invisible until the entrance animation runs 50 ms later, after the hide
		// event has been posted.
		rootView.setVisibility(View.INVISIBLE);
		//隐藏浮窗
		BusProvider.getInstance().getMainBus().post(new BusEvent("hide_float_view_action"));
		rootView.postDelayed(new Runnable()
		{
			@Override public void run()
			{
				rootView.setVisibility(View.VISIBLE);
				ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(rootView, "alpha", 0F, 1F);
				fadeAnimator.setDuration(700);

				View target = findViewById(R.id.ll_content);
				TranslateAnimation ta = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0F,
				                                               TranslateAnimation.RELATIVE_TO_SELF, 0F,
				                                               TranslateAnimation.RELATIVE_TO_SELF, 1f,
				                                               TranslateAnimation.RELATIVE_TO_SELF, 0f);
				ta.setDuration(500);
				target.startAnimation(ta);

				fadeAnimator.start();
			}
		},50L);
	}

	/**
	 * Back closes the input panel first. Otherwise it runs the close animation, and it falls back
	 * to the default only if closeButton was never set.
	 */
	@Override public void onBackPressed()
	{
		if(addAdminPanel.isShown()){
			toggleAddPanel(false);
		} else if(closeButton != null){
			closeButton.performClick();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Types outside the title array are ignored; the stored title is also what getPageTitle
	 * returns.
	 */
	public void setTabTitle(int type, String text)
	{
		if(type < 0 || type >= tabTitles.length) return;
		tabTitles[type] = text;
		tabLayout.getTabAt(type).setText(text).updateView();
	}

	/**
	 * Does nothing while the panel is disabled, which is true during either animation, so a second
	 * toggle cannot cut into one in progress. Showing enables focus on the input and opens the
	 * keyboard when the slide-up ends. Hiding closes the keyboard when it starts and removes the
	 * panel from layout when it ends.
	 */
	public void toggleAddPanel(boolean show)
	{
		if(addAdminPanel.isEnabled()){
			if(show){
				Animation show_anim = AnimationUtils.loadAnimation(this, R.anim.translate_up_current);
				show_anim.setAnimationListener(new Animation.AnimationListener()
				{
					public void onAnimationEnd(Animation animation)
					{
						addAdminPanel.setEnabled(true);
						conditionEdit.setFocusable(true);
						conditionEdit.setFocusableInTouchMode(true);
						conditionEdit.requestFocusFromTouch();
						CommonUtils.toggleKeyboard(AdminManagerActivity.this.getApplicationContext());
					}

					public void onAnimationRepeat(Animation animation){}

					public void onAnimationStart(Animation animation)
					{
						addAdminPanel.setEnabled(false);
					}
				});
				addAdminPanel.setVisibility(View.VISIBLE);
				addAdminPanel.startAnimation(show_anim);
			} else {
				Animation hide_anim = AnimationUtils.loadAnimation(this, R.anim.translate_down);
				hide_anim.setAnimationListener(new Animation.AnimationListener()
				{
					public void onAnimationEnd(Animation animation)
					{
						addAdminPanel.setVisibility(View.GONE);
						addAdminPanel.setEnabled(true);
					}

					public void onAnimationRepeat(Animation animation){}

					public void onAnimationStart(Animation animation)
					{
						addAdminPanel.setEnabled(false);
						CommonUtils.hideKeyboard(addAdminPanel);
					}
				});
				addAdminPanel.startAnimation(hide_anim);
			}
		}
	}

	public void showToast(String content,boolean failed)
	{
		Toast toast = Toast.makeText(this,content,Toast.LENGTH_SHORT);
		View view = toast.getView();
		// From API 30 a text toast has no view of its own (getView() is null): give it one.
		if(view == null){
			view = new TextView(this);
			view.setId(android.R.id.message);
			((TextView) view).setText(content);
		}
		TextView contentView = (TextView) view.findViewById(android.R.id.message);
		contentView.setTextColor(0xffffffff);
		contentView.setTextSize(14);
		// 5 dp and 10 dp are converted to pixels for the screen's density, for example 10 px and
		// 20 px at density 2.
		int dim5 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
		int dim10 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		view.setPadding(dim10,dim5,dim10,dim5);
		// The failed flag only picks which background drawable the toast uses.
		if(failed){
			view.setBackgroundResource(R.drawable.assign_amin_failed_bkg);
		} else {
			view.setBackgroundResource(R.drawable.assign_amin_success_bkg);
		}
		toast.setGravity(Gravity.CENTER, 0,0);
		toast.setView(view);
		toast.show();
	}

	class AdminPagerAdapter extends FragmentPagerAdapter
	{
		public AdminPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			return fragments.get(position);
		}

		/**
		 * The pager may hand back fragments it restored rather than the ones made in onCreate.
		 * Storing whatever super returns keeps fragments pointing at the attached instances.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			fragments.put(position, fragment);
			return fragment;
		}

		@Override
		public int getCount()
		{
			// Returns 2 once onCreate has filled fragments.
			return fragments != null ? fragments.size() : 0;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return tabTitles[position];
		}
	}
}
