import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.location.LocationListener;
import javax.microedition.midlet.MIDlet;

public class GPSShooter extends MIDlet implements CommandListener, ItemCommandListener, LocationListener {

    private int screenId;
    private String message;
    public static int gameMode;
    private Vector items;
    public int pendingState = -1;
    BluetoothPeer connection;
    int flags2 = 0;
    static boolean gameOver = false;
    public byte phase = 0;
    private byte blinkTimer;
    private boolean blinkOn;
    boolean paused2;
    boolean finished3;

    public static Object[] images;
    public static int[][] dataTable;
    public static int progressMax;
    public static int loadedImageCount;
    public static int eventFlags;
    public static long elapsedMillis;
    private int accumulatedTime;
    private int cursorIndex;
    private short backdropY;
    public byte blinkCountdown;
    public int[] colorsA;
    public int[] colorsB;
    public int[] colorsC;
    public static byte[] slotSizesA;
    public static byte[] musicIds;
    public static byte[] slotSizesC;
    public static byte[] bufferA;
    public static byte[] bufferB;
    public static byte[] bufferC;
    public static byte columnA;
    public static byte bitA;
    public static byte columnB;
    public static byte bitB;
    public static byte columnC;
    public static byte bitC;
    private byte activeColumn;
    private byte lastColumn;
    short scrollX2;
    short scrollDelta;
    byte facing;
    byte[] cursorPos;
    byte[] animTimes;
    private short[] bannerCoords;
    short[] positions;
    short tileX;
    short tileY;
    short buttonY;
    short leftArrowX;
    short anchorX;
    short arrowOffset;
    short arrowY;
    short bottomAnim;
    short boundsRight;
    int hitX;
    int hitY;
    private int boardX;
    private int boardY;
    private int animPhase;
    private int boardBottom;
    private int cursorX3;
    private int cursorY2;
    private byte rows;
    private byte cols;
    private byte[][] grid;
    private int cellWidth;
    private int cellHeight;
    private byte cellRow;
    private byte cellCol;
    private byte countB;
    private byte countA;
    public boolean finished2;
    private byte blinkTick;

