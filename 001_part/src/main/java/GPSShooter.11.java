import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.location.LocationListener;
import javax.microedition.midlet.MIDlet;

public class GPSShooter extends MIDlet implements CommandListener, ItemCommandListener, LocationListener {
    private final int SELECTOR_IMAGE = 54;
    private final int BOARD_CELL = 53;
    private final int BLANK_CELL = 52;
    private final byte STATE_GAME = 9;

    private int screenState;
    private String[][] menuTexts;
    private int selectedItem;
    public static byte[] settings;
    private GameScreen canvas;
    private String message;
    private boolean loading;
    private int lastIndex;
    public static int gameMode;
    public static byte[] recordBytes;
    private int frameCounter = 0;
    public static GameEngine display;
    BluetoothPeer connection;
    boolean finished = false;
    boolean paused = false;
    public byte phase = (byte)0;
    public boolean alarmSet = false;
    public static boolean audioOn = false;
    boolean blocked, finished3;
    boolean connected;
    double degToRad = 0.017444444444444443;
    public static int scrollX;
    public static Object[] images;
    public static int[][] dataTable;
    public static Vector entities;
    public static Vector effects;
    public static Vector enemies2;
    public static Vector airObjects;
    public long startTime;
    private int cursorIndex;
    short anchorY;
    private int boardX;
    private int boardY;
    private int animPhase;
    private int boardBottom;
    private int cursorX3;
    private int cursorY2;
    private byte rows;
    private byte cols;
    /**
     * Cells below 10 belong to one side and cells of 10 or more to the other. After smoothCells, a
     * cell holds its side base (0 or 10) plus its number of opposite-side neighbours, so 0-8 or
     * 10-18.
     */
    private byte[][] grid;
    private int cellWidth;
    private int cellHeight;
    /**
     * A cellRow of -1 means no cell is picked; drawBoard tests this before drawPickedCell indexes
     * grid.
     */
    private byte cellRow;
    private byte cellCol;
    private byte countB;
    private byte countA;
    private byte buttonMask;
    private byte ratioB;
    private int bonusTimer;
    public boolean finished2;
    private byte blinkTick;
    private byte speedLevel;
    private byte fontStyle;
    private byte cameraMode;
    private byte inputState;
    private byte secondaryTurns;
    private byte screenMode;
    /**
     * Indexed [series][type][field]. Field 0 is the object type created, 1 the count, 2 the speed,
     * 3 the parent's animSpeed, 5 extraData and 6 ammo.
     */
    public static short[][][] enemyWaves;

    private void drawCellBorders(Graphics g) {
        int cursorRow = toCellY(this.cursorY2);
        int cursorCol = toCellX(this.cursorX3);
        // Centres a 3-pixel mark on a cell of width dataTable[53][2]; a 20-pixel cell gives (20 -
        // 3) / 2 = 8.
        int iOffset = (dataTable[53][2] - 3) / 2;
        for (int i = 0; i < this.rows; i++) {
            for (int j = 0; j < this.cols; j++) {
                // Column marks go above the first row and below the last. The cursor's column is
                // lit green-yellow and the others are black.
                if (i == 0) {
                    if (i == 0 && j == cursorCol) {
                        g.setColor(180, 255, 0);
                        g.fillRect((this.boardX + (this.cellWidth * j) + iOffset) , (this.boardY - 5) - 2, 3, 5);
                    } else {
                        g.setColor(0, 0, 0);
                        g.fillRect((this.boardX + (this.cellWidth * j) + iOffset) , (this.boardY - 5) - 2, 3, 5);
                    }
                }
                if (i == this.rows - 1) {
                    if (i == this.rows - 1 && j == cursorCol) {
                        g.setColor(180, 255, 0);
                        g.fillRect((this.boardX + (this.cellWidth * j) + iOffset) , this.boardBottom + this.cellHeight, 3, 5);
                    } else {
                        g.setColor(0, 0, 0);
                        g.fillRect((this.boardX + (this.cellWidth * j) + iOffset), this.boardBottom + this.cellHeight, 3, 5);
                    }
                }
                // Row marks go left of the first column and right of the last, with the cursor's
                // row lit orange.
                if (j == 0) {
                    if (j == 0 && i == cursorRow) {
                        g.setColor(255, 180, 0);
                        g.fillRect((this.boardX - 5) - 2, (this.boardY + (this.cellHeight * i) + iOffset) , 5, 3);
                    } else {
                        g.setColor(0, 0, 0);
                        g.fillRect((this.boardX - 5) - 2 , (this.boardY + (this.cellHeight * i) + iOffset) , 5, 3);
                    }
                }
                if (j == this.cols - 1) {
                    if (j == this.cols - 1 && i == cursorRow) {
                        g.setColor(255, 180, 0);
                        g.fillRect(this.animPhase + this.cellWidth, (this.boardY + (this.cellHeight * i) + iOffset) , 5, 3);
                    } else {
                        g.setColor(0, 0, 0);
                        g.fillRect(this.animPhase + this.cellWidth, (this.boardY + (this.cellHeight * i) + iOffset), 5, 3);
                    }
                }
            }
        }
    }

