/*
 * Plays whole rounds on a real engine thread. Each test starts at the menu and enters play through
 * GameHost. It then drives the figure with touches, or places bubbles and sets private fields
 * directly, and waits on engine fields and the status text. Fields the game loop reads are changed
 * only inside the holder's lock, so a frame never sees half an update. The state numbers follow
 * the tests: 5 is play, 7 won, 8 lost and 9 paused.
 */
package com.calvidor.hardlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * At mdpi one dp is one pixel, so the window is 480 by 800 pixels, the size the shadow holder
 * draws on and the tests' coordinates assume.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHost.CanvasSurfaceView.class, qualifiers = "w480dp-h800dp-mdpi")
public class GameTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private GameView view;
	private GameThread engine;

	@Before
	public void launchAndStart() {
		controller = GameHost.launchToMenu();
		activity = controller.get();
		view = GameHost.startGame(activity);
		engine = view.engine;
	}

	@After
	public void stopEngine() {
		// A loop left waiting on a lost surface is left as it is.
		if (engine.isAlive() && engine.getState() != Thread.State.WAITING)
			engine.stopThread();
	}

	private String status() {
		return ((TextView) activity.findViewById(R.id.textlevel)).getText().toString();
	}

	private Bubble addBubble(int x, int y) {
		// The radius is half the ball bitmap's height, and the bounds are the 480 by 800 screen.
		Bubble bubble = new Bubble(x, y, engine.ballBitmap.getHeight() / 2, 480, 800, engine.ballBitmap);
		// Added under the holder's lock so the loop never walks the list while it grows.
		synchronized (view.getHolder()) {
			engine.bubbles.add(bubble);
		}
		return bubble;
	}

	private Bubble lastBubble() {
		return engine.bubbles.get(engine.bubbles.size() - 1);
	}

	@Test
	public void startWiresTheEngineAndRunsTheLevel() {
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonresume).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.textlevel).getVisibility());
		assertSame(activity, engine.activity);
		assertEquals(480, GameThread.screenWidth);
		assertEquals(800, GameThread.screenHeight);
		assertTrue(engine.musicPlayer.isPlaying());
		assertEquals(210f, GameThread.baby.x, 0f);
		SharedPreferences prefs = activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		// Starting a game stores the best height under level, which is 0 on a fresh start.
		assertEquals(0f, prefs.getFloat("level", -1f), 0f);
	}

	@Test
	public void droppedFigureLandsAndBubblesLandOnGroundAndOnEachOther() {
		GameHost.drop(view, 30, 400);
		// touchState 5 with one bubble means the figure has landed and the first bubble has been
		// spawned.
		GameHost.await(view, "landing", () -> engine.touchState == 5 && engine.bubbles.size() == 1);
		assertTrue(GameThread.baby.landed);
		assertTrue(engine.bestHeight > 100);
		Bubble first = lastBubble();
		synchronized (view.getHolder()) {
			// A new bubble starts above the top edge and falls into view.
			assertTrue(first.y < 0);
			// Far from the figure, so that it lands on the ground.
			first.x = 400;
			// posX is x times scaleX, so both are set together to keep them consistent.
			first.posX = 400 * first.scaleX;
		}
		GameHost.await(view, "bubble on the ground", () -> first.landed && engine.touchState == 1);
		// 640 is where a bubble rests on the ground on this screen.
		assertEquals(640, first.y);

		Bubble second = addBubble(400, -60);
		GameHost.await(view, "bubble on the bubble", () -> second.landed);
		// Resting on the first bubble leaves it more than 30 pixels above the ground level of 640.
		assertTrue(second.y < 640 - 30);
	}

	@Test
	public void releaseOntoABubbleIsRefusedAndAClearReleaseLandsOnIt() {
		Bubble bubble = addBubble(100, 640);
		// bounced marks that it has reached the ground at 640, so the drop below overlaps it.
		GameHost.await(view, "bubble on the ground", () -> bubble.bounced);
		// The figure's body centred on the bubble.
		GameHost.drop(view, 130, 607);
		GameHost.await(view, "collision", () -> "Collision,\nMove Please".equals(status()));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textlevel).getVisibility());
		// touchState 3 marks the refused release.
		assertEquals(3, engine.touchState);

		// Still held: moved above the bubble and let go, it falls onto it.
		GameHost.dragTo(view, 130, 400);
		GameHost.touch(view, MotionEvent.ACTION_UP, 130, 400);
		GameHost.await(view, "landing on the bubble", () -> engine.touchState == 5);
		// y grows downward, so a y under 540 puts the figure high, on top of the bubble.
		assertTrue(GameThread.baby.y < 540);
	}

	@Test
	public void bubblesOnTheShouldersAreDeflectedAndChangeTheFigure() {
		Baby baby = GameThread.baby;
		Bitmap standing = baby.bitmap;
		// 165 and 255 are 45 pixels left and right of the figure's x of 210, so one bubble falls
		// on each shoulder.
		Bubble left = addBubble(165, 260);
		Bubble right = addBubble(255, 260);
		GameHost.await(view, "shoulder hits", () -> baby.leftHit && baby.rightHit);
		// A shoulder hit swaps the figure's bitmap.
		assertNotSame(standing, baby.bitmap);
		// Each bubble is pushed outward: the left one to the left, the right one to the right.
		assertTrue(left.velocityX < 0);
		assertTrue(right.velocityX > 0);
	}

	@Test
	public void bubbleOnTheHeadEndsTheRoundAndTheLevelResets() {
		// x 210 matches the figure's x, so the bubble drops on its head.
		addBubble(210, 250);
		GameHost.await(view, "loss", () -> engine.state == 8);
		// Only play and pause switch: Back on the end screen changes nothing.
		assertFalse(engine.togglePause());
		// The height is 0.0 because the figure was never dropped.
		GameHost.await(view, "loss screen", () -> status().equals("Hard Life\nMax. Height\n0.0 pix."));

		GameHost.await(view, "reset", () -> engine.state == 5 && engine.bubbles.isEmpty());
		// The reset puts the figure back at its starting y of 320 and clears its shoulder hits.
		assertEquals(320f, GameThread.baby.y, 0f);
		assertFalse(GameThread.baby.leftHit);
		GameHost.await(view, "status hidden", () -> activity.findViewById(R.id.textlevel).getVisibility() == View.INVISIBLE);
	}

	@Test
	public void waterReachingTheFigureEndsTheRound() {
		// y 790 is 10 pixels above the bottom edge, within reach of the water.
		GameHost.drop(view, 240, 790);
		GameHost.await(view, "loss", () -> engine.state == 8);
		GameHost.await(view, "loss screen", () -> status().startsWith("Hard Life\nMax. Height\n"));
	}

	@Test
	@Config(qualifiers = "w320dp-h480dp-mdpi")
	public void waterRisesOnAScreenShorterThanTheDesign() throws Exception {
		// The shorter qualifier makes the screen 480 pixels high, below the 800 of the other
		// tests.
		assertEquals(480, GameThread.screenHeight);
		// waterRise is private, so it is read by reflection. A value above 0 shows the water has
		// started to rise.
		Field rise = GameThread.class.getDeclaredField("waterRise");
		rise.setAccessible(true);
		GameHost.await(view, "water rising", () -> {
			try {
				return rise.getInt(engine) > 0;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void landingAboveTheFinishLineWins() throws Exception {
		GameHost.drop(view, 30, 400);
		GameHost.await(view, "landing", () -> engine.touchState == 5);
		// As after a long climb: the view has scrolled a thousand pixels up.
		Field scroll = GameThread.class.getDeclaredField("scrollOffset");
		scroll.setAccessible(true);
		synchronized (view.getHolder()) {
			scroll.setInt(engine, 1000);
		}
		GameHost.await(view, "win", () -> engine.state == 7);
		GameHost.await(view, "win screen", () -> "You won.".equals(status()));
	}

	@Test
	public void aGameAfterTheMenuRunsWithTheSavedSettingsAndLevel() {
		// Back pauses the game, and the pause screen's menu button returns to the menu.
		activity.onBackPressed();
		activity.findViewById(R.id.buttonmenu).performClick();
		// Written after the menu is back and before the next start, which reads them.
		activity.getSharedPreferences("GameSettings", Context.MODE_PRIVATE).edit()
				.putBoolean("sound", false).putBoolean("music", false).commit();
		SharedPreferences prefs = activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		prefs.edit().putFloat("level", 250f).commit();

		view = GameHost.startGame(activity);
		engine = view.engine;
		// Sound off is read into soundEnabled, and music off leaves no player at all.
		assertFalse(engine.soundEnabled);
		assertNull(engine.musicPlayer);
		assertEquals(250f, engine.getBestHeight(), 0f);
		// Starting does not overwrite the saved 250 with the new round's height.
		assertEquals(250f, prefs.getFloat("level", 0f), 0f);
		GameHost.drop(view, 30, 400);
		GameHost.await(view, "landing", () -> engine.touchState == 5 && engine.bubbles.size() == 1);
	}

	@Test
	public void backAndMenuKeyPauseAndResumeGoesOn() {
		activity.onBackPressed();
		// The resume button shows once the main looper has run the update the pause posted.
		GameHost.await(view, "pause", () -> engine.state == 9
				&& activity.findViewById(R.id.buttonresume).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonmenu).getVisibility());

		activity.findViewById(R.id.buttonresume).performClick();
		GameHost.await(view, "resume", () -> engine.state == 5
				&& activity.findViewById(R.id.buttonresume).getVisibility() == View.INVISIBLE);

		// The menu key is consumed and pauses at once, with no wait on the loop.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertEquals(9, engine.state);
	}

	@Test
	public void menuFromThePauseStopsTheEngineAndPlaysTheMenuMusic() {
		activity.onBackPressed();
		activity.findViewById(R.id.buttonmenu).performClick();

		// The click itself stops the thread, which is dead by the time performClick returns.
		assertFalse(engine.isAlive());
		assertTrue(engine.exiting);
		assertNotNull(activity.findViewById(R.id.menulayout));
		// The menu music is a new player, so it is the last one made.
		assertTrue(GameHost.lastPlayer().isPlaying());
	}

	@Test
	public void exitFromThePauseSavesTheLevelAndFinishes() {
		SharedPreferences prefs = activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		GameHost.drop(view, 30, 400);
		GameHost.await(view, "landing", () -> engine.touchState == 5);
		activity.onBackPressed();
		activity.findViewById(R.id.buttonexit).performClick();

		assertFalse(engine.isAlive());
		assertTrue(activity.isFinishing());
		// The landing from (30, 400) gives more than 100, and exit writes that value under level.
		assertTrue(engine.getBestHeight() > 100);
		assertEquals(engine.getBestHeight(), prefs.getFloat("level", 0f), 0f);
	}

	@Test
	public void leavingPausesTheGameMusic() {
		controller.userLeaving();
		// userLeaving alone, with no pause or stop, is enough to halt the game music.
		assertFalse(engine.musicPlayer.isPlaying());
	}

	@Test
	public void lostSurfacePausesTheLoopAndANewOneResumesIt() {
		GameHost.holder(view).destroy();
		// Destroying the surface pauses at once on the test thread, before the loop notices.
		assertEquals(9, engine.state);
		// WAITING is the loop parked until a surface returns.
		GameHost.await(view, "loop waits", () -> engine.getState() == Thread.State.WAITING);

		GameHost.holder(view).create();
		// A new surface puts the same engine back in play, and no new thread is made.
		assertEquals(5, engine.state);
		GameHost.await(view, "loop runs", () -> engine.getState() != Thread.State.WAITING);
		assertTrue(engine.isAlive());
		assertSame(engine, view.getEngine());
	}

	@Test
	public void engineStopsWhileItsSurfaceIsLost() throws InterruptedException {
		GameHost.holder(view).destroy();
		GameHost.await(view, "loop waits", () -> engine.getState() == Thread.State.WAITING);

		// stopThread runs on a daemon thread with a five-second join, so if it blocked on the
		// parked loop the test would fail rather than hang.
		Thread stopper = new Thread(engine::stopThread);
		stopper.setDaemon(true);
		stopper.start();
		stopper.join(5000);
		assertFalse(engine.isAlive());
	}
}
