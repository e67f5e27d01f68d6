/*
 * Runs the game's rule code directly on the MIDlet left at the English main menu: image and level
 * loading, formation scripts, GPS-to-cell conversion, the cell-capture turn, round outcomes, saved
 * records, script limits, aimed shots, peer object records, sprite numbering and the screen stack.
 * Private members are reached through the harness's reflective get, set, num and call. The game
 * keeps most of this state in statics such as entities, enemies, byteRows and goalFlags, so tests
 * set up what they rely on with initVectors, loadData or direct assignments before calling in.
 */
import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the game's jobs rest on, run on the MIDlet waiting at its main menu. */
public class GameRulesTest extends ShooterHarness {
    /**
     * The one running MIDlet, captured once the main menu is up, so instance state persists
     * between tests.
     */
    static GPSShooter g;

    @BeforeClass
    public static void startGame() throws Exception {
        // English locale, so menu() waits for the title "GPS Shooter".
        start();
        menu();
        g = g();
    }

    /**
     * Marks data entries 0 to 3 as used and loads them, then casts the first two loaded resources
     * into mapData and byteRows; run before each loadLevel so every level starts from freshly
     * loaded tables.
     */
    static void loadData() {
        GPSShooter.resetDataFlags();
        for (int i = 0; i < 4; i++)
            GPSShooter.markDataUsed(i);
        GPSShooter.loadMarkedData();
        GPSShooter.mapData = (short[][]) GPSShooter.resources[0];
        GPSShooter.byteRows = (byte[][]) GPSShooter.resources[1];
    }

    @Test
    public void thePacksLoadAsTheGameReadsThem() throws Exception {
        // At least 109 images, and every one must load with positive values in dataTable columns
        // 2, 3 and 6.
        assertTrue(GPSShooter.imageCount >= 109);
        GPSShooter.resetUsageFlags();
        for (int i = 0; i < GPSShooter.imageCount; i++)
            GPSShooter.markImageUsed(i);
        GPSShooter.loadMarkedImages();
        for (int i = 0; i < GPSShooter.imageCount; i++) {
            assertNotNull("image " + i, GPSShooter.images[i]);
            assertTrue(GPSShooter.dataTable[i][2] > 0 && GPSShooter.dataTable[i][3] > 0 && GPSShooter.dataTable[i][6] > 0);
        }
        // Entry 53 gets a stricter check: at least 10 in both columns 2 and 3.
        assertTrue(GPSShooter.dataTable[53][2] >= 10 && GPSShooter.dataTable[53][3] >= 10);
        g.initVectors();
        // Levels 0 to 14 must load with result 0; level 15 returns -1 below, so there are exactly
        // 15 levels.
        for (int level = 0; level <= 14; level++) {
            loadData();
            assertEquals(0, call(g, "loadLevel", level));
            short[][] waves = (short[][]) get(g, "waveTargets");
            assertTrue(waves.length > 0);
            int main = 0;
            for (short[] wave : waves)
                for (short row : wave) {
                    // Builds each wave row as an entity without adding it, then sums the children
                    // of kind-2 groups as the level's countable targets.
                    GameSprite s = GPSShooter.createEntity(row, false);
                    main += s instanceof SpriteGroup && s.kind == 2 ? ((SpriteGroup) s).children.size() : 0;
                }
            // This compares only when goal bit 0 is set.
            if ((GPSShooter.goalFlags & 1) != 0) // "destroy all": the level counts them all
                assertEquals(main, GPSShooter.mainTargetGoal);
        }
        loadData();
        assertEquals(-1, call(g, "loadLevel", 15));
        // Skipping from level 13 builds a much longer wave list, whose length is checked against
        // the sum in the comment.
        assertEquals(0, call(g, "skipLevel", 13));
        assertEquals(446, ((short[][]) get(g, "waveTargets")).length); // 350 + 96 pool rows
    }

    @Test
    public void scriptsFlyAFormationInAndItFires() throws Exception {
        loadData();
        call(g, "loadLevel", 0);
        g.initVectors();
        // The player must sit at entities index 0, where the harness's player() and the scripts
        // look for it.
        GPSShooter.entities.addElement(new PlayerSprite());
        SpriteGroup group = (SpriteGroup) GPSShooter.createEntity(((short[][]) get(g, "waveTargets"))[0][0], true);
        // Per the assertion below, 100 updates are enough for the first group of level 0 to settle
        // at y = 40.
        for (int i = 0; i < 100; i++)
            group.update(true);
        assertEquals(40, group.screenY); // flown in
        int x = group.screenX;
        for (int i = 0; i < 100; i++)
            group.update(true);
        assertTrue(group.screenX != x); // patrolling
        // Shots from the group's ships go into airObjects, so a non-empty list shows they fired.
        assertTrue(GPSShooter.airObjects.size() > 0); // its ships fire
    }