    private void drawSelector(Graphics g) {
        if (gameMode != STATE_GAME) {
            if (images[SELECTOR_IMAGE] == null) {
                g.setColor(246, 206, 10);
                g.drawRect(this.cursorX3 - 2, this.cursorY2 - 2, this.cellWidth + 2, this.cellHeight + 2);
                return;
            }
            drawImageFrame(g, SELECTOR_IMAGE, this.cursorX3-2, this.cursorY2-2, 0);
        }
    }

    private void drawBoard(Graphics g) {
        if (!isValidBoardSize()) {
            return;
        }
        for (int i = 0; i < this.rows; i++) {
            for (int j = 0; j < this.cols; j++) {
                // The tile shows only the side, not the neighbour count stored in the cell.
                if (this.grid[i][j] < (byte)10) {
                    drawImageFrame(g, BOARD_CELL, this.boardX + (this.cellWidth * j), this.boardY + (this.cellHeight * i), 0);
                } else if (this.grid[i][j] >= (byte)10) {
                    drawImageFrame(g, BLANK_CELL, this.boardX + (this.cellWidth * j), this.boardY + (this.cellHeight * i), 0);
                }
            }
        }
        if (gameMode == 7 && this.cellRow > (byte)-1) {
            drawPickedCell(g);
        }
        // The overlays are drawn after the tiles so they stay on top.
        drawSelector(g);
        drawCellBorders(g);
        drawCursor(g);
    }

    private void drawPickedCell(Graphics g) {
        int tileId;
        if (this.grid[this.cellRow][this.cellCol] >= (byte)10) {
            tileId = BLANK_CELL;
        } else {
            tileId = BOARD_CELL;
        }
        // Even ticks show the tile and odd ticks a solid 0x00FFFF block of the tile's size, so the
        // picked cell blinks as blinkTick advances.
        if (this.blinkTick % 2 == 0) {
            drawImageFrame(g, tileId, this.boardX + (this.cellWidth * this.cellCol), this.boardY + (this.cellHeight * this.cellRow), 0);
            return;
        }
        g.setColor(65535);
        g.fillRect(this.boardX + (this.cellWidth * this.cellCol), this.boardY + (this.cellHeight * this.cellRow), dataTable[53][2], dataTable[53][3]);
    }

    private void drawGame(Graphics g) {
        drawImageFrame(g, 55, 0, 0, 0);
        drawHitEffect(g);
        drawBoard(g);
        drawFooter(g);
    }

    public void smoothCells() {
        int i;
        int self;
        // Every new value is computed from the old grid, and the grid is replaced only at the end,
        // so no cell sees a neighbour that is already updated.
        byte[][] _all = new byte[this.rows][this.cols];
        try {
            for (i = 0; i < 2; i++) {
                for (self = 0; self < this.rows; self++) {
                    for (int j = 0; j < this.cols; j++) {
                        _all[self][j] = countNeighbors(self, j, this.grid[self][j]);
                    }
                }
            }
            // If any lookup throws, the exception is swallowed and the old grid stays in place.
            this.grid = _all;
        } catch (Exception e) {
        }
    }

