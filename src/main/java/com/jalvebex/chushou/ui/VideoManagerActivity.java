/*
 * Shows two pages, published and unpublished videos, in a ViewPager driven by a RadioGroup of
 * tabs. A tab change moves the pager and a page swipe checks the matching tab, so each side
 * follows the other. The upload button calls launchVideoChooser from the base class, and a chosen
 * video comes back through onVideoSelected, which collects title, category and description in a
 * dialog before starting UploadService. Errors from the base class arrive as numeric codes and are
 * shown as toasts.
 */
package com.jalvebex.chushou.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.jalvebex.chushou.UploadService;
import com.jalvebex.chushou.model.PendingVideo;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.ui.base.BaseScanVideoActivity;
import com.jalvebex.chushou.ui.fragment.NoPublishVideoFragment;
import com.jalvebex.chushou.ui.fragment.PublishedVideoListFragment;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.view.SetUploadVideoInfoDialog;

import java.util.ArrayList;

/**
 * 
 * 视频管理界面
 */
public class VideoManagerActivity extends BaseScanVideoActivity {

	/**
	 * Pager indexes matching the order in which fragments are added to fragmentList.
	 */
	private final int alreadyUploadPage = 0;
	private final int noUploadPage = 1;
	private ViewPager viewPager = null;
	private ArrayList<Fragment> fragmentList = null;
	private RadioGroup tabGroup = null;
	private SetUploadVideoInfoDialog uploadDialog = null;
	private VideoPagerAdapter pagerAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cs_space_layout);
		initViews();
	}

	private void initViews() {
		viewPager = (ViewPager) findViewById(R.id.video_info_page);
		findViewById(R.id.upload_video_btn).setOnClickListener(clickListener);
		findViewById(R.id.back_btn).setOnClickListener(clickListener);

		tabGroup = (RadioGroup) findViewById(R.id.upload_status_tab);
		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The current-item checks also stop the loop with onPageSelected: checking a tab
				// from a swipe lands here with the pager already on that page, so nothing more
				// happens.
				switch (checkedId) {
				case R.id.already_upload_btn:
					if (viewPager.getCurrentItem() != alreadyUploadPage) {
						viewPager.setCurrentItem(alreadyUploadPage, true);
						// instantiateItem returns the instance the pager holds, so loadData reaches
						// the page shown.
						PublishedVideoListFragment subFragment = (PublishedVideoListFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
						subFragment.loadData();
					}
					break;
				case R.id.no_upload_btn:
					if (viewPager.getCurrentItem() != noUploadPage) {
						viewPager.setCurrentItem(noUploadPage, true);

					}
					break;
				}
			}
		});

		// Runs before the adapter is set, when getCurrentItem is still 0, so this check triggers
		// no page change or data load.
		tabGroup.check(R.id.already_upload_btn);
		fragmentList = new ArrayList<Fragment>();
		fragmentList.add(PublishedVideoListFragment.newInstance());
		fragmentList.add(NoPublishVideoFragment.newInstance());
		pagerAdapter = new VideoPagerAdapter(getSupportFragmentManager(), fragmentList);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(pageListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onVideoSelected(final PendingVideo video) {
		uploadDialog = SetUploadVideoInfoDialog.newInstance(video);
		uploadDialog.show(getSupportFragmentManager(), "");

		uploadDialog.setUploadListener(new SetUploadVideoInfoDialog.UploadInfoListener() {

			@Override
			public void onUploadInfoConfirmed(String title, String category, String desc) {
				video.category = category;
				video.desc = desc;
				video.title = title;
				Intent uploadService = new Intent(VideoManagerActivity.this, UploadService.class);
				uploadService.putExtra("com.jalvebex.chushou.lu.params.upload_video", video);
				uploadService.setAction("com.jalvebex.chushou.lu.action.upload_insert");
				startService(uploadService);
				tabGroup.check(R.id.no_upload_btn);
			}
		});
	}

	@Override
	protected void onVideoError(int errorCode) {
		// Code 0 and any code not listed show nothing.
		switch (errorCode) {
		case 2:
			CommonUtils.showToast(getString(R.string.str_video_not_found));
			break;
		case 3:
			CommonUtils.showToast(getString(R.string.already_added));
			break;
		case 0:

			break;
		case 5:
			CommonUtils.showToast(getString(R.string.str_choose_video_not_support));
			break;
		case 6:
			CommonUtils.showToast(getString(R.string.upload_error_out_of_file_size));
			break;
		}
	}

	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Keeps the tab in step with a swiped page.
			if (position == 0) {
				tabGroup.check(R.id.already_upload_btn);
			} else if (position == 1) {
				tabGroup.check(R.id.no_upload_btn);
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_btn:
				finish();
				break;
			case R.id.upload_video_btn:
				// Passes an empty array to the base class chooser.
				launchVideoChooser(new String[0]);
				break;
			}
		}
	};

	/**
	 * Serves a fixed list of prebuilt fragments by position.
	 */
	private class VideoPagerAdapter extends FragmentStatePagerAdapter {

		private final ArrayList<Fragment> fragments;

		public VideoPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		/**
		 * Left empty, so pages leaving the screen are never removed from the FragmentManager and
		 * keep their views.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

	}
}