    @Test
    public void positionsBecomeCells() throws Exception {
        set(g, "areaWidth", Integer.valueOf(100));
        set(g, "areaHeight", Integer.valueOf(100));
        // At latitude and longitude 0, p[0] is 6378137, the WGS 84 equatorial radius in metres,
        // and p[1] is 0.
        int[] p = g.toEarthCoordinates(0.0, 0.0);
        assertEquals(6378137, p[0]);
        assertEquals(0, p[1]);
        g.toEarthCoordinates(52.0, 13.0); // the origin
        // Degrees of longitude for 250 m at 52 degrees north: one degree there spans about 111320
        // * cos 52 = 68536 m, so this is about 0.00365 degrees.
        double east250 = 250 / (111320 * Math.cos(Math.toRadians(52)));
        // 250 m east truncates to 200 and 250 m west to -200, so offsets snap to whole 100-unit
        // cells toward zero.
        assertEquals(200, g.gridOffset(52.0, 13.0 + east250, 0)); // whole cells of 100 m
        assertEquals(-200, g.gridOffset(52.0, 13.0 - east250, 0));
        // Moving north gives a negative offset on axis 1, because screen y grows downward.
        assertEquals(-200, g.gridOffset(52.0 + 250 / 111250.0, 13.0, 1)); // north is up
        // A fifth of 250 m is 50 m, still inside the origin cell, so the offset is 0.
        assertEquals(0, g.gridOffset(52.0, 13.0 + east250 / 5, 0));
        set(g, "latitude", Double.valueOf(52.0));
        set(g, "longitude", Double.valueOf(13.0));
        call(g, "initBoardLayout");
        g.initArea();
        // With the player at the origin, the picked cell is row 5, column 5.
        assertEquals(5, num(g, "pickedRow")); // the centre cell
        assertEquals(5, num(g, "pickedColumn"));
        assertTrue(g.isInsideArea());
        set(g, "mapX", Integer.valueOf(num(g, "minX") + 250));
        set(g, "mapY", Integer.valueOf(num(g, "minY") + 120));
        int[] cell = g.mapPosition();
        // The offsets 250 and 120 from the area's corner land in column 2 and row 1, that is whole
        // 100-unit steps.
        assertEquals(2, call(g, "toCellX", cell[0]));
        assertEquals(1, call(g, "toCellY", cell[1]));
        set(g, "mapX", Integer.valueOf(num(g, "maxX") + 1));
        assertFalse(g.isInsideArea());
    }

    @Test
    public void theEnemyTakesACellNextToItsOwn() throws Exception {
        byte[][] grid = new byte[10][10];
        grid[0][0] = 10;
        set(g, "grid", grid);
        assertEquals(13, g.countNeighbors(0, 0, 10)); // side 10 plus three opposite neighbours
        // From the empty cell (1,1), counting cells of value 0 gives 1.
        assertEquals(1, g.countNeighbors(1, 1, 0));
        g.smoothCells();
        grid = (byte[][]) get(g, "grid");
        // After smoothing, the lone enemy cell holds 13, the neighbour count found above, and
        // untouched cells stay 0.
        assertEquals(13, grid[0][0]);
        assertEquals(0, grid[5][5]);
        for (String[] f : new String[][] { { "movesLeft", "1" }, { "turnStep", "0" }, { "firstSideTurns", "1" }, { "firstSide", "10" } })
            set(g, f[0], f[0].equals("movesLeft") ? (Object) Integer.valueOf(f[1]) : (Object) Byte.valueOf(f[1]));
        // One move for side 10 must take exactly one more cell next to its own, so two cells end
        // at 10 or above.
        g.stepTurn();
        grid = (byte[][]) get(g, "grid");
        int enemy = 0;
        for (byte[] row : grid)
            for (byte c : row)
                enemy += c >= 10 ? 1 : 0;
        assertEquals(2, enemy);
        int r = num(g, "pickedRow"), c = num(g, "pickedColumn");
        // The picked cell is moved onto the captured cell, which must lie in rows and columns 0 to
        // 1 beside (0,0).
        assertTrue(grid[r][c] >= 10 && r <= 1 && c <= 1); // the taken cell is shown
    }

