/*
 * Emulates a console from the ROM image in resource "/b". run() unpacks that image and interprets
 * its machine code, and every 114 cycle units it ends a display line. Visible lines are rendered
 * through renderRow, decodeTile and drawSprite into a 240×216 pixel buffer, which is the 160×144
 * picture scaled by 1.5. Registers, flags, bank offset and timers are run()'s locals, while
 * memory, ROM, render caches and key bits are static fields shared with the key handlers. While
 * paused, keys drive a menu; a save or load passes a register snapshot through dataBuffer, with
 * the key-event thread clearing saveReady or loadReady and spinning until the paused run() loop
 * sets it back.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import app.GameHost;

/**
 * 模拟器画布
 * 负责按扫描线渲染背景、窗口与精灵，并绘制标题界面和加载进度
 */
public class EmulatorCanvas extends GameCanvas implements Runnable {
	/**
	 * Register snapshot exchanged between run() and the save/load code: byte 0 is a, 1 the flag
	 * byte, 2..7 are c, b, e, d, l, h, 8..9 are pc_adv and 10..11 are sp. Byte 12 is cycles and 13
	 * is clk, while 14, 15 and 20 hold the three bytes of the bank offset. Bytes 16..19 hold the
	 * timer, divider, line and bank counters. run() fills only bytes 0..20.
	 */
	private static byte dataBuffer[];
	
	// saveReady、loadReady、playing、releaseEnabled、gameActive 在线程之间握手，须为volatile，否则忙等循环可能永远读到旧值
	private static volatile boolean saveReady;
	
	/**
	 * False while a restore request is pending: loadState clears it after filling dataBuffer and
	 * spins until the paused run() loop has copied the snapshot into its registers and set it back
	 * to true.
	 */
	private static volatile boolean loadReady;
	/**
	 * Wall-clock milliseconds when play-time counting last started; set when the game starts and
	 * after each load, and read when the tab menu opens to compute elapsedMillis.
	 */
	private long lastTimeMillis;
	/**
	 * Milliseconds from lastTimeMillis to the last opening of the tab menu; saveAndFormatTime adds
	 * its whole seconds to baseSeconds.
	 */
	private long elapsedMillis;
	/**
	 * Play time in seconds carried in from the last loaded save, zero until a load; a save
	 * recorded as 1 : 2 : 5 sets it to 3725.
	 */
	private long baseSeconds;
	
	/**
	 * Loaded from resource "/a" and drawn centred on the loading screen and on every menu splash,
	 * both of which read its width.
	 */
	private Image logoImage;
	
    private Image leftImage;
    private Image backgroundImage;
	/**
	 * Set once initGame has finished; until then keyPressed ignores every key.
	 */
	private static boolean initialized;

    private static byte[] keyBuffer;
	private static volatile boolean playing;
	/**
	 * True from the end of initGame until run() returns; keyReleased does nothing while it is
	 * false, and halt() spins until it drops.
	 */
	private static volatile boolean releaseEnabled;
	
    private Image image1;                            // 底部左侧图像
    private Image image2;                            // 底部右侧图像
    private int state;
    /**
     * Also the stem of every save record key: slot n (0-based) is stored under the title followed
     * by n, so a title "ABC" with slot 2 gives "ABC2".
     */
    private static String saveKeyPrefix;             // 游戏标题(内存308..323)
    
    // 游戏运行时数据
    private static byte[] memory;                    // 模拟内存
    /**
     * Whole unpacked ROM image; emulated addresses 0x4000..0x7FFF are read from it at address +
     * offset, and its first 32768 bytes are also copied into memory.
     */
    private static byte[] romData;                   // ROM数据
    private static volatile boolean gameActive;               // 游戏是否激活
    private GameHost midlet;                         // 游戏主类引用
    /**
     * Number of whole 16384-byte pages in the ROM, e.g. 32 for a 524288-byte image; it scales the
     * progress bar, and run() accepts only bank numbers below it.
     */
    private static int pageCount;                    // 加载进度总量
    
    // 与绘图密切相关的变量
    //  Size: 4; [0-3]  当前背景调色板颜色
    private static int[] palette;            
    //  Size: [2][4]  精灵调色板颜色
    private static int[][] colorMap;            
    //  Size: 4; [0-3]  灰度颜色
    private static int[] grayLevels;                
    //  Size: 96*384; [i*96 + line*12 + 0..11]  瓦片数据缓存
    private static int[] tileCache;  
    //  Size: 216*240; 缩放后的画面缓冲区
    private static int[] frameBuffer;     
    //  Size: 12*168; 背景图块行条带
    private static int[] backgroundStrip;        
    //  Size: 12*168; 窗口图块行条带
    private static int[] windowStrip;            
    //  上次缓存到条带中的背景/窗口图块行
    private static int lastBackgroundRow;
    /**
     * A value of -1 makes renderRow rebuild the matching strip on its next call; run() sets both
     * cached rows to -1 after each drawn frame.
     */
    private static int lastWindowRow;
    //  上次使用的背景调色板寄存器值
    private static int lastBackgroundPalette;
    //  瓦片脏标志
    private static boolean[] dirtyBlocks;                         // Size: 384
    //  瓦片解码时的调色板值
    private static byte[] tilePalettes;                       // Size: 384

    /**  0000000000000000 --  tab选择 --  项目选择  */
	private int menuState;

    /**  存档描述  */
	private String[] saveSlots;

    /**  ABST键盘标记  */
    private static int extraKeyFlags;

    /**  方向键标记  */
    private static int dpadFlags;

    private Image screenImage;

	/**
	 * Stores the host and switches to full screen; the ROM, buffers and images are set up later by
	 * initGame, when run() starts.
	 */
	public EmulatorCanvas(GameHost midlet1){
		// Passing false keeps key events flowing to keyPressed and keyReleased, which drive both
		// play and the menu.
		super(false);
		midlet = midlet1;
        setFullScreenMode(true);

		// True means no save or load request is pending, so the paused run() loop leaves
		// dataBuffer alone until one of them is cleared.
		loadReady = true;
        saveReady = true;
		initialized = false;
		// 32 bytes: run() uses indices 0..20 for the register snapshot, and the whole array is
		// written and read as one record by the save and load code.
		dataBuffer = new byte[32];
	}

	/**
	 * Drops emulated memory, ROM, the snapshot buffer and every render array. run() and the key
	 * handlers index these arrays without null checks; halt() returning means run() has already
	 * left its loop.
	 */
	public void release(){
		memory = null;
		romData = null;
		dataBuffer = null;
		releaseBuffers();
	}

	/**
	 * Lets the paused run() loop fall through to its key-release wait and resume executing
	 * instructions.
	 */
	public void resume(){
		gameActive = true;
	}

	/**
	 * Synchronized on this, as is the frame blit in run(), so once pause() returns no drawRGB of
	 * an emulated frame is in progress or can start over the menu being drawn.
	 */
	public synchronized void pause(){
		gameActive = false;
	}

	public void halt(){
		gameActive = false;
		playing = false;
		while(releaseEnabled) ;
	}


	// initial values of the I/O registers
	private void initHardwareRegisters()
	{
		// 63 (0x3F) leaves bits 4 and 5 set, the two bits the 0xFF00 write handler checks before
		// merging key flags.
		memory[65280] = 63;

        // -111 is 0x91: bit 7 lets renderRow draw at all, bit 4 makes tile indexes be used
        // unshifted, and bit 0 enables the background.
        memory[65344] = -111;
        // -4 is 0xFC; decodeTile splits it into 2-bit fields 0, 3, 3, 3, so colour 0 maps to
        // grayLevels[0] (white) and colours 1..3 to grayLevels[3] (black).
        memory[65351] = -4;
        // -1 (0xFF) in both sprite palette bytes differs from run()'s initial lastObp0 and
        // lastObp1 of 0, so the first drawn frame maps all four sprite colours to grayLevels[3].
        memory[65353] = -1;
        memory[65352] = -1;
	}

	/**
	 * Reads four bytes least significant first, e.g. 00 80 01 00 gives 32768 + 65536 = 98304. Any
	 * read failure, including end of stream, yields 0, and a top byte of 0x80 or more gives a
	 * negative int.
	 */
	private int readLittleEndianInt(DataInputStream dataInputStream1) {
		try
		{
			return dataInputStream1.readUnsignedByte() + dataInputStream1.readUnsignedByte() * 256 + dataInputStream1.readUnsignedByte() * 65536 + dataInputStream1.readUnsignedByte() * 16777216;
		}
		catch(IOException ioexception)
		{
			return 0;
		}
	}

	// unpacks the run-length encoded ROM resource
	private void loadRom() {
		// Resource layout: a 19-byte header that is skipped, a 2-byte value, three little-endian
		// ints (segment count, unpacked size, one ignored), a table of 9-byte segment entries,
		// then the stream data. Each entry names the offset up to which literal bytes are copied
		// and how many copies of one fill byte follow. For example, (0x100, 0x50, 0xFF) copies
		// bytes 0..0xFF from the stream and writes 0xFF at 0x100..0x14F. An entry whose offset is
		// already passed adds only its fill run.
		DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/b"));
		int loadCounter = 0;
        
		byte[] header = new byte[19];
		// Any IOException, including running out of input, abandons unpacking with the rest of
		// romData left zero; the stream is still closed and memory still built.
		try {
			dataInputStream.read(header,0,19);
			int mode = dataInputStream.readUnsignedByte() + dataInputStream.readUnsignedByte() * 256;
            int segments = readLittleEndianInt(dataInputStream);
			int romSize = readLittleEndianInt(dataInputStream);
             readLittleEndianInt(dataInputStream);
			// pageCount first holds the byte size so romData can be sized, then becomes the count
			// of whole 16384-byte pages.
			pageCount = romSize;
			romData = new byte[pageCount];
			pageCount /= 16384;
            int[] targetOffsets = new int[segments];
            int[] gapLengths = new int[segments];
			byte[] fillValues = new byte[segments];

			int readPos = 0;
			
			// The whole segment table is read before any data: a 4-byte offset, a 4-byte fill
			// length and one fill byte per entry.
			for(int i = 0; i < segments; i++) {
				targetOffsets[i] = readLittleEndianInt(dataInputStream);
				gapLengths[i] = readLittleEndianInt(dataInputStream);
				fillValues[i] = dataInputStream.readByte();
			}
			int byteCounter = 0;
            int writeIndex = readPos;

            // Walks the segments in order with a single write cursor; literal and fill bytes both
            // count toward the 16384-byte progress steps.
            for (int s = 0; s < segments; s++) {
                while (writeIndex < targetOffsets[s]) {
                    romData[writeIndex++] = dataInputStream.readByte();
                    // Every 16384 bytes written, the bar is redrawn with the number of pages
                    // finished so far, starting at 0, so a 32-page image passes 0 through 31.
                    if (++byteCounter >= 16384) {
                        byteCounter = 0;
                        drawLoadingProgress(loadCounter++);
                    }
                }
                int limit = writeIndex + gapLengths[s];
                while (writeIndex < limit) {
                    romData[writeIndex++] = fillValues[s];
                    if (++byteCounter >= 16384) {
                        byteCounter = 0;
                        drawLoadingProgress(loadCounter++);
                    }
                }
            }

            // Bytes after the last fill run, up to the unpacked size, are all literal.
            while (writeIndex < romSize) {
                romData[writeIndex++] = dataInputStream.readByte();
                if (++byteCounter >= 16384) {
                    byteCounter = 0;
                    drawLoadingProgress(loadCounter++);
                }
            }
            targetOffsets = null;
            gapLengths = null;
            fillValues = null;
            header = null;
		} catch (IOException ioexception) {
		}
		try {
			dataInputStream.close();
		} catch (IOException ioexception) {
		}
		// Builds the 64 KiB emulated address space and seeds addresses 0..0x7FFF from the image;
		// the image must hold at least 32768 bytes or arraycopy throws.
		memory = new byte[65536];
        System.arraycopy(romData, 0, memory, 0, 32768);
	}

	/**
	 * Called from keyPressed while run() sits in its paused loop, because it spins until that loop
	 * fills dataBuffer. Records under the title + slot key are written in this order: number 1
	 * gets three time bytes, number 2 the upper 32 KiB of memory, and number 3 the 32-byte
	 * snapshot. Returns the play time as "h : m : s".
	 */
	private String saveAndFormatTime(int saveIndex)
	{
        byte[] timeBytes = new byte[3];
		// Example: baseSeconds 3600 and elapsedMillis 125400 give 3725 seconds, stored as 5 s, 2
		// min and 1 h; hours occupy one byte, so they are shown masked to 0..255.
		long totalSeconds = baseSeconds + elapsedMillis / 1000L;
        timeBytes[0] = (byte) (totalSeconds % 60);
        timeBytes[1] = (byte) ((totalSeconds / 60) % 60);
        timeBytes[2] = (byte) (totalSeconds / 3600);
		SaveStore.writeRecord(new StringBuffer(String.valueOf(saveKeyPrefix)).append(saveIndex).toString(), 1, timeBytes, 0, 3);

        // Asks the paused run() loop for a snapshot; the volatile flag is the only
        // synchronisation, so dataBuffer is read only after run() has set it back to true.
        saveReady = false;
		while(!saveReady) ;
		// Memory is written after the snapshot, while run() stays paused, so both records describe
		// the same moment of emulation.
		SaveStore.writeRecord(new StringBuffer(String.valueOf(saveKeyPrefix)).append(saveIndex).toString(), 2, memory, 32768, 32768);
		SaveStore.writeRecord(new StringBuffer(String.valueOf(saveKeyPrefix)).append(saveIndex).toString(), 3, dataBuffer, 0, 32);
		// Minutes and seconds are always below 60, so their signed bytes print as they are; only
		// hours need the 0xFF mask.
		return new StringBuffer().append(timeBytes[2] & 0xFF).append(" : ").append(timeBytes[1]).append(" : ").append(timeBytes[0]).toString();
	}

	/**
	 * With mode true, only the slot's play time is read and returned as "h : m : s"; with mode
	 * false, the slot is restored into the paused emulator and null is returned. Either way, when
	 * the time record read reports failure, "" is returned and nothing else is touched.
	 */
	private String loadState(int saveIndex, boolean mode)
	{
		byte[] timeBytes = new byte[3];
		if(!SaveStore.readRecord(new StringBuffer(String.valueOf(saveKeyPrefix)).append(saveIndex).toString(), 1, timeBytes, 0))
			return "";
		if(mode)
			return new StringBuffer().append( timeBytes[2] & 0xFF).append(" : ").append(timeBytes[1]).append(" : ").append(timeBytes[0]).toString();
		// The snapshot is read before the handshake because run() copies its registers out of
		// dataBuffer as soon as loadReady turns false.
		SaveStore.readRecord(new StringBuffer(String.valueOf(saveKeyPrefix)).append(saveIndex).toString(), 3, dataBuffer, 0);
		// Spins until the paused run() loop has taken the registers and set the flag back.
		loadReady = false;
		while(!loadReady) ;
        // Memory is overwritten after run() has taken the registers; run() stays paused, so no
        // instruction executes against a partly restored state.
        SaveStore.readRecord(new StringBuffer(String.valueOf(saveKeyPrefix)).append(saveIndex).toString(), 2, memory, 32768);
        // Every tile is re-decoded from the restored tile memory on its next use, because
        // tileCache still holds the old pictures.
        for (int i = 0; i < 384; i++) {
            dirtyBlocks[i] = true;
        }
        // Restarts the play-time count from the saved value, e.g. bytes 5, 2, 1 give 1 × 3600 + 2
        // × 60 + 5 = 3725 seconds, and re-bases the wall clock at this moment.
        baseSeconds = (timeBytes[2] & 0xFF) * 3600 + timeBytes[1] * 60 + timeBytes[0];
		lastTimeMillis = System.currentTimeMillis();
		return null;
	}

	/**
	 * The order matters: the loading screen loads the images drawn later, and loadRom sets
	 * pageCount and memory before progress drawing and register setup use them. drawTitleAndFrame
	 * reads the game title out of memory.
	 */
	private void initGame() {
        drawLoadingScreen();
		loadRom();
		allocateBuffers();
		initHardwareRegisters();
        drawTitleAndFrame();
		  
		// The flags come last: initialized opens keyPressed, releaseEnabled opens keyReleased and
		// makes halt() wait, and gameActive lets the running loop start.
		playing = true;
		initialized = true;
		releaseEnabled = true;
		gameActive = true;
		lastTimeMillis = System.currentTimeMillis();
		// Three slot labels for the save and load lists; keyPressed blanks them to "" each time
		// the tab menu opens, and drawSaveSlots fills blanks from the save store.
		saveSlots = new String[3];
	}

