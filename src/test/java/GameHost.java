import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real game once in MicroEmulator's Headless host and drives it as a player would: through the
 * host's key and pointer events, and through calls on the event thread between two frames.
 */
public abstract class GameHost {

	static GameScreen screen;

	// tick when the sound prompt first showed
	static int promptTick;

	@BeforeClass
	public static void startOnce() {
		if (screen == null) {
			System.setProperty("java.awt.headless", "true");
			start("");
		}
	}

	static void start(final String options) {
		Headless.main((options + "--rms memory --appclassloader system Mi").split(" "));
		screen = Mi.instance.screen;
		waitState(1);
		promptTick = screen.tick;
	}

	// waits until the MIDlet has quit
	static void awaitQuit() throws InterruptedException {
		for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(Mi.instance) != null; i++) {
			Thread.sleep(50);
		}
		assertNull(Mi.instance.screen);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(Mi.instance).getDisplayAccess();
	}

	static void frames(final int n) {
		final int end = screen.tick + n + 1;
		while (screen.tick < end && Mi.instance.screen != null) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException ex) {
			}
		}
	}

	static void waitState(final int s) {
		for (int i = 0; i < 300 && BaseCanvas.state != s; i++) {
			frames(0);
		}
		assertEquals(s, BaseCanvas.state);
	}

	static void press(final int code) {
		display().keyPressed(code);
		frames(1);
		display().keyReleased(code);
		frames(1);
	}

	static void touch(final int x, final int y) {
		display().pointerPressed(x, y);
		frames(1);
		display().pointerReleased(x, y);
		frames(1);
	}

	// runs on the event thread, between two frames, as key events do
	static void serially(final Runnable r) {
		Display.getDisplay(Mi.instance).callSerially(r);
		frames(1);
	}

	static void enter(final int s) {
		serially(() -> screen.setState(s, false));
	}
}
