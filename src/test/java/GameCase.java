/*
 * Gives each test a freshly launched MIDlet in a headless MicroEmulator at 128 by 160, and a
 * reference to its one canvas. Helpers wait on the canvas's public fields while its game thread
 * runs. Keys go through keyPressed and keyReleased, paced by keyPending and frameStart so that
 * each press is read. Tests that call game methods directly stop the thread first and restart it
 * with resume. After each test the thread is stopped and the shared MIDI player is closed.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts FighterMIDlet in MicroEmulator with no window, as the phone does, before each test, and
 * gives keys to its canvas as the phone gives them.
 */
public abstract class GameCase {
	protected FighterMIDlet midlet;
	protected FighterCanvas game;

	@Before
	public void startPhone() {
		Headless.main(new String[] { "--resizableDevice", "128", "160", "--appclassloader", "system",
				"FighterMIDlet" });
		midlet = (FighterMIDlet) MIDletBridge.getCurrentMIDlet();
		// Reads the canvas that startApp stored on the MIDlet.
		game = midlet.canvas;
	}

	@After
	public void stopGame() throws Exception {
		stop();
		// Closes the static player so one test's music does not carry into the next launch.
		if (MidiPlayer.player != null) {
			MidiPlayer.player.close();
		}
	}

	/** Ends the game thread, so that a test can call the game's methods alone. */
	protected void stop() throws InterruptedException {
		// Setting stopped ends the game loop, and join waits up to five seconds for the thread.
		game.stopped = true;
		FighterCanvas.gameThread.join(5000);
	}

	protected void resume() {
		game.stopped = false;
		game.startThread();
	}

	protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Polls every 2 ms for up to 30 s. On timeout it fails, naming the screen and fight phase
		// it was stuck on.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + " on screen " + game.screenState + ", fight phase "
						+ game.fightPhase);
			}
			Thread.sleep(2);
		}
	}

	/** A key on a menu-like screen: held until the game has read it and finished that frame. */
	protected void press(int key) throws Exception {
		// Waits out transitions and any unread key, presses, waits for keyPending to clear, lets
		// one frame finish and only then releases.
		waitFor("the screen to take keys", () -> !game.transitioning && !game.keyPending);
		game.keyPressed(key);
		waitFor("the key to be read", () -> !game.keyPending);
		nextFrame();
		game.keyReleased(key);
	}

	/** A key in a fight, held for exactly one frame so that it is recorded once. */
	protected void tap(int key) throws Exception {
		// Starts on a frame boundary and holds the key across one frame, then waits 15 ms more
		// before releasing.
		nextFrame();
		game.keyPressed(key);
		nextFrame();
		Thread.sleep(15);
		game.keyReleased(key);
	}

	protected void nextFrame() throws Exception {
		// frameStart changes every frame, so any new value means a frame has begun.
		long frame = game.frameStart;
		waitFor("the next frame", () -> game.frameStart != frame);
	}

	protected void atMenu() throws Exception {
		waitFor("the main menu", () -> game.screenState == 3 && !game.transitioning);
	}

	/** Scrolls the main menu down to an item and opens it. */
	protected void open(int item) throws Exception {
		atMenu();
		// Steps down only and relies on the menu wrap to reach any item.
		while (game.menuIndex != item) {
			press(game.keyDown);
		}
		press(game.keyFire);
	}

	/** Opens a menu item that leads to fighter select, picks the fighter shown and waits for the live round. */
	protected void fight(int item) throws Exception {
		open(item);
		atSelect();
		press(game.keyFire);
		live();
	}

	protected void atSelect() throws Exception {
		// Also waits for the last portrait, so that select has loaded its images.
		waitFor("fighter select", () -> game.screenState == 6 && !game.transitioning
				&& game.fighterPortraits[1][5] != null);
	}

	protected void live() throws Exception {
		// Fight phase 2 with time left on screen 9 is the live round.
		waitFor("a live round", () -> game.screenState == 9 && game.fightPhase == 2 && !game.transitioning
				&& game.timeLeft > 0);
	}

	protected int[] player() {
		return game.fighterState[game.playerIndex];
	}

	protected int[] opponent() {
		return game.fighterState[game.opponentIndex];
	}

	/** What the current screen draws, from one paint of the stopped game. */
	protected Screen screen() throws Exception {
		// Stops the game thread so its own frames cannot interleave with this paint, and callers
		// call resume to play on.
		stop();
		Screen screen = new Screen();
		game.paint(screen);
		return screen;
	}

	/** A Random whose every draw is the same number: nextRandom(n) gives value % n. */
	protected static Random fixed(final int value) {
		// Only the no-argument nextInt() is overridden, and that is the draw this fixes.
		return new Random() {
			public int nextInt() {
				return value;
			}
		};
	}

	/** Graphics that keeps the strings and images drawn and the clips set, and draws nothing. */
	protected static class Screen extends Graphics {
		/**
		 * Entries are kept in call order, so tests read them by position, such as the fourth clip
		 * of the splash.
		 */
		List<String> texts = new ArrayList<String>();
		List<Image> images = new ArrayList<Image>();
		List<int[]> clips = new ArrayList<int[]>();

		public void drawImage(Image image, int x, int y, int anchor) {
			images.add(image);
		}

		public void drawString(String text, int x, int y, int anchor) {
			texts.add(text);
		}

		public void setClip(int x, int y, int w, int h) {
			clips.add(new int[] { x, y, w, h });
		}

		// the rest draws nothing here, where the emulator's Graphics would complain
		public void setColor(int rgb) {
		}

		public void setFont(Font font) {
		}

		public void fillRect(int x, int y, int w, int h) {
		}

		public void drawRect(int x, int y, int w, int h) {
		}

		public void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
		}

		public void drawLine(int x1, int y1, int x2, int y2) {
		}

		public void drawArc(int x, int y, int w, int h, int start, int arc) {
		}

		public void fillArc(int x, int y, int w, int h, int start, int arc) {
		}

		public void drawRegion(Image image, int x, int y, int w, int h, int transform, int dx, int dy,
				int anchor) {
		}
	}
}
