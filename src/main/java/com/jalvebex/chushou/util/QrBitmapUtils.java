package com.jalvebex.chushou.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.WindowManager;

import com.jalvebex.chushou.lu.ChuShouRecApp;

public class QrBitmapUtils {

	/**
	 * The clockwise turn (0, 90, 180 or 270) a photo's EXIF orientation asks for; 0 when it has none
	 * or the file cannot be read.
	 */
	public static int getExifRotation(String path) {
		try {
			switch (new android.media.ExifInterface(path).getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, 0)) {
				case android.media.ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case android.media.ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case android.media.ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
			}
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Decodes a drawable at the largest power-of-two reduction that still covers reqWidth x
	 * reqHeight.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * Scales the bitmap down, keeping its aspect, until it fits the screen; a bitmap that already
	 * fits is returned as it is. The source is recycled when a scaled copy is made.
	 */
	public static Bitmap fitBitmapToScreen(Bitmap bitmap) {
		WindowManager wm = (WindowManager) ChuShouRecApp.instance.getSystemService(Context.WINDOW_SERVICE);
		Point screen = new Point();
		wm.getDefaultDisplay().getRealSize(screen);
		float scale = Math.min((float) screen.x / bitmap.getWidth(), (float) screen.y / bitmap.getHeight());
		if (scale >= 1f) {
			return bitmap;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)), Math.max(1, (int) (bitmap.getHeight() * scale)), true);
		bitmap.recycle();
		return scaled;
	}
}
