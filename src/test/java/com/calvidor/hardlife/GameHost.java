/*
 * Drives the game under Robolectric from the tests' side. playMedia and launchToMenu set up media
 * and take the activity past its splash. startGame enters play on a Holder-backed surface. touch,
 * drop and dragTo feed input, and await polls until the engine thread has acted. The players list
 * is static and shared by every test class, so it holds only players made since the last playMedia
 * call. startGame and dragTo return only once the engine shows the expected state, so callers may
 * read engine fields straight after.
 */
package com.calvidor.hardlife;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The part of Android's host that Robolectric leaves out: a surface that gives a Canvas and is
 * created and destroyed as a window would, media players that play, and waits on the game loop.
 */
final class GameHost {
	/**
	 * Filled by the create listener in playMedia in creation order, so the last entry is the
	 * newest player.
	 */
	static final List<MediaPlayer> players = new ArrayList<>();

	/** SurfaceView whose holder draws on a bitmap of the screen's size. */
	@Implements(SurfaceView.class)
	public static class CanvasSurfaceView extends ShadowSurfaceView {
		private final Holder holder = new Holder();

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
		/**
		 * Matches the 480 by 800 pixel window that GameTest's qualifiers give at mdpi.
		 */
		private final Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return new Canvas(screen);
		}

		/**
		 * Runs the registered surface callbacks on the calling test thread, so the game view has
		 * handled the new surface before create returns.
		 */
		void create() {
			for (SurfaceHolder.Callback callback : getCallbacks())
				callback.surfaceCreated(this);
		}

		void destroy() {
			for (SurfaceHolder.Callback callback : getCallbacks())
				callback.surfaceDestroyed(this);
		}
	}

	/** Media players that prepare and play, each kept in players. */
	static void playMedia() {
		players.clear();
		// Every data source gets a 1000 ms duration and no preparation delay, so whatever file the
		// game opens can be prepared and started at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	static ActivityController<MainActivity> launchToMenu() {
		playMedia();
		// setup runs create, start, resume and visible. Idling the main looper for three seconds
		// of its clock then lets the splash fade end and the menu appear.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return controller;
	}

	static MediaPlayer lastPlayer() {
		// Throws IndexOutOfBoundsException when no player was made since playMedia.
		return players.get(players.size() - 1);
	}

	/** Starts a game from the menu and waits until the figure can be picked up. */
	static GameView startGame(MainActivity activity) {
		activity.findViewById(R.id.buttonStartAdult).performClick();
		GameView view = activity.findViewById(R.id.game);
		holder(view).create();
		// State 5 with touchState 1 means the engine is in play with nothing held.
		await(view, "play", () -> view.engine.state == 5 && view.engine.touchState == 1);
		// The frame that reset the level holds the holder until it ends.
		synchronized (view.getHolder()) {
			return view;
		}
	}

	static Holder holder(GameView view) {
		return (Holder) view.getHolder();
	}

	static void touch(GameView view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same instant, and the last argument is a zero meta
		// state, so no modifier keys are held.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Picks the figure up by its middle, drags it to (x, y) and lets go. */
	static void drop(GameView view, float x, float y) {
		Baby baby = GameThread.baby;
		// GameThread.baby is static, so this reads the figure of whichever engine is running.
		touch(view, MotionEvent.ACTION_DOWN, baby.x + baby.width / 2, baby.y + baby.height / 2);
		dragTo(view, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	/** Moves the held figure's middle to (x, y) and waits until it is drawn there. */
	static void dragTo(GameView view, float x, float y) {
		Baby baby = GameThread.baby;
		touch(view, MotionEvent.ACTION_MOVE, x, y);
		// The move puts the figure's top-left corner half its size up and left of (x, y), and the
		// body rectangle lies bodyX and bodyY further in. For example, x 130 with a width of 60
		// needs left 100 plus bodyX. Matching both edges shows the engine thread has applied the
		// move.
		await(view, "drag", () -> baby.bodyRect.left == (int) (x - baby.width / 2) + baby.bodyX
				&& baby.bodyRect.top == (int) (y - baby.height / 2) + baby.bodyY);
	}

	/** Polls the game loop, handling the engine's messages on the main looper meanwhile. */
	static void await(GameView view, String what, BooleanSupplier condition) {
		// Wall-clock deadline of 15 seconds, because the engine runs on its own thread and does
		// not follow the looper's paused clock.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Runs whatever the engine thread has posted to the main looper, such as status text
			// changes, before the condition is tested.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// Once the deadline passes, fails with the engine's state and touch state, so a stuck
			// wait shows where play stopped.
			assertTrue("waited for " + what + ", state " + view.engine.state + ", touch " + view.engine.touchState,
					System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private GameHost() {
	}
}
