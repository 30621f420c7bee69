/*
 * Five boolean switches and a view count, each with a get and a save: a save updates the static
 * value and, when EyeDeviceManager has a context, the preferences too, while a get prefers the
 * stored value and falls back to the static one.
 */
package com.gooclinet.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import common.device.EyeDeviceManager;

// Settings live in static fields and, once EyeDeviceManager has a context, in "sharefile".
public class SoftSettingDB {
	/**
	 * Index i of every boolean array passed in or returned matches the setting named KEYS[i].
	 */
	private static final String[] KEYS = { "set_fullscreen", "set_realtime", "set_auto", "set_home",
			"set_original" };
	private static final String VIEW_NUMS = "set_view_nums";

	/**
	 * Values used until the first save or while no context is set; e.g. set_realtime starts true.
	 */
	private static boolean[] params = { false, true, false, false, true };
	private static int viewNums = 4;

	private static SharedPreferences getSettings() {
		Context context = EyeDeviceManager.getInstance().getContext();
		return context == null ? null : context.getSharedPreferences("sharefile", Context.MODE_PRIVATE);
	}

	public static boolean[] getParam_System() {
		SharedPreferences settings = getSettings();
		// A clone, so callers can change the returned array without touching the static values.
		boolean[] values = params.clone();
		// With no context the loop does not run and the static values come back unchanged.
		for (int i = 0; settings != null && i < values.length; i++)
			values[i] = settings.getBoolean(KEYS[i], values[i]);
		return values;
	}

	public static void saveParam_System(boolean[] values) {
		// Cloned so that later changes to the caller's array do not reach the static values.
		params = values.clone();
		SharedPreferences settings = getSettings();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			for (int i = 0; i < values.length; i++)
				editor.putBoolean(KEYS[i], values[i]);
			editor.commit();
		}
	}

	public static int getViewNums() {
		SharedPreferences settings = getSettings();
		// A stored count wins over the static one, which only serves as the default.
		return settings == null ? viewNums : settings.getInt(VIEW_NUMS, viewNums);
	}

	public static void saveViewNums(int nums) {
		viewNums = nums;
		SharedPreferences settings = getSettings();
		if (settings != null)
			settings.edit().putInt(VIEW_NUMS, nums).commit();
	}
}
