/*
 * Keeps a native library at soPath, seeds it from the bundled asset, loads it into the process and
 * replaces it with newer builds from the update server. init releases any earlier instance and
 * copies the asset when the file is missing, then builds an instance whose constructor starts a
 * background check if the network is up. That thread sends the library's version to
 * UpdateManager.getFuncSoUpdateInfo and downloads any returned URI to tmpSoPath, renaming it over
 * soPath only when complete. A successful copy or download stores version 0, so the next check
 * reads the version from the library itself.
 */
package com.jalvebex.chushou.parser;

import android.content.Context;
import android.content.res.AssetManager;

import com.jalvebex.chushou.api.UpdateManager;
import com.jalvebex.chushou.api.UpdateManager.UpdateInfo;
import com.jalvebex.chushou.jni.ParserJni;
import com.jalvebex.chushou.lu.ChuShouRecApp;
import com.jalvebex.chushou.util.AppPaths;
import com.jalvebex.chushou.util.AppPreferences;
import com.jalvebex.chushou.util.Logger;
import com.jalvebex.chushou.util.NetworkUtils;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class FuncSoManager
{
	private static FuncSoManager instance = null;

	public static final String soPath = AppPaths.iniDir + "libcsfun.so";
	private static final String tmpSoPath = AppPaths.iniDir + "libcsfun.sotmp";

	/**
	 * Static and shared by every loadSo call; set only after System.load returns and cleared by
	 * release, so loadSo after release loads the file again.
	 */
	private static boolean soLoaded = false;
	private Thread updateThread = null;

	public FuncSoManager()
	{
		checkSoUpdate();
	}

	public static void init(Context context)
	{
		// Stops the previous instance's update thread before initInstance starts a new one.
		release();
		// 如果so文件不存在，则用assets中复制一份出来
		if (!new File(soPath).exists()) {
			copyAssetSo(context);
		}
		initInstance();
	}

	private static void initInstance()
	{
		Logger.debug("funcSoManager", "start init funcSoManager");
		instance = new FuncSoManager();
		Logger.debug("funcSoManager", "end init funcSoManager");
	}

	public static void release()
	{
		if (instance != null) {
			soLoaded = false;
			instance.stopUpdateThread();
			instance = null;
		}
	}

	private void stopUpdateThread()
	{
		if (updateThread != null && updateThread.isAlive()) {
			updateThread.interrupt();
		}
		updateThread = null;
	}

	/**
	 * Returns true only when the whole asset was written; a null context or asset manager, or an
	 * exception such as a missing asset, gives false.
	 */
	public static boolean copyAssetSo(Context context)
	{
		boolean ret = false;
		if (context != null) {
			Logger.debug("funcSoManager", "CopyAssetPatch");
			AssetManager assetManager = context.getAssets();
			if (assetManager != null) {
				InputStream bis = null;
				FileOutputStream bos = null;
				try {
					String desFile = soPath;
					bis = assetManager.open("libcsfun.so");
					if (bis == null) {
						Logger.debug("funcSoManager", "CopyAssetPatch :can not found asset so file");
					}
					else {

						File f = new File(desFile);
						if (f.exists()) {
							f.delete();
						}
						else {
							f.getParentFile().mkdirs();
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
						AppPreferences.getInstance().setFuncsVersion(0);
						ret = true;
					}
				} catch (Exception e) {
					Logger.error("funcSoManager", "CopyAssetPatch exception:" + e.getMessage());
				} finally {
					IoUtils.closeSilently(bos);
					IoUtils.closeSilently(bis);
				}

			}
		}

		return ret;
	}

	private boolean downloadNewSo(UpdateInfo info)
	{
		Logger.debug("funcSoManager", "downloadNewVersion start url:" + info.uri);
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			URL url = new URL(info.uri);
			URLConnection conn = url.openConnection();
			// -1 when the server sends no length; the loop then reads to end of stream and the
			// size check is skipped.
			long len = conn.getContentLength();// 获取文件大小
			Logger.debug("funcSoManager", "downloadNewVersion get file size:" + len);
			is = conn.getInputStream();// 获得输入流
			Logger.debug("funcSoManager", "downloadNewVersion get file stream:" + is);
			if (is == null) {
				return false;
			}
			Logger.debug("funcSoManager", "stream is not null");
			File file = new File(tmpSoPath);// 先下载到临时文件，下载完再改名
			if (file.exists()) {
				file.delete();
			}

			fos = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			int numread = 0;
			long total = 0;
			// With len 2500 the reads take 1024, 1024 and 452 bytes and stop at total 2500; if the
			// stream ends at 2000, the totals differ and the temp file is deleted.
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

				// Only a complete download reaches here, so the old library is removed just before
				// the rename.
				File f = new File(soPath);
				if (f.exists()) {
					f.delete();
				}
				file.renameTo(f);
				// 升级成功，清除版本号
				AppPreferences.getInstance().setFuncsVersion(0);

				Logger.debug("funcSoManager", "downloadNewVersion success:" + is);
				return true;
			}
		} catch (Exception e) {
			Logger.error("funcSoManager", "downloadApkParser exception:" + e.toString());
			new File(tmpSoPath).delete();
			AppPreferences.getInstance().setFuncsVersion(0);
		} finally {
			IoUtils.closeSilently(fos);
			IoUtils.closeSilently(is);
		}
		return false;
	}

	private void checkSoUpdate()
	{
		if (NetworkUtils.isNetworkConnected()) {
			if (updateThread == null) {
				updateThread = new Thread(new Runnable()
				{

					@Override
					public void run()
					{
						int ver = AppPreferences.getInstance().getFuncsVersion();
						Logger.debug("funcSoManager", "funcso version from sp=" + ver);
						// 0 or less means the version is unknown, for example after a copy or
						// download, so the library is loaded and its engine version stored for
						// later checks.
						if (ver <= 0) {
							loadSo();
							ver = ParserJni.getVersion();
							Logger.debug("funcSoManager", "so version from engine=" + ver);
							AppPreferences.getInstance().setFuncsVersion(ver);

						}
						Logger.debug("funcSoManager", "get UpdateVersion start name=funcso  ver="
								+ ver + "  needkill=");

						UpdateInfo info = UpdateManager.getFuncSoUpdateInfo(String.valueOf(ver));
						if (info != null) {
							Logger.debug("funcSoManager", "get UpdateVersion url = " + info.uri
									+ "  versioncode=" + info.versionCode);
							if (info.uri != null && !info.uri.equals("")) {
								downloadNewSo(info);
							}
						}

					}
				});
			}
			updateThread.start();
		}
	}
	/* 加载funso 引擎库 */
	public static void loadSo()
	{
		// System.load reports a bad or incompatible file as UnsatisfiedLinkError, an Error caught
		// by the second handler. Both handlers delete the file, copy the asset through the
		// application instance and load again. If that retry fails, the error reaches the caller
		// and soLoaded stays false.
		Logger.debug("funcSoManager", "load so<---");
		if (soLoaded) {
			Logger.debug("funcSoManager", "load so--->already loaded");
		}
		else {
			try {
				System.load(soPath);
				soLoaded = true;
			} catch (Exception e) {
				// so文件出错了，删除掉重新拷贝so文件
				Logger.error("funcSoManager", "load so fail! " + e.toString());
				new File(soPath).delete();
				copyAssetSo(ChuShouRecApp.instance);
				System.load(soPath);
				soLoaded = true;
			} catch (UnsatisfiedLinkError e) {
				// so文件出错了，删除掉重新拷贝so文件
				Logger.error("funcSoManager", "load so UnsatisfiedLinkError!");
				new File(soPath).delete();
				copyAssetSo(ChuShouRecApp.instance);
				System.load(soPath);
				soLoaded = true;
			}

			Logger.debug("funcSoManager", "load so--->");
		}
	}
}
