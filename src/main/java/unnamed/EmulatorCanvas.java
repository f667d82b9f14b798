package unnamed;

import com.alcatelonetouchx.JavaMagicGameCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import app.GameHost;

public class EmulatorCanvas extends JavaMagicGameCanvas implements Runnable {
	private GameHost midlet;
	private static byte[] memory; // 65536 bytes of address space
	private static byte dataBuffer[];
	
	private static boolean gameActive;

    private static byte[] romData;
	private static int pageCount;			// number of 16 KB pages
	private int menuState;
	private static String saveKeyPrefix;
	private String[] saveSlots;
	private static boolean saveReady;
	
	private static boolean loadReady;
	private long lastTimeMillis;
	private long elapsedMillis;
	private long baseSeconds;
	
	private Image logoImage;
	
    private Image leftImage;
    private Image backgroundImage;
    private static int palette[];
	private static boolean initialized;
	private static int[] colorTable;
    private static int lastRightColumn;
	private static int lastLeftColumn;

	
	private static int frameCounter;
	private static int frameBuffer[];
    private static int rightStrip[];
	private static boolean dirtyBlocks[];
    private static byte[] keyBuffer;
	private static boolean playing;
	private static boolean releaseEnabled;
	
	private static int extraKeyFlags;
	private static int dpadFlags;
    private static int[] grayLevels;
	private static int colorMap[][];
   private static int[] tileCache;



	public EmulatorCanvas(GameHost midlet1){
		super(false);
		midlet = midlet1;
        setFullScreenMode(true);

		loadReady = true;
        saveReady = true;
		initialized = false;
		dataBuffer = new byte[32];
	}

	public void release(){
		memory = null;
		romData = null;
		dataBuffer = null;
		releaseBuffers();
	}

	public void resume(){
		gameActive = true;
	}

	public void pause(){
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
		memory[65280] = 63;

        memory[65344] = -111;
        memory[65351] = -4;
        memory[65353] = -1;
        memory[65352] = -1;
	}

	private int readLittleEndianInt(java.io.DataInputStream dataInputStream1) {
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
		java.io.DataInputStream dataInputStream = new DataInputStream(super.getClass().getResourceAsStream("/b"));
		int loadCounter = 0;
        
		byte[] header = new byte[19];
		try {
			dataInputStream.read(header,0,19);
			int mode = dataInputStream.readUnsignedByte() + dataInputStream.readUnsignedByte() * 256;
            int segments = readLittleEndianInt(dataInputStream);
			int nextOffset = readLittleEndianInt(dataInputStream);
             pageCount = readLittleEndianInt(dataInputStream);
			pageCount = nextOffset;
			romData = new byte[pageCount];
			pageCount /= 16384;
            int[] targetOffsets = new int[segments];
            int[] gapLengths = new int[segments];
			byte[] previousValues = new byte[segments];

			int readPos = 0;
			
			for(int i = 0; i < segments; i++) {
				targetOffsets[i] = readLittleEndianInt(dataInputStream);
				gapLengths[i] = readLittleEndianInt(dataInputStream);
				previousValues[i] = dataInputStream.readByte();
			}
			int byteCounter = 0;
            int writeIndex = readPos;

            for (int s = 0; s < segments; s++) {
                while (writeIndex < targetOffsets[s]) {
                    romData[writeIndex++] = dataInputStream.readByte();
                    if (++byteCounter >= 16384) {
                        byteCounter = 0;
                        drawLoadingProgress(loadCounter++);
                    }
                }
                int limit = writeIndex + gapLengths[s];
                while (writeIndex < limit) {
                    romData[writeIndex++] = previousValues[s];
                    if (++byteCounter >= 16384) {
                        byteCounter = 0;
                        drawLoadingProgress(loadCounter++);
                    }
                }
            }

            while (writeIndex < nextOffset) {
                romData[writeIndex++] = dataInputStream.readByte();
                if (++byteCounter >= 16384) {
                    byteCounter = 0;
                    drawLoadingProgress(loadCounter++);
                }
            }
            targetOffsets = null;
            gapLengths = null;
            previousValues = null;
            header = null;
		} catch (IOException ioexception) {
		}
		memory = new byte[65536];
        System.arraycopy(romData, 0, memory, 0, 32768);
		int pages = pageCount;
	}

	private String saveAndFormatTime(int saveIndex)
	{
        byte[] timeBytes = new byte[3];
		long totalSeconds = baseSeconds + elapsedMillis / 1000L;
        timeBytes[0] = (byte) (totalSeconds % 60);
        timeBytes[1] = (byte) ((totalSeconds / 60) % 60);
        timeBytes[2] = (byte) (totalSeconds / 3600);
		SaveStore.writeRecord(new StringBuffer(String.valueOf(saveKeyPrefix)).append(saveIndex).toString(), 1, timeBytes, 0, 3);

        saveReady = false;
		while(!saveReady) ;
		SaveStore.writeRecord(new StringBuffer(String.valueOf(saveKeyPrefix)).append(saveIndex).toString(), 2, memory, 32768, 32768);
		SaveStore.writeRecord(new StringBuffer(String.valueOf(saveKeyPrefix)).append(saveIndex).toString(), 3, dataBuffer, 0, 32);
		return new StringBuffer().append(timeBytes[2] & 0xFF).append(" : ").append(timeBytes[1]).append(" : ").append(timeBytes[0]).toString();
	}

	private String loadState(int saveIndex, boolean mode)
	{
		byte[] timeBytes = new byte[3];
		if(!SaveStore.readRecord(new StringBuffer(String.valueOf(saveKeyPrefix)).append(saveIndex).toString(), 1, timeBytes, 0))
			return "";
		if(mode)
			return new StringBuffer().append( timeBytes[2] & 0xFF).append(" : ").append(timeBytes[1]).append(" : ").append(timeBytes[0]).toString();
		loadReady = false;
		SaveStore.readRecord(new StringBuffer(String.valueOf(saveKeyPrefix)).append(saveIndex).toString(), 3, dataBuffer, 0);
		while(!loadReady) ;
        SaveStore.readRecord(new StringBuffer(String.valueOf(saveKeyPrefix)).append(saveIndex).toString(), 2, memory, 32768);
        for (int i = 0; i < 384; i++) {
            dirtyBlocks[i] = true;
        }
        baseSeconds = (timeBytes[2] & 0xFF) * 3600 + timeBytes[1] * 60 + timeBytes[0];
		lastTimeMillis = System.currentTimeMillis();
		return null;
	}

	private void initGame() {
        drawMenuBackground();
		loadRom();
		allocateBuffers();
		initHardwareRegisters();
        drawSplash();
		  
		playing = true;
		initialized = true;
		releaseEnabled = true;
		gameActive = true;
		lastTimeMillis = System.currentTimeMillis();
		saveSlots = new String[3];
	}

   

}
