// Stand-in for the photo picker library's picker screen (com.photoselector.ui.PhotoSelectorActivity, not
// served). It lists the device's photos (newest first) in a grid, lets up to "key_max" be chosen, offers
// the camera first when "key_show_camera" is set, and returns the chosen ones as "photos"
// (ArrayList of com.photoselector.c.c).
package com.photoselector.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.photoselector.c.c;

import java.io.File;
import java.util.ArrayList;

public class PhotoSelectorActivity extends Activity {
	private static final int REQUEST_CAMERA = 1;

	private final ArrayList<String> paths = new ArrayList<>();
	private final ArrayList<String> selected = new ArrayList<>();
	private int max;
	private boolean showCamera;
	private File cameraFile;
	private TextView title;
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		max = getIntent().getIntExtra("key_max", 9);
		showCamera = getIntent().getBooleanExtra("key_show_camera", false);
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		}
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				paths.add(cursor.getString(0));
			}
			cursor.close();
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout bar = new LinearLayout(this);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		title = new TextView(this);
		title.setTextSize(18);
		bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		Button done = new Button(this);
		done.setText("完成");
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnSelected();
			}
		});
		bar.addView(done);
		root.addView(bar);

		final int size = getResources().getDisplayMetrics().widthPixels / 3;
		GridView grid = new GridView(this);
		grid.setNumColumns(3);
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return paths.size() + (showCamera ? 1 : 0);
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (showCamera && position == 0) {
					TextView camera = new TextView(PhotoSelectorActivity.this);
					camera.setText("拍照");
					camera.setGravity(Gravity.CENTER);
					camera.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
					return camera;
				}
				String path = paths.get(position - (showCamera ? 1 : 0));
				ImageView image = new ImageView(PhotoSelectorActivity.this);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				image.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
				image.setPadding(6, 6, 6, 6);
				image.setBackgroundColor(selected.contains(path) ? Color.rgb(0x21, 0x96, 0xf3) : Color.TRANSPARENT);
				ImageLoader.getInstance().displayImage("file://" + path, image);
				return image;
			}
		};
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (showCamera && position == 0) {
					takePhoto();
					return;
				}
				String path = paths.get(position - (showCamera ? 1 : 0));
				if (selected.contains(path)) {
					selected.remove(path);
				} else if (selected.size() >= max) {
					Toast.makeText(PhotoSelectorActivity.this, "最多选择" + max + "张", Toast.LENGTH_SHORT).show();
					return;
				} else {
					selected.add(path);
				}
				updateTitle();
				adapter.notifyDataSetChanged();
			}
		});
		root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
		updateTitle();
	}

	private void updateTitle() {
		title.setText("已选 " + selected.size() + "/" + max);
	}

	private void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (intent.resolveActivity(getPackageManager()) == null) {
			Toast.makeText(this, "没有可用的相机", Toast.LENGTH_SHORT).show();
			return;
		}
		cameraFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + ".jpg");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
		startActivityForResult(intent, REQUEST_CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// a photo just taken counts as chosen and ends the picking, if a slot is left
		if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && cameraFile.exists() && selected.size() < max) {
			selected.add(cameraFile.getPath());
			returnSelected();
		}
	}

	private void returnSelected() {
		ArrayList<c> photos = new ArrayList<>();
		for (String path : selected) {
			c photo = new c();
			photo.a(path);
			photos.add(photo);
		}
		setResult(RESULT_OK, new Intent().putExtra("photos", photos));
		finish();
	}
}
