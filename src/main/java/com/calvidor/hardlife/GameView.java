/*
 * Bridges Android surface and touch callbacks to a GameThread engine. The engine is created with a
 * StateHandler bound to this view, and engine messages toggle the pause buttons and status text
 * through it. The activity assigns the buttons, status text, activity and screenHeight after
 * inflation, and they stay null or zero until then.
 */
package com.calvidor.hardlife;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

class GameView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {
	public MainActivity activity;
	public Button resumeButton;
	public Button menuButton;
	public Button exitButton;
	public TextView statusText;
	public int screenHeight;
	GameThread engine;
	private boolean started;

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);

		SurfaceHolder surfaceHolder = this.getHolder();
		surfaceHolder.addCallback(this);
		setOnTouchListener(this);

		activity = null;
		// StateHandler is created here, on the thread inflating the view, so its messages are
		// handled on that thread's looper.
		engine = new GameThread(surfaceHolder, context, new StateHandler(this));

		setFocusable(true);
	}

	public final GameThread getEngine() {
		return engine;
	}

	public final void setActivity(MainActivity activity) {
		this.activity = activity;
	}

	public final void hideButtons() {
		resumeButton.setVisibility(View.INVISIBLE);
		menuButton.setVisibility(View.INVISIBLE);
		exitButton.setVisibility(View.INVISIBLE);
	}

	public final void showButtons() {
		resumeButton.setVisibility(View.VISIBLE);
		menuButton.setVisibility(View.VISIBLE);
		exitButton.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean ret = false;
		try {
			ret = engine.onTouch(event);
		} catch (Throwable t) {
			t.printStackTrace();
			ret = true;
		}
		return ret;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A Thread can be started only once, so start() runs only for the first surface. Later
		// surfaces resume the same thread and restart music unless engine.state is 9.
		if (!started) {
			started = true;
			engine.startRunning();
			engine.restart();
			engine.start();
		} else {
			engine.resumeThread();
			if (engine.musicEnabled && engine.musicPlayer != null && engine.state != 9)
				engine.musicPlayer.start();
			engine.startRunning();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// started stays true, so the next surfaceCreated takes the resume branch.
		engine.pause();
	}

}