    public void paintScreen2(Graphics g) {
        if (g == null) return;

        // Only screen 11 paints; within it gameMode picks the view, and other modes draw nothing.
        switch (screenId) {

            case 11:
                switch (gameMode) {
                case 2:
                case 4:
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    drawScreen(g, backdropY);
                    return;
                case 3:
                case 11:
                case 12:
                    Font p_font = Font.getFont(64, 0, 16);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    drawMap(g);
                    drawAll(g);
                    drawParticles(g);
                    drawHud(g);
                    if ((eventFlags & 1<<31) != 0) drawTimer(g);
                    // blinkCountdown cycles 20 down to 1, one step per paint; the overlays below
                    // show only above 10, so ten frames on and ten off.
                    if (--blinkCountdown <= 0) blinkCountdown = 20;
                    if (paused2 && blinkCountdown > 10) {
                        String pause_str = getString(111);
                        int pause_y = (320 - p_font.getHeight()) >> 1;
                        int pause_x = (240 - p_font.stringWidth(pause_str)) >> 1;
                        g.setFont(p_font);
                        g.setColor(0);
                        // Black copy one pixel down and right first, white on top, for a drop
                        // shadow.
                        g.drawString(pause_str, pause_x+1, pause_y+1, 0);
                        g.setColor(0xFFFFFF);
                        g.drawString(pause_str, pause_x, pause_y, 0);
                    }
                   if (finished3 && blinkCountdown > 10) {
                        String pause_str = getString(34);
                        int pause_y = (320 - p_font.getHeight()) >> 1;
                        int pause_x = (240 - p_font.stringWidth(pause_str)) >> 1;
                        g.setFont(p_font);
                        g.setColor(0);
                        g.drawString(pause_str, pause_x+1, pause_y+1, 0);
                        g.setColor(0xFFFFFF);
                        g.drawString(pause_str, pause_x, pause_y, 0);
                    }
                    break;
                case 5:
                case 7:
                            drawGame(g);
                            return;
                case 6:
                            drawGameScreen(g);
                            return;
                case 9:
                    if (finished2) {
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        drawGame(g);
                        return;
                    }
                    g.setColor(0, 0, 255);
                    g.fillRect(0, 0, 240, 320);
                    String gMsg = getString(113);
                    g.setColor(255, 255, 255);
                    Font gydFont = Font.getDefaultFont();
                    // The band is the text, a 4-pixel gap and the 10-pixel-high bar outline, so
                    // text and bar are centred together.
                    int gtotalband = gydFont.getHeight() + 4 + 10;
                    int gbandTop = (320 - gtotalband) / 2;
                    g.drawString(gMsg, (240 - gydFont.stringWidth(gMsg)) / 2, gbandTop, 20);
                    return;
                case 10:
                    g.setColor(0, 0, 255);
                    g.fillRect(0, 0, 240, 320);
                    String pMsg = (pendingState == 23 || pendingState == 24) ? getString(339) : getString(113);
                    g.setColor(255, 255, 255);
                    Font processFont  = Font.getDefaultFont();
                    int totalBand     = processFont.getHeight() + 4 + 10;
                    int bandTop       = (320 - totalBand) / 2;
                    g.drawString(pMsg, (240 - processFont.stringWidth(pMsg)) / 2, bandTop, 20);
                    int pbY = bandTop + processFont.getHeight() + 4;
                    int pbX = 56;
                    int pbW = 127;
                    int pbH = 9;
                    int pbMax = progressMax;
                    int pbSoFar = loadedImageCount;
                    // A zero maximum becomes 1 so the division below cannot fail, and the count is
                    // clamped so the fill never passes the frame.
                    if (pbMax == 0) pbMax = 1;
                    if (pbSoFar > pbMax) pbSoFar = pbMax;
                    g.setColor(0xFFFFFF);
                    g.drawRect(pbX, pbY, pbW, pbH);
                    // The whole percentage is scaled to the 122-pixel interior: 3 of 12 loaded
                    // gives 25%, and 25 * 122 / 100 = 30 pixels.
                    g.fillRect(pbX+3, pbY+3, ((pbSoFar * 100) / pbMax)*(pbW-5)/100, pbH-5);
                    return;
            }
        }
    }

    private void drawTimer(Graphics g) {
    	drawImageFrame(g, 99, 181, 0, 0);
    	int seconds = (int)(elapsedMillis / 1000L);
    	// In the last ten seconds the timer blinks, toggling every 5 calls; otherwise blinkOn
    	// keeps its state.
    	if (seconds <= 10) {
            blinkTimer++;
            if (blinkTimer >= 5) {
                blinkOn = !blinkOn;
                blinkTimer = 0;
            }
            if (!blinkOn) {
                // Do not draw
                return;
            }
        }
        // Clamped to fit the three digits drawn below; e.g. 127 draws frames 1, 2, 7.
        if (seconds >= 1000) {
            seconds = 999;
        }
        int divisor = 100;
        // Index 2 of a dataTable entry is used as a frame width and index 3 as a height.
        int digitWidth = dataTable[56][2];
        int xPos = 187;
        int renderCount = 3;
        // Three digits, hundreds first
        while (--renderCount >= 0) {
            drawImageFrame(g, 56, xPos, 9, seconds / divisor);
            xPos += digitWidth;
            seconds %= divisor;
            divisor /= 10;
        }
    }

