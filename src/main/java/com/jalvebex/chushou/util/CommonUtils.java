/*
 * Static helpers used across the app: time, duration, count and file-size formatting, dp
 * conversion, toasts and the soft keyboard, file reading and copying, inline icon spans, and
 * queries on package, phone, network, service and screen. Two static fields hold state between
 * calls: the reused toast and the cached asset code. Text labels come from the resources of
 * ChuShouRecApp.instance, so the string-building methods need the application object to exist
 * first. HTTP errors are all routed to FloatDialog, and a 401 also posts a relogin event on the
 * main bus.
 */
package com.jalvebex.chushou.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.jalvebex.chushou.event.BusProvider;
import com.jalvebex.chushou.event.vo.ReLoginEvent;
import com.jalvebex.chushou.lu.ChuShouRecApp;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.view.BitmapDrawableWrapper;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CommonUtils
{
	/**
	 * The one toast that showToast reuses, so a new message replaces the text on screen instead of
	 * queueing another toast.
	 */
	private static Toast toast = null;
	
	/**
	 * Turns a count of seconds into HH:MM:SS, then drops the hour field when it is "00". For
	 * example, 3725 gives "01:02:05" and 125 gives "02:05". Hours are not wrapped at 24, and 100
	 * hours or more simply print more digits.
	 */
	public static String formatDuration(long seconds) {
        String hms = "";
        // Zero returns at once; the general path would also end in "00:00".
        if(seconds == 0){
           hms = "00:00";
            return hms;
        }

        long hours = seconds / 3600;
        hms += hours < 10 ? "" + "0" + hours : "" + hours;
        hms += ":";
        long minutes = (seconds % 3600) / 60;
        hms += minutes < 10 ? "" + "0" + minutes : "" + minutes;
        hms += ":";
        long second = (seconds % 3600) % 60;
        hms += second < 10 ? "" + "0" + second : "" + second;
        // Splitting on ":" yields exactly the three fields just built, so index 0 is always the
        // padded hour.
        String[] time = hms.split(":");
        if(time[0].equals("00")){
            hms = time[1]+":"+time[2];
        }
        return hms;
    }

    /**
     * Picks a bucket from the seconds since the timestamp. Under 10 gives the "just now" string,
     * up to 60 gives seconds, up to 3600 gives minutes, up to 86400 gives hours, and anything
     * older prints the date as yyyy-MM-dd. A timestamp in the future gives a negative difference
     * and lands in the first bucket.
     */
    public static String formatTimeAgo(long timestamp){
        StringBuilder ago = new StringBuilder();

        long durationInSeconds = (System.currentTimeMillis() - timestamp)/1000;
        if(durationInSeconds < 10){
            ago.append(ChuShouRecApp.instance.getString(R.string.just_moment_str));
        }else if(durationInSeconds <= 60){
            ago.append(durationInSeconds).append(ChuShouRecApp.instance.getString(R.string.before_s_str));
        }else if(durationInSeconds <= 3600){
            // Integer division truncates, so 150 seconds shows as 2 minutes and 3599 seconds as
            // 59.
            durationInSeconds = durationInSeconds/60 == 0 ? 1 : durationInSeconds/60;
            ago.append(durationInSeconds).append(ChuShouRecApp.instance.getString(R.string.before_min_str));
        }else if(durationInSeconds <= 86400){
            durationInSeconds = durationInSeconds/3600 == 0 ? 1 : durationInSeconds/3600;
            ago.append(durationInSeconds).append(ChuShouRecApp.instance.getString(R.string.before_hour_str));
        }else {
            Date time = new Date(timestamp);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            String date = format.format(time);
            ago.append(date);
        }
        return ago.toString();
    }

    /**
     * Uses the same buckets as formatTimeAgo up to one hour. Past that, the order differs: more
     * than 86400 seconds is tested before the hour bucket, so exactly 86400 still shows as 24
     * hours. Older times print month, day and HH:mm, with the year added only when it differs from
     * the current year.
     */
    public static String formatTimeAgoWithDate(long timestamp){
        StringBuilder ago = new StringBuilder();

        long durationInSeconds = (System.currentTimeMillis() - timestamp)/1000;
        if (durationInSeconds < 10) {
            ago.append(ChuShouRecApp.instance.getString(R.string.just_moment_str));
        } else if (durationInSeconds <= 60) {
            ago.append(durationInSeconds).append(ChuShouRecApp.instance.getString(R.string.before_s_str));
        } else if (durationInSeconds <= 3600) {
            durationInSeconds = durationInSeconds / 60 == 0 ? 1 : durationInSeconds / 60;
            ago.append(durationInSeconds).append(ChuShouRecApp.instance.getString(R.string.before_min_str));
        } else if (durationInSeconds > 86400) {
            Date time = new Date(timestamp);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String now = format.format(new Date(System.currentTimeMillis()));
            String lastTime = format.format(time);
            // With the "yyyy-MM-dd HH:mm" pattern, splitting on "-" gives year, month, and a third
            // piece holding the day and the time separated by one space. The space split below
            // pulls those two apart.
            String[] s = new String(now).split("-");
            String[] l = new String(lastTime).split("-");

            StringBuilder date = new StringBuilder();
            if (s[0].equals(l[0])) {
                date.append(l[1]).append(ChuShouRecApp.instance.getString(R.string.month)).append(l[2].split(" ")[0]).append(ChuShouRecApp.instance.getString(R.string.day)).append(" ").append(l[2].split(" ")[1]);
            } else {
                date.append(l[0]).append(ChuShouRecApp.instance.getString(R.string.year)).append(l[1]).append(ChuShouRecApp.instance.getString(R.string.month)).append(l[2].split(" ")[0]).append(ChuShouRecApp.instance.getString(R.string.day)).append(" ").append(l[2].split(" ")[1]);
            }
            return date.toString();
        } else {
            durationInSeconds = durationInSeconds / 3600 == 0 ? 1 : durationInSeconds / 3600;
            ago.append(durationInSeconds).append(ChuShouRecApp.instance.getString(R.string.before_hour_str));
        }
        return ago.toString();
    }

    /**
     * dp单位值转换为px，用于UI大小的设置
     *
     * @param dpValue
     * @param resources
     * @return
     */
    public static int dpToPx(float dpValue, Resources resources){
        // applyDimension scales by the display density and the cast truncates; for example, 10 dp
        // at density 1.5 gives 15 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, resources.getDisplayMetrics());
    }

    /**
     * 显示Toast
     *
     * @param msg
     */
    public static final void showToast(String msg)
    {
        // The first call builds a long toast on the application context. Later calls only change
        // its text and show it again.
        if(toast == null) {
        	toast = Toast.makeText(ChuShouRecApp.getContext(), msg, Toast.LENGTH_LONG);
        }
        else {
        	toast.setText(msg);
        }
    	toast.show();
    }
    
    public static void hideKeyboard(View view)
    {
    	// Uses the view's window token, so the view must be attached to the window that holds the
    	// keyboard. Nothing happens when the input method manager reports it is not active.
    	InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
    	if (inputManager.isActive())
    	{
    		inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    	}
    }
    
    public static void toggleKeyboard(Context activity)
    {
    	InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
	    // toggleSoftInput shows the keyboard if it is hidden and hides it if it is shown, so
	    // calling this twice restores the first state.
	    inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

 	/**
 	 * Returns null for a null path or a file that does not exist; otherwise the bytes are decoded
 	 * with the platform default charset.
 	 */
 	public static String readFileAsString(String path)
    {
        if (path == null)
        {
            return null;
        }
        byte[] b = null;
        File f = new File(path);
        if (f == null || !f.exists())
        {
            return null;
        }
        InputStream is = null;
        try
        {
            is = new FileInputStream(f);
            if (is != null)
            {
                // The buffer is sized from available() and filled by a single read call.
                b = new byte[is.available()];
                is.read(b);
                is.close();
            }
        }
        catch (Exception e)
        {
            if (is != null)
            {
                try
				{
					is.close();
				} catch (IOException e1)
				{
					e1.printStackTrace();
				}
            }
        }
        
        return b != null ? new String(b) : null;
    }

 	/**
 	 * Copies whatever the content resolver serves for the uri into wallpaperFile in 1 KB chunks,
 	 * replacing any earlier content. Exceptions are caught here and not reported. The finally
 	 * block closes both streams quietly even when they were already closed above.
 	 */
 	public static void copyUriToFile(Context context,Uri uri) {
 		InputStream inputStream = null;
 		OutputStream outputStream = null;
 		try {
            inputStream = context.getContentResolver().openInputStream(uri);
            File file =wallpaperFile();
            if(!file.exists()){
            	file.createNewFile();
            }
            outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
            	outputStream.write(buffer, 0, len);
            }
            inputStream.close();
            outputStream.close();
    	} catch (Exception e) {
    	} finally {
    		IoUtils.closeSilently(inputStream);
    		IoUtils.closeSilently(outputStream);
    	}
 	}

    /**
     * The parent is thumbnailDir, which StoragePaths tries to create when that class loads.
     */
    public static File wallpaperFile() {
        return new File(StoragePaths.thumbnailDir,"/wallpaper.jpg");
    }    
    
	public static Uri wallpaperUri() {
		return Uri.fromFile(wallpaperFile());
	}   
	
	/**
	 * Appends the topic and one trailing space, then sets an ImageSpan over that space so the icon
	 * draws in its place. The icon is a square sized by the gift_w_h dimension.
	 */
	public static SpannableStringBuilder buildImageText(String topic, Bitmap labelIcon) {
	    SpannableStringBuilder snapTime = new SpannableStringBuilder();
	    snapTime.append(topic);
	    snapTime.append(" ");
	    Drawable drawable = new BitmapDrawableWrapper(labelIcon);
	    int widthHeight = ChuShouRecApp.instance.getResources().getDimensionPixelSize(R.dimen.gift_w_h);
	    drawable.setBounds(0, 0, widthHeight, widthHeight);
	    ImageSpan span = new ImageSpan(drawable);
	    snapTime.setSpan(span, snapTime.length() - 1, snapTime.length(),
	    		Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    return snapTime;
	}
	
	/**
	 * Returns an empty string if the package lookup throws.
	 */
	public static String getVersionName(Context context)
	{
		String strVersion = "";
		try
		{
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(
					context.getPackageName(), 0);
			strVersion = pi.versionName;
		}
		catch(Exception e)
		{}
		
		return strVersion;
	}
	
	/**
	 * TelephonyManager.getDeviceId needs the READ_PHONE_STATE permission.
	 */
	public static String getDeviceId2(Context context){
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String id = telephonyManager.getDeviceId();
		return id;
	}

    /**
     * False for a null context or no active network. True only when the active network's type is
     * Wi-Fi.
     */
    public static boolean isWifiConnected(Context context){
        boolean isWifiConnected = false;
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobNetInfo = connectivityManager.getActiveNetworkInfo();
            if (mobNetInfo != null && mobNetInfo.getType() == ConnectivityManager.TYPE_WIFI)
            {
                isWifiConnected = true;
            }
        }
        return isWifiConnected;
    }

	/**
	 * First scans every running service for a class name match; a null className never matches.
	 * The result is then gated by SDK level. From Lollipop up it stands as is. On KitKat,
	 * RecordUtils.isRecordProcessRunning() must also be true. Below KitKat it is always false.
	 */
	public static boolean isServiceRunning(Context ctx, String className) {
		boolean isRunning = false;
		ActivityManager am = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = am
				.getRunningServices(Integer.MAX_VALUE);
		for (Iterator<ActivityManager.RunningServiceInfo> iter = services.iterator(); iter
				.hasNext();) {
			ActivityManager.RunningServiceInfo si = (ActivityManager.RunningServiceInfo) iter
					.next();
			if (className != null && className.equals(si.service.getClassName())) {
				isRunning = true;
			}
		}
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				isRunning  = isRunning && RecordUtils.isRecordProcessRunning();
			}
			else
			{
				isRunning = false;
			}
		}
		
		return isRunning;
	}
	
	/**
	 * Formats bytes as megabytes, or as gigabytes from 1000 MB up. It keeps the first three
	 * characters of the float text (written out without an exponent) and drops a trailing dot. For
	 * example, 1.5 MB gives "1.5M", 10.7 MB gives "10M", 100 bytes give "0.0M" and 2048 MB gives
	 * "2.0G".
	 */
	public static String formatFileSize(long fileSize){
		float file = fileSize / 1024f / 1024f;
		if(file < 1000f){
			String fileStr = new BigDecimal(String.valueOf(file)).toPlainString();
			// Float.toString always has a dot with a digit on each side, so the plain text holds
			// at least three characters, as in "0.0".
			fileStr = fileStr.substring(0, 3);
			if(fileStr.endsWith(".")){
				fileStr = fileStr.replace(".", "");
			}
			return fileStr + "M";
		}else{
			file = file / 1024f;
			String fileStr = new BigDecimal(String.valueOf(file)).toPlainString();
			fileStr = fileStr.substring(0, 3);
			if(fileStr.endsWith(".")){
				fileStr = fileStr.replace(".", "");
			}
			return fileStr + "G";
		}
	}
	
	/**
	 * The literal text "null" also counts as empty, alongside a null or zero-length string.
	 */
	public static boolean isEmptyOrNull(String value)
	{
		return TextUtils.isEmpty(value) || value.equals("null");
	}

	/**
	 * Returns null unless both parts pass isEmptyOrNull. Both values are concatenated into the
	 * query as given.
	 */
	public static Uri buildPlayUri(String partition, String id){
		if (!isEmptyOrNull(partition) && !isEmptyOrNull(id)) {
			return Uri.parse("chushou://chushou.tv/play?roomId=" + partition + "&protocols=" + id);
		}
		return null;
	}

    /**
     * Treats value as milliseconds and prints minutes and seconds, without wrapping minutes into
     * hours. For example, 65000 gives "01:05". With hasTag it also adds a sign and brackets: 65000
     * gives "[+01:05]", -65000 gives "[-01:05]" and 0 gives "[00:00]".
     */
    public static String formatTimestamp(long value, boolean hasTag){
        StringBuilder s = new StringBuilder();
        if (!hasTag) {
            int m = (int) (value / (1000L)), ss = m % 60;
            int mm = m / 60;
            s.append((mm < 10 ? ("0" + mm) : mm) + ":" + (ss < 10 ? ("0" + ss) : ss));
        } else {
            String tag;
            if (value > 0L) {
                tag = "+";
            } else if (value < 0L) {
                tag = "-";
                // The value is made positive so the minute and second math below works on its size
                // alone, and the sign lives only in the tag.
                value = 0L - value;
            } else {
                tag = "";
            }
            int m = (int) (value / (1000L)), ss = m % 60;
            int mm = m / 60;
            s.append("[" + tag + (mm < 10 ? ("0" + mm) : mm) + ":" + (ss < 10 ? ("0" + ss) : ss) + "]");
        }
        return s.toString();
    }

    @SuppressLint("NewApi")
    public static Point getScreenSize(Context context){
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point size = new Point();
        // getSize exists only from API 13, so older devices use the width and height getters.
        if (Build.VERSION.SDK_INT < 13) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        } else {
            display.getSize(size);
        }
        return size;
    }

    /**
     * Holds the code for the life of the process. Once set, later calls return it without touching
     * the assets again.
     */
    private static String cachedCode = null;

    // Reads the code from assets/code.kas, falling back to "100"; cached after the first call.
    public static String loadCode(Context context){
        if (cachedCode != null) {
            return cachedCode;
        }

        Context ctx = context;
        // A null argument falls back to the application context.
        if (ctx == null) {
            ctx = ChuShouRecApp.instance.getApplicationContext();
        }
        // The fallback is stored before reading. Every early return and any failed read therefore
        // yields "100", and that value stays cached too.
        cachedCode = "100";
        if (ctx == null) {
            return cachedCode;
        }
        AssetManager amgr = ctx.getAssets();
        if (amgr == null) {
            return cachedCode;
        }

        byte[] b = null;
        InputStream is = null;
        try {
            is = amgr.open("code.kas");
            if (is != null) {
                b = new byte[is.available()];
                is.read(b);
                is.close();
            }
        } catch (Exception e) {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        // The asset bytes replace the fallback only when a stream was opened and read. They are
        // decoded with the default charset and not trimmed, so any trailing newline stays part of
        // the code.
        if (b != null) {
            cachedCode = new String(b);
        }
        return cachedCode;
    }

    public static String lastValue = null;
    public static String formatCountDefault(String value) {
        // Scale 1 uses the str_yi and str_wan steps.
        return formatCount(value, 1);
    }

    /**
     * Parses value as a long. Text that is not a number, including null, comes back unchanged.
     * Scale 2 uses str_yi from 1e8 and str_bai_wan from 1e6. Scale 1 uses str_yi from 1e8 and
     * str_wan from 1e4. Smaller numbers, or any other scale value, return the original text. With
     * the "#.#" pattern at most one decimal shows: 12345 at scale 1 gives "1.2" plus str_wan, and
     * 15000 gives "1.5" plus str_wan.
     */
    public static String formatCount(String value, int digits){
        try {
            long num = Long.parseLong(value);
            DecimalFormat df = new DecimalFormat("#.#");
            switch (digits) {
                case 2: {
                    if (num >= 100000000f) {
                        value = df.format(num / 100000000f) + ChuShouRecApp.instance.getString(R.string.str_yi);
                    } else if (num >= 1000000f) {
                        value = df.format(num / 1000000f) + ChuShouRecApp.instance.getString(R.string.str_bai_wan);
                    }
                }
                break;
                case 1: {
                    if (num >= 100000000f) {
                        value = df.format(num / 100000000f) + ChuShouRecApp.instance.getString(R.string.str_yi);
                    } else if (num >= 10000f) {
                        value = df.format(num / 10000f) + ChuShouRecApp.instance.getString(R.string.str_wan);
                    }
                }
                break;
            }
        } catch (NumberFormatException e) {

        }
        return value;
    }

    /**
     * Every code shows msg in a FloatDialog. For 401 the dialog is shown first, then a
     * ReLoginEvent for this activity is posted on the main bus.
     */
    public static void handleHttpError(Activity content, int errorCode, String msg){
        if (errorCode == 401) {
            FloatDialog.show(content, msg);
            BusProvider.getInstance().getMainBus().post(new ReLoginEvent(content));
        } else if (errorCode == 403) {
            FloatDialog.show(content, msg);
        } else if (errorCode == 404) {
            FloatDialog.show(content, msg);
        } else if (errorCode == 500) {
            FloatDialog.show(content, msg);
        } else {
            FloatDialog.show(content, msg);
        }
    }
}
