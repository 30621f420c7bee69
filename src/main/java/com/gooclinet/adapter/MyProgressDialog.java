/*
 * Keeps the last progress dialog shown in a static field, so any screen can dismiss it without
 * holding a reference.
 */
package com.gooclinet.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MyProgressDialog {
	private static ProgressDialog dialog;

	public static void initMyProgressDialog(Context context, String title, String msg,
			boolean indeterminate, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener, boolean dismissOld) {
		// Without dismissOld an earlier dialog stays on screen but can no longer be reached
		// through dismiss.
		if (dismissOld)
			dismiss();
		dialog = ProgressDialog.show(context, title, msg, indeterminate, cancelable, cancelListener);
	}

	public static void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
