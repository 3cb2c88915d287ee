// Stand-in for the photo picker library's preview screen (com.photoselector.ui.PhotoPreviewActivity, not
// served). It pages through "photos" (paths or URLs) from "position"; with "key_delete" it has a delete
// button and, on leaving, returns the photos left as "photos".
package com.photoselector.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.photoselector.c.c;

import java.util.ArrayList;

public class PhotoPreviewActivity extends Activity {
	private ArrayList<c> photos;
	private boolean deletable;
	private ViewPager pager;
	private TextView index;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		photos = (ArrayList<c>) getIntent().getSerializableExtra("photos");
		if (photos == null) {
			photos = new ArrayList<>();
		}
		deletable = getIntent().getBooleanExtra("key_delete", false);
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		}

		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		pager = new ViewPager(this);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return photos.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(PhotoPreviewActivity.this);
				String path = photos.get(position).a();
				ImageLoader.getInstance().displayImage(path.contains("://") ? path : "file://" + path, image);
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public int getItemPosition(Object object) {
				return POSITION_NONE;
			}
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateIndex();
			}
		});
		root.addView(pager);

		LinearLayout bar = new LinearLayout(this);
		index = new TextView(this);
		index.setTextColor(Color.WHITE);
		index.setTextSize(18);
		bar.addView(index, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		if (deletable) {
			Button delete = new Button(this);
			delete.setText("删除");
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					photos.remove(pager.getCurrentItem());
					if (photos.isEmpty()) {
						finish();
						return;
					}
					pager.getAdapter().notifyDataSetChanged();
					updateIndex();
				}
			});
			bar.addView(delete);
		}
		root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(root);
		pager.setCurrentItem(getIntent().getIntExtra("position", 0));
		updateIndex();
	}

	private void updateIndex() {
		index.setText((pager.getCurrentItem() + 1) + "/" + photos.size());
	}

	@Override
	public void finish() {
		if (deletable) {
			setResult(RESULT_OK, new Intent().putExtra("photos", photos));
		}
		super.finish();
	}
}
