/*
 * Drives the game's screens before play and checks the static fields on BaseCanvas and the fields
 * of the shared screen after each step. GameHost's helpers do the driving: they enter states,
 * press key codes, touch points, run frames and wait for state numbers. The last three tests call
 * BaseCanvas's text helpers directly, for wrapping text and reading a resource into lines.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The start and the screens before play, in the real game.
 */
public class GameTest extends GameHost {

	@Test
	public void startShowsTheLogoThenTheSoundPrompt() {
		// Passes only if promptTick has reached 60 or more by the time the test body runs.
		assertTrue(promptTick >= 60);
	}

	@Test
	public void soundPromptSetsSoundAndOpensTheTitle() {
		enter(1);
		// In the sound prompt, key -7 leaves soundFlag at 0 once the title state 22 is reached. A
		// touch at (20, 305) sets it to 1.
		press(-7);
		waitState(22);
		assertEquals(0, BaseCanvas.soundFlag);
		enter(1);
		touch(20, 305);
		waitState(22);
		assertEquals(1, BaseCanvas.soundFlag);
	}

	@Test
	public void titleShowsEachDialogLineThenOpensTheMenu() {
		// The loop advances one dialog line per pass, the first by a touch and the rest by key -5,
		// and checks that the dialog is still up each time.
		serially(() -> screen.setState(22, true));
		waitState(22);
		// The line count comes from the same file the title reads, so with three lines the test
		// makes one touch and then two presses.
		final int lines = BaseCanvas.readLines("/res/title/dialog.txt", 2).length;
		for (int i = 0; i < lines; i++) {
			frames(1);
			assertTrue(screen.dialogActive);
			if (i == 0) {
				touch(100, 100);
			} else {
				press(-5);
			}
		}
		// After the last line the title passes through state 21 before reaching the main menu,
		// state 2.
		waitState(21);
		waitState(2);
	}

	@Test
	public void mainMenuMovesWrapsAndChooses() {
		enter(2);
		// Key -1 from item 0 wraps to the last item, 6, and key 56 wraps back to 0, so the menu
		// has seven items; touches at y 290 and 250 select items by position.
		press(-1);
		assertEquals(6, screen.menuIndex);
		press(56);
		assertEquals(0, screen.menuIndex);
		touch(120, 290);
		assertEquals(1, screen.menuIndex);
		touch(120, 250);
		touch(120, 250);
		assertEquals(6, screen.menuIndex);
		// Three -1 presses move 6 to 3, and a touch at y 270 then opens state 5, the sound
		// setting.
		press(-1);
		press(-1);
		press(-1);
		touch(120, 270);
		waitState(5);
	}

	@Test
	public void soundSettingTogglesAndReturns() {
		BaseCanvas.soundFlag = 1;
		enter(5);
		// From soundFlag 1, key -5 turns sound off and -6 turns it back on; -7 returns to the
		// menu.
		press(-5);
		assertEquals(0, BaseCanvas.soundFlag);
		press(-6);
		assertEquals(1, BaseCanvas.soundFlag);
		press(-7);
		waitState(2);
	}

	@Test
	public void helpScrollsWithinItsTextAndAboutFits() throws Exception {
		// scrollOffset is private, so it is read through reflection.
		final Field offset = GameScreen.class.getDeclaredField("scrollOffset");
		offset.setAccessible(true);
		enter(7);
		press(-2);
		// One press of -2 scrolls the help text by exactly one lineHeight, so the offset becomes
		// its negative.
		assertEquals(-BaseCanvas.lineHeight, offset.getInt(screen));
		// Two presses of -1 bring the offset back to 0 and no further, so scrolling stops at the
		// top of the text.
		press(-1);
		press(-1);
		assertEquals(0, offset.getInt(screen));
		press(-7);
		waitState(2);
		enter(8);
		press(-2);
		// The about page, state 8, fits on the screen, so -2 leaves the offset at 0.
		assertEquals(0, offset.getInt(screen));
		touch(220, 305);
		waitState(2);
	}

	@Test
	public void moreGamesWithoutAnAddressQuits() throws Exception {
		// Key -1 from item 0 reaches item 6, more games; with no address set, choosing it quits,
		// and start("") launches the game again.
		enter(2);
		press(-1);
		display().keyPressed(-5);
		awaitQuit();
		start("");
	}

	@Test
	public void keysFoldToTheGameCodes() {
		enter(7);
		final int[] codes = new int[9];
		serially(() -> {
			// Key codes -1 to -5 fold to 1 to 5, and 20 also folds to 5; 22 becomes 6, 21 becomes
			// 7, and 50 is kept as it is.
			final int[] raw = { -1, -2, -3, -4, -5, 20, 22, 21, 50 };
			for (int i = 0; i < raw.length; i++) {
				screen.keyPressed(raw[i]);
				codes[i] = screen.keyCode;
			}
			screen.keyPressed(0);
		});
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 5, 6, 7, 50 }, codes);
		serially(() -> {
			// Digit characters map separately: 56 ('8') gives pressedKey 2 and 53 ('5') gives 5.
			screen.handleKey(56);
			codes[0] = screen.pressedKey;
			screen.handleKey(53);
			codes[1] = screen.pressedKey;
		});
		assertEquals(2, codes[0]);
		assertEquals(5, codes[1]);
	}

	@Test
	public void textIsSplitAtTheSeparatorAndWrappedToTheWidth() {
		// At width 999 only the '^' separator breaks the text.
		assertArrayEquals(new String[] { "ab", "cd" }, BaseCanvas.wrapText("ab^cd", 999, BaseCanvas.font, '^'));
		final String s = "一二三四五六七八九十一二三四五六七八九十";
		// Twenty wide characters at width 60 must wrap into more than one line. Each line must fit
		// the width, and the lines joined must give back the whole string.
		final String[] lines = BaseCanvas.wrapText(s, 60, BaseCanvas.font, '^');
		final StringBuffer all = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(BaseCanvas.stringWidth(lines[i]) <= 60);
			all.append(lines[i]);
		}
		assertEquals(s, all.toString());
		assertTrue(lines.length > 1);
	}

	@Test
	public void readLinesSkipsTheMarkAndGivesNullForAMissingFile() {
		final String[] texts = BaseCanvas.readLines("/res/l_ch.txt", 2);
		// The labels resource yields 27 lines. A missing resource gives null, not an empty array.
		assertEquals(27, texts.length);
		assertEquals("确定", texts[0]);
		assertNull(BaseCanvas.readLines("/res/none.txt", 2));
	}
}
