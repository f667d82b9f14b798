package app;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.assertTrue;

/**
 * MGB in MicroEmulator's headless phone (240x320), started as the phone starts it,
 * with the keys it sends and the screen it shows.
 */
final class Phone {
	static final int WHITE = 0xFFFFFF, LIGHT = 0xAAAAAA, DARK = 0x555555, BLACK = 0x000000, GRAY = 0x7F7F7F;
	/** top-left of the demo's sprite at its start place: Game Boy (76, 68), scaled 1.5x into y = 30.. */
	static final int[] CENTRE = {114, 132};

	/** starts the MIDlet on the demo in a new phone, ending the one that runs */
	static void start() throws Exception {
		start(null);
		// The demo's first frame has a light tile at (6, 36). start(rom) does not wait, so its
		// callers wait for their own screen.
		waitFor(() -> pixel(6, 36) == LIGHT);
	}

	/** starts the MIDlet in a new phone, ending the one that runs; a ROM of the test's own goes in as /b, packed with no segments */
	static void start(byte[] rom) throws Exception {
		// Only one MIDlet runs at a time, so the old one is destroyed before a new phone starts.
		if (midlet() != null) midlet().destroyApp(true);
		List<String> args = new ArrayList<>();
		if (rom != null) {
			File folder = Files.createTempDirectory("mgb").toFile();
			File packed = new File(folder, "b");
			folder.deleteOnExit();
			packed.deleteOnExit();
			// All 33 bytes are zero except the ROM length, stored little-endian at offset 25. A
			// 0x8000 ROM puts 00 80 00 00 there.
			ByteBuffer header = ByteBuffer.allocate(33).order(ByteOrder.LITTLE_ENDIAN).putInt(25, rom.length);
			try (FileOutputStream out = new FileOutputStream(packed)) {
				out.write(header.array());
				out.write(rom);
			}
			args.addAll(Arrays.asList("--appclasspath", folder.getPath()));
		}
		// Needs the system property mgb.jad. The size must stay 240x320, because every helper
		// below indexes rows of 240.
		args.addAll(Arrays.asList("--resizableDevice", "240", "320", "--propertiesjad", System.getProperty("mgb.jad"), "app.GameHost"));
		Headless.main(args.toArray(new String[0]));
	}

	/** starts the MIDlet anew on the same ROM (null: the demo); the phone keeps its record store */
	static void restart(byte[] rom) throws Exception {
		// Taken before the new phone starts and set on it afterwards, so saved slots outlive the
		// restart.
		RecordStoreManager records = MIDletBridge.getRecordStoreManager();
		if (rom == null) start(); else start(rom);
		((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(records);
	}

	/** writes Game Boy code or data into a ROM */
	static void put(byte[] rom, int at, int... bytes) {
		// Takes ints so hex literals above 0x7F need no cast. Each value keeps only its low 8
		// bits.
		for (int i = 0; i < bytes.length; i++) {
			rom[at + i] = (byte) bytes[i];
		}
	}

	static MIDletAccess midlet() {
		return MIDletBridge.getMIDletAccess();
	}

	static void press(int key) {
		display().keyPressed(key);
	}

	static void release(int key) {
		display().keyReleased(key);
	}

	static void tap(int key) throws InterruptedException {
		press(key);
		// The key is held 100 ms, then 300 ms pass so the MIDlet can draw its answer before the
		// next step.
		Thread.sleep(100);
		release(key);
		Thread.sleep(300);
	}

	/** holds a key until the condition holds */
	static void holdUntil(int key, Callable<Boolean> condition) throws Exception {
		press(key);
		try {
			waitFor(condition);
		} finally {
			// Released even when the wait times out, so no key stays held. The 200 ms after lets
			// movement stop.
			release(key);
		}
		Thread.sleep(200);
	}

	private static DisplayAccess display() {
		return midlet().getDisplayAccess();
	}

	/** what the phone shows, as 240x320 RGB values */
	static int[] screen() {
		J2SEMutableImage image = (J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
		int[] rgb = new int[240 * 320];
		if (image == null) return rgb; // nothing shown yet
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		for (int i = 0; i < rgb.length; i++) {
			// Drops alpha so pixels compare equal to the RGB constants.
			rgb[i] &= 0xFFFFFF;
		}
		return rgb;
	}

	static int pixel(int x, int y) {
		// x must be 0..239 and y 0..319.
		return screen()[y * 240 + x];
	}

	/** the lowest and the highest grey level in the rectangle */
	static int[] levels(int x, int y, int width, int height) {
		int[] rgb = screen();
		int low = 255, high = 0;
		for (int j = y; j < y + height; j++) {
			for (int i = x; i < x + width; i++) {
				// Reads only the low byte, which is the grey level when all three channels are
				// equal.
				low = Math.min(low, rgb[j * 240 + i] & 0xFF);
				high = Math.max(high, rgb[j * 240 + i] & 0xFF);
			}
		}
		return new int[] {low, high};
	}

	/** top-left of the black sprite in the game area (y = 30..245), or null */
	static int[] sprite() {
		int[] rgb = screen();
		// The Game Boy's 144 lines at 1.5x fill 216 rows, and 30 + 216 = 246. The search is in row
		// order, so the topmost row wins, then the leftmost pixel.
		for (int y = 30; y < 246; y++) {
			for (int x = 0; x < 240; x++) {
				if (rgb[y * 240 + x] == BLACK) return new int[] {x, y};
			}
		}
		return null;
	}

	/** waits up to 10 s for the condition, then for it to hold still */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Polls every 20 ms. An exception from the condition, such as from a null sprite(), fails
		// the test at once.
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** waits for the condition and checks that it still holds a moment later */
	static void settles(Callable<Boolean> condition) throws Exception {
		waitFor(condition);
		// Catches a state that is drawn for one frame and then overwritten.
		Thread.sleep(300);
		assertTrue("did not hold", condition.call());
	}
}
