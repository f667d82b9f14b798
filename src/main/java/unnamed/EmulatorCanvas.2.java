package unnamed;

import com.alcatelonetouchx.JavaMagicGameCanvas;
import host.GameHost;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class EmulatorCanvas extends JavaMagicGameCanvas implements Runnable {

    private Image screenImage;
    private static byte[] memory;
    private static byte[] romData;
    private static byte[] stateBuffer;
    private static boolean gameActive;
    private GameHost midlet;
    private static int pageCount;
    private static int[][] colorMap;
    private static int[] grayLevels;
    private static int[] frameBuffer;
    private static int lastLeftColumn;
    private static int lastRightColumn;
    private static boolean[] dirtyBlocks;
    private static boolean threadRunning;
    private static boolean playing;
    private static boolean saveReady;
    private static boolean loadReady;
    private static int extraKeyFlags;
    private static int dpadFlags;

	@Override
	public void run() {
		Graphics g = this.getGraphics();
		initGame();
		int gfx = Integer.valueOf(((MIDlet) midlet).getAppProperty("A"));
		int pci = 256;
		byte[] pc = memory;
		int[] tac_clk = {8, 2, 4, 6};
		byte lastObp1 = 0; byte lastObp0 = 0;
		boolean ram_activated = true;
		int romPages = pageCount;
		extraKeyFlags = 0;
		dpadFlags = 0;
		int div_cycles = 0;
		int tima_cycles = 0;
		int rmbank = 0;
		int offset = 0;
		int cycles = 0;
		int gfxc = 0;
		int ppu_cycle = 21;
		int clk = 1;
		boolean halted = false;
		boolean f_cb = false;
		boolean f_vbl = false;
		boolean f_z = true;
		boolean f_n = false;
		boolean f_cy = false;
		int a = 1;
		int b = 19;
		int c = 0;
		int d = 216;
		int e = 0;
		int h = 77;
		int l = 1;
		int sp = 65534;
		int pc_adv = 256;
		int x, y, w, forb;
		int rgh, keys, expoffs;

		while (playing) {
			while (!gameActive) {
				if (saveReady == false) {
					// Snapshot the CPU state into the save buffer
					stateBuffer[0] = (byte)a;
					stateBuffer[1] = (byte)((f_z?128:0) + (f_n?64:0) + (f_cy?16:0) + (f_cb?8:0) + (halted?4:0) + (f_vbl?2:0));
					stateBuffer[2] = (byte)c; stateBuffer[3] = (byte)b; stateBuffer[4] = (byte)e; stateBuffer[5] = (byte)d;
					stateBuffer[6] = (byte)l; stateBuffer[7] = (byte)h;
					stateBuffer[8] = (byte)(pc_adv & 0xFF); stateBuffer[9] = (byte)(pc_adv >>> 8);
					stateBuffer[10] = (byte)(sp & 0xFF); stateBuffer[11] = (byte)(sp >>> 8);
					stateBuffer[12] = (byte)(cycles & 0xFF); stateBuffer[13] = (byte)clk;
					stateBuffer[14] = (byte)(offset & 0xFF); stateBuffer[15] = (byte)(offset >>> 8);
					stateBuffer[16] = (byte)tima_cycles; stateBuffer[17] = (byte)div_cycles; stateBuffer[18] = (byte)gfxc; stateBuffer[19] = (byte)rmbank;
					saveReady = true;
				}
				if (loadReady == false) {
					a = stateBuffer[0] & 0xFF;
					w = stateBuffer[1];
					f_z = w < 0; f_n = (w & 0x40) > 0; f_cy = (w & 0x10) > 0; f_cb = (w & 8) > 0; halted = (w & 4) > 0; f_vbl = (w & 2) > 0;
					c = stateBuffer[2] & 0xFF; b = stateBuffer[3] & 0xFF; e = stateBuffer[4] & 0xFF; d = stateBuffer[5] & 0xFF;
					l = stateBuffer[6] & 0xFF; h = stateBuffer[7] & 0xFF;
					pc_adv = (stateBuffer[8] & 0xFF) + ((stateBuffer[9] & 0xFF) << 8);
					sp = (stateBuffer[10] & 0xFF) + ((stateBuffer[11] & 0xFF) << 8);
					cycles = stateBuffer[12] & 0xFF; clk = stateBuffer[13] & 0xFF;
					offset = (stateBuffer[14] & 0xFF) + ((stateBuffer[15] & 0xFF) << 8);
					tima_cycles = stateBuffer[16] & 0xFF; div_cycles = stateBuffer[17] & 0xFF; gfxc = stateBuffer[18] & 0xFF; rmbank = stateBuffer[19] & 0xFF;
					if (pc_adv >= 0x4000 && pc_adv < 0x8000) {
						pci = pc_adv+offset; pc = romData;
					} else {
						pc = memory; pci = pc_adv;
					}
					loadReady=true;
				}
			}
			while (this.getKeyStates() != 0) {}
			while (true) {
				pc_adv++;
				switch (pc[pci++] & 0xFF) {
					case 0x00: cycles++; break;
					case 0x01: b = ((int)pc[pci]) & 0xFF; c = ((int)pc[pci + 1]) & 0xFF; pci += 2; pc_adv += 2; cycles += 3; break;
					case 0x02: forb = b + (c << 8); if ((forb >= 0x9800 && forb < 0xFF00) || (forb >= 0xFF70)) memory[forb] = (byte)a; else if ((forb >= 0x8000) && (forb < 0x9800)) { if ((((int)memory[forb]) & 0xFF) != a) { memory[forb] = (byte)a; dirtyBlocks[(forb-0x8000) >>> 4] = true; } } else if (forb >= 0xFF00) { switch(forb) {
					case 0xFF00:rgh=a|0xCF;keys=0;if ((rgh&0x10) == 0) keys|=dpadFlags; if ((rgh&0x20) == 0) keys|=extraKeyFlags; memory[0xFF00]=(byte)(keys^rgh);break;
					case 0xFF02:if ((a & 1) > 0) { memory[0xFF0F] |= 8; memory[0xFF01] = -1; } else memory[0xFF01] = 0; break;
					case 0xFF04:case 0xFF44:memory[forb] = 0; break;
					case 0xFF46:expoffs = a<<8;if (expoffs >= 0x4000 && expoffs < 0x8000) System.arraycopy(romData, expoffs+offset, memory, 0xFE00, 0xA0); else System.arraycopy(memory, expoffs, memory, 0xFE00, 0xA0);break;
					default: memory[forb] = (byte)a;
						} } else if (forb >= 0x2000 && forb < 0x8000) { if (forb < 0x4000) { rmbank = a&0x1F; if (romPages > rmbank) offset = (rmbank <= 1 ? 0 : (rmbank-1)*0x4000); } else if (forb >= 0x6000) { ram_activated = ((a&1) == 0); } else if (ram_activated) { rmbank = (rmbank&0x1F)+((a&3)<<5); if (romPages > rmbank) offset = ((rmbank <= 1) ? 0 : (rmbank-1)*0x4000); } }
						cycles+=2; break;
					case 0x03: if (b < 0xFF) b++; else { b = 0; c = ((c+1)&0xFF); } f_n = false; cycles += 2; break;
					case 0x04: if (c < 0xFF) { c++; f_z = false; } else { c = 0; f_z = true; } f_n = false; cycles++; break;
					case 0x05: c=(c-1)&0xFF; f_z = (c==0); f_n = true; cycles++; break;
					case 0x06: c = ((int)pc[pci++]) & 0xFF; pc_adv++; cycles+=2; break;
					case 0x07: f_z = false; if (a < 128) { f_cy = false; a += a; } else { f_cy = true; a = a + a - 255; } f_n = false; cycles++; break;
					case 0x08:
						forb = (((int)pc[pci]) & 0xFF) + ((((int)pc[pci+1]) & 0xFF) << 8);
						pci += 2; pc_adv += 2;
						memory[forb] = (byte)(sp & 0xFF);
						memory[forb+1] = (byte)(sp >>> 8);
						cycles+=5;
						break;
					case 0x09: h += b; if (h >= 256) { h -= 256; l += c + 1; } else l += c; if (l >= 256) { f_cy = true; l -= 256; } else f_cy = false; f_n = false; cycles+=2; break;
					case 0x0A: forb = b + (c << 8); a = ((forb >= 0x4000 && forb < 0x8000) ? romData[forb+offset] : memory[forb])&0xFF; cycles+=2; break;
					case 0x0B: if (b > 0) b--; else { b = 0xFF; c = ((c-1)&0xFF); } f_n = true; cycles+=2; break;
					case 0x0C: if (b < 0xFF) { b++; f_z = false; } else { b = 0; f_z = true; } f_n = false; cycles++; break;
					case 0x0D: b=(b-1)&0xFF; f_z = (b==0); f_n = true; cycles++; break;
					case 0x0E: b = ((int)pc[pci++]) & 0xFF; pc_adv++; cycles+=2; break;
					case 0x0F: f_z = false; if ((a&1)>0) { f_cy = true; a = (a >>> 1) + 128; } else { f_cy = false; a >>>= 1; } f_n = false; cycles++; break;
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
					case 0x18: x = pc[pci] + 1; pci += x; pc_adv += x; cycles += 3; break;
					case 0x19: h += d; if (h >= 256) { h -= 256; l += e + 1; } else l += e; if (l >= 256) { f_cy = true; l -= 256; } else f_cy = false; f_n = false; cycles+=2; break;
					case 0x1A: forb = d + (e << 8); a = ((forb >= 0x4000 && forb < 0x8000) ? romData[forb+offset] : memory[forb])&0xFF; cycles+=2; break;
					case 0x1B: if (d > 0) d--; else { d = 0xFF; e = ((e-1)&0xFF); } f_n = true; cycles+=2; break;
					case 0x1C: if (d < 0xFF) { d++; f_z = false; } else { d = 0; f_z = true; } f_n = false; cycles++; break;
					case 0x1D: d=(d-1)&0xFF; f_z = (d==0); f_n = true; cycles++; break;
					case 0x1E: d = ((int)pc[pci++]) & 0xFF; pc_adv++; cycles+=2; break;
					case 0x1F: f_z = false; if ((a&1)>0) { a = (a >>> 1) + (f_cy?128:0); f_cy = true; } else { a = (a >>> 1) + (f_cy?128:0); f_cy = false; } f_n = false; cycles++; break;
					case 0x20: if (!f_z) { x = pc[pci] + 1; pci += x; pc_adv += x; cycles += 3; } else { pci++; pc_adv++; cycles += 2; } break;
					case 0x21: h = ((int)pc[pci]) & 0xFF; l = ((int)pc[pci + 1]) & 0xFF; pci += 2; pc_adv += 2; cycles += 3; break;
					case 0x22: forb = h + (l << 8); if ((forb >= 0x9800 && forb < 0xFF00) || (forb >= 0xFF70)) memory[forb] = (byte)a; else if ((forb >= 0x8000) && (forb < 0x9800)) { if ((((int)memory[forb]) & 0xFF) != a) { memory[forb] = (byte)a; dirtyBlocks[(forb-0x8000) >>> 4] = true; } } else if (forb >= 0xFF00) { switch(forb) {
					case 0xFF00:rgh=a|0xCF;keys=0;if ((rgh&0x10) == 0) keys|=dpadFlags; if ((rgh&0x20) == 0) keys|=extraKeyFlags; memory[0xFF00]=(byte)(keys^rgh);break;
					case 0xFF02:if ((a & 1) > 0) { memory[0xFF0F] |= 8; memory[0xFF01] = -1; } else memory[0xFF01] = 0; break;
					case 0xFF04:case 0xFF44:memory[forb] = 0; break;
					case 0xFF46:expoffs = a<<8;if (expoffs >= 0x4000 && expoffs < 0x8000) System.arraycopy(romData, expoffs+offset, memory, 0xFE00, 0xA0); else System.arraycopy(memory, expoffs, memory, 0xFE00, 0xA0);break;
					default: memory[forb] = (byte)a;
						} } else if (forb >= 0x2000 && forb < 0x8000) { if (forb < 0x4000) { rmbank = a&0x1F; if (romPages > rmbank) offset = (rmbank <= 1 ? 0 : (rmbank-1)*0x4000); } else if (forb >= 0x6000) { ram_activated = ((a&1) == 0); } else if (ram_activated) { rmbank = (rmbank&0x1F)+((a&3)<<5); if (romPages > rmbank) offset = ((rmbank <= 1) ? 0 : (rmbank-1)*0x4000); } }
						if (h < 0xFF) h++; else { h = 0; l = ((l+1)&0xFF); } cycles += 2; break;
					case 0x23: if (h < 0xFF) h++; else { h = 0; l = ((l+1)&0xFF); } f_n = false; cycles += 2; break;
					case 0x24: if (l < 0xFF) { l++; f_z = false; } else { l = 0; f_z = true; } f_n = false; cycles++; break;
					case 0x25: l=(l-1)&0xFF; f_z = (l==0); f_n = true; cycles++; break;
					case 0x26: l = ((int)pc[pci++]) & 0xFF; pc_adv++; cycles+=2; break;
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
						if (h > 0) h--; else { h = 0xFF; l = ((l-1)&0xFF); } cycles += 2; break;
					case 0x33: sp++; f_n = false; cycles += 2; break;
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
					case 0x90: a -= c; if (a < 0) { f_cy = true; f_z = false; a += 256; } else { f_cy = false; f_z = (a==0); } f_n = true; cycles++; break;
					case 0x91: a -= b; if (a < 0) { f_cy = true; f_z = false; a += 256; } else { f_cy = false; f_z = (a==0); } f_n = true; cycles++; break;
					case 0x92: a -= e; if (a < 0) { f_cy = true; f_z = false; a += 256; } else { f_cy = false; f_z = (a==0); } f_n = true; cycles++; break;
					case 0x93: a -= d; if (a < 0) { f_cy = true; f_z = false; a += 256; } else { f_cy = false; f_z = (a==0); } f_n = true; cycles++; break;
					case 0x94: a -= l; if (a < 0) { f_cy = true; f_z = false; a += 256; } else { f_cy = false; f_z = (a==0); } f_n = true; cycles++; break;
					case 0x95: a -= h; if (a < 0) { f_cy = true; f_z = false; a += 256; } else { f_cy = false; f_z = (a==0); } f_n = true; cycles++; break;
					case 0x96: forb = h + (l << 8); a -= ((forb >= 0x4000 && forb < 0x8000) ? romData[forb+offset] : memory[forb]) & 0xFF; if (a < 0) { f_cy = true; f_z = false; a += 256; } else { f_cy = false; f_z = (a==0); } f_n = true; cycles += 2; break;
					case 0x97: a = 0; f_cy = false; f_z = true; f_n = true; cycles++; break;
					case 0x98: a -= c + (f_cy?1:0); if (a < 0) { f_cy = true; a += 256; } else { f_cy = false; f_z = (a==0); } f_z = (a==0); f_n = true; cycles++; break;
					case 0x99: a -= b + (f_cy?1:0); if (a < 0) { f_cy = true; a += 256; } else { f_cy = false; f_z = (a==0); } f_z = (a==0); f_n = true; cycles++; break;
					case 0x9A: a -= e + (f_cy?1:0); if (a < 0) { f_cy = true; a += 256; } else { f_cy = false; f_z = (a==0); } f_z = (a==0); f_n = true; cycles++; break;
					case 0x9B: a -= d + (f_cy?1:0); if (a < 0) { f_cy = true; a += 256; } else { f_cy = false; f_z = (a==0); } f_z = (a==0); f_n = true; cycles++; break;
					case 0x9C: a -= l + (f_cy?1:0); if (a < 0) { f_cy = true; a += 256; } else { f_cy = false; f_z = (a==0); } f_z = (a==0); f_n = true; cycles++; break;
					case 0x9D: a -= h + (f_cy?1:0); if (a < 0) { f_cy = true; a += 256; } else { f_cy = false; f_z = (a==0); } f_z = (a==0); f_n = true; cycles++; break;
					case 0x9E: forb = h + (l << 8); a -= (((forb >= 0x4000 && forb < 0x8000) ? romData[forb+offset] : memory[forb]) & 0xFF) + (f_cy?1:0); if (a < 0) { f_cy = true; a += 256; } else { f_cy = false; f_z = (a==0); } f_z = (a==0); f_n = true; cycles += 2; break;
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
					case 0xB8: f_z = a == c; f_cy = a < c; f_n = true; cycles++; break;
					case 0xB9: f_z = a == b; f_cy = a < b; f_n = true; cycles++; break;
					case 0xBA: f_z = a == e; f_cy = a < e; f_n = true; cycles++; break;
					case 0xBB: f_z = a == d; f_cy = a < d; f_n = true; cycles++; break;
					case 0xBC: f_z = a == l; f_cy = a < l; f_n = true; cycles++; break;
					case 0xBD: f_z = a == h; f_cy = a < h; f_n = true; cycles++; break;
					case 0xBE: forb = h + (l << 8); x = ((forb >= 0x4000 && forb < 0x8000) ? romData[forb+offset] : memory[forb]) & 0xFF; f_z = a == x; f_cy = a < x; f_n = true; cycles += 2; break;
					case 0xBF: f_z = true; f_cy = false; f_n = true; cycles++; break;
					case 0xC0: if (f_z == false) { pc_adv = memory[sp++] & 0xFF; pc_adv += (memory[sp++] & 0xFF) << 8; if (pc_adv >= 0x4000 && pc_adv < 0x8000) { pc = romData; pci = pc_adv+offset; } else { pc = memory; pci = pc_adv; } cycles += 5; } else cycles += 2; break;
					case 0xC1: b = (((int)((sp >= 0x4000 && sp < 0x8000) ? romData[sp+offset] : memory[sp])) & 0xFF); sp++; c = (((int)((sp >= 0x4000 && sp < 0x8000) ? romData[sp+offset] : memory[sp])) & 0xFF); sp++; cycles += 3; break;
					case 0xC2: if (f_z == false) { x = ((int)pc[pci]) & 0xFF; y = ((int)pc[pci+1]) & 0xFF; x += y<<8; pc_adv = x; if (pc_adv >= 0x4000 && pc_adv < 0x8000) { pc = romData; pci = pc_adv+offset; } else { pc = memory; pci = pc_adv; } cycles += 4; } else { pci += 2; pc_adv += 2; cycles += 3; } break;
					case 0xC3: x = ((int)pc[pci]) & 0xFF; y = ((int)pc[pci+1]) & 0xFF; x += y<<8; pc_adv = x; if (pc_adv >= 0x4000 && pc_adv < 0x8000) { pc = romData; pci = pc_adv+offset; } else { pc = memory; pci = pc_adv; } cycles += 4; break;
					case 0xC4: pc_adv += 2; if (f_z == false) { sp -= 2; sp &= 0xFFFF; memory[sp] = (byte)(pc_adv&0xFF); memory[sp+1] = (byte)(pc_adv >>> 8); x = ((int)pc[pci]) & 0xFF; y = ((int)pc[pci+1]) & 0xFF; x += y<<8; pc_adv = x; if (pc_adv >= 0x4000 && pc_adv < 0x8000) { pc = romData; pci = pc_adv+offset; } else { pc = memory; pci = pc_adv; } cycles += 6; } else { cycles += 3; pci += 2; } break;
					case 0xC5: sp -= 2; sp &= 0xFFFF; memory[sp]=(byte)b; memory[sp+1]=(byte)c; cycles+=4; break;
					case 0xC6: x = ((int)pc[pci++]) & 0xFF; a += x; pc_adv++; if (a >= 256) { f_cy = true; a -= 256; } else f_cy = false; f_z = (a==0); f_n = false; cycles += 2; break;
					case 0xC7: sp--; memory[sp--] = (byte)(pc_adv >>> 8); memory[sp] = (byte)(pc_adv & 0xFF); pc_adv = pci = 0x00; pc = memory; cycles += 4; break;
					case 0xC8: if (f_z) { pc_adv = memory[sp++] & 0xFF; pc_adv += (memory[sp++] & 0xFF) << 8; if (pc_adv >= 0x4000 && pc_adv < 0x8000) { pc = romData; pci = pc_adv+offset; } else { pc = memory; pci = pc_adv; } cycles += 5; } else cycles += 2; break;
					case 0xC9: pc_adv = memory[sp++] & 0xFF; pc_adv += (memory[sp++] & 0xFF) << 8; if (pc_adv >= 0x4000 && pc_adv < 0x8000) { pc = romData; pci = pc_adv+offset; } else { pc = memory; pci = pc_adv; } cycles += 4; break;
					case 0xCA: if (f_z) { x = ((int)pc[pci]) & 0xFF; y = ((int)pc[pci+1]) & 0xFF; x += y<<8; pc_adv = x; if (pc_adv >= 0x4000 && pc_adv < 0x8000) { pc = romData; pci = pc_adv+offset; } else { pc = memory; pci = pc_adv; } cycles += 4; } else { pci += 2; pc_adv += 2; cycles += 3; } break;
					case 0xCB: cycles += 3; pc_adv++;
						x = pc[pci++];
						if (x < 0) {
							if (x < -64) { // RES; the shift count wraps around to the bit index
								y = 255 - (1 << ((x >>> 3) - 16));
								switch (x & 7) {
									case 0: c &= y; break;
									case 1: b &= y; break;
									case 2: e &= y; break;
									case 3: d &= y; break;
									case 4: l &= y; break;
									case 5: h &= y; break;
									case 6: memory[h + (l << 8)] &= y; cycles += 2; break;
									case 7: a &= y; break;
								}
								break;
							}
							y = 1 << ((x >>> 3) & 7); // SET
							switch (x & 7) {
								case 0: c |= y; break;
								case 1: b |= y; break;
								case 2: e |= y; break;
								case 3: d |= y; break;
								case 4: l |= y; break;
								case 5: h |= y; break;
								case 6: memory[h + (l << 8)] |= y; cycles += 2; break;
								case 7: a |= y; break;
							}
							break;
						}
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
						y = 1 << ((x >>> 3) - 8); // BIT
						switch (x & 7) {
							case 0: f_z = (c & y) == 0; break;
							case 1: f_z = (b & y) == 0; break;
							case 2: f_z = (e & y) == 0; break;
							case 3: f_z = (d & y) == 0; break;
							case 4: f_z = (l & y) == 0; break;
							case 5: f_z = (h & y) == 0; break;
							case 6: forb = h + (l << 8); f_z = (((forb >= 0x4000 && forb < 0x8000) ? romData[forb+offset] : memory[forb]) & y) == 0; cycles++; break;
							case 7: f_z = (a & y) == 0; break;
						}
						break;
					case 0xCC: pc_adv += 2; if (f_z) { sp -= 2; sp &= 0xFFFF; memory[sp] = (byte)(pc_adv&0xFF); memory[sp+1] = (byte)(pc_adv >>> 8); x = ((int)pc[pci]) & 0xFF; y = ((int)pc[pci+1]) & 0xFF; x += y << 8; pc_adv = x; if (pc_adv >= 0x4000 && pc_adv < 0x8000) { pc = romData; pci = pc_adv+offset; } else { pc = memory; pci = pc_adv; } cycles += 6; } else { cycles+=3; pci += 2; } break;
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
					case 0xD9: pc_adv = memory[sp++] & 0xFF; pc_adv += (memory[sp++] & 0xFF) << 8; if (pc_adv >= 0x4000 && pc_adv < 0x8000) { pc = romData; pci = pc_adv+offset; } else { pc = memory; pci = pc_adv; } f_cb = true; cycles += 4; break;
					case 0xDA: if (f_cy) { x = ((int)pc[pci]) & 0xFF; y = ((int)pc[pci+1]) & 0xFF; x += y<<8; pc_adv = x; if (pc_adv >= 0x4000 && pc_adv < 0x8000) { pc = romData; pci = pc_adv+offset; } else { pc = memory; pci = pc_adv; } cycles += 4; } else { pci += 2; pc_adv += 2; cycles += 3; } break;
					case 0xDC: pc_adv += 2; if (f_cy) { sp -= 2; sp &= 0xFFFF; memory[sp] = (byte)(pc_adv&0xFF); memory[sp+1] = (byte)(pc_adv >>> 8); x = ((int)pc[pci]) & 0xFF; y = ((int)pc[pci+1]) & 0xFF; x += y<<8; pc_adv = x; if (pc_adv >= 0x4000 && pc_adv < 0x8000) { pc = romData; pci = pc_adv+offset; } else { pc = memory; pci = pc_adv; } cycles += 6; } else { cycles+=3; pci += 2; } break;
					case 0xDE: x = ((int)pc[pci++])&0xFF; pc_adv++; x += (f_cy?1:0); a -= x; if (a < 0) { f_cy = true; a += 256;  } else f_cy = false; f_z = a==0; f_n = true; cycles+=2; break;
					case 0xDF: sp--; memory[sp--] = (byte)(pc_adv >>> 8); memory[sp] = (byte)(pc_adv & 0xFF); pc_adv = pci = 0x18; pc = memory; cycles += 4; break;
					case 0xE0: x = (((int)pc[pci++]) & 0xFF) + 0xFF00; pc_adv++; if (x < 0xFF70) { switch(x) { case 0xFF00: rgh=a|0xCF;keys=0; if ((rgh&0x10) == 0) keys|=dpadFlags; if ((rgh&0x20) == 0) keys|=extraKeyFlags; memory[0xFF00]=(byte)(keys^rgh);break;case 0xFF02:if ((a & 1) > 0) { memory[0xFF0F] |= 8; memory[0xFF01] = -1; } else memory[0xFF01] = 0; break;case 0xFF04:case 0xFF44:memory[x] = 0; break;case 0xFF46:y = a<<8;if (y >= 0x4000 && y < 0x8000) System.arraycopy(romData, y+offset, memory, 0xFE00, 0xA0); else System.arraycopy(memory, y, memory, 0xFE00, 0xA0);break; default: memory[x] = (byte)a;}} else { memory[x] = (byte)a; } cycles+=3; break;
					case 0xE1: h = ((sp >= 0x4000 && sp < 0x8000) ? romData[sp+offset] : memory[sp]) & 0xFF; sp++; l = ((sp >= 0x4000 && sp < 0x8000) ? romData[sp+offset] : memory[sp]) & 0xFF; sp++; cycles += 3; break;
					case 0xE2: x = b + 0xFF00; if (x < 0xFF70) { switch(x) { case 0xFF00: rgh=a|0xCF;keys=0; if ((rgh&0x10) == 0) keys|=dpadFlags; if ((rgh&0x20) == 0) keys|=extraKeyFlags; memory[0xFF00]=(byte)(keys^rgh);break;case 0xFF02:if ((a & 1) > 0) { memory[0xFF0F] |= 8; memory[0xFF01] = -1; } else memory[0xFF01] = 0; break;case 0xFF04:case 0xFF44:memory[x] = 0; break;case 0xFF46:y = a<<8;if (y >= 0x4000 && y < 0x8000) System.arraycopy(romData, y+offset, memory, 0xFE00, 0xA0); else System.arraycopy(memory, y, memory, 0xFE00, 0xA0);break; default: memory[x] = (byte)a;}} else { memory[x] = (byte)a; } cycles+=3; break;
					case 0xE5: sp -= 2; sp &= 0xFFFF; memory[sp]=(byte)h; memory[sp+1]=(byte)l; cycles+=4; break;
					case 0xE6: a &= (((int)pc[pci++]) & 0xFF); pc_adv++; f_z = a==0; f_cy = false; f_n = false; cycles += 2; break;
					case 0xE7: sp--; memory[sp--] = (byte)(pc_adv >>> 8); memory[sp] = (byte)(pc_adv & 0xFF); pc_adv = pci = 0x20; pc = memory; cycles += 4; break;
					case 0xE8: sp += pc[pci++]; pc_adv++; if (sp > 65536) { sp -= 65536; f_cy = true; } else if (sp < 0) { sp += 65536; f_cy = true; } else f_cy = false; f_z = false; f_n = false; cycles+=4; break;
					case 0xE9: pc_adv = h + (l << 8); if (pc_adv >= 0x4000 && pc_adv < 0x8000) { pc = romData; pci = pc_adv+offset; } else { pc = memory; pci = pc_adv; } cycles++; break;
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
					case 0xF0: a = memory[0xFF00 + (((int)pc[pci++]) & 0xFF)] & 0xFF; pc_adv++; cycles+=3; break;
					case 0xF1: w = memory[sp++]; f_z = w < 0; f_n = (w & 0x40) > 0; f_cy = (w & 0x10) > 0; a = (((int)(memory[sp++]) & 0xFF)); cycles+=3; break;
					case 0xF2: a = memory[0xFF00 + b] & 0xFF; cycles+=2; break;
					case 0xF3: f_cb = false; cycles++; break;
					case 0xF5: sp -= 2; sp &= 0xFFFF; memory[sp] = (byte)((f_z?128:0) + (f_n?64:0) + (f_cy?16:0)); memory[sp+1] = (byte)a; cycles+=4; break;
					case 0xF6: a |= (((int)pc[pci++]) & 0xFF); pc_adv++; f_z = a==0; f_cy = false; f_n = false; cycles += 2; break;
					case 0xF7: sp--; memory[sp--] = (byte)(pc_adv >>> 8); memory[sp] = (byte)(pc_adv & 0xFF); pc_adv = pci = 0x30; pc = memory; cycles += 4; break;
					case 0xF8: x = sp + pc[pci++]; pc_adv++; if (x > 65536) { x -= 65536; f_cy = true; } else if (x < 0) { x += 65536; f_cy = true; } else f_cy = false; f_z = false; h = (x & 0xFF); l = (x >>> 8); f_n = false; cycles+=3; break;
					case 0xF9: sp = h + (l << 8); cycles+=2; break;
					case 0xFA: x = ((int)pc[pci++]) & 0xFF; x += (((int)pc[pci++]) & 0xFF) << 8; pc_adv+=2; a = (((x < 0x4000 || x >= 0x8000) ? memory[x] : (romData[x+offset])) & 0xFF); cycles+=4; break;
					case 0xFB: f_cb = true; cycles++; break;
					case 0xFC: case 0xFD: break; // Opcode 0xFC and 0xFD do not exist
					case 0xFE: x = ((int)pc[pci++]) & 0xFF; pc_adv++; f_z = a==x; f_cy = a<x; f_n = true; cycles += 2; break;
					case 0xFF: sp--; memory[sp--] = (byte)(pc_adv >>> 8); memory[sp] = (byte)(pc_adv & 0xFF); pc_adv = pci = 0x38; pc = memory; cycles += 4; break;
				}

				if (cycles >= ppu_cycle) {
					if (ppu_cycle == 21) {
						if (!f_vbl) { memory[0xFF41] |= 3; ppu_cycle = 64; } else { ppu_cycle = 114; }

						if (f_cb) {
							int irks = memory[0xFF0F] & memory[0xFFFF];
							if (irks > 0) {
								f_cb = false; if (halted) { pc_adv++; pci++; halted = false; }
								sp -= 2; sp &= 0xFFFF; memory[sp]=(byte)( pc_adv&0xFF); memory[sp +1] = (byte)(pc_adv >>> 8);
								pc = memory;
								if ((irks&1)>0) { pc_adv = pci = 0x40; memory[0xFF0F]--; }
								else if ((irks&2)>0) { pc_adv = pci = 0x48; memory[0xFF0F]-=2; }
								else if ((irks&4)>0) { pc_adv = pci = 0x50; memory[0xFF0F]-=4; }
								else if ((irks&8)>0) { pc_adv = pci = 0x58; memory[0xFF0F]-=8; }
								else if ((irks&16)>0) { pc_adv = pci = 0x60; memory[0xFF0F]-=16; }
							}

						}
					} else if (ppu_cycle == 64) {
						memory[0xFF41] &= 0x78;
						if ((memory[0xFF41]&8)>0) memory[0xFF0F] |= 2;

						ppu_cycle = 114;

					} else {
						if (++gfxc == 144) {
							try { Thread.sleep(1); } catch (InterruptedException ex) {}
							if (memory[0xFF40]<0) {
								if ((memory[0xFF41]&16)>0) memory[0xFF0F] |= 2;
								memory[0xFF41] |= 1; memory[0xFF0F] |= 1;
							}
							f_vbl = true;
							if (!gameActive) break;
						} else if (gfxc == 154) {
							f_vbl = false; gfxc = 0;
							if (++clk >= gfx) {
								g.drawRGB(frameBuffer, 0, 240, 0, 30, 240, 216, false);
								this.flushGraphics(0, 30, 240, 216);
								clk = 0;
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
									lastLeftColumn = lastRightColumn = -1;
								}
							}
						} if (!f_vbl) {
							if ((memory[0xFF41] & 32) > 0) memory[0xFF0F] |= 2;
							memory[0xFF41] |= 2;
							if (clk == 0) {
								renderRow(gfxc);
							}
						}
						if ((memory[0xFF45]&255) == gfxc) { memory[0xFF41] |= 4; if ((memory[0xFF41] & 64) > 0) memory[0xFF0F] |= 2; }
						memory[0xFF44] = (byte)gfxc;
						if (!halted) {
							x = memory[0xFF07];
							if ((x & 4) > 0) {
								y = (x & 3); // clock select
								int counter = (int)((tima_cycles + cycles));
								int step = (int)tac_clk[y];
								x = (((memory[0xFF05]) & 0xFF) + (counter >>> step));
								tima_cycles = counter & ((1 << step) - 1);
								if (x > 255) {
									memory[0xFF05] = (byte)(memory[0xFF06] + x - 256);
									memory[0xFF0F] |= 4;
								} else memory[0xFF05] = (byte)x;
							}
							int counter = (div_cycles + cycles);
							memory[0xFF04] += (counter >>> 6);
							div_cycles = counter & 0x3F;
						}
						cycles = 6;
						ppu_cycle = 21;
					}
				}
			}
		}

		threadRunning = false;
	}

}
