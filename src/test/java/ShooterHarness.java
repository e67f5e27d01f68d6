/*
 * Base for the GPSShooter tests: it starts MicroEmulator's headless runner on a daemon thread and
 * polls until a MIDlet shows a screen, then offers static helpers to drive it. Input goes straight
 * to the emulator's DisplayAccess as key codes and command actions, and the wait helpers poll
 * every 25 ms with fixed limits, failing with the current screen and gameMode. Reflective get,
 * set, num and call reach private game state, and record and writeRecord read and write record 1
 * of the game's ByteStorage stores. All state is static, so there is one emulator and one MIDlet
 * per test class.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs GPSShooter in headless MicroEmulator (240x320) and drives it with keys and soft keys. */
class ShooterHarness {
    /**
     * Temporary home directory of the current run, made fresh by each start.
     */
    static File home;

    static void start() throws Exception {
        start("en-US");
    }

    /** Starts with this microedition.locale; after: Headless arguments that follow the class name. */
    static void start(String locale, String... after) throws Exception {
        // user.home and microedition.locale are set before the emulator thread starts, so the run
        // begins in a new empty directory and the MIDlet sees this locale.
        home = Files.createTempDirectory("shooter").toFile();
        System.setProperty("user.home", home.getPath());
        System.setProperty("microedition.locale", locale);
        // File-backed record stores, the system class loader so tests can reach GPSShooter's
        // classes and statics, and a 240 x 320 screen; extra arguments are appended after the
        // MIDlet class name.
        java.util.List<String> list = new java.util.ArrayList<String>(java.util.Arrays.asList("--rms", "file",
                "--appclassloader", "system", "--logCallLocation", "false", "--resizableDevice", "240", "320", "GPSShooter"));
        list.addAll(java.util.Arrays.asList(after));
        final String[] args = list.toArray(new String[0]);
        Thread t = new Thread() {
            public void run() {
                Headless.main(args);
            }
        };
        // Daemon, so the emulator thread does not keep the JVM alive when the tests end.
        t.setDaemon(true);
        t.start();
        // Waits up to 400 x 25 ms = 10 s for a MIDlet access, a display and a current screen; on
        // timeout it returns anyway and the first wait helper reports the failure.
        for (int i = 0; i < 400 && (MIDletBridge.getMIDletAccess() == null || da() == null || da().getCurrent() == null); i++)
            Thread.sleep(25);
    }