    /**
     * Returns inclusive bounds {firstRow, lastRow, firstCol, lastCol} of the cell's neighbourhood,
     * clipped at the board edges: 2x2 at a corner, 3x3 inside. It assumes at least two rows and
     * two columns, and the byte result limits indices to 127.
     */
    public byte[] neighborCoords(int a, int b) {
        int i0;
        int i1;
        int j0;
        int j1;
        byte[] coords = new byte[4];
        if (a == 0) {
            i0 = a;
            i1 = a + 1;
        } else if (a == this.rows - 1) {
            i0 = a - 1;
            i1 = a;
        } else {
            i0 = a - 1;
            i1 = a + 1;
        }
        if (b == 0) {
            j0 = b;
            j1 = b + 1;
        } else if (b == this.cols - 1) {
            j0 = b - 1;
            j1 = b;
        } else {
            j0 = b - 1;
            j1 = b + 1;
        }
        coords[0] = (byte) i0;
        coords[1] = (byte) i1;
        coords[2] = (byte) j0;
        coords[3] = (byte) j1;
        return coords;

    }

    /**
     * Counts opposite-side cells in the clipped window and adds the cell's side base. The cell
     * itself lies in the window but is never counted, being on its own side. A side-10 corner cell
     * touching one side-0 cell yields 11.
     */
    public byte countNeighbors(int a, int b, int val) {
        int i;
        int j;
        byte count = (byte) 0;
        int offset = 0;
        if (val >= 10) {
            offset = 10;
        } else if (val < 10) {
            offset =  (byte) 0;
        }
        byte[] coords = neighborCoords(a, b);
        byte i0 = coords[0];
        byte i1 = coords[1];
        byte j0 = coords[2];
        byte j1 = coords[3];
        int i2 = i0;
        while (i2 <= i1) {
            i = j0;
            while (true) {
                j = i;
                if (j > j1) {
                    break;
                }
                if (val >= 10) {
                    if (this.grid[i2][j] < 10) {
                        count++;
                    }
                } else if (val < 10 && this.grid[i2][j] >= 10) {
                    count++;
                }
                i = j + 1;
            }
            i2++;
        }
        return (byte) (count + offset);
    }

    /**
     * Divides the larger count by the smaller, using 1 when the smaller is 0, and sets the other
     * side to 1. countA 30 and countB 4 give buttonMask 7 and ratioB 1. A ratio above 10 selects
     * speedLevel 2, which elapsedDays uses as its unit in hours.
     */
    public void computeRatios() {
        byte ratio;
        if (this.countA > this.countB) {
            this.buttonMask =  (byte) (this.countA / (this.countB > 0 ? this.countB :  (byte) 1));
            ratio = this.buttonMask;
            this.ratioB =  (byte) 1;
        } else {
            byte ratio2 =  (byte) (this.countB / (this.countA > 0 ? this.countA :  (byte) 1));
            this.ratioB = ratio2;
            ratio = ratio2;
            this.buttonMask =  (byte) 1;
        }
        if (ratio > 10) {
            this.speedLevel =  (byte) 2;
        } else {
            this.speedLevel =  (byte) 1;
        }
    }

    public boolean checkTimeout() {
        if (!audioOn) {
            // 3600000 ms is one hour. The method returns false exactly once, on the first check
            // after more than 70 hours; audioOn then stays set and later calls return true.
            if (((System.currentTimeMillis() - this.startTime) / 3600000L) > 70L) {
                audioOn = true;
                return false;
            }
            return true;
        }
        return true;
    }

    public int elapsedDays( byte unitHours) {
        // unitHours must not be 0; computeRatios only ever sets 1 or 2. The cast to short wraps
        // for very long spans. With unit 2 and 50 hours elapsed, days is 25, which is above 12, so
        // 25 / 24 = 1 is returned. Up to 12 units returns 0.
        short days =  (short) ((int) ((System.currentTimeMillis() - this.startTime) / (3600000 * unitHours)));
        if ( (short) (days - 12) > 0) {
            return days / 24;
        }
        return 0;
    }

