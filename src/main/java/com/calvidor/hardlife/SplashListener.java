/*
 * Ends the splash screen. When its fade animation finishes, the listener shows the activity's menu
 * and sets the activity's state. Repeat and start events do nothing.
 */
package com.calvidor.hardlife;

import android.view.animation.Animation;

/**
 * Leads from the splash to the menu when the splash fade ends. State 3 marks the menu, where
 * onRestart resumes the menu music.
 */
final class SplashListener implements Animation.AnimationListener {
	final MainActivity activity;

	SplashListener(MainActivity activity) {
		this.activity = activity;
	}

	public final void onAnimationEnd(Animation animation) {
		activity.showMenu();
		// LaunchTest checks for this value once the fade has run out.
		activity.state = 3;
	}

	public final void onAnimationRepeat(Animation animation) {
	}

	public final void onAnimationStart(Animation animation) {
	}
}
