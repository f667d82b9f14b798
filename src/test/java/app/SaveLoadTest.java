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
		return Arrays.copyOfRange(screen(), 35 * 240, 55 * 240);
	}

	@Test
	public void savedSlotIsLoadedAfterRestart() throws Exception {
		holdUntil(-4, () -> sprite()[0] > CENTRE[0] + 24);
		final int[] saved = sprite();
		tap(-6);
		tap(-5);
		final int[] empty = slotLabel();
		tap(-5);
		settles(() -> !Arrays.equals(empty, slotLabel()));
		RecordStore slot = RecordStore.openRecordStore("MGB DEMO0", false);
		assertEquals(3, slot.getRecordSize(1));
		assertEquals(32768, slot.getRecordSize(2));
		assertEquals(32, slot.getRecordSize(3));
		slot.closeRecordStore();
		tap(-6);
		holdUntil(-2, () -> sprite()[1] > saved[1] + 12);

		restart();
		assertArrayEquals(CENTRE, sprite());
		tap(-6);
		tap(-4);
		tap(-5);
		tap(-5);
		settles(() -> Arrays.equals(saved, sprite()));
		holdUntil(-4, () -> sprite()[0] > saved[0]);
	}

	@Test
	public void loadingAnEmptySlotChangesNothing() throws Exception {
		holdUntil(-3, () -> sprite()[0] < CENTRE[0] - 12);
		final int[] before = screen();
		final int[] at = sprite();
		tap(-6);
		tap(-4);
		tap(-5);
		tap(-2);
		tap(-2);
		assertFalse(Arrays.equals(before, screen()));
		tap(-5);
		settles(() -> Arrays.equals(before, screen()));
		holdUntil(-1, () -> sprite()[1] < at[1]);
	}
}