    public void startGame() {
        this.finished2 = true;
        this.screenMode =  (byte) 0;
        // checkGridState runs before computeRatios, which reads countA and countB. computeRatios
        // must run before elapsedDays, which takes speedLevel.
        checkGridState();
        smoothCells();
        computeRatios();
        int days = elapsedDays(this.speedLevel);
        byte extra = (byte) 0;
        int first;
        // With days 1, bonusTimer is 1 and the first side is fixed; placePair then skips the
        // random contest and records the picked cell.
        if (days == 1) {
            this.bonusTimer = days;
            first =  1;
        } else {
            // buttonMask 7, ratioB 1 and days 3 give extra 1 and bonusTimer 24. If first is 1,
            // inputState is then 8 and secondaryTurns is 1 / 2 = 0. Days 0 leaves bonusTimer at 0,
            // so stepTurn places nothing.
            extra =  (byte) ((days / 11) + 1);
            this.bonusTimer = ((this.buttonMask + this.ratioB) * days);
            first = randomInRange(0, 1);
        }
        if (first == 1) {
            this.inputState = (byte) (this.buttonMask + extra);
            this.secondaryTurns = (byte) (this.ratioB / (extra + 1));
             this.fontStyle = (byte) 10;
             this.cameraMode = (byte) 0;
        } else {
            this.inputState = (byte) (this.ratioB / (extra + 1));
            this.secondaryTurns = (byte) (this.buttonMask + extra);
             this.fontStyle = (byte) 0;
             this.cameraMode = (byte) 10;
        }
    }

    public void stepTurn() {
        checkGridState();
        int turnType = -1;
        if (this.countA == 0) {
            finish(10);
        } else if (this.countB == 0) {
            finish(0);
        } else if (this.bonusTimer <= 0) {
            // no turns left
        } else {
            // screenMode counts turns in a cycle. The first inputState turns place for fontStyle's
            // side and the next secondaryTurns for cameraMode's side. The wrap sets -1 and the
            // increment below brings it to 0, so that turn places nothing. bonusTimer is not
            // decremented here.
            if (this.screenMode < this.inputState) {
                turnType = this.fontStyle;
                placePair(turnType);
            } else if (this.screenMode < this.inputState + this.secondaryTurns) {
                turnType = this.cameraMode;
                placePair(turnType);
            } else {
             this.screenMode =  (byte) -1;
            }
            this.screenMode =  (byte) (this.screenMode + 1);
        }
    }

