/*
 * Swaps the window among splash, menu, settings and game layouts with setContentView, taking the
 * GameThread held in game from the game layout's GameView. Each button passed to styleButton sends
 * clicks to onClick, which plays the click sound and dispatches on the view id. The four settings
 * are booleans in the GameSettings preferences, read into settingFlags before use; the best height
 * is the float level in MyPrefsFile. Menu music is a MediaPlayer owned here and released when a
 * game starts, on exit and on Back from the menu. game is set when a game starts and cleared only
 * by the menu button.
 */
package com.calvidor.hardlife;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;

public class MainActivity extends Activity implements View.OnClickListener
{
        /**
         * Loaded once in onCreate; styleButton and the level text read it, so no button can be
         * styled before onCreate has run.
         */
        public static Typeface font;
        /**
         * Pixel size from DisplayMetrics in onCreate; styleButton derives button width and text
         * size from screenWidth.
         */
        public int screenWidth;
        public int screenHeight;

        private Button startButton;
        private Button settingsButton;
        private Button exitButton;
        private Button resumeButton;
        private Button menuButton;

        private Button soundButton;
        private Button musicButton;
        private Button vibrateButton;
        private Button creditsButton;
        private Button backButton;
        private TextView levelText;
        private SoundPool soundPool;
        /**
         * Key 1 maps to the SoundPool sample id of the click sound that onClick plays.
         */
        private HashMap<Integer, Integer> sounds;
        /**
         * Menu music; null when music is off at launch, after exit or Back from the menu, and
         * after a game starts.
         */
        private MediaPlayer musicPlayer;
        private AdView topAd;
        private AdView bottomAd;

        private GameThread game;
        private GameView gameView;

        public int speedLevel = 1;
        public int effectVolume = 1;

        /**
         * Only onRestart reads it in this class, restarting menu music when it is 3.
         */
        public int state = 0;
        /**
         * Indexes 0 to 3 hold sound, music, vibrate and details, as loaded by loadSettings.
         */
        private boolean[] settingFlags = new boolean[4];

        /**
         * Also installs TouchHighlighter and this activity as listeners, which is how every styled
         * button reaches onClick.
         */
        private void styleButton(Button button) {
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                button.setWidth((int)(screenWidth/1.5));
                button.setTextColor(Color.WHITE);
                button.setTypeface(font);
                // Overrides the 20 sp set above, since setTextSize(float) uses sp: a 480 px wide
                // screen gets 24 sp text on a 320 px wide button.
                button.setTextSize(screenWidth / 20);
                button.setOnTouchListener(new TouchHighlighter());
                button.setOnClickListener(this);
        }

        private void startMusic(Boolean restart) {
                // Reloading first means a flag toggled and committed just before takes effect;
                // with music off or no player this does nothing.
                loadSettings();
                if (settingFlags[1] && musicPlayer != null) {
                        musicPlayer.setLooping(restart);
                        musicPlayer.start();
                }
        }

        private void updateSettingLabels() {
                soundButton.setText(settingFlags[0] ? "Sound on" : "Sound off");
                musicButton.setText(settingFlags[1] ? "Music on" : "Music off");
                vibrateButton.setText(settingFlags[2] ? "Vibra on" : "Vibra off");
                // The label reads Credits whatever the details flag says.
                creditsButton.setText((settingFlags[3] ? "Credits" : "Credits") );
        }

        /**
         * Missing keys default to true, so a fresh install starts with everything on.
         */
        private void loadSettings() {
                SharedPreferences pre = getSharedPreferences("GameSettings", Context.MODE_PRIVATE);
                settingFlags[0] = pre.getBoolean("sound", true);
                settingFlags[1] = pre.getBoolean("music", true);
                settingFlags[2] = pre.getBoolean("vibrate", true);
                settingFlags[3] = pre.getBoolean("details", true);
        }

