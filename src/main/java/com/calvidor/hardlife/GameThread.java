/*
 * Runs the game loop on its own thread, drawing each frame onto a SurfaceHolder canvas and
 * reporting game state to the UI thread through a Handler. Each pass of run() locks the canvas.
 * Under the holder's monitor it then loads assets on first use, resets a round in state 4,
 * advances play in state 5, and counts down the win (7) or loss (8) screens before going back to
 * state 4. The UI thread feeds touches through onTouch, which takes the same monitor, so a touch
 * is never handled in the middle of a frame; pause, resume and shutdown go through pauseLock and
 * the running flag. Play cycles through touchState: the player grabs and drags the baby and drops
 * it, it falls and lands, a new bubble spawns at the top and falls, and once that bubble lands the
 * baby can be grabbed again.
 */
package com.calvidor.hardlife;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.HashMap;

final class GameThread extends Thread {
	
	//Handler used to send messages to the UI Thread; sendState builds each Message and Bundle.
	private Handler handler;
	
	//References so we can access MainActivity and other objects on the UI Thread.
	public GameView gameView;
	public MainActivity activity;
	
	//Rect object used to hold touch location on baby.
	public static Rect touchArea;
	
	public ArrayList<Bubble> bubbles;
	public ArrayList<Explosion> explosions;
	public boolean exiting = false;
	
	//Game State and Tick variables.
	double elapsedMillis;
	double now;
	/**
	 * Game phase: 4 resets a round and moves on to 5 in the same frame, 5 is play, 7 and 8 show
	 * the win and loss screens for a number of frames, and 9 is paused. It starts at 0, which no
	 * branch of run() handles, and the background, water and foreground bitmaps are decoded only
	 * in the state 4 branch, so restart() is what first brings in the level.
	 */
	int state = 0;
	/**
	 * Input phase, used only in state 5: 1 waits for a press on the baby, 2 means it was pressed,
	 * 3 dragging, 4 released and falling, 5 landed while a new bubble falls. updateBubbles returns
	 * it to 1 once that bubble lands.
	 */
	int touchState = 0;
	int tick = 0;
	int spare = 0;
	
	//Best height reached.
	public float bestOffset = 0;
	/**
	 * In the same 800-unit scale as currentHeight; raised in spawnBubble and cleared only by the
	 * win countdown.
	 */
	public float bestHeight = 0;
	public int bounces = 0;
	int frames = 0;
	String label = "";
	/**
	 * Pixels the world has scrolled down. It is added to every world y (ruler, lines, foreground)
	 * when drawing and to the height formula, and it grows only after the water has risen a
	 * quarter screen.
	 */
	private int scrollOffset = 0;
	/**
	 * True on frames where the scroll check fired; drawBubbles and the baby draw step use it to
	 * shift sprites down one pixel.
	 */
	private boolean scrolling = false;
	//Used to calculate and display the users current height off the ground.
	private float currentHeight = 0;
	
	//Used to show the user the scale of their jump.
	private Paint rulerPaint = new Paint();
	private Paint heightPaint = new Paint();
	private Paint finishPaint = new Paint();
	/**
	 * One ruler segment, scaled to 100/800 of the screen height, so each drawn copy spans 100
	 * height units.
	 */
	private Bitmap ruleBitmap;
	//Touch and Game Variables
	public float touchX = 0, touchY = 0;
	/**
	 * Set by any hit or landing; the frame loop then bumps shakeOffset for four frames before
	 * clearing it.
	 */
	public boolean shaking = false;
	/**
	 * Pixel jitter from 0 to 3, applied to the background, baby, bubbles and foreground.
	 */
	public int shakeOffset = 0;
	/**
	 * Modulus for the wall-clock scroll check; smaller values scroll more often as the baby
	 * climbs.
	 */
	public int scrollInterval = 0;
	/**
	 * Filled by applySettings in its array order.
	 */
	public boolean soundEnabled = true;
	public boolean musicEnabled = true;
	public boolean vibrateEnabled = true;
	public boolean fourthFlag = true;
	/**
	 * Read only when init builds the Explosion, so later changes do not reach it.
	 */
	public int explosionCount = 15;
	public int explosionSize = 10;
	public String statusText = "";
	String hint = "";
	/**
	 * Cleared after the one-time asset load in run().
	 */
	private boolean needsInit = true;
	/**
	 * Set after each win or loss, so the next state 4 pass decodes the level bitmaps again.
	 */
	private boolean needsLevelAssets = true;
	/**
	 * Makes state 5 send STATE_GAMING once per round; the win and loss branches set it again.
	 */
	private boolean announceGaming = true;
	/**
	 * State 4 clears it so the next play frame starts and loops the new track; startGame and the
	 * win and loss branches set it.
	 */
	Boolean gaming = false;
	Boolean unusedFlag = false;
	/**
	 * A 25 ms target frame caps the loop near 40 frames a second.
	 */
	private int frameDelayMs = 25;
	/**
	 * run() checks this before its first frame, so startRunning must come before start() or the
	 * thread exits at once.
	 */
	private boolean running = false;
	private Context context;
	/**
	 * Its monitor guards the game state: run() holds it for the whole frame, and onTouch and
	 * restart take it too.
	 */
	private SurfaceHolder holder;
	
	//Used to pause and resume the thread.
	private Object pauseLock = new Object();
	/**
	 * Read and written only under pauseLock; while it is true, run() waits on that lock after
	 * posting a frame.
	 */
	private boolean paused;
	/**
	 * Frame counter for the win and loss screens; reset in state 4.
	 */
	public int timer = 0;
	public String stateName = "";
	public String stateMessage = "";
	
