package com.jalvebex.chushou.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;

import com.jalvebex.chushou.lu.ChuShouRecApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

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

	/**
	 * Draws the view as it is now into a bitmap and saves it as a PNG at path. Null when the view
	 * has no size yet or the file cannot be written.
	 */
	public static Bitmap captureView(View view, String path) {
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return saveBitmap(path, bitmap) ? bitmap : null;
	}

	/**
	 * Writes the bitmap as a PNG, making the folders on the way; false if it could not be written.
	 */
	public static boolean saveBitmap(String path, Bitmap bitmap) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The power-of-two reduction at which the image at uri still covers the screen; 1 when it is not
	 * an image. Throws when the uri cannot be opened.
	 */
	public static int calculateUriSampleSize(Uri uri, Context context) throws Exception {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = context.getContentResolver().openInputStream(uri);
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		Point screen = new Point();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screen);
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= screen.x && options.outHeight / (sampleSize * 2) >= screen.y) {
			sampleSize *= 2;
		}
		return sampleSize;
	}

	/**
	 * Adds the share tail picture to the image file at imageUri and writes the result back to the
	 * same file: below the image in portrait (orientationMode 1), at its right in landscape (0),
	 * scaled to the image's width or height.
	 */
	public static void saveShareImage(String imageUri, int orientationMode, int tailDrawableRes) {
		String path = Uri.parse(imageUri).getPath();
		Bitmap image = BitmapFactory.decodeFile(path);
		Bitmap tail = BitmapFactory.decodeResource(ChuShouRecApp.instance.getResources(), tailDrawableRes);
		if (image == null || tail == null) {
			return;
		}
		int w = image.getWidth(), h = image.getHeight();
		Rect tailRect;
		if (orientationMode == 1) {
			tailRect = new Rect(0, h, w, h + tail.getHeight() * w / tail.getWidth());
		} else {
			tailRect = new Rect(w, 0, w + tail.getWidth() * h / tail.getHeight(), h);
		}
		Bitmap result = Bitmap.createBitmap(Math.max(w, tailRect.right), Math.max(h, tailRect.bottom), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(image, 0, 0, null);
		canvas.drawBitmap(tail, null, tailRect, null);
		saveBitmap(path, result);
		image.recycle();
		tail.recycle();
		result.recycle();
	}
}
