/*
 * Close-button handler for the credits dialog; onClick does nothing, leaving the dialog's built-in
 * dismissal to close it.
 */
package com.calvidor.hardlife;

import android.content.DialogInterface;

final class CloseListener implements DialogInterface.OnClickListener { 
	final MainActivity activity;

	CloseListener(MainActivity activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
	}
}