    private void initSlots() {
        this.animTimes = new byte[3];

        // Each animTimes entry is the total number of cursor positions in its group, the sum of
        // its slot sizes; drawArrows hides the right arrow once cursorPos reaches that total minus
        // one. Group B takes its sizes from musicIds. Each size array must be at least as long as
        // its colour array.
        for(int index = 0; index < this.colorsA.length; ++index) {
            markImageUsed(this.colorsA[index]);
            this.animTimes[0] += slotSizesA[index];
        }

        for(int index = 0; index < this.colorsB.length; ++index) {
            markImageUsed(this.colorsB[index]);
            this.animTimes[1] += musicIds[index];
        }

        for(int index = 0; index < this.colorsC.length; ++index) {
            markImageUsed(this.colorsC[index]);
            this.animTimes[2] += slotSizesC[index];
        }

        this.cursorPos = new byte[3];

        for(int index = 0; index < 3; ++index) {
            this.cursorPos[index] = 0;
        }

        markImageUsed(66);
        markImageUsed(76);
        markImageUsed(73);
        markImageUsed(74);
        this.columnA = this.columnB = this.columnC = this.bitA = this.bitB = this.bitC = 0;
        this.tileX = 61;
        this.tileY = 28;
        this.buttonY = 42;
        this.leftArrowX = 36;
        this.anchorX = 201;
        this.arrowY = 49;
        this.arrowOffset = 0;
        this.bottomAnim = 0;
        this.boundsRight = 0;
        this.hitX = 0;
        this.hitY = 0;
        // Only the first three columns and bits 0 to 2 are examined; with no bit set the target
        // stays at column 0, bit 0 and the cursor does not move.
        int lastColB = 0;
        int lastColC = 0;
        int lastBitB = 0;
        int lastBitC = 0;

        // Last column that has any bit set
        for(int col = 0; col < 3; ++col) {
            if(bufferB[col] > 0) {
                lastColB = col;
            }

            if(bufferC[col] > 0) {
                lastColC = col;
            }
        }

        // Highest set bit within that column
        for(int bit = 0; bit < 3; ++bit) {
            if((bufferB[lastColB] & 1<<bit) != 0) {
                lastBitB = bit;
            }

            if((bufferC[lastColC] & 1<<bit) != 0) {
                lastBitC = bit;
            }
        }

        // Steps cursor B forward one position at a time until it reaches the last set bit, so
        // cursorPos[1] ends as that position's linear index. The target must lie within musicIds'
        // slot sizes, because moveColumnB returns 0 without moving at the end and this loop would
        // not finish.
        while(this.columnB < lastColB || this.bitB < lastBitB) {
            moveColumnB((byte)1);
        }

        // Same for cursor C, bounded by slotSizesC.
        while(this.columnC < lastColC || this.bitC < lastBitC) {
            moveColumnC((byte)1);
        }

    }
    private void initGame() {
        initSlots();

        this.positions = new short[6];
        // Each group row holds a pair of tile images, 68 then 69; toggleTile swaps the pair.
        for(int i = 0; i < 6; i += 2) {
            this.positions[i] = 68;
            this.positions[i+1] = 69;
        }

        this.activeColumn = 0;
        this.lastColumn = 0;
        this.scrollX2 = this.scrollDelta = this.facing = 0;

        // All three group A columns get bits 0 to 2 set. With flag bit 16, the column named by
        // peerTags[0][0] is cleared; it must be 0 to 2.
        if(this.gameOver) {
            this.bufferA[0] = 7;
            this.bufferA[1] = 7;
            this.bufferA[2] = 7;

            if ((this.flags2 & (1 << 16)) != 0){
                this.bufferA[this.connection.peerTags[0][0]] = 0;

                // activeColumn is already 0, so this steps cursor A off the cleared column 0.
                // initSlots must have run first, since it creates cursorPos.
                if(this.connection.peerTags[0][0] == 0){
                    moveActiveColumn((byte)1);
                }
            }
        }

        markImageUsed(55);
        markImageUsed(72);
        markImageUsed(68);
        markImageUsed(69);
        markImageUsed(77);
        markImageUsed(78);
        markImageUsed(67);
        markImageUsed(70);
        markImageUsed(71);
        markImageUsed(75);
        loadMenuImages();

    }