    @Test
    public void goalsDecideTheRound() throws Exception {
        g.initVectors();
        PlayerSprite p = new PlayerSprite();
        GPSShooter.entities.addElement(p);
        set(g, "waveTargets", new short[2][0]);
        set(g, "nextWave", Integer.valueOf(0));
        // Needs 3 kills for the main goal and 2 pickups for the special goal; the two waves are
        // empty and none has been sent. Results: 2 of 3 kills gives 0 (undecided), 3 gives 2; the
        // sign bit alone gives 2, and with bit 0 and no kills gives 1; flags 0x101 also need both
        // pickups before giving 2.
        Object[][] cases = { // goalFlags, kills, pickups, clock, result
                { 1, 2, 0, 0L, 0 }, { 1, 3, 0, 0L, 2 }, { Integer.MIN_VALUE, 0, 0, 0L, 2 }, { Integer.MIN_VALUE | 1, 0, 0, 0L, 1 },
                { 0x101, 3, 1, 0L, 0 }, { 0x101, 3, 2, 0L, 2 } };
        GPSShooter.mainTargetGoal = 3;
        GPSShooter.specialTargetGoal = 2;
        for (Object[] k : cases) {
            GPSShooter.goalFlags = ((Integer) k[0]).intValue();
            // Kills are fed in through bulletHitCount and pickups through bombCount.
            p.bulletHitCount = ((Integer) k[1]).intValue();
            p.bombCount = ((Integer) k[2]).intValue();
            GPSShooter.timeLimit = ((Long) k[3]).longValue();
            call(g, "evaluateOutcome");
            assertEquals(k[4], get(g, "stageResult"));
        }
        GPSShooter.goalFlags = 1;
        p.bulletHitCount = 0;
        set(g, "nextWave", Integer.valueOf(2)); // every wave out and gone, goal missed
        call(g, "evaluateOutcome");
        assertEquals(1, get(g, "stageResult"));
    }

    @Test
    public void recordsComeBackAsSaved() throws Exception {
        g.initVectors();
        PlayerSprite p = new PlayerSprite();
        GPSShooter.entities.addElement(p);
        p.roundCount = 4;
        p.deathCount = 2;
        // 3725000 ms = 1 h 2 min 5 s, large enough to show play time survives beyond 16 bits.
        p.playTime = 3725000L;
        set(g, "campaignLevel", Byte.valueOf((byte) 5));
        byte[][] grid = new byte[10][10];
        grid[3][7] = 14;
        set(g, "grid", grid);
        set(g, "mapReady", Boolean.TRUE);
        GPSShooter.unlocksA = new byte[] { 7, 1, 0 };
        GPSShooter.unlocksC = new byte[] { 0, 0, 4 };
        set(g, "originLatitude", Double.valueOf(52.25));
        set(g, "originLongitude", Double.valueOf(13.5));
        set(g, "originX", Integer.valueOf(3836461));
        set(g, "areaWidth", Integer.valueOf(5000));
        // Records 4 to 8 are written and later read as a set, each covering part of the state set
        // above.
        for (int id = 4; id <= 8; id++)
            g.saveRecord(id);
        // A new player replaces index 0 so the loaded values must arrive in a fresh object, not
        // one still holding them.
        GPSShooter.entities.setElementAt(p = new PlayerSprite(), 0);
        set(g, "campaignLevel", Byte.valueOf((byte) 0));
        set(g, "grid", new byte[10][10]);
        GPSShooter.unlocksA = new byte[3];
        GPSShooter.unlocksC = new byte[3];
        set(g, "originLatitude", Double.valueOf(0));
        set(g, "originX", Integer.valueOf(0));
        set(g, "areaWidth", Integer.valueOf(100));
        set(g, "startTime", Long.valueOf(0));
        for (int id = 4; id <= 8; id++)
            call(g, "loadRecord", id);
        assertEquals(4, p.roundCount);
        assertEquals(2, p.deathCount);
        assertEquals(3725000L, p.playTime);
        assertEquals(5, num(g, "campaignLevel"));
        assertEquals(14, ((byte[][]) get(g, "grid"))[3][7]);
        assertArrayEquals(new byte[] { 7, 1, 0 }, GPSShooter.unlocksA);
        assertArrayEquals(new byte[] { 0, 0, 4 }, GPSShooter.unlocksC);
        assertEquals(52.25, ((Double) get(g, "originLatitude")).doubleValue(), 0);
        assertEquals(13.5, ((Double) get(g, "originLongitude")).doubleValue(), 0);
        assertEquals(3836461, num(g, "originX"));
        assertEquals(5000, num(g, "areaWidth"));
        assertTrue(System.currentTimeMillis() - ((Long) get(g, "startTime")).longValue() < 60000);
    }

