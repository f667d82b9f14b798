/*
 * Taps through the exit question to its yes answer, then waits until the current MIDlet is no
 * longer app.GameHost.
 */
package app;

import static app.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitQuestionAnsweredYesEndsTheMIDlet() throws Exception {
		start();
		tap(-7);
		tap(-3);
		tap(-5);
		waitFor(() -> !"app.GameHost".equals(MIDletBridge.getCurrentMIDlet().getClass().getName()));
	}
}
