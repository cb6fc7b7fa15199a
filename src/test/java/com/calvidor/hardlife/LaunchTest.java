/*
 * Follows a cold start from onCreate, where the splash shows and the menu music already plays,
 * through the fade to the styled menu.
 */
package com.calvidor.hardlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void splashFadeLeadsToTheStyledMenuWithMusic() {
		GameHost.playMedia();

		// Only create has run, so the splash layout is in place and no menu yet.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		MainActivity activity = controller.get();
		assertNotNull(activity.findViewById(R.id.splashlayout));
		assertNull(activity.findViewById(R.id.menulayout));
		assertTrue(GameHost.lastPlayer().isPlaying());

		controller.start().resume().visible();
		// Three seconds of looper time let the splash fade run out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		assertNotNull(activity.findViewById(R.id.menulayout));
		assertEquals(3, activity.state);
		Button start = activity.findViewById(R.id.buttonStartAdult);
		// The menu buttons use the font that MainActivity keeps in a static field.
		assertEquals(MainActivity.font, start.getTypeface());
	}
}
