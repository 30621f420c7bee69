/*
 * Static helpers that build and show an AlertDialog, either with one button that only closes it or
 * with two buttons whose clicks reach OnMyDialogCallBack as 1 or 2.
 */
package com.gooclinet.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class MyDialog {
	public interface OnMyDialogCallBack {
		void OnButtonClick(int clickId);
	}

	public static void initMyDialogBy1Buttoon(Activity activity, String title, String msg,
			boolean cancelable, String button) {
		// A null listener means a click on the button only dismisses the dialog.
		new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
				.setCancelable(cancelable).setPositiveButton(button, null).show();
	}

	public static void initMyDialogBy2Buttoon(Activity activity, String title, String msg,
			boolean cancelable, String button1, String button2, final OnMyDialogCallBack callBack) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
				.setCancelable(cancelable)
				.setPositiveButton(button1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 1 always stands for the positive (first) button and 2 for the negative
						// one, whatever their labels.
						callBack.OnButtonClick(1);
					}
				})
				.setNegativeButton(button2, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callBack.OnButtonClick(2);
					}
				}).show();
	}
}