	public int frameIndex = 0;
	/**
	 * Every size and position is scaled from a 480 by 800 reference using these.
	 */
	static int screenWidth, screenHeight;
	
	/**
	 * Baby sprites for each mix of struck shoulders and head, all scaled to 60/480 of the screen
	 * width by 160/800 of its height.
	 */
	private Bitmap manBitmap, rightShoulderHeadBitmap, leftShoulderHeadBitmap, bothShouldersHeadBitmap, headBitmap;
	private Bitmap shoulderRightBitmap, shoulderLeftBitmap, bothShouldersBitmap;
	private Bitmap backgroundBitmap, foregroundBitmap, waterBitmap;
	/**
	 * Square, 60/480 of the screen width; spawnBubble sizes and places each bubble from it.
	 */
	public Bitmap ballBitmap;
	
	/**
	 * waterRise grows on each scroll tick. waterOffset is waterRise capped at maxWaterRise, a
	 * quarter of the screen height, and sets how far above the ground line the water is drawn.
	 */
	private int waterRise, waterOffset, maxWaterRise;
	
	public static Explosion explosion = new Explosion();
	public static Baby baby = new Baby();
	public static Baby babyBackup = new Baby();
	/**
	 * Scratch references reassigned by every bubble loop here; updateBubbles reads whatever
	 * currentBubble was last left on.
	 */
	public static Bubble currentBubble = new Bubble();
	public static Bubble otherBubble = new Bubble();
	
	/**
	 * Time of the previous timed frame. It starts at 0, so the first frame sees a huge gap and
	 * only yields.
	 */
	private double lastNanos;
	public static int startState = 1;
	
	/**
	 * Built in init only when sound is enabled at that moment.
	 */
	SoundPool soundPool;
	/**
	 * Maps the game's sound numbers to SoundPool ids: 1 and 2 are bubble landings, 3 a hit on the
	 * baby, 4 the baby landing, 5 a new best height and 6 a drop onto a bubble.
	 */
	private HashMap<Integer, Integer> soundIds;
	
	/**
	 * Replaced each round in state 4 and on the win or loss screen; released in stopThread.
	 */
	MediaPlayer musicPlayer;
	
	private Vibrator vibrator;
				
			/**
			 * Only stores references; assets and sounds wait for the first frame of run(), which
			 * needs the screen size. vibrateEnabled still holds its initial true here, so the
			 * vibrator service is always fetched, and applySettings later decides only whether it
			 * is used.
			 */
			public GameThread(SurfaceHolder surfaceHolder, Context ctx, Handler handler) {
				//Keep a reference to the holder so we can lock the canvas.
				holder = surfaceHolder;
				
				//Application Context so we can make calls down the line.
				context = ctx;
				
				//Initialize reference to the UI thread as null.
				activity = null;
				
				gameView = null;
				
				this.handler = handler;
				
				//Initialize vibrator only if the user desires it.
				if(vibrateEnabled)
					vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
			}			
			
			public final float getBestHeight() {
				return bestHeight;
			}
			
			/**
			 * Takes a height in the 800-unit scale; the next play frame draws the max-height line
			 * from it.
			 */
			public final void setBestHeight(float best) {
				bestHeight = best;
			}
			
			public final void setGameView(GameView gV){
				gameView = gV;
			}
			
			//Used to set a reference to the main Activity on the UI Thread so we can invoke its methods when neccessary.
			public final void setActivity(MainActivity a) {
				// The state 4 branch of run() calls activity.saveLevel, so this must be set before
				// the first restart.
				activity = a;
			}
			
			/**
			 * Expects at least four entries, in the order sound, music, vibrate, fourth flag. init
			 * reads soundEnabled once, when it decides whether to build the SoundPool.
			 */
			public final void applySettings(boolean[] s){
				this.soundEnabled = s[0];
				this.musicEnabled = s[1];
				this.vibrateEnabled = s[2];
				this.fourthFlag = s[3];
			}
			
			/**
			 * Static, so shared by all instances. It must be set before the first frame, because
			 * init scales every bitmap from these values.
			 */
			public static void setScreenSize(int width, int height)	{
				screenWidth = width;
				screenHeight = height;
			}
	
			
			/**
			 * Takes the holder monitor, so a touch waits until the current frame, including its
			 * sleep, is done. Only state 5 reacts, and every event is consumed by returning true.
			 */
			public final boolean onTouch(MotionEvent e) {
				synchronized(holder) {
					switch(state) {	
					case 5: 	
						
						//Record the latest touch position.
						touchX = e.getX();
						touchY = e.getY();
						// A press counts only while touchState is 1, that is, after the last
						// spawned bubble has landed.
						if(e.getAction() == MotionEvent.ACTION_DOWN && touchState == 1) {
							
							// Rebuilt from the baby's current bounds on each press, so it follows
							// the sprite after falls and scrolls.
							touchArea = new Rect((int)baby.x, (int)baby.y, (int)(baby.x + baby.width), (int)(baby.y + baby.height));
							
							//If the user just pressed intially down on the baby's bitmap, make the baby move with that users finger until touch is released.
							if(touchArea.contains((int)e.getX(), (int)e.getY()))
								touchState = 2;
						}
						
						
						else if(e.getAction() == MotionEvent.ACTION_MOVE) {
							//The user has determined to move the baby. Until touch is released the baby's coordinates will be set to the locations of the user's finger.
							if(touchState == 2)
								touchState = 3;
							
							//The user is currently holding the baby and moving it around the SurfaceView.
							if(touchState == 3)
								sendState("STATE", "STATE_GAMING");
						}
						else if(e.getAction() == MotionEvent.ACTION_UP && touchState == 3) {
							//Make sure user didn't drop the sprite on top of a bubble.
							if(!this.collidesWithBaby()) 
								touchState = 4;
							//The baby was dropped onto a bubble.
							else {
								// touchState stays 3, so the baby keeps following later move
								// events until it is released clear of every bubble.
								sendState("STATE", "COLLIDING");
								playSound(6);
							}
						}
						
						break;
					}
				}
				
				return true;
			}
			