    /**
     * Only a nonzero argument swaps; facing is cleared afterwards.
     */
    private void toggleTile(byte b) {
        if(b != 0){
            int pos = this.activeColumn * 2;

            // Swap the two tile images of the active row
            if(this.positions[pos] == 68) {
                this.positions[pos] = 69;
                this.positions[pos+1] = 68;
            } else {
                this.positions[pos] = 68;
                this.positions[pos+1] = 69;
            }

            this.facing = 0;
        }
    }

    /**
     * Walks the group A cursor through (column, bit) pairs in order, column c having slotSizesA[c]
     * positions, and keeps cursorPos[0] as the linear index. With sizes {2, 3} the order is (0,0),
     * (0,1), (1,0), (1,1), (1,2), indexes 0 to 4. Returns dir when it moved, and 0 at either end
     * or for any dir other than 1 or -1.
     */
    private byte moveColumnA(byte dir) {
        if(dir == 1) {
            if(this.bitA < slotSizesA[this.columnA] - 1) {
                ++this.bitA;
                ++this.cursorPos[0];
                return dir;
            } else if(this.columnA < this.colorsA.length - 1) {
                ++this.columnA;
                ++this.cursorPos[0];
                this.bitA = (byte)0;
                return dir;
            }
        } else if(dir == -1) {
            if(this.bitA > 0) {
                --this.bitA;
                --this.cursorPos[0];
                return dir;
            }

            if(this.columnA > 0) {
                --this.columnA;
                --this.cursorPos[0];
                // Stepping back into the previous column lands on its last position, e.g. from
                // (1,0) to (0,1).
                this.bitA = (byte)(slotSizesA[this.columnA] - 1);
                return dir;
            }
        }
        return 0;
    }

    /**
     * Same stepping as moveColumnA for group B, sized by musicIds.
     */
    private byte moveColumnB(byte dir) {
    	if(dir == 1) {
            if(this.bitB < musicIds[this.columnB] - 1) {
                ++this.bitB;
                ++this.cursorPos[1];
                return dir;
            } else {
            	if(this.columnB < this.colorsB.length - 1) {
            		++this.columnB;
                    ++this.cursorPos[1];
            		this.bitB = (byte)0;
            		return dir;
            	}
            }
        } else {
        	if(dir == -1) {
        		if(this.bitB > 0) {
        			--this.bitB;
        			--this.cursorPos[1];
        			return dir;
        		}

        		if(this.columnB > 0) {
        			--this.columnB;
        			--this.cursorPos[1];
        			this.bitB = (byte)(musicIds[this.columnB] - 1);
        			return dir;
        		}
        	}
        }
        return 0;
    }

    /**
     * Same stepping for group C, sized by slotSizesC.
     */
    private byte moveColumnC(byte dir) {
    	if(dir == 1) {
            if(this.bitC < slotSizesC[this.columnC] - 1) {
                ++this.bitC;
                ++this.cursorPos[2];
                return dir;
            } else {
            	if(this.columnC < this.colorsC.length - 1) {
            		++this.columnC;
                    ++this.cursorPos[2];
            		this.bitC = (byte)0;
            		return dir;
            	}
            }
        } else {
        	if(dir == -1) {
        		if(this.bitC > 0) {
        			--this.bitC;
        			--this.cursorPos[2];
        			return dir;
        		}

        		if(this.columnC > 0) {
        			--this.columnC;
        			--this.cursorPos[2];
        			this.bitC = (byte)(slotSizesC[this.columnC] - 1);
        			return dir;
        		}
        	}
        }

    	return 0;
	}

    private void moveActiveColumn(byte dir) {
    	if(this.activeColumn == 0) {
    	    // facing keeps the step result, so 0 records a blocked move; an activeColumn outside 0
    	    // to 2 leaves it unchanged.
    	    this.facing = moveColumnA(dir);
    	} else {
    		if(this.activeColumn == 1) {
    			this.facing = moveColumnB(dir);
    		} else {
    			if(this.activeColumn == 2) {
    				this.facing = moveColumnC(dir);
    			}
    		}
    	}
	}

