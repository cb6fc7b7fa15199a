/*
 * Tints a TextView's text to a pressed colour on touch-down and back on release or cancel.
 * Returning false lets the view's own click handling run, and any view given must be a TextView.
 */
package com.calvidor.hardlife;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public final class TouchHighlighter implements View.OnTouchListener {
	public final boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				((TextView)v).setTextColor(0xFFBBFEF5);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				((TextView)v).setTextColor(0xFFFEFEFE);
				break;
			default: break;
		}

		return false;
	}
}
