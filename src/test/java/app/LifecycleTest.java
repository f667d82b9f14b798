/*
 * Checks how the game answers the phone's lifecycle calls. While paused, a held key leaves the
 * screen unchanged. Once resumed, the held key moves the sprite again. A pause followed by destroy
 * must return within 5 s and end the emulation thread.
 */
package app;

import static app.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletAccess;

public class LifecycleTest {
	/**
	 * Scans every live thread's stack for unnamed.EmulatorCanvas.run, which marks the emulation
	 * thread.
	 */
	private static boolean emulating() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals("unnamed.EmulatorCanvas") && frame.getMethodName().equals("run")) return true;
			}
		}
		return false;
	}

	@Test
	public void phonePausesResumesAndDestroysTheGame() throws Exception {
		start();
		final MIDletAccess midlet = midlet();
		midlet.pauseApp();
		Thread.sleep(300);
		int[] paused = screen();
		press(-3);
		Thread.sleep(500);
		assertArrayEquals(paused, screen());
		release(-3);

		midlet.startApp();
		Thread.sleep(300); // the game goes on once no key is held
		holdUntil(-3, () -> sprite()[0] < CENTRE[0]);

		// the phone pauses before it destroys
		midlet.pauseApp();
		Thread.sleep(300);
		// destroyApp runs on its own thread, so a hang fails the assertion after the 5 s join
		// instead of blocking the test.
		Thread destroy = new Thread(() -> {
			try {
				midlet.destroyApp(true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		destroy.start();
		destroy.join(5000);
		assertFalse("destroyApp returns", destroy.isAlive());
		assertFalse("emulation thread ended", emulating());
	}
}
