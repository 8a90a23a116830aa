/*
 * Tracks the SDK's activities in the order they were added, without duplicates, so they can be
 * finished one at a time, by class, or all at once. Every method is synchronized on the single
 * instance.
 */
package com.peldelia.gamelunesdk.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK 界面的 Activity 栈
 */
public class PeldeliaManager {

	private static PeldeliaManager instance;

	private List<Activity> activities = new ArrayList<Activity>();

	private PeldeliaManager() {
	}

	public static synchronized PeldeliaManager getPeldeliaManager() {
		if (instance == null) {
			instance = new PeldeliaManager();
		}
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		if (activity != null && !activities.contains(activity)) {
			activities.add(activity);
		}
	}

	/** 结束最后加入的 Activity */
	public synchronized void finishActivity() {
		if (!activities.isEmpty()) {
			finishActivity(activities.get(activities.size() - 1));
		}
	}

	public synchronized void finishActivity(Activity activity) {
		if (activity == null)
			return;
		activities.remove(activity);
		// An activity that is already finishing is only dropped from the list, not finished again.
		if (!activity.isFinishing()) {
			activity.finish();
		}
	}

	/** 结束该类的所有 Activity */
	public synchronized void finishActivity(Class<?> cls) {
		// Loops over a copy because finishActivity(Activity) removes entries from the list; the
		// class must match exactly, so subclasses keep running.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (activity.getClass().equals(cls)) {
				finishActivity(activity);
			}
		}
	}

	public synchronized void finishAllActivity() {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			finishActivity(activity);
		}
		activities.clear();
	}
}
