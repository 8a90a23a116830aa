/*
 * Shows a bitmap for a URL in an ImageView, trying the memory cache on the calling thread, then,
 * on a worker thread, the cached file and then a download into that file. Results enter the memory
 * cache and are posted to the main thread, where the view's tag decides whether they still apply.
 */
package com.peldelia.gamelunesdk.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 异步加载图片：内存缓存 -> 文件缓存 -> 网络
 */
public class AsyncImageLoader {

	private static final int TIMEOUT = 10 * 1000;

	/**
	 * Shared by every loader: at most three loads run at once, and the daemon threads never keep
	 * the process alive.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "peldelia-image");
			thread.setDaemon(true);
			return thread;
		}
	});

	private MemoryCache memoryCache;
	private FileCache fileCache;
	private Handler handler = new Handler(Looper.getMainLooper());

	public AsyncImageLoader(Context context, MemoryCache memoryCache, FileCache fileCache) {
		this.memoryCache = memoryCache;
		this.fileCache = fileCache;
	}

	public void loadBitmap(final ImageView imageView, final String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		// Records the latest URL for this view, so results of its earlier requests are dropped.
		imageView.setTag(url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				if (bitmap == null) {
					return;
				}
				memoryCache.put(url, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The view may have been given another URL while this bitmap loaded.
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url) {
		File file = fileCache.getFile(url);
		Bitmap bitmap = decode(file);
		if (bitmap != null) {
			return bitmap;
		}
		if (download(url, file)) {
			return decode(file);
		}
		return null;
	}

	private Bitmap decode(File file) {
		if (!file.exists() || file.length() == 0) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (bitmap == null) {
			// A corrupt file is removed, so the download step in getBitmap replaces it.
			file.delete();
		}
		return bitmap;
	}

	/** 下载到临时文件，完成后改名为缓存文件 */
	private boolean download(String url, File file) {
		File temp = null;
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			in = conn.getInputStream();
			// Writing to a temp file in the cache directory and then renaming keeps partial
			// downloads out from under the cache name.
			temp = File.createTempFile("img", ".tmp", file.getParentFile());
			out = new FileOutputStream(temp);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			// Nulling out stops a second close in finally; the temp delete there only matters when
			// the rename did not happen.
			out = null;
			return temp.renameTo(file);
		} catch (Exception e) {
			MLog.e(Constants.TAG, "image download failed: " + url, e);
			return false;
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (Exception e) {
				// ignore
			}
			if (conn != null)
				conn.disconnect();
			if (temp != null)
				temp.delete();
		}
	}
}
