package unnamed;
import com.alcatelonetouchx.JavaMagicGameCanvas;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import x.GameHost;

/**
 * 模拟器画布
 * 负责按扫描线渲染背景、窗口与精灵，并绘制标题界面和加载进度
 */
public class EmulatorCanvas extends JavaMagicGameCanvas implements Runnable
{
    private Image image;                             // Logo图像
    private Image image1;                            // 底部左侧图像
    private Image image2;                            // 底部右侧图像
    private int state;
    private static String saveKeyPrefix;             // 游戏标题(内存308..323)
    
    // 游戏运行时数据
    private static byte[] memory;                    // 模拟内存
    private static byte[] romData;                   // ROM数据
    private static byte[] dataBuffer;
    private static boolean gameActive;               // 游戏是否激活
    private GameHost midlet;                         // 游戏主类引用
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
    private static int[] colorTable;        
    //  Size: 12*168; 窗口图块行条带
    private static int[] rightStrip;            
    //  上次缓存到条带中的背景/窗口图块行
    private static int lastLeftColumn;
    private static int lastRightColumn;
    //  上次使用的背景调色板寄存器值
    private static int frameCounter;
    //  瓦片脏标志
    private static boolean[] dirtyBlocks;                         // Size: 384
    //  瓦片解码时的调色板值
    private static byte[] tileFrameStamp;                       // Size: 384
    