    /**
     * Slides scrollX2 3 pixels per call toward 80 pixels per group, the spacing of the slot rows
     * at y 28, 108 and 188, and snaps once within 3. From 80 toward 160 it reaches 158, then snaps
     * to 160, stops and records lastColumn.
     */
    private void updateScroll() {
        // Scrolling
        if(this.scrollDelta == 1) {
            if(this.scrollX2 < 80 * this.activeColumn - 3) {
                this.scrollX2 += 3;
            } else {
                this.scrollX2 = (short)(80 * this.activeColumn);
                this.scrollDelta = (byte)0;
                this.lastColumn = this.activeColumn;
            }
        } else if(this.scrollDelta == -1) {
            if(this.scrollX2 > 80 * this.activeColumn + 3) {
                this.scrollX2 -= 3;
            } else {
                this.scrollX2 = (short)(80 * this.activeColumn);
                this.scrollDelta = (byte)0;
                this.lastColumn = this.activeColumn;
            }
        }

    }

    private void drawSlotA(Graphics g, int col, int row) {
        drawImageFrame(g, this.colorsA[col], 91, 28, 0);
        // Markers show the 1-based position within the column, only for columns with more than one
        // position.
        if(slotSizesA[col] > 1) {
            this.drawStackedTiles(g, row + 1, (byte)0);
        }

        // Inactive tile
        if((bufferA[col] & 1 << row) == 0) {
            drawImageFrame(g, 76, 91, 28, 0);
        }

    }

    private void drawSlotB(Graphics g, int a, int b) {
    	drawImageFrame(g, this.colorsB[a], 91, 108, 0);
    	if(musicIds[a] > 1) {
    		this.drawStackedTiles(g, b + 1, (byte)1);
    	}

    	// Inactive tile
        if((bufferB[a] & 1 << b) == 0) {
            drawImageFrame(g, 76, 91, 108, 0);
        }

    }

    private void drawSlotC(Graphics g, int a, int b) {
    	drawImageFrame(g, this.colorsC[a], 91, 188, 0);
    	if(slotSizesC[a] > 1) {
    		this.drawStackedTiles(g, b + 1, (byte)2);
    	}

    	// Inactive tile
        if((bufferC[a] & 1 << b) == 0) {
            drawImageFrame(g, 76, 91, 188, 0);
        }

    }

    private void drawStackedTiles(Graphics g, int len, byte row) {
        int yPos = 28 + 80 * row;

        for(int s1 = 0; s1 < len; ++s1) {
            drawImageFrame(g, 67, 143, yPos + 13 * s1, 0);
        }

    }

    /**
     * bannerCoords is read as four x,y pairs: the first two start 60-pixel horizontal lines, the
     * last two 60-pixel vertical lines, all shifted 80 pixels per group.
     */
    private void drawGridLines(Graphics g, byte row) {
    	int offset = 80 * row;
    	g.setColor(255, 198, 0);

    	for(int idx = 0; idx < 3; idx += 2) {
            g.drawLine(this.bannerCoords[idx], this.bannerCoords[idx+1] + offset, this.bannerCoords[idx] + 60, this.bannerCoords[idx+1] + offset);
        }

    	for(int idx = 4; idx < 7; idx += 2) {
            g.drawLine(this.bannerCoords[idx], this.bannerCoords[idx+1] + offset, this.bannerCoords[idx], this.bannerCoords[idx+1] + 60 + offset);
        }

    }
    private void drawTileColumn(Graphics g, int height) {
    	drawImageFrame(g, 77, 0, this.buttonY + height, 0);
        drawImageFrame(g, 78, 192, this.buttonY + height, 0);
        drawArrows(g, height);
    }

    private void drawTiles(Graphics g) {
        for(int s1 = 0; s1 < 6; s1 += 2) {
            drawImageFrame(g, positions[s1], tileX, tileY + 80 * s1 / 2, 0);
            drawImageFrame(g, positions[s1+1], tileX + 104, tileY + 80 * s1 / 2, 0);
        }
    }