	@Override
	public void run() {
		Graphics g = this.getGraphics();
		initGame();
		// Frame-skip factor from the application property "A": lines are rendered only in frames
		// that begin with clk at 0, and the buffer is drawn once every A frames, so A = 2 renders
		// and shows every second frame. The property must hold a decimal integer, or
		// Integer.valueOf throws.
		int gfx = Integer.valueOf(midlet.getAppProperty("A"));
		int pci = 256;
		// pc is the array instructions are fetched from and pci the index into it, while pc_adv is
		// the emulated address. Below 0x4000 and from 0x8000 up, pc is memory and pci equals
		// pc_adv. For 0x4000..0x7FFF, pc is romData and pci is pc_adv + offset. Each absolute
		// jump, call and return re-derives the pair this way.
		byte[] pc = memory;
		// Shift amounts for the timer, chosen by the low two bits of 0xFF07: one increment of
		// 0xFF05 per 256, 4, 16 or 64 cycle units.
		int[] tac_clk = {8, 2, 4, 6};
		byte lastObp1 = 0; byte lastObp0 = 0;
		boolean ram_activated = true;
		// Bank numbers are accepted only below this page count; a larger one leaves offset
		// unchanged.
		int romPages = pageCount;
		extraKeyFlags = 0;
		dpadFlags = 0;
		int div_cycles = 0;
		int tima_cycles = 0;
		int rmbank = 0;
		// Added to addresses 0x4000..0x7FFF to reach the selected bank in romData: bank n above 1
		// gives (n - 1) × 0x4000, so bank 3 maps 0x4000 to romData[0xC000]. Banks 0 and 1 both
		// give 0.
		int offset = 0;
		// Cycle units spent on the current display line; a line ends at 114, after which counting
		// restarts from 6.
		int cycles = 0;
		int gfxc = 0;
		// Next cycle threshold within the line: 21, then 64 (skipped during the blank period),
		// then 114.
		int ppu_cycle = 21;
		// Frames since the last drawn frame, compared with gfx; it starts at 1.
		int clk = 1;
		boolean halted = false;
		// Master switch for interrupt dispatch: set by opcodes 0xFB, 0xD9, 0x10 and 0x76, and
		// cleared by 0xF3 and by each dispatch.
		boolean f_cb = false;
		boolean f_vbl = false;
		// Only zero, subtract and carry flags exist; the pushed flag byte packs them as 0x80, 0x40
		// and 0x10.
		boolean f_z = true;
		boolean f_n = false;
		boolean f_cy = false;
		// Registers are ints kept in 0..255. Pairs are built as b + (c << 8), d + (e << 8) and h +
		// (l << 8), so b, d and h hold the low bytes and c, e and l the high bytes. Immediate
		// loads, pushes and pops keep that order.
		int a = 1;
		int b = 19;
		int c = 0;
		int d = 216;
		int e = 0;
		int h = 77;
		int l = 1;
		// Full 16-bit stack address; calls, pushes and interrupt dispatch mask it back into
		// 0..0xFFFF after decrementing.
		int sp = 65534;
		int pc_adv = 256;
		int x, y, w, forb;
		int rgh, keys, expoffs;

		while (playing) {
			while (!gameActive && playing) {
				// A pending save: copies every register and counter into dataBuffer, then setting
				// the flag back releases saveAndFormatTime.
				if (saveReady == false) {
					// Snapshot the CPU state into the save buffer
					dataBuffer[0] = (byte)a;
					// Unlike the 0xF5 push, this flag byte also carries f_cb (8), halted (4) and
					// f_vbl (2); zero and carry set with dispatch enabled gives 128 + 16 + 8 =
					// 152.
					dataBuffer[1] = (byte)((f_z?128:0) + (f_n?64:0) + (f_cy?16:0) + (f_cb?8:0) + (halted?4:0) + (f_vbl?2:0));
					dataBuffer[2] = (byte)c; dataBuffer[3] = (byte)b; dataBuffer[4] = (byte)e; dataBuffer[5] = (byte)d;
					dataBuffer[6] = (byte)l; dataBuffer[7] = (byte)h;
					dataBuffer[8] = (byte)(pc_adv & 0xFF); dataBuffer[9] = (byte)(pc_adv >>> 8);
					dataBuffer[10] = (byte)(sp & 0xFF); dataBuffer[11] = (byte)(sp >>> 8);
					dataBuffer[12] = (byte)(cycles & 0xFF); dataBuffer[13] = (byte)clk;
					// offset can exceed 16 bits (bank 5 gives 0x10000), so its third byte goes
					// into slot 20.
					dataBuffer[14] = (byte)(offset & 0xFF); dataBuffer[15] = (byte)(offset >>> 8); dataBuffer[20] = (byte)(offset >>> 16);
					dataBuffer[16] = (byte)tima_cycles; dataBuffer[17] = (byte)div_cycles; dataBuffer[18] = (byte)gfxc; dataBuffer[19] = (byte)rmbank;
					saveReady = true;
				}
				// A pending load rebuilds the registers from dataBuffer, mapping flag bits back
				// the same way; a negative flag byte means bit 7, the zero flag, is set.
				if (loadReady == false) {
					a = dataBuffer[0] & 0xFF;
					w = dataBuffer[1];
					f_z = w < 0; f_n = (w & 0x40) > 0; f_cy = (w & 0x10) > 0; f_cb = (w & 8) > 0; halted = (w & 4) > 0; f_vbl = (w & 2) > 0;
					c = dataBuffer[2] & 0xFF; b = dataBuffer[3] & 0xFF; e = dataBuffer[4] & 0xFF; d = dataBuffer[5] & 0xFF;
					l = dataBuffer[6] & 0xFF; h = dataBuffer[7] & 0xFF;
					pc_adv = (dataBuffer[8] & 0xFF) + ((dataBuffer[9] & 0xFF) << 8);
					sp = (dataBuffer[10] & 0xFF) + ((dataBuffer[11] & 0xFF) << 8);
					cycles = dataBuffer[12] & 0xFF; clk = dataBuffer[13] & 0xFF;
					offset = (dataBuffer[14] & 0xFF) + ((dataBuffer[15] & 0xFF) << 8) + ((dataBuffer[20] & 0xFF) << 16);
					tima_cycles = dataBuffer[16] & 0xFF; div_cycles = dataBuffer[17] & 0xFF; gfxc = dataBuffer[18] & 0xFF; rmbank = dataBuffer[19] & 0xFF;
					// The fetch array and index are re-derived from the restored pc_adv and
					// offset, as a jump does.
					if (pc_adv >= 0x4000 && pc_adv < 0x8000) {
						pci = pc_adv+offset; pc = romData;
					} else {
						pc = memory; pci = pc_adv;
					}
					loadReady=true;
				}
			}
			// Spins until getKeyStates reports no game key pressed, so a key still held from the
			// menu does not reach the resumed game at once.
			while (this.getKeyStates() != 0) {}
			while (true) {
				// Counts the opcode byte here; handlers add their operand bytes themselves.
				pc_adv++;
				// Opcode bytes are masked to 0..255 because Java bytes are signed.
				switch (pc[pci++] & 0xFF) {
					case 0x00: cycles++; break;
					// Immediate 16-bit load: the first (low) byte goes to b and the second to c.
					case 0x01: b = ((int)pc[pci]) & 0xFF; c = ((int)pc[pci + 1]) & 0xFF; pci += 2; pc_adv += 2; cycles += 3; break;
					// Store of a through the pair b + (c << 8), using the store dispatch that all
					// stores share. Writes to 0x9800..0xFEFF and from 0xFF70 up are stored
					// directly. Writes to 0x8000..0x97FF are stored only when the value changes,
					// and then tile (address - 0x8000) >>> 4 is marked dirty, so 0x8013 marks tile
					// 1. Writes to 0xFF00..0xFF6F go through the register switch, writes to
					// 0x2000..0x7FFF select ROM banks, and writes to 0x0000..0x1FFF are ignored.
					case 0x02: forb = b + (c << 8); if ((forb >= 0x9800 && forb < 0xFF00) || (forb >= 0xFF70)) memory[forb] = (byte)a; else if ((forb >= 0x8000) && (forb < 0x9800)) { if ((((int)memory[forb]) & 0xFF) != a) { memory[forb] = (byte)a; dirtyBlocks[(forb-0x8000) >>> 4] = true; } } else if (forb >= 0xFF00) { switch(forb) {
					// Key register: only bits 4 and 5 of the written value are kept, and the rest
					// read as 1. A clear bit 4 merges dpadFlags and a clear bit 5 merges
					// extraKeyFlags, and the XOR turns each pressed key into a 0 bit. Writing 0x20
					// with dpadFlags 4 stores 0xEF ^ 4 = 0xEB.
					case 0xFF00:rgh=a|0xCF;keys=0;if ((rgh&0x10) == 0) keys|=dpadFlags; if ((rgh&0x20) == 0) keys|=extraKeyFlags; memory[0xFF00]=(byte)(keys^rgh);break;
					// Bit 0 set requests interrupt bit 3 in 0xFF0F at once and puts 0xFF in
					// 0xFF01; bit 0 clear puts 0 there.
					case 0xFF02:if ((a & 1) > 0) { memory[0xFF0F] |= 8; memory[0xFF01] = -1; } else memory[0xFF01] = 0; break;
					// Any value written to these two addresses is stored as 0.
					case 0xFF04:case 0xFF44:memory[forb] = 0; break;
					// Copies 0xA0 bytes from address value << 8 to 0xFE00, taking the source from
					// the current bank when it lies in 0x4000..0x7FFF; writing 0xC1 copies
					// 0xC100..0xC19F.
					case 0xFF46:expoffs = a<<8;if (expoffs >= 0x4000 && expoffs < 0x8000) System.arraycopy(romData, expoffs+offset, memory, 0xFE00, 0xA0); else System.arraycopy(memory, expoffs, memory, 0xFE00, 0xA0);break;
					// Other addresses up to 0xFF6F are stored as written. Writes to 0x2000..0x3FFF
					// set the bank to the value's low 5 bits, and writes to 0x6000..0x7FFF make
					// ram_activated true when bit 0 is clear and false when it is set. While
					// ram_activated is true, writes to 0x4000..0x5FFF add value bits 0..1 as bank
					// bits 5..6, so bank 5 then 1 gives 37. offset follows only when the bank is
					// below romPages.
					default: memory[forb] = (byte)a;
						} } else if (forb >= 0x2000 && forb < 0x8000) { if (forb < 0x4000) { rmbank = a&0x1F; if (romPages > rmbank) offset = (rmbank <= 1 ? 0 : (rmbank-1)*0x4000); } else if (forb >= 0x6000) { ram_activated = ((a&1) == 0); } else if (ram_activated) { rmbank = (rmbank&0x1F)+((a&3)<<5); if (romPages > rmbank) offset = ((rmbank <= 1) ? 0 : (rmbank-1)*0x4000); } }
						cycles+=2; break;
					// 16-bit increment of the pair, carrying from b into c and wrapping 0xFFFF to
					// 0; only subtract is touched among the flags.
					case 0x03: if (b < 0xFF) b++; else { b = 0; c = ((c+1)&0xFF); } f_n = false; cycles += 2; break;
					// 8-bit increments and decrements set zero from the result and leave carry
					// alone.
					case 0x04: if (c < 0xFF) { c++; f_z = false; } else { c = 0; f_z = true; } f_n = false; cycles++; break;
					case 0x05: c=(c-1)&0xFF; f_z = (c==0); f_n = true; cycles++; break;
					case 0x06: c = ((int)pc[pci++]) & 0xFF; pc_adv++; cycles+=2; break;
					// Rotates a left with bit 7 into carry and into bit 0: a + a - 255 equals (2a
					// - 256) + 1, so 0x81 becomes 0x03. Zero is always cleared.
					case 0x07: f_z = false; if (a < 128) { f_cy = false; a += a; } else { f_cy = true; a = a + a - 255; } f_n = false; cycles++; break;
					// Stores sp little-endian at the immediate address, directly into memory with
					// no store dispatch.
					case 0x08:
						forb = (((int)pc[pci]) & 0xFF) + ((((int)pc[pci+1]) & 0xFF) << 8);
						pci += 2; pc_adv += 2;
						memory[forb] = (byte)(sp & 0xFF);
						memory[forb+1] = (byte)(sp >>> 8);
						cycles+=5;
						break;
					// 16-bit add of the pair into h/l: the low-byte carry goes into l and only the
					// high-byte overflow sets carry, so 0x80FF + 0x0001 gives 0x8100 with carry
					// clear. Zero is not changed.
					case 0x09: h += b; if (h >= 256) { h -= 256; l += c + 1; } else l += c; if (l >= 256) { f_cy = true; l -= 256; } else f_cy = false; f_n = false; cycles+=2; break;
					// Loads read 0x4000..0x7FFF from the selected bank and every other address
					// from memory.
					case 0x0A: forb = b + (c << 8); a = ((forb >= 0x4000 && forb < 0x8000) ? romData[forb+offset] : memory[forb])&0xFF; cycles+=2; break;
					case 0x0B: if (b > 0) b--; else { b = 0xFF; c = ((c-1)&0xFF); } f_n = true; cycles+=2; break;
					case 0x0C: if (b < 0xFF) { b++; f_z = false; } else { b = 0; f_z = true; } f_n = false; cycles++; break;
					case 0x0D: b=(b-1)&0xFF; f_z = (b==0); f_n = true; cycles++; break;
					case 0x0E: b = ((int)pc[pci++]) & 0xFF; pc_adv++; cycles+=2; break;
					case 0x0F: f_z = false; if ((a&1)>0) { f_cy = true; a = (a >>> 1) + 128; } else { f_cy = false; a >>>= 1; } f_n = false; cycles++; break;
					// Acts like 0x76: enables dispatch, marks halted, steps back onto itself, and
					// jumps cycles to the next threshold (114 in the blank period) so the rest of
					// that phase passes at once.
					case 0x10: f_cb = true; halted = true; pc_adv--; pci--; if (f_vbl) cycles = 114; else cycles = ppu_cycle; break;
					case 0x11: d = ((int)pc[pci]) & 0xFF; e = ((int)pc[pci + 1]) & 0xFF; pci += 2; pc_adv += 2; cycles += 3; break;
					case 0x12: forb = d + (e << 8); if ((forb >= 0x9800 && forb < 0xFF00) || (forb >= 0xFF70)) memory[forb] = (byte)a; else if ((forb >= 0x8000) && (forb < 0x9800)) { if ((((int)memory[forb]) & 0xFF) != a) { memory[forb] = (byte)a; dirtyBlocks[(forb-0x8000) >>> 4] = true; } } else if (forb >= 0xFF00) { switch(forb) {
					case 0xFF00:rgh=a|0xCF;keys=0;if ((rgh&0x10) == 0) keys|=dpadFlags; if ((rgh&0x20) == 0) keys|=extraKeyFlags; memory[0xFF00]=(byte)(keys^rgh);break;
					case 0xFF02:if ((a & 1) > 0) { memory[0xFF0F] |= 8; memory[0xFF01] = -1; } else memory[0xFF01] = 0; break;
					case 0xFF04:case 0xFF44:memory[forb] = 0; break;
					case 0xFF46:expoffs = a<<8;if (expoffs >= 0x4000 && expoffs < 0x8000) System.arraycopy(romData, expoffs+offset, memory, 0xFE00, 0xA0); else System.arraycopy(memory, expoffs, memory, 0xFE00, 0xA0);break;
					default: memory[forb] = (byte)a;
						} } else if (forb >= 0x2000 && forb < 0x8000) { if (forb < 0x4000) { rmbank = a&0x1F; if (romPages > rmbank) offset = (rmbank <= 1 ? 0 : (rmbank-1)*0x4000); } else if (forb >= 0x6000) { ram_activated = ((a&1) == 0); } else if (ram_activated) { rmbank = (rmbank&0x1F)+((a&3)<<5); if (romPages > rmbank) offset = ((rmbank <= 1) ? 0 : (rmbank-1)*0x4000); } }
						cycles+=2; break;
					case 0x13: if (d < 0xFF) d++; else { d = 0; e = ((e+1)&0xFF); } f_n = false; cycles += 2; break;
					case 0x14: if (e < 0xFF) { e++; f_z = false; } else { e = 0; f_z = true; } f_n = false; cycles++; break;
					case 0x15: e=(e-1)&0xFF; f_z = (e==0); f_n = true; cycles++; break;
					case 0x16: e = ((int)pc[pci++]) & 0xFF; pc_adv++; cycles+=2; break;
					case 0x17: f_z = false; if (a >= 128) { a = a + a - 256 + (f_cy?1:0); f_cy = true; } else { a += a + (f_cy?1:0); f_cy = false; } f_n = false; cycles++; break;
					// Relative jump: the signed operand plus 1, for the operand byte itself, moves
					// pci and pc_adv together within the same array, so operand 0xFE lands back on
					// this opcode.
					case 0x18: x = pc[pci] + 1; pci += x; pc_adv += x; cycles += 3; break;
					case 0x19: h += d; if (h >= 256) { h -= 256; l += e + 1; } else l += e; if (l >= 256) { f_cy = true; l -= 256; } else f_cy = false; f_n = false; cycles+=2; break;
					case 0x1A: forb = d + (e << 8); a = ((forb >= 0x4000 && forb < 0x8000) ? romData[forb+offset] : memory[forb])&0xFF; cycles+=2; break;
					case 0x1B: if (d > 0) d--; else { d = 0xFF; e = ((e-1)&0xFF); } f_n = true; cycles+=2; break;
					case 0x1C: if (d < 0xFF) { d++; f_z = false; } else { d = 0; f_z = true; } f_n = false; cycles++; break;
					case 0x1D: d=(d-1)&0xFF; f_z = (d==0); f_n = true; cycles++; break;
					case 0x1E: d = ((int)pc[pci++]) & 0xFF; pc_adv++; cycles+=2; break;
					case 0x1F: f_z = false; if ((a&1)>0) { a = (a >>> 1) + (f_cy?128:0); f_cy = true; } else { a = (a >>> 1) + (f_cy?128:0); f_cy = false; } f_n = false; cycles++; break;
					// Conditional relative jumps cost 3 units when taken and 2 when not; the
					// not-taken path still skips the operand.
					case 0x20: if (!f_z) { x = pc[pci] + 1; pci += x; pc_adv += x; cycles += 3; } else { pci++; pc_adv++; cycles += 2; } break;
					case 0x21: h = ((int)pc[pci]) & 0xFF; l = ((int)pc[pci + 1]) & 0xFF; pci += 2; pc_adv += 2; cycles += 3; break;
					case 0x22: forb = h + (l << 8); if ((forb >= 0x9800 && forb < 0xFF00) || (forb >= 0xFF70)) memory[forb] = (byte)a; else if ((forb >= 0x8000) && (forb < 0x9800)) { if ((((int)memory[forb]) & 0xFF) != a) { memory[forb] = (byte)a; dirtyBlocks[(forb-0x8000) >>> 4] = true; } } else if (forb >= 0xFF00) { switch(forb) {
					case 0xFF00:rgh=a|0xCF;keys=0;if ((rgh&0x10) == 0) keys|=dpadFlags; if ((rgh&0x20) == 0) keys|=extraKeyFlags; memory[0xFF00]=(byte)(keys^rgh);break;
					case 0xFF02:if ((a & 1) > 0) { memory[0xFF0F] |= 8; memory[0xFF01] = -1; } else memory[0xFF01] = 0; break;
					case 0xFF04:case 0xFF44:memory[forb] = 0; break;
					case 0xFF46:expoffs = a<<8;if (expoffs >= 0x4000 && expoffs < 0x8000) System.arraycopy(romData, expoffs+offset, memory, 0xFE00, 0xA0); else System.arraycopy(memory, expoffs, memory, 0xFE00, 0xA0);break;
					default: memory[forb] = (byte)a;
						} } else if (forb >= 0x2000 && forb < 0x8000) { if (forb < 0x4000) { rmbank = a&0x1F; if (romPages > rmbank) offset = (rmbank <= 1 ? 0 : (rmbank-1)*0x4000); } else if (forb >= 0x6000) { ram_activated = ((a&1) == 0); } else if (ram_activated) { rmbank = (rmbank&0x1F)+((a&3)<<5); if (romPages > rmbank) offset = ((rmbank <= 1) ? 0 : (rmbank-1)*0x4000); } }
						// After the store through h + (l << 8), the pair is incremented, carrying
						// from h into l.
						if (h < 0xFF) h++; else { h = 0; l = ((l+1)&0xFF); } cycles += 2; break;
					case 0x23: if (h < 0xFF) h++; else { h = 0; l = ((l+1)&0xFF); } f_n = false; cycles += 2; break;
					case 0x24: if (l < 0xFF) { l++; f_z = false; } else { l = 0; f_z = true; } f_n = false; cycles++; break;
					case 0x25: l=(l-1)&0xFF; f_z = (l==0); f_n = true; cycles++; break;
					case 0x26: l = ((int)pc[pci++]) & 0xFF; pc_adv++; cycles+=2; break;
					// Decimal adjust without a half-carry flag. After a subtraction, a is rebuilt
					// from its low digit clamped to 9 plus its high nibble, capped at 0x90 with
					// carry. After an addition, 6 is added when the low digit exceeds 9, and 0xA0
					// is subtracted with carry when the result exceeds 0x9F. So 0x0D becomes 0x13,
					// and 0xA5 becomes 0x05 with carry.
					case 0x27: if (f_n) { x = (a & 0x0F); y = (a & 0xF0); a = (x>9 ? 9 : x); if (y > 0x90) { f_cy = true; a += 0x90; } else { f_cy = false; a += y; } }
						else { if ((a & 0x0F) > 0x09) { a += 6; } if (a > 0x9F) { a -= 0xA0; f_cy = true; } else f_cy = false; }
						f_z = (a == 0); cycles++; break;
					case 0x28: if (f_z) { x = pc[pci] + 1; pci += x; pc_adv += x; cycles += 3; } else { pci++; pc_adv++; cycles += 2; } break;
					case 0x29: h += h; if (h >= 256) { h -= 256; l += l + 1; } else l += l; if (l >= 256) { f_cy = true; l -= 256; } else f_cy = false; f_n = false; cycles+=2; break;
					case 0x2A: forb = h + (l << 8); a = ((forb >= 0x4000 && forb < 0x8000) ? romData[forb+offset] : memory[forb])&0xFF; if (h < 0xFF) h++; else { h = 0; l = ((l+1)&0xFF); } cycles+=2; break;
					case 0x2B: if (h > 0) h--; else { h = 0xFF; l = ((l-1)&0xFF); } f_n = true; cycles+=2; break;
					case 0x2C: if (h < 0xFF) { h++; f_z = false; } else { h = 0; f_z = true; } f_n = false; cycles++; break;
					case 0x2D: h=(h-1)&0xFF; f_z = (h==0); f_n = true; cycles++; break;
					case 0x2E: h = ((int)pc[pci++]) & 0xFF; pc_adv++; cycles+=2; break;
					case 0x2F: a ^= 0xFF; f_n = true; cycles++; break;
					case 0x30: if (!f_cy) { x = pc[pci] + 1; pci += x; pc_adv += x; cycles += 3; } else { pci++; pc_adv++; cycles += 2; } break;
					case 0x31: sp = (((int)pc[pci]) & 0xFF) + ((((int)pc[pci+1]) & 0xFF) << 8); pci += 2; pc_adv += 2; cycles += 3; break;
					case 0x32: forb = h + (l << 8); if ((forb >= 0x9800 && forb < 0xFF00) || (forb >= 0xFF70)) memory[forb] = (byte)a; else if ((forb >= 0x8000) && (forb < 0x9800)) { if ((((int)memory[forb]) & 0xFF) != a) { memory[forb] = (byte)a; dirtyBlocks[(forb-0x8000) >>> 4] = true; } } else if (forb >= 0xFF00) { switch(forb) {
					case 0xFF00:rgh=a|0xCF;keys=0;if ((rgh&0x10) == 0) keys|=dpadFlags; if ((rgh&0x20) == 0) keys|=extraKeyFlags; memory[0xFF00]=(byte)(keys^rgh);break;
					case 0xFF02:if ((a & 1) > 0) { memory[0xFF0F] |= 8; memory[0xFF01] = -1; } else memory[0xFF01] = 0; break;
					case 0xFF04:case 0xFF44:memory[forb] = 0; break;
					case 0xFF46:expoffs = a<<8;if (expoffs >= 0x4000 && expoffs < 0x8000) System.arraycopy(romData, expoffs+offset, memory, 0xFE00, 0xA0); else System.arraycopy(memory, expoffs, memory, 0xFE00, 0xA0);break;
					default: memory[forb] = (byte)a;
						} } else if (forb >= 0x2000 && forb < 0x8000) { if (forb < 0x4000) { rmbank = a&0x1F; if (romPages > rmbank) offset = (rmbank <= 1 ? 0 : (rmbank-1)*0x4000); } else if (forb >= 0x6000) { ram_activated = ((a&1) == 0); } else if (ram_activated) { rmbank = (rmbank&0x1F)+((a&3)<<5); if (romPages > rmbank) offset = ((rmbank <= 1) ? 0 : (rmbank-1)*0x4000); } }
						// Same store through h + (l << 8), followed by a decrement of the pair.
						if (h > 0) h--; else { h = 0xFF; l = ((l-1)&0xFF); } cycles += 2; break;
					case 0x33: sp++; f_n = false; cycles += 2; break;
					// Read-modify-write opcodes read memory[address] directly, even for
					// 0x4000..0x7FFF, and write the new value back through the store dispatch;
					// zero follows the result and carry is untouched.
					case 0x34: forb = h + (l << 8); w = (memory[forb] + 1) & 0xFF; f_z = (w == 0); if ((forb >= 0x9800 && forb < 0xFF00) || (forb >= 0xFF70)) memory[forb] = (byte)w; else if ((forb >= 0x8000) && (forb < 0x9800)) { if ((((int)memory[forb]) & 0xFF) != w) { memory[forb] = (byte)w; dirtyBlocks[(forb-0x8000) >>> 4] = true; } } else if (forb >= 0xFF00) { switch(forb) {
					case 0xFF00:rgh=w|0xCF;keys=0;if ((rgh&0x10) == 0) keys|=dpadFlags; if ((rgh&0x20) == 0) keys|=extraKeyFlags; memory[0xFF00]=(byte)(keys^rgh);break;
					case 0xFF02:if ((w & 1) > 0) { memory[0xFF0F] |= 8; memory[0xFF01] = -1; } else memory[0xFF01] = 0; break;
					case 0xFF04:case 0xFF44:memory[forb] = 0; break;
					case 0xFF46:expoffs = w<<8;if (expoffs >= 0x4000 && expoffs < 0x8000) System.arraycopy(romData, expoffs+offset, memory, 0xFE00, 0xA0); else System.arraycopy(memory, expoffs, memory, 0xFE00, 0xA0);break;
					default: memory[forb] = (byte)w;
						} } else if (forb >= 0x2000 && forb < 0x8000) { if (forb < 0x4000) { rmbank = w&0x1F; if (romPages > rmbank) offset = (rmbank <= 1 ? 0 : (rmbank-1)*0x4000); } else if (forb >= 0x6000) { ram_activated = ((w&1) == 0); } else if (ram_activated) { rmbank = (rmbank&0x1F)+((w&3)<<5); if (romPages > rmbank) offset = ((rmbank <= 1) ? 0 : (rmbank-1)*0x4000); } }
						f_n=false;cycles+=3;break;
					case 0x35: forb = h + (l << 8); w = (memory[forb] - 1) & 0xFF; f_z = (w == 0); if ((forb >= 0x9800 && forb < 0xFF00) || (forb >= 0xFF70)) memory[forb] = (byte)w; else if ((forb >= 0x8000) && (forb < 0x9800)) { if ((((int)memory[forb]) & 0xFF) != w) { memory[forb] = (byte)w; dirtyBlocks[(forb-0x8000) >>> 4] = true; } } else if (forb >= 0xFF00) { switch(forb) {
					case 0xFF00:rgh=w|0xCF;keys=0;if ((rgh&0x10) == 0) keys|=dpadFlags; if ((rgh&0x20) == 0) keys|=extraKeyFlags; memory[0xFF00]=(byte)(keys^rgh);break;
					case 0xFF02:if ((w & 1) > 0) { memory[0xFF0F] |= 8; memory[0xFF01] = -1; } else memory[0xFF01] = 0; break;
					case 0xFF04:case 0xFF44:memory[forb] = 0; break;
					case 0xFF46:expoffs = w<<8;if (expoffs >= 0x4000 && expoffs < 0x8000) System.arraycopy(romData, expoffs+offset, memory, 0xFE00, 0xA0); else System.arraycopy(memory, expoffs, memory, 0xFE00, 0xA0);break;
					default: memory[forb] = (byte)w;
						} } else if (forb >= 0x2000 && forb < 0x8000) { if (forb < 0x4000) { rmbank = w&0x1F; if (romPages > rmbank) offset = (rmbank <= 1 ? 0 : (rmbank-1)*0x4000); } else if (forb >= 0x6000) { ram_activated = ((w&1) == 0); } else if (ram_activated) { rmbank = (rmbank&0x1F)+((w&3)<<5); if (romPages > rmbank) offset = ((rmbank <= 1) ? 0 : (rmbank-1)*0x4000); } }
						f_n=true;cycles+=3;break;
					// Stores the immediate byte at h + (l << 8) through the same dispatch.
					case 0x36: forb = h + (l << 8); w = ((int)pc[pci++]) & 0xFF; pc_adv++; if ((forb >= 0x9800 && forb < 0xFF00) || (forb >= 0xFF70)) memory[forb] = (byte)w; else if ((forb >= 0x8000) && (forb < 0x9800)) { if ((((int)memory[forb]) & 0xFF) != w) { memory[forb] = (byte)w; dirtyBlocks[(forb-0x8000) >>> 4] = true; } } else if (forb >= 0xFF00) { switch(forb) {
					case 0xFF00:rgh=w|0xCF;keys=0;if ((rgh&0x10) == 0) keys|=dpadFlags; if ((rgh&0x20) == 0) keys|=extraKeyFlags; memory[0xFF00]=(byte)(keys^rgh);break;
					case 0xFF02:if ((w & 1) > 0) { memory[0xFF0F] |= 8; memory[0xFF01] = -1; } else memory[0xFF01] = 0; break;
					case 0xFF04:case 0xFF44:memory[forb] = 0; break;
					case 0xFF46:expoffs = w<<8;if (expoffs >= 0x4000 && expoffs < 0x8000) System.arraycopy(romData, expoffs+offset, memory, 0xFE00, 0xA0); else System.arraycopy(memory, expoffs, memory, 0xFE00, 0xA0);break;
					default: memory[forb] = (byte)w;
						} } else if (forb >= 0x2000 && forb < 0x8000) { if (forb < 0x4000) { rmbank = w&0x1F; if (romPages > rmbank) offset = (rmbank <= 1 ? 0 : (rmbank-1)*0x4000); } else if (forb >= 0x6000) { ram_activated = ((w&1) == 0); } else if (ram_activated) { rmbank = (rmbank&0x1F)+((w&3)<<5); if (romPages > rmbank) offset = ((rmbank <= 1) ? 0 : (rmbank-1)*0x4000); } }
						cycles+=3;break;
					case 0x37: f_cy = true; f_n = false; cycles++; break;
					case 0x38: if (f_cy) { x = pc[pci] + 1; pci += x; pc_adv += x; cycles += 3; } else { pci++; pc_adv++; cycles += 2; } break;
					// Adds sp to the pair the same way as 0x09, with the low byte of sp going into
					// h first.
					case 0x39: h += sp & 0xFF; if (h >= 256) { h -= 256; l += (sp >>> 8) + 1; } else l += (sp >>> 8); if (l >= 256) { f_cy = true; l -= 256; } else f_cy = false; f_n = false; cycles+=2; break;
					case 0x3A: forb = h + (l << 8); a = ((forb >= 0x4000 && forb < 0x8000) ? romData[forb+offset] : memory[forb])&0xFF; if (h > 0) h--; else { h = 0xFF; l = ((l-1)&0xFF); } cycles+=2; break;
					case 0x3B: sp--; f_n = true; cycles+=2; break;
					case 0x3C: if (a < 255) { a++; f_z = false; } else { a = 0; f_z = true; } f_n = false; cycles++; break;
					case 0x3D: a=(a-1)&0xFF; f_z = (a==0); f_n = true; cycles++; break;
					case 0x3E: a = ((int)pc[pci++]) & 0xFF; pc_adv++; cycles+=2; break;
					case 0x3F: f_cy = !f_cy; f_n = false; cycles++; break;
					case 0x40: cycles++; break;
					case 0x41: c = b; cycles++; break;
					case 0x42: c = e; cycles++; break;
					case 0x43: c = d; cycles++; break;
					case 0x44: c = l; cycles++; break;
					case 0x45: c = h; cycles++; break;
					case 0x46: forb = h + (l << 8); c = ((forb >= 0x4000 && forb < 0x8000) ? romData[forb+offset] : memory[forb]) & 0xFF; cycles += 2; break;
					case 0x47: c = a; cycles++; break;
					case 0x48: b = c; cycles++; break;
					case 0x49: cycles++; break;
					case 0x4A: b = e; cycles++; break;
					case 0x4B: b = d; cycles++; break;
					case 0x4C: b = l; cycles++; break;
					case 0x4D: b = h; cycles++; break;
					case 0x4E: forb = h + (l << 8); b = ((forb >= 0x4000 && forb < 0x8000) ? romData[forb+offset] : memory[forb]) & 0xFF; cycles += 2; break;
					case 0x4F: b = a; cycles++; break;
					case 0x50: e = c; cycles++; break;
					case 0x51: e = b; cycles++; break;
					case 0x52: cycles++; break;
					case 0x53: e = d; cycles++; break;
					case 0x54: e = l; cycles++; break;
					case 0x55: e = h; cycles++; break;
					case 0x56: forb = h + (l << 8); e = ((forb >= 0x4000 && forb < 0x8000) ? romData[forb+offset] : memory[forb]) & 0xFF; cycles += 2; break;
					case 0x57: e = a; cycles++; break;
					case 0x58: d = c; cycles++; break;
					case 0x59: d = b; cycles++; break;
					case 0x5A: d = e; cycles++; break;
					case 0x5B: cycles++; break;
					case 0x5C: d = l; cycles++; break;
					case 0x5D: d = h; cycles++; break;
					case 0x5E: forb = h + (l << 8); d = ((forb >= 0x4000 && forb < 0x8000) ? romData[forb+offset] : memory[forb]) & 0xFF; cycles += 2; break;
					case 0x5F: d = a; cycles++; break;
					case 0x60: l = c; cycles++; break;
					case 0x61: l = b; cycles++; break;
					case 0x62: l = e; cycles++; break;
					case 0x63: l = d; cycles++; break;
					case 0x64: cycles++; break;
					case 0x65: l = h; cycles++; break;
					case 0x66: forb = h + (l << 8); l = ((forb >= 0x4000 && forb < 0x8000) ? romData[forb+offset] : memory[forb]) & 0xFF; cycles += 2; break;
					case 0x67: l = a; cycles++; break;
					case 0x68: h = c; cycles++; break;
					case 0x69: h = b; cycles++; break;
					case 0x6A: h = e; cycles++; break;
					case 0x6B: h = d; cycles++; break;
					case 0x6C: h = l; cycles++; break;
					case 0x6D: cycles++; break;
					case 0x6E: forb = h + (l << 8); h = ((forb >= 0x4000 && forb < 0x8000) ? romData[forb+offset] : memory[forb]) & 0xFF; cycles += 2; break;
					case 0x6F: h = a; cycles++; break;
					case 0x70: forb = h + (l << 8); if ((forb >= 0x9800 && forb < 0xFF00) || (forb >= 0xFF70)) memory[forb] = (byte)c; else if ((forb >= 0x8000) && (forb < 0x9800)) { if ((((int)memory[forb]) & 0xFF) != c) { memory[forb] = (byte)c; dirtyBlocks[(forb-0x8000) >>> 4] = true; } } else if (forb >= 0xFF00) { switch(forb) {
					case 0xFF00:rgh=c|0xCF;keys=0;if ((rgh&0x10) == 0) keys|=dpadFlags; if ((rgh&0x20) == 0) keys|=extraKeyFlags; memory[0xFF00]=(byte)(keys^rgh);break;
					case 0xFF02:if ((c & 1) > 0) { memory[0xFF0F] |= 8; memory[0xFF01] = -1; } else memory[0xFF01] = 0; break;
					case 0xFF04:case 0xFF44:memory[forb] = 0; break;
					case 0xFF46:expoffs = c<<8;if (expoffs >= 0x4000 && expoffs < 0x8000) System.arraycopy(romData, expoffs+offset, memory, 0xFE00, 0xA0); else System.arraycopy(memory, expoffs, memory, 0xFE00, 0xA0);break;
					default: memory[forb] = (byte)c;
						} } else if (forb >= 0x2000 && forb < 0x8000) { if (forb < 0x4000) { rmbank = c&0x1F; if (romPages > rmbank) offset = (rmbank <= 1 ? 0 : (rmbank-1)*0x4000); } else if (forb >= 0x6000) { ram_activated = ((c&1) == 0); } else if (ram_activated) { rmbank = (rmbank&0x1F)+((c&3)<<5); if (romPages > rmbank) offset = ((rmbank <= 1) ? 0 : (rmbank-1)*0x4000); } }
						cycles+=2; break;
					case 0x71: forb = h + (l << 8); if ((forb >= 0x9800 && forb < 0xFF00) || (forb >= 0xFF70)) memory[forb] = (byte)b; else if ((forb >= 0x8000) && (forb < 0x9800)) { if ((((int)memory[forb]) & 0xFF) != b) { memory[forb] = (byte)b; dirtyBlocks[(forb-0x8000) >>> 4] = true; } } else if (forb >= 0xFF00) { switch(forb) {
					case 0xFF00:rgh=b|0xCF;keys=0;if ((rgh&0x10) == 0) keys|=dpadFlags; if ((rgh&0x20) == 0) keys|=extraKeyFlags; memory[0xFF00]=(byte)(keys^rgh);break;
					case 0xFF02:if ((b & 1) > 0) { memory[0xFF0F] |= 8; memory[0xFF01] = -1; } else memory[0xFF01] = 0; break;
					case 0xFF04:case 0xFF44:memory[forb] = 0; break;
					case 0xFF46:expoffs = b<<8;if (expoffs >= 0x4000 && expoffs < 0x8000) System.arraycopy(romData, expoffs+offset, memory, 0xFE00, 0xA0); else System.arraycopy(memory, expoffs, memory, 0xFE00, 0xA0);break;
					default: memory[forb] = (byte)b;
						} } else if (forb >= 0x2000 && forb < 0x8000) { if (forb < 0x4000) { rmbank = b&0x1F; if (romPages > rmbank) offset = (rmbank <= 1 ? 0 : (rmbank-1)*0x4000); } else if (forb >= 0x6000) { ram_activated = ((b&1) == 0); } else if (ram_activated) { rmbank = (rmbank&0x1F)+((b&3)<<5); if (romPages > rmbank) offset = ((rmbank <= 1) ? 0 : (rmbank-1)*0x4000); } }
						cycles+=2; break;
					case 0x72: forb = h + (l << 8); if ((forb >= 0x9800 && forb < 0xFF00) || (forb >= 0xFF70)) memory[forb] = (byte)e; else if ((forb >= 0x8000) && (forb < 0x9800)) { if ((((int)memory[forb]) & 0xFF) != e) { memory[forb] = (byte)e; dirtyBlocks[(forb-0x8000) >>> 4] = true; } } else if (forb >= 0xFF00) { switch(forb) {
					case 0xFF00:rgh=e|0xCF;keys=0;if ((rgh&0x10) == 0) keys|=dpadFlags; if ((rgh&0x20) == 0) keys|=extraKeyFlags; memory[0xFF00]=(byte)(keys^rgh);break;
					case 0xFF02:if ((e & 1) > 0) { memory[0xFF0F] |= 8; memory[0xFF01] = -1; } else memory[0xFF01] = 0; break;
					case 0xFF04:case 0xFF44:memory[forb] = 0; break;
					case 0xFF46:expoffs = e<<8;if (expoffs >= 0x4000 && expoffs < 0x8000) System.arraycopy(romData, expoffs+offset, memory, 0xFE00, 0xA0); else System.arraycopy(memory, expoffs, memory, 0xFE00, 0xA0);break;
					default: memory[forb] = (byte)e;
						} } else if (forb >= 0x2000 && forb < 0x8000) { if (forb < 0x4000) { rmbank = e&0x1F; if (romPages > rmbank) offset = (rmbank <= 1 ? 0 : (rmbank-1)*0x4000); } else if (forb >= 0x6000) { ram_activated = ((e&1) == 0); } else if (ram_activated) { rmbank = (rmbank&0x1F)+((e&3)<<5); if (romPages > rmbank) offset = ((rmbank <= 1) ? 0 : (rmbank-1)*0x4000); } }
						cycles+=2; break;
					case 0x73: forb = h + (l << 8); if ((forb >= 0x9800 && forb < 0xFF00) || (forb >= 0xFF70)) memory[forb] = (byte)d; else if ((forb >= 0x8000) && (forb < 0x9800)) { if ((((int)memory[forb]) & 0xFF) != d) { memory[forb] = (byte)d; dirtyBlocks[(forb-0x8000) >>> 4] = true; } } else if (forb >= 0xFF00) { switch(forb) {
					case 0xFF00:rgh=d|0xCF;keys=0;if ((rgh&0x10) == 0) keys|=dpadFlags; if ((rgh&0x20) == 0) keys|=extraKeyFlags; memory[0xFF00]=(byte)(keys^rgh);break;
					case 0xFF02:if ((d & 1) > 0) { memory[0xFF0F] |= 8; memory[0xFF01] = -1; } else memory[0xFF01] = 0; break;
					case 0xFF04:case 0xFF44:memory[forb] = 0; break;
					case 0xFF46:expoffs = d<<8;if (expoffs >= 0x4000 && expoffs < 0x8000) System.arraycopy(romData, expoffs+offset, memory, 0xFE00, 0xA0); else System.arraycopy(memory, expoffs, memory, 0xFE00, 0xA0);break;
					default: memory[forb] = (byte)d;
						} } else if (forb >= 0x2000 && forb < 0x8000) { if (forb < 0x4000) { rmbank = d&0x1F; if (romPages > rmbank) offset = (rmbank <= 1 ? 0 : (rmbank-1)*0x4000); } else if (forb >= 0x6000) { ram_activated = ((d&1) == 0); } else if (ram_activated) { rmbank = (rmbank&0x1F)+((d&3)<<5); if (romPages > rmbank) offset = ((rmbank <= 1) ? 0 : (rmbank-1)*0x4000); } }
						cycles+=2; break;
					case 0x74: forb = h + (l << 8); if ((forb >= 0x9800 && forb < 0xFF00) || (forb >= 0xFF70)) memory[forb] = (byte)l; else if ((forb >= 0x8000) && (forb < 0x9800)) { if ((((int)memory[forb]) & 0xFF) != l) { memory[forb] = (byte)l; dirtyBlocks[(forb-0x8000) >>> 4] = true; } } else if (forb >= 0xFF00) { switch(forb) {
					case 0xFF00:rgh=l|0xCF;keys=0;if ((rgh&0x10) == 0) keys|=dpadFlags; if ((rgh&0x20) == 0) keys|=extraKeyFlags; memory[0xFF00]=(byte)(keys^rgh);break;
					case 0xFF02:if ((l & 1) > 0) { memory[0xFF0F] |= 8; memory[0xFF01] = -1; } else memory[0xFF01] = 0; break;
					case 0xFF04:case 0xFF44:memory[forb] = 0; break;
					case 0xFF46:expoffs = l<<8;if (expoffs >= 0x4000 && expoffs < 0x8000) System.arraycopy(romData, expoffs+offset, memory, 0xFE00, 0xA0); else System.arraycopy(memory, expoffs, memory, 0xFE00, 0xA0);break;
					default: memory[forb] = (byte)l;
						} } else if (forb >= 0x2000 && forb < 0x8000) { if (forb < 0x4000) { rmbank = l&0x1F; if (romPages > rmbank) offset = (rmbank <= 1 ? 0 : (rmbank-1)*0x4000); } else if (forb >= 0x6000) { ram_activated = ((l&1) == 0); } else if (ram_activated) { rmbank = (rmbank&0x1F)+((l&3)<<5); if (romPages > rmbank) offset = ((rmbank <= 1) ? 0 : (rmbank-1)*0x4000); } }
						cycles+=2; break;
					case 0x75: forb = h + (l << 8); if ((forb >= 0x9800 && forb < 0xFF00) || (forb >= 0xFF70)) memory[forb] = (byte)h; else if ((forb >= 0x8000) && (forb < 0x9800)) { if ((((int)memory[forb]) & 0xFF) != h) { memory[forb] = (byte)h; dirtyBlocks[(forb-0x8000) >>> 4] = true; } } else if (forb >= 0xFF00) { switch(forb) {
					case 0xFF00:rgh=h|0xCF;keys=0;if ((rgh&0x10) == 0) keys|=dpadFlags; if ((rgh&0x20) == 0) keys|=extraKeyFlags; memory[0xFF00]=(byte)(keys^rgh);break;
					case 0xFF02:if ((h & 1) > 0) { memory[0xFF0F] |= 8; memory[0xFF01] = -1; } else memory[0xFF01] = 0; break;
					case 0xFF04:case 0xFF44:memory[forb] = 0; break;
					case 0xFF46:expoffs = h<<8;if (expoffs >= 0x4000 && expoffs < 0x8000) System.arraycopy(romData, expoffs+offset, memory, 0xFE00, 0xA0); else System.arraycopy(memory, expoffs, memory, 0xFE00, 0xA0);break;
					default: memory[forb] = (byte)h;
						} } else if (forb >= 0x2000 && forb < 0x8000) { if (forb < 0x4000) { rmbank = h&0x1F; if (romPages > rmbank) offset = (rmbank <= 1 ? 0 : (rmbank-1)*0x4000); } else if (forb >= 0x6000) { ram_activated = ((h&1) == 0); } else if (ram_activated) { rmbank = (rmbank&0x1F)+((h&3)<<5); if (romPages > rmbank) offset = ((rmbank <= 1) ? 0 : (rmbank-1)*0x4000); } }
						cycles+=2; break;
					// Halt: pci and pc_adv step back so this opcode repeats, with cycles jumped to
					// the next threshold. This continues until an interrupt is dispatched at a
					// line's 21-unit point, which steps past the opcode. Dispatch is switched on
					// as part of halting.
					case 0x76: f_cb = true; halted = true; pc_adv--; pci--; cycles = f_vbl?114:ppu_cycle; break;
					case 0x77: forb = h + (l << 8); if ((forb >= 0x9800 && forb < 0xFF00) || (forb >= 0xFF70)) memory[forb] = (byte)a; else if ((forb >= 0x8000) && (forb < 0x9800)) { if ((((int)memory[forb]) & 0xFF) != a) { memory[forb] = (byte)a; dirtyBlocks[(forb-0x8000) >>> 4] = true; } } else if (forb >= 0xFF00) { switch(forb) {
					case 0xFF00:rgh=a|0xCF;keys=0;if ((rgh&0x10) == 0) keys|=dpadFlags; if ((rgh&0x20) == 0) keys|=extraKeyFlags; memory[0xFF00]=(byte)(keys^rgh);break;
					case 0xFF02:if ((a & 1) > 0) { memory[0xFF0F] |= 8; memory[0xFF01] = -1; } else memory[0xFF01] = 0; break;
					case 0xFF04:case 0xFF44:memory[forb] = 0; break;
					case 0xFF46:expoffs = a<<8;if (expoffs >= 0x4000 && expoffs < 0x8000) System.arraycopy(romData, expoffs+offset, memory, 0xFE00, 0xA0); else System.arraycopy(memory, expoffs, memory, 0xFE00, 0xA0);break;
					default: memory[forb] = (byte)a;
						} } else if (forb >= 0x2000 && forb < 0x8000) { if (forb < 0x4000) { rmbank = a&0x1F; if (romPages > rmbank) offset = (rmbank <= 1 ? 0 : (rmbank-1)*0x4000); } else if (forb >= 0x6000) { ram_activated = ((a&1) == 0); } else if (ram_activated) { rmbank = (rmbank&0x1F)+((a&3)<<5); if (romPages > rmbank) offset = ((rmbank <= 1) ? 0 : (rmbank-1)*0x4000); } }
						cycles+=2; break;
					case 0x78: a = c; cycles++; break;
					case 0x79: a = b; cycles++; break;
					case 0x7A: a = e; cycles++; break;
					case 0x7B: a = d; cycles++; break;
					case 0x7C: a = l; cycles++; break;
					case 0x7D: a = h; cycles++; break;
					case 0x7E: forb = h + (l << 8); a = ((forb >= 0x4000 && forb < 0x8000) ? romData[forb+offset] : memory[forb]) & 0xFF; cycles += 2; break;
					case 0x7F: cycles++; break;
					// 8-bit adds keep a in 0..255 by subtracting 256 on overflow, which sets
					// carry; zero follows the result.
					case 0x80: a += c; if (a >= 256) { f_cy = true; a -= 256; } else f_cy = false; f_z = (a==0); f_n = false; cycles++; break;
					case 0x81: a += b; if (a >= 256) { f_cy = true; a -= 256; } else f_cy = false; f_z = (a==0); f_n = false; cycles++; break;
					case 0x82: a += e; if (a >= 256) { f_cy = true; a -= 256; } else f_cy = false; f_z = (a==0); f_n = false; cycles++; break;
					case 0x83: a += d; if (a >= 256) { f_cy = true; a -= 256; } else f_cy = false; f_z = (a==0); f_n = false; cycles++; break;
					case 0x84: a += l; if (a >= 256) { f_cy = true; a -= 256; } else f_cy = false; f_z = (a==0); f_n = false; cycles++; break;
					case 0x85: a += h; if (a >= 256) { f_cy = true; a -= 256; } else f_cy = false; f_z = (a==0); f_n = false; cycles++; break;
					case 0x86: forb = h + (l << 8); a += ((forb >= 0x4000 && forb < 0x8000) ? romData[forb+offset] : memory[forb]) & 0xFF; if (a >= 256) { f_cy = true; a -= 256; } else f_cy = false; f_z = (a==0); f_n = false; cycles += 2; break;
					case 0x87: a += a; if (a >= 256) { f_cy = true; a -= 256; } else f_cy = false; f_z = (a==0); f_n = false; cycles++; break;
					case 0x88: a += c + (f_cy?1:0); if (a >= 256) { f_cy = true; a -= 256; } else f_cy = false; f_z = (a==0); f_n = false; cycles++; break;
					case 0x89: a += b + (f_cy?1:0); if (a >= 256) { f_cy = true; a -= 256; } else f_cy = false; f_z = (a==0); f_n = false; cycles++; break;
					case 0x8A: a += e + (f_cy?1:0); if (a >= 256) { f_cy = true; a -= 256; } else f_cy = false; f_z = (a==0); f_n = false; cycles++; break;
					case 0x8B: a += d + (f_cy?1:0); if (a >= 256) { f_cy = true; a -= 256; } else f_cy = false; f_z = (a==0); f_n = false; cycles++; break;
					case 0x8C: a += l + (f_cy?1:0); if (a >= 256) { f_cy = true; a -= 256; } else f_cy = false; f_z = (a==0); f_n = false; cycles++; break;
					case 0x8D: a += h + (f_cy?1:0); if (a >= 256) { f_cy = true; a -= 256; } else f_cy = false; f_z = (a==0); f_n = false; cycles++; break;
					case 0x8E: forb = h + (l << 8); a += (((forb >= 0x4000 && forb < 0x8000) ? romData[forb+offset] : memory[forb]) & 0xFF) + (f_cy?1:0); if (a >= 256) { f_cy = true; a -= 256; } else f_cy = false; f_z = (a==0); f_n = false; cycles += 2; break;
					case 0x8F: a += a + (f_cy?1:0); if (a >= 256) { f_cy = true; a -= 256; } else f_cy = false; f_z = (a==0); f_n = false; cycles++; break;
					// Subtractions fix a borrow by adding 256 back and setting carry; a borrowed
					// result is never zero, so zero is cleared on that path.
					case 0x90: a -= c; if (a < 0) { f_cy = true; f_z = false; a += 256; } else { f_cy = false; f_z = (a==0); } f_n = true; cycles++; break;
					case 0x91: a -= b; if (a < 0) { f_cy = true; f_z = false; a += 256; } else { f_cy = false; f_z = (a==0); } f_n = true; cycles++; break;
					case 0x92: a -= e; if (a < 0) { f_cy = true; f_z = false; a += 256; } else { f_cy = false; f_z = (a==0); } f_n = true; cycles++; break;
					case 0x93: a -= d; if (a < 0) { f_cy = true; f_z = false; a += 256; } else { f_cy = false; f_z = (a==0); } f_n = true; cycles++; break;
					case 0x94: a -= l; if (a < 0) { f_cy = true; f_z = false; a += 256; } else { f_cy = false; f_z = (a==0); } f_n = true; cycles++; break;
					case 0x95: a -= h; if (a < 0) { f_cy = true; f_z = false; a += 256; } else { f_cy = false; f_z = (a==0); } f_n = true; cycles++; break;
					case 0x96: forb = h + (l << 8); a -= ((forb >= 0x4000 && forb < 0x8000) ? romData[forb+offset] : memory[forb]) & 0xFF; if (a < 0) { f_cy = true; f_z = false; a += 256; } else { f_cy = false; f_z = (a==0); } f_n = true; cycles += 2; break;
					case 0x97: a = 0; f_cy = false; f_z = true; f_n = true; cycles++; break;
					// Subtract with carry: the carry in is added to the subtrahend, so a 0x10, c
					// 0x10 and carry set give 0xFF with carry set.
					case 0x98: a -= c + (f_cy?1:0); if (a < 0) { f_cy = true; a += 256; } else { f_cy = false; f_z = (a==0); } f_z = (a==0); f_n = true; cycles++; break;
					case 0x99: a -= b + (f_cy?1:0); if (a < 0) { f_cy = true; a += 256; } else { f_cy = false; f_z = (a==0); } f_z = (a==0); f_n = true; cycles++; break;
					case 0x9A: a -= e + (f_cy?1:0); if (a < 0) { f_cy = true; a += 256; } else { f_cy = false; f_z = (a==0); } f_z = (a==0); f_n = true; cycles++; break;
					case 0x9B: a -= d + (f_cy?1:0); if (a < 0) { f_cy = true; a += 256; } else { f_cy = false; f_z = (a==0); } f_z = (a==0); f_n = true; cycles++; break;
					case 0x9C: a -= l + (f_cy?1:0); if (a < 0) { f_cy = true; a += 256; } else { f_cy = false; f_z = (a==0); } f_z = (a==0); f_n = true; cycles++; break;
					case 0x9D: a -= h + (f_cy?1:0); if (a < 0) { f_cy = true; a += 256; } else { f_cy = false; f_z = (a==0); } f_z = (a==0); f_n = true; cycles++; break;
					case 0x9E: forb = h + (l << 8); a -= (((forb >= 0x4000 && forb < 0x8000) ? romData[forb+offset] : memory[forb]) & 0xFF) + (f_cy?1:0); if (a < 0) { f_cy = true; a += 256; } else { f_cy = false; f_z = (a==0); } f_z = (a==0); f_n = true; cycles += 2; break;
					// a - a - carry is 0xFF when carry was set and 0 otherwise; carry itself is
					// kept.
					case 0x9F: a = f_cy ? 0xFF : 0x00; f_z = !f_cy; f_n = true; cycles++; break;
					case 0xA0: a &= c; f_z = (a==0); f_cy = false; f_n = false; cycles++; break;
					case 0xA1: a &= b; f_z = (a==0); f_cy = false; f_n = false; cycles++; break;
					case 0xA2: a &= e; f_z = (a==0); f_cy = false; f_n = false; cycles++; break;
					case 0xA3: a &= d; f_z = (a==0); f_cy = false; f_n = false; cycles++; break;
					case 0xA4: a &= l; f_z = (a==0); f_cy = false; f_n = false; cycles++; break;
					case 0xA5: a &= h; f_z = (a==0); f_cy = false; f_n = false; cycles++; break;
					case 0xA6: forb = h + (l << 8); a &= ((forb >= 0x4000 && forb < 0x8000) ? romData[forb+offset] : memory[forb]) & 0xFF; f_z = (a==0); f_cy = false; f_n = false; cycles += 2; break;
					case 0xA7: f_z = (a==0); f_cy = false; f_n = false; cycles++; break;
					case 0xA8: a ^= c; f_z = (a==0); f_cy = false; f_n = false; cycles++; break;
					case 0xA9: a ^= b; f_z = (a==0); f_cy = false; f_n = false; cycles++; break;
					case 0xAA: a ^= e; f_z = (a==0); f_cy = false; f_n = false; cycles++; break;
					case 0xAB: a ^= d; f_z = (a==0); f_cy = false; f_n = false; cycles++; break;
					case 0xAC: a ^= l; f_z = (a==0); f_cy = false; f_n = false; cycles++; break;
					case 0xAD: a ^= h; f_z = (a==0); f_cy = false; f_n = false; cycles++; break;
					case 0xAE: forb = h + (l << 8); a ^= ((forb >= 0x4000 && forb < 0x8000) ? romData[forb+offset] : memory[forb]) & 0xFF; f_z = (a==0); f_cy = false; f_n = false; cycles += 2; break;
					case 0xAF: a = 0; f_z = true; f_cy = false; f_n = false; cycles++; break;
					case 0xB0: a |= c; f_z = (a==0); f_cy = false; f_n = false; cycles++; break;
					case 0xB1: a |= b; f_z = (a==0); f_cy = false; f_n = false; cycles++; break;
					case 0xB2: a |= e; f_z = (a==0); f_cy = false; f_n = false; cycles++; break;
					case 0xB3: a |= d; f_z = (a==0); f_cy = false; f_n = false; cycles++; break;
					case 0xB4: a |= l; f_z = (a==0); f_cy = false; f_n = false; cycles++; break;
					case 0xB5: a |= h; f_z = (a==0); f_cy = false; f_n = false; cycles++; break;
					case 0xB6: forb = h + (l << 8); a |= ((forb >= 0x4000 && forb < 0x8000) ? romData[forb+offset] : memory[forb]) & 0xFF; f_z = (a==0); f_cy = false; f_n = false; cycles += 2; break;
					case 0xB7: f_z = (a==0); f_cy = false; f_n = false; cycles++; break;
					// Compares only set flags: zero on equality and carry when a is below the
					// operand.
					case 0xB8: f_z = a == c; f_cy = a < c; f_n = true; cycles++; break;
					case 0xB9: f_z = a == b; f_cy = a < b; f_n = true; cycles++; break;
					case 0xBA: f_z = a == e; f_cy = a < e; f_n = true; cycles++; break;
					case 0xBB: f_z = a == d; f_cy = a < d; f_n = true; cycles++; break;
					case 0xBC: f_z = a == l; f_cy = a < l; f_n = true; cycles++; break;
					case 0xBD: f_z = a == h; f_cy = a < h; f_n = true; cycles++; break;
					case 0xBE: forb = h + (l << 8); x = ((forb >= 0x4000 && forb < 0x8000) ? romData[forb+offset] : memory[forb]) & 0xFF; f_z = a == x; f_cy = a < x; f_n = true; cycles += 2; break;
					case 0xBF: f_z = true; f_cy = false; f_n = true; cycles++; break;
					// Returns pop pc_adv little-endian straight from memory and re-derive the
					// fetch array; a taken return costs 5 units and a skipped one 2.
					case 0xC0: if (f_z == false) { pc_adv = memory[sp++] & 0xFF; pc_adv += (memory[sp++] & 0xFF) << 8; if (pc_adv >= 0x4000 && pc_adv < 0x8000) { pc = romData; pci = pc_adv+offset; } else { pc = memory; pci = pc_adv; } cycles += 5; } else cycles += 2; break;
					// Pops the low byte into b, then the high byte into c, reading 0x4000..0x7FFF
					// from the bank as other loads do.
					case 0xC1: b = (((int)((sp >= 0x4000 && sp < 0x8000) ? romData[sp+offset] : memory[sp])) & 0xFF); sp++; c = (((int)((sp >= 0x4000 && sp < 0x8000) ? romData[sp+offset] : memory[sp])) & 0xFF); sp++; cycles += 3; break;
					// Absolute jumps read the little-endian target, set pc_adv to it and pick
					// memory or romData; when not taken, the two operand bytes are skipped.
					case 0xC2: if (f_z == false) { x = ((int)pc[pci]) & 0xFF; y = ((int)pc[pci+1]) & 0xFF; x += y<<8; pc_adv = x; if (pc_adv >= 0x4000 && pc_adv < 0x8000) { pc = romData; pci = pc_adv+offset; } else { pc = memory; pci = pc_adv; } cycles += 4; } else { pci += 2; pc_adv += 2; cycles += 3; } break;
					case 0xC3: x = ((int)pc[pci]) & 0xFF; y = ((int)pc[pci+1]) & 0xFF; x += y<<8; pc_adv = x; if (pc_adv >= 0x4000 && pc_adv < 0x8000) { pc = romData; pci = pc_adv+offset; } else { pc = memory; pci = pc_adv; } cycles += 4; break;
					// Calls first advance pc_adv past the operand, so the pushed return address is
					// the next instruction, while pci still points at the operand holding the
					// target.
					case 0xC4: pc_adv += 2; if (f_z == false) { sp -= 2; sp &= 0xFFFF; memory[sp] = (byte)(pc_adv&0xFF); memory[sp+1] = (byte)(pc_adv >>> 8); x = ((int)pc[pci]) & 0xFF; y = ((int)pc[pci+1]) & 0xFF; x += y<<8; pc_adv = x; if (pc_adv >= 0x4000 && pc_adv < 0x8000) { pc = romData; pci = pc_adv+offset; } else { pc = memory; pci = pc_adv; } cycles += 6; } else { cycles += 3; pci += 2; } break;
					// Push stores b at the lower address and c above it, the order the pops read
					// back.
					case 0xC5: sp -= 2; sp &= 0xFFFF; memory[sp]=(byte)b; memory[sp+1]=(byte)c; cycles+=4; break;
					case 0xC6: x = ((int)pc[pci++]) & 0xFF; a += x; pc_adv++; if (a >= 256) { f_cy = true; a -= 256; } else f_cy = false; f_z = (a==0); f_n = false; cycles += 2; break;
					// Restart: pushes the high byte first while moving down, which leaves the same
					// layout as a push, then jumps to 0x00 in memory; the other restart opcodes
					// differ only in their target.
					case 0xC7: sp--; memory[sp--] = (byte)(pc_adv >>> 8); memory[sp] = (byte)(pc_adv & 0xFF); pc_adv = pci = 0x00; pc = memory; cycles += 4; break;
					case 0xC8: if (f_z) { pc_adv = memory[sp++] & 0xFF; pc_adv += (memory[sp++] & 0xFF) << 8; if (pc_adv >= 0x4000 && pc_adv < 0x8000) { pc = romData; pci = pc_adv+offset; } else { pc = memory; pci = pc_adv; } cycles += 5; } else cycles += 2; break;
					case 0xC9: pc_adv = memory[sp++] & 0xFF; pc_adv += (memory[sp++] & 0xFF) << 8; if (pc_adv >= 0x4000 && pc_adv < 0x8000) { pc = romData; pci = pc_adv+offset; } else { pc = memory; pci = pc_adv; } cycles += 4; break;
					case 0xCA: if (f_z) { x = ((int)pc[pci]) & 0xFF; y = ((int)pc[pci+1]) & 0xFF; x += y<<8; pc_adv = x; if (pc_adv >= 0x4000 && pc_adv < 0x8000) { pc = romData; pci = pc_adv+offset; } else { pc = memory; pci = pc_adv; } cycles += 4; } else { pci += 2; pc_adv += 2; cycles += 3; } break;
					// Prefixed instructions: the operand byte is read signed, so 0x80..0xFF arrive
					// negative. Its low three bits pick the target in the order c, b, e, d, l, h,
					// memory at h + (l << 8), a. Each costs at least 3 units.
					case 0xCB: cycles += 3; pc_adv++;
						x = pc[pci++];
						// Negative operands are 0x80..0xFF: values below -64 (0x80..0xBF) clear a
						// bit and the rest (0xC0..0xFF) set one; both leave flags alone.
						if (x < 0) {
							if (x < -64) { // RES; the shift count wraps around to the bit index
								// The signed operand's unsigned shift leaves the bit index in the
								// low three bits of the count, and Java uses only the low five
								// bits of an int shift count, so 0x88 gives bit 1 and mask 253.
								y = 255 - (1 << ((x >>> 3) - 16));
								switch (x & 7) {
									case 0: c &= y; break;
									case 1: b &= y; break;
									case 2: e &= y; break;
									case 3: d &= y; break;
									case 4: l &= y; break;
									case 5: h &= y; break;
									// Memory targets are changed only from 0x8000 up, bypassing
									// the register dispatch; inside 0x8000..0x97FF the tile is
									// marked dirty.
									case 6: forb = h + (l << 8); if (forb >= 0x8000) { memory[forb] &= y; if (forb < 0x9800) dirtyBlocks[(forb-0x8000) >>> 4] = true; } cycles += 2; break;
									case 7: a &= y; break;
								}
								break;
							}
							// The bit index is bits 3..5 of the operand, so 0xC7 sets bit 0 of a
							// and 0xFE sets bit 7 of the memory byte.
							y = 1 << ((x >>> 3) & 7); // SET
							switch (x & 7) {
								case 0: c |= y; break;
								case 1: b |= y; break;
								case 2: e |= y; break;
								case 3: d |= y; break;
								case 4: l |= y; break;
								case 5: h |= y; break;
								case 6: forb = h + (l << 8); if (forb >= 0x8000) { memory[forb] |= y; if (forb < 0x9800) dirtyBlocks[(forb-0x8000) >>> 4] = true; } cycles += 2; break;
								case 7: a |= y; break;
							}
							break;
						}
						// Rotates and shifts clear subtract; operands 0x00..0x3F pick the
						// operation by their high bits, and 0x40..0x7F test bits.
						f_n = false;
						if (x < 0x40) {
							switch(x) {
								// 00-07 RLC
								case 0x00: if (c < 128) { c += c; f_cy = false; } else { c += c-255; f_cy = true; } f_z = c == 0; break;
								case 0x01: if (b < 128) { b += b; f_cy = false; } else { b += b-255; f_cy = true; } f_z = b == 0; break;
								case 0x02: if (e < 128) { e += e; f_cy = false; } else { e += e-255; f_cy = true; } f_z = e == 0; break;
								case 0x03: if (d < 128) { d += d; f_cy = false; } else { d += d-255; f_cy = true; } f_z = d == 0; break;
								case 0x04: if (l < 128) { l += l; f_cy = false; } else { l += l-255; f_cy = true; } f_z = l == 0; break;
								case 0x05: if (h < 128) { h += h; f_cy = false; } else { h += h-255; f_cy = true; } f_z = h == 0; break;
								// The memory byte arrives sign-extended, so its sign stands for
								// bit 7 and y + y + 1 masked to 8 bits is the rotated value; 0x80
								// becomes 0x01. Zero is cleared when bit 7 was set.
								case 0x06: forb = h + (l << 8); y = memory[forb]; if (y < 0) { w = (y + (y+1)) & 0xFF; f_cy = true; f_z = false; } else { w = (y + y) & 0xFF; f_cy = false; f_z = (w == 0); } if ((forb >= 0x9800 && forb < 0xFF00) || (forb >= 0xFF70)) memory[forb] = (byte)w; else if ((forb >= 0x8000) && (forb < 0x9800)) { if ((((int)memory[forb]) & 0xFF) != w) { memory[forb] = (byte)w; dirtyBlocks[(forb-0x8000) >>> 4] = true; } } else if (forb >= 0xFF00) { switch(forb) {
											case 0xFF00:rgh=w|0xCF;keys=0;if ((rgh&0x10) == 0) keys|=dpadFlags; if ((rgh&0x20) == 0) keys|=extraKeyFlags; memory[0xFF00]=(byte)(keys^rgh);break;
											case 0xFF02:if ((w & 1) > 0) { memory[0xFF0F] |= 8; memory[0xFF01] = -1; } else memory[0xFF01] = 0; break;
											case 0xFF04:case 0xFF44:memory[forb] = 0; break;
											case 0xFF46:expoffs = w<<8;if (expoffs >= 0x4000 && expoffs < 0x8000) System.arraycopy(romData, expoffs+offset, memory, 0xFE00, 0xA0); else System.arraycopy(memory, expoffs, memory, 0xFE00, 0xA0);break;
											default: memory[forb] = (byte)w;
											} } else if (forb >= 0x2000 && forb < 0x8000) { if (forb < 0x4000) { rmbank = w&0x1F; if (romPages > rmbank) offset = (rmbank <= 1 ? 0 : (rmbank-1)*0x4000); } else if (forb >= 0x6000) { ram_activated = ((w&1) == 0); } else if (ram_activated) { rmbank = (rmbank&0x1F)+((w&3)<<5); if (romPages > rmbank) offset = ((rmbank <= 1) ? 0 : (rmbank-1)*0x4000); } }
									cycles += 2; break;
								case 0x07: if (a < 128) { a += a; f_cy = false; } else { a += a-255; f_cy = true; } f_z = a == 0; break;
								// 08-0F RRC
								case 0x08: if ((c&1)>0) { c = (c >>> 1) + 128; f_cy = true; } else { c >>>= 1; f_cy = false; } f_z = c == 0; break;
								case 0x09: if ((b&1)>0) { b = (b >>> 1) + 128; f_cy = true; } else { b >>>= 1; f_cy = false; } f_z = b == 0; break;
								case 0x0A: if ((e&1)>0) { e = (e >>> 1) + 128; f_cy = true; } else { e >>>= 1; f_cy = false; } f_z = e == 0; break;
								case 0x0B: if ((d&1)>0) { d = (d >>> 1) + 128; f_cy = true; } else { d >>>= 1; f_cy = false; } f_z = d == 0; break;
								case 0x0C: if ((l&1)>0) { l = (l >>> 1) + 128; f_cy = true; } else { l >>>= 1; f_cy = false; } f_z = l == 0; break;
								case 0x0D: if ((h&1)>0) { h = (h >>> 1) + 128; f_cy = true; } else { h >>>= 1; f_cy = false; } f_z = h == 0; break;
								case 0x0E: forb = h + (l << 8); y = memory[forb]; if ((y&1)>0) { w = ((y & 0xFF) >>> 1) + 128; f_cy = true; f_z = false; } else { w = (y & 0xFF) >>> 1; f_cy = false; f_z = (w == 0); } if ((forb >= 0x9800 && forb < 0xFF00) || (forb >= 0xFF70)) memory[forb] = (byte)w; else if ((forb >= 0x8000) && (forb < 0x9800)) { if ((((int)memory[forb]) & 0xFF) != w) { memory[forb] = (byte)w; dirtyBlocks[(forb-0x8000) >>> 4] = true; } } else if (forb >= 0xFF00) { switch(forb) {
											case 0xFF00:rgh=w|0xCF;keys=0;if ((rgh&0x10) == 0) keys|=dpadFlags; if ((rgh&0x20) == 0) keys|=extraKeyFlags; memory[0xFF00]=(byte)(keys^rgh);break;
											case 0xFF02:if ((w & 1) > 0) { memory[0xFF0F] |= 8; memory[0xFF01] = -1; } else memory[0xFF01] = 0; break;
											case 0xFF04:case 0xFF44:memory[forb] = 0; break;
											case 0xFF46:expoffs = w<<8;if (expoffs >= 0x4000 && expoffs < 0x8000) System.arraycopy(romData, expoffs+offset, memory, 0xFE00, 0xA0); else System.arraycopy(memory, expoffs, memory, 0xFE00, 0xA0);break;
											default: memory[forb] = (byte)w;
											} } else if (forb >= 0x2000 && forb < 0x8000) { if (forb < 0x4000) { rmbank = w&0x1F; if (romPages > rmbank) offset = (rmbank <= 1 ? 0 : (rmbank-1)*0x4000); } else if (forb >= 0x6000) { ram_activated = ((w&1) == 0); } else if (ram_activated) { rmbank = (rmbank&0x1F)+((w&3)<<5); if (romPages > rmbank) offset = ((rmbank <= 1) ? 0 : (rmbank-1)*0x4000); } }
									cycles += 2; break;
								case 0x0F: if ((a&1)>0) { a = (a >>> 1) + 128; f_cy = true; } else { a >>>= 1; f_cy = false; } f_z = a == 0; break;
								// 10-17 RL
								case 0x10: if (c >= 128) { c = c + c - 256 + (f_cy?1:0); f_cy = true; } else { c += c + (f_cy?1:0); f_cy = false; } f_z = c==0; break;
								case 0x11: if (b >= 128) { b = b + b - 256 + (f_cy?1:0); f_cy = true; } else { b += b + (f_cy?1:0); f_cy = false; } f_z = b==0; break;
								case 0x12: if (e >= 128) { e = e + e - 256 + (f_cy?1:0); f_cy = true; } else { e += e + (f_cy?1:0); f_cy = false; } f_z = e==0; break;
								case 0x13: if (d >= 128) { d = d + d - 256 + (f_cy?1:0); f_cy = true; } else { d += d + (f_cy?1:0); f_cy = false; } f_z = d==0; break;
								case 0x14: if (l >= 128) { l = l + l - 256 + (f_cy?1:0); f_cy = true; } else { l += l + (f_cy?1:0); f_cy = false; } f_z = l==0; break;
								case 0x15: if (h >= 128) { h = h + h - 256 + (f_cy?1:0); f_cy = true; } else { h += h + (f_cy?1:0); f_cy = false; } f_z = h==0; break;
								// Same rotate through carry on the memory byte, written back
								// through the store dispatch.
								case 0x16: forb = h + (l << 8); y = memory[forb]; if (y < 0) { w = (y + (y+(f_cy?1:0))) & 0xFF; f_cy = true; } else { w = (y + (y+(f_cy?1:0))) & 0xFF; f_cy = false; } f_z = (w == 0); if ((forb >= 0x9800 && forb < 0xFF00) || (forb >= 0xFF70)) memory[forb] = (byte)w; else if ((forb >= 0x8000) && (forb < 0x9800)) { if ((((int)memory[forb]) & 0xFF) != w) { memory[forb] = (byte)w; dirtyBlocks[(forb-0x8000) >>> 4] = true; } } else if (forb >= 0xFF00) { switch(forb) {
											case 0xFF00:rgh=w|0xCF;keys=0;if ((rgh&0x10) == 0) keys|=dpadFlags; if ((rgh&0x20) == 0) keys|=extraKeyFlags; memory[0xFF00]=(byte)(keys^rgh);break;
											case 0xFF02:if ((w & 1) > 0) { memory[0xFF0F] |= 8; memory[0xFF01] = -1; } else memory[0xFF01] = 0; break;
											case 0xFF04:case 0xFF44:memory[forb] = 0; break;
											case 0xFF46:expoffs = w<<8;if (expoffs >= 0x4000 && expoffs < 0x8000) System.arraycopy(romData, expoffs+offset, memory, 0xFE00, 0xA0); else System.arraycopy(memory, expoffs, memory, 0xFE00, 0xA0);break;
											default: memory[forb] = (byte)w;
											} } else if (forb >= 0x2000 && forb < 0x8000) { if (forb < 0x4000) { rmbank = w&0x1F; if (romPages > rmbank) offset = (rmbank <= 1 ? 0 : (rmbank-1)*0x4000); } else if (forb >= 0x6000) { ram_activated = ((w&1) == 0); } else if (ram_activated) { rmbank = (rmbank&0x1F)+((w&3)<<5); if (romPages > rmbank) offset = ((rmbank <= 1) ? 0 : (rmbank-1)*0x4000); } }
									cycles+=2; break;
								case 0x17: if (a >= 128) { a = a + a - 256 + (f_cy?1:0); f_cy = true; } else { a += a + (f_cy?1:0); f_cy = false; } f_z = a==0; break;
								// 18-1F RR
								case 0x18: if ((c&1)>0) { c = (c >>> 1) + (f_cy?128:0); f_cy = true; } else { c = (c >>> 1) + (f_cy?128:0); f_cy = false; } f_z = c==0; break;
								case 0x19: if ((b&1)>0) { b = (b >>> 1) + (f_cy?128:0); f_cy = true; } else { b = (b >>> 1) + (f_cy?128:0); f_cy = false; } f_z = b==0; break;
								case 0x1A: if ((e&1)>0) { e = (e >>> 1) + (f_cy?128:0); f_cy = true; } else { e = (e >>> 1) + (f_cy?128:0); f_cy = false; } f_z = e==0; break;
								case 0x1B: if ((d&1)>0) { d = (d >>> 1) + (f_cy?128:0); f_cy = true; } else { d = (d >>> 1) + (f_cy?128:0); f_cy = false; } f_z = d==0; break;
								case 0x1C: if ((l&1)>0) { l = (l >>> 1) + (f_cy?128:0); f_cy = true; } else { l = (l >>> 1) + (f_cy?128:0); f_cy = false; } f_z = l==0; break;
								case 0x1D: if ((h&1)>0) { h = (h >>> 1) + (f_cy?128:0); f_cy = true; } else { h = (h >>> 1) + (f_cy?128:0); f_cy = false; } f_z = h==0; break;
								case 0x1E: forb = h + (l << 8); y = memory[forb]; if ((y&1)>0) { w = ((y & 0xFF) >>> 1) + (f_cy?128:0); f_cy = true; } else { w = ((y & 0xFF) >>> 1) + (f_cy?128:0); f_cy = false; } f_z = (w == 0); if ((forb >= 0x9800 && forb < 0xFF00) || (forb >= 0xFF70)) memory[forb] = (byte)w; else if ((forb >= 0x8000) && (forb < 0x9800)) { if ((((int)memory[forb]) & 0xFF) != w) { memory[forb] = (byte)w; dirtyBlocks[(forb-0x8000) >>> 4] = true; } } else if (forb >= 0xFF00) { switch(forb) {
											case 0xFF00:rgh=w|0xCF;keys=0;if ((rgh&0x10) == 0) keys|=dpadFlags; if ((rgh&0x20) == 0) keys|=extraKeyFlags; memory[0xFF00]=(byte)(keys^rgh);break;
											case 0xFF02:if ((w & 1) > 0) { memory[0xFF0F] |= 8; memory[0xFF01] = -1; } else memory[0xFF01] = 0; break;
											case 0xFF04:case 0xFF44:memory[forb] = 0; break;
											case 0xFF46:expoffs = w<<8;if (expoffs >= 0x4000 && expoffs < 0x8000) System.arraycopy(romData, expoffs+offset, memory, 0xFE00, 0xA0); else System.arraycopy(memory, expoffs, memory, 0xFE00, 0xA0);break;
											default: memory[forb] = (byte)w;
											} } else if (forb >= 0x2000 && forb < 0x8000) { if (forb < 0x4000) { rmbank = w&0x1F; if (romPages > rmbank) offset = (rmbank <= 1 ? 0 : (rmbank-1)*0x4000); } else if (forb >= 0x6000) { ram_activated = ((w&1) == 0); } else if (ram_activated) { rmbank = (rmbank&0x1F)+((w&3)<<5); if (romPages > rmbank) offset = ((rmbank <= 1) ? 0 : (rmbank-1)*0x4000); } }
									cycles+=2; break;
								case 0x1F: if ((a&1)>0) { a = (a >>> 1) + (f_cy?128:0); f_cy = true; } else { a = (a >>> 1) + (f_cy?128:0); f_cy = false; } f_z = a==0; break;
								// 20-27 SLA
								case 0x20: if (c >= 128) { c += c - 256; f_cy = true; } else { c += c; f_cy = false; } f_z = c==0; break;
								case 0x21: if (b >= 128) { b += b - 256; f_cy = true; } else { b += b; f_cy = false; } f_z = b==0; break;
								case 0x22: if (e >= 128) { e += e - 256; f_cy = true; } else { e += e; f_cy = false; } f_z = e==0; break;
								case 0x23: if (d >= 128) { d += d - 256; f_cy = true; } else { d += d; f_cy = false; } f_z = d==0; break;
								case 0x24: if (l >= 128) { l += l - 256; f_cy = true; } else { l += l; f_cy = false; } f_z = l==0; break;
								case 0x25: if (h >= 128) { h += h - 256; f_cy = true; } else { h += h; f_cy = false; } f_z = h==0; break;
								case 0x26: forb = h + (l << 8); y = memory[forb]; f_cy = (y<0); w = (y+y) & 0xFF; f_z = (w==0); if ((forb >= 0x9800 && forb < 0xFF00) || (forb >= 0xFF70)) memory[forb] = (byte)w; else if ((forb >= 0x8000) && (forb < 0x9800)) { if ((((int)memory[forb]) & 0xFF) != w) { memory[forb] = (byte)w; dirtyBlocks[(forb-0x8000) >>> 4] = true; } } else if (forb >= 0xFF00) { switch(forb) {
											case 0xFF00:rgh=w|0xCF;keys=0;if ((rgh&0x10) == 0) keys|=dpadFlags; if ((rgh&0x20) == 0) keys|=extraKeyFlags; memory[0xFF00]=(byte)(keys^rgh);break;
											case 0xFF02:if ((w & 1) > 0) { memory[0xFF0F] |= 8; memory[0xFF01] = -1; } else memory[0xFF01] = 0; break;
											case 0xFF04:case 0xFF44:memory[forb] = 0; break;
											case 0xFF46:expoffs = w<<8;if (expoffs >= 0x4000 && expoffs < 0x8000) System.arraycopy(romData, expoffs+offset, memory, 0xFE00, 0xA0); else System.arraycopy(memory, expoffs, memory, 0xFE00, 0xA0);break;
											default: memory[forb] = (byte)w;
											} } else if (forb >= 0x2000 && forb < 0x8000) { if (forb < 0x4000) { rmbank = w&0x1F; if (romPages > rmbank) offset = (rmbank <= 1 ? 0 : (rmbank-1)*0x4000); } else if (forb >= 0x6000) { ram_activated = ((w&1) == 0); } else if (ram_activated) { rmbank = (rmbank&0x1F)+((w&3)<<5); if (romPages > rmbank) offset = ((rmbank <= 1) ? 0 : (rmbank-1)*0x4000); } }
									cycles += 2; break;
								case 0x27: if (a >= 128) { a += a - 256; f_cy = true; } else { a += a; f_cy = false; } f_z = a==0; break;
								// 28-2F SRA
								case 0x28: f_cy = ((c&1)>0); c = (c & 0x80) + (c >>> 1); f_z = c==0; break;
								case 0x29: f_cy = ((b&1)>0); b = (b & 0x80) + (b >>> 1); f_z = b==0; break;
								case 0x2A: f_cy = ((e&1)>0); e = (e & 0x80) + (e >>> 1); f_z = e==0; break;
								case 0x2B: f_cy = ((d&1)>0); d = (d & 0x80) + (d >>> 1); f_z = d==0; break;
								case 0x2C: f_cy = ((l&1)>0); l = (l & 0x80) + (l >>> 1); f_z = l==0; break;
								case 0x2D: f_cy = ((h&1)>0); h = (h & 0x80) + (h >>> 1); f_z = h==0; break;
								// The sign-extended byte shifted unsigned and then masked keeps
								// bit 7, so 0x80 (-128) gives 0xC0, while 0x7F gives 0x3F.
								case 0x2E: forb = h + (l << 8); y = memory[forb]; f_cy = ((y&1)>0); w = (y >>> 1) & 0xFF; f_z = (w==0); if ((forb >= 0x9800 && forb < 0xFF00) || (forb >= 0xFF70)) memory[forb] = (byte)w; else if ((forb >= 0x8000) && (forb < 0x9800)) { if ((((int)memory[forb]) & 0xFF) != w) { memory[forb] = (byte)w; dirtyBlocks[(forb-0x8000) >>> 4] = true; } } else if (forb >= 0xFF00) { switch(forb) {
											case 0xFF00:rgh=w|0xCF;keys=0;if ((rgh&0x10) == 0) keys|=dpadFlags; if ((rgh&0x20) == 0) keys|=extraKeyFlags; memory[0xFF00]=(byte)(keys^rgh);break;
											case 0xFF02:if ((w & 1) > 0) { memory[0xFF0F] |= 8; memory[0xFF01] = -1; } else memory[0xFF01] = 0; break;
											case 0xFF04:case 0xFF44:memory[forb] = 0; break;
											case 0xFF46:expoffs = w<<8;if (expoffs >= 0x4000 && expoffs < 0x8000) System.arraycopy(romData, expoffs+offset, memory, 0xFE00, 0xA0); else System.arraycopy(memory, expoffs, memory, 0xFE00, 0xA0);break;
											default: memory[forb] = (byte)w;
											} } else if (forb >= 0x2000 && forb < 0x8000) { if (forb < 0x4000) { rmbank = w&0x1F; if (romPages > rmbank) offset = (rmbank <= 1 ? 0 : (rmbank-1)*0x4000); } else if (forb >= 0x6000) { ram_activated = ((w&1) == 0); } else if (ram_activated) { rmbank = (rmbank&0x1F)+((w&3)<<5); if (romPages > rmbank) offset = ((rmbank <= 1) ? 0 : (rmbank-1)*0x4000); } }
									cycles += 2; break;
								case 0x2F: f_cy = ((a&1)>0); a = (a & 0x80) + (a >>> 1); f_z = a==0; break;
								// 30-37 SWAP
								case 0x30: c = ((c & 0xF0) >>> 4) + ((c & 0x0F) << 4); f_z = c==0; f_cy = false; break;
								case 0x31: b = ((b & 0xF0) >>> 4) + ((b & 0x0F) << 4); f_z = b==0; f_cy = false; break;
								case 0x32: e = ((e & 0xF0) >>> 4) + ((e & 0x0F) << 4); f_z = e==0; f_cy = false; break;
								case 0x33: d = ((d & 0xF0) >>> 4) + ((d & 0x0F) << 4); f_z = d==0; f_cy = false; break;
								case 0x34: l = ((l & 0xF0) >>> 4) + ((l & 0x0F) << 4); f_z = l==0; f_cy = false; break;
								case 0x35: h = ((h & 0xF0) >>> 4) + ((h & 0x0F) << 4); f_z = h==0; f_cy = false; break;
								case 0x36: forb = h + (l << 8); y = memory[forb]; w = ((y & 0xF0) >>> 4) + ((y & 0x0F) << 4); f_cy=false; f_z=(w==0); if ((forb >= 0x9800 && forb < 0xFF00) || (forb >= 0xFF70)) memory[forb] = (byte)w; else if ((forb >= 0x8000) && (forb < 0x9800)) { if ((((int)memory[forb]) & 0xFF) != w) { memory[forb] = (byte)w; dirtyBlocks[(forb-0x8000) >>> 4] = true; } } else if (forb >= 0xFF00) { switch(forb) {
											case 0xFF00:rgh=w|0xCF;keys=0;if ((rgh&0x10) == 0) keys|=dpadFlags; if ((rgh&0x20) == 0) keys|=extraKeyFlags; memory[0xFF00]=(byte)(keys^rgh);break;
											case 0xFF02:if ((w & 1) > 0) { memory[0xFF0F] |= 8; memory[0xFF01] = -1; } else memory[0xFF01] = 0; break;
											case 0xFF04:case 0xFF44:memory[forb] = 0; break;
											case 0xFF46:expoffs = w<<8;if (expoffs >= 0x4000 && expoffs < 0x8000) System.arraycopy(romData, expoffs+offset, memory, 0xFE00, 0xA0); else System.arraycopy(memory, expoffs, memory, 0xFE00, 0xA0);break;
											default: memory[forb] = (byte)w;
											} } else if (forb >= 0x2000 && forb < 0x8000) { if (forb < 0x4000) { rmbank = w&0x1F; if (romPages > rmbank) offset = (rmbank <= 1 ? 0 : (rmbank-1)*0x4000); } else if (forb >= 0x6000) { ram_activated = ((w&1) == 0); } else if (ram_activated) { rmbank = (rmbank&0x1F)+((w&3)<<5); if (romPages > rmbank) offset = ((rmbank <= 1) ? 0 : (rmbank-1)*0x4000); } }
									cycles += 2; break;
								case 0x37: a = ((a & 0xF0) >>> 4) + ((a & 0x0F) << 4); f_z = a==0; f_cy = false; break;
								// 38-3F SRL
								case 0x38: f_cy = ((c&1)>0); c = (c & 0x000000FF) >>> 1; f_z = c==0; break;
								case 0x39: f_cy = ((b&1)>0); b = (b & 0x000000FF) >>> 1; f_z = b==0; break;
								case 0x3A: f_cy = ((e&1)>0); e = (e & 0x000000FF) >>> 1; f_z = e==0; break;
								case 0x3B: f_cy = ((d&1)>0); d = (d & 0x000000FF) >>> 1; f_z = d==0; break;
								case 0x3C: f_cy = ((l&1)>0); l = (l & 0x000000FF) >>> 1; f_z = l==0; break;
								case 0x3D: f_cy = ((h&1)>0); h = (h & 0x000000FF) >>> 1; f_z = h==0; break;
								case 0x3E: forb = h + (l << 8); y = memory[forb]; f_cy = ((y&1)>0); w = (y & 0x000000FF) >>> 1; f_z=(w==0); if ((forb >= 0x9800 && forb < 0xFF00) || (forb >= 0xFF70)) memory[forb] = (byte)w; else if ((forb >= 0x8000) && (forb < 0x9800)) { if ((((int)memory[forb]) & 0xFF) != w) { memory[forb] = (byte)w; dirtyBlocks[(forb-0x8000) >>> 4] = true; } } else if (forb >= 0xFF00) { switch(forb) {
											case 0xFF00:rgh=w|0xCF;keys=0;if ((rgh&0x10) == 0) keys|=dpadFlags; if ((rgh&0x20) == 0) keys|=extraKeyFlags; memory[0xFF00]=(byte)(keys^rgh);break;
											case 0xFF02:if ((w & 1) > 0) { memory[0xFF0F] |= 8; memory[0xFF01] = -1; } else memory[0xFF01] = 0; break;
											case 0xFF04:case 0xFF44:memory[forb] = 0; break;
											case 0xFF46:expoffs = w<<8;if (expoffs >= 0x4000 && expoffs < 0x8000) System.arraycopy(romData, expoffs+offset, memory, 0xFE00, 0xA0); else System.arraycopy(memory, expoffs, memory, 0xFE00, 0xA0);break;
											default: memory[forb] = (byte)w;
											} } else if (forb >= 0x2000 && forb < 0x8000) { if (forb < 0x4000) { rmbank = w&0x1F; if (romPages > rmbank) offset = (rmbank <= 1 ? 0 : (rmbank-1)*0x4000); } else if (forb >= 0x6000) { ram_activated = ((w&1) == 0); } else if (ram_activated) { rmbank = (rmbank&0x1F)+((w&3)<<5); if (romPages > rmbank) offset = ((rmbank <= 1) ? 0 : (rmbank-1)*0x4000); } }
									cycles += 2; break;
								case 0x3F: f_cy = ((a&1)>0); a = (a & 0x000000FF) >>> 1; f_z = a==0; break;
							}
							break;
						}
						// Operands 0x40..0x7F give the bit index plus 8 in x >>> 3, so subtracting
						// 8 leaves the index; 0x7C tests bit 7 of l. Zero is set from the bit,
						// subtract stays cleared and carry is kept.
						y = 1 << ((x >>> 3) - 8); // BIT
						switch (x & 7) {
							case 0: f_z = (c & y) == 0; break;
							case 1: f_z = (b & y) == 0; break;
							case 2: f_z = (e & y) == 0; break;
							case 3: f_z = (d & y) == 0; break;
							case 4: f_z = (l & y) == 0; break;
							case 5: f_z = (h & y) == 0; break;
							// Memory bit tests read through the bank mapping and cost one unit
							// more.
							case 6: forb = h + (l << 8); f_z = (((forb >= 0x4000 && forb < 0x8000) ? romData[forb+offset] : memory[forb]) & y) == 0; cycles++; break;
							case 7: f_z = (a & y) == 0; break;
						}
						break;
					// Call only when zero is set, with the same return-address handling as 0xC4.
					case 0xCC: pc_adv += 2; if (f_z) { sp -= 2; sp &= 0xFFFF; memory[sp] = (byte)(pc_adv&0xFF); memory[sp+1] = (byte)(pc_adv >>> 8); x = ((int)pc[pci]) & 0xFF; y = ((int)pc[pci+1]) & 0xFF; x += y << 8; pc_adv = x; if (pc_adv >= 0x4000 && pc_adv < 0x8000) { pc = romData; pci = pc_adv+offset; } else { pc = memory; pci = pc_adv; } cycles += 6; } else { cycles+=3; pci += 2; } break;
					// Unconditional call, always 6 units.
					case 0xCD: pc_adv += 2; sp -= 2; sp &= 0xFFFF; memory[sp] = (byte)(pc_adv&0xFF); memory[sp+1] = (byte)(pc_adv >>> 8); x = ((int)pc[pci]) & 0xFF; y = ((int)pc[pci+1]) & 0xFF; x += y << 8; pc_adv = x; if (pc_adv >= 0x4000 && pc_adv < 0x8000) { pc = romData; pci = pc_adv+offset; } else { pc = memory; pci = pc_adv; } cycles += 6; break;
					case 0xCE: x = ((int)pc[pci++])&0xFF; pc_adv++; x += (f_cy?1:0); a += x; if (a >= 256) { f_cy = true; a -= 256;  } else f_cy = false; f_z = a==0; f_n = false; cycles+=2; break;
					case 0xCF: sp--; memory[sp--] = (byte)(pc_adv >>> 8); memory[sp] = (byte)(pc_adv & 0xFF); pc_adv = pci = 0x08; pc = memory; cycles += 4; break;
					case 0xD0: if (!f_cy) { pc_adv = memory[sp++] & 0xFF; pc_adv += (memory[sp++] & 0xFF) << 8; if (pc_adv >= 0x4000 && pc_adv < 0x8000) { pc = romData; pci = pc_adv+offset; } else { pc = memory; pci = pc_adv; } cycles += 5; } else cycles += 2; break;
					case 0xD1: d = ((sp >= 0x4000 && sp < 0x8000) ? romData[sp+offset] : memory[sp]) & 0xFF; sp++; e = ((sp >= 0x4000 && sp < 0x8000) ? romData[sp+offset] : memory[sp]) & 0xFF; sp++; cycles += 3; break;
					case 0xD2: if (!f_cy) { x = ((int)pc[pci]) & 0xFF; y = ((int)pc[pci+1]) & 0xFF; x += y<<8; pc_adv = x; if (pc_adv >= 0x4000 && pc_adv < 0x8000) { pc = romData; pci = pc_adv+offset; } else { pc = memory; pci = pc_adv; } cycles += 4; } else { pci += 2; pc_adv += 2; cycles += 3; } break;
					case 0xD4: pc_adv += 2; if (!f_cy) { sp -= 2; sp &= 0xFFFF; memory[sp] = (byte)(pc_adv&0xFF); memory[sp+1] = (byte)(pc_adv >>> 8); x = ((int)pc[pci]) & 0xFF; y = ((int)pc[pci+1]) & 0xFF; x += y<<8; pc_adv = x; if (pc_adv >= 0x4000 && pc_adv < 0x8000) { pc = romData; pci = pc_adv+offset; } else { pc = memory; pci = pc_adv; } cycles += 6; } else { cycles += 3; pci += 2; } break;
					case 0xD5: sp -= 2; sp &= 0xFFFF; memory[sp]=(byte)d; memory[sp+1]=(byte)e; cycles+=4; break;
					case 0xD6: x = ((int)pc[pci++]) & 0xFF; a -= x; pc_adv++; if (a < 0) { f_cy = true; f_z = false; a += 256; } else { f_cy = false; f_z = (a==0); } f_n = true; cycles += 2; break;
					case 0xD7: sp--; memory[sp--] = (byte)(pc_adv >>> 8); memory[sp] = (byte)(pc_adv & 0xFF); pc_adv = pci = 0x10; pc = memory; cycles += 4; break;
					case 0xD8: if (f_cy) { pc_adv = memory[sp++] & 0xFF; pc_adv += (memory[sp++] & 0xFF) << 8; if (pc_adv >= 0x4000 && pc_adv < 0x8000) { pc = romData; pci = pc_adv+offset; } else { pc = memory; pci = pc_adv; } cycles += 5; } else cycles += 2; break;
					// Return that also sets f_cb, re-enabling dispatch.
					case 0xD9: pc_adv = memory[sp++] & 0xFF; pc_adv += (memory[sp++] & 0xFF) << 8; if (pc_adv >= 0x4000 && pc_adv < 0x8000) { pc = romData; pci = pc_adv+offset; } else { pc = memory; pci = pc_adv; } f_cb = true; cycles += 4; break;
					case 0xDA: if (f_cy) { x = ((int)pc[pci]) & 0xFF; y = ((int)pc[pci+1]) & 0xFF; x += y<<8; pc_adv = x; if (pc_adv >= 0x4000 && pc_adv < 0x8000) { pc = romData; pci = pc_adv+offset; } else { pc = memory; pci = pc_adv; } cycles += 4; } else { pci += 2; pc_adv += 2; cycles += 3; } break;
					case 0xDC: pc_adv += 2; if (f_cy) { sp -= 2; sp &= 0xFFFF; memory[sp] = (byte)(pc_adv&0xFF); memory[sp+1] = (byte)(pc_adv >>> 8); x = ((int)pc[pci]) & 0xFF; y = ((int)pc[pci+1]) & 0xFF; x += y<<8; pc_adv = x; if (pc_adv >= 0x4000 && pc_adv < 0x8000) { pc = romData; pci = pc_adv+offset; } else { pc = memory; pci = pc_adv; } cycles += 6; } else { cycles+=3; pci += 2; } break;
					case 0xDE: x = ((int)pc[pci++])&0xFF; pc_adv++; x += (f_cy?1:0); a -= x; if (a < 0) { f_cy = true; a += 256;  } else f_cy = false; f_z = a==0; f_n = true; cycles+=2; break;
					case 0xDF: sp--; memory[sp--] = (byte)(pc_adv >>> 8); memory[sp] = (byte)(pc_adv & 0xFF); pc_adv = pci = 0x18; pc = memory; cycles += 4; break;
					// Stores a at 0xFF00 + the immediate byte: below 0xFF70 through the register
					// switch and above it directly, so operand 0x46 starts a 0xA0-byte copy.
					case 0xE0: x = (((int)pc[pci++]) & 0xFF) + 0xFF00; pc_adv++; if (x < 0xFF70) { switch(x) { case 0xFF00: rgh=a|0xCF;keys=0; if ((rgh&0x10) == 0) keys|=dpadFlags; if ((rgh&0x20) == 0) keys|=extraKeyFlags; memory[0xFF00]=(byte)(keys^rgh);break;case 0xFF02:if ((a & 1) > 0) { memory[0xFF0F] |= 8; memory[0xFF01] = -1; } else memory[0xFF01] = 0; break;case 0xFF04:case 0xFF44:memory[x] = 0; break;case 0xFF46:y = a<<8;if (y >= 0x4000 && y < 0x8000) System.arraycopy(romData, y+offset, memory, 0xFE00, 0xA0); else System.arraycopy(memory, y, memory, 0xFE00, 0xA0);break; default: memory[x] = (byte)a;}} else { memory[x] = (byte)a; } cycles+=3; break;
					case 0xE1: h = ((sp >= 0x4000 && sp < 0x8000) ? romData[sp+offset] : memory[sp]) & 0xFF; sp++; l = ((sp >= 0x4000 && sp < 0x8000) ? romData[sp+offset] : memory[sp]) & 0xFF; sp++; cycles += 3; break;
					// The same store with b as the offset.
					case 0xE2: x = b + 0xFF00; if (x < 0xFF70) { switch(x) { case 0xFF00: rgh=a|0xCF;keys=0; if ((rgh&0x10) == 0) keys|=dpadFlags; if ((rgh&0x20) == 0) keys|=extraKeyFlags; memory[0xFF00]=(byte)(keys^rgh);break;case 0xFF02:if ((a & 1) > 0) { memory[0xFF0F] |= 8; memory[0xFF01] = -1; } else memory[0xFF01] = 0; break;case 0xFF04:case 0xFF44:memory[x] = 0; break;case 0xFF46:y = a<<8;if (y >= 0x4000 && y < 0x8000) System.arraycopy(romData, y+offset, memory, 0xFE00, 0xA0); else System.arraycopy(memory, y, memory, 0xFE00, 0xA0);break; default: memory[x] = (byte)a;}} else { memory[x] = (byte)a; } cycles+=3; break;
					case 0xE5: sp -= 2; sp &= 0xFFFF; memory[sp]=(byte)h; memory[sp+1]=(byte)l; cycles+=4; break;
					case 0xE6: a &= (((int)pc[pci++]) & 0xFF); pc_adv++; f_z = a==0; f_cy = false; f_n = false; cycles += 2; break;
					case 0xE7: sp--; memory[sp--] = (byte)(pc_adv >>> 8); memory[sp] = (byte)(pc_adv & 0xFF); pc_adv = pci = 0x20; pc = memory; cycles += 4; break;
					// Adds the signed operand to sp; carry is set only when the sum leaves
					// 0..65535 and is wrapped back.
					case 0xE8: sp += pc[pci++]; pc_adv++; if (sp > 65535) { sp -= 65536; f_cy = true; } else if (sp < 0) { sp += 65536; f_cy = true; } else f_cy = false; f_z = false; f_n = false; cycles+=4; break;
					// Jumps to h + (l << 8), choosing the fetch array like other jumps.
					case 0xE9: pc_adv = h + (l << 8); if (pc_adv >= 0x4000 && pc_adv < 0x8000) { pc = romData; pci = pc_adv+offset; } else { pc = memory; pci = pc_adv; } cycles++; break;
					// Stores a at the immediate 16-bit address through the full store dispatch.
					case 0xEA: forb = ((int)pc[pci++]) & 0xFF; forb += (((int)pc[pci++]) & 0xFF) << 8; pc_adv+=2; if ((forb >= 0x9800 && forb < 0xFF00) || (forb >= 0xFF70)) memory[forb] = (byte)a; else if ((forb >= 0x8000) && (forb < 0x9800)) { if ((((int)memory[forb]) & 0xFF) != a) { memory[forb] = (byte)a; dirtyBlocks[(forb-0x8000) >>> 4] = true; } } else if (forb >= 0xFF00) { switch(forb) {
					case 0xFF00:rgh=a|0xCF;keys=0;if ((rgh&0x10) == 0) keys|=dpadFlags; if ((rgh&0x20) == 0) keys|=extraKeyFlags; memory[0xFF00]=(byte)(keys^rgh);break;
					case 0xFF02:if ((a & 1) > 0) { memory[0xFF0F] |= 8; memory[0xFF01] = -1; } else memory[0xFF01] = 0; break;
					case 0xFF04:case 0xFF44:memory[forb] = 0; break;
					case 0xFF46:expoffs = a<<8;if (expoffs >= 0x4000 && expoffs < 0x8000) System.arraycopy(romData, expoffs+offset, memory, 0xFE00, 0xA0); else System.arraycopy(memory, expoffs, memory, 0xFE00, 0xA0);break;
					default: memory[forb] = (byte)a;
						} } else if (forb >= 0x2000 && forb < 0x8000) { if (forb < 0x4000) { rmbank = a&0x1F; if (romPages > rmbank) offset = (rmbank <= 1 ? 0 : (rmbank-1)*0x4000); } else if (forb >= 0x6000) { ram_activated = ((a&1) == 0); } else if (ram_activated) { rmbank = (rmbank&0x1F)+((a&3)<<5); if (romPages > rmbank) offset = ((rmbank <= 1) ? 0 : (rmbank-1)*0x4000); } }
						cycles += 4; break;
					case 0xEE: a ^= (((int)pc[pci++]) & 0xFF); pc_adv++; f_z = a==0; f_cy = false; f_n = false; cycles += 2; break;
					case 0xEF: sp--; memory[sp--] = (byte)(pc_adv >>> 8); memory[sp] = (byte)(pc_adv & 0xFF); pc_adv = pci = 0x28; pc = memory; cycles += 4; break;
					// Reads 0xFF00 + the immediate byte straight from memory. Reads have no side
					// effects, so 0xFF00 returns what its last write computed, not live key state.
					case 0xF0: a = memory[0xFF00 + (((int)pc[pci++]) & 0xFF)] & 0xFF; pc_adv++; cycles+=3; break;
					// Pops the flag byte, then a; bit 7 of the signed flag byte is the zero flag.
					case 0xF1: w = memory[sp++]; f_z = w < 0; f_n = (w & 0x40) > 0; f_cy = (w & 0x10) > 0; a = (((int)(memory[sp++]) & 0xFF)); cycles+=3; break;
					case 0xF2: a = memory[0xFF00 + b] & 0xFF; cycles+=2; break;
					// Disables interrupt dispatch.
					case 0xF3: f_cb = false; cycles++; break;
					// Pushes a above a flag byte that holds only zero, subtract and carry.
					case 0xF5: sp -= 2; sp &= 0xFFFF; memory[sp] = (byte)((f_z?128:0) + (f_n?64:0) + (f_cy?16:0)); memory[sp+1] = (byte)a; cycles+=4; break;
					case 0xF6: a |= (((int)pc[pci++]) & 0xFF); pc_adv++; f_z = a==0; f_cy = false; f_n = false; cycles += 2; break;
					case 0xF7: sp--; memory[sp--] = (byte)(pc_adv >>> 8); memory[sp] = (byte)(pc_adv & 0xFF); pc_adv = pci = 0x30; pc = memory; cycles += 4; break;
					// h/l gets sp plus the signed operand, low byte in h; carry follows the same
					// wrap rule as 0xE8.
					case 0xF8: x = sp + pc[pci++]; pc_adv++; if (x > 65535) { x -= 65536; f_cy = true; } else if (x < 0) { x += 65536; f_cy = true; } else f_cy = false; f_z = false; h = (x & 0xFF); l = (x >>> 8); f_n = false; cycles+=3; break;
					case 0xF9: sp = h + (l << 8); cycles+=2; break;
					// Loads a from the immediate address, reading 0x4000..0x7FFF from the selected
					// bank.
					case 0xFA: x = ((int)pc[pci++]) & 0xFF; x += (((int)pc[pci++]) & 0xFF) << 8; pc_adv+=2; a = (((x < 0x4000 || x >= 0x8000) ? memory[x] : (romData[x+offset])) & 0xFF); cycles+=4; break;
					// Enables dispatch at once; the next check happens at the next line's 21-unit
					// point.
					case 0xFB: f_cb = true; cycles++; break;
					// Any opcode byte without a case falls through the switch in the same way,
					// changing nothing and adding no cycles.
					case 0xFC: case 0xFD: break; // Opcode 0xFC and 0xFD do not exist
					// Compares a with the immediate byte, setting only flags.
					case 0xFE: x = ((int)pc[pci++]) & 0xFF; pc_adv++; f_z = a==x; f_cy = a<x; f_n = true; cycles += 2; break;
					case 0xFF: sp--; memory[sp--] = (byte)(pc_adv >>> 8); memory[sp] = (byte)(pc_adv & 0xFF); pc_adv = pci = 0x38; pc = memory; cycles += 4; break;
				}

				// One state step per instruction: surplus units carry on within the line toward
				// the next threshold, but are dropped when the line ends.
				if (cycles >= ppu_cycle) {
					// At 21 units, outside the blank period, both low bits of 0xFF41 are set and
					// the next target is 64; inside it, the target goes straight to 114. Then at
					// most one pending interrupt is dispatched if enabled.
					if (ppu_cycle == 21) {
						if (!f_vbl) { memory[0xFF41] |= 3; ppu_cycle = 64; } else { ppu_cycle = 114; }

						if (f_cb) {
							// Pending requests are the bits set both in 0xFF0F and in the byte at
							// 0xFFFF.
							int irks = memory[0xFF0F] & memory[0xFFFF];
							if (irks > 0) {
								// A halt left pci on its own opcode, so the index is stepped past
								// it before the return address is pushed.
								f_cb = false; if (halted) { pc_adv++; pci++; halted = false; }
								sp -= 2; sp &= 0xFFFF; memory[sp]=(byte)( pc_adv&0xFF); memory[sp +1] = (byte)(pc_adv >>> 8);
								pc = memory;
								// The lowest set bit wins: bit 0 goes to 0x40, bit 1 to 0x48, and
								// so on up to bit 4 at 0x60. Subtracting the bit's value clears
								// exactly that request, and only one is served per line.
								if ((irks&1)>0) { pc_adv = pci = 0x40; memory[0xFF0F]--; }
								else if ((irks&2)>0) { pc_adv = pci = 0x48; memory[0xFF0F]-=2; }
								else if ((irks&4)>0) { pc_adv = pci = 0x50; memory[0xFF0F]-=4; }
								else if ((irks&8)>0) { pc_adv = pci = 0x58; memory[0xFF0F]-=8; }
								else if ((irks&16)>0) { pc_adv = pci = 0x60; memory[0xFF0F]-=16; }
							}

						}
					} else if (ppu_cycle == 64) {
						// At 64 units, bits 0..2 and 7 of 0xFF41 are cleared and bits 3..6 kept;
						// with bit 3 set, request bit 1 is raised.
						memory[0xFF41] &= 0x78;
						if ((memory[0xFF41]&8)>0) memory[0xFF0F] |= 2;

						ppu_cycle = 114;

					} else {
						if (++gfxc == 144) {
							// A one-millisecond sleep per emulated frame gives other threads,
							// including the one delivering key events, time to run.
							try { Thread.sleep(1); } catch (InterruptedException ex) {}
							// Only with 0xFF40 bit 7 set (negative as a byte): request bit 0, set
							// bit 0 of 0xFF41, and request bit 1 if 0xFF41 bit 4 is set.
							if (memory[0xFF40]<0) {
								if ((memory[0xFF41]&16)>0) memory[0xFF0F] |= 2;
								memory[0xFF41] |= 1; memory[0xFF0F] |= 1;
							}
							f_vbl = true;
							// The only exit from the running loop, so pause() and halt() take
							// effect here, within one emulated frame of being called.
							if (!gameActive) break;
						} else if (gfxc == 154) {
							f_vbl = false; gfxc = 0;
							// Draws once every gfx frames; see the gfx comment for which frames
							// are rendered.
							if (++clk >= gfx) {
								// 暂停后不再画帧，以免盖住菜单
								synchronized (this) {
									// Checked inside the lock shared with pause(), so no frame is
									// blitted after pause() has returned.
									if (gameActive)
										g.drawRGB(frameBuffer, 0, 240, 0, 30, 240, 216, false);
								}
								// Flushes only the 240×216 emulation area at y = 30, leaving the
								// title bar and the bottom strip as last drawn.
								this.flushGraphics(0, 30, 240, 216);
								clk = 0;
								// When the display is on, each sprite colour map is refreshed if
								// its palette byte changed, with each 2-bit field picking a grey;
								// 0xE4 maps colours 0..3 to grayLevels 0, 1, 2, 3.
								if (memory[0xFF40]<0) {
									if (lastObp0 != memory[0xFF48]) {
										x = memory[0xFF48];
										for (y = 0; y < 4; y++) { colorMap[0][y] = grayLevels[x&3]; x >>>= 2; }
										lastObp0 = memory[0xFF48];
									}
									if (lastObp1 != memory[0xFF49]) {
										x = memory[0xFF49];
										for (y = 0; y < 4; y++) { colorMap[1][y] = grayLevels[x&3]; x >>>= 2; }
										lastObp1 = memory[0xFF49];
									}
									// Forces both strips to be rebuilt on the next rendered line,
									// picking up tile, map and scroll changes made during this
									// frame.
									lastBackgroundRow = lastWindowRow = -1;
								}
							}
						} if (!f_vbl) {
							// On visible lines, request bit 1 if 0xFF41 bit 5 is set and set bit 1
							// of 0xFF41; the line is rendered only in frames where clk is 0.
							if ((memory[0xFF41] & 32) > 0) memory[0xFF0F] |= 2;
							memory[0xFF41] |= 2;
							if (clk == 0) {
								renderRow(gfxc);
							}
						}
						// When 0xFF45 equals the line number, 0xFF41 bit 2 is set, and bit 1 is
						// requested if 0xFF41 bit 6 is set; the next 64-unit step of a visible
						// line clears bit 2 again.
						if ((memory[0xFF45]&255) == gfxc) { memory[0xFF41] |= 4; if ((memory[0xFF41] & 64) > 0) memory[0xFF0F] |= 2; }
						// Stored after renderRow, so during renderRow(gfxc) this byte still holds
						// the value from the previous line, and drawSprite matches rows against
						// that value.
						memory[0xFF44] = (byte)gfxc;
						// The timer and divider advance by this line's cycles only when not
						// halted; while halted, those cycles are discarded.
						if (!halted) {
							x = memory[0xFF07];
							if ((x & 4) > 0) {
								y = (x & 3); // clock select
								// Example: selector 2 (shift 4), tima_cycles 10 and cycles 114
								// give 124 units, so 0xFF05 gains 7 and 12 units are kept for the
								// next line.
								int counter = tima_cycles + cycles;
								int step = tac_clk[y];
								x = (memory[0xFF05] & 0xFF) + (counter >>> step);
								tima_cycles = counter & ((1 << step) - 1);
								if (x > 255) {
									// On overflow, 0xFF05 restarts from 0xFF06 plus the excess and
									// interrupt bit 2 is requested.
									memory[0xFF05] = (byte)(memory[0xFF06] + x - 256);
									memory[0xFF0F] |= 4;
								} else memory[0xFF05] = (byte)x;
							}
							// The divider gains one per 64 units, wrapping as a byte, with the
							// remainder kept in div_cycles.
							int counter = (div_cycles + cycles);
							memory[0xFF04] += (counter >>> 6);
							div_cycles = counter & 0x3F;
						}
						// Units past 114 are dropped; every line starts counting from 6.
						cycles = 6;
						ppu_cycle = 21;
					}
				}
			}
		}

		// Tells halt() that the loop has ended and stops keyReleased from touching memory.
		releaseEnabled = false;
	}

