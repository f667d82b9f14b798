/*
 * Creates and shows one EmulatorCanvas on first start and runs it on a new thread; later lifecycle
 * calls resume, pause or stop that same canvas.
 */
package app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.EmulatorCanvas;

public class GameHost extends MIDlet {
	private EmulatorCanvas canvas;

	protected void startApp() {
		if (canvas != null) {
			canvas.resume();
			return;
		}
		canvas = new EmulatorCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(canvas).start();
	}

	protected void pauseApp() {
		canvas.pause();
	}

	protected void destroyApp(boolean unconditional) {
		canvas.halt();
		canvas.release();
	}
}
