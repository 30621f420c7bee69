/*
 * Shows a short toast with the text of a string resource id.
 */
package com.gooclinet.adapter;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
}