    private static void renderRow(int y)
    {
        // LCD控制寄存器
        int lcdc = memory[0xff40] & 0xff;
        
        // LCD关闭时不绘制
        if (lcdc < 128)
        {
			// With bit 7 clear, whatever frameBuffer held before stays in place.
			return;
		}
        
        // ===== (1) 背景绘制 =====
        if ((lcdc & 0x01) > 0)
        {
            // 应用滚动
            int xScroll = memory[0xff43] & 0xff;
            int yScroll = (memory[0xff42] & 0xff) + y;
            if (yScroll >= 256) yScroll -= 256;
            // 当前所在的背景图块行
            int pos = yScroll >>> 3;

            // The strip is rebuilt only when the tile row differs from the cached one or after
            // run() has reset the cache to -1.
            if (pos != lastBackgroundRow)
            {
                // 背景图块行变化
                // 计算背景图块索引表的地址
                int nameTableAddr = (lcdc & 0x08) == 0x00 ? 0x9800 : 0x9c00;
                lastBackgroundRow = pos;
                
                // With bit 4 clear, indexes 0..127 are shifted to tiles 256..383 (addresses
                // 0x9000..0x97FF) while 128..255 stay, so the same map byte can reach either tile
                // block.
                boolean o = (lcdc & 0x10) == 0x00;
                // Index one past the end of this 32-entry map row, used to wrap.
                int endPos = (pos << 5) + 32;
                // Starts at the tile column under the left edge, so scroll 100 gives column 12.
                pos = (pos << 5) + (xScroll >>> 3);
                
                // 将解码后的瓦片行复制到条带缓冲区
                for (int j = 0; j < 21; j++)
                {
                    // 21 tiles give 168 pixels, enough for 160 plus up to 7 pixels of fine scroll.
                    int index = memory[nameTableAddr + pos++] & 0xff;
                    
                    if (o && index < 128)
                    {
						index += 0x100;
					}
                    
                    decodeTile(index);
                    
                    // Each decoded tile occupies 96 ints: 8 rows of 12 scaled pixels.
                    index *= 96;
                    int store = j * 12;
                    
                    for (int k = 0; k < 8; k++)
                    {
                        System.arraycopy(tileCache, index + k * 12, backgroundStrip, store, 12);
                        // Strip rows are 252 ints wide (21 tiles × 12), so consecutive tile rows
                        // land 252 ints apart.
                        store += 240 + 12;
                    }
                    
                    // 到达行末时回绕到行首
                    if (pos == endPos)
                    {
						// Wraps from column 31 back to column 0 of the same map row.
						pos -= 32;
					}
                }
            }
            
            // 目标行按1.5倍纵向缩放
            pos = y + (y + 1 >>> 1);
            // 横向偏移按1.5倍缩放
            xScroll &= 0x07;
            // Fine scroll 0..7 scaled by 1.5 rounding up, so 3 becomes 5 and 7 becomes 11; 11 +
            // 240 still fits within the 252-wide strip row.
            xScroll += xScroll + 1 >>> 1;
            // Copies 240 pixels from the strip row chosen by the fine vertical scroll.
            System.arraycopy(backgroundStrip, xScroll + (yScroll & 0x07) * 252, frameBuffer, pos * 240, 240);
            
            // Even lines fill a second row, giving the 1.5 vertical scale.
            if ((y & 0x01) == 0x00)
            {
				System.arraycopy(backgroundStrip, xScroll + (yScroll & 0x07) * 252, frameBuffer, (pos + 1) * 240, 240);
			}
        }
        
        // ===== (2) 窗口绘制 =====
        if ((lcdc & 0x20) > 0)
        {
            // 窗口左边界的像素位置
            int pos = (memory[0xff4b] & 0xff) - 7;
            // 窗口内的行偏移
            int yOff = y - (memory[0xff4a] & 0xff);
            
            if (yOff >= 0 && pos < 160)
            {
                // 当前所在的窗口图块行
                int tileRow = yOff >>> 3;
                
                // Cached per tile row like the background; the window map always starts at column
                // 0 and is not scrolled.
                if (tileRow != lastWindowRow)
                {
                    // 窗口图块行变化
                    // 计算窗口图块索引表的地址
                    int nameTableAddr = (lcdc & 0x40) == 0x00 ? 0x9800 : 0x9c00;
                    lastWindowRow = tileRow;
                    
                    // Same tile index rule as the background.
                    boolean o = (lcdc & 0x10) == 0;
                    // The rebuild loop has the same wrap at column 32.
                    int mapPos = tileRow << 5;
                    int pos2 = mapPos + 32;
                    // 将解码后的瓦片行复制到条带缓冲区
                    for (int j = 0; j < 21; j++)
                    {
                        int index = memory[nameTableAddr + mapPos++] & 0xff;
                        
                        if (o && index < 128)
                        {
							index += 0x100;
						}
                        
                        decodeTile(index);
                        
                        index *= 96;
                        int store = j * 12;
                        
                        for (int k = 0; k < 8; k++)
                        {
                            System.arraycopy(tileCache, index + k * 12, windowStrip, store, 12);
                            store += 240 + 12;
                        }
                        
                        // 到达行末时回绕到行首
                        if (mapPos == pos2)
                        {
							mapPos -= 32;
						}
                    }
                }
                
                // 目标行按1.5倍纵向缩放
                int line = y + (y + 1 >>> 1);
                // A left edge up to 7 pixels off screen trims the start of the strip instead of
                // shifting the screen, scaled the same way.
                if (pos < 0)
                {
                    // 横向偏移按1.5倍缩放
                    pos = -pos;
                    pos += pos + 1 >>> 1;
                    System.arraycopy(windowStrip, (yOff & 0x07) * 252 + pos, frameBuffer, line * 240, 240);
                    if ((y & 0x01) == 0x00)
                    {
						System.arraycopy(windowStrip, (yOff & 0x07) * 252 + pos, frameBuffer, (line + 1) * 240, 240);
					}
                }
                else
                {
                    // 横向偏移按1.5倍缩放
                    pos += pos + 1 >>> 1;
                    // Otherwise the window covers screen columns from the scaled edge to 239:
                    // 0xFF4B of 87 gives edge 80, scaled to 120, so 120 columns are copied.
                    System.arraycopy(windowStrip, (yOff & 0x07) * 252, frameBuffer, line * 240 + pos, 240 - pos);
                    if ((y & 0x01) == 0x00)
                    {
						System.arraycopy(windowStrip, (yOff & 0x07) * 252, frameBuffer, (line + 1) * 240 + pos, 240 - pos);
					}
                }
            }
        }
        
        // ===== (3) 对象(精灵)绘制 =====
        if ((lcdc & 0x02) > 0)
        {
            // 检查每个精灵
            for (int i = 0; i < 40; i++)
            {
                // 每项4字节: Y, X, 图块号, 属性
                int pos = 0xfe00 + i * 4;
                // Each of the 40 entries is 4 bytes from 0xFE00 on: Y, X, tile, attributes.
                int spriteY = memory[pos] & 0xff;
                
                // A coarse filter on the Y byte; drawSprite makes the exact per-row test.
                if (spriteY >= y && spriteY < y + 16)
                {
					// The X byte must be 1..167; drawSprite then clips each pixel to 0..159 after
					// subtracting 8.
					if ((memory[pos + 1] & 0xff) > 0 && (memory[pos + 1] & 0xff) < 168)
                    {
                        // Attribute bit 6 (vertical flip) also swaps which tile of an 8×16 pair is
                        // on top.
                        boolean flip = (memory[pos + 3] & 0x40) > 0;
                        int val = memory[pos + 2] & 0xff;
                        
                        // With bit 2 set, sprites are 8×16: the even tile of the pair is the top
                        // half unless flipped, and each half is drawn as its own 8×8 sprite.
                        if ((lcdc & 0x04) > 0)
                        {
                            // 使用8x16像素瓦片
                            if (flip)
                            {
                                // 垂直翻转
                                drawSprite(val | 0x01, memory[pos + 1] & 0xff, spriteY, memory[pos + 3]);
                                drawSprite(val & 0xFE, memory[pos + 1] & 0xff, spriteY + 8, memory[pos + 3]);
                            }
                            else
                            {
                                drawSprite(val | 0x01, memory[pos + 1] & 0xff, spriteY + 8, memory[pos + 3]);
                                drawSprite(val & 0xFE, memory[pos + 1] & 0xff, spriteY, memory[pos + 3]);
                            }
                        }
                        else
                        {
                            // 使用8x8像素瓦片
                            drawSprite(val, memory[pos + 1] & 0xff, spriteY, memory[pos + 3]);
                        } // if
                    }
                } // if
            } // for
        } // if
    } // renderRow(int)
    
