package app;

import static app.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class SaveLoadTest {
	@Before
	public void startPhone() throws Exception {
		start();
	}

	/** the label row of slot 1 in the slot list */
	private static int[] slotLabel() {
		// Rows 35 to 54, across the full width.
		return Arrays.copyOfRange(screen(), 35 * 240, 55 * 240);
	}

	@Test
	public void savedSlotIsLoadedAfterRestart() throws Exception {
		// Moved off the start place, so a loaded slot can be told apart from a fresh start.
		holdUntil(-4, () -> sprite()[0] > CENTRE[0] + 24);
		final int[] saved = sprite();
		tap(-6);
		tap(-5);
		// -6 opened the first tab and -5 its slot list. This is slot 1 before saving.
		final int[] empty = slotLabel();
		tap(-5);
		settles(() -> !Arrays.equals(empty, slotLabel()));
		// false, because the store must already exist after the save.
		RecordStore slot = RecordStore.openRecordStore("MGB DEMO0", false);
		assertEquals(3, slot.getRecordSize(1));
		assertEquals(32768, slot.getRecordSize(2));
		assertEquals(32, slot.getRecordSize(3));
		slot.closeRecordStore();
		tap(-6);
		// Moved away again, so only a load can bring the sprite back to the saved place.
		holdUntil(-2, () -> sprite()[1] > saved[1] + 12);

		restart(null);
		// A fresh start, so the restart itself kept no position.
		assertArrayEquals(CENTRE, sprite());
		// -6, -4 and -5 open the second tab's slot list, and the last -5 loads slot 1.
		tap(-6);
		tap(-4);
		tap(-5);
		tap(-5);
		settles(() -> Arrays.equals(saved, sprite()));
		// The loaded game still runs.
		holdUntil(-4, () -> sprite()[0] > saved[0]);
	}

	/** the whole game area in one grey level */
	private static boolean gameArea(int rgb) {
		int[] levels = levels(0, 30, 240, 216);
		// Equal lowest and highest levels mean one level everywhere.
		return levels[0] == (rgb & 0xFF) && levels[1] == (rgb & 0xFF);
	}

	@Test
	public void slotSavedInAHighRomBankGoesOnInThatBank() throws Exception {
		// bank 0 shows dark until Start, then switches to bank 5 and runs its loop at 0x4000,
		// which keeps the background light; the same loop in every other bank keeps it black
		final byte[] rom = new byte[8 * 0x4000];
		put(rom, 0x100, 0x3E, 0x02, 0xE0, 0x47, // LD A,2; LDH (BGP),A
			0x3E, 0x10, 0xE0, 0x00, 0xF0, 0x00, 0xE6, 0x08, 0x20, 0xF6, // the buttons' row until Start
			0x3E, 0x05, 0xEA, 0x00, 0x20, 0xC3, 0x00, 0x40); // LD A,5; LD (0x2000),A; JP 0x4000
		for (int bank = 1; bank < 8; bank++) {
			put(rom, bank * 0x4000, 0x3E, bank == 5 ? 0x01 : 0x03, 0xE0, 0x47, 0x18, 0xFA);
		}
		start(rom);
		waitFor(() -> gameArea(DARK));
		// -5 reaches the ROM as Start here.
		tap(-5);
		waitFor(() -> gameArea(LIGHT));
		tap(-6); // saved in slot 1
		tap(-5);
		tap(-5);
		tap(-6);

		restart(rom);
		waitFor(() -> gameArea(DARK));
		tap(-6); // slot 1 loaded
		tap(-4);
		tap(-5);
		tap(-5);
		// Light only if bank 5 is selected again by the load. Any other bank shows black.
		settles(() -> gameArea(LIGHT));
	}

	@Test
	public void loadingAnEmptySlotChangesNothing() throws Exception {
		holdUntil(-3, () -> sprite()[0] < CENTRE[0] - 12);
		final int[] before = screen();
		final int[] at = sprite();
		tap(-6);
		tap(-4);
		tap(-5);
		// Moves the selection two places down.
		tap(-2);
		tap(-2);
		// The list covers the game, so returning to this exact frame below proves the menu closed.
		assertFalse(Arrays.equals(before, screen()));
		tap(-5);
		// Loading an empty slot leaves the menu and restores the exact frame.
		settles(() -> Arrays.equals(before, screen()));
		// The game still runs afterwards.
		holdUntil(-1, () -> sprite()[1] < at[1]);
	}
}