    @Test
    public void scriptsOutgrowingTheStackOrMovingNoDistanceRunOn() throws Exception {
        byte[] loops = new byte[17 * 3]; // LOOPs nested 17 deep, one more than the stack holds
        for (int i = 0; i < loops.length; i += 3)
            loops[i] = 19;
        byte[][] saved = GPSShooter.byteRows;
        // a SUBROUTINE calling itself; the LOOPs; speed 1, a wave of slow speeds (no length) and a
        // slide to (3,4) whose speed changes over 5/10 px
        GPSShooter.byteRows = new byte[][] { { 17, 0, 0, 0, 0 }, loops,
                { 11, 1, 22, 0, 10, 0, 10, 0, 1, 0, 1, 23, 0, 3, 0, 4, 2, 10 } };
        try {
            GameSprite s = null;
            // Each bank runs on a fresh sprite for at most 40 steps and must reach finished,
            // rather than overflow the stack, loop forever or stall on a zero-length move.
            for (int bank = 0; bank < 3; bank++) {
                s = new GameSprite();
                s.scriptCode = GPSShooter.byteRows[bank];
                s.ready = true;
                for (int i = 0; i < 40 && !s.finished; i++)
                    s.stepScript(true);
                assertTrue("bank " + bank, s.finished);
            }
            // Only the last bank moves the sprite, so its final position must be the slide target
            // (3,4).
            assertEquals(3, s.screenX);
            assertEquals(4, s.screenY);
        } finally {
            GPSShooter.byteRows = saved;
        }
    }

    @Test
    public void anAimedShotAtATargetOnTheShootersCentreFliesAsOneWithoutTarget() {
        g.initVectors();
        PlayerSprite p = new PlayerSprite();
        GameSprite e = new GameSprite();
        e.kind = 1;
        // Shooter and target are both 20 x 20 at (100,200), so the aiming vector has length zero.
        p.width = e.width = p.height = e.height = 20;
        p.screenX = e.screenX = 100;
        p.screenY = e.screenY = 200;
        // fixedX and fixedY hold the position in 16.16 fixed point, 100 << 16 being x = 100.
        p.fixedX = 100 << 16;
        p.fixedY = 200 << 16;
        GPSShooter.enemies.addElement(e);
        GPSShooter.spawnEvent(p, (byte) 6, (byte) 0);
        Effect shot = (Effect) GPSShooter.effects.lastElement();
        // With no direction to aim along, the shot gets 5 << 16 on both axes, 5 px per step in
        // 16.16.
        assertEquals(5 << 16, shot.velX);
        assertEquals(5 << 16, shot.velY);
    }

    @Test
    public void aPeersRecordOfASpriteThisPhoneLacksIsSkippedWhole() throws Exception {
        GameSprite known = new GameSprite();
        known.spriteIndex = 3;
        Vector v = new Vector();
        v.addElement(known);
        byte[] b = { 5, 0, 10, 0, 20, -1, 28, 0, 0, // sprite 5 tracking entities[0]
                3, 0, 30, 0, 40, -1, 0, -1 }; // sprite 3 at (30,40), then the end
        // The list holds only sprite 3, so the reader must skip sprite 5's whole record; reading
        // it short would misalign the stream and give sprite 3 the wrong position.
        g.loadObjects(v, new java.io.DataInputStream(new java.io.ByteArrayInputStream(b)));
        assertEquals(30, known.screenX);
        assertEquals(40, known.screenY);
    }

    @Test
    public void spriteNumbersSkipThePeerRecordMarks() {
        GameSprite.nextSpriteIndex = -4;
        // The index comes from a counter shared by all GameSprite subclasses, Drone and Bomb
        // alike.
        assertEquals(-4, new Drone().spriteIndex);
        assertEquals(-3, new Bomb().spriteIndex);
        assertEquals(1, new Drone().spriteIndex); // not -2, -1 or 0
    }

    @Test
    public void theScreenStackPopsTheScreenPushedLast() throws Exception {
        // Duplicates are kept, and the pops come back in reverse order of the pushes.
        for (int screen : new int[] { 5, 18, 5 })
            g.pushObject(screen);
        assertEquals(5, call(g, "popObject"));
        assertEquals(18, call(g, "popObject"));
        assertEquals(5, call(g, "popObject"));
    }
}
