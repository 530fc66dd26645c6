/*
 * Stand-in for the game engine (not rebuilt; its Lua runtime and native libraries are not part of
 * this project). It loads the external plugin classes and hands them onCreate, onActivityResult
 * and onDestroy, and logs what the Java side hands it: lifecycle, touches, keys (it takes none)
 * and the GL view's surface calls.
 */
package com.quanolor.android.player;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GiderosApplication {
	private static final String TAG = "GiderosApplication";
	private static GiderosApplication instance;

	private final List<Class<?>> plugins = new ArrayList<Class<?>>();

	public static GiderosApplication getInstance() {
		return instance;
	}

	public static void onCreate(String[] externalClasses) {
		instance = new GiderosApplication();
		Activity activity = WeakActivityHolder.get();
		for (String name : externalClasses) {
			Class<?> plugin;
			try {
				plugin = Class.forName(name);
			} catch (ClassNotFoundException e) {
				Log.d(TAG, "skipped " + name + ": not in this build");
				continue;
			}
			instance.plugins.add(plugin);
			Log.d(TAG, "loaded " + name);
			if (activity != null)
				callStatic(plugin, "onCreate", new Class<?>[]{Activity.class}, activity);
		}
	}

	public static void onDestroy() {
		if (instance == null)
			return;
		for (Class<?> plugin : instance.plugins)
			callStatic(plugin, "onDestroy", new Class<?>[0]);
		instance = null;
		Log.d(TAG, "onDestroy");
	}

	/** Calls the plugin's public static method when it has one with these parameters. */
	private static void callStatic(Class<?> plugin, String name, Class<?>[] types, Object... args) {
		Method method;
		try {
			method = plugin.getMethod(name, types);
		} catch (NoSuchMethodException e) {
			return;
		}
		try {
			method.invoke(null, args);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode + " " + data);
		for (Class<?> plugin : plugins)
			callStatic(plugin, "onActivityResult", new Class<?>[]{int.class, int.class, Intent.class},
					requestCode, resultCode, data);
	}

	public void onStart() {
		Log.d(TAG, "onStart");
	}

	public void onRestart() {
		Log.d(TAG, "onRestart");
	}

	public void onStop() {
		Log.d(TAG, "onStop");
	}

	public void onPause() {
		Log.d(TAG, "onPause");
	}

	public void onResume() {
		Log.d(TAG, "onResume");
	}

	public void onLowMemory() {
		Log.d(TAG, "onLowMemory");
	}

	private static void logTouches(String name, int size, int[] id, int[] x, int[] y, String rest) {
		Log.d(TAG, name + " count=" + size + " id=" + Arrays.toString(Arrays.copyOf(id, size))
				+ " x=" + Arrays.toString(Arrays.copyOf(x, size))
				+ " y=" + Arrays.toString(Arrays.copyOf(y, size)) + rest);
	}

	/**
	 * Touches are only logged here, while the Gideros engine passes them on to the game's touch
	 * events.
	 */
	public void onTouchesBegin(int size, int[] id, int[] x, int[] y, int actionIndex) {
		logTouches("onTouchesBegin", size, id, x, y, " actionIndex=" + actionIndex);
	}

	public void onTouchesMove(int size, int[] id, int[] x, int[] y) {
		logTouches("onTouchesMove", size, id, x, y, "");
	}

	public void onTouchesEnd(int size, int[] id, int[] x, int[] y, int actionIndex) {
		logTouches("onTouchesEnd", size, id, x, y, " actionIndex=" + actionIndex);
	}

	public void onTouchesCancel(int size, int[] id, int[] x, int[] y) {
		logTouches("onTouchesCancel", size, id, x, y, "");
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyDown " + keyCode);
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyUp " + keyCode);
		return false;
	}

	public void onSurfaceCreated() {
		Log.d(TAG, "onSurfaceCreated");
	}

	public void onSurfaceChanged(int width, int height) {
		Log.d(TAG, "onSurfaceChanged " + width + "x" + height);
	}

	/**
	 * Only logs here, while the Gideros engine renders a frame of the game in this call.
	 */
	public void onDrawFrame() {
		Log.v(TAG, "onDrawFrame");
	}
}
