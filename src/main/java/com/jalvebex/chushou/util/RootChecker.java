package com.jalvebex.chushou.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RootChecker {
	private static RootChecker instance = new RootChecker();
	private ExecutorService executor = null;
	private RootCallback callback = null;
	/**
	 * Results arrive on the main thread. Only the most recently set callback receives them, even
	 * for checks started earlier.
	 */
	private Handler handler = new Handler(Looper.getMainLooper(), new
			Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				// result of a root process request
				case 17:
					if (callback != null) {
						Process p = (Process)msg.obj;
						if (p != null) {
							callback.onRootProcess(p);
						} else {
							callback.onFailed();
						}
					}
					break;
			}
			return false;
		}
	});

	public static RootChecker getInstance() {
		return instance;
	}

	private RootChecker() {
		executor = Executors.newFixedThreadPool(10);
	}

	private String execCommand(Process process, String cmd) {
		// Without a process, the command runs in a fresh one-shot process instead.
		if (process == null || cmd == null)
			return execShell(cmd);

		BufferedReader bufferedReader = null;
		String line = null;
		try {
			OutputStream os = process.getOutputStream();
			os.write(cmd.getBytes());
			os.flush();
			bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// Reads only the first output line and blocks until it arrives. The process streams
			// stay open for the caller.
			line = bufferedReader.readLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return line;
	}

	private String execShell(String cmd) {
		String line = null;
		if (!TextUtils.isEmpty(cmd)) {
			Process process = null;
			BufferedReader bufferedReader = null;
			try {
				// Runtime.exec does not interpret pipes, so piped commands go through sh -c.
				if (cmd.contains("|")) {
					process = Runtime.getRuntime().exec(new String[] {"sh", "-c", cmd});
				} else {
					process = Runtime.getRuntime().exec(cmd);
				}
				bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				line = bufferedReader.readLine();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (bufferedReader != null) {
					try {
						bufferedReader.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (process != null) process.destroy();
			}
		}
		return line;
	}

	private boolean isRootGranted(Process process) {
		if (process == null) return false;
		// The trailing newline makes the su shell run the command; uid=0 in the reply means root.
		final String uid_env = "id \n";
		String line = execCommand(process, uid_env);
		return line != null && line.contains("uid=0");
	}

	/**
	 * Returns a running su process for the caller to own, or null when su fails or is not root.
	 */
	public synchronized Process requestRootProcess() {
		Process ret = null;
		try {
			ret = Runtime.getRuntime().exec("su");
			if (!isRootGranted(ret) && ret != null) {
				ret.destroy();
				ret = null;
			}
			Logger.debug("ROOT", "创建进程" + ret);
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}

	public void checkRoot(RootCallback callback) {
		this.callback = callback;
		executor.submit(new Runnable() {
			@Override
			public void run() {
				Process p = requestRootProcess();
				Message msg = handler.obtainMessage(17, p);
				handler.sendMessage(msg);
			}
		});
	}

	public interface RootCallback {
		void onRootProcess(Process process);
		void onFailed();
	}
}