			/**
			 * Inclusive on both ends. For 1 to 13, Math.random()*13 lies in [0,13); adding 1 and
			 * truncating gives 1 to 13.
			 */
			private static int randomInt(int min, int max)
			{
			    return (int) (min + (Math.random() * (max - min + 1)));
			}
			
			/**
			 * The ground line sits 100/800 of the screen above the bottom. Ten ruler copies stack
			 * above it, each 100 units tall and labelled 100 to 1000. With screenHeight 800 the
			 * ground is at y 700, and copy i is drawn at 700 - 100*i plus scrollOffset.
			 */
			private void drawRuler(Canvas c) {
				for(int i = 1; i < 11; i++) {
					c.drawBitmap(ruleBitmap, 0, this.scrollOffset + screenHeight - (screenHeight * 100 / 800) - (ruleBitmap.getHeight() * i), null);
					c.drawText(String.valueOf(i * 100), ruleBitmap.getWidth(), this.scrollOffset + screenHeight - (screenHeight * 100 / 800) - (ruleBitmap.getHeight() * i), rulerPaint);
				}
				// Drawn 1000 units above the ground, the height the win check in run() requires.
				c.drawLine(0, this.scrollOffset + screenHeight - (screenHeight * 100 / 800) - (screenHeight * 1000 / 800), screenWidth, this.scrollOffset + screenHeight - (screenHeight * 100 / 800) - (screenHeight * 1000 / 800), finishPaint);
				c.drawText("              Finish Line", 0, this.scrollOffset + screenHeight - (screenHeight * 100 / 800) - (screenHeight * 1000 / 800) - (screenHeight * 3 / 800), finishPaint);
			}
			
			/**
			 * Every caller uses the key "STATE". Each message gets its own bundle, since the game
			 * and UI threads both send.
			 */
			private void sendState(String key, String value)
			{
				// obtainMessage takes a Message from the shared pool, and the Bundle travels as
				// its data.
				Message message = handler.obtainMessage();
				Bundle bundle = new Bundle();
                bundle.putString(key, value);
                message.setData(bundle);
                handler.sendMessage(message);
			}
			
			/**
			 * Leaves currentBubble on the last bubble in the list, the newest one spawned, which
			 * updateBubbles checks first on the next frame.
			 */
			private void drawBubbles(Canvas c) {
				for(int x = 0; x < bubbles.size(); x++) {
					// The test below reduces to scrollOffset > 0; on scrolling frames each bubble
					// moves down one pixel to keep pace with the scrolled world.
					currentBubble = bubbles.get(x);
					//Check if the bubble needs to be moved up with the scroll offset because the screen has started to scroll.
					if(currentBubble.y + scrollOffset > currentBubble.y && scrolling)
						currentBubble.y++;
					currentBubble.draw(c, shakeOffset);
				}
			}
			
			/**
			 * Takes a sound number from soundIds, not a resource id. It plays the sound once at
			 * the music stream's volume as a fraction, so a stream volume of 7 out of 15 plays at
			 * about 0.47.
			 */
			private void playSound(int soundResId) {
				if(soundEnabled) {
					AudioManager mgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
					float streamV = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
					float streamMaxV = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					float volume = streamV / streamMaxV;
					soundPool.play(soundIds.get(soundResId), volume, volume, 1, 0, 1.0f);
				}
			}
			
			/**
			 * Stops rather than pauses the track; the win and loss screens call it on every frame.
			 */
			private void pauseMusic() {
				if(musicEnabled && musicPlayer != null) {
					if(musicPlayer.isPlaying())
						musicPlayer.stop();
				}
			}
			
			/**
			 * Resumes play from pause. It restarts the music if needed and sets gaming, so the
			 * play branch will not start the music again, then tells the UI.
			 */
			private void startGame() {
				if(musicEnabled && musicPlayer != null) {
	    			if(!musicPlayer.isPlaying()) {
	    				musicPlayer.start();
	    			}
				}
				gaming = true;
				state = 5;
				sendState("STATE","STATE_GAMING");
			}
			
			/**
			 * In state 9, run() draws only the background, ruler, water and foreground, and the
			 * game logic does not advance.
			 */
			private void pauseGame() {
				if(musicEnabled && musicPlayer != null) {
	    			if(musicPlayer.isPlaying()) {
	    				musicPlayer.pause();
	    			}
				}
				gaming = false;
				state = 9;
			}
			
			/**
			 * Runs while the baby falls. The first bubble touching its body or head turns the fall
			 * into a landing on that bubble, spawns the next bubble and stops the scan.
			 */
			private void checkBabyHits() {
				for(int y = 0; y < bubbles.size(); y++) {
					currentBubble = bubbles.get(y);
					if(baby.hitsBody(currentBubble.x, currentBubble.y, currentBubble.radius)) {
						touchState = 5;
						playSound(4);
						spawnBubble();
						return;
					}
					if(baby.hitsHead(currentBubble.x, currentBubble.y, currentBubble.radius)) {
						spawnBubble();
						touchState = 5;
						playSound(4);
						return;
					}
				}
			}
			
