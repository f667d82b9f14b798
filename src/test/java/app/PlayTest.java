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
		// Tile (1,0) starts at x = 12 and tile (0,1) at y = 30 + 12 = 42, both dark beside the
		// light first tile.
		assertEquals(DARK, pixel(18, 36));
		assertEquals(DARK, pixel(6, 48));
		// 76 x 1.5 = 114, and 68 x 1.5 + 30 = 132.
		assertArrayEquals(CENTRE, sprite());
		// An 8-pixel sprite is 12 pixels here, so +11 is its bottom-right pixel.
		assertEquals(BLACK, pixel(CENTRE[0] + 11, CENTRE[1] + 11));
	}

	@Test
	public void heldDpadKeyMovesTheSpriteUntilReleased() throws Exception {
		final int[] from = sprite();
		holdUntil(-4, () -> sprite()[0] > from[0] + 12);
		int[] moved = sprite();
		assertEquals(from[1], moved[1]);
		Thread.sleep(300);
		// Nothing moves once the key is released.
		assertArrayEquals(moved, sprite());
		holdUntil(-1, () -> sprite()[1] < from[1] - 12);
		assertEquals(moved[0], sprite()[0]);
	}

	@Test
	public void stackPointerAddedUpTo0x10000WrapsToZero() throws Exception {
		final byte[] rom = new byte[0x8000];
		rom[1] = 0x02; // popped into A from 0x0001 once SP has wrapped to 0: a dark background
		// 0xFFF8 + 8 = 0x10000, which in 16 bits is 0x0000.
		put(rom, 0x100, 0x31, 0xF8, 0xFF, 0xF8, 0x08, 0xF9, 0xF1, // LD SP,0xFFF8; LD HL,SP+8; LD SP,HL; POP AF
			0x31, 0xF8, 0xFF, 0xE8, 0x08, 0xF1, // LD SP,0xFFF8; ADD SP,8; POP AF
			0xE0, 0x47, 0x18, 0xFE); // LDH (BGP),A; JR -2
		start(rom);
		// Both corners are checked, so the whole game area took the new palette.
		settles(() -> pixel(6, 36) == DARK && pixel(230, 240) == DARK);
	}

	@Test
	public void aButtonInvertsTheBackground() throws Exception {
		int before = pixel(6, 36);
		tap(35);
		settles(() -> pixel(6, 36) == (before == LIGHT ? DARK : LIGHT));
	}
}
