/*
 * Reads and writes the install date in the private "sharefile" preferences as epoch milliseconds,
 * passed in and out as a one-element Object array.
 */
package com.gooclinet.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import java.sql.Date;

public class SettingDB {
	private static final String INSTALL_DATE = "install_date";

	public static Object[] getParam_System(Context context) {
		SharedPreferences settings = context.getSharedPreferences("sharefile", Context.MODE_PRIVATE);
		// -1 marks a date never saved and comes back as a null element.
		long date = settings.getLong(INSTALL_DATE, -1);
		return new Object[] { date == -1 ? null : new Date(date) };
	}

	public static void saveParam_System(Context context, Object[] params) {
		SharedPreferences settings = context.getSharedPreferences("sharefile", Context.MODE_PRIVATE);
		// params[0] must be a java.sql.Date; commit writes synchronously before returning.
		settings.edit().putLong(INSTALL_DATE, ((Date) params[0]).getTime()).commit();
	}
}
