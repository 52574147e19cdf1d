/*
 * Runs the game engine that a subclass completes through paintState and prepareState. The run loop
 * bumps tick, repaints and sleeps 80 ms after each frame; paint draws the state, lays any fade
 * over it, then clears the input for that frame. States change through setState or setSubState,
 * which either prepare a state at once or create a Loader while state 21 shows. A stage is loaded
 * one step per update call until loadStep reaches 5. After that, updateScene fires the stage's
 * events in order, and updateActor moves the hero from heldKey, steers enemies and settles attacks
 * through hit.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The engine under GameScreen: the frame loop and states, keys and touch, texts and images, drawing,
 * sound, records, the fee pages and the stage with its actors.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {

	/**
	 * Current state number; setSubState sets 21 while a Loader prepares the next state.
	 */
	public static int state;

	// 载入界面之后进入的状态
	int nextState;

	// 暂停界面返回的状态
	public static int resumeState;

	/**
	 * Set true by setSubState and set false by the Loader thread once prepareState returns.
	 */
	boolean loading;

	Loader loader;

	/**
	 * Frame counter, bumped once per loop pass; double-press timing, message age and the loading
	 * dots are all measured against it.
	 */
	int tick;

	int keyCode;

	// 本帧按下的键，绘制后清零
	int pressedKey;

	/**
	 * Cleared to 0 after every paint, so a touch is seen by exactly one frame.
	 */
	int pointerX;

	int pointerY;

	/**
	 * Direction the hero walks by, either 1-4 (up, down, left, right) or a raw number-key code;
	 * updateActor reads it each frame until releaseTouch clears it.
	 */
	int heldKey;

	private int lastKey;

	private int lastKeyTick;

	// 同一方向 6 帧内按两次则奔跑
	private boolean keyTwice;

	/**
	 * Wraps at both ends in navigateMenu.
	 */
	int menuIndex;

	/**
	 * Counts down from 8 by one per paint; at each step, fadeLevel rows of every 8-row band are
	 * covered.
	 */
	int fadeLevel;

	/**
	 * 1 fades through black, any other value through white.
	 */
	private int fadeType;

	public static boolean confirmExit;

	/**
	 * Read by fixed slots: 0/1 and 4/5 soft-key labels, 6 the loading word, 7 and 8 two keypad
	 * cells, 9 the more-games text, 10 the settings label.
	 */
	String[] texts;

	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	public static final int lineHeight = font.getHeight();

	public static final int panelColor = 0x1A2A6C;

	/**
	 * Numbered images, loaded lazily from /res/<n>.png; there are 64 slots, so n must be 0..63.
	 */
	private static Image[] images = new Image[64];

	// 按文件名缓存的图片（背景、角色图）
	private static final Hashtable cache = new Hashtable();

	/**
	 * playMusic starts a player only when this is 1.
	 */
	public static int soundFlag;

	/**
	 * At most one player exists at a time, because playMusic closes the old one before creating
	 * the next.
	 */
	public static Player musicPlayer;

	/**
	 * Track to resume; pauseMusic stores it and resumeGame replays it looping.
	 */
	public static int musicState;

	// 计费
	String feeCode = "hdgb169002";

	String feeNumber = "10669002";

	String feeText;

	Image feeScreen;

	/**
	 * Lowered once per drawFeePage call; when it reaches 0 the page leaves for state 2.
	 */
	int pageTimer;

	public static int pageCount = 1;

	/**
	 * Kept in record "fee" by onFeeSent and read back in initGame, so it survives restarts.
	 */
	public static int pageIndex;

	public static String[] pageText;

	/**
	 * True only when the More-Games-URL application property exists.
	 */
	boolean showMoreGames;

	public static String moreGamesUrl;

	public static String moreGamesText;

	// 关卡
	public static int loadStep;

	/**
	 * Left edge of the view in background pixels, clamped by updateCamera.
	 */
	public static int cameraX;

	public static int cameraY;

	/**
	 * Maps a name to a value; while events are parsed, any event word equal to a key is replaced
	 * by its value.
	 */
	private Hashtable constants;

	private String[] kinds;

	private String[] stageLines;

	private String[][] events;

	/**
	 * Events fire strictly in order, so one event whose trigger fails holds back every later
	 * event.
	 */
	private int eventIndex;

	private int stageTicks;

	private Image background;

	/**
	 * startStage empties this list and loading step 2 adds the hero first, so index 0 is the hero;
	 * handleGameKey relies on that.
	 */
	private Vector actors;

	/**
	 * Each entry is {x, y, frame}; updateEffects drops an entry once its frame passes 3.
	 */
	private final Vector effects = new Vector();

	/**
	 * Each entry is {text, Integer tick}; drawMessages shows at most the last three, and only
	 * while they are under 40 ticks old.
	 */
	private final Vector messageList = new Vector();

	Actor hero;

	/**
	 * When set, loading step 2 builds a new hero; otherwise the same hero object, with its hp,
	 * carries into the next stage.
	 */
	boolean resetFlag;

	int score;

	/**
	 * Kept between 2 and 4 by handleSettingsKey and stored in record "set"; the attack loop in
	 * updateActor counts no further enemies than this.
	 */
	int maxEnemies = 3;

	/**
	 * Set by a "next" event, written by saveGame, and loaded then cleared by resumeGame.
	 */
	String stagePath;

	Actor targetActor;

	int targetTimer;

	/**
	 * Set when an enemy hits the hero; while it is true, further enemy hits on the hero are
	 * skipped.
	 */
	boolean blinking;

	int blinkCounter;

	/**
	 * The 0-key special fires only while this is false, and firing it sets it.
	 */
	boolean flashing;

	/**
	 * Set when the hero's hp reaches 0 and cleared when the death animation ends.
	 */
	boolean inputLocked;

	Object popup;

	String saveMessage;

	int saveTimer;

	// 对话框
	boolean dialogActive;

	private String dialogName;

	private String[] dialogText;

	/**
	 * Index of the first dialog line shown; each fire press moves it on by dialogRows.
	 */
	private int dialogPage;

	private int dialogRows;

	public abstract void paintState(Graphics g);

	/**
	 * May run on a Loader's thread when setSubState is asked to load.
	 */
	public abstract void prepareState(int s);

	/**
	 * Loops while this canvas is still the MIDlet's screen; destroyApp sets that to null, so the
	 * loop ends after the current frame.
	 */
	public void run() {
		while (Mi.instance.screen == this) {
			tick++;
			repaint();
			// serviceRepaints waits until the queued paint is done, so each tick matches one
			// painted frame and the input cleared in paint belongs to that frame.
			serviceRepaints();
			try {
				Thread.sleep(80);
			} catch (InterruptedException ex) {
			}
		}
	}

	protected void paint(final Graphics g) {
		paintState(g);
		// Example: at level 8, all 8 rows of each band are filled and the screen is covered; at
		// level 4, half of each band is filled.
		if (fadeLevel > 0) {
			// 渐变：每 8 行盖住 fadeLevel 行，逐帧变淡
			g.setClip(0, 0, 240, 320);
			g.setColor(fadeType == 1 ? 0 : 0xFFFFFF);
			for (int y = 0; y < 320; y += 8) {
				g.fillRect(0, y, 240, fadeLevel);
			}
			fadeLevel--;
		}
		// Input is cleared only after drawing, so each press or touch is handled by exactly one
		// paintState.
		pressedKey = 0;
		pointerX = 0;
		pointerY = 0;
	}

	/**
	 * Must run before any stage loads, because newActor reads kinds and update reads constants;
	 * only numbered images are freed, the named cache is kept.
	 */
	void initialize() {
		freeImages();
		constants = new Hashtable();
		actors = new Vector();
		kinds = readLines("/res/actor.txt", 2);
		state = 0;
	}

	void initGame() {
		pageIndex = readInt("fee", 0);
		loadSettings();
		feeText = readLines("/res/fee_ch.txt", 2)[0];
	}

	void defineConstant(final String name, final String value) {
		constants.put(name, value);
	}

	void setState(final int s, final boolean load) {
		setSubState(s, s, load);
	}

	/**
	 * p is the state prepared and s the state entered. With load, a Loader for p is created,
	 * nextState holds s and state becomes 21. Without load, prepareState runs now on the caller's
	 * thread, before state changes.
	 */
	void setSubState(final int p, final int s, final boolean load) {
		if (load) {
			nextState = s;
			loading = true;
			loader = new Loader(this, p);
			state = 21;
		} else {
			prepareState(p);
			state = s;
		}
	}

	void gotoState(final int s) {
		state = s;
	}

	/**
	 * Prepares one state on its own thread while state 21 shows the loading screen.
	 */
	static final class Loader implements Runnable {

		Thread thread;

		private final BaseCanvas canvas;

		private final int target;

		Loader(final BaseCanvas canvas, final int target) {
			this.canvas = canvas;
			this.target = target;
		}

		/**
		 * loading turns false only after prepareState returns, so whoever sees false knows the
		 * target is ready.
		 */
		public void run() {
			canvas.prepareState(target);
			canvas.loading = false;
		}
	}

	// 按键与触摸

	public static boolean isFireKey(final int k) {
		// 5 is the fire code that handleKey maps to; KEY_NUM5 is the raw key code.
		return k == 5 || k == KEY_NUM5;
	}

	public static boolean isLeftSoftKey(final int k) {
		return k == 6;
	}

	public static boolean isRightSoftKey(final int k) {
		return k == 7;
	}

	/**
	 * Up (1 or key 2) moves back by step and jumps to max if it goes below 0; down (2 or key 8)
	 * moves forward and jumps to 0 past max. Example: max 3, step 1, index 0, up gives 3.
	 */
	void navigateMenu(final int k, final int max, final int step) {
		if (k == 1 || k == KEY_NUM2) {
			menuIndex -= step;
			if (menuIndex < 0) {
				menuIndex = max;
			}
		} else if (k == 2 || k == KEY_NUM8) {
			menuIndex += step;
			if (menuIndex > max) {
				menuIndex = 0;
			}
		}
	}

	void handleKey(final int k) {
		// 数字键 2 8 4 6 5 当作上下左右和确定
		final int i = "28465".indexOf(k);
		if (i >= 0) {
			pressedKey = i + 1;
		}
	}

	void resetKeys() {
		keyCode = 0;
		pressedKey = 0;
		pointerX = 0;
		pointerY = 0;
	}

	/**
	 * Edges are exclusive, so rectangles that only touch do not overlap: x1 0, w1 10 against x2 10
	 * fails, because 10 < 10 is false.
	 */
	public static boolean intersects(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2,
			final int w2, final int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	boolean isPointerIn(final int x, final int y, final int w, final int h) {
		return intersects(pointerX, pointerY, 1, 1, x, y, w, h);
	}

	/**
	 * Bottom 30 px of the 240x320 screen; this one is the left 60 px, touchedRightSoft the right
	 * 60 px.
	 */
	boolean touchedLeftSoft() {
		return isPointerIn(0, 290, 60, 30);
	}

	boolean touchedRightSoft() {
		return isPointerIn(180, 290, 60, 30);
	}

	/**
	 * keyTwice is true when the same key comes again within 6 ticks: presses at ticks 10 and 15
	 * give true, at 10 and 17 false.
	 */
	void recordKey(final int k) {
		keyTwice = k == lastKey && tick - lastKeyTick <= 6;
		lastKey = k;
		lastKeyTick = tick;
	}

	void releaseTouch() {
		heldKey = 0;
	}

	/**
	 * The 0 key is a one-time special: it sets both hero timers to 12 and hits each living enemy
	 * whose x lies in the 240-px view, for twice the hero's power. Other keys act only while the
	 * hero stands: fire attacks, and a direction stores heldKey and starts walk 1, or run 2 after
	 * a double press.
	 */
	void handleGameKey(final int k) {
		if (k == KEY_NUM0) {
			if (!flashing) {
				flashing = true;
				hero.timers[0] = hero.timers[1] = 12;
				for (int i = 1; i < actorCount(); i++) {
					final Actor a = getActor(i);
					// Index 0 is skipped as the hero; base 15 is the dead action.
					if (isEnemyKind(a.kind) && baseAction(a.actionState) != 15 && a.posX >= cameraX && a.posX < cameraX + 240) {
						hit(a, hero.power * 2);
					}
				}
			}
		} else if (baseAction(hero.actionState) == 0) {
			if (isFireKey(k)) {
				setAction(hero, 512);
			} else if (k >= 1 && k <= 4 || k >= KEY_NUM1 && k <= KEY_NUM9) {
				heldKey = k;
				setAction(hero, keyTwice ? 2 : 1);
			}
		}
	}

	void handleMenuKey(final int k) {
		if (isFireKey(k) || isLeftSoftKey(k) || isRightSoftKey(k)) {
			popup = null;
		}
	}

	// 文字与图片

	public static String[] readLines(final String name, final int skip) {
		final InputStream in = BaseCanvas.class.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		final ItemList list = new ItemList();
		final StringBuffer sb = new StringBuffer();
		try {
			for (int i = 0; i < skip; i++) {
				in.read();
			}
			// UTF-16LE：低字节在前
			for (int lo = in.read(); lo >= 0; lo = in.read()) {
				final char c = (char) (lo | in.read() << 8);
				if (c == '\n') {
					list.add(sb.toString());
					sb.setLength(0);
				} else if (c != '\r') {
					sb.append(c);
				}
			}
			in.close();
		} catch (IOException ex) {
			logError(ex, name);
		}
		// A last line without a trailing newline is still kept; after a final newline, no empty
		// line is added.
		if (sb.length() > 0) {
			list.add(sb.toString());
		}
		final String[] lines = new String[list.size()];
		list.copyInto(lines);
		return lines;
	}

	public static Image loadImageFile(final String name) {
		try {
			return Image.createImage("/res/" + name);
		} catch (Exception ex) {
			logError(ex, name);
			return null;
		}
	}

	/**
	 * If the load fails, the slot stays null, so the next call tries again.
	 */
	public static void loadImage(final int n) {
		if (images[n] == null) {
			images[n] = loadImageFile(n + ".png");
		}
	}

	public static Image getImage(final int n) {
		loadImage(n);
		return images[n];
	}

	/**
	 * Does not load: returns null for an image not loaded yet.
	 */
	public static Object getResource(final int n) {
		return images[n];
	}

	public static int imageWidth(final int n) {
		return getImage(n).getWidth();
	}

	public static int imageHeight(final int n) {
		return getImage(n).getHeight();
	}

	public static void freeImages() {
		images = new Image[64];
	}

	public static void clearCache() {
		cache.clear();
	}

	/**
	 * Each name is loaded once and then served from the cache until clearCache.
	 */
	private static Image cachedImage(final String name) {
		Image img = (Image) cache.get(name);
		if (img == null) {
			img = loadImageFile(name);
			cache.put(name, img);
		}
		return img;
	}

	public static void collectGarbage() {
		System.gc();
	}

	public static void logError(final Throwable ex, final String where) {
		System.out.println(where + ": " + ex);
	}

	// 绘制

	public static void clearScreen(final Graphics g, final int c) {
		g.setColor(c);
		g.fillRect(0, 0, 240, 320);
	}

	/**
	 * fillRoundRect takes no anchor, so the top-left corner is worked out here: HCENTER moves left
	 * by w/2 and RIGHT by w, VCENTER moves up by h/2 and BOTTOM by h. Example: x 120, w 100,
	 * HCENTER gives left 70. Any img is drawn at the box centre.
	 */
	public static void drawPanel(final Graphics g, final int x, final int y, final int w, final int h, final Image img,
			final int color, final boolean fill, final int arcW, final int arcH, final int anchor) {
		final int left = x - ((anchor & Graphics.HCENTER) != 0 ? w / 2 : (anchor & Graphics.RIGHT) != 0 ? w : 0);
		final int top = y - ((anchor & Graphics.VCENTER) != 0 ? h / 2 : (anchor & Graphics.BOTTOM) != 0 ? h : 0);
		g.setColor(color);
		if (fill) {
			g.fillRoundRect(left, top, w, h, arcW, arcH);
		} else {
			g.drawRoundRect(left, top, w, h, arcW, arcH);
		}
		if (img != null) {
			g.drawImage(img, left + w / 2, top + h / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public static void drawBox(final Graphics g, final int x, final int y, final int w, final int h, final int color,
			final boolean fill, final int anchor) {
		drawPanel(g, x, y, w, h, null, color, fill, 0, 0, anchor);
	}

	/**
	 * MIDP drawString rejects VCENTER, so it is swapped for TOP and y is raised by half a line.
	 */
	public static void drawText(final Graphics g, final String s, final int x, final int y, final int anchor) {
		if ((anchor & Graphics.VCENTER) != 0) {
			g.drawString(s, x, y - lineHeight / 2, anchor & ~Graphics.VCENTER | Graphics.TOP);
		} else {
			g.drawString(s, x, y, anchor);
		}
	}

	/**
	 * The whole image goes through drawRegion so a transform can be applied; a null image draws
	 * nothing.
	 */
	public static void drawSprite(final Graphics g, final Image img, final int x, final int y, final int transform,
			final int anchor) {
		if (img != null) {
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
		}
	}

	/**
	 * Cells are numbered row by row. Example: a 100x40 sheet with 20x20 cells has 5 columns; i 7
	 * is column 2, row 1, source (40,20). The call returns the cell count, here 10.
	 */
	public static int drawFrame(final int i, final Image img, final int x, final int y, final int anchor, final Graphics g,
			final int w, final int h) {
		final int cols = img.getWidth() / w;
		g.drawRegion(img, i % cols * w, i / cols * h, w, h, 0, x, y, anchor);
		return cols * (img.getHeight() / h);
	}

	/**
	 * The string is left-padded with '0' up to digits, and each character's digit value is used as
	 * a frame index, so s must hold digits only. Example: "42" with 4 digits draws 0042, each
	 * digit w+gap to the right of the one before.
	 */
	public static void drawNumber(final Image img, final String s, final int x, final int y, final int anchor,
			final Graphics g, final int w, final int h, final int gap, final int digits) {
		final StringBuffer sb = new StringBuffer(s);
		while (sb.length() < digits) {
			sb.insert(0, '0');
		}
		for (int i = 0; i < sb.length(); i++) {
			drawFrame(sb.charAt(i) - '0', img, x + i * (w + gap), y, anchor, g, w, h);
		}
	}

	/**
	 * Left label: bit 1 picks texts[0], else bit 4 picks texts[4]. Right label: bit 2 picks
	 * texts[1], else bit 8 picks texts[5]. Any img is drawn on the inner side of each label.
	 */
	void drawSoftKeys(final Graphics g, final int flags, final Image img, final int y) {
		final String left = (flags & 1) != 0 ? texts[0] : (flags & 4) != 0 ? texts[4] : null;
		final String right = (flags & 2) != 0 ? texts[1] : (flags & 8) != 0 ? texts[5] : null;
		g.setColor(0xFFFFFF);
		if (left != null) {
			g.drawString(left, 2, y, Graphics.BOTTOM | Graphics.LEFT);
			drawSprite(g, img, 4 + stringWidth(left), y, 0, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (right != null) {
			g.drawString(right, 238, y, Graphics.BOTTOM | Graphics.RIGHT);
			drawSprite(g, img, 236 - stringWidth(right), y, 0, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	void drawCursor(final Graphics g, final Image img, final int x, final int y, final int anchor) {
		drawSprite(g, img, x, y - img.getHeight() / 2, 0, anchor);
	}

	public static void drawTextPage(final Graphics g, final String[] lines, final int w, final int h) {
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		g.setColor(0xFFFFFF);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], 12, 40 + i * lineHeight, 0);
		}
	}

	public static int stringWidth(final String s) {
		return font.stringWidth(s);
	}

	/**
	 * A separator, or the end of s, closes the current line and the separator is dropped.
	 * Otherwise, when adding character i would make the line wider than w, the line closes before
	 * i and i starts the next line. Example: if w fits three letters, "abcde" gives "abc" and
	 * "de".
	 */
	static ItemList splitText(final String s, final Font f, final int w, final char sep) {
		final ItemList list = new ItemList();
		int start = 0;
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || s.charAt(i) == sep) {
				list.add(s.substring(start, i));
				start = i + 1;
			} else if (f.substringWidth(s, start, i - start + 1) > w) {
				list.add(s.substring(start, i));
				start = i;
			}
		}
		return list;
	}

	public static String[] wrapText(final String s, final int w, final Font f, final char sep) {
		final ItemList list = splitText(s, f, w, sep);
		final String[] lines = new String[list.size()];
		list.copyInto(lines);
		return lines;
	}

	/**
	 * Stable insertion sort ascending, with order permuted in step. Example: keys {30,10,20} and
	 * order {0,1,2} give keys {10,20,30} and order {1,2,0}.
	 */
	static void sortByKey(final int[] keys, final int[] order) {
		for (int i = 1; i < keys.length; i++) {
			for (int j = i; j > 0 && keys[j - 1] > keys[j]; j--) {
				final int k = keys[j];
				keys[j] = keys[j - 1];
				keys[j - 1] = k;
				final int o = order[j];
				order[j] = order[j - 1];
				order[j - 1] = o;
			}
		}
	}

	void drawLoading(final Graphics g) {
		clearScreen(g, 0);
		g.setColor(0xFFFFFF);
		// The dots cycle through 0, 1, 2 and 3 as tick advances.
		drawText(g, texts[6] + "...".substring(0, tick % 4), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * The fade lasts 8 paints.
	 */
	void startFade(final int type) {
		fadeLevel = 8;
		fadeType = type;
	}

	// 声音

	public static void playMusic(final int n, final int loops) {
		// loops goes to setLoopCount, where -1 means loop forever; failures are only logged.
		if (soundFlag != 1) {
			return;
		}
		try {
			if (musicPlayer != null) {
				musicPlayer.close();
			}
			musicPlayer = Manager.createPlayer(BaseCanvas.class.getResourceAsStream("/res/music/" + n + ".mid"), "audio/midi");
			musicPlayer.setLoopCount(loops);
			musicPlayer.start();
		} catch (Exception ex) {
			logError(ex, "music");
		}
	}

	/**
	 * n is stored even when no player exists, so resumeGame still has a track to play.
	 */
	public static void pauseMusic(final int n) {
		musicState = n;
		try {
			if (musicPlayer != null) {
				musicPlayer.stop();
			}
		} catch (Exception ex) {
			logError(ex, "music");
		}
	}

	// 记录

	static byte[] readRecord(final String name) {
		try {
			final RecordStore rs = RecordStore.openRecordStore(name, false);
			final byte[] data = rs.getRecord(1);
			rs.closeRecordStore();
			return data;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * In a new store the first added record gets id 1, so later calls overwrite that same record.
	 */
	static void writeRecord(final String name, final byte[] data) {
		try {
			final RecordStore rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception ex) {
			logError(ex, name);
		}
	}

	private static int readInt(final String name, final int value) {
		final byte[] data = readRecord(name);
		try {
			return data == null ? value : new DataInputStream(new ByteArrayInputStream(data)).readInt();
		} catch (IOException ex) {
			logError(ex, name);
			return value;
		}
	}

	private static void writeInt(final String name, final int value) {
		// Written high byte first, the order DataInputStream.readInt in readInt expects.
		writeRecord(name, new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value });
	}

	boolean hasSaveData(final int slot) {
		return readRecord("save" + slot) != null;
	}

	/**
	 * The list holds the stage path as a String, then score and hero hp as Integers, the order
	 * saveGame writes them. On an IOException it holds the fields read so far.
	 */
	ItemList readSave(final int slot) {
		final ItemList list = new ItemList();
		try {
			final DataInputStream in = new DataInputStream(new ByteArrayInputStream(readRecord("save" + slot)));
			list.add(in.readUTF());
			list.add(new Integer(in.readInt()));
			list.add(new Integer(in.readInt()));
		} catch (IOException ex) {
			logError(ex, "save");
		}
		return list;
	}

	/**
	 * Always writes slot 1, record "save1".
	 */
	void saveGame() {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeUTF(stagePath);
			out.writeInt(score);
			out.writeInt(hero.hp);
		} catch (IOException ex) {
			logError(ex, "save");
		}
		writeRecord("save1", bytes.toByteArray());
	}

	void loadSettings() {
		maxEnemies = readInt("set", 3);
	}

	void drawSettings(final Graphics g, final Image bg, final Image row, final Image arrow, final int color) {
		drawSprite(g, bg, 0, 0, 0, 0);
		drawSprite(g, row, 120, 160, 0, Graphics.HCENTER | Graphics.VCENTER);
		g.setColor(color);
		drawText(g, texts[10] + " " + maxEnemies, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		drawSprite(g, arrow, 120 - row.getWidth() / 2, 160, 0, Graphics.RIGHT | Graphics.VCENTER);
		// Transform 2 is TRANS_MIRROR, so the right arrow faces the other way.
		drawSprite(g, arrow, 120 + row.getWidth() / 2, 160, 2, Graphics.LEFT | Graphics.VCENTER);
	}

	/**
	 * Left lowers the count and wraps from 2 to 4; right or fire raises it and wraps from 4 to 2.
	 * Example: 3, left gives 2, left again gives 4. Soft key 7 stores the value in record "set"
	 * and returns to state 2.
	 */
	void handleSettingsKey(final int k) {
		if (k == 3 || k == KEY_NUM4) {
			maxEnemies = maxEnemies <= 2 ? 4 : maxEnemies - 1;
		} else if (k == 4 || k == KEY_NUM6 || isFireKey(k)) {
			maxEnemies = maxEnemies >= 4 ? 2 : maxEnemies + 1;
		} else if (k == 7) {
			writeInt("set", maxEnemies);
			setState(2, false);
		}
	}

	// 计费与更多游戏

	public static String[] readFeeConfig() {
		return readLines("/res/fee.txt", 2);
	}

	void beginPage() {
		feeScreen = loadImageFile("fee.png");
	}

	void drawFeePage(final Graphics g, final Image img, final int w, final int h, final String[] lines, final int index,
			final int count, final boolean keys) {
		drawSprite(g, img, 0, 0, 0, 0);
		g.setColor(0xFFFFFF);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], 12, 40 + i * lineHeight, 0);
		}
		g.drawString((index + 1) + "/" + count, w / 2, h - 2 * lineHeight, Graphics.HCENTER | Graphics.TOP);
		if (keys) {
			drawSoftKeys(g, 3, null, h);
		}
		// The page closes itself after pageTimer draws, with no key needed.
		if (--pageTimer <= 0) {
			setState(2, false);
		}
	}

	/**
	 * Sends code as one text SMS to number through the Wireless Messaging API; any exception, such
	 * as permission being refused, gives false.
	 */
	public static boolean sendFee(final String number, final String code) {
		try {
			final MessageConnection c = (MessageConnection) Connector.open("sms://" + number);
			final TextMessage m = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
			m.setPayloadText(code);
			c.send(m);
			c.close();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * initGame reads this record back into pageIndex.
	 */
	void onFeeSent() {
		writeInt("fee", pageIndex);
	}

	void finishFee() {
		feeScreen = null;
		pageText = null;
	}

	void checkMoreGames() {
		moreGamesUrl = Mi.instance.getAppProperty("More-Games-URL");
		showMoreGames = moreGamesUrl != null;
		moreGamesText = texts[9];
	}

	// 关卡与角色

	String[] readStage(final String path) {
		return readLines("/res/" + path, 2);
	}

	void loadStage(final String[] lines) {
		stageLines = lines;
		// Resetting loadStep makes update start the load steps again.
		loadStep = 0;
	}

	/**
	 * Empties the lists, but the hero object itself stays in the hero field.
	 */
	void startStage() {
		actors.removeAllElements();
		effects.removeAllElements();
		messageList.removeAllElements();
		dialogActive = false;
		stageTicks = 0;
	}

	void update() {
		if (loadStep == 5) {
			stageTicks++;
			return;
		}
		// A width of 9999 means lines never break by width, so this is just a split on spaces.
		final String[] start = wrapText(stageLines[0], 9999, font, ' ');
		switch (loadStep) {
		case 0:
			background = cachedImage(start[0]);
			break;
		case 1:
			// 事件：触发类型 值 命令 参数...，常量名换成其值
			events = new String[stageLines.length - 1][];
			for (int i = 0; i < events.length; i++) {
				events[i] = wrapText(stageLines[i + 1], 9999, font, ' ');
				for (int j = 0; j < events[i].length; j++) {
					// Only whole words equal to a constant name are replaced.
					final Object v = constants.get(events[i][j]);
					if (v != null) {
						events[i][j] = (String) v;
					}
				}
			}
			eventIndex = 0;
			break;
		case 2:
			if (resetFlag || hero == null) {
				hero = newActor(0, 0, 0);
			}
			resetFlag = false;
			hero.posX = Integer.parseInt(start[1]);
			hero.posY = hero.groundY = Integer.parseInt(start[2]);
			actors.addElement(hero);
			break;
		case 3:
			for (int i = 0; i < events.length; i++) {
				// Word 2 is the command; for "enemy", word 3 is the kind, which names the sheet
				// a<kind>.png.
				if (events[i][2].equals("enemy")) {
					cachedImage("a" + events[i][3] + ".png");
				}
			}
			break;
		case 4:
			updateCamera();
			break;
		}
		loadStep++;
	}

	public static boolean isBusy() {
		return loadStep != 5;
	}

	/**
	 * Every line of actor.txt is scanned and the last one whose first word equals kind wins; if
	 * none matches, hp, power, speed and frameIndex stay 0.
	 */
	private Actor newActor(final int kind, final int x, final int y) {
		final Actor a = new Actor();
		a.kind = kind;
		a.posX = x;
		a.posY = a.groundY = y;
		// actor.txt：每行 种类 血量 攻击 速度
		for (int i = 0; i < kinds.length; i++) {
			final String[] t = wrapText(kinds[i], 9999, font, ' ');
			if (Integer.parseInt(t[0]) == kind) {
				a.frameIndex = i;
				a.hp = a.maxHp = Integer.parseInt(t[1]);
				a.power = Integer.parseInt(t[2]);
				a.speed = Integer.parseInt(t[3]);
			}
		}
		a.sheet = cachedImage("a" + kind + ".png");
		setAction(a, 0);
		return a;
	}

	/**
	 * Events fire while state is 3, no dialog shows and events remain. Triggers by word 0: 1 hero
	 * x at least v; 2 hero x in 16-px tiles at least v; 3 stage ticks at least v; 4 no living
	 * actor of kind v; 5 at most v living enemies; any other type always holds. Example: "5 1"
	 * waits until one enemy or none is alive.
	 */
	void updateScene() {
		while (state == 3 && !dialogActive && eventIndex < events.length) {
			final String[] e = events[eventIndex];
			final int v = Integer.parseInt(e[1]);
			boolean holds = true;
			switch (Integer.parseInt(e[0])) {
			case 1:
				holds = hero.posX >= v;
				break;
			case 2:
				holds = hero.posX / 16 >= v;
				break;
			case 3:
				holds = stageTicks >= v;
				break;
			case 4:
			case 5:
				int living = 0;
				for (int i = 0; i < actorCount(); i++) {
					final Actor a = getActor(i);
					// An actor counts as living until it takes the dead action (base 15), even
					// while its death animation still plays.
					if (baseAction(a.actionState) != 15 && (e[0].equals("4") ? a.kind == v : isEnemyKind(a.kind))) {
						living++;
					}
				}
				holds = e[0].equals("4") ? living == 0 : living <= v;
				break;
			}
			if (!holds) {
				return;
			}
			eventIndex++;
			if (e[2].equals("enemy")) {
				// Words 3, 4 and 5 are kind, x and y.
				actors.addElement(newActor(Integer.parseInt(e[3]), Integer.parseInt(e[4]), Integer.parseInt(e[5])));
			} else if (e[2].equals("say")) {
				// Shows speaker word 3 with text word 4, wrapped for a 236-px box with 3 rows;
				// dialogActive then stops this loop.
				showDialog(e[3], e[4], 236, 3);
			} else if (e[2].equals("msg")) {
				messageList.addElement(new Object[] { e[3], new Integer(tick) });
			} else if (e[2].equals("next")) {
				stagePath = e[3];
			} else if (e[2].equals("state")) {
				setState(Integer.parseInt(e[3]), false);
			}
		}
	}

	/**
	 * Loads stagePath at once by calling update until loadStep is 5, then clears it; the music
	 * restarts looping either way.
	 */
	void resumeGame() {
		if (stagePath != null) {
			loadStage(readStage(stagePath));
			startStage();
			while (loadStep != 5) {
				update();
			}
			stagePath = null;
		}
		playMusic(musicState, -1);
	}

	int actorCount() {
		return actors.size();
	}

	Actor getActor(final int i) {
		return (Actor) actors.elementAt(i);
	}

	void updateActors() {
		// Walking backward keeps the later indexes valid while elements are removed.
		for (int i = actors.size() - 1; i >= 0; i--) {
			if (getActor(i).removed) {
				actors.removeElementAt(i);
			}
		}
	}

	public static boolean isEnemyKind(final int k) {
		return k >= 4 && k < 40;
	}

	/**
	 * Example: 512 gives base 2 (attack), 768 gives 3 (hurt), 3840 gives 15 (dead).
	 */
	public static int baseAction(final int s) {
		return s >> 8;
	}

	/**
	 * The sheet is a grid of 4 columns by 5 rows. Example: a 64x120 sheet has 16x24 cells, and
	 * hurt (768) picks row 3 at y 72. Walk and run share base 0 and both use row 1.
	 */
	void setAction(final Actor a, final int s) {
		final int base = baseAction(s);
		a.actionState = s;
		a.animCounter = 0;
		a.animEnded = false;
		a.frame.width = a.sheet.getWidth() / 4;
		a.frame.height = a.sheet.getHeight() / 5;
		a.frame.x = 0;
		// 行：站立 行走 攻击 受伤 死亡
		a.frame.y = (base == 0 ? (s == 0 ? 0 : 1) : base == 15 ? 4 : base) * a.frame.height;
	}

	void updateActor(final Actor a) {
		for (int i = 0; i < 2; i++) {
			if (a.timers[i] > 0) {
				a.timers[i]--;
			}
		}
		final int base = baseAction(a.actionState);
		if (a == hero) {
			if (a.actionState == 1 || a.actionState == 2) {
				// Number keys form a 3x3 grid: with d the key code minus KEY_NUM1, dx is d%3-1 and
				// dy is d/3-1. Example: key 6 gives d 5, dx 1, dy 0. The small codes 1-4 are up,
				// down, left, right.
				final int d = heldKey - KEY_NUM1;
				final int dx = heldKey > 4 ? d % 3 - 1 : heldKey == 3 ? -1 : heldKey == 4 ? 1 : 0;
				final int dy = heldKey > 4 ? d / 3 - 1 : heldKey == 1 ? -1 : heldKey == 2 ? 1 : 0;
				// Walk (1) moves speed pixels per frame, run (2) twice that.
				final int v = a.speed * a.actionState;
				if (dx != 0) {
					a.facingLeft = dx < 0;
				}
				// x stays within the background width, and the ground line between 120 and 200.
				a.posX = Math.min(Math.max(a.posX + dx * v, 0), background.getWidth());
				a.posY = a.groundY = Math.min(Math.max(a.groundY + dy * v, 120), 200);
			}
		} else if (isEnemyKind(a.kind) && !dialogActive && base == 0 && a.timers[0] == 0) {
			// 敌人走向主角，同一水平且相距一格以内时攻击，然后等 20 帧
			final int dx = hero.posX - a.posX;
			final int dy = hero.groundY - a.groundY;
			a.facingLeft = dx < 0;
			// Attacks only when within one cell width across and 12 px of ground line.
			if (Math.abs(dx) <= a.frame.width && Math.abs(dy) <= 12) {
				setAction(a, 512);
				a.timers[0] = 20;
			} else {
				if (Math.abs(dx) > a.frame.width) {
					a.posX += dx < 0 ? -a.speed : a.speed;
				}
				// The vertical step toward the hero is capped at speed.
				a.posY = a.groundY += Math.min(Math.max(dy, -a.speed), a.speed);
				if (a.actionState != 1) {
					setAction(a, 1);
				}
			}
		}
		// Each cell shows for 2 ticks, so animCounter 0..7 gives cells 0..3. Past cell 3,
		// standing, walking and running loop; attack and hurt return to standing once; the dead
		// action stays on its last cell, after which the hero's death goes to state 18 and an
		// enemy is marked removed.
		a.animCounter++;
		int cell = a.animCounter / 2;
		if (cell > 3) {
			if (base == 0) {
				a.animCounter = 0;
				cell = 0;
			} else if (!a.animEnded) {
				a.animEnded = true;
				if (base != 15) {
					setAction(a, 0);
					cell = 0;
				} else if (a == hero) {
					inputLocked = false;
					setState(18, false);
				} else {
					a.removed = true;
				}
			}
		}
		a.frame.x = Math.min(cell, 3) * a.frame.width;
		// animCounter 4 is cell 2, the third frame; setAction resets the counter, so each attack
		// checks for hits once.
		if (base == 2 && a.animCounter == 4) {
			// 攻击的第三帧命中前方一格内、地面相差 12 像素以内的对手
			int enemies = 0;
			for (int i = 0; i < actorCount(); i++) {
				final Actor b = getActor(i);
				// The loop stops at the enemy after maxEnemies in list order, so only the first
				// maxEnemies enemies can take the hero's hit; the hero, at index 0, is always
				// checked before any enemy is counted.
				if (isEnemyKind(b.kind) && enemies++ >= maxEnemies) {
					break;
				}
				if ((a == hero ? isEnemyKind(b.kind) : b == hero) && baseAction(b.actionState) != 15
						&& (a.facingLeft ? b.posX <= a.posX : b.posX >= a.posX) && Math.abs(b.posX - a.posX) <= a.frame.width
						&& Math.abs(b.groundY - a.groundY) <= 12) {
					if (b == hero) {
						if (blinking) {
							continue;
						}
						blinking = true;
						blinkCounter = 20;
					}
					hit(b, a.power);
					if (a == hero) {
						// A kill scores 100, any other hit 10.
						score += b.hp == 0 ? 100 : 10;
						targetActor = b;
						targetTimer = 0;
					}
				}
			}
		}
	}

	/**
	 * hp never drops below 0. A spark is added half a frame above the ground line. A living target
	 * takes the hurt action and a dead one the dead action; the hero's death locks input.
	 */
	private void hit(final Actor b, final int damage) {
		b.hp = Math.max(b.hp - damage, 0);
		effects.addElement(new int[] { b.posX, b.groundY - b.frame.height / 2, 0 });
		if (b.hp > 0) {
			setAction(b, 768);
		} else {
			setAction(b, 3840);
			if (b == hero) {
				inputLocked = true;
			}
		}
	}

	void updateCamera() {
		// Keeps the hero centred in the 240-px view, limited to the background. Example: a
		// 480-wide background with hero x 400 gives 280, clamped to 240.
		cameraX = Math.min(Math.max(hero.posX - 120, 0), background.getWidth() - 240);
		cameraY = 0;
	}

	void drawMap(final Graphics g) {
		g.drawImage(background, -cameraX, -cameraY, 0);
	}

	void drawActor(final Graphics g, final Actor a, final int x, final int y, final boolean flipV, final boolean mirror,
			final boolean centred) {
		// TRANS_MIRROR 2、TRANS_MIRROR_ROT180 1，两者同时为 TRANS_ROT180 3
		g.drawRegion(a.sheet, a.frame.x, a.frame.y, a.frame.width, a.frame.height, (mirror ? 2 : 0) | (flipV ? 1 : 0), x, y,
				Graphics.HCENTER | (centred ? Graphics.VCENTER : Graphics.BOTTOM));
	}

	void drawStatus(final Graphics g, final Actor a, final int x, final int y) {
		final Image img = getImage(19);
		g.drawImage(img, x, y, 0);
		g.setColor(0xFF0000);
		// Multiplying before dividing keeps precision: a 60-px image at 25 of 100 hp gives a 15-px
		// bar.
		g.fillRect(x, y, img.getWidth() * a.hp / a.maxHp, img.getHeight());
	}

	void updateEffects() {
		for (int i = effects.size() - 1; i >= 0; i--) {
			final int[] e = (int[]) effects.elementAt(i);
			// Frames 0..3 are shown; the entry is removed once the frame passes 3, and the
			// backward loop keeps removal safe.
			if (++e[2] > 3) {
				effects.removeElementAt(i);
			}
		}
	}

	void drawEffects(final Graphics g) {
		final Image img = getImage(20);
		for (int i = 0; i < effects.size(); i++) {
			final int[] e = (int[]) effects.elementAt(i);
			// Image 20 is used as a strip of 4 equal frames.
			drawFrame(e[2], img, e[0] - cameraX, e[1] - cameraY, Graphics.HCENTER | Graphics.VCENTER, g, img.getWidth() / 4,
					img.getHeight());
		}
	}

	void drawMessages(final Graphics g, final int x, final int y) {
		g.setColor(0xFFFF00);
		int row = 0;
		// Expired messages leave no gap, since row advances only when a line is drawn.
		for (int i = Math.max(messageList.size() - 3, 0); i < messageList.size(); i++) {
			final Object[] m = (Object[]) messageList.elementAt(i);
			if (tick - ((Integer) m[1]).intValue() < 40) {
				g.drawString((String) m[0], x, y + row++ * lineHeight, 0);
			}
		}
	}

	void showDialog(final String name, final String text, final int w, final int lines) {
		dialogName = name;
		// Lines wrap at w-8 px and also break at '\n'.
		dialogText = wrapText(text, w - 8, font, '\n');
		dialogPage = 0;
		dialogRows = lines;
		dialogActive = true;
	}

	void drawDialog(final Graphics g) {
		if (!dialogActive) {
			return;
		}
		// The bottom of the panel sits at y 208, the top of the keypad. Example: lineHeight 16 and
		// 3 rows give top 208-64-4=140.
		final int top = 208 - (dialogRows + 1) * lineHeight - 4;
		drawPanel(g, 0, top, 240, 208 - top, null, panelColor, true, 8, 8, 0);
		g.setColor(0xFFFF00);
		g.drawString(dialogName, 4, top + 2, 0);
		g.setColor(0xFFFFFF);
		for (int i = 0; i < dialogRows && dialogPage + i < dialogText.length; i++) {
			g.drawString(dialogText[dialogPage + i], 4, top + 2 + (i + 1) * lineHeight, 0);
		}
	}

	/**
	 * Fire moves one page of dialogRows lines on, and the dialog closes once the last line has
	 * been passed. Example: 7 lines, 3 rows gives pages at 0, 3 and 6, then closed.
	 */
	void handleDialogKey(final int k) {
		if (dialogActive && isFireKey(k)) {
			dialogPage += dialogRows;
			dialogActive = dialogPage < dialogText.length;
		}
	}

	void drawHud(final Graphics g) {
		// 与 pointerPressed 相同的 3 列 4 行虚拟键盘
		for (int j = 0; j < 12; j++) {
			// 80x28 cells starting at y 208; 4 rows fill 112 px, down to the bottom of the 320-px
			// screen. Cells 0-8 read 1-9, then texts[7], "0" and texts[8].
			final int x = j % 3 * 80;
			final int y = j / 3 * 28 + 208;
			drawBox(g, x, y, 80, 28, panelColor, true, 0);
			drawBox(g, x, y, 80, 28, 0xFFFFFF, false, 0);
			drawText(g, j == 9 ? texts[7] : j == 10 ? "0" : j == 11 ? texts[8] : String.valueOf(j + 1), x + 40, y + 14,
					Graphics.HCENTER | Graphics.VCENTER);
		}
	}
}
