package com.jalvebex.chushou.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.jalvebex.chushou.lu.ChuShouRecApp;
import com.jalvebex.chushou.util.process.ProcessInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 前台应用查询
 */
public class SystemUtils {
	public static boolean isPreLollipop() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
	}

	/** 5.0以前: 最上面任务的包名 */
	public static String getForegroundPackage(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty()) {
			return null;
		}
		return tasks.get(0).topActivity.getPackageName();
	}

	public static String getAppLabel(Context context, String pkg) {
		PackageManager pm = context.getPackageManager();
		try {
			return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** /proc下的全部进程 */
	public static List<ProcessInfo> listProcesses(Context context) {
		List<ProcessInfo> processes = new ArrayList<ProcessInfo>();
		File[] files = new File("/proc").listFiles();
		if (files == null) {
			return processes;
		}
		for (File file : files) {
			if (file.isDirectory() && file.getName().matches("\\d+")) {
				try {
					processes.add(new ProcessInfo(Integer.parseInt(file.getName())));
				} catch (Exception e) {
				}
			}
		}
		return processes;
	}

	/** 前台进程名, 按系统给出的顺序 */
	public static Iterable<String> getTopProcessNames() {
		List<String> names = new ArrayList<String>();
		ActivityManager am = (ActivityManager) ChuShouRecApp.instance.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					names.add(info.processName);
				}
			}
		}
		return names;
	}

	public static String getHomeLauncherPackage(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
		if (info == null || info.activityInfo == null) {
			return null;
		}
		return info.activityInfo.packageName;
	}
}