    public void placePair(int p) {
        int g1;
        int g2;
        byte counter = (byte) 0;
        // p selects the side the first cell is taken from, and the neighbour comes from the other
        // side. Any other p makes both 0.
        if (p == 10) {
            g1 = 10;
            g2 = 0;
        } else if (p == 0) {
            g1 = 0;
            g2 = 10;
        } else {
            byte g22 =  (byte) 0;
            g2 = g22;
            g1 = g22;
        }
        // The first cell is the side-g1 cell with the fewest opposite neighbours over the whole
        // board.
        byte[] ret1 = findCell(g1,  0, this.rows - 1, 0, this.cols - 1, 1);
        // 99 means no side-g1 cell touches the other side, which ends the game with g1.
        if (ret1[2] == 99) {
            finish(g1);
            return;
        }
        byte[] coords = neighborCoords(ret1[0], ret1[1]);
        // The second cell is the most exposed opposite-side cell within the first cell's
        // neighbourhood.
        byte[] ret2 = findCell(g2, coords[0], coords[1], coords[2], coords[3], -1);
        if (isLargeValue(this.countA) && this.bonusTimer != 1) {
            // One of the two values carries the base 10, so subtracting 10 leaves the sum of both
            // raw counts: 3 and 15 give a die in 1..8. Both cells always end on the same side,
            // with the chance set by one count over that sum.
            int die = randomInRange(1, (ret2[2] + ret1[2]) - 10);
            if (p == 10) {
                if (ret1[2] >= ret2[2]) {
                    if (die <= ret2[2]) {
                        this.grid[ret1[0]][ret1[1]] =  (byte) 10;
                        this.grid[ret2[0]][ret2[1]] =  (byte) 10;
                    } else {
                        this.grid[ret1[0]][ret1[1]] =  (byte) 0;
                        this.grid[ret2[0]][ret2[1]] =  (byte) 0;
                    }
                } else if (die <= ret1[2]) {
                    this.grid[ret2[0]][ret2[1]] =  (byte) 0;
                    this.grid[ret1[0]][ret1[1]] =  (byte) 0;
                } else {
                    this.grid[ret2[0]][ret2[1]] =  (byte) 10;
                    this.grid[ret1[0]][ret1[1]] =  (byte) 10;
                }
            } else if (p == 0) {
                if (ret1[2] >= ret2[2]) {
                    if (die <= ret2[2]) {
                        this.grid[ret1[0]][ret1[1]] =  (byte) 0;
                        this.grid[ret2[0]][ret2[1]] =  (byte) 0;
                    } else {
                        this.grid[ret1[0]][ret1[1]] =  (byte) 10;
                        this.grid[ret2[0]][ret2[1]] =  (byte) 10;
                    }
                } else if (die <= ret1[2]) {
                    this.grid[ret2[0]][ret2[1]] =  (byte) 10;
                    this.grid[ret1[0]][ret1[1]] =  (byte) 10;
                } else {
                    this.grid[ret2[0]][ret2[1]] =  (byte) 0;
                    this.grid[ret1[0]][ret1[1]] =  (byte) 0;
                }
            }
            // The 0 and 10 written above are bare side markers; smoothCells turns them back into
            // neighbour counts.
            smoothCells();
            return;
        }
        // Without the contest, both cells go to side 10.
        this.grid[ret1[0]][ret1[1]] =  (byte) 10;
        this.grid[ret2[0]][ret2[1]] =  (byte) 10;
        smoothCells();
        counter =  (byte) (counter + 1);
        // On the last bonus turn, the second cell is kept as the picked cell that drawBoard blinks
        // in gameMode 7.
        if (this.bonusTimer == 1) {
            this.cellRow = ret2[0];
         this.cellCol = ret2[1];
         computeBoardX();
            computeBoardY();
        }
   }

    // First pass finds the extreme value in range, second pass marks the cells holding it;
    // one of them is then picked at random.
    public byte[] findCell(int val, int r1, int r2, int c1, int c2, int dir) {
        // 99 in every slot means no candidate; a real best is at most 18, so 99 never matches it.
        byte[] ret = {99,  99, 99};
        byte[][] _grid = new byte[this.rows][this.cols];
        byte count =  (byte) 0;
        int min;
        int max;
        // The range leaves out 0 and 10, so cells with no opposite neighbour are never chosen.
        if (val < 10) {
            min = 1;
         max = 8;
        } else {
            min = 11;
         max = 18;
        }
        byte best;
        // dir 1 starts at the top of the range and keeps lower values, finding the minimum; dir -1
        // finds the maximum.
        if (dir < 0) {
            best = (byte) min;
        } else {
            best = (byte) max;
        }
        for (int pass = 0; pass < 2; pass++) {
            for (int i = r1; i <= r2; i++) {
                for (int j = c1; j <= c2; j++) {
                    if (this.grid[i][j] < min || this.grid[i][j] > max) {
                        if (pass ==  0) {
                            _grid[i][j] = 99;
                        }
                    } else if (this.grid[i][j] <= best && dir ==  1 || this.grid[i][j] >= best && dir ==  -1) {
                        if (pass ==  0) {
                            best = this.grid[i][j];
                        } else if (pass ==  1) {
                            _grid[i][j] = best;
                            count =  (byte) (count + 1);
                        }
                    }
                }
            }
        }
        if (count == 0) {
            return ret;
        }
        // _grid starts at 0 and best is at least 1, so only marked cells match; the die-th match
        // in row-major order is returned.
        byte die = (byte) randomInRange(1, count);
        byte i2 =  (byte) 1;
        for (int i3 = 0; i3 < this.rows; i3++) {
            for (int j2 = 0; j2 < this.cols; j2++) {
                if (_grid[i3][j2] == best) {
                    if (die == i2) {
                        ret[0] =  (byte) i3;
                      ret[1] =  (byte) j2;
                      ret[2] = best;
                    }
                    i2 =  (byte) (i2 + 1);
                }
            }
        }
        return ret;
    }

