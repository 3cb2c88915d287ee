/*
 * Loads a resolver class from a patch APK with DexClassLoader, calls it by reflection to turn a
 * video id into a play list, and keeps the APK current from the update server. init promotes any
 * download left at tmpPath, seeds patchApkPath from the "patch" asset when absent, and builds the
 * singleton on a background thread. The constructor loads the patch, then starts a thread that
 * sends the APK's version code to UpdateManager.getNetVersion and downloads, promotes and reloads
 * any newer build. getVideoPlayUrl2 invokes the resolver on a worker thread and turns its JSON
 * reply into a Result through PlayListParser, with code -1 for local failures.
 */
package com.jalvebex.chushou.parser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import com.jalvebex.chushou.api.UpdateManager;
import com.jalvebex.chushou.jni.ParserJni;
import com.jalvebex.chushou.lu.ChuShouRecApp;
import com.jalvebex.chushou.model.Result;
import com.jalvebex.chushou.util.AppPaths;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.util.Logger;
import com.jalvebex.chushou.util.NetworkUtils;
import com.nostra13.universalimageloader.utils.IoUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class PatchManager
{
	/**
	 * onResult runs on the worker thread started by getVideoPlayUrl2, not on the caller's thread.
	 */
	public interface PlayUrlCallback
	{
		void onResult(Result result);
	};

	private static PatchManager instance = null;
	/**
	 * The patch moves through three files: bakPath takes a download in progress, tmpPath holds a
	 * finished one awaiting promotion, and patchApkPath is the one loaded; patchDexPath is deleted
	 * whenever that APK is replaced.
	 */
	private static final String patchApkPath = AppPaths.iniDir + "patch.apk";
	private static final String patchDexPath = AppPaths.iniDir + "patch.dex";
	private static final String tmpPath = patchApkPath + "tmp";
	private static final String bakPath = tmpPath + ".bak";
	/**
	 * Passed to the resolver as chushouApiHost; null or empty falls back to a fixed host.
	 */
	private static String serverHost = null;

	/**
	 * versionCode read from the patch APK and sent to the update server; stays 0 while no readable
	 * patch exists.
	 */
	private int patchVersion = 0;

	/**
	 * Resolver and method change as a pair under this instance's monitor: loadPatchDex sets them,
	 * reset clears them, and request threads read them.
	 */
	private Object liveInfoResolver = null;
	private Method resolveMethod = null;
	private boolean dexLoaded = false;
	private Thread updateThread = null;

	PatchManager()
	{
		dexLoaded = loadPatchDex();
		checkUpdate();
	}

	/**
	 * A finished download is promoted before the existence check so it wins over the bundled
	 * asset, and the asset copy completes before the background thread builds the instance and
	 * loads the file.
	 */
	public static void init(Context context)
	{
		release();
		promoteTmpPatch();// 升级新版
		// 如果补丁文件不存在，则用assets中复制一份出来
		if (!new File(patchApkPath).exists()) {
			copyAssetPatch(context);
		}
		initInBackground();
	}
	/**
	 * A caller arriving before init's background thread builds the instance itself, and the dex
	 * load and update start then run on that caller's thread.
	 */
	public static synchronized PatchManager getInstance()
	{
		if (instance == null) {
			instance = new PatchManager();
		}
		return instance;
	}

	public static synchronized void release()
	{
		if (instance != null) {
			instance.reset();
			instance = null;
		}
	}

	public static void setServer(String server)
	{
		serverHost = server;
	}

	/**
	 * Also deletes patchDexPath; returns true only after the whole asset is written.
	 */
	public static boolean copyAssetPatch(Context context)
	{
		boolean ret = false;
		if (context != null) {
			AssetManager assetManager = context.getAssets();
			if (assetManager != null) {
				InputStream bis = null;
				FileOutputStream bos = null;
				try {
					String desFile = patchApkPath;
					bis = assetManager.open("patch");
					if (bis == null) {
						Logger.debug("ParserMgr", "CopyAssetPatch :can not found asset patch file");
					}
					else {

						File f = new File(desFile);
						if (f.exists()) {
							f.delete();
						}
						else {
							f.getParentFile().mkdirs();
						}
						f = new File(patchDexPath);
						if (f.exists()) {
							f.delete();
						}

						bos = new FileOutputStream(desFile, false);
						byte[] buff = new byte[1024];
						int len;
						while ((len = bis.read(buff)) != -1) {
							bos.write(buff, 0, len);
						}
						bos.flush();
						bos.close();
						bis.close();
						ret = true;
					}
				} catch (Exception e) {
					Logger.error("ParserMgr", "CopyAssetPatch exception:" + e.getMessage());
				} finally {
					IoUtils.closeSilently(bos);
					IoUtils.closeSilently(bis);
				}

			}
		}

		return ret;
	}
	private static void promoteTmpPatch()
	{
		File f = new File(tmpPath);
		if (f.exists()) {
			File f1 = new File(patchApkPath);
			if (f1.exists()) {
				f1.delete();
			}
			File f2 = new File(patchDexPath);
			if (f2.exists()) {
				f2.delete();
			}
			f.renameTo(f1);
		}
	}
	private static void initInBackground()
	{
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				Logger.debug("ParserMgr", "start init ParserMgr");
				getInstance();
				Logger.debug("ParserMgr", "end init ParserMgr");
			}
		}).start();
	}

	/**
	 * Returns at once; the lookup runs on a new thread, and with a null callback that thread only
	 * logs and ends.
	 */
	public void getVideoPlayUrl2(String videoId, PlayUrlCallback callback)
	{
		Logger.debug("ParserMgr", "videoid=" + videoId + "  sever=" + serverHost);
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Logger.debug("ParserMgr", "getVideoPlayUrl()<----");

				if (callback == null) {
					Logger.error("ParserMgr", "callback is null");
					return;
				}

				String key = ParserJni.getKey(""); // 拿key
				if (CommonUtils.isEmptyOrNull(videoId) || CommonUtils.isEmptyOrNull(key)) {
					Logger.error("ParserMgr", "getVideoPlayUrl invalid param");
					Result result = new Result();
					result.code = -1;
					callback.onResult(result);
					return;
				}
				String server = serverHost;
				if (CommonUtils.isEmptyOrNull(server))
					server = "api.live-host.example/";

				JSONObject joParam = new JSONObject();
				try {
					joParam.put("videoId", videoId);
					joParam.put("secretKey", key);
					joParam.put("chushouApiHost", server);
				} catch (JSONException e) {
					e.printStackTrace();
					Result result = new Result();
					result.code = -1;
					callback.onResult(result);
					return;
				}
				String ret = null;
				try {
					Object resolver;
					Method method;
					// Both are copied under the lock so a concurrent reload or reset cannot pair a
					// method from one class with a resolver from another; invoke runs outside it.
					synchronized (PatchManager.this) {
						resolver = liveInfoResolver;
						method = resolveMethod;
					}
					// With no patch loaded the method is null, so this throws and the catch
					// reports code -1.
					ret = (String) method.invoke(resolver, joParam.toString());
				} catch (Exception e) {
					Logger.error("ParserMgr", e.toString());
					Result result = new Result();
					result.code = -1;
					callback.onResult(result);
					return;
				}

				Logger.debug("ParserMgr", "getPlayUrl ret = " + ret);
				if (CommonUtils.isEmptyOrNull(ret)) {
					Logger.error("ParserMgr", "parser return is empty!");
					Result result = new Result();
					result.code = -1;
					callback.onResult(result);
					return;
				}

				JSONObject jo = null;
				try {
					jo = new JSONObject(ret);
				} catch (JSONException e) {
					e.printStackTrace();
					Result result = new Result();
					result.code = -1;
					callback.onResult(result);
					return;
				}
				Result result = PlayListParser.parsePlayList(jo);

				callback.onResult(result);
				Logger.debug("ParserMgr", "getVideoPlayUrl()---->");
			}
		});
		thread.start();
	}

	/**
	 * After the pair is cleared, a request made afterwards finds no method and gets code -1 unless
	 * a running update reloads the patch.
	 */
	public void reset()
	{
		synchronized (this) {
			liveInfoResolver = null;
			resolveMethod = null;
		}

		if (updateThread != null && updateThread.isAlive()) {
			updateThread.interrupt();
		}
		updateThread = null;
	}
	/**
	 * The loader's parent is the system loader's parent, so the patch sees boot classes but not
	 * the app's own, and its optimized output goes to the patch directory. Any failure clears the
	 * pair and deletes the APK, so the next init copies the asset again. Returns true only when
	 * both are set.
	 */
	private boolean loadPatchDex()
	{
		String patchpath = patchApkPath;
		Logger.debug("ParserMgr", "file's path = " + patchpath);
		File f = new File(patchpath);
		if (f.exists()) {
			Logger.debug("ParserMgr", "file is existed!");
			// Read before loading, so patchVersion reflects the file even if loading fails.
			readPatchVersion();
			DexClassLoader dexCl = null;
			ClassLoader systemCl = ClassLoader.getSystemClassLoader();
			boolean bGot = false;
			dexCl = new DexClassLoader(f.toString(), f.getParent(), null, systemCl.getParent());
			try {
				Class<?> resolverClass = dexCl.loadClass("com.jalvebex.newbee.external.LiveInfoResolver");
				Object resolver = resolverClass.newInstance();
				Class<?>[] paramClz = new Class<?>[] { String.class };
				Logger.debug("ParserMgr", "ing----0");
				Method method = resolverClass.getMethod("resolve", paramClz);
				synchronized (this) {
					liveInfoResolver = resolver;
					resolveMethod = method;
				}
				Logger.debug("ParserMgr", "ing----1");
				bGot = true;
			} catch (Exception e) {
				synchronized (this) {
					liveInfoResolver = null;
					resolveMethod = null;
				}
				bGot = false;
				Logger.error("ParserMgr", "invoke error, remove the patch file " + e.toString());
				f.delete();
			}
			if (bGot && liveInfoResolver != null && resolveMethod != null) {
				return true;
			}
		}
		return false;
	}

	private void readPatchVersion()
	{
		PackageManager pm = ChuShouRecApp.instance.getPackageManager();
		PackageInfo pi = pm.getPackageArchiveInfo(patchApkPath, PackageManager.GET_ACTIVITIES);
		if (pi != null) {
			patchVersion = pi.versionCode;
			Logger.debug("", " patch apk version == " + patchVersion);
		}
	}

	/**
	 * On success the new file is promoted and loaded on this thread, so later requests use the new
	 * resolver and patchVersion is re-read; a short transfer or exception returns false and leaves
	 * the loaded patch untouched.
	 */
	private boolean downloadNewVersion(String uri)
	{
		Logger.debug("ParserMgr", "downloadNewVersion start url:" + uri);
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			URL url = new URL(uri);
			URLConnection conn = url.openConnection();
			long len = conn.getContentLength();// 获取文件大小
			Logger.debug("ParserMgr", "downloadNewVersion get file size:" + len);
			is = conn.getInputStream();// 获得输入流
			Logger.debug("ParserMgr", "downloadNewVersion get file stream:" + is);
			if (is == null) {
				return false;
			}
			Logger.debug("ParserMgr", "stream is not null");
			File file = new File(bakPath);// 先下载到bak，下载完再改名
			if (file.exists()) {
				file.delete();
			}

			fos = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			int numread = 0;
			long total = 0;
			while (len < 0 || total < len) {
				numread = is.read(buf, 0, 1024);
				if (numread == -1) {
					break;
				}
				total += numread;
				fos.write(buf, 0, numread);
			}
			if (len >= 0 && total != len) {
				file.delete();
				fos.close();
				return false;
			}
			else {
				fos.close();

				// The finished file waits at tmpPath; if the process stops before the promotion
				// below, init promotes it on the next start.
				file = new File(tmpPath);
				if (file.exists()) {
					file.delete();
				}
				File f = new File(bakPath);
				f.renameTo(file);
				Logger.debug("ParserMgr", "downloadNewVersion success:" + is);
			}
		} catch (Exception e) {
			Logger.error("ParserMgr", "downloadApkParser exception:" + e.toString());
			return false;
		} finally {
			IoUtils.closeSilently(fos);
			IoUtils.closeSilently(is);
		}

		promoteTmpPatch();
		dexLoaded = loadPatchDex();

		return true;
	}
	private void checkUpdate()
	{
		if (NetworkUtils.isNetworkConnected()) {
			if (updateThread == null) {
				updateThread = new Thread(new Runnable()
				{

					@Override
					public void run()
					{
						Logger.debug("ParserMgr", "get UpdateVersion start name=com.jalvebex.newbeever="
								+ patchVersion);
						String uri = UpdateManager.getNetVersion("com.jalvebex.newbee",
								Integer.toString(patchVersion));
						Logger.debug("ParserMgr", "get UpdateVersion url = " + uri);
						if (uri != null && !uri.equals("")) {
							downloadNewVersion(uri);
						}
					}
				});
			}
			updateThread.start();
		}
	}
}