    private void drawScrollArrow(Graphics g) {
        if(this.scrollDelta != 0) {
        	// scrollX2 moves by 3 per frame while scrolling, so the frame advances 0, 1, 2 each
        	// step; 84 gives 28 % 3 = 1.
        	drawImageFrame(g, 73, 117, 262, this.scrollX2 / 3 % 3);
        } else {
            drawImageFrame(g, 73, 117, 262, 0);
        }
    }

    private void drawArrows(Graphics g, int height) {
        if(this.scrollDelta == 0) {
            // arrowOffset slides the arrows from -(width - 1) up to 26 + width - 2 inside the clip
            // windows, then wraps; arrows animate only while no scroll runs.
            if(this.arrowOffset < 26 + dataTable[70][2] - 2) {
                ++this.arrowOffset;
            } else {
                this.arrowOffset = (short)(-(dataTable[70][2] - 1));
            }

            // Left arrow only when not at the first position, right arrow only before the last.
            if(this.cursorPos[this.activeColumn] > 0) {
                g.setClip(10, this.arrowY + height, 29, dataTable[70][3]);
                g.drawImage( (Image)images[70], this.leftArrowX - this.arrowOffset, this.arrowY + height, 20);
            }

            if(this.cursorPos[this.activeColumn] < this.animTimes[this.activeColumn] - 1) {
                g.setClip(201, this.arrowY + height, 30, dataTable[70][3]);
                g.drawImage( (Image)images[71], this.anchorX + this.arrowOffset, this.arrowY + height, 20);
            }
       }
    }

    private void drawBanner(Graphics g) {
        g.setClip(109, 8, 25, dataTable[75][3]);
        // Same marquee for the banner, inside a 25-pixel clip at x 109.
        if(this.bottomAnim < 25 + dataTable[75][2]) {
            ++this.bottomAnim;
        } else {
            this.bottomAnim = (short)(-(dataTable[75][2] - 1));
        }

        g.drawImage( (Image)images[75], 109 + this.bottomAnim, 8, 20);
    }


    /**
     * boundsRight counts a sparkle down; 30 means idle. A sparkle starts at 25, drops by 5 each
     * frame and brightens as grey 192 minus the counter (167, 172 ... 192). At 5 and 0 it also
     * lights neighbour pixels, diagonals on odd and the four sides on even values; the frame after
     * 0 resets it to 30.
     */
    private void drawHitEffect(Graphics g) {
        if(this.boundsRight != 30) {
            if(this.boundsRight > 0) {
                this.boundsRight -= 5;
                g.setColor(192 - this.boundsRight, 192 - this.boundsRight, 192 - this.boundsRight);
                g.drawLine(this.hitX, this.hitY, this.hitX, this.hitY);
                if(this.boundsRight < 10) {
                	g.setColor( 162, 162, 162);
                	if(this.boundsRight % 2 == 0) {
                		g.drawLine(this.hitX - 1, this.hitY, this.hitX - 1, this.hitY);
                		g.drawLine(this.hitX + 1, this.hitY, this.hitX + 1, this.hitY);
                		g.drawLine(this.hitX, this.hitY - 1, this.hitX, this.hitY - 1);
                		g.drawLine(this.hitX, this.hitY + 1, this.hitX, this.hitY + 1);
                	} else {
                		g.drawLine(this.hitX - 1, this.hitY - 1, this.hitX - 1, this.hitY - 1);
                		g.drawLine(this.hitX + 1, this.hitY - 1, this.hitX + 1, this.hitY - 1);
                		g.drawLine(this.hitX - 1, this.hitY + 1, this.hitX - 1, this.hitY + 1);
                		g.drawLine(this.hitX + 1, this.hitY + 1, this.hitX + 1, this.hitY + 1);
                	}

                }
            } else {
                this.boundsRight = (short)30;
            }
        } else {
            // Occasionally start a new sparkle at a random spot
            switch(randomInRange(0, 50)) {
                // Only results 1 and 5 start a sparkle, each in its own screen region.
                case 1:
                    this.hitX = randomInRange(0, 114);
                    this.hitY = randomInRange(96, 119);
                    this.boundsRight -= (short)5;
                    g.setColor(192 - this.boundsRight, 192 - this.boundsRight, 192 - this.boundsRight);
                    g.drawLine(this.hitX, this.hitY, this.hitX, this.hitY);
                    break;
                case 5:
                    this.hitX = randomInRange(123, 239);
                    this.hitY = randomInRange(41, 118);
                    this.boundsRight -= (short)5;
                    g.setColor(192 - this.boundsRight, 192 - this.boundsRight, 192 - this.boundsRight);
                    g.drawLine(this.hitX, this.hitY, this.hitX, this.hitY);
            }
        }
    }

