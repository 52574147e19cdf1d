import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet and the program's start: it shows the one GameScreen and runs its frame loop.
 */
public final class Mi extends MIDlet {

	public static Mi instance;

	// 游戏画布，退出后为 null，帧循环随之结束
	GameScreen screen;

	public Mi() {
		instance = this;
	}

	protected final void startApp() {
		if (screen == null) {
			screen = new GameScreen();
			Display.getDisplay(this).setCurrent(screen);
			new Thread(screen).start();
		}
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(final boolean unconditional) {
		screen = null;
	}

	public final void quit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
