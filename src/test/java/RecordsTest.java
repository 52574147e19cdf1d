/*
 * Checks saving and continuing, the kept enemy-count setting, the fee page and the more-games
 * page. The fee page sends its message through org.microemu.cldc.sms.Connection, which records the
 * last address and text and fails unless paid is set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/**
 * Records, settings, the fee pages and more games, in the real game.
 */
public class RecordsTest extends GameHost {

	@Test
	public void continueLoadsTheSavedStageScoreAndHp() {
		// saveGame stores the stage path, score and hp. Returning to the menu resets the score to
		// 0, and continuing with -2 then -5 restores all three.
		serially(() -> {
			screen.setState(3, false);
			screen.stagePath = "s/stage2.s";
			screen.score = 300;
			screen.hero.hp = 42;
			screen.saveGame();
			screen.setState(2, false);
		});
		assertEquals(0, screen.score);
		press(-2);
		press(-5);
		waitState(3);
		assertEquals(300, screen.score);
		assertEquals(42, screen.hero.hp);
		frames(22);
		assertEquals(6, screen.getActor(1).kind);
	}

	@Test
	public void settingsWrapWithinTwoToFourAndAreKept() {
		serially(() -> screen.setState(6, false));
		// Keys -4 and -5 step the count up and -3 steps it down, wrapping within 2 to 4. For
		// example, -5 takes 4 to 2 and -3 takes 2 to 4. initGame then restores the kept 2 over the
		// 3 set here.
		press(-4);
		press(-4);
		assertEquals(2, screen.maxEnemies);
		press(-3);
		assertEquals(4, screen.maxEnemies);
		press(-5);
		assertEquals(2, screen.maxEnemies);
		touch(220, 305);
		waitState(2);
		serially(() -> {
			screen.maxEnemies = 3;
			screen.initGame();
		});
		assertEquals(2, screen.maxEnemies);
	}

	@Test
	public void unpaidFeePageStaysThenReturns() {
		serially(() -> {
			// With pageIndex 0, choosing play opens the fee page, state 60.
			BaseCanvas.pageIndex = 0;
			screen.setState(2, false);
		});
		press(-5);
		assertEquals(60, BaseCanvas.state);
		assertNotNull(BaseCanvas.pageText);
		// The send fails while unpaid, so the page stays open after the address and text are
		// recorded. Once pageTimer is set to 2, the page returns to the menu without a key.
		press(-6);
		assertEquals(60, BaseCanvas.state);
		assertEquals("sms://10669002", Connection.lastAddress);
		assertEquals("hdgb169002", Connection.lastText);
		press(-7);
		assertEquals(2, BaseCanvas.state);
		press(-5);
		serially(() -> screen.pageTimer = 2);
		waitState(2);
	}

	@Test
	public void paidFeeStartsPlayAndIsRemembered() {
		serially(() -> {
			BaseCanvas.pageIndex = 0;
			screen.setState(2, false);
		});
		press(-5);
		// paid is set only around the send, so that send succeeds and play starts. After initGame,
		// pageIndex is 1 and play starts without the page.
		Connection.paid = true;
		press(-6);
		Connection.paid = false;
		waitState(3);
		serially(() -> {
			BaseCanvas.pageIndex = 0;
			screen.initGame();
			screen.setState(2, false);
		});
		assertEquals(1, BaseCanvas.pageIndex);
		press(-5);
		waitState(3);
	}

	@Test
	public void moreGamesShowsItsPageThenQuits() throws Exception {
		final File jad = File.createTempFile("more", ".jad");
		jad.deleteOnExit();
		final FileWriter out = new FileWriter(jad);
		out.write("More-Games-URL: http://localhost/games\n");
		out.close();
		// The JAD file supplies More-Games-URL. Menu item 6 then opens state 62 with that URL, and
		// -6 quits.
		start("--propertiesjad " + jad.getPath() + " ");
		serially(() -> screen.setState(2, false));
		press(-1);
		press(-5);
		waitState(62);
		assertEquals("http://localhost/games", BaseCanvas.moreGamesUrl);
		display().keyPressed(-6);
		awaitQuit();
		start("");
	}
}