			/**
			 * True when any bubble overlaps any of the baby's four rects; onTouch uses it to
			 * refuse a drop onto a bubble.
			 */
			private boolean collidesWithBaby() {
				for(int y = 0; y < bubbles.size(); y++) {
					currentBubble = bubbles.get(y);
					if(currentBubble.hitsRect(baby.bodyRect)) {
						return true;
					}
					else if(currentBubble.hitsRect(baby.leftRect)) {
						return true;
					}
					else if(currentBubble.hitsRect(baby.rightRect)) {
						return true;
					}
					else if(currentBubble.hitsRect(baby.headRect)) {
						return true;
					}
				}
				return false;
			}
			
			/**
			 * Called whenever the baby lands, so the best height is compared against the height of
			 * that landing.
			 */
			private void spawnBubble() {
				if(currentHeight > bestHeight) {
					bestHeight = currentHeight;
					playSound(5);
				}
				int startX = 0;
				boolean collides = true;
				// Redraws x until it is not within half a ball width of baby.x. With screenWidth
				// 480, a 60 px ball and baby.x 210, x ranges over 0..420 but may not be 181..239.
				do {
					collides = false;
					startX = randomInt(0, screenWidth - ballBitmap.getWidth());
					if(startX > (baby.x - (ballBitmap.getWidth() / 2)) && startX < (baby.x + (ballBitmap.getWidth() / 2)))
						collides = true;
				} while(collides);
				
				// Starts just above the top edge, with a radius of half the ball height.
				bubbles.add(new Bubble(startX, 
							-ballBitmap.getHeight(), 
							ballBitmap.getHeight() / 2, 
							screenWidth, screenHeight, ballBitmap));
			}
			
			/**
			 * Moves falling bubbles by one frame and resolves their hits. The opening check reads
			 * currentBubble as the previous frame left it, normally the newest bubble. Once that
			 * bubble has landed, the baby is handed back to the player once, and after that no
			 * bubble moves until spawnBubble adds another.
			 */
			private void updateBubbles() {
					if(currentBubble.landed) {
						if(!currentBubble.bounced) {
							// touchState 1 lets the player grab the baby again; setting bounced
							// makes this hand-back happen only once per bubble.
							touchState = 1;
							baby.landed = false;
							currentBubble.bounced = true;
						}
					}
					else {
						//Move each bubble and check for a collision with the player.
						for(int y = 0; y < bubbles.size(); y++) {
							currentBubble = bubbles.get(y);
							// Landed bubbles stay fixed and are not tested again.
							if(!currentBubble.landed) {
								//See if the currently drawing bubble has collided with the baby's head.
								if(currentBubble.hitsRect(baby.headRect)) {
									// A bubble on the head loses the round: the state 8 branch
									// runs later in this same pass, and the chosen bitmap shows
									// which shoulders were already struck.
									currentBubble.landed = true;
									if(baby.leftHit && baby.rightHit)
										baby.setBitmap(bothShouldersHeadBitmap);
									if(baby.leftHit && !baby.rightHit)
										baby.setBitmap(rightShoulderHeadBitmap);
									if(!baby.leftHit && baby.rightHit)
										baby.setBitmap(leftShoulderHeadBitmap);
									if(!baby.leftHit && !baby.rightHit)
										baby.setBitmap(headBitmap);
									state = 8;
									if(vibrateEnabled)
										vibrator.vibrate(50);
									playSound(3);
									shaking = true;
									
								}
								// Each shoulder deflects at most one bubble: leftRect sets leftHit
								// and rightRect sets rightHit, and once a flag is set that side is
								// no longer tested.
								if(!baby.leftHit && currentBubble.hitsRect(baby.leftRect)) {
									currentBubble.bounceLeft();
									baby.leftHit = true;
									if(baby.rightHit)
										baby.setBitmap(bothShouldersBitmap);
									else
										baby.setBitmap(shoulderRightBitmap);
									shaking = true;
									if(vibrateEnabled)
										vibrator.vibrate(50);
									playSound(3);
								}
								if(!baby.rightHit && currentBubble.hitsRect(baby.rightRect)) {
									currentBubble.bounceRight();
									baby.rightHit = true;
									if(baby.leftHit)
										baby.setBitmap(bothShouldersBitmap);
									else
										baby.setBitmap(shoulderLeftBitmap);
									shaking = true;
									if(vibrateEnabled)
										vibrator.vibrate(50);
									playSound(3);
								}
								// Contact with another bubble lands this bubble where it is and
								// ends the whole update, so bubbles later in the list do not move
								// this frame.
								for(int z = 0; z < bubbles.size(); z++) {
									otherBubble = bubbles.get(z);
									if(!currentBubble.equals(otherBubble)) {
										if(currentBubble.hitsCircle(otherBubble.x, otherBubble.y, otherBubble.radius)) {
											currentBubble.landed = true;
											shaking = true;
											if(vibrateEnabled)
												vibrator.vibrate(50);
											// The parity of the clock picks one of the two landing
											// sounds.
											if(System.currentTimeMillis() % 2 == 0)
												playSound(1);
											else
												playSound(2);
											return;
										}
									}
								}
								// fall can set landed itself; that landing ends the update in the
								// same way as a bubble contact.
								currentBubble.fall(scrollOffset);
								if(currentBubble.landed) {
									shaking = true;
									if(vibrateEnabled)
										vibrator.vibrate(50);
									if(System.currentTimeMillis() % 2 == 0)
										playSound(1);
									else
										playSound(2);
									return;
								}
							}
						}
					}
			}
			
