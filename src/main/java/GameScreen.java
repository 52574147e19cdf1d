/*
 * Runs a 240x320 game canvas as a numbered state machine. paintState draws the current state every
 * frame and acts on the key left in pressedKey. prepareState sets up or frees images, text and
 * stage data for the state number it is given. keyPressed, keyReleased and the pointer callbacks
 * turn device keys and screen taps into the shared keyCode and pressedKey values that paintState
 * reads on its next frame. The constructor checks the configured fee code, builds the text table
 * and registers named constants before the first frame.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {

	// 计费代码按字符拆开
	private String[] chars;

	// 是否验证通过
	private boolean verified;

	// logo计数
	private int frameCounter;

	// 帮助与关于的滚动位置
	private int scrollOffset;

	// 游戏帮助与关于
	private String[] helpLines;
	/**
	 * Wrapped lines of texts[25] and texts[26], built by prepareState for states 7 and 8 and set
	 * back to null when the back key leaves either screen.
	 */
	private String[] aboutLines;

	/**
	 * Filled from resource 46 when state 11 is prepared; entry 0 is shown at once as a dialog.
	 */
	private String[] messages;

	// 片头进度：0-99 播放对话，100 以后播放动画
	private int titleStep;

	/**
	 * Counts frames in title step 103; with the post-increment test against 5 the step lasts seven
	 * paints (values 0 to 6).
	 */
	private int holdTimer;

	/**
	 * Frame counter for title step 102; the sprite frame drawn is slideIndex / 3, so each frame
	 * stays up for three paints.
	 */
	private int slideIndex;

	/**
	 * Distance the sliding title sprite has moved left from x = 240. Starting from 0, it grows by
	 * 6 for slideIndex values 1 through 11 (frames 0 to 3), reaching 66.
	 */
	private int slideOffset;

	/**
	 * X of the right edge of titleImages[5] as it slides in from the left, 10 px per paint, capped
	 * at the image width.
	 */
	private int revealOffset;

	/**
	 * Twelve intro images loaded from title/001.png to title/012.png for state 22, released when
	 * state 2 is prepared.
	 */
	private Image[] titleImages;

	/**
	 * Intro dialog lines, shown one at a time during title steps 1 to 99.
	 */
	private String[] dialogLines;

	/**
	 * Loaded on first use in state 3 and kept. Drawing is shifted down by its height, so game
	 * coordinates start below the bar.
	 */
	private Image topBarImage;

	/**
	 * Loaded on first use in state 3 and drawn against the bottom of the 320 px screen after
	 * everything else.
	 */
	private Image bottomBarImage;

	// 是否启用屏幕虚拟键盘
	private boolean touchEnabled;

	/**
	 * Order matters: the fee fields must be final before they are scanned, and texts must be
	 * loaded before help and about are appended to it.
	 */
	public GameScreen() {
		// The config is used only when it has exactly two entries, code then number; otherwise the
		// inherited values stay.
		final String[] n = BaseCanvas.readFeeConfig();
		if (n != null && n.length == 2) {
			super.feeCode = n[0];
			super.feeNumber = n[1];
		}

		// One single-character string per character of the code, so the check below can compare
		// positions with equals.
		chars = new String[feeCode.length()];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = feeCode.substring(i, i + 1);
		}

		// Sets verified when the digits 1, 6, 9, 0, 0, 2 appear consecutively starting at any
		// position of the code.
		for (int i = 0; i < chars.length; i++) {
			if (chars[i].equals("1") && chars[i + 1].equals("6") && chars[i + 2].equals("9")
					&& chars[i + 3].equals("0") && chars[i + 4].equals("0") && chars[i + 5].equals("2")) {
				verified = true;
			}
		}

		// An unverified code is replaced by a fixed code that contains that digit run.
		if (!verified) {
			feeCode = "hdgb169002";
		}
		initialize();
		setFullScreenMode(true);
		// State 0 draws images 58 and 59 and reads image 0, and prepareState has no case 0, so
		// they are loaded here.
		loadImage(0);
		loadImage(58);
		loadImage(59);
		initGame();
		texts = readLines("/res/l_ch.txt", 2);

		// Every line of help.txt, then of about.txt, is appended to texts[25] or texts[26], giving
		// one string each. Its '^' marks are later split into screen lines by prepareState, so
		// texts needs at least 27 entries.
		String[] arr = readLines("/res/help.txt", 2);
		for (int i = 0; i < arr.length; i++) {
			texts[25] += arr[i];
		}

		arr = readLines("/res/about.txt", 2);
		for (int i = 0; i < arr.length; i++) {
			texts[26] += arr[i];
		}

		// Each call pairs a name with a string value for later lookup. Several names share a
		// value; for example ACT_FOOT0, ACT_FOOT2 and ACT_ATT3 are all "26".
		defineConstant("GAME_SAVE", "20");
		defineConstant("GAME_END", "19");
		defineConstant("DEAD", "3840");
		defineConstant("STAND", "0");
		defineConstant("自动触发", "0");
		defineConstant("坐标触发", "1");
		defineConstant("行列触发", "2");
		defineConstant("时间触发", "3");
		defineConstant("精灵触发", "4");
		defineConstant("人数触发", "5");
		defineConstant("ATT", "512");
		defineConstant("ACT_FOOT0", "26");
		defineConstant("ACT_FOOT2", "26");
		defineConstant("ACT_ATT1", "24");
		defineConstant("ACT_ATT2", "25");
		defineConstant("ACT_ATT3", "26");
		defineConstant("ACT_ATT4", "27");
		defineConstant("ACT_ATT5", "28");
		defineConstant("红兵", "4");
		defineConstant("蓝兵", "5");
		defineConstant("刀兵", "6");
		defineConstant("BOSS1", "14");
		defineConstant("BOSS2", "15");
		defineConstant("BOSS3", "16");
		defineConstant("BOSS4", "17");
		defineConstant("BOSS5", "18");
		defineConstant("BOSS6", "19");
		defineConstant("ALL_DEAD", "0");
	}

	/**
	 * Paints one frame of the current state and, in most states, consumes the key stored by the
	 * input callbacks during the same call. The screen is 240x320; in play the world uses the top
	 * 208 px, and the virtual keypad lies below that.
	 */
	public final void paintState(final Graphics g) {
		g.setFont(BaseCanvas.font);
		switch (BaseCanvas.state) {
		case 0:
			BaseCanvas.clearScreen(g, 16777215);
			BaseCanvas.getImage(0).getWidth();
			// Image 59 is shown while frameCounter is 0 to 29, image 58 from 30 to 60. The counter
			// reaches 61 on the 61st paint, which resets it and moves to state 1.
			if (frameCounter < 30) {
				g.drawImage(BaseCanvas.getImage(59), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				g.drawImage(BaseCanvas.getImage(58), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
			}
			frameCounter++;
			if (frameCounter > 60) {
				frameCounter = 0;
				setState(1, true);
			}
			break;
		case 1:
			BaseCanvas.clearScreen(g, 0);
			BaseCanvas.drawPanel(g, 120, 104, 240, BaseCanvas.lineHeight + 4, null, BaseCanvas.panelColor, true, 8, 8, Graphics.HCENTER | Graphics.VCENTER);
			g.setColor(16777215);
			BaseCanvas.drawText(g, texts[2], 120, 104, Graphics.HCENTER | Graphics.VCENTER);
			drawSoftKeys(g, 12, BaseCanvas.getImage(1), 320);
			// Sound prompt. Fire or a left soft tap sets soundFlag to 1, right soft sets it to 0,
			// and both go to the title intro, state 22.
			handleKey(super.pressedKey);
			// Sound prompt: fire or left soft turns sound on, right soft turns it off; both lead
			// to the title.
			if (BaseCanvas.isFireKey(super.pressedKey) || touchedLeftSoft()) {
				BaseCanvas.soundFlag = 1;
				setState(22, true);
			} else if (BaseCanvas.isRightSoftKey(super.pressedKey) || touchedRightSoft()) {
				BaseCanvas.soundFlag = 0;
				setState(22, true);
			}
			break;
		case 2:
			touchEnabled = false;
			BaseCanvas.clearScreen(g, 0);
			final int itemWidth = BaseCanvas.imageWidth(9);
			// Image 9 is a strip of seven menu rows; drawFrame picks the row at menuIndex.
			final int row = BaseCanvas.imageHeight(9) / 7;
			BaseCanvas.drawSprite(g, BaseCanvas.getImage(34), 0, 0, 0, 0);
			BaseCanvas.drawSprite(g, BaseCanvas.getImage(33), 0, 0, 0, 0);
			BaseCanvas.drawSprite(g, BaseCanvas.getImage(35), 0, BaseCanvas.getImage(33).getHeight() / 2 + 5, 0, 0);

			BaseCanvas.drawSprite(g, BaseCanvas.getImage(37), 240, 320, 0, Graphics.BOTTOM | Graphics.RIGHT);

			BaseCanvas.drawSprite(g, BaseCanvas.getImage(36), 120, 265 - BaseCanvas.imageHeight(36) / 2 + row / 2, 0, Graphics.HCENTER | Graphics.TOP);
			BaseCanvas.drawFrame(menuIndex, BaseCanvas.getImage(9), 120, 265, Graphics.HCENTER | Graphics.TOP, g, itemWidth, row);

			// The three touch areas are tested in order and map to up, down and select keys, so a
			// tap that lies in more than one area takes the first match.
			if (isPointerIn(110, 240, 20, 20)) {
				pressedKey = KEY_NUM2;
			} else if (isPointerIn(110, 282, 20, 20)) {
				pressedKey = KEY_NUM8;
			} else if (isPointerIn(110, 260, 20, 25)) {
				pressedKey = KEY_NUM5;
			}
			// 6 is the last menu index, matching the seven cases below and the seven rows of image
			// 9.
			navigateMenu(pressedKey, 6, 1);
			if (BaseCanvas.isFireKey(pressedKey) || touchedLeftSoft()) {
				switch (menuIndex) {
				case 0:
					// A new game shows the fee page, state 60, while fee pages remain (pageIndex <
					// pageCount), with the fee text wrapped at 216 px and pageTimer set to 300.
					// Once all pages are done it starts play directly.
					if (BaseCanvas.pageIndex < BaseCanvas.pageCount) {
						BaseCanvas.pageText = BaseCanvas.wrapText(feeText, 216, BaseCanvas.font, '\n');
						pageTimer = 300;
						beginPage();
						setState(60, false);
					} else {
						setState(3, false);
					}
					break;
				case 1:
					try {
						// Continue loads save slot 1 when it exists. With no save data, or if the
						// check throws, a new game starts instead.
						if (hasSaveData(1)) {
							setSubState(4, 3, false);
						} else {
							setState(3, false);
						}
					} catch (Exception ex) {
						logError(ex, "load");
						setState(3, false);
					}
					break;
				case 2:
					setState(6, true);
					break;
				case 3:
					setState(5, true);
					break;
				case 4:
					setState(7, true);
					break;
				case 5:
					setState(8, true);
					break;
				case 6:
					// The more-games page, state 62, is shown only when checkMoreGames sets
					// showMoreGames; otherwise selecting this item quits.
					checkMoreGames();
					if (showMoreGames) {
						BaseCanvas.pageText = BaseCanvas.wrapText(BaseCanvas.moreGamesText, 216, BaseCanvas.font, '\n');
						setState(62, true);
					} else {
						Mi.instance.quit();
					}
					break;

				}
				// Reset after any selection, so the menu reopens at the top item.
				menuIndex = 0;
			}
			drawSoftKeys(g, 1, BaseCanvas.getImage(1), 320);

			break;
		case 3:
			// Only play enables the virtual keypad; every other state clears this flag, so
			// pointerPressed treats taps there as plain presses.
			touchEnabled = true;
			g.setClip(0, 0, 240, 320);
			if (touchEnabled) {
				if (topBarImage == null) {
					topBarImage = loadImageFile("bt.png");
				}
				g.drawImage(topBarImage, 0, 0, 0);
				g.translate(0, topBarImage.getHeight());
			}
			// World, camera, actors and effects are updated before the hero is updated on its own.
			update();
			updateCamera();
			updateActors();
			updateEffects();
			updateActor(super.hero);
			// The hero always goes into the draw list. Other actors from index 1 up are updated
			// and drawn, except enemies beyond maxEnemies, counted in list order, which are
			// neither updated nor drawn this frame.
			int enemies = 0;
			final ItemList visible = new ItemList();
			visible.add(super.hero);
			for (int i = 1; i < actorCount(); i++) {
				final Actor actor = getActor(i);
				if (BaseCanvas.isEnemyKind(actor.kind)) {
					if (enemies < super.maxEnemies) {
						updateActor(actor);
						visible.add(actor);
						enemies++;
					}
				} else {
					updateActor(actor);
					visible.add(actor);
				}
			}
			updateScene();
			drawMap(g);
			// Draw order comes from each actor's groundY shifted left by its depthShift.
			final int count = visible.size();
			final int[] keys = new int[count];
			final int[] order = new int[count];
			for (int i = 0; i < count; i++) {
				final Actor actor = (Actor) visible.get(i);
				keys[i] = actor.groundY << actor.depthShift;
				order[i] = i;
			}
			// Raises the hero's key by one so it never ties with another actor on the same line.
			// For example, the hero and an enemy both at groundY 100 with shift 0 get keys 101 and
			// 100.
			keys[0]++;
			sortByKey(keys, order);
			for (int i = 0; i < count; i++) {
				final Actor actor = (Actor) visible.get(order[i]);
				switch (actor.kind) {
				// Kind 0 gets a rounded shadow at its ground line and may blink. An attached actor
				// is drawn at the owner's x, 15 px below its own posY, with the same flip, and is
				// marked removed once its animation has ended.
				case 0:
					if (!actor.noShadow) {
						g.setColor(3026478);
						g.fillRoundRect(actor.posX - (actor.width >> 1) - BaseCanvas.cameraX,
								actor.groundY - (actor.height >> 1) - BaseCanvas.cameraY, actor.width, actor.height, 8, 8);
					}
					// While blinking, a paint is skipped each time the pre-decrement counter is a
					// multiple of 3, which makes the sprite flicker. Blinking stops once the
					// counter is at or below 0 and isBusy is false.
					if (super.blinking && super.blinkCounter-- % 3 == 0) {
						if (!BaseCanvas.isBusy() && super.blinkCounter <= 0) {
							super.blinking = !super.blinking;
							super.blinkCounter = 0;
						}
					} else {
						drawActor(g, actor, actor.posX - BaseCanvas.cameraX,
								actor.posY + (actor.height >> 1) - BaseCanvas.cameraY, false, (actor.flags() & 1) != 0, false);
					}
					if (actor.attached != null) {
						drawActor(g, actor.attached, actor.posX - BaseCanvas.cameraX,
								actor.attached.posY + 15 - BaseCanvas.cameraY, false, (actor.flags() & 1) != 0, false);
						if (actor.attached.animEnded && !actor.attached.removed) {
							actor.attached.removed = true;
						}
					}
					break;
				// Kind 40 is drawn with no shadow, raised by half its current frame height.
				case 40:
					drawActor(g, actor, actor.posX - BaseCanvas.cameraX,
							actor.posY - (actor.frame.height >> 1) - BaseCanvas.cameraY, false, (actor.flags() & 1) != 0, false);
					break;
				default:
					if (actor != null) {
						if (!actor.noShadow) {
							g.setColor(3026478);
							g.fillRoundRect(actor.posX - (actor.width >> 1) - BaseCanvas.cameraX,
									actor.groundY - (actor.height >> 1) - BaseCanvas.cameraY, actor.width, actor.height, 8, 8);
						}
						drawActor(g, actor, actor.posX - BaseCanvas.cameraX,
								actor.posY + (actor.height >> 1) - BaseCanvas.cameraY, false, (actor.flags() & 1) != 0, false);
						if (actor.attached != null) {
							drawActor(g, actor.attached, actor.posX - BaseCanvas.cameraX,
									actor.attached.posY + 15 - BaseCanvas.cameraY, false, (actor.flags() & 1) != 0, false);
							if (actor.attached.animEnded && !actor.attached.removed) {
								actor.attached.removed = true;
							}
						}
					}
					break;
				}
			}
			drawStatus(g, super.hero, 0, 208 - BaseCanvas.getImage(19).getHeight());
			BaseCanvas.drawNumber(BaseCanvas.getImage(3), Integer.toString(super.score), 10, 10, 0, g, 10, 10, 1, 6);
			// Shows the last target's portrait, frame and status for 32 paints; the test clears it
			// after the paint where targetTimer was 31. While its base action is 15 the portrait
			// is skipped on every third tick, so it blinks.
			if (super.targetActor != null) {
				final int frameW = BaseCanvas.imageHeight(32);
				final int frameH = BaseCanvas.imageHeight(32);
				if (BaseCanvas.baseAction(super.targetActor.actionState) != 15 || super.targetTimer % 3 != 0) {
					BaseCanvas.drawFrame(super.targetActor.frameIndex, BaseCanvas.getImage(32), 174, 5, 0, g, frameW, frameH);
					BaseCanvas.drawBox(g, 173, 4, frameW + 2, frameH + 2, 16777215, false, 0);
					drawStatus(g, super.targetActor, frameW + 174 + 4, frameH + 5 - 5);
				}
				if (super.targetTimer++ > 30) {
					super.targetActor = null;
					super.targetTimer = 0;
				}
			}
			// While flashing, the whole screen alternates white and black with the parity of
			// hero.timers[0], and only the hero is drawn, at the center of the play area. The
			// flash ends when hero.timers[1] is 0.
			if (super.flashing) {
				if (super.hero.timers[1] == 0) {
					super.flashing = false;
				} else {
					if (super.hero.timers[0] % 2 == 0) {
						BaseCanvas.clearScreen(g, 16777215);
					} else {
						BaseCanvas.clearScreen(g, 0);
					}
					drawActor(g, super.hero, 120, 104, false, false, false);
				}
			}
			drawEffects(g);
			drawDialog(g);
			drawMessages(g, 0, 208 - 3 * BaseCanvas.lineHeight);
			drawHud(g);
			if (bottomBarImage == null) {
				bottomBarImage = loadImageFile("bb.png");
			}
			// Shifts the origin back up by the bottom bar's height, then draws the bar flush with
			// the bottom of the screen.
			g.translate(0, -bottomBarImage.getHeight());
			g.drawImage(bottomBarImage, 0, 320 - bottomBarImage.getHeight(), 0);
			break;
		case 5:
			touchEnabled = false;
			BaseCanvas.clearScreen(g, 0);
			BaseCanvas.drawPanel(g, 120, 104, 240, BaseCanvas.lineHeight + 4, null, BaseCanvas.panelColor, true, 8, 8, Graphics.HCENTER | Graphics.VCENTER);
			// Grey with the texts[3] label when sound is off, white with texts[2] when it is on.
			g.setColor(0x999999);
			String s = texts[3];
			if (BaseCanvas.soundFlag == 1) {
				g.setColor(16777215);
				s = texts[2];
			}
			BaseCanvas.drawText(g, s, 120, 104, Graphics.HCENTER | Graphics.VCENTER);
			drawSoftKeys(g, 3, BaseCanvas.getImage(1), 320);
			// Fire, key 6 or a left soft tap flips soundFlag between 0 and 1 with XOR; key 7 or a
			// right soft tap returns to the menu.
			if (BaseCanvas.isFireKey(super.pressedKey) || super.pressedKey == 6 || touchedLeftSoft()) {
				BaseCanvas.soundFlag ^= 1;
				resetKeys();
			} else if (super.pressedKey == 7 || touchedRightSoft()) {
				super.menuIndex = 0;
				gotoState(2);
				resetKeys();
			}
			break;
		case 6:
			touchEnabled = false;
			BaseCanvas.clearScreen(g, 1464650);
			drawSettings(g, BaseCanvas.getImage(49), BaseCanvas.getImage(48), BaseCanvas.getImage(47), 0xFF0000);
			drawSoftKeys(g, 2, BaseCanvas.getImage(1), 320);
			// A right soft tap is turned into key 7 so handleSettingsKey treats it like the right
			// soft key.
			if (touchedRightSoft()) {
				super.pressedKey = 7;
			}
			handleSettingsKey(super.pressedKey);
			break;
		case 7:
		case 8:
			touchEnabled = false;
			String[] arr = helpLines;
			if (BaseCanvas.state == 8) {
				arr = aboutLines;
			}
			g.setClip(0, 0, 240, 320);
			// height is the content height plus one spare line, and sliderSize scales the 320 px
			// track by 319 / height. With a lineHeight of 20 and 40 lines, height is 820 and
			// sliderSize is 124.
			final int height = (arr.length + 1) * BaseCanvas.lineHeight;
			final int sliderSize = 320 * 319 / height;
			final int deltaY = BaseCanvas.lineHeight;
			BaseCanvas.clearScreen(g, 0);
			g.setColor(16777215);
			for (int i = 0; i < arr.length; i++) {
				g.drawString(arr[i], 0, scrollOffset + i * BaseCanvas.lineHeight, 0);
			}
			// The scroll bar appears only when the lines are taller than 319 px. Its position is
			// 319 * -scrollOffset / height; at offset -500 with height 820 that is 194.
			if (arr.length * BaseCanvas.lineHeight > 319) {
				g.setColor(0xFF0000);
				g.fillRect(238, 0, 1, 320);
				g.setColor(0x00FF);
				g.fillRect(238, 319 * -scrollOffset / height + (sliderSize >> 1), 1, sliderSize);
				g.setColor(0xFFFF00);
				g.fillRect(238, 319 * -scrollOffset / height, 1, sliderSize);
			}
			g.setClip(0, 0, 240, 340);
			drawSoftKeys(g, 2, BaseCanvas.getImage(1), 320);
			if (touchedRightSoft()) {
				super.pressedKey = 7;
			}
			switch (super.pressedKey) {
			case 1:
			case KEY_NUM2:
				// Scrolling up stops at offset 0. Scrolling down is undone once |offset| exceeds
				// height - 319; with height 820 the limit is 501, so a step from -500 to -520
				// returns to -500.
				scrollOffset += deltaY;
				if (scrollOffset > 0) {
					scrollOffset -= deltaY;
				}
				break;
			case 2:
			case KEY_NUM8:
				scrollOffset -= deltaY;
				if (Math.abs(scrollOffset) > height - 319) {
					scrollOffset += deltaY;
				}
				break;
			// Back frees both line arrays and resets the scroll, so the next visit re-wraps the
			// text from the top.
			case 7:
				helpLines = null;
				aboutLines = null;
				scrollOffset = 0;
				gotoState(2);
				resetKeys();
			}
			g.setColor(0xFF0000);
			// Returns rather than breaks; the shared color call after the switch is repeated just
			// above.
			return;
		case 9:
			// Pause screen. Its keys are handled in keyPressed, which resumes resumeState on
			// either soft key.
			touchEnabled = false;
			BaseCanvas.clearScreen(g, 0);
			BaseCanvas.drawPanel(g, 120, 104, 240, BaseCanvas.lineHeight + 4, null, BaseCanvas.panelColor, true, 8, 8, Graphics.HCENTER | Graphics.VCENTER);
			g.setColor(16777215);
			BaseCanvas.drawText(g, texts[7], 120, 104, Graphics.HCENTER | Graphics.VCENTER);
			drawSoftKeys(g, 3, BaseCanvas.getImage(1), 320);
			break;
		case 10:
			touchEnabled = false;
			final String[] menus = new String[4];

			BaseCanvas.clearScreen(g, 0);
			// Four items: resume, sound toggle, main menu and exit. The sound item holds texts[2]
			// or texts[3] depending on soundFlag.
			if (!BaseCanvas.confirmExit) {
				menus[0] = texts[13];
				menus[1] = (BaseCanvas.soundFlag == 1) ? texts[2]
						: texts[3];
				menus[2] = texts[14];
				menus[3] = texts[15];
				// Subtraction binds before the shift, so the block is vertically centered: four
				// lines of 20 px give (320 - 80) >> 1 = 120.
				final int startY = 320 - menus.length * BaseCanvas.lineHeight >> 1;
				BaseCanvas.drawPanel(g, 120, startY, 240, menus.length * BaseCanvas.lineHeight + 8, null, BaseCanvas.panelColor, true, 8, 8, Graphics.HCENTER | Graphics.TOP);
				g.setColor(16777215);
				for (int i = 0; i < menus.length; i++) {
					// Compared by reference: the sound item is the same texts[3] object when sound
					// is off, which greys it out.
					if (menus[i] == texts[3]) {
						g.setColor(0x999999);
					} else {
						g.setColor(16777215);
					}

					final int textX = 240 - BaseCanvas.stringWidth(menus[i]) >> 1;
					final int textY = startY + BaseCanvas.lineHeight * i + 4;
					BaseCanvas.drawText(g, menus[i], textX, textY, 0);

					// Tapping a row selects it and sets pressedKey to 5, the value keyPressed maps
					// fire codes 5 and 20 to.
					if (isPointerIn(textX, textY, 240, BaseCanvas.lineHeight)) {
						super.menuIndex = i;
						super.pressedKey = 5;
					}

					if (i == super.menuIndex) {
						// The cursor x shifts with tick % 4, so the cursor wobbles by up to 3 px.
						drawCursor(g, BaseCanvas.getImage(1), textX - BaseCanvas.getImage(1).getHeight() + 2 - super.tick % 4, startY - 4
								+ super.menuIndex * BaseCanvas.lineHeight + (BaseCanvas.lineHeight >> 1), 0);
					}
				}

				drawSoftKeys(g, 3, BaseCanvas.getImage(1), 320);
				navigateMenu(super.pressedKey, menus.length - 1, 1);

				if (BaseCanvas.isRightSoftKey(super.pressedKey) || touchedRightSoft()) {
					// Assigns the state directly rather than calling gotoState or setState, so
					// play resumes from where it was.
					BaseCanvas.state = 3;
					resetKeys();
				} else {
					if (BaseCanvas.isFireKey(super.pressedKey) || touchedLeftSoft()) {
						switch (menuIndex) {
						case 0:
							BaseCanvas.state = 3;
							resetKeys();
							break;
						case 1:
							// Only the values 0 and 1 are toggled; any other soundFlag is left as
							// it is.
							if (BaseCanvas.soundFlag == 1) {
								BaseCanvas.soundFlag = 0;
							} else if (BaseCanvas.soundFlag == 0) {
								BaseCanvas.soundFlag = 1;
							}
							break;
						case 2:
							setState(2, false);
							break;
						case 3:
							BaseCanvas.confirmExit = true;
							break;
						}
						super.pressedKey = 0;
					}
				}
			} else {

				// Exit confirmation. Fire or a left soft tap quits; any other key or a right soft
				// tap clears confirmExit and returns to the menu.
				BaseCanvas.clearScreen(g, 0);
				BaseCanvas.drawPanel(g, 120, 104, 240, BaseCanvas.lineHeight + 4, null, BaseCanvas.panelColor, true, 8, 8, Graphics.HCENTER | Graphics.VCENTER);
				g.setColor(16777215);
				BaseCanvas.drawText(g, texts[15], 120, 104, Graphics.HCENTER | Graphics.VCENTER);
				drawSoftKeys(g, 9, BaseCanvas.getImage(1), 320);
				if (BaseCanvas.isFireKey(super.pressedKey) || touchedLeftSoft()) {
					BaseCanvas.confirmExit = false;
					super.pressedKey = 0;
					Mi.instance.quit();
				} else if (super.pressedKey != 0 || touchedRightSoft()) {
					BaseCanvas.confirmExit = false;
				}
			}
			break;
		case 18:
			touchEnabled = false;
			BaseCanvas.clearScreen(g, 0);
			BaseCanvas.drawSprite(g, BaseCanvas.getImage(43), 120, 104, 0, Graphics.HCENTER | Graphics.VCENTER);
			drawSoftKeys(g, 1, BaseCanvas.getImage(1), 320);
			// Any key or a left soft tap returns to the menu.
			if (super.pressedKey != 0 || touchedLeftSoft()) {
				setState(2, false);
			}
			break;
		case 19:
			touchEnabled = false;
			BaseCanvas.clearScreen(g, 0);
			BaseCanvas.drawSprite(g, BaseCanvas.getImage(42), 120, 104, 0, Graphics.HCENTER | Graphics.VCENTER);
			drawSoftKeys(g, 1, BaseCanvas.getImage(1), 320);
			// Both branches go to the settings state, so any nonzero key or a left soft tap leaves
			// this screen.
			if (BaseCanvas.isLeftSoftKey(super.pressedKey) || touchedLeftSoft()) {
				setState(6, true);
			} else if (super.pressedKey != 0) {
				setState(6, true);
			}
			break;
		case 20:
			touchEnabled = false;
			// Save sequence: the message is set on frame 0 and saving runs on frame 2, so the
			// message has been painted before the save. After frame 30 play resumes, and the
			// increment below brings the timer back to frame 0 for the next save.
			if (super.saveTimer == 0) {
				super.saveMessage = texts[19];
			} else if (super.saveTimer == 2) {
				saveGame();
			} else if (super.saveTimer > 30) {
				BaseCanvas.clearScreen(g, 0);
				super.saveTimer = -1;
				gotoState(3);
				resumeGame();
			}
			super.saveTimer++;
			BaseCanvas.drawPanel(g, 120, 104, 240, BaseCanvas.lineHeight + 4, null, BaseCanvas.panelColor, true, 8, 8, Graphics.HCENTER | Graphics.VCENTER);
			g.setColor(0xFFFFFF);
			BaseCanvas.drawText(g, super.saveMessage, 120, 104, Graphics.HCENTER | Graphics.VCENTER);

			break;
		case 21:
			touchEnabled = false;
			// The loader thread is started only once per loader. When loading is false, the state
			// moves to nextState, music starts with -1 when musicState is 0 and 1 otherwise, and
			// the loader is dropped.
			if (super.loader.thread == null) {
				super.loader.thread = new Thread(super.loader);
				super.loader.thread.start();
			}
			drawLoading(g);
			if (!super.loading) {
				gotoState(super.nextState);
				BaseCanvas.playMusic(BaseCanvas.musicState, BaseCanvas.musicState == 0 ? -1
						: 1);
				super.loader = null;
			}
			break;
		case 22:
			touchEnabled = false;

			BaseCanvas.clearScreen(g, 0);

			BaseCanvas.drawSprite(g, titleImages[0], 120, 160, 0, Graphics.HCENTER | Graphics.VCENTER);
			// Steps 100 onward play the animation: 100 starts a fade, 101 waits until fadeLevel is
			// 0, 102 slides the sprite in, 103 holds frame 6, 104 to 109 alternate images 3 and 4
			// once per paint, 110 slides image 5 in, and 111 and 112 swap image 7 for image 6
			// before going to the menu.
			switch (titleStep) {
			case 100:
				startFade(2);
				++titleStep;
				break;
			case 101:
				if (super.fadeLevel == 0) {
					++titleStep;
				}
				break;
			case 102: {
				final int frames = BaseCanvas.drawFrame(slideIndex / 3, titleImages[10], 240 - slideOffset, 140, 0, g, 32,
						titleImages[10].getHeight());
				slideIndex++;
				if (slideIndex / 3 < 4) {
					slideOffset += 6;
				}
				if (slideIndex / 3 > 5) {
					++titleStep;
					slideIndex = frames - 1;
				}
				break;
			}
			case 103:
				BaseCanvas.drawFrame(6, titleImages[10], 240 - slideOffset, 140, 0, g, 32, titleImages[10].getHeight());
				if (holdTimer++ > 5) {
					++titleStep;
					holdTimer = 0;
				}
				break;
			case 104:
				BaseCanvas.drawSprite(g, titleImages[2], 240, 320, 0, Graphics.BOTTOM | Graphics.RIGHT);
				++titleStep;
				break;
			case 105:
			case 107:
			case 109:
				BaseCanvas.drawSprite(g, titleImages[3], 0, 0, 0, 0);
				BaseCanvas.drawSprite(g, titleImages[2], 240, 320, 0, Graphics.BOTTOM | Graphics.RIGHT);
				++titleStep;
				break;
			case 106:
			case 108:
				BaseCanvas.drawSprite(g, titleImages[4], 0, 0, 0, 0);
				BaseCanvas.drawSprite(g, titleImages[2], 240, 320, 0, Graphics.BOTTOM | Graphics.RIGHT);
				++titleStep;
				break;
			case 110:
				BaseCanvas.drawSprite(g, titleImages[4], 0, 0, 0, 0);
				BaseCanvas.drawSprite(g, titleImages[5], revealOffset - titleImages[5].getWidth(), 0, 0, 0);
				BaseCanvas.drawSprite(g, titleImages[2], 240, 320, 0, Graphics.BOTTOM | Graphics.RIGHT);
				revealOffset += 10;
				// Once fully in, revealOffset is pinned to the image width, image 6 is drawn, and
				// the step advances.
				if (revealOffset > titleImages[5].getWidth()) {
					revealOffset = titleImages[5].getWidth();
					BaseCanvas.drawSprite(g, titleImages[6], 0, titleImages[5].getHeight() / 2 + 5, 0, 0);
					++titleStep;
				}
				break;
			case 111:
				BaseCanvas.drawSprite(g, titleImages[4], 0, 0, 0, 0);
				BaseCanvas.drawSprite(g, titleImages[5], revealOffset - titleImages[5].getWidth(), 0, 0, 0);
				BaseCanvas.drawSprite(g, titleImages[2], 240, 320, 0, Graphics.BOTTOM | Graphics.RIGHT);
				BaseCanvas.drawSprite(g, titleImages[7], 0, titleImages[5].getHeight() / 2 + 5, 0, 0);
				++titleStep;
				break;
			case 112:
				BaseCanvas.drawSprite(g, titleImages[4], 0, 0, 0, 0);
				BaseCanvas.drawSprite(g, titleImages[5], revealOffset - titleImages[5].getWidth(), 0, 0, 0);
				BaseCanvas.drawSprite(g, titleImages[2], 240, 320, 0, Graphics.BOTTOM | Graphics.RIGHT);
				BaseCanvas.drawSprite(g, titleImages[6], 0, titleImages[5].getHeight() / 2 + 5, 0, 0);

				setState(2, true);

				break;
			}
			// Image 1 is shown only during the dialog and the slide, before step 104.
			if (titleStep < 104) {
				BaseCanvas.drawSprite(g, titleImages[1], 240 - titleImages[1].getWidth(), 160, 0, 0);
			}

			drawDialog(g);
			drawMessages(g, 0, 320 - (BaseCanvas.lineHeight << 1) - 2);
			// Any tap with nonzero coordinates acts as key 5 to advance the dialog; coordinates of
			// (0, 0) count as no tap.
			if (isPointerIn(0, 0, 240, 320) && super.pointerX + super.pointerY > 0) {
				super.pressedKey = KEY_NUM5;
			}
			handleDialogKey(super.pressedKey);

			// A new line is queued only when no dialog is open and the dialog phase is not over.
			if (super.dialogActive || titleStep >= 100) {
				break;
			}

			++titleStep;

			if (titleStep - 1 < dialogLines.length) {
				showDialog("", dialogLines[titleStep - 1], 238, 2);
			} else {
				// 设个阈值，会播放完这些在播放
				titleStep = 100;
			}

			break;
		case 60:
			drawFeePage(g, super.feeScreen, 240, 320, BaseCanvas.pageText, BaseCanvas.pageIndex, BaseCanvas.pageCount, true);
			// The fee page reads keyCode, not pressedKey. Left soft calls sendFee; on success the
			// page index advances and onFeeSent runs. Right soft returns to the menu. When every
			// page is done, play starts and finishFee runs.
			if (BaseCanvas.isLeftSoftKey(super.keyCode)) {
				if (BaseCanvas.sendFee(super.feeNumber, super.feeCode)) {
					BaseCanvas.pageIndex++;
					onFeeSent();
				}
			} else if (BaseCanvas.isRightSoftKey(super.keyCode)) {
				setState(2, false);
			}
			if (BaseCanvas.pageIndex >= BaseCanvas.pageCount) {
				setState(3, false);
				finishFee();
			}
			break;
		case 62:
			BaseCanvas.drawTextPage(g, BaseCanvas.pageText, 240, 320);
			// Left soft asks the platform to open moreGamesUrl and quits even if that request
			// fails; right soft quits at once.
			if (BaseCanvas.isLeftSoftKey(super.keyCode)) {
				try {
					Mi.instance.platformRequest(BaseCanvas.moreGamesUrl);
				} catch (ConnectionNotFoundException ex) {

				}
				Mi.instance.quit();
			} else if (BaseCanvas.isRightSoftKey(super.keyCode)) {
				Mi.instance.quit();
			}
			break;
		}
		g.setColor(0xFF0000);
	}

	/**
	 * Does per-state setup keyed by the state number; numbers with no case do nothing.
	 */
	public final void prepareState(final int newState) {
		switch (newState) {
		case 1:
			BaseCanvas.freeImages();
			break;
		case 2:
			// Entering the menu drops the intro data, the hero and the image cache, resets the
			// score and loads only the menu images, with collectGarbage calls between the release
			// steps.
			dialogLines = null;
			titleImages = null;
			collectGarbage();
			super.resetFlag = true;
			super.hero = null;
			BaseCanvas.freeImages();
			collectGarbage();
			BaseCanvas.clearCache();
			collectGarbage();
			collectGarbage();
			score = 0;
			loadImage(34);
			loadImage(9);
			loadImage(35);
			loadImage(36);
			loadImage(37);
			collectGarbage();
			imageWidth(35);
			imageWidth(36);
			collectGarbage();
			menuIndex = 0;
			break;
		case 3:
			BaseCanvas.freeImages();
			super.resetFlag = true;
			super.score = 0;
			// New game: loads stage1.s, then calls update in a loop until loadStep reaches 5, so
			// the stage is fully loaded before this returns.
			loadStage(readStage("s/stage1.s"));
			startStage();
			while (BaseCanvas.loadStep != 5) {
				update();
			}
			break;
		case 4:
			BaseCanvas.clearCache();
			BaseCanvas.freeImages();

			// Save slot 1 holds the stage path at index 0, the score at 1 and hero hp at 2. hp is
			// written only after the stage load loop finishes, so hero must be set by then.
			final ItemList save = readSave(1);

			super.stagePath = save.getString(0);
			super.score = save.getInt(1);
			collectGarbage();

			loadStage(readStage(super.stagePath));
			startStage();
			while (BaseCanvas.loadStep != 5) {
				update();
			}

			collectGarbage();
			hero.hp = save.getInt(2);

			super.stagePath = null;
			break;
		case 5:
			break;
		case 6:
			BaseCanvas.freeImages();
			loadImage(47);
			loadImage(48);
			collectGarbage();
			loadImage(49);

			loadSettings();

			collectGarbage();
			break;
		case 7:
			// Splits the joined help text into lines at most 235 px wide, breaking at '^', and
			// starts at the top.
			ItemList arr = splitText(texts[25], BaseCanvas.font, 235, '^');
			helpLines = new String[arr.size()];
			arr.copyInto(helpLines);
			scrollOffset = 0;
			break;
		case 8:
			arr = splitText(texts[26], BaseCanvas.font, 235, '^');
			aboutLines = new String[arr.size()];
			arr.copyInto(aboutLines);
			scrollOffset = 0;
			break;
		case 9:
			break;
		case 10:
			break;
		case 11:
			loadImage(44);
			loadImage(45);
			loadImage(46);
			collectGarbage();

			// Resource 46 must be a String[] with at least one entry, since entry 0 is shown
			// straight away.
			messages = (String[]) getResource(46);
			collectGarbage();
			showDialog("", messages[0], 236, 3);
			break;
		case 14:
			break;
		case 15:
			break;
		case 16:
			break;
		case 17:
			break;
		case 19:
			BaseCanvas.freeImages();
			loadImage(42);
			break;
		case 22:
			startFade(1);
			titleStep = 0;
			slideIndex = 0;
			// Names are zero-padded to three digits: i below 9 gives 001 to 009, and the rest give
			// 010 to 012.
			titleImages = new Image[12];

			dialogLines = readLines("/res/title/dialog.txt", 2);

			for (int i = 0; i < titleImages.length; ++i) {
				String s = "0" + (i + 1);
				if (i < 9) {
					s = "00" + (i + 1);
				}
				titleImages[i] = loadImageFile("title/" + s + ".png");
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Normalizes the key into keyCode, handles the pause screen and locked input, then stores
	 * pressedKey for paintState. During play it also routes the key to the dialog, popup, menus or
	 * hero.
	 */
	public final void keyPressed(final int key) {
		// Negative key codes are made positive so the 5/20, 6/22 and 7/21 pairs below can fold
		// them.
		super.keyCode = Math.abs(key);
		int rawKey = super.keyCode;

		try {
			// Direction game actions become 1 to 4. getGameAction throws IllegalArgumentException
			// for codes that are not valid keys, which is caught so the code is kept unchanged.
			final int gameAction = getGameAction(key);
			switch (gameAction) {
			case UP:
				super.keyCode = 1;
				break;
			case LEFT:
				super.keyCode = 3;
				break;
			case RIGHT:
				super.keyCode = 4;
				break;
			case DOWN:
				super.keyCode = 2;
				break;
			}
		} catch (Exception ex) {
		}

		switch (super.keyCode) {
		case 5:
		case 20:
			super.keyCode = 5;
			break;
		case 6:
		case 22:
			super.keyCode = 6;
			break;
		case 7:
		case 21:
			super.keyCode = 7;
			break;
		}

		// On the pause screen, either soft key returns to resumeState. Music restarts only when
		// musicState is 0 and the target is not the loading state 21; the key is not passed on.
		if (BaseCanvas.state == 9) {
			if (BaseCanvas.isLeftSoftKey(super.keyCode) || BaseCanvas.isRightSoftKey(super.keyCode) || touchedLeftSoft()
					|| touchedRightSoft()) {
				if (BaseCanvas.musicState == 0 && BaseCanvas.resumeState != 21) {
					BaseCanvas.playMusic(BaseCanvas.musicState, -1);
				}
				gotoState(BaseCanvas.resumeState);
				if (BaseCanvas.resumeState == 21) {
					collectGarbage();
				}
			}
			return;
		}

		// While input is locked or loading runs, the key is cleared and dropped.
		if (super.inputLocked || super.loading) {
			super.keyCode = 0;
			return;
		}
		// Digit keys 2, 4, 6 and 8 get their own codes back, overriding the direction mapping, so
		// arrow keys give 1 to 4 and keypad digits stay KEY_NUM codes.
		switch (rawKey) {
		case KEY_NUM2:
			super.keyCode = KEY_NUM2;
			break;
		case KEY_NUM4:
			super.keyCode = KEY_NUM4;
			break;
		case KEY_NUM6:
			super.keyCode = KEY_NUM6;
			break;
		case KEY_NUM8:
			super.keyCode = KEY_NUM8;
			break;
		}
		super.pressedKey = super.keyCode;
		switch (BaseCanvas.state) {
		case 3:
			recordKey(super.keyCode);
			super.pressedKey = super.keyCode;
			if (super.dialogActive) {
				handleDialogKey(super.pressedKey);
				break;
			}
			if (super.popup != null) {
				handleMenuKey(super.pressedKey);
				break;
			}
			// In play, left soft opens the in-game menu, state 10, and right soft pauses with
			// resumeState 3. Both pause the music and clear the pointer so a stale tap is not read
			// again. handleGameKey still receives the key afterwards.
			if (super.hero != null) {
				if (BaseCanvas.isLeftSoftKey(super.pressedKey)) {
					gotoState(10);
					BaseCanvas.pauseMusic(0);

					super.pointerY = super.pointerX = 0;
				} else if (BaseCanvas.isRightSoftKey(super.pressedKey)) {
					gotoState(9);
					BaseCanvas.resumeState = 3;
					BaseCanvas.pauseMusic(0);

					super.pointerY = super.pointerX = 0;
				}
				handleGameKey(super.pressedKey);
			}
			break;
		}
	}

	/**
	 * Clears the held key and ends any held touch. In play, a hero whose actionState is 1 or 2 is
	 * set back to action 0.
	 */
	public final void keyReleased(final int key) {
		super.keyCode = 0;
		if (super.heldKey != 0) {
			releaseTouch();
		}
		switch (BaseCanvas.state) {
		case 3:
			if (super.hero != null && (super.hero.actionState == 1 || super.hero.actionState == 2)) {
				setAction(super.hero, 0);
				break;
			}
			break;
		}
	}

	/**
	 * Stores the tap position for the isPointerIn and touchedLeftSoft checks in paintState, then
	 * turns the tap into a key press.
	 */
	public final void pointerPressed(final int x, final int y) {

		super.pointerX = x;

		super.pointerY = y;
		int key = 0;

		// On the pause screen, left and right soft taps become keys 7 and 6. On the title screen
		// any tap becomes key 5. Elsewhere key 0 is passed.
		if (BaseCanvas.state == 9) {
			if (touchedLeftSoft()) {
				key = 7;
			} else if (touchedRightSoft()) {
				key = 6;
			}
		} else if (BaseCanvas.state == 22) {
			key = 5;
		}
		if (touchEnabled) {
			// 屏幕下方 4 行 3 列的虚拟键盘
			for (int j = 0; j < 12; ++j) {
				if (BaseCanvas.intersects(x, y, 1, 1, j % 3 * 80, j / 3 * 28 + 208 + 6, 80, 28)) {
					int padKey = KEY_NUM1 + j;
					if (j == 9) {
						padKey = 7;
					} else if (j == 11) {
						padKey = 6;
					} else if (j == 10) {
						padKey = KEY_NUM0;
					}

					keyPressed(padKey);

					// Returns so a keypad tap is not also sent as the plain key below.
					return;
				}

			}
		}
		keyPressed(key);

		System.out.println("x " + super.pointerX + " y " + super.pointerY);

	}

	/**
	 * Uses the same keypad grid as pointerPressed, so releasing a finger over a cell ends that
	 * cell's key.
	 */
	public final void pointerReleased(final int x, final int y) {

		if (!touchEnabled) {
			return;
		}
		for (int j = 0; j < 12; ++j) {
			if (BaseCanvas.intersects(x, y, 1, 1, j % 3 * 80, j / 3 * 28 + 208 + 6, 80, 28)) {
				int padKey = KEY_NUM1 + j;
				if (j == 9) {
					padKey = 7;
				} else if (j == 11) {
					padKey = 6;
				} else if (j == 10) {
					padKey = KEY_NUM0;
				}

				keyReleased(padKey);

				return;
			}

		}
	}

	/**
	 * The platform calls this when the canvas leaves the screen; music is paused only if a player
	 * exists.
	 */
	protected final void hideNotify() {
		if (BaseCanvas.musicPlayer != null) {
			BaseCanvas.pauseMusic(BaseCanvas.musicState);
		}
	}
}
