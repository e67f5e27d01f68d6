import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The single-player game, one test a job, as a user plays it: keys and soft keys on headless
 * MicroEmulator, the location stand-in walking a small track (one fix per GPS start).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GPSShooterGameTest extends ShooterHarness {
    static File track;

    @BeforeClass
    public static void startGame() throws Exception {
        start();
        // origin, 150 m east (twice), 350 m east, then far away
        track = new File(home, "track.txt");
        FileWriter w = new FileWriter(track);
        w.write("52.0 13.0\n52.0 13.002189\n52.0 13.002189\n52.0 13.0051\n52.0 13.1\n");
        w.close();
        System.setProperty("gps.interval.ms", "200");
    }

    static void gpsStart() throws Exception {
        menu();
        select("GPS Shooter", 0);
        select("New game", 0);
        await(Form.class, "GPS");
        assertTrue(press("Yes"));
    }

    @Test
    public void a_newGpsGameTakesTheFixAndOpensTheZoneMapThere() throws Exception {
        gpsStart(); // no receiver yet: the alert, then the question again
        dismiss((Alert) await(Alert.class, null));
        await(Form.class, "GPS");
        System.setProperty("gps.track", track.getPath());
        assertTrue(press("Yes"));
        select("Single player", 0); // new campaign
        select("Zone size", 0); // 100 m
        awaitMode(5, 10000);
        GPSShooter g = g();
        assertTrue(num(g, "locationEnabled") == 1);
        assertEquals(100, num(g, "areaWidth"));
        assertEquals(5, num(g, "pickedRow")); // the centre cell holds the position
        assertEquals(5, num(g, "pickedColumn"));
    }

    @Test
    public void b_zoneBriefingLoadoutFlyInAndPlay() throws Exception {
        key(53);
        awaitMode(2, 10000);
        assertTrue(((String[]) get(g(), "captionLines")).length > 0);
        fireUntil(6);
        key(54); // ship 2 is locked
        key(53);
        Thread.sleep(500);
        assertEquals(6, GPSShooter.gameMode);
        key(52);
        key(53);
        awaitMode(3, 10000);
        int x = player().screenX;
        hold(52, 400);
        assertTrue(player().screenX < x);
        da().keyPressed(53);
        Thread.sleep(300);
        assertTrue(GPSShooter.effects.size() > 0); // shots
        da().keyReleased(53);
        assertTrue(GPSShooter.enemies.size() > 0); // the first wave
        for (int i = 0; i < 200 && (player().property == 20000 || player().bulletHitCount == 0); i++)
            play(false, 100);
        assertTrue(player().property < 20000);
        assertTrue(player().bulletHitCount > 0);
    }

    @Test
    public void c_pauseShowsTheBriefingAndQuittingAsksFirst() throws Exception {
        key(48);
        awaitMode(2, 5000);
        assertTrue(num(g(), "paused") == 1);
        fireUntil(3);
        assertFalse(num(g(), "paused") == 1);
        key(-7);
        await(Form.class, "Exit");
        assertTrue(press("No"));
        awaitMode(3, 5000);
        assertTrue(((GameScreen) get(g(), "canvas")).rendering);
    }

    @Test
    public void d_roundEndsWithResultsTheCellChangesSideAndTheStatsCount() throws Exception {
        assertTrue("exit flight", play(false, 150000));
        awaitMode(4, 5000); // results: goals met
        GPSShooter g = g();
        assertEquals(2, num(g, "stageResult"));
        key(53); // back to the map; walking 150 m east moved the player one cell
        awaitMode(5, 10000);
        assertEquals(6, num(g, "pickedColumn"));
        assertEquals(1, readInt(record(6), 8)); // battles
        key(53); // next zone, lost this time
        fireUntil(6);
        fireUntil(3);
        play(true, 60000);
        awaitMode(4, 5000);
        assertEquals(1, num(g, "stageResult"));
        assertEquals(10, ((byte[][]) get(g, "grid"))[5][6]); // the enemy's now
        key(53);
        awaitMode(5, 10000);
        assertEquals(1, readInt(record(6), 32)); // times defeated
    }

    @Test
    public void e_restartContinuesTheMapAndTheEnemyMovedWhileAway() throws Exception {
        byte[] trip = record(6);
        trip[47] = 3; // past the first three zones, the map's own cells show
        writeRecord(6, trip);
        writeRecord(5, new java.io.ByteArrayOutputStream() {
            {
                new java.io.DataOutputStream(this).writeLong(System.currentTimeMillis() - 60 * 3600000L);
            }
        }.toByteArray());
        double lat = ((Double) get(g(), "originLatitude")).doubleValue(), lon = ((Double) get(g(), "originLongitude")).doubleValue();
        restart();
        await(Form.class, "Exit"); // "moves left: continue?"
        byte[] saved = record(7);
        byte[][] grid = (byte[][]) get(g(), "grid");
        for (int i = 0; i < 100; i++)
            assertEquals(saved[i] >= 10, grid[i / 10][i % 10] >= 10);
        assertTrue(press("Yes"));
        await(Form.class, "GPS");
        assertTrue(press("Yes")); // 350 m east of the origin
        boolean turns = false;
        for (int i = 0; i < 400 && GPSShooter.gameMode != 5; i++, Thread.sleep(25))
            turns |= GPSShooter.gameMode == 9;
        awaitMode(5, 10000);
        assertTrue(turns);
        assertEquals(0, num(g(), "movesLeft"));
        assertEquals(lat, ((Double) get(g(), "originLatitude")).doubleValue(), 0);
        assertEquals(lon, ((Double) get(g(), "originLongitude")).doubleValue(), 0);
        assertEquals(300, num(g(), "mapX") - num(g(), "originX")); // whole cells east of the origin
        assertEquals(5, num(g(), "pickedRow")); // the cell of the position, not the enemy's last
        assertEquals(8, num(g(), "pickedColumn"));
        key(53); // a zone is picked
        awaitMode(2, 10000);
    }

    @Test
    public void f_outsideTheAreaTheGameOffersToPlayWithoutGps() throws Exception {
        quit();
        gpsStart(); // far away now
        select("Single player", 1); // continue
        await(Form.class, "GPS");
        assertTrue(press("Yes")); // start without GPS
        awaitMode(2, 10000);
        assertTrue(num(g(), "levelLoaded") == 1); // a generated level
        fireUntil(6);
        fireUntil(3);
        assertTrue(GPSShooter.enemies.size() > 0);
        quit();
        menu(); // without GPS the saved map comes back
        select("GPS Shooter", 0);
        select("New game", 0);
        await(Form.class, "GPS");
        assertTrue(press("No"));
        select("Single player", 1);
        awaitMode(5, 10000);
        quit();
        menu();
    }

    @Test
    public void g_demoAndPracticePlayALevel() throws Exception {
        select("GPS Shooter", 1);
        for (int i = 0; i < 200 && GPSShooter.gameMode == 3; i++) // still the last game's
            Thread.sleep(25);
        awaitMode(3, 10000);
        assertTrue(num(g(), "demoMode") == 1);
        long time = GPSShooter.timeLimit;
        int x = player().screenX;
        boolean moved = false; // the recorded commands fly left and right, so it is watched
        for (int i = 0; i < 40; i++, Thread.sleep(100))
            moved |= player().screenX != x;
        assertTrue(GPSShooter.timeLimit < time); // the demo level has a clock
        assertTrue(moved); // flown by the recorded commands
        quit();
        menu();
        select("GPS Shooter", 4);
        select("Help", 0); // practice
        awaitMode(2, 10000);
        assertTrue(num(g(), "freePlay") == 1);
        fireUntil(6);
        fireUntil(3);
        assertTrue(GPSShooter.enemies.size() > 0);
        quit();
        menu();
        select("GPS Shooter", 2);
        select("Records", 0);
        String stats = ((StringItem) ((Form) await(Form.class, "Statistics")).get(0)).getText();
        assertTrue(stats, stats.indexOf("Battles\n  1") > 0);
    }

    static int readInt(byte[] b, int at) {
        return (b[at] << 24) | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | (b[at + 3] & 255);
    }
}
