/*
 * Gathers helpers for the screen recorder: a cached code read from the assets, the app version,
 * root and process checks run through a su shell, recording and clip file paths built from
 * timestamps, and small API level, URL and file name tests. Each su helper starts its own shell
 * process, writes commands to its stdin and closes it afterwards. checkRoot does this on a new
 * thread and reports through RootCheckCallback, while isRecordProcessRunning and killProcess block
 * the caller until the shell exits.
 */
package com.jalvebex.chushou.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.jalvebex.chushou.lu.ChuShouRecApp;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RecordUtils {
    /**
     * Holds the first result of getCode for the life of the process, including the default when
     * reading fails.
     */
    private static String cachedCode = null;

    public static String getCode(Context context) {
        if (cachedCode != null)
            return cachedCode;

        byte[] b = null;
        if (context == null) {
            // A null context falls back to the application's static instance.
            context = ChuShouRecApp.instance.getApplicationContext();
        }
        // The default is cached before any reading, so a missing context, asset manager or asset
        // returns it now and on every later call without retrying.
        cachedCode = "799";
        if (context == null)
            return cachedCode;
        AssetManager manager = context.getAssets();
        if (manager == null)
            return cachedCode;
        InputStream is = null;
        try {
            is = manager.open("code.kas");
            if (is != null) {
                // The whole asset is read in one call sized by available(); the bytes are decoded
                // with the platform default charset.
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
        if (b != null) {
            cachedCode = new String(b);
        }
        return cachedCode;
    }

    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        // Stays "" when the package lookup throws or returns no info.
        String versionName = "";
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null) {
                versionName = packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * Receives the result of checkRoot on the worker thread, not the main thread, so UI work must
     * be posted back.
     */
    public interface RootCheckCallback {
        public void onRootChecked(boolean isRoot);
    }

    public static void checkRoot(final RootCheckCallback callback) {
        new Thread() {
            @Override
            public void run() {
                boolean isRoot = false;

                DataOutputStream os = null;
                Process process = null;
                DataInputStream is = null;
                try {
                    // Asks su for "id" and reads one line; only output containing uid=0 counts as
                    // root.
                    process = Runtime.getRuntime().exec("su");
                    os = new DataOutputStream(process.getOutputStream());
                    is = new DataInputStream(process.getInputStream());

                    if ((null != os) && (null != is)) {

                        // Getting the id of the current user to check if this
                        // was
                        // run as root
                        os.writeBytes(" id \n");
                        os.flush();

                        String currUid = is.readLine();
                        boolean rootGranted;
                        boolean exitSu;
                        // No output line means su gave nothing back, for example because it was
                        // denied; no exit is written in that case.
                        if (null == currUid) {
                            rootGranted = false;
                            exitSu = false;
                            Logger.debug("ROOT", "Can't get root access or denied by user");
                        } else if (true == currUid.contains("uid=0")) {
                            rootGranted = true;
                            exitSu = true;
                            Logger.debug("ROOT", "Root access granted");
                        } else {
                            rootGranted = false;
                            exitSu = true;
                            Logger.debug("ROOT", "Root access rejected: " + currUid);
                        }
                        // Writing exit asks the shell to end before the streams are closed and the
                        // process destroyed.
                        if (exitSu) {
                            os.writeBytes("exit\n");
                            os.flush();
                        }
                        isRoot = rootGranted;
                    }
                } catch (Exception e) {
                    // Any exception leaves isRoot false, and the callback still receives that
                    // value.
                    System.out.println("XXX---------------------------");
                    Log.e("", "Unexpected error - Here is what I know:" + e.getMessage());
                } finally {
                    try {
                        if (null != os) {
                            os.close();
                        }
                        if (null != is) {
                            is.close();
                        }
                        process.destroy();
                    } catch (Exception e) {
                    }
                }
                // A null callback is allowed; the check still runs and its result is dropped.
                if (callback != null) {
                    callback.onRootChecked(isRoot);
                }
            }
        }.start();
    }

    /**
     * 查询录屏后台进行是否存活
     */
    public static boolean isRecordProcessRunning() {
        InputStream is = null;
        boolean encodeRecordAlive = false;
        String readLine = null;
        String errorLine = null;
        Process p = null;
        DataOutputStream os = null;
        try {
            // The su shell runs ps filtered by the library path and then exits; its output is
            // scanned for that path.
            p = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(p.getOutputStream());
            is = new DataInputStream(p.getInputStream());
            os.writeBytes(" ps | grep \"/data/data/com.jalvebex.chushou.lu/lib/libkasscreenrecord.so\" \n");
            os.writeBytes(" exit \n");
            os.flush();
            InputStream errorStream = p.getErrorStream();

            BufferedReader outReader = null;
            BufferedReader errorReader = null;
            if (is != null) {
                InputStreamReader isr = new InputStreamReader(is);
                outReader = new BufferedReader(isr);
            }
            if (errorStream != null) {
                InputStreamReader isr_err = new InputStreamReader(errorStream);
                errorReader = new BufferedReader(isr_err);
            }
            // standard output is read first, then the error output
            while (true) {
                // Because || short-circuits, stdout is drained before the error stream is read;
                // once stdout ends readLine is null, so later rounds handle only error lines.
                if (outReader != null && (readLine = outReader.readLine()) != null ||
                        errorReader != null && (errorLine = errorReader.readLine()) != null) {
                    if (readLine != null) {
                        System.out.println("O---isA44RomteDeamonStarted------------------------");
                        System.out.println(readLine);
                        if (readLine.contains("/data/data/com.jalvebex.chushou.lu/lib/libkasscreenrecord.so")) {
                            Logger.info("", " screen record start success");
                            encodeRecordAlive = true;
                        }
                    }
                    // Any line on the error stream sets the result to false, overriding an earlier
                    // match, since error lines are read after all output lines.
                    if (errorLine != null) {
                        System.out.println("X---isA44RomteDeamonStarted------------------------");
                        Logger.info("", " screen record start failed" + errorLine);
                        if (errorLine.contains("Operation not permitted")) {

                        }

                        System.out.println(errorLine);
                        encodeRecordAlive = false;
                    }

                } else {
                    // When both streams are exhausted, waits for the shell to exit before
                    // returning.
                    p.waitFor();
                    break;
                }
            }

        } catch (Exception e) {
            System.out.println("XXX----isA44RomteDeamonStarted-----------------------");
            Logger.error("", "Unexpected error - Here is what I know:" + e.getMessage());
            encodeRecordAlive = false;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close();
                }
                p.destroy();
            } catch (Exception e) {
            }
        }
        return encodeRecordAlive;
    }

    /**
     * 杀死进程
     */
    public static boolean killProcess(int pid) {
        Process process = null;
        DataOutputStream os = null;
        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(" kill " + pid + "\n");
            os.writeBytes(" exit \n");
            os.flush();
            // true means the shell exited without a Java exception; neither the kill command's own
            // result nor waitFor's return value is checked.
            process.waitFor();
        } catch (Exception e) {
            System.out.println("XXX----killProcess-----------------------");
            Logger.error("", "Unexpected error - Here is what I know:" + e.getMessage());
            return false;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                process.destroy();
            } catch (Exception e) {
            }
        }
        return true;
    }

    public static File getRecordDir() {
        File lastSDCard = null;
        // Starts from the EXTERNAL_STORAGE environment variable.
        String sPath = System.getenv("EXTERNAL_STORAGE");

        // If that path does not exist, the fixed /sdcard/chushoulu/ folder is tried; null is
        // returned only when it cannot be created.
        if (!new File(sPath).exists()) {
            sPath = "/sdcard/chushoulu/";
            File dRoot = new File(sPath);
            if (!dRoot.exists()) {
                dRoot.mkdirs();
            }
            if (!dRoot.exists())
                return null;
        }
        if (!sPath.endsWith("/")) {
            sPath += "/";
        }
        lastSDCard = new File(sPath);
        // Example: with EXTERNAL_STORAGE set to "/sdcard" the result is
        // /sdcard/jalvebex/chushoulu/record.
        File rootDir = new File(sPath, "jalvebex/chushoulu/record");
        // mkdirs creates any missing parent folders; if creation fails the storage root is
        // returned instead.
        if (rootDir.exists() || rootDir.mkdirs()) {
            return rootDir;
        }
        return lastSDCard;

    }

    public static String newRecordFilePath() {
        File rec_dir = getRecordDir();
        String fileName;
        // File names have one-second resolution, so two calls within the same second give the same
        // path.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        Date curDate = Calendar.getInstance().getTime();
        String currTime = formatter.format(curDate);
        fileName = "a4_" + currTime + ".mp4";
        // If getRecordDir returned null, File treats the name as relative and the absolute path
        // resolves against the process working directory.
        return new File(rec_dir, fileName).getAbsolutePath();
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= 21;
    }

    public static boolean isKitKat() {
        // True only for API levels 19 and 20.
        int sdk = Build.VERSION.SDK_INT;
        return sdk >= Build.VERSION_CODES.KITKAT && sdk < Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * 获取裁剪视频的保存本地地址
     */
    public static String getClipPath(String fileName) {
        if (fileName != null) {
            // A given name is used as is after the "clip_" prefix; null gets a timestamped ".mp4"
            // name instead.
            return StoragePaths.clipVideoDir + "/clip_" + fileName;
        } else {
            String fName;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            Date curDate = Calendar.getInstance().getTime();
            String currTime = formatter.format(curDate);
            fName = currTime + ".mp4";
            return StoragePaths.clipVideoDir + "/clip_" + fName;
        }
    }

    public static boolean isHttpUrl(String url) {
        return !TextUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://")
                || url.startsWith("www."));
    }


    public static String getFileExtension(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        File file = new File(filePath);
        String fileName = file.getName();
        // A name with no dot returns the whole name, since lastIndexOf gives -1 and substring(0)
        // follows; "a.tar.gz" gives "gz" and a trailing dot gives "".
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }
}