    static DisplayAccess da() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static GPSShooter g() {
        return (GPSShooter) MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Searches the class and then its superclasses, so fields declared in a parent class are found
     * too; the first match is made accessible.
     */
    static Field field(Class c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        throw new NoSuchFieldException(name);
    }

    static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    static int num(Object o, String name) throws Exception {
        Object v = get(o, name);
        // Booleans read as 1 or 0 and any Number as its int value, so byte, short and boolean
        // fields compare with plain ints.
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    static void set(Object o, String name, Object v) throws Exception {
        field(o.getClass(), name).set(o, v);
    }

    /**
     * Matches only on name and argument count, starting at the object's own class, so the boxed
     * arguments must fit the first such method found; exceptions thrown inside arrive wrapped in
     * InvocationTargetException.
     */
    static Object call(Object o, String name, Object... args) throws Exception {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
        throw new NoSuchMethodException(name);
    }

    /**
     * Relies on the player being element 0 of entities.
     */
    static PlayerSprite player() {
        return (PlayerSprite) GPSShooter.entities.elementAt(0);
    }

    /**
     * The 120 ms pauses give the game loop time to see the press and then the release as separate
     * events.
     */
    static void key(int code) throws Exception {
        da().keyPressed(code);
        Thread.sleep(120);
        da().keyReleased(code);
        Thread.sleep(120);
    }

    static void hold(int code, long ms) throws Exception {
        da().keyPressed(code);
        Thread.sleep(ms);
        da().keyReleased(code);
    }

    /**
     * Polls up to 400 x 25 ms = 10 s; a null title accepts any screen of the given type.
     */
    static Displayable await(Class type, String title) throws Exception {
        for (int i = 0; i < 400; i++) {
            Displayable d = da().getCurrent();
            if (type.isInstance(d) && (title == null || title.equals(d.getTitle())))
                return d;
            Thread.sleep(25);
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + title + ", but " + da().getCurrent() + " on screen " + num(g(), "screenId") + ", gameMode " + GPSShooter.gameMode);
    }

    /** Waits until gameMode is mode on the game canvas (screen 11). */
    static void awaitMode(int mode, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Both must hold: the mode alone could match while another screen is still showing.
        while (!(GPSShooter.gameMode == mode && num(g(), "screenId") == 11)) {
            assertTrue("gameMode " + GPSShooter.gameMode + " instead of " + mode + " on screen " + num(g(), "screenId"), System.currentTimeMillis() < end);
            Thread.sleep(25);
        }
    }

    /** Presses fire on the text and loadout screens until gameMode is mode (a press a page). */
    static void fireUntil(int mode) throws Exception {
        for (int i = 0; i < 400 && GPSShooter.gameMode != mode; i++) {
            int m = GPSShooter.gameMode;
            // Modes 2, 4 and 6 are the pages that wait for fire; 53 is the MIDP code for key 5,
            // and the 300 ms pause lets a page change before the next press.
            if (m == 2 || m == 4 || m == 6) {
                key(53);
                Thread.sleep(300);
            }
            Thread.sleep(25);
        }
        awaitMode(mode, 5000);
    }

    static boolean press(String label) throws Exception {
        Displayable d = da().getCurrent();
        // The emulator's Displayable keeps its commands behind a non-public getCommands method,
        // read here by reflection; returns false if no label matches.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(d);
        for (int i = 0; i < commands.size(); i++)
            if (((Command) commands.elementAt(i)).getLabel().equals(label)) {
                da().commandAction((Command) commands.elementAt(i), d);
                return true;
            }
        return false;
    }

    static void select(String title, int row) throws Exception {
        List l = (List) await(List.class, title);
        // Selecting the row and sending SELECT_COMMAND mimics a user picking an entry of an
        // implicit list.
        l.setSelectedIndex(row, true);
        da().commandAction(List.SELECT_COMMAND, l);
        // Waits up to 5 s for the list to leave the screen, so the next call sees the following
        // screen.
        for (int i = 0; i < 200 && da().getCurrent() == l; i++)
            Thread.sleep(25);
    }

    static void dismiss(Alert a) {
        da().commandAction(Alert.DISMISS_COMMAND, a);
    }

    /** Leaves the game with the right soft key and Yes on the Exit question. */
    static void quit() throws Exception {
        // -7 is the right soft key, which opens the Exit question.
        key(-7);
        await(Form.class, "Exit");
        assertTrue(press("Yes"));
    }

        static void menu() throws Exception {
        menu("GPS Shooter");
    }

    /** Back to the main menu, titled title: a key ends the splash screens, Back leaves the lists. */
    static List menu(String title) throws Exception {
        // Up to 20 tries, 150 ms apart: Back where the screen has it, otherwise a tap on key 5 to
        // end a splash page.
        for (int i = 0; i < 20 && !title.equals(da().getCurrent().getTitle()); i++) {
            if (!press("Back")) {
                da().keyPressed(53);
                Thread.sleep(50);
                da().keyReleased(53);
            }
            Thread.sleep(150);
        }
        return (List) await(List.class, title);
    }

    /**
     * Plays: keeps fire held and steers under the lowest enemy (or, diving, into the first one)
     * until gameMode is no longer 3, 11 or 12. Returns whether the exit flight (12) was seen.
     */
    static boolean play(boolean dive, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        int heldX = 0, heldY = 0;
        boolean exit = false;
        // Fire (key 5) stays held the whole time, except when diving.
        if (!dive)
            da().keyPressed(53);
        while (System.currentTimeMillis() < end && (GPSShooter.gameMode == 3 || GPSShooter.gameMode == 11 || GPSShooter.gameMode == 12)) {
            exit |= GPSShooter.gameMode == 12;
            PlayerSprite p = player();
            // best starts below any screen y, so the first kind-1 child always becomes the target;
            // a larger screenY means lower on the screen.
            int tx = p.screenX, ty = dive ? p.screenY : 0, best = -1000;
            for (int i = 0; i < GPSShooter.enemies.size(); i++) {
                Vector kids = ((SpriteGroup) GPSShooter.enemies.elementAt(i)).children;
                for (int j = 0; j < kids.size(); j++) {
                    GameSprite e = (GameSprite) kids.elementAt(j);
                    if (e.kind == 1 && e.screenY > best) {
                        best = e.screenY;
                        // Aims so the centres line up: for an enemy 30 wide and a player 20 wide,
                        // it aims 5 px right of the enemy's left edge.
                        tx = e.screenX + (e.width - p.width) / 2;
                        ty = dive ? e.screenY : ty;
                    }
                }
            }
            // 52 and 54 are MIDP keys 4 and 6 (left and right); within 3 px no key is held, which
            // keeps the ship from jittering.
            int wantX = tx < p.screenX - 3 ? 52 : tx > p.screenX + 3 ? 54 : 0;
            // Keys 2 and 8 (codes 50 and 56) move up and down, used only when diving.
            int wantY = !dive ? 0 : ty < p.screenY - 3 ? 50 : ty > p.screenY + 3 ? 56 : 0;
            // Keys are pressed and released only when the wanted key changes, so a held key stays
            // held across loop turns.
            if (wantX != heldX) {
                if (heldX != 0)
                    da().keyReleased(heldX);
                if (wantX != 0)
                    da().keyPressed(wantX);
                heldX = wantX;
            }
            if (wantY != heldY) {
                if (heldY != 0)
                    da().keyReleased(heldY);
                if (wantY != 0)
                    da().keyPressed(wantY);
                heldY = wantY;
            }
            Thread.sleep(40);
        }
        // Releases whatever is still held, fire included, so the next test starts with no key
        // down.
        for (int k : new int[] { heldX, heldY, dive ? 0 : 53 })
            if (k != 0)
                da().keyReleased(k);
        return exit;
    }

    static byte[] record(int id) throws Exception {
        // Opens without creating, so a store that was never written makes RecordStore throw
        // RecordStoreNotFoundException.
        RecordStore rs = RecordStore.openRecordStore("ByteStorage" + id, false);
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        return b;
    }

    static void writeRecord(int id, byte[] b) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("ByteStorage" + id, true);
        // Adds record 1 if the store is empty, otherwise overwrites record 1, so the game always
        // finds the data at id 1.
        if (rs.getNumRecords() == 0)
            rs.addRecord(b, 0, b.length);
        else
            rs.setRecord(1, b, 0, b.length);
        rs.closeRecordStore();
    }

    /** Starts the MIDlet again, as the phone does after it was closed. */
    static void restart() throws Exception {
        Object old = g();
        // Stops the old canvas loop first so it does not keep running next to the new instance.
        GameScreen loop = (GameScreen) get(old, "canvas");
        if (loop != null)
            loop.looping = loop.rendering = false;
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Waits up to 10 s until the current MIDlet is a new object with a screen showing.
        for (int i = 0; i < 400 && (g() == old || da() == null || da().getCurrent() == null); i++)
            Thread.sleep(25);
    }
}
