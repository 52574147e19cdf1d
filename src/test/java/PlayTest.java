/*
 * Runs play, state 3, on the shared screen and checks movement, attacks, stage triggers, stage
 * clear, death, pause and the in-game menu. The stage helper loads a script of lines straight into
 * the screen, so a test can build a small level with a background, hero position, enemies and
 * triggers. killEnemies puts every actor but the hero into action 3840, which the tests use as a
 * kill. In each script, the first line names the background and the hero's x and y. Each line
 * after it starts with a trigger type and its parameter, followed by a command.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

/**
 * Play (state 3) and the states it opens, in the real game.
 */
public class PlayTest extends GameHost {

	// plays the given script from its start, as prepareState(3) does, with the enemies held by a dialog when
	// hold is set
	static void stage(final boolean hold, final String... lines) {
		serially(() -> {
			screen.setState(2, false);
			screen.stagePath = null;
			screen.loadStage(lines);
			screen.startStage();
			// Loading runs in steps, so update is repeated until loadStep is 5 before play state 3
			// is set.
			while (BaseCanvas.loadStep != 5) {
				screen.update();
			}
			BaseCanvas.state = 3;
			screen.updateScene();
			if (hold) {
				screen.showDialog("", "", 236, 1);
			}
		});
	}

	static void killEnemies() {
		serially(() -> {
			// Actor 0 is the hero, so the loop starts at 1.
			for (int i = 1; i < screen.actorCount(); i++) {
				screen.setAction(screen.getActor(i), 3840);
			}
		});
	}

	@Test
	public void playMovesRunsAttacksAndFlashes() throws Exception {
		try {
			// With no save1 record, choosing menu item 1 still reaches play, which opens its
			// dialog.
			RecordStore.deleteRecordStore("save1");
		} catch (RecordStoreNotFoundException ex) {
		}
		serially(() -> screen.setState(2, false));
		press(-2);
		press(-5);
		waitState(3);
		assertTrue(screen.dialogActive);
		press(-5);
		frames(2);
		assertTrue(screen.actorCount() > 1);
		final Actor hero = screen.hero;
		int x = hero.posX;
		// Holding -4 for three frames sets actionState 1, and releasing returns to 0 with the hero
		// moved right. A tap followed by a hold gives actionState 2, the run.
		display().keyPressed(-4);
		frames(3);
		assertEquals(1, hero.actionState);
		display().keyReleased(-4);
		frames(1);
		assertEquals(0, hero.actionState);
		assertTrue(hero.posX > x);
		press(-4);
		display().keyPressed(-4);
		frames(1);
		assertEquals(2, hero.actionState);
		display().keyReleased(-4);
		x = hero.posX;
		final int y = hero.posY;
		// Key 57 ('9') moves the hero right and down at once. A touch at (200, 250) moves it
		// right.
		press(57);
		assertTrue(hero.posX > x && hero.posY > y);
		x = hero.posX;
		touch(200, 250);
		assertTrue(hero.posX > x);
		// Key -5 starts the attack, action 512, and key 48 ('0') sets flashing.
		press(-5);
		assertEquals(512, hero.actionState);
		press(48);
		assertTrue(screen.flashing);
	}

	@Test
	public void stageClearSavesAndGoesOnWithTheSameHero() {
		serially(() -> screen.setState(3, false));
		press(-5);
		serially(() -> screen.hero.posX = 200);
		killEnemies();
		frames(2);
		killEnemies();
		final Actor hero = screen.hero;
		// The hero and score are taken before clearing. The screen goes through state 20 and back
		// into play with the same Actor object and the same score. The save now names stage two.
		final int score = screen.score = 120;
		waitState(20);
		waitState(3);
		assertSame(hero, screen.hero);
		assertEquals(score, screen.score);
		assertEquals("s/stage2.s", screen.readSave(1).getString(0));
		// After 22 frames, stage two's script has placed its first enemy, which has kind 6.
		frames(22);
		assertEquals(6, screen.getActor(1).kind);
	}

	@Test
	public void gameEndFollowsStageTwoAndOpensTheSettings() {
		serially(() -> {
			// Forcing state 3 after resumeGame with stage two's path starts that stage directly;
			// after 22 frames it holds one enemy beside the hero.
			screen.stagePath = "s/stage2.s";
			screen.resumeGame();
			BaseCanvas.state = 3;
		});
		frames(22);
		assertEquals(2, screen.actorCount());
		serially(() -> screen.hero.posX = 330);
		killEnemies();
		frames(2);
		killEnemies();
		// Clearing stage two leads to state 19, the game end, where key 53 opens the settings,
		// state 6.
		waitState(19);
		press(53);
		waitState(6);
	}

