package com.jalvebex.chushou.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A utility class that helps scan media files
 * 
 */
public class MediaScanner {
	/**
	 * Single shared instance; each scan request still opens its own connection through a new
	 * ScanTask.
	 */
	private volatile static MediaScanner instance = new MediaScanner();

	private MediaScanner() {
	}

	public static MediaScanner getInstance() {
		return instance;
	}

	public void scanItem(Context ctx, ScanItem item) {
		List<ScanItem> items = new ArrayList<MediaScanner.ScanItem>(1);
		items.add(item);
		scanItems(ctx, items);
	}

	public void scanItems(Context ctx, List<ScanItem> items) {
		new ScanTask(ctx, items).start();
	}

	/**
	 * Scans files one at a time: each completion starts the next, and the connection closes after
	 * the last.
	 */
	public class ScanTask implements MediaScannerConnection.MediaScannerConnectionClient {
		private List<ScanItem> pending = null;
		private List<ScanItem> scanned = null;
		private MediaScannerConnection connection;

		public ScanTask(Context ctx, List<ScanItem> items) {
			this.pending = items;
			connection = new MediaScannerConnection(ctx, this);
		}

		/**
		 * A null or empty list opens no connection.
		 */
		public void start() {
			if (pending == null || pending.isEmpty())
				return;

			scanned = new ArrayList<MediaScanner.ScanItem>();
			for (ScanItem path : pending) {
				collectFiles(path);
			}
			connection.connect();
		}

		/**
		 * Walks directories recursively, and files inherit the directory's MIME type. Missing
		 * paths and empty or unreadable directories add nothing.
		 */
		private void collectFiles(ScanItem item) {
			File f = new File(item.path);
			if (f.isFile()) {
				scanned.add(item);
			} else {
				File[] subFiles = f.listFiles();
				if (subFiles != null && subFiles.length > 0) {
					for (File subFile : subFiles)
						collectFiles(new ScanItem(subFile.getAbsolutePath(),
								item.mimeType));
				}
			}
		}

		private void scanNext() {
			if (scanned != null && !scanned.isEmpty()) {
				// Removing from the end scans in reverse collection order.
				ScanItem item = scanned.remove(scanned.size() - 1);
				connection.scanFile(item.path, item.mimeType);
			} else {
				// Also reached right after connecting when nothing was collected.
				connection.disconnect();
			}
		}

		@Override
		public void onMediaScannerConnected() {
			scanNext();
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			scanNext();
		}
	}

	public static class ScanItem {
		public ScanItem(String path, String mimeType) {
			this.path = path;
			this.mimeType = mimeType;
		}

		public String path;
		public String mimeType;
	}
}