    /**
     * Draw order sets layering: the sparkle sits on the background and under image 72. Grid lines
     * follow lastColumn, the settled group, while the side buttons follow the live scrollX2.
     */
    private void drawSlotsView(Graphics g, int height) {
    	// Background
    	drawImageFrame(g, 55, 0, 0, 0);
    	drawHitEffect(g);
    	drawImageFrame(g, 72, 49, 0, 0);

        // Grid lines
    	drawGridLines(g, (byte)height);

    	drawTileColumn(g, this.scrollX2);

    	drawTiles(g);

    	drawSlotA(g, columnA, bitA);
        drawSlotB(g, columnB, bitB);
        drawSlotC(g, columnC, bitC);

        // Scroll arrow
        drawScrollArrow(g);

        drawBanner(g);

    	// Footer
        drawFooter(g);
    }

    public void drawGameScreen(Graphics g) {
        drawSlotsView(g, this.lastColumn);
    }

    private void initGrid() {
        this.grid = new byte[this.rows][this.cols];
        // Outside phase 0 the new grid keeps Java's zero initial values.
        if(this.phase == 0) {
            int perRow = randomInRange(4, 7);

            for(int row = 0; row < this.rows; ++row) {
                for(int col = 0; col < this.cols; ++col) {
                    this.grid[row][col] = 0;
                }
            }

            // Mark a random number of distinct cells in each row
            for(int row = 0; row < this.rows; ++row) {
                // perRow must not exceed cols, or no free cell remains and this loop never ends.
                // perRow is drawn once and is the same for every row.
                for(int placed = 0; placed < perRow;) {
                    int col = randomInRange(0, this.cols-1);
                    if(this.grid[row][col] != 10) {
                        this.grid[row][col] = 10;
                        ++placed;
                    }
                }
            }
        }

        this.cursorIndex = 0;
        this.accumulatedTime = 0;
    }

    /**
     * Returns 1 when every cell is 10 or more, 2 when none is, 0 when mixed; an empty grid also
     * returns 1. The byte counts hold up to 100 cells, the largest board isValidBoardSize accepts.
     */
    private int checkGridState() {
        // countA = cells with value >= 10, countB = the rest
        this.countA = (byte)0;
        this.countB = (byte)0;

        for(int st = 0; st < this.rows; ++st) {
            for(int s = 0; s < this.cols; ++s) {
                if(this.grid[st][s] >= 10) {
                	++this.countA;
                } else {
                	++this.countB;
                }
            }
        }

        if(this.countB == 0) {
            return 1;
        } else if(this.countA == 0) {
            return 2;
        }

        return 0;
    }

    private boolean isLargeValue(byte value) {
        // The threshold here is 11, so a cell of exactly 10 is not large, though checkGridState
        // counts it in countA.
        return value < 11 ? false : true;
    }

    private void computeBoardX() {
        this.cursorX3 = this.boardX + this.cellWidth * this.cellCol;
    }

    private void computeBoardY() {
        this.cursorY2 = this.boardY + this.cellHeight * this.cellRow;
    }

    /**
     * Integer division truncates toward zero, so a position up to one cell left of the board still
     * gives 0.
     */
    private int toCellX(int val) {
        return (val - this.boardX) / this.cellWidth;
    }

    private int toCellY(int val) {
        return (val - this.boardY) / this.cellHeight;
    }

    private byte getCols() {
        return this.cols;
    }