    /**
     * 尝试在屏幕的一条水平线上绘制sprite
     * @param iNum sprite图块索引
     * @param x x坐标
     * @param y y坐标
     * @param flag 属性标志
     */
    private static void drawSprite(int iNum, int x, int y, int flag)
    {
        // 属性位: 7=优先级, 6=Y翻转, 5=X翻转, 4=调色板(0..1)
        int p = (flag >>> 4) & 0x01;
        boolean X = (flag & 0x20) > 0;
        boolean Y = (flag & 0x40) > 0;
        boolean T = flag < 0;
        // Tile data starts at 0x8000 with 16 bytes per tile, 2 bytes per row.
        int pos = 0x8000 + iNum * 16;
        int fCol;
        // The Y and X bytes are offset by 16 and 8, so Y 16 and X 8 put the tile's top-left at
        // pixel (0, 0).
        y -= 16;
        x -= 8;
        
        // Tests each of the 8 tile rows against the line number stored at 0xFF44, not against the
        // y argument; the first match is drawn and the method returns.
        for (int i = 0; i < 8; i++)
        {
            // With vertical flip, data row i lands on screen row 7 - i.
            int tmp = y + (Y ? 7 - i : i);
            
            if (tmp == (memory[0xFF44] & 0xFF))
            {
                int b1 = memory[pos];
                int b2 = memory[pos + 1];
                // 目标行按1.5倍纵向缩放
                int row = tmp;
                // Start of the scaled frame row, e.g. row 10 starts at (10 + 5) × 240 = 3600.
                int pk = (tmp + (tmp + 1 >>> 1)) * 240;
                
                // Bit 0 of each data byte is the rightmost pixel, so j runs from 7 down while both
                // bytes shift right.
                for (int j = 7; j >= 0; j--)
                {
                    tmp = x + (X ? 7 - j : j);
                    
                    if (tmp >= 0 && tmp < 160)
                    {
                        int num = tmp;
                        // Scales the column by 1.5: column 9 goes to 14, and column 10 to 15 with
                        // its copy at 16.
                        tmp += tmp + 1 >>> 1;
                        
                        // 优先级位置位时只覆盖背景色0
                        if (!T || frameBuffer[pk + tmp] == palette[0])
                        {
                            // Colour index is the bit from the first byte plus 2 × the bit from
                            // the second; index 0 is transparent.
                            boolean b = (b1 & 0x01) == 1;
                            boolean c = (b2 & 0x01) == 1;
                            
                            if (b || c)
                            {
                                // 非零颜色才绘制
                                fCol = colorMap[p][(b1 & 0x01) + ((b2 & 0x01) << 1)];
                                frameBuffer[pk + tmp] = fCol;
                                
                                // 偶数列横向复制一次
                                if ((num & 1) == 0)
                                {
									frameBuffer[pk + tmp + 1] = fCol;
								}
                                
                                // 偶数行纵向复制一次
                                if ((row & 0x01) == 0x00)
                                {
                                    frameBuffer[pk + 240 + tmp] = fCol;
                                    
                                    if ((num & 0x01) == 0x00)
                                    {
										frameBuffer[pk + 240 + tmp + 1] = fCol;
									}
                                }
                            }
                        }
                    }
                    
                    b1 >>>= 1;
                    b2 >>>= 1;
                } // for
                
                // One call draws at most one row.
                return;
            }
            
            // Moves to the next tile row's two bytes.
            pos += 2;
        } // for
    } // drawSprite(int,int,int,int)
    