    public void processTurn() {
        if (!paused) {
            smoothCells();
            // finish sets cursorIndex to 1 or 2, so a decided game goes straight to endGame.
            if (this.cursorIndex == 1 || this.cursorIndex == 2) {
                endGame();
            } else {
                if (!(this.blocked || this.finished3)) {
                    saveRecord(7);
                    saveRecord(5);
                    saveRecord(4);
                    saveRecord(6);
                    // Record 8 is saved only when the game is finished and hasSavedTrip reports
                    // none.
                    if (this.finished && !hasSavedTrip()) {
                        saveRecord(8);
                    }
                    this.alarmSet = true;
                    this.phase = (byte) 1;
                }
                if (this.blocked) {
                    onCommand(8, false);
                } else if (this.finished) {
                    showScreen(23, true);
                } else {
                    showScreen(8, true);
                }
            }
        } else {
            showScreen(23, true);
        }
    }

    public void endGame() {
        if (!paused) {
            if (this.cursorIndex == 1) {
                saveAllRecords();
            } else if (this.cursorIndex == 2) {
                saveAllRecords();
            }
        }
        // These resets run whether or not the game is paused. The canvas's rendering and looping
        // flags are cleared before the reference is dropped, and getForm returns null afterwards.
        this.phase = (byte) 0;
        this.bonusTimer = 0;
        this.canvas.rendering = false;
        this.canvas.looping = false;
        this.canvas = null;
        setScreenState(4);
    }

    public void finish(int winner) {
        // Winner 0 maps to cursorIndex 1 and any other winner to 2; processTurn treats both as
        // game over.
        if (winner == 0) {
            this.cursorIndex = 1;
        } else {
            this.cursorIndex = 2;
        }
        setGameMode(4);
        saveAllRecords();
    }

