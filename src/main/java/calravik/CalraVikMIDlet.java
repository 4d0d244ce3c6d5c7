/*
 * Boots the game as a MIDlet. The constructor records itself in static fields and builds the
 * full-screen game canvas, and startApp shows that canvas, starting the game only on its first
 * call. Later calls either flag a running game as hidden or, in the menu, force a full repaint.
 * destroyApp stops the game before clearing the display.
 */
package calravik;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.CalraVikCanvas;

public class CalraVikMIDlet extends MIDlet {

	public static CalraVikMIDlet instance;
	public static Display display;
	public static Canvas currentCanvas;

	public CalraVikCanvas gameCanvas;
	
	private boolean started = false;

	public CalraVikMIDlet() {
		super();
		instance = this;
		gameCanvas = new CalraVikCanvas(this);
		currentCanvas = gameCanvas;
		gameCanvas.setFullScreenMode(true);
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		gameCanvas.stopGame();
		display.setCurrent(null);
		notifyDestroyed();
	}

	public void pauseApp() {
	}

	public void startApp() throws MIDletStateChangeException {
		if (display == null) {
			display = Display.getDisplay(this);
		}
		display.setCurrent(currentCanvas);
		// A second or later startApp call resumes after a pause rather than starting the game.
		if (started) {
			if (!gameCanvas.inMenu) {
				gameCanvas.hidden = true;
			} else {
				gameCanvas.needsRepaint = true;
				gameCanvas.menu.dirty = true;
			}
		} else {
			started = true;
			gameCanvas.startGame();
		}
	}
}