        final void showMenu() {
                this.setContentView(R.layout.menu);

                // chargement publicite
                this.topAd = this.findViewById(R.id.adView);
                this.bottomAd = this.findViewById(R.id.adViewBis);
                AdRequest adRequest = new AdRequest.Builder().build();
                this.topAd.loadAd(adRequest);
                this.bottomAd.loadAd(adRequest);

                View menuLayout = this.findViewById(R.id.menulayout);
                // One enter_left animation instance is shared by all three buttons, so they slide
                // in together.
                menuLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade));

                Animation enter = AnimationUtils.loadAnimation(this.getBaseContext(), R.anim.enter_left);
                startButton = this.findViewById(R.id.buttonStartAdult);
                this.styleButton(startButton);
                startButton.startAnimation(enter);
                settingsButton = this.findViewById(R.id.buttonsettings);
                this.styleButton(settingsButton);
                settingsButton.startAnimation(enter);
                exitButton = this.findViewById(R.id.buttonexit);
                this.styleButton(exitButton);
                exitButton.startAnimation(enter);
        }

        private void loadSounds() {
                // Each call replaces soundPool and sounds with new objects. The old pool is not
                // released here, so callers that need it freed must release it first, as
                // onBackPressed does.
                soundPool = new SoundPool(15, AudioManager.STREAM_MUSIC, 100);
                sounds = new HashMap<>();
                sounds.put(1, soundPool.load(this.getBaseContext(), R.raw.finger, 1));
        }

        /**
         * Needs a running game, since the value comes from game; commit writes synchronously
         * before returning.
         */
        public final void saveLevel() {
                SharedPreferences prefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat("level", game.getBestHeight());

                editor.commit();
        }

        public void onBackPressed() {
                // While a game exists, Back only toggles pause and renews the click sound's pool. It
                // releases all audio and finishes the activity only from the menu.
                if (this.game != null) {
                        this.game.togglePause();
                        soundPool.release();
                        this.loadSounds();
                }
                if (this.game == null) {
                        soundPool.release();
                        if (this.musicPlayer != null) {
                                this.musicPlayer.stop();
                                this.musicPlayer.release();
                                this.musicPlayer = null;
                        }

                        // Math.random() is in [0, 1), so this yields 1 through 6, choosing one of
                        // six toasts with equal odds.
                        switch ((int)(1 + Math.random() * 6)) {
                        default:
                                break;
                        case 1:
                                Toast.makeText(this, "We are an indie company, download our games...", Toast.LENGTH_LONG).show();
                                break;
                        case 2:
                                Toast.makeText(this, "Enjoy the Bubbles...", Toast.LENGTH_LONG).show();
                                break;
                        case 3:
                                Toast.makeText(this, "Goodbye...", Toast.LENGTH_LONG).show();
                                break;
                        case 4:
                                Toast.makeText(this, "See you soon ?", Toast.LENGTH_LONG).show();
                                break;
                        case 5:
                                Toast.makeText(this, "Enjoy +500 levels...", Toast.LENGTH_LONG).show();
                                break;
                        case 6:
                                Toast.makeText(this, "Have you tried our game Zombies Inside ???.", Toast.LENGTH_LONG).show();
                                break;
                        }

                        finish();
                }
        }

        public void onClick(View v) {
                // The editor is created on every click, but only the setting toggles and back
                // commit through it.
                SharedPreferences pre = this.getSharedPreferences("GameSettings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pre.edit();

                // settingFlags holds the value from the last load, so toggling sound plays this
                // click under the old setting.
                if (settingFlags[0]) {
                        AudioManager audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
                        float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        // The volume is a third of the music stream's current fraction: a volume
                        // of 9 out of 15 gives 0.6 / 3 = 0.2 on each channel.
                        float volume = actualVolume / maxVolume / 3;

                        soundPool.play(sounds.get(1), volume, volume, 1, 0, 1.0F);
                }

                switch (v.getId()) {
                case R.id.buttonresume:
                        if (this.game != null)
                                this.game.togglePause();
                        // The resume button exists only in the game layout, where gameView has
                        // been assigned.
                        this.gameView.requestLayout();
                        break;
                case R.id.buttonmenu:
                        if (this.game != null) {
                                this.game.exiting = true;
                                this.game.stopThread();
                                this.game.recycleManBitmap();
                                // Clearing game makes Back from the menu release audio and finish
                                // instead of toggling pause, and makes the Menu key do nothing.
                                this.game = null;
                        }

                        loadSettings();
                        loadSounds();
                        // A new menu player is created even with music off, but it is started only
                        // when the flag is set.
                        musicPlayer = MediaPlayer.create(this.getBaseContext(), R.raw.menu);
                        if (settingFlags[1]) {
                                this.startMusic(true);
                        }
                        this.setContentView(R.layout.menu);
                        this.showMenu();
                        this.gameView.requestLayout();
                        break;
                case R.id.buttonexit:
                        // Audio is released before finish; the engine is told to exit only if a
                        // game is running.
                        soundPool.release();
                        if (this.musicPlayer != null) {
                                this.musicPlayer.stop();
                                this.musicPlayer.release();
                                this.musicPlayer = null;
                        }

                        if (this.game != null) {
                                this.game.exit();
                        }
                        finish();
                        break;
                case R.id.buttonStartAdult:
                        this.setContentView(R.layout.main);
                        // Menu music is stopped and released because the game layout replaces the
                        // menu; the engine has its own musicPlayer.
                        if (this.musicPlayer != null) {
                                this.musicPlayer.stop();
                                this.musicPlayer.release();
                                this.musicPlayer = null;
                        }

                        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
                        // The engine's size comes from Display.getWidth/getHeight, while
                        // screenWidth and screenHeight come from DisplayMetrics.
                        int width = windowManager.getDefaultDisplay().getWidth();
                        int height = windowManager.getDefaultDisplay().getHeight();

                        resumeButton = this.findViewById(R.id.buttonresume);
                        this.styleButton(this.resumeButton);
                        // Pause controls start hidden; StateHandler shows them through
                        // GameView.showButtons when the engine reports a pause.
                        this.resumeButton.setVisibility(View.INVISIBLE);
                        menuButton = this.findViewById(R.id.buttonmenu);
                        this.styleButton(this.menuButton);
                        this.menuButton.setVisibility(View.INVISIBLE);
                        exitButton = this.findViewById(R.id.buttonexit);
                        this.styleButton(this.exitButton);
                        this.exitButton.setVisibility(View.INVISIBLE);
                        this.gameView = this.findViewById(R.id.game);

                        // chargement de la publicite
                        this.topAd = this.findViewById(R.id.adView);
                        this.bottomAd = this.findViewById(R.id.adViewBis);
                        AdRequest adRequest = new AdRequest.Builder().build();
                        this.topAd.loadAd(adRequest);
                        this.bottomAd.loadAd(adRequest);

                        this.levelText = this.findViewById(R.id.textlevel);
                        this.levelText.setTypeface(font);
                        this.levelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                        this.levelText.setVisibility(View.INVISIBLE);

                        // The engine belongs to the GameView just inflated. Its thread is started
                        // later by GameView.surfaceCreated, so these setters configure it before
                        // it runs.
                        this.game = this.gameView.getEngine();
                        this.game.setActivity(this);

                        this.loadSettings();
                        this.game.applySettings(settingFlags);

                        SharedPreferences pref = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                        // The best height defaults to 0 when nothing has been saved yet.
                        this.game.setBestHeight(pref.getFloat("level", 0.0F));
                        this.game.setScreenSize(width, height);
                        this.game.setGameView(this.gameView);

                        this.gameView.setActivity(this);
                        // GameView gets the same button and text objects, so StateHandler can show
                        // and hide them.
                        this.gameView.resumeButton = this.resumeButton;
                        this.gameView.menuButton = this.menuButton;
                        this.gameView.exitButton = this.exitButton;
                        this.gameView.statusText = this.levelText;
                        this.gameView.screenHeight = this.screenHeight;
                        break;
                case R.id.buttonsettings:
                        this.setContentView(R.layout.settings);
                        // chargement de la publicite
                        this.topAd = this.findViewById(R.id.adView);
                        AdRequest adRequest2 = new AdRequest.Builder().build();
                        this.topAd.loadAd(adRequest2);
                        Animation enter = AnimationUtils.loadAnimation(this.getBaseContext(), R.anim.enter_left);

                        soundButton = this.findViewById(R.id.buttonsound);
                        this.styleButton(soundButton);
                        soundButton.startAnimation(enter);
                        musicButton = this.findViewById(R.id.buttonmusic);
                        this.styleButton(musicButton);
                        musicButton.startAnimation(enter);
                        vibrateButton = this.findViewById(R.id.buttonvibrate);
                        this.styleButton(vibrateButton);
                        vibrateButton.startAnimation(enter);
                        creditsButton = this.findViewById(R.id.buttongraphics);
                        this.styleButton(creditsButton);
                        creditsButton.startAnimation(enter);

                        backButton = this.findViewById(R.id.buttonback);
                        // Back is styled by hand without styleButton's width and text size, so it
                        // keeps its layout size.
                        this.backButton.setTextColor(Color.WHITE);
                        this.backButton.setTypeface(font);
                        this.backButton.setOnTouchListener(new TouchHighlighter());
                        this.backButton.setOnClickListener(this);
                        this.backButton.startAnimation(enter);

                        this.loadSettings();
                        this.updateSettingLabels();
                        break;
                case R.id.buttonsound:
                        // Writes the negation of the cached flag, then reloads, so settingFlags
                        // and the label match what was just committed.
                        editor.putBoolean("sound", !settingFlags[0]);
                        editor.commit();

                        loadSettings();
                        this.updateSettingLabels();
                        break;
                case R.id.buttonmusic:
                        editor.putBoolean("music", !settingFlags[1]);
                        editor.commit();

                        loadSettings();
                        this.updateSettingLabels();

                        // Turning music off stops the player but keeps it; turning it on releases
                        // any old player and starts a fresh looping one.
                        if (!(settingFlags[1]) && musicPlayer != null) {
                                musicPlayer.stop();
                        }

                        if (settingFlags[1]) {
                                if (musicPlayer != null)
                                        musicPlayer.release();
                                musicPlayer = MediaPlayer.create(this.getBaseContext(), R.raw.menu);
                                this.startMusic(true);
                        }
                        break;
                case R.id.buttongraphics:
                        AlertDialog.Builder creditsAlert = new AlertDialog.Builder(this);
                        creditsAlert.setMessage("Credits: Greyfield Studio (From TOULOUSE FR). \n This is a beta version, hope you enjoy it. We expect your feedback.");
                        // setNegativeButton dismisses the dialog after CloseListener.onClick runs.
                        creditsAlert.setNegativeButton("Close", new CloseListener(this));
                        creditsAlert.show();
                        break;
                case R.id.buttonvibrate:
                        editor.putBoolean("vibrate", !settingFlags[2]);
                        editor.commit();

                        loadSettings();
                        this.updateSettingLabels();
                        break;
                case R.id.buttonback:
                        this.setContentView(R.layout.menu);
                        this.showMenu();
                        // Committing an unchanged editor writes nothing new.
                        editor.commit();

                        loadSettings();
                        this.updateSettingLabels();
                        break;
                default: break;
                }
        }

        public void onCreate(Bundle savedInstanceState)
        {
                super.onCreate(savedInstanceState);

                // Window features must be requested before any content is set, so this call comes
                // before setContentView.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

                DisplayMetrics metrics = new DisplayMetrics();
                ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

                Log.e("Baby Boom", "Metric: density " + metrics.density);
                Log.e("Baby Boom", "Metric: densityDpi " + metrics.densityDpi);
                Log.e("Baby Boom", "Metric: scaledDensity " + metrics.scaledDensity);
                Log.e("Baby Boom", "Metric: heightPixels " + metrics.heightPixels);
                this.screenHeight = metrics.heightPixels;

                Log.e("Baby Boom", "Metric: widthPixels " + metrics.widthPixels);
                this.screenWidth = metrics.widthPixels;

                Log.e("Baby Boom", "Metric: density " + metrics.xdpi);
                Log.e("Baby Boom", "Metric: density " + metrics.ydpi);

                // The pool is created before any layout, so onClick finds soundPool set from the
                // first click.
                loadSounds();
                setContentView(R.layout.splash);

                font = Typeface.createFromAsset(getAssets(), "data/fonts/police.ttf");

                this.loadSettings();
                if (settingFlags[1]) {
                        // Menu music plays, looping, from the splash screen onward, but only if it
                        // is enabled.
                        musicPlayer = MediaPlayer.create(this.getBaseContext(), R.raw.menu);
                        this.startMusic(true);
                }

                Animation animation = AnimationUtils.loadAnimation(this.getBaseContext(), R.anim.fade);
                // SplashListener decides what follows the splash fade.
                animation.setAnimationListener(new SplashListener(this));
                findViewById(R.id.splashlayout).startAnimation(animation);
        }

        public boolean onKeyDown(int keyCode, KeyEvent event) {
                boolean ret = true;
                // The Menu key is consumed even without a game, and toggles pause only when a game
                // is running.
                if (keyCode == KeyEvent.KEYCODE_MENU) {
                        if (this.game != null)
                                this.game.togglePause();
                } else {
                        ret = super.onKeyDown(keyCode, event);
                }
                return ret;
        }

        public void onRestart() {
                if ((this.state == 3) && (musicPlayer != null) ) {
                        // startMusic reloads settings, so music resumes only if it is still
                        // enabled.
                        this.startMusic(true);
                }
                this.onStart();
        }

        /**
         * Runs when the user leaves for another task, e.g. by pressing Home. Without a game it
         * calls onStop itself, and in both cases the menu player is paused if it exists.
         */
        protected void onUserLeaveHint() {
                if (this.game == null) {
                        this.onStop();
                } else {
                        if (game.musicPlayer != null) {
                                game.musicPlayer.pause();
                        }
                }
                if (musicPlayer != null) {
                        musicPlayer.pause();
                }
        }
}
