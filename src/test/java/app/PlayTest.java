package app;

import static app.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {
	@Before
	public void startPhone() throws Exception {
		start();
	}

	@Test
	public void startShowsTheTitleAndTheDemoFirstFrame() throws Exception {
		assertTrue("title", levels(10, 2, 80, 20)[1] > 200);
		// checkerboard of 8x8 tiles, 12x12 on the phone
		assertEquals(LIGHT, pixel(6, 36));
		assertEquals(DARK, pixel(18, 36));
		assertEquals(DARK, pixel(6, 48));
		assertArrayEquals(CENTRE, sprite());
		assertEquals(BLACK, pixel(CENTRE[0] + 11, CENTRE[1] + 11));
	}

	@Test
	public void heldDpadKeyMovesTheSpriteUntilReleased() throws Exception {
		final int[] from = sprite();
		holdUntil(-4, () -> sprite()[0] > from[0] + 12);
		int[] moved = sprite();
		assertEquals(from[1], moved[1]);
		Thread.sleep(300);
		assertArrayEquals(moved, sprite());
		holdUntil(-1, () -> sprite()[1] < from[1] - 12);
		assertEquals(moved[0], sprite()[0]);
	}

	@Test
	public void aButtonInvertsTheBackground() throws Exception {
		int before = pixel(6, 36);
		tap(35);
		settles(() -> pixel(6, 36) == (before == LIGHT ? DARK : LIGHT));
	}
}
