/*
 * Starts the game: the MIDlet builds one FighterCanvas on its first start, shows it on every start
 * or resume, and ends itself through quitApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It shows the one FighterCanvas, which runs the whole game on its
 * own thread.
 */
public class FighterMIDlet extends MIDlet {
	protected FighterCanvas canvas = null;

	protected void startApp() {
		// The phone calls startApp again when it resumes the MIDlet; the running canvas is kept.
		if (canvas == null) {
			canvas = new FighterCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void quitApp() {
		// destroyApp runs before notifyDestroyed, so any cleanup happens before the platform is
		// told the MIDlet has ended.
		destroyApp(true);
		notifyDestroyed();
	}
}
