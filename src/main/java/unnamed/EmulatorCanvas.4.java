package unnamed;

import app.GameHost;
import com.alcatelonetouchx.JavaMagicGameCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class EmulatorCanvas extends JavaMagicGameCanvas implements Runnable {
	
	private Image logoImage, backgroundImage;

    /**  0000000000000000 --  tab选择 --  项目选择  */
	private int menuState;

    /**  存档描述  */
	private String[] saveSlots;

    /**  GB所需要内存  */
    private static byte[] memory;

    /**  模拟器是否正在运行  */
    private static boolean gameActive;

    /**  所属的MIDlet  */
    private GameHost midlet;

    private long lastTimeMillis;

    private long elapsedMillis;

    private static boolean releaseEnabled;

    private static boolean initialized;

    /**  ABST键盘标记  */
    private static int extraKeyFlags;

    /**  方向键标记  */
    private static int dpadFlags;

    public void keyPressee(int keyCode) {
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
                    elapsedMillis = (System.currentTimeMillis() - lastTimeMillis);
                    break;
                // 置位0xFF0F的手柄中断请求位
                case -1:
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
                case -6:
                    resume();
                    break;
                // 确定
                case -5:
                    if (menuState == 0) {
                        ((MIDlet) midlet).notifyDestroyed();
                    } else if (menuState == 1) {
                        resume();
                    } else {
                        Graphics graphics = getGraphics();
                        int whichMenu = (menuState & 0xf0) >>> 4;

                        if(whichMenu == 1) {
                            int index =  (menuState & 0xf00) >>> 8;
                            if (index == 0) {
                                menuState |= 0x100;
                                drawSaveSlots(graphics, 0);
                            } else {
                                saveSlots[index - 1] = saveAndFormatTime(index - 1);
                                drawSaveSlots(graphics, index - 1);
                            }
                        } else if(whichMenu == 2) {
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
                            drawKeypad(graphics);
                        } else if(whichMenu == 4) {
                            drawAbout(graphics);
                        }
                        flushGraphics();
                    }

                    break;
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

    public void keyReleasee(int keyCode) {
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

    private void drawExitConfirm(Graphics g) {
        Font f = g.getFont();
        if (menuState == 0) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0x7F7F7F);
        }
        g.drawString("是", 10, 218, Graphics.TOP | Graphics.LEFT);

        g.setColor(0x7F7F7F);
        g.drawString("退出游戏？", (240 - f.stringWidth("退出游戏?")) / 2, 218, Graphics.TOP | Graphics.LEFT);

        if (menuState == 1) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0x7F7F7F);
        }
        g.drawString("否", 240 - f.stringWidth("否") - 10, 218, Graphics.TOP | Graphics.LEFT);
    }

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

    private void drawKeypad(Graphics g) {
        final int x = 75;
        final int y = 58;
    	g.setColor(0xFFFFFF);
    	g.fillRect(0, 30, 240, 186);
    	g.setColor(0x7F7F7F);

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
    	g.drawString("A", x + 98, y + 70 - 10, Graphics.TOP | Graphics.LEFT);
        g.drawLine(x + 45 + 42, y + 70 + 20, x + 45 + 42 + 9, y + 70 + 20);
    	g.drawString("B", x + 98, y + 70 + 10, Graphics.TOP | Graphics.LEFT);
    }

    private void drawSaveSlots(Graphics g, int which) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 25, 240, 186);
        g.setColor(0x000000);
        g.fillRect(5, 35 + which * 30, 230, 20);
        for (int i = 0; i < 3; i++) {
            if (i == which) {
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0x999999);
            }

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
