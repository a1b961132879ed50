/*
 * Runs a MIDP full-screen canvas that drives a game's shell. A worker thread started by start2
 * loops at most about fifteen frames a second: it folds buffered key events into per-frame bit
 * masks, advances a numbered state machine and repaints. States below 1000 are the built-in flow:
 * loading, language choice, splash images, the sound menu, about, and the buy and exit screens.
 * States from 1000 up go to the GameSettings object given to setScreen, which also paints
 * backgrounds, menus and text. init must run before start2, and localized strings come from fixed
 * tables plus a language file read when the language state is left; settings and game data persist
 * in record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The single instance is reached through the static instance field, which init sets and destroy
 * clears; paint and run return at once while it is null.
 */
public final class HelpCanvas extends GameCanvas implements Runnable {

	/**
	 * Compile-time switch; while false, every debug print guarded by it is dropped.
	 */
	private static final boolean ALLOW_DEBUG = false;

	/**
	 * Key bit masks used in pressedKeys, heldKeys and the key buffers. Digit keys use bit n for
	 * digit n, so NUM_UP is the bit of key 2, NUM_LEFT of key 4, NUM_FIRE of key 5, NUM_RIGHT of
	 * key 6 and NUM_DOWN of key 8. The *_BIT masks join each d-pad direction with its keypad twin
	 * so one test covers both.
	 */
	private interface Input {
		int STAR = 1 << 10;
		int HASH = 1 << 11;
		int FIRE = 1 << 12;
		int UP = 1 << 13;
		int RIGHT = 1 << 14;
		int DOWN = 1 << 15;
		int LEFT = 1 << 16;
		int LEFT_SOFT = 1 << 17;
		int RIGHT_SOFT = 1 << 18;
		int MIDDLE_SOFT = 1 << 19;
		int BACK = 1 << 20;
		int CANCEL = 1 << 21;
		int NUM_UP = 1 << 2;
		int NUM_RIGHT = 1 << 6;
		int NUM_DOWN = 1 << 8;
		int NUM_LEFT = 1 << 4;
		int NUM_FIRE = 1 << 5;
		int UP_BIT = UP | NUM_UP;
		int DOWN_BIT = DOWN | NUM_DOWN;
		int LEFT_BIT = LEFT | NUM_LEFT;
		int RIGHT_BIT = RIGHT | NUM_RIGHT;
		int FIRE_BIT = FIRE | NUM_FIRE;
	}

	/**
	 * Set by hideNotify when it muted sound, so keyPressed knows to turn sound back on when play
	 * resumes.
	 */
	private static boolean suspended = false;
	public static HelpCanvas instance = null;
	private static MIDlet midlet = null;
	private GameSettings screen = null;
	private Drawer drawer = null;
	private String[] resourcePaths = null;
	private int loadStep = 0;
	/**
	 * Shared across instances; start2 creates it once and starts it only when it is not alive.
	 */
	private static Thread thread;
	private boolean running = true;
	private boolean repaintFlag = true;
	private boolean repaintNeeded = true;
	private boolean overlayDirty = true;
	/**
	 * Minimum frame period in ms: 1000 / 15 is 66 in integer arithmetic, so run sleeps until at
	 * least 66 ms have passed since the previous frame ended.
	 */
	private static final long FRAME_LIMIT = 1000 / 15;
	private long frameCount = 0;
	private long lastFrameTime = 0;
	private long lastTickTime = 0;
	/**
	 * Smoothed frame time in ms, updated each frame in run and kept at 1 or more.
	 */
	private long frameMillis = FRAME_LIMIT;
	/**
	 * Wall-clock time minus all paused time, set on each unpaused frame; every timerDeadline is
	 * measured on this clock.
	 */
	private long elapsedMillis = 1;
	private long pauseStart;
	/**
	 * Sum of all paused intervals; keyPressed adds now minus pauseStart when play resumes.
	 */
	private long pausedMillis;
	private int canvasHeight;
	private int canvasWidth;
	private int centerX;
	/**
	 * Bits that went down in the current frame only; isKeyHeld tests this, so one press acts once.
	 */
	private int pressedKeys = 0;
	/**
	 * Bits currently held, rebuilt in run from the down and up buffers.
	 */
	private int heldKeys = 0;
	private int previousKeys = 0;
	/**
	 * keyDownBuffer is filled by keyPressed and keyUpBuffer by keyReleased on the event thread;
	 * run folds both in and clears them once per frame.
	 */
	private int keyDownBuffer = 0;
	private int keyUpBuffer = 0;
	/**
	 * Soft key codes; mapKeyCode accepts each value and also its negation.
	 */
	private int softKeyLeft = -21;
	private int softKeyRight = -22;
	private int softKeyFire = -23;
	private int keyOk = 999999;
	private int keyBack = 999999;
	private int keyStar = '*';
	private int keyHash = '#';
	private boolean redrawOnKey = true;
	/**
	 * 1000 / 66 is 15 in integer arithmetic.
	 */
	private static final int SCROLL_LIMIT = 1000 / 66;
	/**
	 * Soft key label ids: -1 hides a label, -99 on the left shows overlayText, and any other id n
	 * draws string n + 10.
	 */
	private int leftSoftLabel = -1;
	private int rightSoftLabel = -1;
	private int scrollFrames = -1;
	/**
	 * Counts painted frames down from scrollFrames; the soft key bar is drawn while this is -1 or
	 * above zero.
	 */
	private int scrollTimer = -1;
	/**
	 * Distance of the soft labels from the bottom edge; softInset is their distance from the side
	 * edges.
	 */
	private int softBarMargin;
	private int softInset;
	/**
	 * 4 anchors labels to the screen sides; 1 centres them on their x.
	 */
	private int softMode;
	/**
	 * System font used for soft labels when no bitmap soft-key font is set, that is when
	 * resourceIds[2] is -1.
	 */
	private Font overlayFont = null;
	private int overlayColor = 0;
	private int savedLeftSoftLabel;
	private int savedRightSoftLabel;
	private String overlayText = null;
	/**
	 * Current state id: 0 before the first frame, below 1000 for built-in states, 1000 and up for
	 * states handled by screen.
	 */
	private int currentScreen = 0;
	private int previousScreen = 0;
	private int historyHint = 0;
	private int historyPrev = 0;
	/**
	 * Time on the elapsedMillis clock at which a timed state moves on; in the demo and buy screens
	 * 0 means no timeout.
	 */
	private long timerDeadline = 0L;
	private int selectedLanguage;
	private int lastSelectedIndex = 0;
	private String storeUrl = null;
	private boolean paused = false;
	private boolean showPartial = false;
	private String aboutText = null;
	private byte savedLanguageIndex = -1;
	private static final int FONT_SYSTEM_SIZE = 16777216;
	/**
	 * Sixteen font slots created in the loading state: resourceFonts holds BitmapFont objects and
	 * fontPaths the path each came from, so a second slot can share a font.
	 */
	private int[] resourceSizes = null;
	private Object[] resourceFonts = null;
	private String[] fontPaths = null;
	/**
	 * Maps usage slots to font slot ids: slot 2 is the soft-key font and slot 4 the text font; the
	 * constructor sets all six to -1.
	 */
	private int[] resourceIds = new int[6];
	private int okScreen = 0;
	private int cancelScreen = 0;
	private boolean demoFlag;
	private int demoState = -1;
	private boolean buyImageOk = false;
	private String buySetup = null;
	private String overlayMessage = null;
	/**
	 * Menu list of up to 32 items: the text, the state entered when the item is chosen (only a
	 * positive action can be selected), and an id returned by getSelectedValue.
	 */
	private String[] itemTexts = new String[32];
	private int[] itemActions = new int[32];
	private int[] itemIds = new int[32];
	private boolean listReady = false;
	private int itemCount;
	private int selectedIndex;
	/**
	 * Bounds of the selectable items; navigation never moves the highlight outside them.
	 */
	private int firstSelectable;
	private int lastSelectable;
	private int scrollFlags;
	/**
	 * Index of the first visible item.
	 */
	private int scrollOffset;
	private boolean useItemActions = false;
	private boolean secondaryEnabled = true;
	private int primaryScreen;
	private int secondaryScreen;
	/**
	 * Keys that accept the highlighted item or the primary target; 0 disables accepting.
	 */
	private int acceptMask = Input.FIRE_BIT;
	private boolean wrapDefault = true;
	private boolean wrapNav = true;
	/**
	 * Visible rows; refreshSelection turns -1 into 4.
	 */
	private int scrollLimit = -1;
	private String promptText = null;
	private Object preparedText = null;
	/**
	 * For text prompts this is a scroll position: lines in manual mode, clamped to inputMax -
	 * inputMin, and pixels in auto-scroll mode.
	 */
	private int inputValue = 0;
	private int inputMin = 0;
	private int inputMax = 0;
	private boolean autoScrolling = false;
	private long inputStartTime = 0L;
	/**
	 * Auto-scroll speed: a positive step adds that many pixels each frame; a negative step -n adds
	 * one pixel on frames whose count is a multiple of n.
	 */
	private int inputStep = 1;
	/**
	 * Milliseconds after a prompt opens before auto-scroll starts.
	 */
	private int inputDelay = 2000;
	/**
	 * Per-menu memory of the last selection, sized 20 by allocateTables; until that runs
	 * historySize is 0 and nothing is recorded.
	 */
	private int[] historyScreens;
	private int[] historySelections;
	private int[] historyValues;
	private int historySize = 0;
	private int historyCount = 0;
	private boolean historyDirty = false;
	/**
	 * Record stores are named with a suffix: _0 holds the three settings bytes and _1 the game
	 * data.
	 */
	private static final String saveStoreName = "game.save";
	private boolean soundOn = true;
	private boolean vibrateOn = true;
	private boolean introDone = false;
	/**
	 * 32 image slots created in the loading state; slot 0 holds the splash and background images.
	 */
	private Object[] images = null;
	private SoundPlayer soundQueue = null;
	private boolean updateFlag = false;
	/**
	 * Sound slot that run restarts whenever nothing plays, chosen by updateResume; -1 for none.
	 */
	private int resumeSlot = -1;
	/**
	 * 24 sound slots hold a path and flags: 0x40000 marks a beep-only slot, 0x10000 the slot
	 * updateResume picks, and getResourceFlags exposes only the low 16 bits.
	 */
	private int[] resourceFlags;
	private String[] resourceNames;
	private boolean[] languageEnabled;
	/**
	 * babbleBytes holds the language file body and babbleStream reads it for string ids 12 and up.
	 */
	private static byte[] babbleBytes;
	/**
	 * Column of uiStrings in use, which is also the index into languageCodes.
	 */
	private static byte languageIndex;
	private static DataInputStream babbleStream;
	private static String[] languageCodes;
	private static String[] aboutStrings;
	private static String[][] uiStrings;

