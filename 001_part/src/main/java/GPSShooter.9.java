import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.location.LocationListener;
import javax.microedition.midlet.MIDlet;

public class GPSShooter extends MIDlet implements CommandListener,
		ItemCommandListener,LocationListener
{
    /**
     * screen control
     */
    private int screenId;
	private GameScreen canvasObj;
    private String statusText;
    private int lastIndex;
	public static int gameMode;
	private Vector items;

	/**
	 * Bluetooth Multiplay
	 */
	BluetoothPeer connection;
	int flags2 = 0;
	static boolean gameOver = false;
    byte currentIndex = 0;
    boolean cursorLocked = false;
    boolean paused = false;
    public static boolean linkActive = false;
    static boolean gameOver2;
    boolean hasTarget;
    boolean dirty;
    boolean briefingFromMenu;
    boolean blocked;
    boolean finished;
    public static byte difficulty;
    public static int scrollX;
    public static int cellSize;
    public static int maxEnemies;

	/**
	 * page manager
	 */
    private int scrollOffset;
    private int lineHeight;
    private int lineRemainder;
    private int visibleLines = 0;
	private static int lineCount = 0;
    private int topLine = 0;

	/**
	 * resource data engine
	 */
	public static int[][] dataTable;
    public static byte[][] frameTable;

    /**
     * world entity manager
     */
    public static Vector entities;
    public static Vector ents;
    public static Vector enemyOrder;

    /**
     * handle user input
     * keymapping to enforce keyboard portability
     */
	public int[][] keyMap;
	public int[][] buttonMap;
    public int goalX;
    public int goalY;

    /**
     * read from resources
     */
    public static short[][] mapData;
    private short[][] collisionMap;
    private byte difficulty2;
    private int ammo;
    public static int eventFlags;
    public static short hitLimit;
    public static short[] keyList;
    public static short height;
    public static short[] altKeyList;
    public static long elapsedMillis;
    public static long elapsedMillis2;
    public static short itemValueA;
    public static short itemValueB;
    private int accumulatedTime;
    private int briefingMode;
    private static boolean loaded;
    private short briefingIndex;
    private boolean pageChanged;
    private short briefingLine;
    public static int countdown;
    public static int[][] goalTable;
    public static byte[] bufferA;
    public static byte[] bufferB;
    public static byte[] bufferC;
    public static byte indexA;
    public static byte bitA;
    public static byte indexB;
    public static byte bitB;
    public static byte indexC;
    public static byte bitC;
    private byte optionRow;
    short rowScroll;

    /**
     * map selection cursor and its bounds
     */
    private int mapMinX;
    private int mapMinY;
    private int mapMaxX;
    private int mapMaxY;
    private int mapCursorX;
    private int mapCursorY;
    private byte[][] activeList;
    private byte cursorX;
    private byte cursorY;

    public void handleBriefingKeys()
    {
        int index = keyMap.length;
        while ( --index >= 0 )
        {
            // Keys are scanned from the last keyMap row down. The digit codes 53, 50, 56, 52 and
            // 54 (Canvas KEY_NUM5, 2, 8, 4, 6) duplicate select and the directions. Clearing a key
            // after use makes one press act once.
            if ( (goalX & 1 << index) > 0 )
            {
                switch ( keyMap[index][0] )
                {
                    case -6:
                    case -5:
                    case 53:
                    {
                        int lastLine = 0;
                        if ( !loaded )
                        {
                            if ( gameMode == 2 )
                            {
                                // Pages hold two lines, and lastLine is the first line of the last
                                // page: 6 lines give pages starting at 0, 2 and 4. Results are
                                // read at briefingIndex - 1, so briefingIndex must be at least 1
                                // there.
                                lastLine = missionTexts[briefingIndex].length - 2;
                            }
                            else if ( gameMode == 4 )
                            {
                                if ( accumulatedTime == 2 )
                                    lastLine = resultTexts[briefingIndex - 1].length - 2;
                                else if ( accumulatedTime == 1 )
                                    lastLine = 0;
                            }
                        }
                        else if ( gameMode == 2 )
                        {
                            lastLine = 0;
                        }
                        else if ( gameMode == 4 )
                        {
                            lastLine = 0;
                        }

                        // advance the text by one page, or leave once the last page is shown
                        if ( briefingLine < lastLine )
                        {
                            briefingLine += 2;
                            pageChanged = true;
                        }
                        else if ( gameMode == 2 )
                        {
                            if ( !briefingFromMenu ) switchScreen(6, true);
                            else switchScreen(0, true);
                        }
                        else if ( gameMode == 4 )
                        {
                            if ( briefingMode != 1 && briefingMode != 2 )
                            {
                                if ( accumulatedTime == 1 || accumulatedTime == 2 ) leaveBriefing();
                            }
                            else
                            {
                                confirmBriefing();
                            }
                        }
                        setKeyPressed(keyMap[index][0], false);
                        continue;
                    }
                    case -2:
                    case 56:
                        // Returns instead of continuing, so any other pressed key is left for a
                        // later call.
                        if ( lineHeight < 0 ) return;
                        if ( topLine < lineCount - visibleLines )
                        {
                            topLine++;
                            // Leftover pixels (lineRemainder) are handed out one per line from the
                            // top. With lineHeight 12 and lineRemainder 2, the first step down
                            // moves 13 and leaves 1.
                            scrollOffset += lineHeight + (lineRemainder > 0 ? 1 : 0);
                            lineRemainder--;
                        }
                        setKeyPressed(keyMap[index][0], false);
                        continue;
                    case -1:
                    case 50:
                        if ( lineHeight < 0 ) return;
                        if ( topLine > 0 )
                        {
                            topLine--;
                            // The remainder is restored before subtracting, so each step up
                            // removes exactly what the matching step down added.
                            lineRemainder++;
                            scrollOffset -= lineHeight + (lineRemainder > 0 ? 1 : 0);
                        }
                        setKeyPressed(keyMap[index][0], false);
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    public void handleMapKeys()
    {
        int index = keyMap.length;
        while ( --index >= 0 )
        {
            if ( (goalX & 1 << index) > 0 )
            {
                switch ( keyMap[index][0] )
                {
                    case -6:
                    case -5:
                    case 53:
                        if ( !cursorLocked )
                        {
                            // activeList is indexed [row][column], so cursorX takes the row from
                            // the vertical position and cursorY the column from the horizontal
                            // one.
                            cursorX = (byte)rowAt(mapCursorY);
                            cursorY = (byte)columnAt(mapCursorX);
                        }
                        if ( meetsRequirements(difficulty2) )
                        {
                            loaded = false;
                        }
                        else
                        {
                            loadLevel(13);
                            buildLevel();
                            loaded = true;
                        }
                        enterState(7);
                        setKeyPressed(keyMap[index][0], false);
                        continue;
                    case -4:
                    case 54:
                        if ( cursorLocked ) return;
                        // One step is a cell's width or height from dataTable[53] plus a 2 px gap.
                        if ( mapCursorX < mapMaxX ) mapCursorX += dataTable[53][2] + 2;
                        setKeyPressed(keyMap[index][0], false);
                        continue;
                    case -3:
                    case 52:
                        if ( cursorLocked ) return;
                        if ( mapCursorX > mapMinX ) mapCursorX -= dataTable[53][2] + 2;
                        setKeyPressed(keyMap[index][0], false);
                        continue;
                    case -2:
                    case 56:
                        if ( cursorLocked ) return;
                        if ( mapCursorY < mapMaxY ) mapCursorY += dataTable[53][3] + 2;
                        setKeyPressed(keyMap[index][0], false);
                        continue;
                    case -1:
                    case 50:
                        if ( cursorLocked ) return;
                        if ( mapCursorY > mapMinY ) mapCursorY -= dataTable[53][3] + 2;
                        setKeyPressed(keyMap[index][0], false);
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    public void handleLoadoutKeys()
    {
        int index = keyMap.length;
        // While a row scroll is still moving, all input is ignored.
        if ( rowScroll != 0 ) return;
        while ( --index >= 0 )
        {
            if ( (goalX & 1 << index) > 0 )
            {
                switch ( keyMap[index][0] )
                {
                    case -6:
                    case -5:
                    case 53:
                        // only an unlocked selection can be confirmed; locked extras are cleared
                        if ( (bufferA[indexA] & 1 << bitA) != 0 )
                        {
                            if ( (bufferB[indexB] & 1 << bitB) == 0 )
                            {
                                indexB = -1;
                                bitB = 0;
                            }
                            if ( (bufferC[indexC] & 1 << bitC) == 0 )
                            {
                                indexC = -1;
                                bitC = 0;
                            }
                            if ( gameOver )
                            {
                                canvasObj.running = false;
                                linkActive = false;
                                onCommand(211, false);
                            }
                            else
                            {
                                switchScreen(0, true);
                            }
                        }
                        setKeyPressed(keyMap[index][0], false);
                        continue;
                    case -4:
                    case 54:
                        cycleOption((byte)1);
                        setKeyPressed(keyMap[index][0], false);
                        continue;
                    case -3:
                    case 52:
                        cycleOption((byte)-1);
                        setKeyPressed(keyMap[index][0], false);
                        continue;
                    case -2:
                    case 56:
                        if ( optionRow < 2 )
                        {
                            optionRow++;
                            rowScroll = 1;
                        }
                        setKeyPressed(keyMap[index][0], false);
                        continue;
                    case -1:
                    case 50:
                        if ( optionRow > 0 )
                        {
                            optionRow--;
                            rowScroll = -1;
                        }
                        setKeyPressed(keyMap[index][0], false);
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    public void sendOutputs()
    {
        Player2 player = (Player2)entities.elementAt(0);
        int newButtons = 0;
        for ( int i = keyMap.length; --i >= 0; )
        {
            // goalX has one bit per keyMap row; keyMap[i][1] is the button bit that key drives.
            if ( (goalX & 1 << i) > 0 ) newButtons |= 1 << keyMap[i][1];
        }

        // goalY has the previous call's buttons. Each button sends buttonMap[i][1] on press, [2]
        // while held and [3] on release, and 0 sends nothing. Button 0 is never sent.
        for ( int i = buttonMap.length; --i >= 1; )
        {
        	boolean oldState = (goalY & 1 << i) != 0;
            boolean newState = (newButtons & 1 << i) != 0;
            int     keyCode = 0;
            if ( newState )
            {
                if ( oldState ) keyCode = buttonMap[i][2];
                else keyCode = buttonMap[i][1];
            }
            else if ( oldState )
            {
                keyCode = buttonMap[i][3];
            }

            if ( keyCode == 0 ) continue;
            // Player 0 is handled locally; otherwise the code goes out as the fifth packet byte,
            // so only its low 8 bits arrive.
            if ( currentIndex == 0 ) player.handleCommand(keyCode, null);
            else connection.sendPacket(0,
            		connection.localId, 1015, 1, new byte[]{0, 0, 0, 0, (byte)keyCode});
        }

        goalY = newButtons;
    }

    private void evaluateOutcome()
	{
        accumulatedTime   = 0;
        Player2 player = (Player2)entities.elementAt(0);

        // accumulatedTime holds the round result: 0 still running, 1 ended without the goals, 2
        // goals met. With no hit or bomb goal, surviving the time limit counts as 2; otherwise 1
        // stands unless a goal check below raises it.
        if ( (eventFlags & 0x80000000) != 0 && elapsedMillis == 0L )
        {
            if ( (eventFlags & 7) == 0 && (eventFlags & 0x700) == 0 )
                accumulatedTime = 2;
            else
                accumulatedTime = 1;
        }

        int playerState = 0;
        if ( (eventFlags & 7) != 0 )
        {
            // Only the lowest set bit of each goal group (0x7 and 0x700) is checked, because the
            // tests are chained with else-if.
            if ( (eventFlags & 1) != 0 )
            {
                if ( player.bulletHitCount >= itemValueA ) playerState = 2;
            }
            else if ( (eventFlags & 2) != 0 )
            {
                if ( player.bulletHitCount >= hitLimit ) playerState = 2;
            }
            else if ( (eventFlags & 4) != 0 && hitLimit <= 0 )
            {
                playerState = 2;
            }
        }

        int bombState = 0;
        if ( (eventFlags & 0x700) != 0 )
        {
            if ( (eventFlags & 0x100) != 0 )
            {
                if ( player.bombCount >= itemValueB ) bombState = 2;
            }
            else if ( (eventFlags & 0x200) != 0 )
            {
                if ( player.bombCount >= height ) bombState = 2;
            }
            else if ( (eventFlags & 0x400) != 0 )
            {
                if ( height <= 0 )
                    bombState = 2;
                else if ( ents.size() == 0 && enemyOrder.size() == 0 && ammo >= collisionMap.length )
                    accumulatedTime = 1;
            }
        }

        // When both goal groups are set, both must reach state 2 for a result of 2.
        if ( (eventFlags & 7) != 0 && (eventFlags & 0x700) != 0 )
        {
            if ( playerState == 2 && bombState == 2 ) accumulatedTime = 2;
        }
        else if ( (eventFlags & 7) != 0 )
        {
            if ( playerState == 2 ) accumulatedTime = 2;
        }
        else if ( (eventFlags & 0x700) != 0 && bombState == 2 )
        {
            accumulatedTime = 2;
        }

        // Every wave has been spawned and cleared without a result, so the round ends as 1.
        if ( ents.size() == 0 && enemyOrder.size() == 0 &&
             ammo == collisionMap.length && accumulatedTime == 0 )
        {
            accumulatedTime = 1;
        }
    }

    private void setCountdown()
    {
        switch ( accumulatedTime )
        {
            case 1:
            case 2:
                countdown = 50;
                break;
            default:
                break;
        }
    }

    /**
     * zone detection
     */
    private void applyZoneResult()
    {
        Player2 player = (Player2)entities.elementAt(0);

        if ( gameOver )
        {
            if ( accumulatedTime != 0 ) finishRound();
        }
        else
        {
            if ( finished )
            {
                if ( accumulatedTime != 0 ) onCommand(8, false);
                return;
            }
            switch ( accumulatedTime )
            {
                case 1:
                    // While paused or blocked the record is left unchanged, but the screen still
                    // switches.
                    if ( !paused && !blocked )
                    {
                        // Only the first result of 1 on a cell below 10 adds to killCount and
                        // spawnCount; afterwards the cell holds 10.
                        if ( activeList[cursorX][cursorY] < 10 && dirty )
                        {
                            player.killCount++;
                            player.spawnCount++;
                        }
                        activeList[cursorX][cursorY] = 10;
                        updateBestScore();
                    }
                    switchScreen(4, true);
                    break;
                case 2:
                    if ( !paused && !blocked )
                    {
                        player.killCount++;
                        // scoreCount rises only when this cell had been set to 10 by an earlier
                        // result of 1.
                        if ( activeList[cursorX][cursorY] >= 10 && dirty )
                            player.scoreCount++;
                        activeList[cursorX][cursorY] = 0;
                        updateBestScore();
                        // difficulty2 stops at 12. From 3 on, bits 0 to 2 of bufferA bytes 1 and 2
                        // are set; the loadout screen tests those bits.
                        if ( !loaded && difficulty2 < 12 )
                        {
                            difficulty2++;
                            if ( difficulty2 >= 3 )
                            {
                                bufferA[1] = 7;
                                bufferA[2] = 7;
                            }
                        }
                    }
                    switchScreen(4, true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Resets enemy wave timing for level start.
     */
    private void resetWaves()
    {
        // elapsedMillis2 is the clock baseline the time limit is measured from.
        maxEnemies  = 1;
        ammo = 0;
        elapsedMillis2 = System.currentTimeMillis();
    }

    private void updateGame()
	{
		GameSprite player = (Player2)entities.elementAt(currentIndex);
		final int border = 20;
		// Keeps the player at least 20 px from either edge of the 240 px view. At screenX 310 with
		// width 16, the right gap is 14, so scrollX becomes 310 - (240 - 36) = 106 and the gap is
		// 20 again.
		if ( player.screenX - scrollX < border )
		{
			scrollX = player.screenX - border > 0 ? player.screenX - border : 0;
		}
		else if ( scrollX + 240 - (player.screenX + player.screenWidth) < border )
		{
			int px = player.screenX - (240 - (player.screenWidth + border));
			scrollX = px < cellSize - 240 ? px : cellSize - 240;
		}

		clampScroll();

		// While bit 0x10000 is set only the time limit keeps running; the rest of the update is
		// skipped.
		if ( (flags2 & 0x10000) != 0 )
		{
			if ( (eventFlags & 0x80000000) != 0 && accumulatedTime == 0 &&
					gameMode != 11 && elapsedMillis > 0L )
			{
				long time = System.currentTimeMillis();
				elapsedMillis -= time - elapsedMillis2;
				elapsedMillis2 = time;
			}
			return;
		}

        // Reads as (hasTarget && gameMode == 12) || gameMode == 3.
        if ( countdown > 0 &&
             (hasTarget && gameMode == 12 || gameMode == 3) )
        {
            if ( (eventFlags & 7) != 0 ||
            	 (eventFlags & 0x700) != 0 ||
                 (eventFlags & 0x80000000) != 0 )
            {
                // Inside the outer test this is false only when the time-limit bit is the sole
                // flag, e.g. eventFlags == 0x80000000; that case is settled by the timer code
                // further down.
                if ( (eventFlags & 7) != 0 || (eventFlags & 0x700) != 0 ||
                     (eventFlags & 0x80000000) == 0 )
                {
                    evaluateOutcome();
                }

                for ( int i = entities.size(); --i >= 0; )
                {
                    if ( ((Player2)entities.elementAt(i)).property <= 0 )
                    {
                        accumulatedTime = 1;
                    }
                }

                if ( accumulatedTime != 0 )
                {
                    if ( gameOver )
                    {
                        finishRound();
                    }
                    else if ( !hasTarget && accumulatedTime != 1 )
                    {
                        gameOver2 = true;
                        enterState(12);
                    }
                }
            }
            // When this reaches 0 the next update applies the result; after that countdown is
            // parked at -1 (idle).
            countdown--;
        }
        else if ( countdown == 0 )
        {
            if ( ((eventFlags & 7) != 0 ||
                  (eventFlags & 0x700) != 0 ||
                  (eventFlags & 0x80000000) != 0) &&
                 ((eventFlags & 7) != 0 ||
                  (eventFlags & 0x700) != 0 ||
                  (eventFlags & 0x80000000) == 0) )
            {
                evaluateOutcome();
            }

            for ( int i = entities.size(); --i >= 0; )
            {
                if ( ((Player2)entities.elementAt(i)).property <= 0 )
                {
                    accumulatedTime = 1;
                }
            }
            applyZoneResult();

            countdown = -1;
        }

        // time limit: count down while the round is still running
        if ( (eventFlags & 0x80000000) != 0 && accumulatedTime == 0 && gameMode != 11 )
        {
            if ( elapsedMillis > 0L )
            {
                long time = System.currentTimeMillis();
                elapsedMillis -= time - elapsedMillis2;
                elapsedMillis2 = time;
            }

            if ( elapsedMillis <= 0L )
            {
                // Clamping to exactly 0 matters because evaluateOutcome only treats the time limit
                // as expired when elapsedMillis == 0L; a negative remainder would be missed.
                elapsedMillis = 0L;
                // countdown is -1 only while no result is pending, so the expiry is evaluated
                // once; setCountdown then starts a 50-frame delay for any non-zero result.
                if ( countdown == -1 )
                {
                	evaluateOutcome();
                	setCountdown();
                }
            }
        }

        // spawn the next wave once the field is empty
        if ( ents.size() == 0 && enemyOrder.size() == 0 && accumulatedTime == 0 )
        {
            // collisionMap rows are waves of mapData indices; ammo is the next wave to spawn.
            if ( ammo < collisionMap.length )
            {
                int length = collisionMap[ammo].length;
                for ( int i = 0; i < length; i++ )
                {
                    createEntity(collisionMap[ammo][i], true);
                }
                ammo++;
                if ( (eventFlags & 7) == 0 &&
                     (eventFlags & 0x700) == 0 &&
                     (eventFlags & 0x80000000) != 0 &&
                     ammo == collisionMap.length && loaded )
                {
                    // A custom level with only a time limit replays its waves from the first, so
                    // enemies keep coming until the clock runs out.
                    ammo = 0;
                }
            }
            else if ( countdown == -1 && accumulatedTime == 0 )
            {
                // Both alternatives reduce to "no hit or bomb goal", so the round counts as 2 once
                // every wave is cleared.
                if ( (eventFlags & 7) == 0 &&
                     (eventFlags & 0x700) == 0 &&
                     (eventFlags & 0x80000000) == 0 ||
                     (eventFlags & 7) == 0 &&
                     (eventFlags & 0x700) == 0 &&
                     (eventFlags & 0x80000000) != 0 )
                {
                    accumulatedTime = 2;
                }
                else
                {
                	evaluateOutcome();
                }

                if ( gameOver )
                {
                    finishRound();
                }
                else
                {
                    gameOver2 = true;
                    setCountdown();
                    enterState(12);
                }
            }
        }
    }

    /**
     *  Return ptr to entity
     */
    public static GameSprite createEntity(int index, boolean isPlayer)
    {
    	GameSprite pPlObj = null;
    	// Returns null for an index outside mapData. Row layout: priority, type, flags, x, y,
    	// property, extraData, script bank, then a child count or power and the child indices.
    	if ( index >= 0 && index < mapData.length )
	    {
	        short[] data = mapData[index];
	        pPlObj = createObject(data[1], isPlayer);
	        pPlObj.priority = data[0];
	        pPlObj.flags      = data[2];
	        pPlObj.originX = 0;
	        pPlObj.originY = 0;
	        // Positions are kept in 16.16 fixed point alongside the integer screen position.
	        pPlObj.fixedX  = data[3] << 16;
	        pPlObj.fixedY  = data[4] << 16;
	        pPlObj.screenX = pPlObj.originX + data[3];
	        pPlObj.screenY = pPlObj.originY + data[4];

	        // harder random levels scale up the entity's values
	        int mode = 0;
	        if ( difficulty > 5 ) mode = randomInRange(0, 2);
	        else if ( difficulty <= 5 && difficulty > 2 ) mode = randomInRange(0, 1);

	        if ( mode != 0 && loaded )
	        {
	            // mode 1 adds half and mode 2 doubles the half, with integer division: a value of
	            // 7 becomes 10 or 13. This only happens on loaded levels.
	            pPlObj.property  = data[5] + data[5] / 2 * mode;
	            pPlObj.extraData = data[6] + data[6] / 2 * mode;
	        }
	        else
	        {
	            pPlObj.property  = data[5];
	            pPlObj.extraData = data[6];
	        }

	        pPlObj.scriptBank = data[7];
	        pPlObj.hitCount = index;

	        if ( pPlObj.scriptBank >= 0 && pPlObj.scriptBank < frameTable.length )
	        {
	            pPlObj.scriptCode = frameTable[pPlObj.scriptBank];
	        }

	        switch ( pPlObj.kind )
	        {
	            case 1:
	                if ( indexOfShort(keyList, (short)pPlObj.priority) != -1 ) pPlObj.flags |= 0x8000000;
	                break;

	            case 2:
	            {
	                if ( indexOfShort(keyList, (short)pPlObj.priority) != -1 ) pPlObj.flags |= 0x8000000;
	                SpriteGroup group = (SpriteGroup)pPlObj;
	                short n = data[8];
	                for ( int i = 0; i < n; i++ )
	                {
	                    // Children are built recursively and are not tested against keyList.
	                    GameSprite child = createEntity(data[9 + i], false);
	                    group.children.addElement(child);
	                }
	                break;
	            }

	            case 4:
	                if ( indexOfShort(altKeyList, (short)pPlObj.priority) != -1 ) pPlObj.flags |= 0x8000000;
	                ((Bomb)pPlObj).power = data[8];
	                break;

	            default:
	                break;
	        }
	    }
    	return pPlObj;
    }

    public void startLevel()
    {
        if ( !loaded ) startCampaignLevel(difficulty2);
        else startCustomLevel();
    }

    /**
     * checks the player's record against the goals of the given level
     */
    public boolean meetsRequirements(int level)
    {
        boolean met = true;
        // From level 3 on, the selected cell must already hold 10 or more, whatever the player's
        // counters are.
        if ( activeList[cursorX][cursorY] < 10 && level >= 3 ) return false;
        if ( entities != null )
        {
            int[] goals = goalTable[level];
            Player2 player = (Player2)entities.elementAt(0);
            if ( player.points < goals[0] ) met = false;
            if ( player.killCount < goals[1] ) met = false;
            if ( player.scoreCount < goals[2] ) met = false;
            if ( player.spawnCount < goals[3] ) met = false;
            // goals holds the minimum points, killCount, scoreCount and spawnCount, then an
            // inclusive percent range that applies only when both bounds are non-zero, then a
            // bufferC byte and bit that must be set, skipped when the byte is -1.
            if ( goals[4] != 0 && goals[5] != 0 )
            {
                int openCells = 0;
                int totalCells = 0;
                for ( int row = 0; row < 10; row++ )
                {
                    for ( int col = 0; col < 10; col++ )
                    {
                        if ( activeList[row][col] < 10 ) openCells++;
                        totalCells++;
                    }
                }
                // On the 10x10 grid totalCells is 100, so totalCells / 100 is 1 and percent equals
                // openCells; 37 open cells give 37.
                int percent = totalCells / 100 * openCells;
                if ( percent < goals[4] || percent > goals[5] ) met = false;
            }
            if ( goals[6] != -1 && (bufferC[goals[6]] & 1 << goals[7]) == 0 ) met = false;
        }
        return met;
    }

    public static int indexOfShort(short[] values, short value)
    {
        if ( values != null )
        {
            int i = values.length;
            while ( --i >= 0 )
            {
                // Searches from the end, so with duplicates the last index is returned; a null
                // array gives -1.
                if ( values[i] == value ) return i;
            }
        }
        return -1;
    }

    public synchronized void paintScreen(Graphics g)
    {
        switch ( screenId )
        {
            case 1:
                g.setColor(0xffffff);
                g.fillRect(0, 0, 240, 320);
                // Frames are centred on the fixed 240x320 screen using their width and height from
                // dataTable: a frame 200 px wide is drawn at x 20.
                drawImageFrame(g,
                        88,
                        ( 240 - dataTable[88][2] ) / 2,
                        ( 320 - dataTable[88][3] ) / 2,
                        0 );
                g.setColor(0x000000);
                g.fillTriangle(230, 312, 236, 312, 233, 317);// down arrow in the bottom-right corner
                break;
            case 2:
                g.setColor(0xffffff);
                g.fillRect(0, 0, 240, 320);
                drawImageFrame(g,
                        83,
                        ( 240 - dataTable[83][2] ) / 2 + 2,
                        ( 320 - dataTable[83][3] ) / 2,
                        0 );
                g.setColor(0x000000);
                g.fillTriangle(230, 312, 236, 312, 233, 317);
                break;
            case 3:
            	g.setColor(0xffffff);
                g.fillRect(0, 0, 240, 320);
                drawImageFrame(g,
                        84,
                        ( 240 - dataTable[84][2] ) / 2,
                        ( 320 - dataTable[84][3] ) / 2,
                        0 );
                g.setColor(0xffffff);
                g.fillTriangle(230, 312, 236, 312, 233, 317);
            	break;
            case 11:
                paintScreen2(g);
                break;
            case 13:
            case 43:
            {
            	g.setColor(0, 0, 0xff);
            	g.fillRect(0, 0, 240, 320);
                Font font = Font.getDefaultFont();
                g.setColor(0xff, 0xff, 0xff);
                String text;
                if ( lastIndex == 36 )
                {
                    g.setColor(0xff, 0xff, 0xff);
                    String title = getMessage(6);
                    g.drawString(title,
                            240 - font.stringWidth(title) - 2,
                            320 - font.getHeight() - 2,
                            Graphics.TOP | Graphics.LEFT);
                    text = getMessage(339);
                }
                else
                {
                    text = getMessage(113);
                }
                // With a font height of 16, textY is (320 - 30) / 2 = 145.
                int textY = (320 - (font.getHeight() + 4 + 10)) / 2;
                g.drawString(text,
                        (240 - font.stringWidth(text)) / 2,
                        textY,
                        Graphics.TOP | Graphics.LEFT);
                break;
            }
            default:
                break;
        }
    }
}