    private byte getRows() {
        return this.rows;
    }

    /**
     * Returns true while counting down and false once at zero; never goes below zero.
     */
    private boolean tickCooldown() {
        if(this.blinkTick > 0) {
            --this.blinkTick;
            return true;
        } else {
            return false;
        }
    }

    private boolean isValidBoardSize() {
        if(this.rows > 0 && this.rows <= 10) {
            if(this.cols > 0 && this.cols <= 10) {
                return true;
            }
            return false;
        }
        return false;
    }

    private void layoutBoard() {
        // Centres cols cells plus one-pixel gaps: a 20-pixel frame and 8 columns give (240 - 160 -
        // 8 - 1) / 2 = 35.
        this.boardX = 0 + (240 - cols*dataTable[53][2] - cols - 1) / 2;
        this.boardY = 141;
        this.animPhase = boardX + (cols-1)*cellHeight;
        this.boardBottom = boardY + (rows-1)*cellHeight;
        resetDrag();
    }

    private void initBoardLayout() {
        // Cell sizes must be set before layoutBoard, which reads cellHeight and, through
        // resetDrag, both sizes.
        this.cellWidth  = dataTable[53][2] + 2;
        this.cellHeight = dataTable[53][3] + 2;
        markImageUsed(55);
        markImageUsed(52);
        markImageUsed(53);
        markImageUsed(54);
        markImageUsed(56);
        markImageUsed(78);
        layoutBoard();
        loadMenuImages();
    }

    private void resetDrag() {
        // Reads cellRow and cellCol before they are cleared below; with no cell selected the
        // cursor returns to the board origin.
        if(this.cellRow != -1) {
            computeBoardX();
            computeBoardY();
            this.accumulatedTime = 0;
        } else {
            this.cursorX3 = this.boardX;
            this.cursorY2 = this.boardY;
        }
        this.cellRow = this.cellCol = (byte)-1;
    }

    private void loadMenuImages() {
        markImageUsed(79);
        markImageUsed(80);
        markImageUsed(81);
        markImageUsed(82);
    }

    private void drawFooter(Graphics g) {
        drawImageFrame(g, 79, 0, 320 - (dataTable[79])[3], 0);
        // Icons sit 17 pixels into each button and are centred vertically using the heights of
        // images 79 and 82.
        drawImageFrame(g, 82, 17, 320 - (dataTable[79])[3] + ((dataTable[79])[3] - (dataTable[82])[3]) / 2, 0);
        // The middle button's x works out to (240 - width) / 2: width 60 gives 90.
        drawImageFrame(g, 79, (dataTable[79])[2] + (240 - (dataTable[79])[2]*3) / 2, 320 - (dataTable[79])[3], 0);
        drawImageFrame(g, 81, (dataTable[79])[2] + (240 - (dataTable[79])[2]*3) / 2 + 17, 320 - (dataTable[79])[3] + ((dataTable[79])[3] - (dataTable[82])[3]) / 2, 0);
        drawImageFrame(g, 79, 240 - (240 - (dataTable[79])[2]*3) / 2 - 2, 320 - (dataTable[79])[3], 0);
        drawImageFrame(g, 80, 240 - (240 - (dataTable[79])[2]*3) / 2 + 17 - 2, 320 - (dataTable[79])[3] + ((dataTable[79])[3] - (dataTable[82])[3]) / 2, 0);
    }

    private void drawCursorX(Graphics g) {
        int tx = this.toCellX(this.cursorX3);
        // The cell index is drawn as a digit frame of image 56; boards are at most 10 wide, so 0
        // to 9.
        drawImageFrame(g, 56, 200, 85, tx);
    }

    private void drawCursorY(Graphics g) {
        int ty = this.toCellY(this.cursorY2);
        drawImageFrame(g, 56, 214, 85, ty);
    }

    private void drawCursor(Graphics g) {
        drawImageFrame(g, 78, 191, 78, 0);

        drawCursorX(g);
        drawCursorY(g);
    }

}
