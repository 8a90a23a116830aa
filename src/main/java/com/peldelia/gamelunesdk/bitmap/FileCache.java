/*
 * Maps each URL to a file named after its String hash code inside one cache directory, and
 * recreates that directory on lookup if it was removed.
 */
package com.peldelia.gamelunesdk.bitmap;

import android.content.Context;

import com.peldelia.gamelunesdk.util.Util;

import java.io.File;

/**
 * 图片文件缓存：每个 url 一个文件，文件名为 url 的 hash
 */
public class FileCache {

	private File cacheDir;

	public FileCache(Context context, String dir) {
		cacheDir = Util.newFolder(context, dir);
	}

	public File getFile(String url) {
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}
}
