/*
 * Stand-in for the game engine's activity holder (the engine is not rebuilt): keeps the game's
 * activity weakly for the engine stand-in.
 */
package com.quanolor.android.player;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class WeakActivityHolder {
	private static WeakReference<Activity> activity = new WeakReference<Activity>(null);

	public static void set(Activity a) {
		activity = new WeakReference<Activity>(a);
	}

	public static Activity get() {
		return activity.get();
	}
}