    private static void renderRow(int y)
    {
        // LCD控制寄存器
        int lcdc = memory[0xff40] & 0xff;
        
        // LCD关闭时不绘制
        if (lcdc < 128)
        {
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

            if (pos != lastLeftColumn)
            {
                // 背景图块行变化
                // 计算背景图块索引表的地址
                int nameTableAddr = (lcdc & 0x08) == 0x00 ? 0x9800 : 0x9c00;
                lastLeftColumn = pos;
                
                boolean o = (lcdc & 0x10) == 0x00;
                int endPos = (pos << 5) + 32;
                pos = (pos << 5) + (xScroll >>> 3);
                
                // 将解码后的瓦片行复制到条带缓冲区
                for (int j = 0; j < 21; j++)
                {
                    int index = memory[nameTableAddr + pos++] & 0xff;
                    
                    if (o && index < 128)
                    {
						index += 0x100;
					}
                    
                    decodeTile(index);
                    
                    index *= 96;
                    int store = j * 12;
                    
                    for (int k = 0; k < 8; k++)
                    {
                        System.arraycopy(tileCache, index + k * 12, colorTable, store, 12);
                        store += 240 + 12;
                    }
                    
                    // 到达行末时回绕到行首
                    if (pos == endPos)
                    {
						pos -= 32;
					}
                }
            }
            
            // 目标行按1.5倍纵向缩放
            pos = y + (y + 1 >>> 1);
            // 横向偏移按1.5倍缩放
            xScroll &= 0x07;
            xScroll += xScroll + 1 >>> 1;
            System.arraycopy(colorTable, xScroll + (yScroll & 0x07) * 252, frameBuffer, pos * 240, 240);
            
            if ((y & 0x01) == 0x00)
            {
				System.arraycopy(colorTable, xScroll + (yScroll & 0x07) * 252, frameBuffer, (pos + 1) * 240, 240);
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
                
                if (tileRow != lastRightColumn)
                {
                    // 窗口图块行变化
                    // 计算窗口图块索引表的地址
                    int nameTableAddr = (lcdc & 0x40) == 0x00 ? 0x9800 : 0x9c00;
                    lastRightColumn = tileRow;
                    
                    boolean o = (lcdc & 0x10) == 0;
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
                            System.arraycopy(tileCache, index + k * 12, rightStrip, store, 12);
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
                if (pos < 0)
                {
                    // 横向偏移按1.5倍缩放
                    pos = -pos;
                    pos += pos + 1 >>> 1;
                    System.arraycopy(rightStrip, (yOff & 0x07) * 252 + pos, frameBuffer, line * 240, 240);
                    if ((y & 0x01) == 0x00)
                    {
						System.arraycopy(rightStrip, (yOff & 0x07) * 252 + pos, frameBuffer, (line + 1) * 240, 240);
					}
                }
                else
                {
                    // 横向偏移按1.5倍缩放
                    pos += pos + 1 >>> 1;
                    System.arraycopy(rightStrip, (yOff & 0x07) * 252, frameBuffer, line * 240 + pos, 240 - pos);
                    if ((y & 0x01) == 0x00)
                    {
						System.arraycopy(rightStrip, (yOff & 0x07) * 252, frameBuffer, (line + 1) * 240 + pos, 240 - pos);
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
                int xt = memory[pos] & 0xff;
                
                if (xt >= y && xt < y + 16)
                {
					if ((memory[pos + 1] & 0xff) > 0 && (memory[pos + 1] & 0xff) < 168)
                    {
                        boolean flip = (memory[pos + 3] & 0x40) > 0;
                        int val = memory[pos + 2] & 0xff;
                        
                        if ((lcdc & 0x04) > 0)
                        {
                            // 使用8x16像素瓦片
                            if (flip)
                            {
                                // 垂直翻转
                                drawSprite(val | 0x01, memory[pos + 1] & 0xff, xt, memory[pos + 3]);
                                drawSprite(val & 0xFE, memory[pos + 1] & 0xff, xt + 8, memory[pos + 3]);
                            }
                            else
                            {
                                drawSprite(val | 0x01, memory[pos + 1] & 0xff, xt + 8, memory[pos + 3]);
                                drawSprite(val & 0xFE, memory[pos + 1] & 0xff, xt, memory[pos + 3]);
                            }
                        }
                        else
                        {
                            // 使用8x8像素瓦片
                            drawSprite(val, memory[pos + 1] & 0xff, xt, memory[pos + 3]);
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
        int pos = 0x8000 + iNum * 16;
        int fCol;
        y -= 16;
        x -= 8;
        
        for (int i = 0; i < 8; i++)
        {
            int tmp = y + (Y ? 7 - i : i);
            
            if (tmp == (memory[0xFF44] & 0xFF))
            {
                int b1 = (int) memory[pos];
                int b2 = (int) memory[pos + 1];
                // 目标行按1.5倍纵向缩放
                int row = tmp;
                int pk = (tmp + (tmp + 1 >>> 1)) * 240;
                
                for (int j = 7; j >= 0; j--)
                {
                    tmp = x + (X ? 7 - j : j);
                    
                    if (tmp >= 0 && tmp < 160)
                    {
                        int num = tmp;
                        tmp += tmp + 1 >>> 1;
                        
                        // 优先级位置位时只覆盖背景色0
                        if (!T || frameBuffer[pk + tmp] == palette[0])
                        {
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
                
                return;
            }
            
            pos += 2;
        } // for
    } // drawSprite(int,int,int,int)
    
    /**
     * 解码tile
     * @param index 图块索引
     */
    private static void decodeTile(int index)
    {
        int[] p = palette;
        
        int index2;
        int value2 = 0;
        
        // 缓存调色板颜色数据
        if (frameCounter != memory[0xff47])
        {
            // 调色板数据变化
            value2 = frameCounter = memory[0xff47];
            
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
        if (tileFrameStamp[index] != frameCounter)
        {
            tileFrameStamp[index] = memory[0xff47];
            dirtyBlocks[index] = true;
        } // if
        
        // 如果需要则更新
        if (dirtyBlocks[index])
        {
            // 计算地址
            index2 = 0x8000 + (index << 4);
            int storeIndex = index * 96;
            int k = 0;
            int value1 = 0;
            
            for (int i = 0; i < 64; i++)
            {
                if ((i & 7) == 0x00)
                {
                    // 新的一行
                    value1 = (int) memory[index2++];
                    value2 = (int) memory[index2++];
                }
                
                int colorVal = p[((value1 & 0x80) >>> 7) + ((value2 & 0x80) >>> 6)];
                tileCache[storeIndex + k++] = colorVal;
                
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
        palette = null;
        colorMap = null;
        grayLevels = null;
        tileCache = null;
        frameBuffer = null;
        colorTable = null;
        rightStrip = null;
        dirtyBlocks = null;
        tileFrameStamp = null;
    } // releaseBuffers()
    
    /**
     * 初始化渲染所需的缓冲区
     */
    private void allocateBuffers()
    {
        // 调色板
        palette = new int[4];
        colorMap = new int[2][4];
        grayLevels = new int[4];
        
        for (int i = 0; i < 4; i++)
        {
			grayLevels[i] = (3 - i) * 85 * 65793;
		}
        
        tileCache = new int[96 * 384];
        frameBuffer = new int[240 * 108 * 2];
        colorTable = new int[12 * 168];
        rightStrip = new int[12 * 168];
        dirtyBlocks = new boolean[384];
        tileFrameStamp = new byte[384];
        // 清理tile变量数据
        for (int i = 0; i < 384; i++)
        {
            dirtyBlocks[i] = false;
            tileFrameStamp[i] = 0x00;
        }
    }
    
    /**
     * 绘制游戏标题与界面框架
     */
    private void drawSplash()
    {
        Graphics graphics = getGraphics();
        
        // 从内存中读取游戏标题，遇到0结束
        saveKeyPrefix = "";
        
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
        
        graphics.drawImage(image1, 10, 260, graphics.TOP | graphics.LEFT);
        graphics.drawImage(image2, 185, 260, graphics.TOP | graphics.LEFT);
        graphics.setColor(0x7f7f7f);
        graphics.drawString("www.handheld.example", (240 - graphics.getFont().stringWidth("www.handheld.example")) / 2, 280, Graphics.TOP | Graphics.LEFT);
        // 刷新屏幕缓冲
        flushGraphics();
        graphics.setClip(0, 30, 240, 216);
        flushGraphics();
    }
    
    /*
	 * 描绘游戏主背景
	 */
    private void drawMenuBackground()
    {
        Graphics graphics = getGraphics();
        
        try
        {
            image = Image.createImage("/a");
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
        graphics.drawImage(image, (240 - image.getWidth()) / 2, 50, graphics.TOP | graphics.LEFT);
        
        flushGraphics();
    }
    
    /**
     * 绘制进度条
     * @param offset 进度
     */
    private void drawLoadingProgress(int offset)
    {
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
                graphics.setColor(0x666666 * Math.abs(i - 2));
                graphics.fillRect(27, n + 3 + (i * 2), (offset * 185 / pageCount), 2);
            }
        }
        
        flushGraphics();
    }
}
