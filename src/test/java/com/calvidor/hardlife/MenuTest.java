/*
 * Works the menu and settings screens. Each test launches to the menu with freshly recorded
 * players, presses buttons, and checks labels, the preferences saved under GameSettings, and the
 * state of the menu's MediaPlayer. Music settings are seen through GameHost.players: turning music
 * off stops the current player, and turning it on makes a new one.
 */
package com.calvidor.hardlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private MediaPlayer menuMusic;

	@Before
	public void launch() {
		controller = GameHost.launchToMenu();
		activity = controller.get();
		// After launch, the menu music is the newest player.
		menuMusic = GameHost.lastPlayer();
	}

	private Button button(int id) {
		return activity.findViewById(id);
	}

	@Test
	public void settingsFlipPersistAndDriveTheMenuMusic() {
		button(R.id.buttonsettings).performClick();
		assertEquals("Sound on", button(R.id.buttonsound).getText().toString());

		button(R.id.buttonsound).performClick();
		button(R.id.buttonmusic).performClick();
		button(R.id.buttonvibrate).performClick();
		assertEquals("Sound off", button(R.id.buttonsound).getText().toString());
		assertEquals("Music off", button(R.id.buttonmusic).getText().toString());
		assertEquals("Vibra off", button(R.id.buttonvibrate).getText().toString());
		SharedPreferences prefs = activity.getSharedPreferences("GameSettings", Context.MODE_PRIVATE);
		assertFalse(prefs.getBoolean("sound", true));
		assertFalse(prefs.getBoolean("music", true));
		assertFalse(prefs.getBoolean("vibrate", true));
		// Music off stops the menu player.
		assertFalse(menuMusic.isPlaying());

		// Music on again plays a new player.
		button(R.id.buttonmusic).performClick();
		assertEquals("Music on", button(R.id.buttonmusic).getText().toString());
		// Music on creates a new player instead of restarting the old one.
		assertNotSame(menuMusic, GameHost.lastPlayer());
		assertTrue(GameHost.lastPlayer().isPlaying());

		button(R.id.buttongraphics).performClick();
		AlertDialog credits = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(credits.isShowing());
		// The negative button dismisses the credits. Idling the main looper lets the dismissal
		// finish before it is checked.
		credits.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(credits.isShowing());

		button(R.id.buttonback).performClick();
		assertNotNull(activity.findViewById(R.id.menulayout));
	}

	@Test
	public void musicOffAtLaunchComesOnInTheSettings() {
		activity.getSharedPreferences("GameSettings", Context.MODE_PRIVATE).edit().putBoolean("music", false).commit();
		// A second launch clears players, so an empty list shows it started no music. activity now
		// names the new instance, which button reads.
		activity = GameHost.launchToMenu().get();
		assertTrue(GameHost.players.isEmpty());

		button(R.id.buttonsettings).performClick();
		button(R.id.buttonmusic).performClick();
		assertEquals("Music on", button(R.id.buttonmusic).getText().toString());
		// Turning music on from the settings makes the first and only player.
		assertEquals(1, GameHost.players.size());
		assertTrue(GameHost.lastPlayer().isPlaying());
	}

	@Test
	public void pressedButtonIsHighlightedAndStillClicks() {
		Button settings = button(R.id.buttonsettings);
		settings.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// ARGB colours: the pressed colour shows while the finger is down, and release restores
		// the normal one.
		assertEquals(0xFFBBFEF5, settings.getCurrentTextColor());
		settings.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(0xFFFEFEFE, settings.getCurrentTextColor());
		// The click runs from a message posted on release, so the looper must idle before the
		// settings screen exists.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(activity.findViewById(R.id.buttonsound));
	}

	@Test
	public void backOnTheMenuSaysGoodbyeAndFinishes() {
		activity.onBackPressed();

		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		// END is the state after release, so the menu music was released, not only stopped.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(menuMusic).getState());
	}

	@Test
	public void exitFromTheMenuReleasesTheMusicAndFinishes() {
		button(R.id.buttonexit).performClick();

		assertTrue(activity.isFinishing());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(menuMusic).getState());
	}

	@Test
	public void leavingPausesTheMenuMusicAndComingBackResumesIt() {
		controller.userLeaving();
		assertFalse(menuMusic.isPlaying());

		// Coming back through restart resumes the same player that leaving paused.
		controller.pause().stop().restart().start().resume();
		assertTrue(menuMusic.isPlaying());
	}
}
