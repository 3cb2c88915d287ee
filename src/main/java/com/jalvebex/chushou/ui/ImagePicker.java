package com.jalvebex.chushou.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Toast;

import com.jalvebex.chushou.api.QiniuUploader;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.util.AppPreferences;
import com.jalvebex.chushou.util.StoragePaths;
import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 头像图片选择：showChooser打开相册，选中的图片交给create出的picker。图片存为缩略图目录下的
 * headericon.jpg；裁剪开启时先裁成居中的400x400正方形并立即上传(19 开始上传, 17 上传完成 值为key,
 * 18 失败)，关闭时只回调17(值为图片uri)，之后由uploadCroppedFile上传。
 */
public class ImagePicker {
    private static final int REQUEST_PICK_PICTURE = 9162;
    private static final int ICON_SIZE = 400;

    public interface Callback {
        void onResult(int status, Object value);
    }

    private Activity activity = null;
    private Callback callback = null;
    private String keyPrefix = getAvatarDir();
    private boolean cropEnabled = true;
    private File iconFile = new File(StoragePaths.thumbnailDir, "headericon.jpg");

    public static void showChooser(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        try {
            activity.startActivityForResult(intent, REQUEST_PICK_PICTURE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.crop__pick_error, Toast.LENGTH_SHORT).show();
        }
    }

    public static ImagePicker create(Activity activity, Callback callback) {
        ImagePicker picker = new ImagePicker();
        picker.activity = activity;
        picker.callback = callback;
        return picker;
    }

    public static String getAvatarDir() {
        return "jellyfish/rec/avatar/" + AppPreferences.getInstance().getRoomId();
    }

    public ImagePicker setKeyPrefix(String prefix) {
        keyPrefix = prefix;
        return this;
    }

    public ImagePicker setCropEnabled(boolean enabled) {
        cropEnabled = enabled;
        return this;
    }

    public ImagePicker onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK_PICTURE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return this;
        }
        if (!saveIcon(data.getData())) {
            callback.onResult(18, null);
        } else if (!cropEnabled) {
            callback.onResult(17, Uri.fromFile(iconFile).toString());
        } else {
            callback.onResult(19, null);
            uploadCroppedFile(new QiniuUploader.UploadListener() {
                @Override
                public void onProgress(String key, double percent) {
                }

                @Override
                public void onComplete(String key, ResponseInfo info, JSONObject response) {
                    if (info.isOK()) {
                        callback.onResult(17, key);
                    } else {
                        callback.onResult(18, info.error);
                    }
                }
            });
        }
        return this;
    }

    /**
     * 上传headericon.jpg，key为前缀/毫秒数.jpg
     */
    public void uploadCroppedFile(QiniuUploader.UploadListener listener) {
        String key = keyPrefix + "/" + System.currentTimeMillis() + ".jpg";
        new QiniuUploader(listener, 2).startUpload(key, iconFile.getAbsolutePath());
    }

    private boolean saveIcon(Uri uri) {
        try {
            InputStream in = activity.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            if (bitmap == null) {
                return false;
            }
            if (cropEnabled) {
                int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
                bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
                bitmap = Bitmap.createScaledBitmap(bitmap, ICON_SIZE, ICON_SIZE, true);
            }
            FileOutputStream out = new FileOutputStream(iconFile);
            boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return written;
        } catch (Exception e) {
            return false;
        }
    }
}