	static {
		String platformKey = "microedition.platform";
		if (System.getProperty("microedition.platform") == null) {
			if (ALLOW_DEBUG) {
				System.out.println("NULL from " + platformKey);
			}
		}
		short[] keyCodes = { 0, 56, 55, 52, 49, 52, 53, 53, 51, 54, 54, 0, 57, 57, 0, 0, 0, 49, 0, 50, 51, 56, 0, 55,
		        0, 50 };
		String[] keyNames = { "CKEY_NUM0_BIT", "CKEY_NUM1_BIT", "CKEY_NUM2_BIT", "CKEY_NUM3_BIT", "CKEY_NUM4_BIT",
		        "CKEY_NUM5_BIT", "CKEY_NUM6_BIT", "CKEY_NUM7_BIT", "CKEY_NUM8_BIT", "CKEY_NUM9_BIT", "CKEY_STAR_BIT",
		        "CKEY_HASH_BIT", "CKEY_DPAD_FIRE_BIT", "CKEY_DPAD_UP_BIT", "CKEY_DPAD_RIGHT_BIT", "CKEY_DPAD_DOWN_BIT",
		        "CKEY_DPAD_LEFT_BIT", "CKEY_LSOFT_BIT", "CKEY_RSOFT_BIT", "CKEY_MSOFT_BIT", "CKEY_BACK_BIT",
		        "CKEY_CANCEL_BIT", "CKEY_SELECT_BIT", "CKEY_NUM_UP_BIT", "CKEY_NUM_RIGHT_BIT", "CKEY_NUM_DOWN_BIT",
		        "CKEY_NUM_LEFT_BIT", "CKEY_NUM_FIRE_BIT", "CKEY_NUMBER_BIT", "CKEY_NUMPAD_BIT", "CKEY_DPAD_DIR_BIT",
		        "CKEY_NUM_DIR_BIT", "CKEY_DIR_BIT", "CKEY_SOFT_BIT", "CKEY_NONE", "CKEY_ANY", "CKEY_UP_BIT",
		        "CKEY_DOWN_BIT", "CKEY_LEFT_BIT", "CKEY_RIGHT_BIT", "CKEY_FIRE_BIT", "CKEY_FIRE_SELECT_BIT" };
		int[] keyBits = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072,
		        262144, 524288, 1048576, 2097152, 4194304, 4, 64, 256, 16, 32, 1023, 4095, 122880, 340, 123220, 917504,
		        0, -1073741825, 8196, 33024, 65552, 16448, 4128, 4198432 };
		byte[] beepMidi = { 77, 84, 104, 100, 0, 0, 0, 6, 0, 1, 0, 2, 0, 120, 77, 84, 114, 107, 0, 0, 0, 25, 0, -1,
		        88, 4, 4, 2, 24, 8, 0, -1, 89, 2, 0, 0, 0, -1, 81, 3, 9, 39, -64, 0, -1, 47, 0, 77, 84, 114, 107, 0, 0,
		        0, 41, 0, -1, 33, 1, 0, 0, -64, 115, 0, -80, 7, 127, 0, -112, 66, 100, 0, 67, 100, 0, 69, 100, 0, 63,
		        100, 44, 63, 0, 0, 66, 0, 0, 67, 0, 0, 69, 0, 0, -1, 47, 0 };
		AlertType[] alertTypes = { AlertType.INFO, AlertType.WARNING, AlertType.ERROR, AlertType.ALARM,
		        AlertType.CONFIRMATION };
		languageIndex = 0;
		// The order of codes matches the columns of uiStrings and the suffixes of the language
		// files.
		languageCodes = new String[] { "en-GB", "fr-FR", "de-DE", "it-IT", "es-ES", };
		// String ids 0 to 3 come from this array, whatever the language.
		aboutStrings = new String[] { "(c) 2008", "Example Studio", "www.studio.example", "v", };
		// String ids 4 to 11 map to these rows, one column per language: id 4 is each language's
		// own name, and ids 10 and 11 are the soft key labels for label ids 0 and 1.
		uiStrings = new String[][] { {
		        "ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL",
		},
		        {
		                "Loading", "Chargement", "Lädt", "Caricamento", "Cargando",
		        },
		        {
		                "Game Suspended", "Partie arrêtée", "Spiel unterbr.", "Partita sospesa", "Juego en pausa",
		        },
		        {
		                "Press Any Key", "Taper 1 touche", "Taste drücken", "Premi un tasto", "Pulsa una tecla",
		        },
		        {
		                "To Continue", "pour continuer", "Weiter", "per continuare", "para continuar",
		        },
		        {
		                "Tap Screen", "Toucher l'écran", "Screen berühren", "Tocca lo schermo", "Pulsa la pantalla",
		        },
		        {
		                "SELECT", "SÉLECT.", "WÄHLEN", "SELEZ.", "ELEGIR",
		        },
		        {
		                "EXIT", "QUITTER", "BEENDEN", "ESCI", "SALIR",
		        },
		};
	}

	/**
	 * Stores the canvas and MIDlet in statics, then sizes the logical screen to 128 by 116 unless
	 * the HO-WIDTH or HO-HEIGHT app properties give other numbers; a non-numeric value makes
	 * parseInt throw. It must run before start2, paint or any property lookup, since those use
	 * midlet and instance.
	 */
	public static final HelpCanvas init(HelpCanvas helpCanvas, MIDlet midlet) {
		instance = helpCanvas;
		HelpCanvas.midlet = midlet;
		instance.canvasWidth = 128;
		instance.canvasHeight = 116;
		instance.canvasWidth = getIntProperty("HO-WIDTH", instance.canvasWidth);
		instance.canvasHeight = getIntProperty("HO-HEIGHT", instance.canvasHeight);
		instance.centerX = instance.canvasWidth >> 1;
		System.gc();
		instance.drawer = new Drawer(instance);
		instance.paused = false;
		return instance;
	}

	/**
	 * Creates the GameCanvas with key events still delivered to keyPressed and keyReleased, marks
	 * all six usage font slots empty and turns on full-screen mode.
	 */
	public HelpCanvas() {
		super(false);
		int[] screenTable = { 0, 17, 11, 10, 14, 13, 15, 16, 12 };
		for (int n = 0; n < 6; n++) {
			resourceIds[n] = -1;
		}
		this.setFullScreenMode(true);
		collectGarbage();
	}

	/**
	 * Ignored before init; otherwise gives the GameSettings object a back reference to the canvas.
	 */
	public static final void setScreen(GameSettings gameScreen) {
		if (instance == null) {
			return;
		}
		instance.screen = gameScreen;
		instance.screen.setCanvas(instance);
	}

	protected final void setResourcePaths(String[] paths) {
		resourcePaths = paths;
	}

	/**
	 * Ends the run loop after its current frame and drops the static instance, so later paint and
	 * run calls return at once.
	 */
	public static final void destroy() {
		if (instance != null) {
			instance.running = false;
			if (instance.drawer != null) {
				instance.drawer.graphics = null;
			}
			instance.drawer = null;
			instance.screen = null;
			instance = null;
		}
	}

	/**
	 * Returns the default when the app property is absent.
	 */
	private static int getIntProperty(String name, int defaultValue) {
		String value;
		if ((value = midlet.getAppProperty(name)) != null) {
			defaultValue = Integer.parseInt(value);
		}
		return defaultValue;
	}

	// the default value is not used; a missing property yields null
	private static String getStringProperty(String name, String defaultValue) {
		String result = null;
		String value;
		if ((value = midlet.getAppProperty(name)) != null) {
			result = value;
		}
		return result;
	}

	/**
	 * Makes this canvas current, then starts the frame thread unless it is already running.
	 */
	public final synchronized void start2() {
		Display.getDisplay(midlet).setCurrent(this);
		if (thread == null) {
			thread = new Thread(this);
		}
		if (!thread.isAlive()) {
			thread.start();
		}
	}

	/**
	 * Main loop on the worker thread: smooth the frame time, keep background sound going, fold
	 * keys, advance the state, repaint, then sleep to the frame limit, until destroy clears
	 * running.
	 */
	public final void run() {
		if (instance == null) {
			return;
		}
		do {
			frameCount += 1L;
			long now = System.currentTimeMillis();
			if (lastTickTime > 0L) {
				// This weights the old value by 29/40 and the new delta by 10/40, so steady 66 ms
				// frames settle at 60: (29 * 60 + 10 * 66) / 40 = 60.
				frameMillis = (frameMillis * 29L + 10L * (now - lastTickTime)) / 40L;
				if (frameMillis == 0L) {
					frameMillis = 1L;
				}
			}
			lastTickTime = now;
			// From state 8 on, a set resume slot is started again whenever nothing is playing.
			if (soundQueue != null && resumeSlot >= 0 && currentScreen >= 8 && soundOn) {
				if (soundQueue.getPlayingIndex() == -1) {
					playTone(resumeSlot, true);
				}
			}
			// A new press of one direction drops the held opposite direction, so up and down are
			// never both held.
			if ((keyDownBuffer & Input.UP_BIT) > 0) {
				heldKeys &= ~Input.DOWN_BIT;
			}
			if ((keyDownBuffer & Input.DOWN_BIT) > 0) {
				heldKeys &= ~Input.UP_BIT;
			}
			if ((keyDownBuffer & Input.LEFT_BIT) > 0) {
				heldKeys &= ~Input.RIGHT_BIT;
			}
			if ((keyDownBuffer & Input.RIGHT_BIT) > 0) {
				heldKeys &= ~Input.LEFT_BIT;
			}
			// pressedKeys keeps only the bits not held in the last frame: with UP held and FIRE
			// newly down it is FIRE alone. Releases apply after, so a key pressed and released
			// between two frames still counts as pressed once.
			previousKeys = heldKeys;
			heldKeys |= keyDownBuffer;
			pressedKeys = heldKeys & ~previousKeys;
			heldKeys &= ~keyUpBuffer;
			keyDownBuffer = 0;
			keyUpBuffer = 0;
			// While paused no state logic runs and elapsedMillis stands still, which freezes every
			// deadline.
			if (!paused) {
				elapsedMillis = System.currentTimeMillis() - pausedMillis;
				// State 0 only exists before the first frame; it goes straight to loading.
				if (currentScreen == 0) {
					changeState(1);
				}
				if (currentScreen < 1000) {
					switch (currentScreen) {
					// Loading runs one step per frame so the loading screen can paint between
					// steps: step 0 makes the image slots, 1 loads the image at path index 0, 2
					// waits a frame, and 3 makes the font and sound tables and reads settings,
					// after which screen.onLoaded runs and state 2 starts.
					case 1: {
						HelpCanvas loader = instance;
						boolean pending;
						if (loader.loadStep == 0) {
							loader.images = new Object[32];
							for (int n = 0; n < 32; n++) {
								loader.images[n] = null;
							}
							loader.loadStep++;
							pending = true;
						} else if (loader.loadStep == 1) {
							loader.loadImage(0, 0);
							loader.repaintNeeded = true;
							loader.loadStep++;
							pending = true;
						} else if (loader.loadStep == 2) {
							loader.loadStep++;
							pending = true;
						} else {
							if (loader.loadStep == 3) {
								loader.resourceSizes = new int[16];
								loader.resourceFonts = new BitmapFont[16];
								loader.fontPaths = new String[16];
								for (int n = 0; n < 16; n++) {
									loader.resourceFonts[n] = null;
									loader.fontPaths[n] = null;
								}
								loader.resetSoftKeys();
								loader.soundQueue = new SoundPlayer();
								loader.resourceFlags = new int[24];
								loader.resourceNames = new String[24];
								for (int n = 0; n < 24; n++) {
									loader.resourceNames[n] = null;
								}
								if (loader.soundQueue != null) {
									loader.soundQueue.releaseAll();
									SoundPlayer player = loader.soundQueue;
									for (int n = 0; n < 24; n++) {
										player.players[n] = null;
									}
									player.pendingIndex = -1;
									player.playingIndex = -1;
								}
								byte[] saved;
								// Settings record: byte 1 is sound and byte 2 vibration; with no
								// record sound defaults on and vibration off.
								if ((saved = readRecord(0)) == null) {
									loader.soundOn = true;
									loader.vibrateOn = false;
								} else {
									loader.soundOn = saved[1] > 0;
									loader.vibrateOn = saved[2] > 0;
								}
								loader.loadStep++;
							}
							pending = false;
						}
						if (!pending) {
							instance.screen.onLoaded();
							changeState(2);
						}
						break;
					}
					// States 2, 4, 6, 7 and 21 are timed splashes that move on once elapsedMillis
					// passes timerDeadline; state 2 uses the deadline set two seconds after
					// loading began.
					case 2:
						if (elapsedMillis >= timerDeadline) {
							changeState(3);
						}
						break;
					case 3:
						handleNavigation();
						// Acts only if navigation left the state unchanged; moving the highlight
						// switches languageIndex at once, so the list and labels redraw in the
						// highlighted language.
						if (currentScreen == 3) {
							if (selectedIndex != lastSelectedIndex) {
								languageIndex = (byte) itemIds[selectedIndex];
								setPointer(0, -1);
							}
							lastSelectedIndex = selectedIndex;
						}
						break;
					case 4:
						if (elapsedMillis >= timerDeadline) {
							changeState(5);
						}
						break;
					case 5:
						if (elapsedMillis >= timerDeadline) {
							changeState(6);
						}
						// showPartial becomes true one second before the deadline.
						if (elapsedMillis >= timerDeadline - 1000L) {
							showPartial = true;
							repaintNeeded = true;
						}
						break;
					case 6:
						if (elapsedMillis >= timerDeadline) {
							changeState(7);
						}
						break;
					case 7:
						if (elapsedMillis >= timerDeadline) {
							changeState(8);
						}
						break;
					case 8:
						handleNavigation();
						break;
					case 10:
						updateRange();
						break;
					case 12:
						// Message box: left soft goes to okScreen, right soft to cancelScreen, and
						// the first right press also ends the intro and reapplies the sound
						// setting.
						if (isKeyHeld(Input.LEFT_SOFT)) {
							changeState(okScreen);
						}
						if (isKeyHeld(Input.RIGHT_SOFT)) {
							changeState(cancelScreen);
							if (!introDone) {
								introDone = true;
								setSoundOn(soundOn);
							}
						}
						break;
					case 13:
					case 14:
						updateRange();
						break;
					case 15:
						// Demo and buy screens: left soft opens the store when a URL exists, and
						// right soft or the deadline goes to the given state.
						checkTimers(GameSettings.getScreenId(0));
						break;
					case 18:
						checkTimers(21);
						break;
					case 19:
						checkTimers(22);
						break;
					case 21:
						if (elapsedMillis >= timerDeadline) {
							changeState(22);
						}
						break;
					default:
						break;
					}
				} else {
					// States from 1000 up are updated by the game screen.
					screen.update(currentScreen);
				}
				pressedKeys &= ~keyUpBuffer;
			}
			if (repaintFlag) {
				// serviceRepaints waits until paint has run, so each frame is drawn before the
				// next update starts.
				repaint();
				serviceRepaints();
			}
			System.gc();
			long spent;
			// Sleeps for the rest of the 66 ms budget; a frame that already took longer starts the
			// next one at once.
			if ((spent = System.currentTimeMillis() - lastFrameTime) < FRAME_LIMIT) {
				try {
					Thread.sleep(FRAME_LIMIT - spent);
					Thread.yield();
				} catch (Exception e) {
				}
			}
			lastFrameTime = System.currentTimeMillis();
		} while (running);
	}

	public static void collectGarbage() {
		System.gc();
	}

	/**
	 * Called when the canvas is hidden: mutes sound, remembering that in suspended, and past the
	 * language state pauses the game, keeping the soft labels to restore and clearing keys so
	 * nothing held carries over.
	 */
	public final void hideNotify() {
		if (!paused) {
			if (soundOn) {
				setSoundOn(false);
				suspended = true;
			}
		}
		if (currentScreen > 3 && !paused) {
			stopTone();
			if (!paused) {
				savedLeftSoftLabel = leftSoftLabel;
				savedRightSoftLabel = rightSoftLabel;
			}
			setPointer(-1, -1);
			paused = true;
			pauseStart = System.currentTimeMillis();
			clearKeyState();
			if (currentScreen <= 3) {
				savedLanguageIndex = languageIndex;
				languageIndex = (byte) detectLanguage(null);
			}
		}
		repaintFlag = true;
		overlayDirty = true;
		repaintNeeded = true;
	}

	public final void showNotify() {
	}

	/**
	 * Reports the logical size set by init rather than the device size once it is positive.
	 */
	public final int getWidth() {
		return canvasWidth > 0 ? canvasWidth : super.getWidth();
	}

	public final int getHeight() {
		return canvasHeight > 0 ? canvasHeight : super.getHeight();
	}

	public final int getCenterX() {
		return centerX;
	}

	public final int getContentHeight() {
		return canvasHeight - getTopHeight();
	}

	public final void requestRepaint() {
		repaintNeeded = true;
	}

	/**
	 * Draws the pause screen while paused; otherwise redraws the state only when repaintNeeded is
	 * set. From state 2 on it then draws the soft key bar over the result on every call.
	 */
	public final void paint(Graphics graphics) {
		if (instance == null) {
			return;
		}
		drawer.graphics = graphics;
		Drawer g = drawer;
		int screenId = currentScreen;
		if (paused) {
			String line1 = getString(6);
			String line2 = getString(7);
			String line3 = getString(8);
			screen.paintBackground(g, -1);
			int fontId;
			if ((fontId = resourceIds[4]) < 0) {
				fontId = resourceIds[4] = loadResource(4, -1);
			}
			int lineHeight = getResourceHeight(fontId);
			int y;
			// Starts two lines above the middle and moves up until four lines fit: on a 116-pixel
			// canvas with 10-pixel lines y starts at 38, and 38 + 40 fits at once.
			for (y = (canvasHeight >> 1) - (lineHeight << 1); y + (lineHeight << 2) > canvasHeight && y > 0; y--) {
			}
			if (y < 0) {
				line3 = null;
				y += lineHeight;
			}
			drawTextAt(g, fontId, line1, centerX, y, 17);
			drawTextAt(g, fontId, line2, centerX, y + (lineHeight << 1), 17);
			if (line3 != null) {
				drawTextAt(g, fontId, line3, centerX, y + lineHeight * 3, 17);
			}
		} else if (repaintNeeded) {
			if (screenId < 1000) {
				drawer.setClip(0, 0, canvasWidth, canvasHeight);
				switch (screenId) {
				// Loading and first splash: fill with the screen's colour for state 2, then centre
				// image 0.
				case 1:
				case 2:
					g.setColor(screen.getBackgroundColor(2));
					drawer.fillRect(0, 0, canvasWidth, canvasHeight);
					drawBackground(g, 0);
					break;
				case 3:
					screen.paintBackground(g, 3);
					screen.paintMenu(g);
					break;
				case 4:
					screen.paintBackground(g, 4);
					drawBackground(g, 0);
					break;
				case 5: {
					screen.paintBackground(g, 5);
					int fontId;
					if ((fontId = resourceIds[4]) >= 0) {
						int lineHeight = getResourceHeight(fontId);
						int top = getTopHeight() + 2;
						// Clip height is the space between the top and bottom bars rounded down to
						// whole lines: with a 116-pixel canvas, a 12-pixel bar and 10-pixel lines
						// it is 10 * ((116 - 24 - 4) / 10) = 80.
						int height = lineHeight * ((canvasHeight - (getTopHeight() << 1) - 4) / lineHeight);
						g.setClip(0, top, canvasWidth, height);
						int textHeight = measureBytes(fontId, null);
						int lines = 0;
						// Text taller than the view starts one page down once showPartial is set.
						if (textHeight > height && showPartial) {
							lines = height / lineHeight;
						}
						drawSpriteHit(g, fontId, null, centerX, top, height, 17, lines);
					}
					break;
				}
				case 6:
					screen.paintBackground(g, 6);
					drawBackground(g, 0);
					break;
				case 7:
					screen.paintBackground(g, 7);
					drawBackground(g, 0);
					break;
				case 8:
					screen.paintBackground(g, 8);
					screen.paintMenu(g);
					break;
				case 10:
					screen.paintBackground(g, 10);
					screen.paintText(g);
					break;
				case 12:
					screen.paintBackground(g, 12);
					screen.paintMessage(g);
					break;
				case 13:
				case 14:
					screen.paintBackground(g, screenId);
					screen.paintText(g);
					break;
				case 15:
				case 18:
					screen.paintDemo(g);
					break;
				case 19:
				case 21: {
					g.setColor(screen.getBackgroundColor(screenId));
					drawer.fillRect(0, 0, canvasWidth, canvasHeight);
					drawBackground(g, 0);
					// Goes on to the text only for state 21, or for state 19 when no buy image
					// could be loaded.
					if (screenId != 21 && (screenId != 19 || buyImageOk)) {
						break;
					}
					// Font slot 2 is used directly; anchor 17 is HCENTER with TOP and 33 is
					// HCENTER with BOTTOM.
					int lineHeight = instance.getResourceHeight(2);
					instance.drawTextAt(g, 2, getString(0), centerX, 1, 17);
					instance.drawTextAt(g, 2, getString(1), centerX, lineHeight + 1, 17);
					// The bottom line sits one pixel above the edge when no soft labels show,
					// otherwise above the soft bar.
					int bottom = canvasHeight;
					if (instance.leftSoftLabel == -1 && instance.rightSoftLabel == -1) {
						bottom--;
					} else {
						bottom -= getTopHeight();
					}
					instance.drawTextAt(g, 2, getString(2), centerX, bottom, 33);
					break;
				}
				default:
					break;
				}
			} else {
				screen.paintState(screenId, g, overlayDirty);
				if (isFullVersion() && GameSettings.getScreenId(0) == currentScreen) {
					screen.paintDemoOverlay(g);
				}
			}
		}
		repaintNeeded = false;
		overlayDirty = false;
		if (currentScreen > 1) {
			graphics.setClip(0, 0, canvasWidth, this.canvasHeight);
			Drawer softDrawer = this.drawer;
			// the soft key bar is shown while the scroll timer is unset or still running
			if (!(scrollTimer != -1 && scrollTimer <= 0) && softBarMargin >= -getResourceHeight(resourceIds[2])) {
				// Overlay states 17 to 22 skip the bar background and draw only the labels.
				if (!isOverlayState(currentScreen)) {
					screen.paintSoftKeyBar(softDrawer);
				}
				int y = canvasHeight - softBarMargin;
				softDrawer.setClip(0, 0, canvasWidth, canvasHeight);
				if (leftSoftLabel != -1) {
					// 0x20 is BOTTOM; with softMode 4 the labels hug the sides (LEFT 4, RIGHT 8)
					// at softInset, otherwise they are centred on that x (HCENTER 1).
					drawLabel(softDrawer, leftSoftLabel, softInset, y, 0x20 | (softMode == 4 ? 4 : 1), false);
				}
				if (rightSoftLabel != -1) {
					drawLabel(softDrawer, rightSoftLabel, canvasWidth - softInset, y, 0x20 | (softMode == 4 ? 8 : 1),
					        true);
				}
			}
			// The timer counts painted frames, so the bar hides after scrollFrames paints.
			if (scrollTimer > 0) {
				scrollTimer--;
			}
		}
	}

	/**
	 * Tests the keys newly pressed this frame, not the held set; a hit also flags a repaint while
	 * redrawOnKey is on.
	 */
	public final boolean isKeyHeld(int key_bit) {
		boolean pressed = (pressedKeys & key_bit) > 0;
		if (redrawOnKey && pressed) {
			repaintNeeded = true;
		}
		return pressed;
	}

	public final boolean isKeyPressed(int key_bit) {
		return isKeyHeld(key_bit);
	}

	public final void clearKeys(int keys) {
		pressedKeys &= ~keys;
		heldKeys &= ~keys;
	}

	public final void resetInput() {
		clearKeyState();
	}

	/**
	 * Maps a device key code to one Input bit, trying soft keys first, then game actions, then
	 * star, hash and digits. A digit the device maps to a game action becomes a keypad direction
	 * bit; other digits give bit n for digit n, so '7' gives 1 << 7. Unknown codes give 0.
	 */
	private int mapKeyCode(int keyCode) {
		int keyBit;
		if (keyCode == softKeyLeft || keyCode == -softKeyLeft) {
			keyBit = Input.LEFT_SOFT;
		} else if (keyCode == softKeyRight || keyCode == -softKeyRight) {
			keyBit = Input.RIGHT_SOFT;
		} else if (keyCode == softKeyFire || keyCode == -softKeyFire) {
			keyBit = Input.MIDDLE_SOFT;
		} else {
			keyBit = 0;
		}
		if (keyBit != 0) {
			return keyBit;
		}
		if (keyCode >= '0' && keyCode <= '9') {
			switch (getGameAction(keyCode)) {
			case Canvas.UP:
				keyBit = Input.NUM_UP;
				break;
			case Canvas.LEFT:
				keyBit = Input.NUM_LEFT;
				break;
			case Canvas.RIGHT:
				keyBit = Input.NUM_RIGHT;
				break;
			case Canvas.DOWN:
				keyBit = Input.NUM_DOWN;
				break;
			case Canvas.FIRE:
				keyBit = Input.NUM_FIRE;
				break;
			default:
				keyBit = 0;
				break;
			}
		} else {
			switch (getGameAction(keyCode)) {
			case Canvas.UP:
				keyBit = Input.UP;
				break;
			case Canvas.LEFT:
				keyBit = Input.LEFT;
				break;
			case Canvas.RIGHT:
				keyBit = Input.RIGHT;
				break;
			case Canvas.DOWN:
				keyBit = Input.DOWN;
				break;
			case Canvas.FIRE:
				keyBit = Input.FIRE;
				break;
			default:
				keyBit = 0;
				break;
			}
		}
		if (keyBit != 0) {
			return keyBit;
		}
		if (keyCode == keyStar) {
			return Input.STAR;
		}
		if (keyCode == keyHash) {
			return Input.HASH;
		}
		if (keyCode >= '0' && keyCode <= '9') {
			return 1 << (keyCode - '0');
		}
		if (keyCode == keyOk) {
			return Input.CANCEL;
		}
		if (keyCode == keyBack) {
			return Input.CANCEL;
		}
		return 0;
	}

	/**
	 * While paused, any key on the shown canvas resumes play: labels come back, the paused time is
	 * added to pausedMillis, the screen is told, and sound is turned back on if hideNotify muted
	 * it; that key is not passed on.
	 */
	protected final void keyPressed(int keyCode) {
		if (paused) {
			if (this.isShown()) {
				paused = false;
				if (!paused) {
					setPointer(savedLeftSoftLabel, savedRightSoftLabel);
				}
				pausedMillis += System.currentTimeMillis() - pauseStart;
				if (screen != null) {
					screen.onResume();
				}
				if (suspended) {
					setSoundOn(true);
					suspended = false;
				}
				repaintFlag = true;
				repaintNeeded = true;
				overlayDirty = true;
				if (savedLanguageIndex >= 0) {
					savedLanguageIndex = -1;
					languageIndex = savedLanguageIndex;
				}
			}
			return;
		}
		int scanKey = mapKeyCode(keyCode);
		// A press drops the opposite direction still waiting in the down buffer, so a quick left
		// then right between frames keeps only right.
		if ((scanKey & Input.UP_BIT) > 0) {
			keyDownBuffer &= ~Input.DOWN_BIT;
		}
		if ((scanKey & Input.DOWN_BIT) > 0) {
			keyDownBuffer &= ~Input.UP_BIT;
		}
		if ((scanKey & Input.LEFT_BIT) > 0) {
			keyDownBuffer &= ~Input.RIGHT_BIT;
		}
		if ((scanKey & Input.RIGHT_BIT) > 0) {
			keyDownBuffer &= ~Input.LEFT_BIT;
		}
		keyDownBuffer |= scanKey;
	}

	protected final void keyReleased(int keyCode) {
		keyUpBuffer |= mapKeyCode(keyCode);
	}

	private void clearKeyState() {
		keyUpBuffer = 0;
		keyDownBuffer = 0;
		previousKeys = 0;
		pressedKeys = 0;
		heldKeys = 0;
	}

	/**
	 * Sets how many painted frames the soft key bar stays after each label change; -1 keeps it up.
	 */
	public final void setScroll(int frames) {
		if (frames != -1) {
			scrollFrames = frames * SCROLL_LIMIT / SCROLL_LIMIT;
		} else {
			scrollFrames = -1;
		}
		scrollTimer = scrollFrames;
	}

	/**
	 * While paused the labels are stored for keyPressed to restore instead of shown; each change
	 * restarts the bar timer.
	 */
	public final void setPointer(int leftLabel, int rightLabel) {
		if (paused) {
			savedLeftSoftLabel = leftLabel;
			savedRightSoftLabel = rightLabel;
			return;
		}
		leftSoftLabel = leftLabel;
		rightSoftLabel = rightLabel;
		scrollTimer = scrollFrames;
		repaintNeeded = true;
	}

	public final int getLeftSoftLabel() {
		return leftSoftLabel;
	}

	public final int getRightSoftLabel() {
		return rightSoftLabel;
	}

	public final void setScrollUp() {
		softBarMargin = 1;
	}

	public final void setScrollDown() {
		softInset = 23;
	}

	/**
	 * Any value other than 1 becomes 4.
	 */
	public final void setSoftMode(int soft) {
		if (soft != 1) {
			soft = 4;
		}
		softMode = soft;
	}

	private void resetSoftKeys() {
		softBarMargin = 1;
		softInset = 2;
		setSoftMode(4);
	}

	/**
	 * Bar height is the margin plus the font line height plus one pixel, using the system overlay
	 * font when set, else the soft-key bitmap font.
	 */
	public final int getTopHeight() {
		if (overlayFont != null) {
			return softBarMargin + overlayFont.getHeight() + 1;
		}
		return softBarMargin + getResourceHeight(resourceIds[2]) + 1;
	}

	/**
	 * Picks the label text (id n is string n + 10, -99 shows overlayText on the left and nothing
	 * on the right) and draws it with the soft-key bitmap font, or with overlayFont when that font
	 * slot is -1.
	 */
	private void drawLabel(Drawer drawer, int labelId, int x, int y, int anchor, boolean right) {
		String label;
		if (labelId == -99) {
			if (right) {
				label = null;
			} else {
				label = overlayText;
			}
		} else {
			label = getString(labelId + 10);
		}
		int softId;
		if ((softId = resourceIds[2]) >= 0) {
			drawTextAt(drawer, softId, label, x, y, anchor);
			return;
		}
		if (overlayFont != null) {
			drawer.setColor(overlayColor);
			drawer.graphics.setFont(overlayFont);
			// drawString does not accept VCENTER, so anchor 3 becomes HCENTER with TOP and y moves
			// up half a line.
			if (anchor == 3) {
				y -= overlayFont.getHeight() >> 1;
				anchor = 17;
			}
			drawer.graphics.drawString(label, x, y, anchor);
		}
	}

	public final void setState(int newState) {
		changeState(newState);
	}

	/**
	 * Works in three phases: leave the old state (free its image, commit the language or sound
	 * choice, or call screen.leaveState), save the old menu selection in history, then enter the
	 * new state, which may chain straight into another changeState.
	 */
	public final void changeState(int newState) {
		if (currentScreen < 1000) {
			redrawOnKey = true;
			switch (currentScreen) {
			case 2:
			case 4:
			case 5:
			case 6:
			case 7:
				clearImage(0);
				break;
			case 3: {
				// a single listed language skips the list and stays chosen
				if (itemCount > 0) {
					selectedLanguage = getSelectedValue();
				}
				// Clears the menu before the language file is read.
				resetLevelState();
				int language = selectedLanguage;
				String path = "/language";
				try {
					// A negative choice falls back to the device locale, then to the first
					// language; the bit 15 flag from detectLanguage is masked off.
					if (language < 0 && (language = detectLanguage(null)) == -1) {
						language = 0;
					}
					languageIndex = (byte) (language & 0x7fff);
					// The language file is /language.<code> on the classpath: a 4-byte length and
					// then that many bytes, read in a loop because one read may return fewer.
					InputStream stream = Runtime.getRuntime().getClass()
					        .getResourceAsStream(path + "." + languageCodes[languageIndex]);
					DataInputStream dataStream;
					int readStreamLength;
					babbleBytes = new byte[readStreamLength = (dataStream = new DataInputStream(stream)).readInt()];
					int read = 0;
					while ((read += dataStream.read(babbleBytes, read, readStreamLength - read)) < readStreamLength) {
					}
					dataStream.close();
				} catch (IOException _e) {
					System.out.println("ERROR: Couldn't load babble file." + _e);
				}
				// A byte array stream can be reset to its start, which getString relies on for
				// every lookup.
				babbleStream = new DataInputStream(new ByteArrayInputStream(babbleBytes));
				break;
			}
			case 8:
				// The sound menu uses string ids 43 and 44 as item ids; picking 43 turns sound on.
				if (getSelectedValue() == 43) {
					setSoundOn(true);
				} else {
					setSoundOn(false);
				}
				resetLevelState();
				break;
			case 16:
			case 19:
			case 21:
				clearImage(0);
				break;
			default:
				break;
			}
		} else {
			screen.leaveState(currentScreen, newState);
		}
		// An existing entry for the state is reused and every entry after it dropped, and a full
		// table of 20 shifts out the oldest. With entries for states A, B and C, leaving A again
		// rewrites entry 0 and sets the count to 1.
		if (historyDirty) {
			int fromScreen = currentScreen;
			if (historySize > 0 && selectedIndex != -1) {
				int n;
				if ((n = findTableIndex(fromScreen)) != -1) {
					historyCount = n;
				}
				if (historyCount == historySize) {
					for (int j = 1; j < historySize; j++) {
						historyScreens[j - 1] = historyScreens[j];
						historySelections[j - 1] = historySelections[j];
						historyValues[j - 1] = historyValues[j];
					}
					historyCount--;
				}
				historyScreens[historyCount] = fromScreen;
				historySelections[historyCount] = selectedIndex;
				historyValues[historyCount] = getSelectedValue();
				historyCount++;
			}
		}
		historyDirty = false;
		previousScreen = currentScreen;
		currentScreen = newState;
		if (newState < 1000) {
			switch (currentScreen) {
			// Loading marks the intro as not done so no sound plays, hides the labels and sets a
			// deadline two seconds ahead, which state 2 waits for.
			case 1:
				introDone = false;
				setPointer(-1, -1);
				timerDeadline = elapsedMillis + 2000L;
				break;
			case 3: {
				// Builds the language list. HO-LangList limits the languages, with en-GB also
				// matching en-US; exactly one match skips the list, and no match enables every
				// language.
				int count = languageCodes.length;
				languageEnabled = new boolean[count];
				int validLanguages = 0;
				int validIndex = -1;
				String langList;
				if ((langList = getStringProperty("HO-LangList", null)) != null) {
					for (int j = 0; j < count; j++) {
						languageEnabled[j] = false;
						if (langList.indexOf(languageCodes[j]) >= 0
						        || languageCodes[j].compareTo("en-GB") == 0 && langList.indexOf("en-US") >= 0
						        || languageCodes[j].compareTo("en-US") == 0 && langList.indexOf("en-GB") >= 0) {
							languageEnabled[j] = true;
							validIndex = j;
							validLanguages++;
						}
					}
				}
				int chosen;
				if (validLanguages == 1) {
					chosen = validIndex;
				} else {
					if (validLanguages == 0) {
						for (int j = 0; j < count; j++) {
							languageEnabled[j] = true;
						}
					}
					chosen = -1;
				}
				selectedLanguage = chosen;
				if (chosen < 0) {
					selectedLanguage = detectLanguage(null);
					if (selectedLanguage < 0) {
						selectedLanguage = 0;
					}
					// Each item is added while languageIndex points at its language, so string 4
					// yields that language's own name; item ids are the language indices.
					int numItems = uiStrings[0].length;
					showLocalizedMessage(null, -1, 0, 0, false);
					for (int n = 0; n < numItems; n++) {
						languageIndex = (byte) n;
						if (languageEnabled[n]) {
							addItem(getString(4), 4, n);
						}
					}
					selectItem(selectedLanguage);
					languageIndex = (byte) itemIds[selectedIndex];
					refreshMenu();
					setPointer(0, -1);
					break;
				}
				changeState(4);
				break;
			}
			case 4:
				// Splash images at path indices 1 and 2 are optional; a missing path moves
				// straight on.
				if (resourcePaths[1] != null) {
					loadImage(0, 1);
					setPointer(-1, -1);
					timerDeadline = elapsedMillis + 2000L;
					setPointer(-1, -1);
					break;
				}
				changeState(5);
				break;
			case 5:
				changeState(6);
				break;
			case 6:
				if (resourcePaths[2] != null) {
					loadImage(0, 2);
					setPointer(-1, -1);
					timerDeadline = elapsedMillis + 2000L;
					setPointer(-1, -1);
					break;
				}
				changeState(7);
				break;
			case 7:
				loadImage(0, 3);
				setPointer(-1, -1);
				timerDeadline = elapsedMillis + 2000L;
				break;
			case 8:
				// Sound menu: title 42, items 43 and 44, with the current setting highlighted.
				showLocalized(42, -1, 9, 0, false);
				addTextItem(43, 9);
				addTextItem(44, 9);
				selectItem(soundOn ? 0 : 1);
				refreshMenu();
				setPointer(0, -1);
				break;
			case 9:
				// Ends the intro and hands control to the game screen at state 1000.
				introDone = true;
				changeState(1000);
				break;
			case 10: {
				// Built once from the MIDlet-Name, MIDlet-Version and MIDlet-Vendor app properties
				// and localized lines, then shown with auto-scroll, returning to the screen
				// GameSettings.getScreenId(0) names.
				if (aboutText == null) {
					String name = midlet.getAppProperty("MIDlet-Name");
					String version = midlet.getAppProperty("MIDlet-Version");
					String vendor = midlet.getAppProperty("MIDlet-Vendor");
					aboutText = name + "\n\n" + getString(3) + " " + version + "\n\n" + getString(47) + "\n" + vendor
					        + "\n" + getString(2) + "\n\n" + getString(48) + "\n\n" + getString(0) + " "
					        + getString(1);
					String extra;
					if ((extra = GameSettings.getAboutExtra()) != null) {
						aboutText = aboutText + "\n\n" + extra;
					}
				}
				showPrompt(getString(49), aboutText, GameSettings.getScreenId(0), true);
				break;
			}
			case 11:
				setSoundOn(!soundOn);
				changeState(GameSettings.getScreenId(1));
				break;
			case 13: {
				String label;
				if ((label = buildLabel(false)) == null) {
					label = getString(60);
				}
				showPrompt(label, getString(36), GameSettings.getScreenId(2), false);
				break;
			}
			case 14:
				showSelected(61, 37, GameSettings.getScreenId(2));
				break;
			case 15:
				showDemoScreen(false);
				break;
			case 16:
				showMessage(getString(46), 20, GameSettings.getScreenId(0));
				break;
			case 17:
				stopTone();
				introDone = false;
				// Exit confirmation with text 46: OK goes to state 18 when isFullVersion is true,
				// otherwise to 19; cancel goes back to the game.
				showMessage(getString(46), isFullVersion() ? 18 : 19, GameSettings.getScreenId(0));
				break;
			case 18:
				showDemoScreen(true);
				break;
			case 19:
				// The buy-on-exit screen needs "exit" in HO-BuySetup and a store URL. It tries the
				// per-language HO-BuyImage property, else the image at path index 4, and on
				// failure draws text over image 0 with a small system font.
				if (hasMenuSetup(false) && getStoreUrl() != null) {
					demoFlag = true;
					String buyImageUrl = getStringProperty("HO-BuyImage-" + languageCodes[selectedLanguage], null);
					buyImageOk = true;
					if (buyImageUrl == null) {
						if (resourcePaths == null && resourcePaths[4] == null || 0 != loadImage(0, 4)) {
							buyImageOk = false;
						}
					} else if (!loadImageFile(0, buyImageUrl)) {
						buyImageOk = false;
					}
					if (!buyImageOk) {
						loadImage(0, 0);
						// Text colour contrasts with the state-21 background: white on black,
						// otherwise black.
						int color = screen.getBackgroundColor(21) == 0 ? 0xffffff : 0x000000;
						overlayFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
						overlayColor = color;
						resourceIds[2] = -1;
					}
					scheduleTimer(9);
					resetSoftKeys();
					break;
				}
				changeState(21);
				break;
			case 20:
				stopTone();
				// Reads the store URL for the current language before closing.
				storeUrl = getStoreUrl();
				changeState(22);
				break;
			case 21:
				loadImage(0, 0);
				setPointer(-1, -1);
				resetSoftKeys();
				timerDeadline = elapsedMillis + 2000L;
				break;
			case 22:
				// Opens the store URL, if any, then ends the MIDlet; platformRequest failures are
				// ignored.
				if (storeUrl != null) {
					try {
						midlet.platformRequest(storeUrl);
					} catch (Exception _e) {
					}
				}
				destroy();
				midlet.notifyDestroyed();
				break;
			default:
				break;
			}
		} else {
			screen.enterState(previousScreen, currentScreen);
		}
		// historyHint keeps the last state entered at 2000 or above, and 0 otherwise.
		if (currentScreen != historyPrev) {
			historyPrev = historyHint;
			if (newState >= 2000) {
				historyHint = newState;
			} else {
				historyHint = 0;
			}
		}
		overlayDirty = true;
		repaintNeeded = true;
	}

	public final int getState() {
		return currentScreen;
	}

	public static boolean isMenuState(int state) {
		if (state != 2 && state != 4 && state != 6 && state != 7 && state != 16 && state != 19 && state != 21) {
			return false;
		}
		return true;
	}

	/**
	 * States 17 to 22 make up the exit, buy and store flow.
	 */
	public static boolean isOverlayState(int state) {
		if (state >= 17 && state <= 22) {
			return true;
		}
		return false;
	}

	public static boolean isTimedState(int state) {
		if (state >= 2000) {
			return true;
		}
		return false;
	}

	private void drawBackground(Drawer g, int bgColor) {
		if (this.images != null && this.images[0] != null) {
			int imageW = imageWidth(0);
			int imageH = imageHeight(0);
			// Shift binds looser than minus, so this is (canvasWidth - imageW) / 2: a 100-pixel
			// image on 128 gives x 14, and anchor 20 is TOP with LEFT.
			g.drawImage(0, canvasWidth - imageW >> 1, canvasHeight - imageH >> 1, 20);
			return;
		}
	}

	/**
	 * Fills the whole canvas with the screen's background colour for that state; no image is
	 * drawn.
	 */
	public final void drawImage(Drawer g, int screenId) {
		g.setColor(screen.getBackgroundColor(screenId));
		g.fillRect(0, 0, canvasWidth, canvasHeight);
	}

	/**
	 * Loads the bitmap font at resourcePaths[pathIndex] into slot resourceId and returns that id.
	 * It returns -1 when the slot is already filled, pathIndex is negative or loading fails, and a
	 * path already held by another slot shares that font object.
	 */
	public final int loadResource(int resourceId, int pathIndex) {
		if (resourceFonts != null && resourceFonts[resourceId] != null) {
			return -1;
		}
		if (pathIndex < 0) {
			return -1;
		}
		String path = resourcePaths[pathIndex];
		resourceFonts[resourceId] = null;
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		int index;
		int loaded;
		if ((index = findResource(path)) >= 0) {
			resourceFonts[resourceId] = resourceFonts[index];
			fontPaths[resourceId] = path;
			resourceSizes[resourceId] = FONT_SYSTEM_SIZE;
			loaded = 1;
		} else {
			BitmapFont bitmapFont;
			if (!(bitmapFont = new BitmapFont(path)).loaded) {
				loaded = 0;
			} else {
				resourceFonts[resourceId] = bitmapFont;
				fontPaths[resourceId] = path;
				resourceSizes[resourceId] = FONT_SYSTEM_SIZE;
				loaded = 1;
			}
		}
		if (loaded == 0) {
			return -1;
		}
		return resourceId;
	}

	/**
	 * -1 stands for no font and gives height 0.
	 */
	public final int getResourceHeight(int resource) {
		if (resource != -1) {
			return ((BitmapFont) resourceFonts[resource]).lineHeight;
		}
		return 0;
	}

	/**
	 * Encoded text starts after a 4-byte header; advances of the first line's characters are
	 * summed and one trailing spacing is removed. Text that encodes to 4 bytes or fewer is 0 wide.
	 */
	public final int getResourceWidth(int resourceId, String text) {
		BitmapFont font = (BitmapFont) resourceFonts[resourceId];
		byte[] buffer = font.encode(text);
		int index = 4;
		int width = 0;
		int endOfText = buffer.length;
		if (4 >= endOfText) {
			return 0;
		}
		for (; index < endOfText && buffer[index] != '\n' && buffer[index] != '\r'; index++) {
			width += font.charIndex[buffer[index] & 0xFF];
		}
		return width - font.spacing;
	}

	// inserts '\r' line breaks so that no line is wider than maxWidth; the header stores the wrap width and line count
	public final Object wrapText(int resourceId, String text, int maxWidth) {
		byte[] buffer = ((BitmapFont) resourceFonts[resourceId]).encode(text);
		BitmapFont fontData = (BitmapFont) resourceFonts[resourceId];
		if (buffer != null && buffer.length > 4) {
			int lineCount = 0;
			int index = 4;
			int lineStart = 0;
			int lastDivider = 0;
			int length = buffer.length;
			int wrappedWidth;
			// Header bytes 0 and 1 hold the last wrap width, so an equal width returns the buffer
			// unchanged; a different non-zero width first turns the old '\r' breaks back into
			// spaces.
			if ((wrappedWidth = ((buffer[0] & 0x7F) << 8) + (buffer[1] & 0xFF)) != maxWidth) {
				if (wrappedWidth != 0) {
					do {
						if (buffer[index] == '\r') {
							buffer[index] = ' ';
						}
					} while (++index < length);
					index = 4;
				}
				// Each pass measures one line and remembers the last space before a word; a space
				// followed by one of !?;:@/- is not a break point, so the mark stays with its
				// word.
				for (; index < length; index++) {
					int lineWidth = 0;
					while (lineWidth < maxWidth && index < length && buffer[index] != '\n') {
						lineWidth += fontData.charIndex[buffer[index] & 0xFF];
						if (buffer[index] == ' ') {
							if (lineWidth >= maxWidth) {
								if (index + 1 < length && "!?;:@/-".indexOf(buffer[index + 1]) != -1) {
									index++;
									continue;
								}
								lastDivider = index;
								break;
							}
							if (++index < length) {
								if ("!?;:@/-".indexOf(buffer[index]) == -1) {
									lastDivider = index - 1;
								}
								continue;
							}
						}
						index++;
					}
					// Too wide: break at the last space; with no space on the line the word stays
					// whole and the break goes at the next space after it.
					if (lineWidth >= maxWidth) {
						if (lastDivider > lineStart) {
							buffer[lastDivider] = '\r';
							index = lastDivider;
						} else {
							System.out.println("Word is too long: '"
							        + fontData.decode(buffer, lineStart + 1, index - lineStart) + "'");
							for (; index < length && buffer[index] != ' '; index++) {
							}
							if (index < length) {
								buffer[index] = '\r';
								lastDivider = index;
							}
						}
					}
					lineStart = index;
					lineCount++;
				}
				// Records the width in bytes 0 and 1 and the line count in byte 2, so a later call
				// with the same width skips the work.
				buffer[0] = (byte) (maxWidth >> 8);
				buffer[1] = (byte) maxWidth;
				buffer[2] = (byte) lineCount;
			}
		}
		return buffer;
	}

	public final void drawSprite(Drawer drawer, int resourceId, Object text, int x, int y, int height,
	        int offset) {
		// Saves the current clip in the drawer's fields, clips to a band of the given height at y,
		// draws with font slot 0, then restores the clip.
		drawer.width = drawer.graphics.getClipX();
		drawer.height = drawer.graphics.getClipY();
		drawer.offsetY = drawer.graphics.getClipWidth();
		drawer.offsetX = drawer.graphics.getClipHeight();
		drawer.setClip(0, y, canvasWidth, height);
		byte[] buffer = (byte[]) text;
		((BitmapFont) resourceFonts[0]).drawText(drawer.graphics, buffer, x, y, -1, height, offset, 17);
		drawer.graphics.setClip(drawer.width, drawer.height, drawer.offsetY, drawer.offsetX);
	}

	/**
	 * Draws starting lineIndex lines down into the text and returns true when the font's drawText
	 * result has bit 0x400000 set.
	 */
	public final boolean drawSpriteHit(Drawer drawer, int resourceId, Object text, int x, int y, int height,
	        int anchor, int lineIndex) {
		byte[] buffer = (byte[]) text;
		int lineYOffset = lineIndex * ((BitmapFont) resourceFonts[resourceId]).lineHeight;
		if ((((BitmapFont) resourceFonts[resourceId]).drawText(drawer.graphics, buffer, x, y, -1, height,
		        lineYOffset, anchor) & 0x400000) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Height of the text as measured by the font.
	 */
	public final int measureBytes(int resourceId, Object text) {
		byte[] buffer = (byte[]) text;
		BitmapFont font;
		return (font = (BitmapFont) resourceFonts[resourceId]).measureHeight(buffer) - (0 * font.lineHeight);
	}

	/**
	 * Counts '\n' and '\r' after the 4-byte header, plus one: "a\rb\nc" gives 3, and empty text
	 * gives 0.
	 */
	public final int countLines(int resourceId, Object text) {
		byte[] buffer = (byte[]) text;
		int idx = 4;
		int lineCount = 1;
		int endOfText = buffer.length;
		if (4 >= endOfText) {
			return 0;
		}
		for (; idx < endOfText; idx++) {
			if (buffer[idx] == '\n' || buffer[idx] == '\r') {
				lineCount++;
			}
		}
		return lineCount;
	}

	public final void drawTextAt(Drawer drawer, int resource, String text, int x, int y, int anchor) {
		byte[] buffer = ((BitmapFont) resourceFonts[resource]).encode(text);
		((BitmapFont) resourceFonts[resource]).drawText(drawer.graphics, buffer, x, y, -1, -1, 0, anchor);
	}

	/**
	 * Cuts text to fit maxWidth in font slot 0 with ".." added. Characters are taken while each
	 * fits the width left after reserving the ellipsis: with maxWidth 30, a 6-pixel ".." and
	 * 5-pixel letters, "abcdef" keeps four and gives "abcd..". When only the last character fails
	 * and it is narrower than the ellipsis, the whole text is kept.
	 */
	public final String clipString(String text, int width, int maxWidth) {
		int ellipsisWidth = getResourceWidth(0, "..");
		int remaining = maxWidth - ellipsisWidth;
		int endOfText = text.length();
		byte charWidth = 0;
		int index = 0;
		while (index < endOfText) {
			char ch = text.charAt(index);
			if ((charWidth = ((BitmapFont) resourceFonts[0]).charIndex[ch & 0xFF]) > remaining) {
				break;
			}
			index++;
			remaining -= charWidth;
		}
		if (charWidth < ellipsisWidth && index == endOfText - 1) {
			index = endOfText;
		}
		if (index == endOfText) {
			return text;
		}
		return text.substring(0, index) + "..";
	}

	private int findResource(String path) {
		for (int i = 0; i < 16; i++) {
			if (path.equals(fontPaths[i])) {
				return i;
			}
		}
		return -1;
	}

	public final void setResourceId(int resourceId, int slot) {
		resourceIds[slot] = resourceId;
	}

	/**
	 * Sets the OK and cancel targets read by state 12, shows labels 3 and 4, then enters state 12
	 * and hands the text to the screen.
	 */
	public final void showMessage(String text, int okState, int cancelState) {
		okScreen = okState;
		cancelScreen = cancelState;
		setPointer(3, 4);
		changeState(12);
		screen.setMessage(text);
	}

	/**
	 * Takes the label from the HO-Label-<language> app property, else string 29; it is optionally
	 * upper-cased, and a label over 16 characters is cut to its first 15.
	 */
	private String buildLabel(boolean uppercase) {
		String labelPattern = getStringProperty("HO-Label-" + languageCodes[selectedLanguage], null);
		String label;
		if (labelPattern != null && labelPattern.length() != 0) {
			if (labelPattern.indexOf("\\u") >= 0) {
				// expand \\uXXXX escapes from the application property
				StringBuffer stringbuffer = new StringBuffer(labelPattern);
				int index = 0;
				char ac[] = new char[4];
				do {
					// A backslash, 'u' and four hex digits become the single character with that
					// code.
					if (stringbuffer.charAt(index++) == '\\' && stringbuffer.charAt(index) == 'u') {
						stringbuffer.getChars(index + 1, index + 5, ac, 0);
						stringbuffer.setCharAt(index - 1, (char) Integer.parseInt(new String(ac), 16));
						stringbuffer.delete(index, index + 5);
					}
				} while (index < stringbuffer.length());
				label = stringbuffer.toString();
			} else {
				label = labelPattern;
			}
		} else {
			label = getString(29);
		}
		if (uppercase) {
			label = label.toUpperCase();
		}
		if (label.length() > 16) {
			label = label.substring(0, 15);
		}
		return label;
	}

	/**
	 * Per-language HO-URL-<code> app property; an empty value counts as absent.
	 */
	private String getStoreUrl() {
		String url;
		if ((url = getStringProperty("HO-URL-" + languageCodes[selectedLanguage], null)) != null
		        && url.length() != 0) {
			return url;
		}
		return null;
	}

	/**
	 * Reads HO-BuySetup once; the result is true when it contains "menu" (menuType true) or "exit"
	 * (menuType false).
	 */
	private boolean hasMenuSetup(boolean menuType) {
		if (buySetup == null) {
			buySetup = getStringProperty("HO-BuySetup", null);
		}
		if (buySetup != null && buySetup.length() != 0) {
			if (menuType) {
				if (buySetup.indexOf("menu") > -1) {
					return true;
				}
				return false;
			}
			if (buySetup.indexOf("exit") > -1) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Caches its answer in demoState: when the HO-Demo property equals a fixed code, ignoring
	 * case, this returns false, and otherwise true.
	 */
	public final boolean isFullVersion() {
		if (demoState < 0) {
			demoState = 0;
			String code;
			if ((code = midlet.getAppProperty("HO-Demo")) != null
			        && code.toLowerCase().compareTo("73305CP".toLowerCase()) == 0) {
				demoState = 1;
			}
		}
		if (demoState == 1) {
			return false;
		}
		return true;
	}

	/**
	 * Joins strings 32 and 33, each skipped when it reads "NULL", with 34 when a store URL exists
	 * or 35 otherwise.
	 */
	private void showDemoScreen(boolean isDemo) {
		demoFlag = isDemo;
		String lineBreak = "\n";
		String demoText = "";
		if (!"NULL".equals(getString(32))) {
			demoText = demoText + getString(32) + lineBreak;
		}
		if (!"NULL".equals(getString(33))) {
			demoText = demoText + getString(33) + lineBreak;
		}
		String text;
		if (getStoreUrl() != null) {
			text = demoText + getString(34);
		} else {
			text = demoText + getString(35);
		}
		if (ALLOW_DEBUG) {
			System.out.println("demoInit(): text = " + text);
		}
		scheduleTimer(15);
		screen.setDemoText(text);
	}

	/**
	 * Sets the soft labels for the buy screens. The left one is the given label, a custom label
	 * through -99 (except for label 15), or hidden when there is no store URL; the right one is
	 * label 1 with demoFlag, else 2. With demoFlag the screen times out after 5 s, otherwise it
	 * waits for a key.
	 */
	private void scheduleTimer(int leftLabel) {
		if (getStoreUrl() != null) {
			String buyText = null;
			if (leftLabel != 15) {
				buyText = buildLabel(true);
			}
			if (buyText == null) {
				setPointer(leftLabel, demoFlag ? 1 : 2);
			} else {
				overlayText = buyText;
				setPointer(-99, demoFlag ? 1 : 2);
			}
		} else {
			setPointer(-1, demoFlag ? 1 : 2);
		}
		if (demoFlag) {
			timerDeadline = elapsedMillis + 5000L;
			return;
		}
		timerDeadline = 0L;
	}

	private void checkTimers(int nextState) {
		// More than one branch can fire in one frame; the last changeState wins.
		if (getStoreUrl() != null && isKeyHeld(Input.LEFT_SOFT)) {
			changeState(20);
		}
		if (isKeyHeld(Input.RIGHT_SOFT) || demoFlag && isKeyHeld(Input.BACK)) {
			changeState(nextState);
		}
		if (timerDeadline != 0L && elapsedMillis >= timerDeadline) {
			changeState(nextState);
		}
	}

	public final boolean hasBuyLink() {
		if (getStoreUrl() != null && hasMenuSetup(false)) {
			return true;
		}
		return false;
	}

	public final boolean isBuyPending() {
		return buyImageOk;
	}

	public final void showLocalized(int titleId, int rightLabel, int okState, int backState, boolean enableBack) {
		showLocalizedMessage(getString(titleId), rightLabel, okState, backState, enableBack);
	}

	public final void showLocalizedMessage(String title, int rightLabel, int okState, int backState,
	        boolean enableBack) {
		// List mode: no left label, and fire accepts the highlighted item.
		configureOverlay(title, 0, rightLabel, okState, backState, enableBack, Input.FIRE_BIT);
		useItemActions = true;
	}

	/**
	 * Empties the menu list and its selection and cancels the pending history save.
	 */
	private void resetLevelState() {
		listReady = false;
		itemCount = 0;
		scrollOffset = 0;
		selectedIndex = -1;
		firstSelectable = -1;
		lastSelectable = -1;
		scrollFlags = 0;
		secondaryScreen = 0;
		primaryScreen = 0;
		for (int n = 0; n < 32; n++) {
			itemTexts[n] = null;
			itemActions[n] = 0;
			itemIds[n] = 0;
		}
		overlayMessage = null;
		historyDirty = false;
		System.gc();
	}

	public final void addTextItem(int textId, int state) {
		addItem(getString(textId), state, textId);
	}

	public final void addLabel(String label, int action) {
		addItem(label, action, -1);
	}

	/**
	 * Items past 32 are dropped. The first item with a non-zero action becomes the first
	 * selectable item and the initial selection.
	 */
	public final void addItem(String text, int action, int id) {
		if (itemCount < 32) {
			itemTexts[itemCount] = text;
			itemActions[itemCount] = action;
			itemIds[itemCount] = id;
			if (action != 0) {
				if (firstSelectable < 0) {
					firstSelectable = itemCount;
					selectedIndex = itemCount;
				}
				lastSelectable = itemCount;
			}
			itemCount++;
			listReady = false;
		}
	}

	public final String getOverlayMessage() {
		return overlayMessage;
	}

	public final int getSelected() {
		return selectedIndex;
	}

	public final int getSelectedValue() {
		if (selectedIndex < 0) {
			return -1;
		}
		return itemIds[selectedIndex];
	}

	public final String getItemText(int n) {
		return itemTexts[n];
	}

	private void selectItem(int i) {
		// Only an index inside the list with a positive action is taken.
		if (i >= 0 && i < itemCount && itemActions[i] > 0) {
			selectedIndex = i;
			refreshSelection();
		}
	}

	public final int getTopIndex() {
		return scrollOffset;
	}

	public final int getScrollLimit() {
		return scrollLimit;
	}

	public final void setScrollLimit(int limit) {
		scrollLimit = limit;
		if (scrollLimit > itemCount) {
			scrollLimit = itemCount;
		}
		refreshSelection();
	}

	public final int getItemCount() {
		return itemCount;
	}

	/**
	 * Defaults to 4 visible rows and restores the selection saved in history when its item id
	 * still matches, else the first selectable item. It then trims the history after this entry
	 * and scrolls until the selection shows: 4 rows and selection 5 give scrollOffset 2.
	 */
	private void refreshSelection() {
		if (itemCount == 0) {
			listReady = false;
			return;
		}
		if (scrollLimit < 0) {
			scrollLimit = 4;
		}
		if (scrollLimit == 0) {
			listReady = false;
			return;
		}
		int histIdx;
		if ((histIdx = findTableIndex(currentScreen)) != -1) {
			selectedIndex = historySize > 0 && histIdx < historyCount ? historySelections[histIdx] : -1;
			int value = getSelectedValue();
			if (value != (historySize > 0 && histIdx < historyCount ? historyValues[histIdx] : -1)
			        || selectedIndex >= itemCount) {
				selectedIndex = firstSelectable;
			}
			historyCount = histIdx + 1;
		}
		scrollOffset = 0;
		while (selectedIndex > scrollOffset + scrollLimit - 1) {
			scrollOffset++;
		}
		updateScrollFlags();
		// Lists of two or fewer items use wrapDefault.
		if (itemCount <= 2) {
			wrapNav = wrapDefault;
		}
		listReady = true;
		historyDirty = true;
	}

	/**
	 * Moves the highlight on up or down, skipping items whose action is not positive, and wraps at
	 * the ends when wrapNav is set; with no selection it scrolls the view instead. Accept keys
	 * enter the highlighted item's state, and otherwise processInput handles the soft and back
	 * keys.
	 */
	public final void handleNavigation() {
		if (listReady && itemCount != 0) {
			scrollFlags = wrapNav ? 17 : 0;
			boolean up = isKeyHeld(Input.UP_BIT);
			boolean down = isKeyHeld(Input.DOWN_BIT);
			if (selectedIndex >= 0) {
				if (down) {
					if (selectedIndex < lastSelectable) {
						do {
							selectedIndex++;
						} while (itemActions[selectedIndex] <= 0);
						while (selectedIndex > scrollOffset + scrollLimit - 1) {
							scrollOffset++;
						}
					} else if (wrapNav) {
						selectedIndex = firstSelectable;
						scrollOffset = 0;
					}
					screen.playSoundEvent(2);
				}
				if (up) {
					if (selectedIndex > firstSelectable) {
						do {
							selectedIndex--;
						} while (itemActions[selectedIndex] <= 0);
						while (selectedIndex < scrollOffset) {
							scrollOffset--;
						}
					} else if (wrapNav) {
						selectedIndex = lastSelectable;
						// Wrapping upward shows the last page.
						scrollOffset = itemCount - scrollLimit;
						if (scrollOffset < 0) {
							scrollOffset = 0;
						}
					}
					screen.playSoundEvent(1);
				}
			} else {
				if (down) {
					if (scrollOffset < itemCount - scrollLimit) {
						scrollOffset++;
					}
					screen.playSoundEvent(2);
				}
				if (up) {
					if (scrollOffset > 0) {
						scrollOffset--;
					}
					screen.playSoundEvent(1);
				}
			}
			updateScrollFlags();
			if (isKeyHeld(acceptMask)) {
				changeState(itemActions[selectedIndex]);
				return;
			}
			processInput();
			return;
		}
	}

	/**
	 * With a selection, 0x10 means items above it and 1 items below; without one, 1 means rows
	 * hidden above and 0x10 rows hidden below. wrapNav sets both.
	 */
	private void updateScrollFlags() {
		scrollFlags = wrapNav ? 17 : 0;
		if (selectedIndex >= 0) {
			if (selectedIndex > firstSelectable) {
				scrollFlags |= 0x10;
			}
			if (selectedIndex < lastSelectable) {
				scrollFlags |= 1;
				return;
			}
		} else {
			if (scrollOffset > 0) {
				scrollFlags |= 1;
			}
			if (scrollOffset < itemCount - scrollLimit) {
				scrollFlags |= 0x10;
			}
		}
	}

	public final void refreshMenu() {
		refreshSelection();
		screen.onMenuRefresh();
	}

	/**
	 * Adds the pause menu items: string 50 to state 10, a buy entry when HO-BuySetup has "menu"
	 * and a URL exists, and string 41 to state 17.
	 */
	protected final void onSoftLeft() {
		addTextItem(50, 10);
		if (hasMenuSetup(true) && getStoreUrl() != null) {
			if (isFullVersion()) {
				addTextItem(30, 15);
			} else {
				addItem(buildLabel(false), 16, -1);
			}
		}
		addTextItem(41, 17);
	}

	protected final void onSoftRight() {
		if (hasMenuSetup(true) && getStoreUrl() != null) {
			if (isFullVersion()) {
				addTextItem(30, 14);
				return;
			}
			addItem(buildLabel(false), 13, -1);
			return;
		}
	}

	public final void showSelected(int titleId, int textId, int backState) {
		showPrompt(titleId >= 0 ? getString(titleId) : null, getString(textId), backState, false);
	}

	/**
	 * Opens a text view with right label 2 and back going to backState; the screen prepares the
	 * text, and inputMin and inputMax stay 0 until setRange, so updateRange moves nothing before
	 * then.
	 */
	public final void showPrompt(String title, String text, int backState, boolean autoScroll) {
		configureOverlay(title, -1, 2, 0, backState, true, 0);
		promptText = text;
		inputMin = 0;
		inputMax = 0;
		inputValue = 0;
		autoScrolling = autoScroll;
		preparedText = screen.prepareText(promptText, title, autoScroll);
		inputStartTime = elapsedMillis;
	}

	public final Object getPreparedText() {
		return preparedText;
	}

	public final void setRange(int min, int max) {
		inputMin = min;
		inputMax = max;
	}

	public final int getRangeValue() {
		return inputValue;
	}

	public final boolean hasMoreRange() {
		if (inputValue < inputMax - inputMin) {
			return true;
		}
		return false;
	}

	public final void updateRange() {
		if (inputMin < inputMax) {
			if (autoScrolling) {
				int fontHeight = getResourceHeight(resourceIds[4]);
				int delta;
				if ((delta = inputStep) < 0) {
					if (frameCount % -delta == 0L) {
						delta = 1;
					} else {
						delta = 0;
					}
				}
				// Auto-scroll waits inputDelay ms after the prompt opened.
				if (elapsedMillis > inputStartTime + inputDelay) {
					inputValue += delta;
				}
				// Auto-scroll ends once it passes inputMax lines' worth of pixels.
				if (inputValue > inputMax * fontHeight) {
					changeState(secondaryScreen);
				}
				repaintNeeded = true;
			} else {
				boolean up = isKeyHeld(Input.UP_BIT);
				if (isKeyHeld(Input.DOWN_BIT)) {
					inputValue++;
					screen.playSoundEvent(16);
				}
				if (up) {
					inputValue--;
					screen.playSoundEvent(16);
				}
				// Manual scrolling is clamped to 0 through inputMax - inputMin.
				int range = inputMax - inputMin;
				if (inputValue > range) {
					inputValue = range;
				}
				if (inputValue < 0) {
					inputValue = 0;
				}
			}
		}
		processInput();
	}

	public final boolean isAutoScrolling() {
		return autoScrolling;
	}

	public final void showUpdatePrompt() {
		configureOverlay(getString(70), -1, 2, 0, 1001, true, Input.FIRE_BIT);
	}

	/**
	 * Clears the list and sets up the prompt: title, soft labels, targets for accept and left
	 * (primary) and back and right (secondary), whether back works, and which keys accept.
	 */
	private void configureOverlay(String message, int leftLabel, int rightLabel, int primary, int secondary,
	        boolean enableSecondary, int mask) {
		resetLevelState();
		overlayMessage = message;
		primaryScreen = primary;
		secondaryScreen = secondary;
		secondaryEnabled = enableSecondary;
		acceptMask = mask;
		wrapNav = true;
		setPointer(leftLabel, rightLabel);
	}

	/**
	 * Soft keys act only while their label shows. Left goes to primaryScreen, or in list mode to
	 * the highlighted item's state; right and back go to secondaryScreen, and the accept mask goes
	 * to primaryScreen.
	 */
	public final void processInput() {
		if (isKeyHeld(Input.LEFT_SOFT) && leftSoftLabel != -1) {
			screen.playSoundEvent(4);
			if (primaryScreen != 0) {
				changeState(primaryScreen);
			} else if (useItemActions && selectedIndex >= 0 && selectedIndex < itemCount) {
				changeState(itemActions[selectedIndex]);
			}
		}
		if (isKeyHeld(Input.RIGHT_SOFT) && rightSoftLabel != -1) {
			screen.playSoundEvent(8);
			if (secondaryScreen != 0) {
				changeState(secondaryScreen);
			}
		}
		if (isKeyHeld(Input.BACK) && secondaryEnabled && secondaryScreen != 0) {
			screen.playSoundEvent(8);
			changeState(secondaryScreen);
		}
		if (isKeyHeld(acceptMask) && primaryScreen != 0) {
			screen.playSoundEvent(4);
			changeState(primaryScreen);
		}
	}

	public final void allocateTables() {
		historyScreens = new int[20];
		historySelections = new int[20];
		historyValues = new int[20];
		historySize = 20;
		historyCount = 0;
	}

	/**
	 * Returns the history entry for that state, or -1.
	 */
	private int findTableIndex(int menuState) {
		if (historySize > 0) {
			for (int n = 0; n < historyCount; n++) {
				if (historyScreens[n] == menuState) {
					return n;
				}
			}
		}
		return -1;
	}

	/**
	 * Stores the flag and saves settings at once; turning sound on restarts the resume sound from
	 * state 8 on unless it already plays, and turning it off stops all sound.
	 */
	public final void setSoundOn(boolean value) {
		boolean wasOn = soundOn;
		soundOn = value;
		saveToRecord();
		if (soundOn) {
			if (resumeSlot >= 0 && currentScreen >= 8
			        && (soundQueue != null ? soundQueue.getPlayingIndex() : -1) != resumeSlot) {
				playTone(resumeSlot, true);
				return;
			}
		} else if (wasOn) {
			stopTone();
		}
	}

	public final boolean isSoundOn() {
		return soundOn;
	}

	/**
	 * Byte 0 is 1; bytes 1 and 2 hold the sound and vibration flags.
	 */
	private void saveToRecord() {
		byte[] saved = new byte[3];
		saved[0] = 1;
		saved[1] = (byte) (soundOn ? 1 : 0);
		saved[2] = (byte) (vibrateOn ? 1 : 0);
		writeRecord(0, saved);
	}

	public static void saveRecord(byte[] data) {
		writeRecord(1, data);
	}

	public static byte[] loadSaved() {
		return readRecord(1);
	}

	/**
	 * Creates the store if needed; a new store gets the data as record 1, and an existing one has
	 * record 1 replaced. Errors are swallowed.
	 */
	private static void writeRecord(int index, byte[] data) {
		try {
			String saveName = saveStoreName + "_" + index;
			RecordStore savedata;
			if ((savedata = RecordStore.openRecordStore(saveName, true)).getNumRecords() == 0) {
				savedata.addRecord(data, 0, data.length);
			} else {
				savedata.setRecord(1, data, 0, data.length);
			}
			savedata.closeRecordStore();
		} catch (Exception e) {
			if (ALLOW_DEBUG) {
				System.out.println("savedataWrite() - Exception: " + e.toString());
			}
		}
	}

	/**
	 * Returns record 1 of the store, or null when the store does not exist or reading fails.
	 */
	private static byte[] readRecord(int index) {
		byte[] data = null;
		try {
			String saveName = saveStoreName + "_" + index;
			RecordStore savedata;
			if ((savedata = RecordStore.openRecordStore(saveName, false)) == null) {
				return null;
			}
			data = savedata.getRecord(1);
			savedata.closeRecordStore();
		} catch (RecordStoreNotFoundException _e) {
			return null;
		} catch (Exception e) {
			if (ALLOW_DEBUG) {
				System.out.println("savedataRead() - Exception: " + e.toString());
			}
		}
		return data;
	}

	/**
	 * Returns the slot, or -1 when the path is missing or the image fails to load.
	 */
	public final int loadImage(int slot, int pathIndex) {
		String filename;
		if ((filename = resourcePaths[pathIndex]) == null) {
			return -1;
		}
		if (!loadImageFile(slot, filename)) {
			return -1;
		}
		return slot;
	}

	public final void unloadImage(int slot) {
		images[slot] = null;
		System.gc();
	}

	/**
	 * Out-of-range ids are ignored.
	 */
	public final void clearImage(int id) {
		if (id < 0) {
			return;
		}
		if (id >= images.length) {
			return;
		}
		images[id] = null;
		System.gc();
	}

	public final Image getImage(int id) {
		return (Image) images[id];
	}

	public final boolean hasImage(int id) {
		if (images[id] != null) {
			return true;
		}
		return false;
	}

	public final int imageWidth(int id) {
		return ((Image) images[id]).getWidth();
	}

	public final int imageHeight(int id) {
		return ((Image) images[id]).getHeight();
	}

	/**
	 * Adds a leading slash and the .png suffix, so "title" loads "/title.png"; a failure gives
	 * false and leaves the slot as it was.
	 */
	private boolean loadImageFile(int slot, String name) {
		if (!name.startsWith("/")) {
			name = "/" + name;
		}
		try {
			images[slot] = Image.createImage(name + ".png");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Binds sound slot queueIndex, if empty, to the path at resourcePaths[resourceIndex]. Paths
	 * starting with /beep are flagged 0x40000 and play as a tone; another slot with the same path
	 * lends its player, and otherwise the SoundPlayer loads it. Returns the slot, or -1.
	 */
	public final int queueSound(int queueIndex, int resourceIndex, int flags) {
		if (queueIndex >= 0 && queueIndex < 24 && resourceNames[queueIndex] == null) {
			String path;
			if ((path = resourcePaths[resourceIndex]) != null && path != "") {
				if (!path.startsWith("/")) {
					path = "/" + path;
				}
				resourceNames[queueIndex] = path;
				resourceFlags[queueIndex] = flags;
				if (!path.startsWith("/beep") && this.soundQueue != null) {
					for (int i = 0; i < 24; i++) {
						if (i != queueIndex && path.equals(resourceNames[i])) {
							// share the already loaded player
							if (soundQueue.players[i] == null) {
								return -1;
							}
							soundQueue.players[queueIndex] = soundQueue.players[i];
							return queueIndex;
						}
					}
					if (!this.soundQueue.load(queueIndex)) {
						return -1;
					}
					return queueIndex;
				}
				resourceFlags[queueIndex] |= 0x40000;
				return queueIndex;
			}
			return -1;
		}
		return -1;
	}

	public final void onGameEnd() {
		playTone(2, false);
	}

	public final void resumeSound() {
		playTone(0, true);
	}

	public final void stopSound() {
		// Leaves slot 0 alone when it is flagged 0x20000 or 0x40000; otherwise its player is
		// released.
		if ((resourceFlags[0] & 0x60000) != 0) {
			return;
		}
		if (soundQueue != null) {
			soundQueue.release(0);
		}
	}

	private void stopTone() {
		if (soundQueue != null) {
			soundQueue.releaseAll();
		}
	}

	/**
	 * Picks the first named slot flagged 0x10000 as the resume sound, or none when disabled.
	 */
	final void updateResume(boolean enabled) {
		resumeSlot = -1;
		if (enabled) {
			int slot = -1;
			for (int i = 0; i < 24; i++) {
				if (resourceNames[i] != null && (resourceFlags[i] & 0x10000) != 0) {
					slot = i;
					break;
				}
			}
			resumeSlot = slot;
			return;
		}
	}

	final void setUpdateFlag(boolean value) {
		updateFlag = value;
	}

	public final String getResourceName(int slot) {
		return resourceNames[slot];
	}

	public final int getResourceFlags(int slot) {
		return resourceFlags[slot] & 0xFFFF;
	}

	public final boolean getUpdateFlag() {
		return updateFlag;
	}

	/**
	 * Plays only with sound on and the intro done. Beep slots, and any slot when there is no
	 * queue, give a short tone; other slots start a new thread running the SoundPlayer with that
	 * slot and its loop flag.
	 */
	private void playTone(int queueSlot, boolean looping) {
		if (soundOn && introDone) {
			if (queueSlot == -1) {
				return;
			}
			if ((resourceFlags[queueSlot] & 0x40000) != 0) {
				playBeep();
				return;
			}
			if (this.soundQueue == null) {
				playBeep();
				return;
			}
			SoundPlayer player = this.soundQueue;
			player.index = queueSlot;
			player.looped[queueSlot] = looping;
			new Thread(player).start();
			return;
		}
	}

	/**
	 * Manager.playTone with note 64 for 200 ms at volume 70; failures are ignored.
	 */
	private static void playBeep() {
		try {
			Manager.playTone(64, 200, 70);
			return;
		} catch (Exception _e) {
			return;
		}
	}

	public static String getStringById(int id) {
		return getString(id);
	}

	/**
	 * Matches microedition.locale against languageCodes ignoring case. An exact match gives the
	 * index; a match on the first two letters gives the index with bit 15 set, so fr-CA gives 1 |
	 * 0x8000; no locale or no match gives -1.
	 */
	private static int detectLanguage(String loc) {
		int languageId = -1;
		String languageCode;
		try {
			languageCode = System.getProperty("microedition.locale");
		} catch (Exception _e) {
			languageCode = null;
		}
		if (languageCode != null) {
			for (int i = 0; i < languageCodes.length; i++) {
				if (languageCodes[i].toLowerCase().compareTo(languageCode.toLowerCase()) == 0) {
					languageId = i;
					break;
				}
			}
			if (languageId == -1) {
				for (int i = 0; i < languageCodes.length; i++) {
					if (languageCodes[i].toLowerCase().substring(0, 2)
					        .compareTo(languageCode.toLowerCase().substring(0, 2)) == 0) {
						// a match on the language part alone is flagged with bit 15
						return i | 0x8000;
					}
				}
				return languageId;
			}
			return languageId;
		}
		return languageId;
	}

	/**
	 * Ids 0 to 3 come from aboutStrings and 4 to 11 from uiStrings in the current language. Id 12
	 * + n reads entry n of a table of 4-byte offsets, skips that offset from just past the entry,
	 * skips 2 more bytes and reads a UTF string. Read errors print and give null.
	 */
	private static String getString(int textId) {
		try {
			if (textId <= 3) {
				return aboutStrings[textId];
			}
			if (textId <= 11) {
				return uiStrings[textId - 4][languageIndex];
			}
			textId -= 12;
			babbleStream.reset();
			babbleStream.skip(textId << 2);
			babbleStream.skip(babbleStream.readInt());
			babbleStream.skip(2L);
			return babbleStream.readUTF();
		} catch (IOException _e) {
			System.out.println("Couldn't find word " + textId + " " + _e);
			return null;
		}
	}
}