    // Angles are 16.16 fixed point: 102943 is pi/2, 205887 is pi, 411774 is 2*pi.
    public static void spawnEvent(GameSprite parent, byte series, byte type) {
        // Objects spawned by kind 0 go into effects and travel with dir -1; all others go into
        // airObjects with dir 1.
        int i;
        int dir;
        Vector _effects;
        if (parent.kind == 0) {
            dir = -1;
            _effects = effects;
        } else {
            dir = 1;
            _effects = airObjects;
        }
        if (parent.kind == 0) {
            Player2 player = (Player2) entities.elementAt(0);
            // For kind 0, the player's pathOffset grows by the wave's shot count.
            player.pathOffset += enemyWaves[series][type][1];
        }
        switch (series) {
            case (byte) 0:
                for (i = 0; i < enemyWaves[series][type][1]; i++) {
                    Effect b2 = (Effect) createObjectInto(enemyWaves[series][type][0], _effects);
                    b2.flags |= 0x10;
                    b2.extraData = enemyWaves[series][type][5];
                    b2.screenX = parent.screenX+ ((parent.width - b2.width) / 2);
                    b2.screenY = parent.screenY + ((parent.height - b2.height) / 2);
                    b2.target2 = parent;
                    b2.fixedX = b2.screenX << 16;
                    b2.fixedY = b2.screenY << 16;
                    // Spreads the shots over a half circle starting at pi/2. The step divides by
                    // count - 1, so this series needs at least two shots; 5 shots step by pi/4.
                    // The division is integer and happens before multiplying by i.
                    b2.velX = randomRadians(102943 + 205887 / (enemyWaves[series][type][1] - 1) * i) * enemyWaves[series][type][2];
                    b2.velY = randomRadians(205887 / (enemyWaves[series][type][1] - 1) * i) * enemyWaves[series][type][2] * dir;
                   parent.animSpeed = (byte) enemyWaves[series][type][3];
                }
                break;
            case (byte) 1:
                Vector pCharacters = new Vector();
                Vector filterCharacter;
                if (parent.kind == 0) {
                    collectByKind(enemies2, pCharacters, 1, true);
                    // Candidates are limited to the 240x320 area starting at scrollX.
                    filterCharacter = filterInRect(pCharacters, scrollX, 0, 240, 320);
                } else {
                    filterCharacter = filterInRect(entities, scrollX, 0, 240, 320);
                }
                Vector sorted = sortByDistance(filterCharacter, parent.screenX, parent.screenY);
                int n = 0;
                for (i = 0; i < enemyWaves[series][type][1]; i++) {
                    Effect b22 = (Effect) createObjectInto(enemyWaves[series][type][0], _effects);
                    b22.flags |= 0x10;
                    b22.extraData = enemyWaves[series][type][5];
                    b22.screenX = parent.screenX + ((parent.width - b22.width) / 2);
                    b22.screenY = parent.screenY + (b22.height / 2);
                    b22.target2 = parent;
                    b22.speed = (byte) enemyWaves[series][type][2];
                   parent.animSpeed = (byte) enemyWaves[series][type][3];
                    if (sorted.size() > 0) {
                        // Targets are handed out round-robin from the nearest, wrapping when there
                        // are more shots than targets.
                        b22.target = (GameSprite) sorted.elementAt(n);
                        n++;
                        if (n >= sorted.size()) {
                            n = 0;
                        }
                    }
                }
                break;
            case (byte) 2:
                Effect b23 = (Effect) createObjectInto(enemyWaves[series][type][0], _effects);
                b23.extraData = enemyWaves[series][type][5];
                b23.width = 7;
                // Here fixedX is set, unshifted, to the centring offset within the parent.
                b23.fixedX = (parent.width - b23.width) / 2;
                b23.screenY = parent.screenY - b23.height;
                b23.target2 = parent;
                b23.speed = (byte) (enemyWaves[series][type][2] * dir);
               parent.animSpeed = (byte) enemyWaves[series][type][3];
                b23.ammo = enemyWaves[series][type][6];
                break;
            case (byte) 3:
            case (byte) 5:
                Effect b24 = (Effect) createObjectInto(enemyWaves[series][type][0], _effects);
                b24.flags |= 0x10;
                b24.extraData = enemyWaves[series][type][5];
                b24.screenX = parent.screenX + ((parent.width - b24.width) / 2);
                // Shots travelling down start at the parent's lower edge, and shots travelling up
                // start just above it.
                b24.screenY = (parent.screenY - b24.height) + (dir > 0 ? parent.height : 0);
                b24.target2 = parent;
                b24.velX = 0;
                b24.velY = (byte) enemyWaves[series][type][2] * dir;
               parent.animSpeed = (byte) enemyWaves[series][type][3];
                break;
            case (byte) 4:
                for (i = 0; i < enemyWaves[series][type][1]; i++) {
                    Effect b25 = (Effect) createObjectInto(enemyWaves[series][type][0], _effects);
                    b25.flags |= 0x10;
                    b25.extraData = enemyWaves[series][type][5];
                    // Places the shots in equal slots across the parent: 3 shots on a 40-pixel
                    // parent sit at 10, 20 and 30. The last term shifts each by the shot width
                    // over the count.
                    b25.screenX = (parent.screenX + ((parent.width / (enemyWaves[series][type][1] + 1)) * (i + 1))) - (b25.width / enemyWaves[series][type][1]);
                    b25.screenY = (parent.screenY - b25.height) + (dir > 0 ? parent.height : 0);
                    b25.target2 = parent;
                    b25.velX = 0;
                    b25.velY = (byte) enemyWaves[series][type][2] * dir;
                   parent.animSpeed = (byte) enemyWaves[series][type][3];
                }
                break;
            case (byte) 6:
                Vector vec;
                if (parent.kind == 0) {
                    vec = filterInRect(enemies2, scrollX, 0, 240, 320);
                } else {
                    vec = filterInRect(entities, scrollX, 0, 240, 320);
                }
                Vector vec2 = sortByDistance(vec, parent.screenX, parent.screenY);
                int v = 0;
                for (i = 0; i < enemyWaves[series][type][1]; i++) {
                    Effect b26 = (Effect) createObjectInto(enemyWaves[series][type][0], _effects);
                    b26.flags |= 0x10;
                    b26.extraData = enemyWaves[series][type][5];
                    b26.screenX = parent.screenX + ((parent.width - b26.width) / 2);
                    b26.screenY = parent.screenY + (b26.height / 2);
                    b26.target2 = parent;
                    b26.fixedX = b26.screenX << 16;
                    b26.fixedY = b26.screenY << 16;
                    b26.speed = (byte) enemyWaves[series][type][2];
                   parent.animSpeed = (byte) enemyWaves[series][type][3];
                    if (vec2.size() > 0) {
                        GameSprite newSprite = (GameSprite) vec2.elementAt(v);
                        v++;
                        if (v >= vec2.size()) {
                            v = 0;
                        }
                        int xDis = newSprite.screenX + (newSprite.width / 2) - ((parent.fixedX >> 16) + parent.width / 2);
                        int yDis = newSprite.screenY + (newSprite.height / 2) - ((parent.fixedY >> 16) + parent.height / 2);
                        int distance = integerSqrt((xDis * xDis) + (yDis * yDis));
                        // Aims at the target's centre in 16.16. Speed 2 with offsets 30 and 40
                        // gives distance 50 and 131072 / 50 = 2621, so velX is 78630 and velY is
                        // 104840.
                        b26.velX = (b26.speed << 16) / distance * xDis;
                        b26.velY = (b26.speed << 16) / distance * yDis;
                    } else {
                        // Without a target, the shot moves at speed on both axes.
                        b26.velX = b26.speed << 16;
                        b26.velY = b26.speed << 16;
                    }
                }
                break;
            case (byte) 7:
                for (i = 0; i < enemyWaves[series][type][1]; i++) {
                    Effect b27 = (Effect) createObjectInto(enemyWaves[series][type][0], _effects);
                    b27.flags |= 0x10;
                    b27.extraData = enemyWaves[series][type][5];
                    b27.screenX = parent.screenX + ((parent.width - b27.width) / 2);
                    b27.screenY = parent.screenY + ((parent.height - b27.height) / 2);
                    b27.target2 = parent;
                    b27.fixedX = b27.screenX << 16;
                    b27.fixedY = b27.screenY << 16;
                    // The angle steps round a full circle in count equal parts, so 4 shots step by
                    // pi/2. velY's angle runs a quarter turn ahead of velX's.
                    b27.velX = randomRadians(411774 / enemyWaves[series][type][1] * i) * enemyWaves[series][type][2];
                    b27.velY = randomRadians(102943 + 411774 / enemyWaves[series][type][1] * i) * enemyWaves[series][type][2];
                   parent.animSpeed = (byte) enemyWaves[series][type][3];
                }
                break;
            default:
                break;
        }
    }

    static int getPhase(GPSShooter shooter) {
        return shooter.lastIndex;
    }

    static boolean setReady(GPSShooter shooter, boolean value) {
        shooter.loading = value;
        return value;
    }

    static int setPhase(GPSShooter shooter, int value) {
        shooter.lastIndex = value;
        return value;
    }

    static void tick(GPSShooter shooter) {
        shooter.applyState();
    }

    static int getMovesLeft(GPSShooter shooter) {
        return shooter.bonusTimer;
    }

    static byte setBlinkTick(GPSShooter shooter, byte value) {
        shooter.blinkTick = value;
        return value;
    }

    static int setMovesLeft(GPSShooter shooter, int value) {
        shooter.bonusTimer = value;
        return value;
    }

    static GameScreen getForm(GPSShooter shooter) {
        return shooter.canvas;
    }

    static GameScreen setForm(GPSShooter shooter, GameScreen value) {
        shooter.canvas = value;
        return value;
    }
}