    /**
     * 解码tile
     * @param index 图块索引
     */
    private static void decodeTile(int index)
    {
        // Keeps tileCache in step with tile memory and the background palette. When 0xFF47
        // changes, the palette is re-mapped into the shared palette array that drawSprite compares
        // against. A tile whose recorded palette differs is marked dirty, and dirty tiles are
        // re-decoded.
        int[] p = palette;
        
        int index2;
        int value2 = 0;
        
        // 缓存调色板颜色数据
        if (lastBackgroundPalette != memory[0xff47])
        {
            // 调色板数据变化
            value2 = lastBackgroundPalette = memory[0xff47];
            
            // 准备调色板映射
            p[0] = grayLevels[value2 & 0x03];
            value2 >>>= 2;
            p[1] = grayLevels[value2 & 0x03];
            value2 >>>= 2;
            p[2] = grayLevels[value2 & 0x03];
            value2 >>>= 2;
            p[3] = grayLevels[value2 & 0x03];
        } // if
        
        // 调色板与解码时不同则标记为脏
        if (tilePalettes[index] != lastBackgroundPalette)
        {
            // Records the palette each tile is decoded with; all start at 0 while the initial
            // palette is 0xFC, so every tile is decoded on first use.
            tilePalettes[index] = memory[0xff47];
            dirtyBlocks[index] = true;
        } // if
        
        // 如果需要则更新
        if (dirtyBlocks[index])
        {
            // 计算地址
            index2 = 0x8000 + (index << 4);
            // Tile i lives at 0x8000 + 16i in memory and at 96i in the cache.
            int storeIndex = index * 96;
            int k = 0;
            int value1 = 0;
            
            // 64 pixels, 8 per row, with two new bytes read at the start of each row.
            for (int i = 0; i < 64; i++)
            {
                if ((i & 7) == 0x00)
                {
                    // 新的一行
                    value1 = memory[index2++];
                    value2 = memory[index2++];
                }
                
                // Bit 7 of the first byte is colour bit 0 and bit 7 of the second is colour bit 1,
                // so bytes 0x80, 0x80 give colour 3 for the leftmost pixel.
                int colorVal = p[((value1 & 0x80) >>> 7) + ((value2 & 0x80) >>> 6)];
                tileCache[storeIndex + k++] = colorVal;
                
                // Pixels 0, 2, 4 and 6 of each row are written twice, turning 8 pixels into 12
                // ints.
                if ((i & 0x01) == 0x00)
                {
					tileCache[storeIndex + k++] = colorVal;
				}
                
                value1 <<= 1;
                value2 <<= 1;
            }
            
            // 将tile标记为干净
            dirtyBlocks[index] = false;
        } // if
    } // decodeTile(int)
    