			/**
			 * Takes the holder monitor, so the reset cannot interleave with a frame. Keeping
			 * lastNanos just behind the clock lets the next timing check pass and measure from the
			 * restart.
			 */
			public final void restart() {
				synchronized(holder) {
					lastNanos = System.nanoTime() - 5000;
					state = 4;
				}
			}
			
			/**
			 * Must run on a thread other than this one: stopThread joins this thread, and a thread
			 * that joins itself never returns.
			 */
			public final void exit() {
				exiting = true;
				activity.saveLevel();
				stopThread();
				activity.finish();
			}
			
			/**
			 * Outside states 5 and 9 it changes nothing and returns false.
			 */
			public final boolean togglePause() {
				boolean switched = false;
				if(state == 5) {
					pauseGame();
					sendState("STATE", "STATE_PAUSED");
					switched = true;
				}
				else if(state == 9) {
					startGame();
					sendState("STATE", "STATE_GAMING");
					switched = true;
				}
				return switched;
			}
			 
			//Set boolean flag that disables SurfaceView drawing loop so thread goes into suspended mode.
			public final void pause() { 
				// Only a game in play moves to state 9. The loop finishes and posts its current
				// frame, then waits at the end of run().
				synchronized (pauseLock) { 
					if(state == 5)
						pauseGame();
					paused = true;
				} 
			} 
	 
			//Set boolean flag that enables SurfaceView drawing loop so thread becomes unsuspended.
			public final void resumeThread() { 
				// Also resumes a game the player paused with togglePause, because both kinds of
				// pause leave state 9.
				synchronized (pauseLock) { 
					paused = false; 
					pauseLock.notifyAll(); 
					if(state == 9)
						startGame();
				} 
			} 
			
			public final void startRunning() {
				running = true;
			}
			
			/**
			 * Repeats the whole sequence if join is interrupted. By then musicPlayer is already
			 * null, so a retry only sets the flag, wakes the loop and joins again. Must not run on
			 * this thread, which would then join itself.
			 */
			public final void stopThread() {
				boolean retry = true;
				while (retry) {
					try {
						//If MediaPlayer is not null stop it. Then release its object from memory and set the 
						//MediaPlayer object to null so it can be garbage collected on the next garbage collection cycle.
		    			if(musicEnabled) {
		    				if(musicPlayer != null) {
		    					musicPlayer.stop();
		    					musicPlayer.release();
		    					musicPlayer = null;
		    				}
		    			}
		    			//Set running flag to false so the run() method can break its infinite loop and we can stop this thread.
						running = false;
						// A loop paused with its surface must be woken to see that it stops.
						synchronized (pauseLock) {
							paused = false;
							pauseLock.notifyAll();
						}
						// Waits for run() to finish its current frame and leave the loop before
						// the sound pool is released.
						this.join();
						if(soundPool != null)
							soundPool.release();
						System.gc();
						retry = false;
					} catch (InterruptedException e) { }
				}
			}
			
