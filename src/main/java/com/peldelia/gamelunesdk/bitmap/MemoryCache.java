/*
 * Wraps an LruCache of bitmaps keyed by URL, whose budget is one eighth of the heap limit measured
 * in KB.
 */
package com.peldelia.gamelunesdk.bitmap;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 图片内存缓存（url -> Bitmap）
 */
public class MemoryCache {

	private LruCache<String, Bitmap> cache;

	public MemoryCache() {
		// 使用最大可用内存的 1/8，单位 KB
		int maxSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		cache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Counted in KB to match the budget, with a floor of 1; e.g. a 100x100 ARGB_8888
				// bitmap is 40000 bytes and counts as 39.
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	public Bitmap get(String url) {
		return cache.get(url);
	}

	public void put(String url, Bitmap bitmap) {
		if (url != null && bitmap != null) {
			cache.put(url, bitmap);
		}
	}
}
