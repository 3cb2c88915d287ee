package com.jalvebex.chushou.view;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.jalvebex.chushou.lu.ChuShouRecApp;

/**
 * 用应用的Resources包装Bitmap, 按屏幕密度显示
 */
public class BitmapDrawableWrapper extends BitmapDrawable {
	public BitmapDrawableWrapper(Bitmap bitmap) {
		super(ChuShouRecApp.instance.getResources(), bitmap);
	}
}