	@Test
	public void heroDeathLocksTheKeysThenEndsTheGame() {
		stage(true, "bg1.png 100 160", "0 0 enemy 4 130 160");
		serially(() -> {
			// The enemy at x 130 faces left toward the hero at x 100 and attacks. Within five
			// frames it takes the hero's 5 hp to 0, and keys stay locked until state 18 is
			// reached.
			screen.blinking = false;
			screen.hero.hp = 5;
			screen.getActor(1).facingLeft = true;
			screen.setAction(screen.getActor(1), 512);
		});
		frames(5);
		assertEquals(0, screen.hero.hp);
		assertTrue(screen.inputLocked);
		waitState(18);
		assertFalse(screen.inputLocked);
		press(-5);
		waitState(2);
	}

	@Test
	public void pauseWaitsForASoftKey() {
		stage(false, "bg1.png 100 160");
		// Key -7 pauses into state 9, and -5 leaves it paused; only -6 resumes. Touches at (40,
		// 310) and (220, 305) pause and resume the same way.
		press(-7);
		assertEquals(9, BaseCanvas.state);
		press(-5);
		assertEquals(9, BaseCanvas.state);
		press(-6);
		assertEquals(3, BaseCanvas.state);
		touch(40, 310);
		assertEquals(9, BaseCanvas.state);
		touch(220, 305);
		assertEquals(3, BaseCanvas.state);
	}

	@Test
	public void gameMenuContinuesAndAsksBeforeExit() {
		stage(false, "bg1.png 100 160");
		// A touch at (200, 310) opens the game menu, state 10. Moving up and choosing asks to
		// exit, and -7 cancels that; moving down and choosing continues play.
		touch(200, 310);
		assertEquals(10, BaseCanvas.state);
		press(-1);
		press(-5);
		assertTrue(BaseCanvas.confirmExit);
		press(-7);
		assertFalse(BaseCanvas.confirmExit);
		press(-2);
		press(-5);
		assertEquals(3, BaseCanvas.state);
	}

	@Test
	public void eachTriggerWaitsUntilItHolds() {
		// Each trigger fires only after the one before it. The type 1 trigger holds at hero x 100,
		// and the type 2 trigger holds at x 160 but not at 159. The type 3 trigger holds after 30
		// frames. Killing the kind-4 enemy fires the type 4 trigger, and killing one of the two
		// later enemies fires the type 5 trigger.
		stage(false, "bg1.png 40 160", "1 100 next a", "2 10 next b", "3 30 next c", "0 0 enemy 4 600 120",
				"4 4 next d", "0 0 enemy 5 600 120", "0 0 enemy 6 600 120", "5 1 next e");
		frames(1);
		assertNull(screen.stagePath);
		serially(() -> screen.hero.posX = 100);
		assertEquals("a", screen.stagePath);
		serially(() -> screen.hero.posX = 159);
		assertEquals("a", screen.stagePath);
		serially(() -> screen.hero.posX = 160);
		assertEquals("b", screen.stagePath);
		frames(30);
		assertEquals("c", screen.stagePath);
		serially(() -> screen.setAction(screen.getActor(1), 3840));
		frames(1);
		assertEquals("d", screen.stagePath);
		serially(() -> screen.setAction(screen.getActor(2), 3840));
		assertEquals("e", screen.stagePath);
	}

	@Test
	public void hitsCostHpAndScoreAndAKillRemovesTheEnemy() {
		// The enemy at x 130 is in reach of the hero at x 100. One hit takes the hero's power from
		// the enemy's hp, adds 10 to the score and makes that enemy the target. A kill from hp 1
		// adds 100 more, so the score goes from 10 to 110. Ten frames later only the hero is left.
		stage(true, "bg1.png 100 160", "0 0 enemy 4 130 160");
		final Actor enemy = screen.getActor(1);
		serially(() -> {
			screen.score = 0;
			screen.setAction(screen.hero, 512);
		});
		frames(5);
		assertEquals(enemy.maxHp - screen.hero.power, enemy.hp);
		assertEquals(10, screen.score);
		assertSame(enemy, screen.targetActor);
		serially(() -> {
			enemy.hp = 1;
			screen.setAction(screen.hero, 512);
		});
		frames(5);
		assertEquals(110, screen.score);
		frames(10);
		assertEquals(1, screen.actorCount());
	}

	@Test
	public void onlyMaxEnemiesAreUpdated() {
		// With maxEnemies at 2 and three enemies placed at x 600, the second one moves within
		// three frames but the third stays at 600.
		serially(() -> screen.maxEnemies = 2);
		stage(false, "bg1.png 40 160", "0 0 enemy 4 600 160", "0 0 enemy 4 600 160", "0 0 enemy 4 600 160");
		frames(3);
		assertTrue(screen.getActor(2).posX < 600);
		assertEquals(600, screen.getActor(3).posX);
	}
}