    /**
     * 释放存储空间
     */
    private void releaseBuffers()
    {
        // After this, renderRow, decodeTile and drawSprite must not run, since they index these
        // arrays directly.
        palette = null;
        colorMap = null;
        grayLevels = null;
        tileCache = null;
        frameBuffer = null;
        backgroundStrip = null;
        windowStrip = null;
        dirtyBlocks = null;
        tilePalettes = null;
    } // releaseBuffers()
    
    /**
     * 初始化渲染所需的缓冲区
     */
    private void allocateBuffers()
    {
        // 调色板
        palette = new int[4];
        // One colour map per sprite palette, selected by attribute bit 4.
        colorMap = new int[2][4];
        grayLevels = new int[4];
        
        for (int i = 0; i < 4; i++)
        {
			// 65793 is 0x010101, so the four greys are 0xFFFFFF, 0xAAAAAA, 0x555555 and 0x000000.
			grayLevels[i] = (3 - i) * 85 * 65793;
		}
        
        tileCache = new int[96 * 384];
        // 240 × 216 ints, one per scaled screen pixel.
        frameBuffer = new int[240 * 108 * 2];
        // 8 rows of 252 ints, 21 tiles of 12 pixels each.
        backgroundStrip = new int[12 * 168];
        windowStrip = new int[12 * 168];
        dirtyBlocks = new boolean[384];
        tilePalettes = new byte[384];
        // 清理tile变量数据
        for (int i = 0; i < 384; i++)
        {
            // Tiles start clean with recorded palette 0; decodeTile still decodes them on first
            // use because 0 differs from the initial palette 0xFC.
            dirtyBlocks[i] = false;
            tilePalettes[i] = 0x00;
        }
    }
    
