/*
 * Handles the menu screens, states 1000 to 1999, and passes every state of 2000 and above to the
 * CribbageGame view. HelpCanvas calls enterState and leaveState on each change, update on each
 * tick and paintState to draw. enterState builds each menu anew, so option labels are refreshed by
 * changing back into OPTIONS. onLoaded reads the saved difficulty, hint bits and six win/loss
 * counters, and saveStats writes them in the same order. The class also supplies drawing helpers
 * for the table: a gradient background, arrows, fonts and a scrolling tip box.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

// The game's screens of state 1000 and above (menus, options, statistics, help and the table),
// their painting, and the settings and results kept across restarts.
public final class GameSettings {

	// states
	private static final int MAIN_MENU = 1000;
	/**
	 * START_MATCH + mode (1001 to 1003) starts a match, while 1000 itself shows the main menu.
	 */
	private static final int START_MATCH = 1000; // + game mode
	private static final int OPTIONS = 1100;
	/**
	 * Entering DIFFICULTY cycles the difficulty and returns to OPTIONS; entering HINTS + mode
	 * (1102 to 1104) toggles that game's tips.
	 */
	private static final int DIFFICULTY = 1101;
	private static final int HINTS = 1101; // + game mode
	private static final int STATISTICS = 1200;
	private static final int HELP_MENU = 1300;
	/**
	 * HELP + mode (1301 to 1303) shows that game's rules.
	 */
	private static final int HELP = 1300; // + game mode
	private static final int GAME_MENU = 1900;
	/**
	 * Returns to the table state saved in gameState.
	 */
	private static final int BACK_TO_GAME = 1901;
	private static final int MATCH_OVER = 1902;

	// resource paths given to HelpCanvas by the MIDlet
	private static final int PATH_FONT = 5;
	private static final int PATH_SMALL_FONT = 6;
	private static final int PATH_MENU_FONT = 7;
	private static final int PATH_BEEP = 8;
	private static final int PATH_CARDS = 9;
	private static final int PATH_BUTTON = 10;
	private static final int PATH_FACES = 11;
	private static final int PATH_SEAT = 12;
	private static final int PATH_SEAT_ON = 13;

	// font slots: 0 table text, 1 menus and texts, 2 small text and digits, 3 the portrait placeholder
	private static final int MENU_FONT = 1;

	// string ids of the game's own texts
	private static final int TEXT_TITLE = 180; // + game mode: the game's name
	private static final int TEXT_OPTIONS = 184;
	private static final int TEXT_STATISTICS = 185;
	private static final int TEXT_HELP = 186;
	private static final int TEXT_SOUND = 187;
	private static final int TEXT_DIFFICULTY = 188;
	private static final int TEXT_TIPS = 189;
	private static final int TEXT_ON = 190;
	private static final int TEXT_OFF = 191;
	private static final int TEXT_EASY = 192; // + difficulty
	private static final int TEXT_BACK = 195;
	private static final int TEXT_CONTINUE = 196;
	private static final int TEXT_MAIN_MENU = 197;
	private static final int TEXT_PLAY_AGAIN = 198;
	private static final int TEXT_MATCH_OVER = 199;
	private static final int TEXT_GAME_MENU = 200;
	private static final int TEXT_WON = 201;
	private static final int TEXT_LOST = 202;
	private static final int TEXT_RULES = 203; // + game mode
	private static final int TEXT_KEYS = 209;

	// hintFlags bit of each game mode (1 Hearts, 2 Spades, 3 Gin Rummy)
	private static final int[] HINT_BITS = { 0, 4, 8, 2 };

	/**
	 * Set by setCanvas, so they are valid only after it has run.
	 */
	static int screenWidth;
	static int screenHeight;
	static int centerX;
	static int centerY;

	/**
	 * 1 Hearts, 2 Spades, 3 Gin Rummy, taken from the START_MATCH state that was entered.
	 */
	int gameMode = 0;
	int avatar = 0;
	boolean resultShown = false;
	int hintFlags = 14;
	/**
	 * How many tip lines do not fit in the box; drawHelp shows the down arrow while scroll is
	 * below it.
	 */
	int maxHelpScroll = 0;
	/**
	 * Saved by saveStats and shown on the statistics screen.
	 */
	int heartsWins = 0;
	int heartsLosses = 0;
	int spadesWins = 0;
	int spadesLosses = 0;
	int ginWins = 0;
	int ginLosses = 0;

	private HelpCanvas canvas = null;
	private CribbageGame view = null;
	/**
	 * The font slot drawString uses.
	 */
	private int font = 0;
	/**
	 * The table state left for the game menu; BACK_TO_GAME returns to it.
	 */
	private int gameState = 0;
	private Object message = null;
	private Object demoText = null;
	private Object tipText = null;
	/**
	 * Tip box geometry set by showTip and used by drawHelp.
	 */
	private int tipX;
	private int tipY;
	private int tipWidth;
	private int tipRows;

	public final void setCanvas(HelpCanvas helpCanvas) {
		canvas = helpCanvas;
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
		canvas.allocateTables();
	}

	/**
	 * Fonts go into slots 0 to 3, with slot 3 loaded from the menu font path again. The view is
	 * created before the saved data is read, because difficulty is stored in the view.
	 */
	public final void onLoaded() {
		canvas.loadResource(0, PATH_FONT);
		canvas.loadResource(MENU_FONT, PATH_MENU_FONT);
		canvas.loadResource(2, PATH_SMALL_FONT);
		canvas.loadResource(3, PATH_MENU_FONT);
		canvas.setResourceId(MENU_FONT, 2);
		canvas.setResourceId(MENU_FONT, 4);
		canvas.loadImage(8, PATH_CARDS);
		canvas.loadImage(10, PATH_BUTTON);
		canvas.loadImage(3, PATH_SEAT);
		canvas.loadImage(4, PATH_SEAT_ON);
		canvas.loadImage(15, PATH_FACES);
		canvas.queueSound(2, PATH_BEEP, 0);
		view = new CribbageGame(this, canvas);
		// Layout: difficulty byte, hintFlags byte, then six ints. If the record is short, the
		// fields read before the failure keep their loaded values and the rest keep their
		// defaults.
		byte[] saved = HelpCanvas.loadSaved();
		if (saved != null) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
				view.difficulty = in.readByte();
				hintFlags = in.readByte();
				heartsWins = in.readInt();
				heartsLosses = in.readInt();
				spadesWins = in.readInt();
				spadesLosses = in.readInt();
				ginWins = in.readInt();
				ginLosses = in.readInt();
			} catch (Exception e) {
			}
		}
	}

	// keeps the options and the results with the HelpCanvas record store
	final void saveStats() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(view.difficulty);
			out.writeByte(hintFlags);
			out.writeInt(heartsWins);
			out.writeInt(heartsLosses);
			out.writeInt(spadesWins);
			out.writeInt(spadesLosses);
			out.writeInt(ginWins);
			out.writeInt(ginLosses);
			HelpCanvas.saveRecord(bytes.toByteArray());
		} catch (Exception e) {
		}
	}

	public static int getScreenId(int which) {
		if (which == 1) {
			return OPTIONS;
		}
		return MAIN_MENU;
	}

	public static String getAboutExtra() {
		return HelpCanvas.getStringById(TEXT_KEYS);
	}

	/**
	 * Table states go to the view, the statistics and rules screens scroll through updateRange,
	 * and the menus use handleNavigation.
	 */
	public final void update(int state) {
		if (state >= 2000) {
			view.update();
		} else if (state == STATISTICS || state > HELP && state <= HELP + 3) {
			canvas.updateRange();
		} else {
			canvas.handleNavigation();
		}
	}

	public final void enterState(int previous, int state) {
		if (state >= 2000) {
			return;
		}
		canvas.setScroll(-1);
		switch (state) {
		case MAIN_MENU:
			canvas.showLocalized(TEXT_TITLE, -1, 0, 0, true);
			for (int mode = 1; mode <= 3; mode++) {
				canvas.addTextItem(TEXT_TITLE + mode, START_MATCH + mode);
			}
			canvas.addTextItem(TEXT_OPTIONS, OPTIONS);
			canvas.addTextItem(TEXT_STATISTICS, STATISTICS);
			canvas.addTextItem(TEXT_HELP, HELP_MENU);
			canvas.onSoftLeft();
			canvas.refreshMenu();
			break;
		case START_MATCH + 1:
		case START_MATCH + 2:
		case START_MATCH + 3:
			// State 1002 gives mode 2. Clearing the engine makes the view start a new match.
			gameMode = state - START_MATCH;
			view.engine = null;
			view.start();
			break;
		case OPTIONS:
			canvas.showLocalized(TEXT_OPTIONS, 2, 0, MAIN_MENU, true);
			// Choosing the sound item goes to state 11, which HelpCanvas handles.
			canvas.addItem(getString(TEXT_SOUND) + ": " + getString(canvas.isSoundOn() ? TEXT_ON : TEXT_OFF), 11,
			        TEXT_SOUND);
			canvas.addItem(getString(TEXT_DIFFICULTY) + ": " + getString(TEXT_EASY + view.difficulty), DIFFICULTY,
			        TEXT_DIFFICULTY);
			for (int mode = 1; mode <= 3; mode++) {
				canvas.addItem(getString(TEXT_TITLE + mode) + " " + getString(TEXT_TIPS) + ": "
				        + getString((hintFlags & HINT_BITS[mode]) != 0 ? TEXT_ON : TEXT_OFF), HINTS + mode,
				        TEXT_TITLE + mode);
			}
			canvas.addTextItem(TEXT_BACK, MAIN_MENU);
			canvas.refreshMenu();
			break;
		case DIFFICULTY:
			// Difficulty cycles 0, 1, 2, 0. Changing back to OPTIONS rebuilds the menu with the
			// new label.
			view.difficulty = (view.difficulty + 1) % 3;
			saveStats();
			canvas.changeState(OPTIONS);
			break;
		case HINTS + 1:
		case HINTS + 2:
		case HINTS + 3:
			// State 1103 is mode 2, which flips bit 8.
			hintFlags ^= HINT_BITS[state - HINTS];
			saveStats();
			canvas.changeState(OPTIONS);
			break;
		case STATISTICS: {
			StringBuffer text = new StringBuffer();
			// Wins of mode m sit at counts[2m - 2] and losses at counts[2m - 1].
			int[] counts = { heartsWins, heartsLosses, spadesWins, spadesLosses, ginWins, ginLosses };
			for (int mode = 1; mode <= 3; mode++) {
				text.append(getString(TEXT_TITLE + mode)).append('\n').append(getString(TEXT_WON)).append(": ")
				        .append(counts[mode * 2 - 2]).append("    ").append(getString(TEXT_LOST)).append(": ")
				        .append(counts[mode * 2 - 1]).append("\n\n");
			}
			canvas.showPrompt(getString(TEXT_STATISTICS), text.toString(), MAIN_MENU, false);
			break;
		}
		case HELP_MENU:
			canvas.showLocalized(TEXT_HELP, 2, 0, MAIN_MENU, true);
			for (int mode = 1; mode <= 3; mode++) {
				canvas.addTextItem(TEXT_TITLE + mode, HELP + mode);
			}
			canvas.refreshMenu();
			break;
		case HELP + 1:
		case HELP + 2:
		case HELP + 3:
			// Back leads to the game menu when the rules were opened from it, and to the help menu
			// otherwise.
			canvas.showPrompt(getString(TEXT_HELP), getString(TEXT_RULES + state - HELP),
			        previous == GAME_MENU ? GAME_MENU : HELP_MENU, false);
			break;
		case GAME_MENU:
			// Only a table state is stored, so coming back from in-game help does not overwrite
			// the table state to return to.
			if (previous >= 2000) {
				gameState = previous;
			}
			canvas.showLocalized(TEXT_GAME_MENU, 2, 0, BACK_TO_GAME, true);
			canvas.addTextItem(TEXT_CONTINUE, BACK_TO_GAME);
			canvas.addTextItem(TEXT_HELP, HELP + gameMode);
			canvas.addTextItem(TEXT_MAIN_MENU, MAIN_MENU);
			canvas.refreshMenu();
			break;
		case BACK_TO_GAME:
			canvas.changeState(gameState);
			view.updateHints();
			break;
		case MATCH_OVER:
			canvas.showLocalized(TEXT_MATCH_OVER, -1, 0, 0, true);
			canvas.addTextItem(TEXT_PLAY_AGAIN, START_MATCH + gameMode);
			canvas.addTextItem(TEXT_STATISTICS, STATISTICS);
			canvas.addTextItem(TEXT_MAIN_MENU, MAIN_MENU);
			canvas.refreshMenu();
			break;
		default:
			break;
		}
	}

	public final void leaveState(int state, int next) {
		// back at the table (also when an engine event takes it from the game menu): the right soft key
		// opens the game menu again, and its label hides after a while as at the start of a match
		if (state < 2000 && next >= 2000) {
			canvas.setScroll(45);
			canvas.setPointer(-1, 7);
		}
		// The view's images are released only when a game menu or the match-over menu leads to the
		// main menu.
		if ((state == GAME_MENU || state == MATCH_OVER) && next == MAIN_MENU) {
			view.releaseImages();
		}
	}

	public final void paintState(int state, Drawer drawer, boolean full) {
		if (state >= 2000) {
			view.paint(drawer);
			return;
		}
		paintBackground(drawer, state);
		// 1301 to 1303 and the statistics screen are scrolling texts; every other state below 2000
		// is drawn as a menu.
		if (state == STATISTICS || state > HELP && state <= HELP + 3) {
			paintText(drawer);
		} else {
			paintMenu(drawer);
		}
	}

	public final int getBackgroundColor(int state) {
		return 0x0E3A1E;
	}

	public final void paintBackground(Drawer drawer, int state) {
		drawBackground(drawer, 0x1E6A3A, 0x06180C);
	}

	// a vertical gradient over the whole screen, from color top to color bottom
	static void drawBackground(Drawer drawer, int top, int bottom) {
		// Bands of 4 pixels. Each 8-bit channel moves linearly with y / screenHeight, and the
		// shift binds after the addition, so each result goes back into its own channel. At half
		// height a channel going from 0x1E (30) to 0x06 (6) is 30 - 24 / 2 = 18.
		drawer.setClip(0, 0, screenWidth, screenHeight);
		for (int y = 0; y < screenHeight; y += 4) {
			int color = 0;
			for (int shift = 0; shift <= 16; shift += 8) {
				int from = top >> shift & 0xFF;
				int to = bottom >> shift & 0xFF;
				color |= from + (to - from) * y / screenHeight << shift;
			}
			drawer.setColor(color);
			drawer.fillRect(0, y, screenWidth, 4);
		}
	}

	// a small arrow: dir 0 up, 1 left, 2 down, 3 right; dimmed when not active
	static void drawArrow(Drawer drawer, int x, int y, int dir, boolean active) {
		drawer.setColor(active ? 0xFFE080 : 0x808080);
		switch (dir) {
		case 0:
			drawer.fillTriangle(x, y - 2, x - 3, y + 2, x + 3, y + 2);
			break;
		case 1:
			drawer.fillTriangle(x - 2, y, x + 2, y - 3, x + 2, y + 3);
			break;
		case 2:
			drawer.fillTriangle(x, y + 2, x - 3, y - 2, x + 3, y - 2);
			break;
		default:
			drawer.fillTriangle(x + 2, y, x - 2, y - 3, x - 2, y + 3);
			break;
		}
	}

	public final void paintMenu(Drawer drawer) {
		// Rows are lineHeight + 4 apart from contentTop. Only items topIndex up to topIndex +
		// scrollLimit are drawn, and arrows show when items are hidden above or below.
		int lineHeight = canvas.getResourceHeight(MENU_FONT);
		String title = canvas.getOverlayMessage();
		if (title != null) {
			canvas.drawTextAt(drawer, MENU_FONT, title, centerX, 6, 17);
		}
		int top = contentTop();
		int row = lineHeight + 4;
		int first = canvas.getTopIndex();
		int last = Math.min(canvas.getItemCount(), first + canvas.getScrollLimit());
		for (int i = first; i < last; i++) {
			int y = top + (i - first) * row;
			if (i == canvas.getSelected()) {
				drawer.setColor(0xC06010);
				drawer.fillRoundRect(12, y, screenWidth - 24, row - 1, 6, 6);
			}
			canvas.drawTextAt(drawer, MENU_FONT, canvas.getItemText(i), centerX, y + 2, 17);
		}
		if (first > 0) {
			drawArrow(drawer, centerX, top - 4, 0, true);
		}
		if (last < canvas.getItemCount()) {
			drawArrow(drawer, centerX, top + (last - first) * row + 3, 2, true);
		}
	}

	// shows as many menu rows as fit between the title and the soft key bar
	public final void onMenuRefresh() {
		// With a 320-pixel screen, a 16-pixel font (so contentTop is 30) and a 20-pixel soft key
		// bar: (320 - 30 - 20) / 20 = 13 rows.
		int row = canvas.getResourceHeight(MENU_FONT) + 4;
		canvas.setScrollLimit((screenHeight - contentTop() - canvas.getTopHeight()) / row);
	}

	public final Object prepareText(String text, String title, boolean autoScroll) {
		Object wrapped = canvas.wrapText(MENU_FONT, text, screenWidth - 12);
		int lines = canvas.countLines(MENU_FONT, wrapped);
		int rows = textRows();
		// a text that scrolls by itself stays a few lines longer before its screen closes
		canvas.setRange(0, lines > rows ? lines - rows + (autoScroll ? 3 : 0) : 0);
		return wrapped;
	}

	// the prompt of states 10, 13, 14 and the text screens: a title and a text scrolled by lines,
	// or by pixels while it scrolls by itself
	public final void paintText(Drawer drawer) {
		int lineHeight = canvas.getResourceHeight(MENU_FONT);
		String title = canvas.getOverlayMessage();
		if (title != null) {
			canvas.drawTextAt(drawer, MENU_FONT, title, centerX, 6, 17);
		}
		int top = contentTop();
		// Counted in pixels while auto-scrolling, so dividing by lineHeight gives the first line;
		// otherwise it is already a line number.
		int line = canvas.getRangeValue();
		if (canvas.isAutoScrolling()) {
			canvas.drawSpriteHit(drawer, MENU_FONT, canvas.getPreparedText(), centerX, top, textRows() * lineHeight,
			        17, line / lineHeight);
		} else {
			canvas.drawSpriteHit(drawer, MENU_FONT, canvas.getPreparedText(), 6, top, textRows() * lineHeight, 20,
			        line);
			// The clip is reset to the full screen before the arrows, whatever clip the text
			// drawing left.
			drawer.setClip(0, 0, screenWidth, screenHeight);
			if (line > 0) {
				drawArrow(drawer, screenWidth - 5, top + 2, 0, true);
			}
			if (canvas.hasMoreRange()) {
				drawArrow(drawer, screenWidth - 5, top + textRows() * lineHeight - 3, 2, true);
			}
		}
		drawer.setClip(0, 0, screenWidth, screenHeight);
	}

	public final void setMessage(String text) {
		message = canvas.wrapText(MENU_FONT, text, screenWidth - 16);
	}

	public final void paintMessage(Drawer drawer) {
		paintCentered(drawer, message);
	}

	public final void setDemoText(String text) {
		demoText = canvas.wrapText(MENU_FONT, text, screenWidth - 16);
	}

	public final void paintDemo(Drawer drawer) {
		paintBackground(drawer, 15);
		paintCentered(drawer, demoText);
	}

	private void paintCentered(Drawer drawer, Object text) {
		int height = canvas.countLines(MENU_FONT, text) * canvas.getResourceHeight(MENU_FONT);
		// The subtraction binds before >> 1, so the text block is centred vertically.
		canvas.drawSpriteHit(drawer, MENU_FONT, text, centerX, screenHeight - height >> 1, height, 17, 0);
		drawer.setClip(0, 0, screenWidth, screenHeight);
	}

	// drawn over the main menu of the full version: nothing to add there
	public final void paintDemoOverlay(Drawer drawer) {
	}

	// a dark bar behind the soft key labels of the menus; over the table the labels stand alone
	public final void paintSoftKeyBar(Drawer drawer) {
		// The bar is drawn for menu states from 8 up to 1999, never over the table.
		if (canvas.getState() >= 8 && canvas.getState() < 2000) {
			int height = canvas.getTopHeight();
			drawer.setColor(0x000000);
			drawer.fillRect(0, screenHeight - height, screenWidth, height);
		}
	}

	// nothing to restore: the screen is redrawn when the game resumes
	public final void onResume() {
	}

	public final void playSoundEvent(int event) {
		// Only event 4, the end of the match, triggers onGameEnd.
		if (event == 4) {
			canvas.onGameEnd();
		}
	}

	final void playMoveSound() {
		canvas.onGameEnd();
	}

	final void setFont(int id) {
		font = id;
	}

	final void drawString(Drawer drawer, String text, int x, int y, int anchor) {
		canvas.drawTextAt(drawer, font, text, x, y, anchor);
	}

	// opens a tip box of three quarters of the screen width at x, y (anchor RIGHT puts x at its right edge)
	final void showTip(String text, int x, int y, int anchor) {
		// On a 240-pixel screen the box is 180 wide, so x 230 with the RIGHT bit (8) gives tipX
		// 50. The rows are capped at half the screen height, and the remaining lines scroll.
		tipWidth = screenWidth * 3 / 4;
		tipX = (anchor & 8) != 0 ? x - tipWidth : x;
		tipY = y;
		tipText = canvas.wrapText(0, text, tipWidth - 8);
		int lines = canvas.countLines(0, tipText);
		tipRows = Math.min(lines, (screenHeight >> 1) / canvas.getResourceHeight(0));
		maxHelpScroll = lines - tipRows;
	}

	final void drawHelp(Drawer drawer, int scroll) {
		// The box is the rows' height plus 6 pixels of frame, and the arrows show while the text
		// can scroll up or down.
		int height = tipRows * canvas.getResourceHeight(0);
		drawer.setClip(0, 0, screenWidth, screenHeight);
		drawer.setColor(0x102040);
		drawer.fillRoundRect(tipX, tipY, tipWidth, height + 6, 6, 6);
		drawer.setColor(0xFFE080);
		drawer.drawRoundRect(tipX, tipY, tipWidth, height + 6, 6, 6);
		canvas.drawSpriteHit(drawer, 0, tipText, tipX + 4, tipY + 3, height, 20, scroll);
		drawer.setClip(0, 0, screenWidth, screenHeight);
		if (scroll > 0) {
			drawArrow(drawer, tipX + tipWidth - 5, tipY + 5, 0, true);
		}
		if (scroll < maxHelpScroll) {
			drawArrow(drawer, tipX + tipWidth - 5, tipY + height + 1, 2, true);
		}
	}

	private int contentTop() {
		// The first row below the title, which is drawn at y 6.
		return canvas.getResourceHeight(MENU_FONT) + 14;
	}

	private int textRows() {
		int lineHeight = canvas.getResourceHeight(MENU_FONT);
		// Leaves a line plus 2 pixels at the bottom for the soft keys: a 320-pixel screen with a
		// 16-pixel font gives (320 - 30 - 16 - 2) / 16 = 17 rows.
		return (screenHeight - contentTop() - lineHeight - 2) / lineHeight;
	}

	private static String getString(int id) {
		return HelpCanvas.getStringById(id);
	}
}
