/*
 * Turns STATE messages from the engine into UI changes on the GameView: a pause shows the buttons,
 * gaming hides the buttons and the text, and collision, losing and winning show a message. It runs
 * on the looper of the thread that created it.
 */
package com.calvidor.hardlife;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class StateHandler extends Handler {
	final GameView view;

	StateHandler(GameView view) {
		this.view = view;
	}

	public final void handleMessage(Message msg) {
		// == compares references, so matching relies on the sender passing these same string
		// literals, which Java interns. Every check runs, even after an earlier one matches.
		if (msg.getData().getString("STATE") == "STATE_PAUSED") {
			view.showButtons();
			view.requestLayout();
		}
		if (msg.getData().getString("STATE") == "STATE_GAMING") {
			view.hideButtons();
			view.statusText.setVisibility(View.INVISIBLE);
			view.requestLayout();
		}
		if (msg.getData().getString("STATE") == "COLLIDING") {
			view.statusText.setVisibility(View.VISIBLE);
			view.statusText.setText("Collision,\nMove Please");
			view.requestLayout();
		}
		if (msg.getData().getString("STATE") == "STATE_LOOSING") {
			view.statusText.setVisibility(View.VISIBLE);
			// Reads bestHeight from the engine at the moment the message is handled.
			view.statusText.setText("Hard Life\nMax. Height\n" + view.engine.bestHeight + " pix.");
			view.requestLayout();
		}
		if (msg.getData().getString("STATE") == "STATE_WINNING") {
			view.statusText.setVisibility(View.VISIBLE);
			view.statusText.setText("You won.");
			view.requestLayout();
		}
	}
}