    /**
     * 绘制游戏标题与界面框架
     */
    private void drawTitleAndFrame()
    {
        // Also sets saveKeyPrefix, so it must run after loadRom and before any save or load.
        Graphics graphics = getGraphics();
        
        // 从内存中读取游戏标题，遇到0结束
        saveKeyPrefix = "";
        
        // Title bytes at 308..323 (0x134..0x143), at most 16, ending at the first 0; each byte
        // becomes one char, so bytes from 0x80 up become chars from 0xFF80 up.
        for (int i = 308; i <= 323 && memory[i] != 0; i++)
        {
			saveKeyPrefix += (char)memory[i];
		}
        
        // 绘制标题
        graphics.setColor(0x323232);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        graphics.drawString(saveKeyPrefix, 10, 2, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0x666666);
        
        for (int i = 0; i < 70; i++)
        {
            graphics.drawLine(0, 250 + i, 240, 250 + i);
            graphics.setColor(0x666666 - (i * 0x00010101));
        }
        
        // Images from "/c" and "/d" in the bottom corners.
        graphics.drawImage(image1, 10, 260, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(image2, 185, 260, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0x7f7f7f);
        // Centres the text using the current font's width.
        graphics.drawString("www.handheld.example", (240 - graphics.getFont().stringWidth("www.handheld.example")) / 2, 280, Graphics.TOP | Graphics.LEFT);
        // 刷新屏幕缓冲
        flushGraphics();
        graphics.setClip(0, 30, 240, 216);
        flushGraphics();
    }
    
    /*
	 * 描绘游戏主背景
	 */
    private void drawLoadingScreen()
    {
        // Loads the three images and draws a handheld-shaped picture: dark background, white
        // rounded body, grey panel, a ring and cross for the direction pad, two large and two
        // small round buttons, then the logo.
        Graphics graphics = getGraphics();
        
        try
        {
            // A failed load is ignored and leaves that image null; the logo's width is read just
            // below.
            logoImage = Image.createImage("/a");
            image1 = Image.createImage("/c");
            image2 = Image.createImage("/d");
        }
        catch (IOException e)
        {
        }
        
        // 屏幕区域高度
        int n = 160;
        
        /*
		 * 绘制游戏主界面
		 */
        graphics.setColor(0x323232);
        graphics.fillRect(0, 0, 240, 320);
        // 绘制边框
        graphics.setColor(0xffffff);
        graphics.fillRoundRect(10, 5, 220, 310, 20, 20);
        // 绘制机身
        graphics.setColor(0xcccccc);
        graphics.fillRect(20, 30, 200, n + 10);
        graphics.drawArc(20, n + 50, 70, 70, 0, 360); /*方向键外圈*/
        graphics.fillRect(23, n + 73, 64, 22); /*方向键横条*/
        graphics.fillRect(44, n + 54, 22, 64); /*方向键竖条*/
        
        graphics.fillArc(185, n + 65, 25, 25, 0, 360);
        graphics.fillArc(150, n + 65, 25, 25, 0, 360);
        
        graphics.fillArc(95, 290, 15, 15, 0, 360);
        graphics.fillArc(138, 290, 15, 15, 0, 360);
        
        // 绘制Logo图像
        graphics.drawImage(logoImage, (240 - logoImage.getWidth()) / 2, 50, Graphics.TOP | Graphics.LEFT);
        
        flushGraphics();
    }
    
    /**
     * 绘制进度条
     * @param offset 进度
     */
    private void drawLoadingProgress(int offset)
    {
        // Redraws the label, an outline at y 160 and, from the second call on, a five-stripe bar
        // whose width is offset × 185 / pageCount, so 16 of 32 pages gives 92 pixels.
        Graphics graphics = getGraphics();
        int n = 160;
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.drawString("正在加载游戏...", 22, n - 18, Graphics.TOP | Graphics.LEFT);
        graphics.drawRect(25, n, 190, 15);
        
        // 绘制带渐变的进度条
        if (offset > 0)
        {
            for (int i = 0; i < 5; i++)
            {
                // Stripe colours from top to bottom are 0xCCCCCC, 0x666666, 0, 0x666666, 0xCCCCCC,
                // each 2 pixels tall.
                graphics.setColor(0x666666 * Math.abs(i - 2));
                graphics.fillRect(27, n + 3 + (i * 2), (offset * 185 / pageCount), 2);
            }
        }
        
        flushGraphics();
    }

    /**
     * While running, the soft keys open a menu and the other keys set joypad bits. While paused,
     * keys navigate a menu encoded in menuState: 0 and 1 are the exit dialog with yes or no
     * highlighted. Otherwise, bits 4..7 hold the tab 1..4, bits 8..11 the save-list cursor and
     * bits 12..15 the load-list cursor. Each cursor is 0 until its list is entered, then 1..3 for
     * slots 0..2.
     */
    public void keyPressed(int keyCode) {
        // Ignores everything until initGame has set up memory and the flags.
        if (!initialized) return;
        if (gameActive) {
            switch (keyCode) {
                case -7:
                    pause();
                    menuState = 1;
                    Graphics graphics = getGraphics();
                    drawSplash(graphics);
                    drawExitConfirm(graphics);
                    flushGraphics();
                    break;
                // Pauses and opens tab 1 with no list cursor; blanked labels are re-read from
                // storage when a list is drawn.
                case -6:
                    pause();
                    menuState = 16;
                    saveSlots[0] = "";
                    saveSlots[1] = "";
                    saveSlots[2] = "";
                    graphics = getGraphics();
                    drawSplash(graphics);
                    drawTabs(graphics);
                    flushGraphics();
                    // Play time since the game started or since the last load, the only places
                    // lastTimeMillis is set; saveAndFormatTime adds it to baseSeconds.
                    elapsedMillis = (System.currentTimeMillis() - lastTimeMillis);
                    break;
                // 置位0xFF0F的手柄中断请求位
                case -1:
                // Each game key sets one bit and requests interrupt bit 4. In dpadFlags, 4 is for
                // -1, 2 and 1; 8 is for -2 and 8; 1 is for -4, 6 and 5; and 2 is for -3 and 4. The
                // keypad page labels 2, 8, 4 and 6 as up, down, left and right.
                case KEY_NUM2:
                case KEY_NUM1:
                    dpadFlags |= 4;
                    memory[0xff0f] |= 0x10;
                    break;
                case -2:
                case KEY_NUM8:
                    dpadFlags |= 8;
                    memory[0xff0f] |= 0x10;
                    break;
                case -4:
                case KEY_NUM6:
                case KEY_NUM5:
                    dpadFlags |= 1;
                    memory[0xff0f] |= 0x10;
                    break;
                case -3:
                case KEY_NUM4:
                    dpadFlags |= 2;
                    memory[0xff0f] |= 0x10;
                    break;
                // In extraKeyFlags, 4 is for 7, 2 for 9, 1 for # and 8 for -5 and *; the keypad
                // page labels 7, 9, # and * as select, B, A and start.
                case KEY_NUM7:
                    extraKeyFlags |= 4;
                    memory[0xff0f] |= 0x10;
                    break;
                case KEY_NUM9:
                    extraKeyFlags |= 2;
                    memory[0xff0f] |= 0x10;
                    break;
                case KEY_POUND:
                    extraKeyFlags |= 1;
                    memory[0xff0f] |= 0x10;
                    break;
                case -5:
                case KEY_STAR:
                    extraKeyFlags |= 8;
                    memory[0xff0f] |= 0x10;
                    break;
            }
        }
        else {
            switch (keyCode) {
                // 解除暂停
                case -7:
                // Either soft key resumes straight away without redrawing; the next blitted frame
                // covers the emulation area.
                case -6:
                    resume();
                    break;
                // 确定
                case -5:
                    // Confirm: state 0 quits through the host, state 1 closes the dialog and
                    // resumes, and any other state acts on the current tab.
                    if (menuState == 0) {
                        midlet.notifyDestroyed();
                    } else if (menuState == 1) {
                        resume();
                    } else {
                        Graphics graphics = getGraphics();
                        int whichMenu = (menuState & 0xf0) >>> 4;

                        if(whichMenu == 1) {
                            // In tab 1 the first confirm enters the list with slot 0 highlighted.
                            // Later confirms save to the highlighted slot, blocking until run()
                            // has supplied the snapshot, then refresh that label and the list.
                            int index =  (menuState & 0xf00) >>> 8;
                            if (index == 0) {
                                menuState |= 0x100;
                                drawSaveSlots(graphics, 0);
                            } else {
                                saveSlots[index - 1] = saveAndFormatTime(index - 1);
                                drawSaveSlots(graphics, index - 1);
                            }
                        } else if(whichMenu == 2) {
                            // Tab 2 enters its list the same way; confirming a slot restores it
                            // (an empty slot changes nothing) and resumes at once without
                            // redrawing.
                            int index = (menuState & 0xf000) >>> 12;
                            if (index == 0) {
                                menuState |= 0x1000;
                                drawSaveSlots(graphics, 0);
                            } else {
                                loadState(index - 1, false);
                                resume();
                                break;
                            }
                        } else if(whichMenu == 3) {
                            // Tabs 3 and 4 show static pages.
                            drawKeypad(graphics);
                        } else if(whichMenu == 4) {
                            drawAbout(graphics);
                        }
                        flushGraphics();
                    }

                    break;
                // Right: from state 0 moves to "no"; otherwise, while the tab is below 4, clears
                // both list cursors and adds 16 to move one tab right, so 0x110 becomes 0x20.
                case -4:
                    if (menuState == 0) {
                        Graphics graphics = getGraphics();
                        menuState= 1;
                        drawExitConfirm(graphics);
                        flushGraphics();
                    } else {
                        if ((menuState & 0xf0) < 64) {
                            Graphics graphics = getGraphics();
                            menuState &= 255;
                            menuState += 16;
                            drawSplash(graphics);
                            drawTabs(graphics);
                            flushGraphics();
                        }
                    }
                    break;

                // Left: from state 1 moves to "yes"; otherwise, while the tab is above 1, clears
                // the list cursors and moves one tab back.
                case -3:
                    if (menuState == 1) {
                        Graphics graphics = getGraphics();
                        menuState = 0;
                        drawExitConfirm(graphics);
                        flushGraphics();
                    } else {
                        if ((menuState & 0xf0) > 16) {
                            Graphics graphics = getGraphics();
                            menuState &= 255;
                            menuState -= 16;
                            drawSplash(graphics);
                            drawTabs(graphics);
                            flushGraphics();
                        }
                    }
                    break;
                case -2:
                    // Down: moves the save cursor, or failing that the load cursor, from 1 or 2 to
                    // the next slot; the highlighted 0-based slot equals the old cursor value.
                    int slot = (menuState & 0xf00) >>> 8;
                    if (slot > 0 && slot < 3) {
                        drawSaveSlots(getGraphics(), slot);
                        menuState += 256;
                        flushGraphics();
                        break;
                    }

                    slot = (menuState & 0xf000) >>> 12;
                    if (slot > 0 && slot < 3) {
                        drawSaveSlots(getGraphics(), slot);
                        menuState += 4096;
                        flushGraphics();
                    }
                    break;
                case -1:
                    // Up: moves a cursor of 2 or 3 back one slot; the highlighted 0-based slot is
                    // the old cursor minus 2.
                    slot = (menuState & 0xf00) >>> 8;
                    if (slot > 1) {
                        drawSaveSlots(getGraphics(), slot - 2);
                        menuState -= 256;
                        flushGraphics();
                        break;
                    }

                    slot = (menuState & 0xf000) >>> 12;
                    if (slot > 1) {
                        drawSaveSlots(getGraphics(), slot - 2);
                        menuState -= 4096;
                        flushGraphics();
                    }
                default:
                	break;
            }
            
        }
    }

    /**
     * Clears the matching joypad bit and requests interrupt bit 4, even while paused, so a key
     * released during the menu does not stay held. The masks are the complements of the press bits
     * within four bits; for example, 11 clears bit 4.
     */
    public void keyReleased(int keyCode) {
        // False before initGame finishes and after run() has exited, so memory is not touched
        // outside that span.
        if (!releaseEnabled) {
            return;
        }

        switch (keyCode) {
            case -1:
            case KEY_NUM2:
            case KEY_NUM1:
                dpadFlags &= 11;
                memory[0xff0f] |= 0x10;
                break;
            case -2:
            case KEY_NUM8:
                dpadFlags &= 7;
                memory[0xff0f] |= 0x10;
                break;
            case -3:
            case KEY_NUM4:
                dpadFlags &= 13;
                memory[0xff0f] |= 0x10;
                break;
            case -4:
            case KEY_NUM6:
            case KEY_NUM5:
                dpadFlags &= 14;
                memory[0xff0f] |= 0x10;
                break;
            case KEY_NUM7:
                extraKeyFlags &= 0xB;
                memory[0xff0f] |= 0x10;
                break;
            case KEY_NUM9:
                extraKeyFlags &= 0xD;
                memory[0xff0f] |= 0x10;
                break;
            case KEY_POUND:
                extraKeyFlags &= 0xE;
                memory[0xff0f] |= 0x10;
                break;
            case -5:
            case KEY_STAR:
                extraKeyFlags &= 0x7;
                memory[0xff0f] |= 0x10;
                break;
        }
    }

    /**
     * Common menu background: white emulation area, logo, a credit line and a hint, then a black
     * bar at y 216..245 where the tabs or the exit prompt are written.
     */
    private void drawSplash(Graphics g) {
        Font f = g.getFont();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 30, 240, 216);
        g.drawImage(logoImage, (240 - logoImage.getWidth()) / 2, 50, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x7F7F7F);
        g.drawString("by gbcoder", 240 - f.stringWidth("by gbcoder") - 20, 100, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x999999);
        g.drawString("请用方向和确定键操作", (240 - f.stringWidth("请用方向和确定键操作")) / 2, 140, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x000000);
        g.fillRect(0, 216, 240, 30);
    }

