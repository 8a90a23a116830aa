/*
 * Looks up resource ids by name and type in the host app's package at runtime, so code can reach
 * layouts, views, strings, styles, animations and drawables without generated R constants.
 */
package com.peldelia.gamelunesdk.util;

import android.content.Context;

/**
 * 按名字查找资源 id
 */
public class Resource {

	public static int getLayout(Context context, String name) {
		return getIdentifier(context, name, "layout");
	}

	public static int getId(Context context, String name) {
		return getIdentifier(context, name, "id");
	}

	public static int getString(Context context, String name) {
		return getIdentifier(context, name, "string");
	}

	public static int getStyle(Context context, String name) {
		return getIdentifier(context, name, "style");
	}

	public static int getAnim(Context context, String name) {
		return getIdentifier(context, name, "anim");
	}

	public static int getDrawable(Context context, String name) {
		return getIdentifier(context, name, "drawable");
	}

	private static int getIdentifier(Context context, String name, String type) {
		// Returns 0 when no resource of that name and type exists, so callers must check the id
		// before using it.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