			/**
			 * Any exception is printed and swallowed.
			 */
			public final void recycleManBitmap() {
				try {
		            if(manBitmap != null)
		            	manBitmap.recycle();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			/**
			 * Each pass locks the canvas, runs the game under the holder monitor, draws, posts the
			 * canvas, then waits if paused.
			 */
			@Override
			public final void run() {
				Canvas current;
				while (running) {
					current = null;
					try {
						// lockCanvas can return null when the surface is not ready; the finally
						// block posts only a canvas it actually got.
						current = holder.lockCanvas(null);
						synchronized(holder) {
							// One-time load, scaled from a 480 by 800 reference: on a 1080 by 1920
							// screen the baby is 60*1080/480 = 135 by 160*1920/800 = 384 pixels.
							if(needsInit) {
			    				try {
				    				touchX = 0;
			    					touchY = 0;
			    					
			    				} catch(Exception e) {
			    					e.printStackTrace();
			    				}
			    				
			    				//Create a Bitmap options object to help decode the resource.
			    				BitmapFactory.Options options = new BitmapFactory.Options();
			    				manBitmap = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.man), null, options);
			    				manBitmap = Bitmap.createScaledBitmap(manBitmap,60 * screenWidth / 480, 160 * screenHeight / 800, true);
			    				
			    				shoulderRightBitmap = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.manrshoulder), null, options);
			    				shoulderRightBitmap = Bitmap.createScaledBitmap(shoulderRightBitmap,60 * screenWidth / 480, 160 * screenHeight / 800, true);
			    				shoulderLeftBitmap = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.manlshoulder), null, options);
			    				shoulderLeftBitmap = Bitmap.createScaledBitmap(shoulderLeftBitmap,60 * screenWidth / 480, 160 * screenHeight / 800, true);
			    				bothShouldersBitmap = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.manrlshoulder), null, options);
			    				bothShouldersBitmap = Bitmap.createScaledBitmap(bothShouldersBitmap,60 * screenWidth / 480, 160 * screenHeight / 800, true);
			    				
			    				headBitmap = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.manhead), null, options);
			    				headBitmap = Bitmap.createScaledBitmap(headBitmap,60 * screenWidth / 480, 160 * screenHeight / 800, true);
			    				rightShoulderHeadBitmap = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.manrshoulderhead), null, options);
			    				rightShoulderHeadBitmap = Bitmap.createScaledBitmap(rightShoulderHeadBitmap,60 * screenWidth / 480, 160 * screenHeight / 800, true);
			    				leftShoulderHeadBitmap = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.manlshoulderhead), null, options);
			    				leftShoulderHeadBitmap = Bitmap.createScaledBitmap(leftShoulderHeadBitmap,60 * screenWidth / 480, 160 * screenHeight / 800, true);
			    				bothShouldersHeadBitmap = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.manrlshoulderhead), null, options);
			    				bothShouldersHeadBitmap = Bitmap.createScaledBitmap(bothShouldersHeadBitmap,60 * screenWidth / 480, 160 * screenHeight / 800, true);
			    				// The baby starts centred on the screen.
			    				baby = new Baby(screenWidth / 2 - (manBitmap.getWidth() / 2), screenHeight / 2 - (manBitmap.getHeight() / 2), 
			    						screenWidth, screenHeight, manBitmap);
			    				ruleBitmap = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.rule), null, options);
			    				ruleBitmap = Bitmap.createScaledBitmap(ruleBitmap, 20 * screenWidth / 480, 100 * screenHeight / 800, true);
			    				explosions = new ArrayList<>();
			    				bubbles = new ArrayList<>();
			    				
			    				explosion = new Explosion(explosionCount, Color.argb(255, 150, 0, 0), explosionSize, screenWidth, screenHeight);
			    				ballBitmap = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.ballimage), null, options);
			    				ballBitmap = Bitmap.createScaledBitmap(ballBitmap, 60 * screenWidth / 480, 60 * screenWidth / 480, true);
				        		// The water may rise a quarter of the screen before scrolling
				        		// begins.
				        		maxWaterRise = (screenHeight / 4);
				    			
			    				touchState = 1;
				    			heightPaint.setTextSize((25 * screenHeight / 800));
				    			heightPaint.setColor(Color.RED);
				    			finishPaint.setColor(Color.RED);
				    			
				    			// These sound numbers must match the ones passed to playSound.
				    			if(soundEnabled) {
					        		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
					        		soundIds = new HashMap<>();
					        		soundIds.put(1, soundPool.load(context, R.raw.rockone, 1));
					    			soundIds.put(2, soundPool.load(context, R.raw.rocktwo, 2));
					    			soundIds.put(3, soundPool.load(context, R.raw.blurp, 3));
					    			soundIds.put(4, soundPool.load(context, R.raw.landing, 4));
					    			soundIds.put(5, soundPool.load(context, R.raw.height, 5));
					    			soundIds.put(6, soundPool.load(context, R.raw.collision, 6));
				    			}
				    			
				    			needsInit = false;
							}
							
			    			// Round reset. It sets state 5, so the play block below runs in this
			    			// same pass.
			    			if(state == 4) {
			    				if(needsLevelAssets) {
                        			backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.level1);
	                        		foregroundBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.level1fore);
	                        		backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, screenWidth, screenHeight, true);
	                        		foregroundBitmap = Bitmap.createScaledBitmap(foregroundBitmap, screenWidth, screenHeight, true);
	                        		waterBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.water);
	                        		waterBitmap = Bitmap.createScaledBitmap(waterBitmap, screenWidth, screenHeight, true);
	                        		needsLevelAssets = false;
	                       		}
				    			state = 5;
                    			//Start the game's background music.
	                    		if(musicEnabled) {
	                    			MediaPlayer previous = musicPlayer;
	                    			// Each of the 13 tracks is equally likely.
	                    			switch(randomInt(1, 13)) {
	                    			case 1:
	                    				try {
	    		                    		musicPlayer = MediaPlayer.create(context, R.raw.two);
	    		                    	} catch(Exception e) {
	    		                    		e.printStackTrace();
	    		                    	}
	                    				break;
	                    			case 2:
	                    				try {
	    		                    		musicPlayer = MediaPlayer.create(context, R.raw.three);
	    		                    	} catch(Exception e) {
	    		                    		e.printStackTrace();
	    		                    	}
	                    				break;
	                    			case 3:
	                    				try {
	    		                    		musicPlayer = MediaPlayer.create(context, R.raw.five);
	    		                    	} catch(Exception e) {
	    		                    		e.printStackTrace();
	    		                    	}
	                    				break;
	                    			case 4:
	                    				try {
	    		                    		musicPlayer = MediaPlayer.create(context, R.raw.seven);
	    		                    	} catch(Exception e) {
	    		                    		e.printStackTrace();
	    		                    	}
	                    				break;
	                    			case 5:
	                    				try {
	    		                    		musicPlayer = MediaPlayer.create(context, R.raw.eight);
	    		                    	} catch(Exception e) {
	    		                    		e.printStackTrace();
	    		                    	}
	                    				break;
	                    			case 6:
	                    				try {
	    		                    		musicPlayer = MediaPlayer.create(context, R.raw.nine);
	    		                    	} catch(Exception e) {
	    		                    		e.printStackTrace();
	    		                    	}
	                    				break;
	                    			case 7:
	                    				try {
	    		                    		musicPlayer = MediaPlayer.create(context, R.raw.ten);
	    		                    	} catch(Exception e) {
	    		                    		e.printStackTrace();
	    		                    	}
	                    				break;
	                    			case 8:
	                    				try {
	    		                    		musicPlayer = MediaPlayer.create(context, R.raw.twelve);
	    		                    	} catch(Exception e) {
	    		                    		e.printStackTrace();
	    		                    	}
	                    				break;
	                    			case 9:
	                    				try {
	    		                    		musicPlayer = MediaPlayer.create(context, R.raw.fifteen);
	    		                    	} catch(Exception e) {
	    		                    		e.printStackTrace();
	    		                    	}
	                    				break;
	                    			case 10:
	                    				try {
	    		                    		musicPlayer = MediaPlayer.create(context, R.raw.sixteen);
	    		                    	} catch(Exception e) {
	    		                    		e.printStackTrace();
	    		                    	}
	                    				break;
	                    			case 11:
	                    				try {
	    		                    		musicPlayer = MediaPlayer.create(context, R.raw.eighteen);
	    		                    	} catch(Exception e) {
	    		                    		e.printStackTrace();
	    		                    	}
	                    				break;
	                    			case 12:
	                    				try {
	    		                    		musicPlayer = MediaPlayer.create(context, R.raw.nineteen);
	    		                    	} catch(Exception e) {
	    		                    		e.printStackTrace();
	    		                    	}
	                    				break;
	                    			case 13:
	                    				try {
	    		                    		musicPlayer = MediaPlayer.create(context, R.raw.twenty);
	    		                    	} catch(Exception e) {
	    		                    		e.printStackTrace();
	    		                    	}
	                    				break;	                    				
	                    			}
	                    			// The old player is released only after the new one has been
	                    			// created.
	                    			if(previous != null)
	                    				previous.release();
	                    			musicPlayer.setVolume(0.29f, 0.29f);
		                    	}
                    			// With gaming false, the play block starts the new track and sets
                    			// it to loop.
                    			gaming = false;
			    				bubbles.clear();
			    				scrollOffset = 0;
			    				waterOffset = 0;
			    				waterRise = 0;
			    				touchX = 0;
			    				touchY = 0;
			    				timer = 0;
			    				touchState = 1;
			    				baby.setBitmap(manBitmap);
			    				baby.landed = false;
			    				baby.leftHit = false;
			    				baby.rightHit = false;
			    				baby.setPosition(screenWidth / 2 - (manBitmap.getWidth() / 2), screenHeight / 2 - (manBitmap.getHeight() / 2));
			    				// The level is saved at the start of each round.
			    				activity.saveLevel();
                    		}
			    			
			    			// Play frame. Music for a new round starts here; after a pause,
			    			// startGame has already set gaming.
			    			if(state == 5) {
			    				if(!gaming) {
			    					if(musicEnabled && musicPlayer != null) {
			    						musicPlayer.start();
			    						musicPlayer.setLooping(true);
			    					}
			    					gaming = true;
			    				}
			    				if(announceGaming) {
			    					sendState("STATE","STATE_GAMING");
			    					announceGaming = false;
			    				}
			    				
			    				
			    				try {
			    					now = System.nanoTime();
			    					
			    					// If lastNanos is ahead of now, the whole update is skipped
			    					// for this frame and lastNanos stays as it is.
			    					if(!(lastNanos > now)) {
			    						//Calculate deltas between last frame and now.
					    				elapsedMillis = now - lastNanos;
					    				
					    				//Convert current Nanos to milliseconds.
				    					elapsedMillis = elapsedMillis / Math.pow(10, 6);
				    					//Sleep for the rest of the frame if the frame took less than the frame delay.
					    				if(elapsedMillis < frameDelayMs) {
			    							// The sleep keeps the holder monitor, so onTouch waits
			    							// it out. If 10 ms have passed since the last frame,
			    							// it sleeps 15 ms.
			    							synchronized(this){
			    								Thread.sleep((long)(frameDelayMs - elapsedMillis));
			    							}
					    				}
					    				else {
			                            	Thread.yield();
					    				}
				    					
			    						switch(state)
			    						{
			    						// Loss by water: the water's top edge is the ground line
			    						// raised by waterOffset, and a baby at or below it loses
			    						// unless it is being dragged.
			    						case 5:
			    							//The player loses when the water reaches the baby.
			    							if(screenHeight - (screenHeight * 100 / 800) - waterOffset <= baby.y && touchState != 3)
			    								state = 8;
			    							
			    							// The clock check below matches on multiples of 25 ms
			    							// below 250 units, 20 up to 500 and 15 above, so
			    							// higher climbs scroll more often.
			    							if(currentHeight < 250)
			    								scrollInterval = 25;
			    							else if(currentHeight >= 250 && currentHeight < 500)
			    								scrollInterval = 20;
			    							else
			    								scrollInterval = 15;
			    							
			    							//Check if we should scroll the whole screen so try to keep the baby within view.
			    							if(System.currentTimeMillis() % scrollInterval == 0) {
		    									scrolling = true;
		    									// The water rises first. Only once waterRise passes
		    									// maxWaterRise (a quarter of the screen) does the
		    									// view scroll instead. A step is at least one pixel,
		    									// also on screens shorter than 800 px.
		    									int step = Math.max(1, screenHeight * 1 / 800);
		    									waterRise += step;
		    									if(waterRise > maxWaterRise)
		    										scrollOffset += step;
			    							}
			    							else
			    								scrolling = false;
			    							
			    							// Height in the 800-unit scale: pixels from the ground
			    							// line up to baby.y, plus scrollOffset, then scaled.
			    							// With screenHeight 1600, scrollOffset 0 and baby.y
			    							// 1000, that is 1400 - 1000 = 400 pixels, times
			    							// 800/1600, giving 200.
			    							currentHeight = scrollOffset + screenHeight - (screenHeight * 100 / 800) - baby.y;
			    							currentHeight = currentHeight * 800.0f / screenHeight;
			    							
			    							//The player wins once the baby has landed above the finish line.
			    							if(touchState == 5 && currentHeight > 1000) {
			    								state = 7;
			    							}
			    									
			    							// Runs on every play frame, also while the baby is
			    							// dragged or falling.
			    							updateBubbles();
			    							
			    							if(touchState == 3) {
    											// Centres the baby on the finger.
    											baby.setPosition(touchX - (baby.width / 2.0f), touchY - (baby.height / 2.0f));
			    							} else if(touchState == 4) {
		    									// A fall ends on a bubble through checkBabyHits or
		    									// wherever fall sets landed; both paths set
		    									// touchState 5 and spawn the next bubble.
		    									baby.fall(scrollOffset);
		    									checkBabyHits();
		    									if(baby.landed) {
		    										touchState = 5;
		    										playSound(4);
		    										spawnBubble();
		    									}
			    							}
			    							break;
			    						}
			    						// Stamped only after a timed frame, so the next sleep is
			    						// measured from this update.
			    						lastNanos = now;
			    					}
			    				} catch (Exception e) {
				    				e.printStackTrace();
				    			}
			    			}
			    			
			    			// Win screen: sends STATE_WINNING every frame. After the 252nd frame
			    			// (timer's old value 251 passes 250) it clears bestHeight and starts a
			    			// new round with fresh level assets.
			    			if(state == 7) {
    							if(!gaming) {
    								if(musicEnabled && musicPlayer != null) {
    									musicPlayer.stop();
    									musicPlayer = MediaPlayer.create(context, R.raw.defaite);
    									musicPlayer.start();		
    								}
    							}
                        		sendState("STATE","STATE_WINNING");
                    			gaming = true;
                    			announceGaming = true;
                    			pauseMusic();
                    			if(timer++ > 250) {
                    				bestHeight = 0;
                    				timer = 0;
	    							state = 4;
	    							needsLevelAssets = true;
                    			}
			    			}
			    			// Loss screen: like the win screen but shorter, ending after the 177th
			    			// frame; it saves the level and keeps bestHeight.
			    			if(state == 8) {
    							if(!gaming) {
    								if(musicEnabled && musicPlayer != null) {
    									musicPlayer.stop();
    									musicPlayer = MediaPlayer.create(context, R.raw.defaite);
    									musicPlayer.start();		
    								}
    							}
                        		sendState("STATE","STATE_LOOSING");
                    			gaming = true;
                    			announceGaming = true;
                    			pauseMusic();
                    			if(timer++ > 175) {
                    				timer = 0;
	    							state = 4;
	    							activity.saveLevel();
	    							needsLevelAssets = true;
                    			}
			    			}
						
							// A shake lasts four frames: shakeOffset runs 1, 2, 3, then 4 resets
							// it to 0.
							if(shaking) {
								shakeOffset++;
								if(shakeOffset > 3) {
									shakeOffset = 0;	
									shaking = false;
								}
							}
						
							
							// The parity of the clock flips the sign of the background offset, so
							// it jitters around its rest position.
							if(System.currentTimeMillis() % 2 == 0)
								current.drawBitmap(backgroundBitmap, shakeOffset, shakeOffset, null);
							else
								current.drawBitmap(backgroundBitmap, -shakeOffset, -shakeOffset, null);
		            	
			            	current.save();
			            	
			            	// Play and loss frames draw the ruler, max-height line, baby, bubbles
			            	// and height box; the win screen draws only the scenery and water.
			            	if(state == 5 || state == 8) {
		            			drawRuler(current);
		            			current.drawLine(0, this.scrollOffset + screenHeight - (screenHeight * 100 / 800) - (bestHeight * screenHeight / 800.0f), screenWidth, this.scrollOffset + screenHeight - (screenHeight * 100 / 800) - (bestHeight * screenHeight / 800.0f), finishPaint);
		            			current.drawText("              Max Height", 0, this.scrollOffset + screenHeight - (screenHeight * 100 / 800) - (bestHeight * screenHeight / 800.0f) - (screenHeight * 3 / 800), finishPaint);
		            			// As in drawBubbles, the test reduces to scrollOffset > 0, moving
		            			// the baby down one pixel on each scrolling frame.
		            			if(baby.y + scrollOffset > baby.y && scrolling) {
									baby.y++;
								}
			            		baby.draw(current, shakeOffset);	
			            		drawBubbles(current);
			            		// Height readout box at the top right, an eighth of the screen
			            		// wide.
			            		current.drawRect(screenWidth - (screenWidth / 8), screenHeight / 7 - (22 * screenHeight / 800), screenWidth, screenHeight / 7 + (3 * screenHeight / 800), rulerPaint);
			            		current.drawText(currentHeight + "", screenWidth - (screenWidth / 8), screenHeight / 7, heightPaint);
			            	}
			            	if(state == 9) {
		            			drawRuler(current);
		            		}
			            	// waterOffset follows waterRise up to maxWaterRise and then holds; it
			            	// is recomputed every frame, even while paused.
			            	if(waterRise < maxWaterRise)
			            		waterOffset = waterRise;
			            	else
			            		waterOffset = maxWaterRise;
			            	current.drawBitmap(waterBitmap, 0, screenHeight - (screenHeight * 100 / 800) - waterOffset, null);
							// The foreground moves down with scrollOffset, so it slides away as
							// the view climbs.
							current.drawBitmap(foregroundBitmap, 0, shakeOffset + scrollOffset, null);
					            	
					        current.restore();
						}
					} finally {
						if (current != null) {
							holder.unlockCanvasAndPost(current);
						}
					}
					//Block while the thread is paused.
					synchronized (pauseLock) {
			            // Waits after posting, so the last frame stays on screen while paused;
			            // stopThread clears paused so this wait can end and the loop can exit.
			            while (paused) {
			                try {
			                    pauseLock.wait();
			                } catch (InterruptedException e) {}
			            }
			        }
				}
	}
	
}