    /**
     * Writes the four tab titles (save, load, keypad, about) in the bottom bar; the title matching
     * bits 4..7 of menuState is white and the rest grey.
     */
    private void drawTabs(Graphics g) {
        int whichMenu = (menuState & 0xf0) >>> 4;
        if (whichMenu == 1) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0x7F7F7F);
        }
        g.drawString("存档", 5, 218, Graphics.TOP | Graphics.LEFT);

        if (whichMenu == 2) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0x7F7F7F);
        }
        g.drawString("读档", 50, 218, Graphics.TOP | Graphics.LEFT);

        if (whichMenu == 3) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0x7F7F7F);
        }
        g.drawString("键盘", 95, 218, Graphics.TOP | Graphics.LEFT);

        if (whichMenu == 4) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0x7F7F7F);
        }
        g.drawString("关于", 140, 218, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Writes "yes" on the left, the quit prompt centred and "no" on the right; menuState 0
     * highlights yes and 1 highlights no.
     */
    private void drawExitConfirm(Graphics g) {
        Font f = g.getFont();
        if (menuState == 0) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0x7F7F7F);
        }
        g.drawString("是", 10, 218, Graphics.TOP | Graphics.LEFT);

        g.setColor(0x7F7F7F);
        g.drawString("退出游戏？", (240 - f.stringWidth("退出游戏？")) / 2, 218, Graphics.TOP | Graphics.LEFT);

        if (menuState == 1) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0x7F7F7F);
        }
        g.drawString("否", 240 - f.stringWidth("否") - 10, 218, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Clears the area above the bottom bar and writes fixed lines of program information.
     */
    private void drawAbout(Graphics g) {
    	g.setColor(0xFFFFFF);
    	g.fillRect(0, 30, 240, 186);
    	g.setColor(0x000000);
    	g.drawString("MGB",  5, 35, Graphics.TOP | Graphics.LEFT);
    	g.drawString("版本：1.0.0.1", 5, 60, Graphics.TOP | Graphics.LEFT);
    	g.drawString("作者：李明", 5, 85, Graphics.TOP | Graphics.LEFT);
        g.drawString("星光工作室荣誉出品", 5, 115, Graphics.TOP | Graphics.LEFT);
        g.drawString("MGB 让你在JAVA手机上", 5, 145, Graphics.TOP | Graphics.LEFT);
        g.drawString("享受专业级的GB游戏！", 5, 170, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a 3 × 4 grid of 30 × 20 cells from (75, 78), with digits 1–9 and * and # at the ends
     * of the bottom row, plus lines and labels tying keys to up, down, left, right, select, start,
     * B and A.
     */
    private void drawKeypad(Graphics g) {
        final int x = 75;
        final int y = 58;
    	g.setColor(0xFFFFFF);
    	g.fillRect(0, 30, 240, 186);
    	g.setColor(0x7F7F7F);

        // Cell i sits at column i % 3 and row i / 3; digit i is drawn in cell i - 1.
        for(int i = 0; i < 12; i++) {
            g.drawRect(x + (i % 3) * 30, y + 20 + (i / 3) * 20, 30, 20);
        }

        g.setColor(0x000000);
        for(int i = 1; i < 10; i++) {
            g.drawString("" + i, x + 10 + ((i - 1) % 3) * 30, y + 20 + ((i - 1) / 3) * 20, Graphics.TOP | Graphics.LEFT);
        }

        g.drawString("*", x + 10, y + 80, Graphics.TOP | Graphics.LEFT);
        g.drawString("#", x + 70, y + 80, Graphics.TOP | Graphics.LEFT);

    	g.drawLine(x + 45, y + 20 + 3, x + 45, y + 20 - 6);
    	g.drawString("上", x + 35, y - 5, Graphics.TOP | Graphics.LEFT);
        g.drawLine(x + 45, y + 80 - 3, x + 45, y + 80 + 26);
    	g.drawString("下", x + 35, y + 104, Graphics.TOP | Graphics.LEFT);
        g.drawLine(x + 45 - 42, y + 60 - 10, x + 45 - 42 - 9, y + 60 - 10);
    	g.drawString("左", x - 35, y + 60 - 25, Graphics.TOP | Graphics.LEFT);
        g.drawLine(x + 45, y + 60 - 20, x + 45, y + 60 - 17);
        g.drawLine(x + 45 + 30, y + 60 - 20, x + 45 + 30, y + 60 - 17);
        g.drawLine(x + 45, y + 60 - 20, x + 45 + 51, y + 60 - 20);
    	g.drawString("右", x + 45 + 53, y + 60 - 27, Graphics.TOP | Graphics.LEFT);
        g.drawLine(x + 45 - 42, y + 70, x + 45 - 42 - 9, y + 70);
    	g.drawString("选择", x - 55, y + 70 - 15, Graphics.TOP | Graphics.LEFT);
        g.drawLine(x + 45 - 42, y + 70 + 20, x + 45 - 42 - 9, y + 70 + 20);
    	g.drawString("开始", x - 55, y + 70 + 10, Graphics.TOP | Graphics.LEFT);
        g.drawLine(x + 45 + 42, y + 70, x + 45 + 42 + 9, y + 70);
    	g.drawString("B", x + 98, y + 70 - 10, Graphics.TOP | Graphics.LEFT);
        g.drawLine(x + 45 + 42, y + 70 + 20, x + 45 + 42 + 9, y + 70 + 20);
    	g.drawString("A", x + 98, y + 70 + 10, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws three slot rows 30 pixels apart, with the row numbered which in white on a black bar.
     * A label that is still "" is loaded from storage first. A slot that stays "" afterwards shows
     * as "record n (none)".
     */
    private void drawSaveSlots(Graphics g, int which) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 30, 240, 186);
        g.setColor(0x000000);
        g.fillRect(5, 35 + which * 30, 230, 20);
        for (int i = 0; i < 3; i++) {
            if (i == which) {
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0x999999);
            }

            // Reads only the slot's play time, leaving the emulator state alone.
            if(saveSlots[i] == "") {
                saveSlots[i] = loadState(i, true);
            }

            if(saveSlots[i] == "") {
                g.drawString("纪 录 " + (i + 1) + " (无)", 10, 34 + i * 30, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(saveSlots[i], 10, 34 + i * 30, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
