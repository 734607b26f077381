/*
 * Shows an AlertDialog with the given title and message whose only button is the platform OK
 * label, and that button just closes the dialog.
 */
package com.sellevo.SysConvert.tools;

import android.app.AlertDialog;
import android.content.Context;

public class MySoftHelper {

	/**
	 * Shows the app's about text in a dialog with the given title and a button that closes it.
	 */
	public static void ShowSoftInfoDialog(Context context, String title, String info) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(info).setPositiveButton(android.R.string.ok, null).show();
	}
}
