/*
 * Helpers that build or show an alert with a message and a single OK button wired to the given
 * listener.
 */
package com.alreto.ycsafehelper.wifi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.alreto.ycsafehelper.R;

public class DialogUtils {
	/**
	 * Returns the dialog without showing it, leaving display to the caller.
	 */
	public static AlertDialog createDialog(Context context, String msg, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.prompt).setMessage(msg)
				.setPositiveButton(R.string.ok, listener);

		return builder.create();

	}

	public static void showDialog(AlertDialog.Builder builder, Context context, String msg,
			DialogInterface.OnClickListener listener) {
		// A supplied builder keeps its own title, and only a new one gets the prompt title;
		// message and OK button are set in both cases.
		if (null == builder) {
			builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.prompt);
		}

		builder.setMessage(msg)
				.setPositiveButton(R.string.ok, listener)
				.create()
				.show();
	}

}
