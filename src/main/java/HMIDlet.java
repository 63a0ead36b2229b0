/*
 * Runs the game lifecycle: the first start builds a GCanvas, pause and resume are passed to
 * GCanvas.pause, and quitApp stops all players and ends the MIDlet.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class HMIDlet extends MIDlet {
	static HMIDlet instance;

	private GCanvas gc;

	static Alert alert;

	public HMIDlet() {
		instance = this;
	}

	protected void startApp() {
		if (gc == null) {
			try {
				gc = new GCanvas();
			} catch (Throwable e) {
				alert = new Alert(" e b ", e.toString(), null, null);
			}
		}
		// The alert is never cleared, so once creation has failed every later start shows it
		// instead of resuming.
		if (alert != null) {
			Display.getDisplay(instance).setCurrent(alert);
		} else {
			try {				
				GCanvas.pause(false);
			} catch (Throwable e) {}
		}
	}

	protected void pauseApp() {
		GCanvas.pause(true);
	}

	
	protected void destroyApp(boolean unconditional) {
	}

	static void quitApp() {
		GCanvas.stopAllPlayer(true);
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

}
