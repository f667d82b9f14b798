/*
 * Drives the menu opened by -6 and the exit question opened by -7, judging each screen by sampled
 * pixels and grey levels that must settle.
 */
package app;

import static app.Phone.*;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
	@Before
	public void startPhone() throws Exception {
		start();
	}

	@Test
	public void keypadTabDrawsThePhoneKeypad() throws Exception {
		tap(-6);
		tap(-4);
		tap(-4);
		tap(-5);
		settles(() -> pixel(165, 120) == GRAY && pixel(6, 36) == WHITE);
	}

	@Test
	public void aboutTabDrawsTheAboutText() throws Exception {
		tap(-6);
		for (int i = 0; i < 4; i++) {
			tap(-4); // the fourth stays on the last tab
		}
		tap(-5);
		settles(() -> pixel(165, 120) == WHITE && levels(5, 35, 40, 20)[0] < 50);
	}

	/** the exit question over the menu background, with 是 or 否 lit */
	private static Callable<Boolean> exitQuestion(final boolean yes) {
		// Yes is lit when the left box's brightest grey passes 200 and the right box's does not;
		// no is the reverse.
		return () -> pixel(5, 40) == WHITE && pixel(2, 244) == BLACK
			&& levels(10, 218, 20, 24)[1] > 200 == yes && levels(200, 218, 30, 24)[1] > 200 == !yes;
	}

	@Test
	public void exitQuestionAnsweredNoGoesBackToTheGame() throws Exception {
		final int[] game = screen();
		// Ten round trips check that answering no restores the exact game screen every time.
		for (int i = 0; i < 10; i++) {
			tap(-7);
			settles(exitQuestion(false));
			tap(-5);
			settles(() -> Arrays.equals(game, screen()));
		}
		tap(-7);
		tap(-3);
		settles(exitQuestion(true));
		tap(-4);
		settles(exitQuestion(false));
		tap(-5);
		// The sprite moving right shows the game runs again, and pixel (2, 244) no longer being
		// black shows the question is gone.
		holdUntil(-4, () -> sprite() != null && sprite()[0] > CENTRE[0]);
		assertTrue(pixel(2, 244) != BLACK);
	}
}
