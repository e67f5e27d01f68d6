/*
 * Drives two emulated GPSShooter phones through a multiplayer game by text commands. start sets
 * JVM-wide properties and the RMI device server, then peer() loads a fresh copy of Peer and the
 * emulator for each player. The tests reach each player only through Function.apply, so results
 * cross the class loaders as strings, numbers or booleans. The tests share host and join, and each
 * picks up where the previous one left them: hosting, joining, a round, its end, leaving and a
 * second game. await, same and i poll the game's fields through reflection paths.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.Function;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Two GPSShooter instances play each other through BlueCove's emulator stack. Each runs in its own
 * headless MicroEmulator, loaded by its own class loader, and their emulated devices meet in the
 * BlueCove RMI device server this class starts on the loopback address. The jobs run in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothGameTest {
    /** One instance; takes commands as text, inside its own class loader. */
    public static class Peer implements Function<String, Object> {
        public Peer() {
            // In-memory record stores and a 240 by 320 screen; gps.classes, set in start, supplies
            // the game's classes.
            final String[] args = { "--rms", "memory", "--logCallLocation", "false", "--resizableDevice", "240", "320",
                    "--appclasspath", System.getProperty("gps.classes"), "GPSShooter" };
            // The emulator's main runs on its own daemon thread, so the constructor returns at
            // once; its context loader is the loader that defined Peer, the per-player loader from
            // peer().
            Thread t = new Thread(() -> org.microemu.app.Headless.main(args));
            t.setContextClassLoader(getClass().getClassLoader());
            t.setDaemon(true);
            t.start();
        }

        /**
         * Each player's loader holds its own MIDletBridge, so this reaches only that player's
         * display.
         */
        static DisplayAccess da() {
            return MIDletBridge.getMIDletAccess().getDisplayAccess();
        }

        /** Follows a path of fields, no-argument methods ("size()") and Vector indexes. */
        static Object get(Object o, String path) throws Exception {
            // Each dot-separated step acts on the previous result:
            // "connection.localDevice.getFriendlyName()" reads two fields and then calls a method,
            // and "entities.1.screenX" takes element 1 of the Vector before reading its field.
            for (String s : path.split("\\."))
                if (s.endsWith("()")) {
                    // getMethod finds public methods only, inherited ones included; setAccessible
                    // lets the call through when the declaring class itself is not public.
                    Method m = o.getClass().getMethod(s.substring(0, s.length() - 2));
                    m.setAccessible(true);
                    o = m.invoke(o);
                } else if (s.matches("\\d+"))
                    o = ((Vector<?>) o).elementAt(Integer.parseInt(s));
                else
                    for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
                        try {
                            // Fields are searched from the runtime class up through its
                            // superclasses; only when Object has no such field is the
                            // NoSuchFieldException passed on.
                            Field f = c.getDeclaredField(s);
                            f.setAccessible(true);
                            o = f.get(o);
                            break;
                        } catch (NoSuchFieldException e) {
                            if (c == Object.class)
                                throw e;
                        }
            // Only the final value is converted: an array becomes its text, so peerNames compares
            // as "[Hosty, null, ...]".
            return o instanceof Object[] ? Arrays.toString((Object[]) o) : o;
        }

        public Object apply(String cmd) {
            try {
                Object m = MIDletBridge.getCurrentMIDlet();
                // While the emulator is still booting there is no MIDlet, so d stays null and
                // every query answers null.
                Displayable d = m == null ? null : da().getCurrent();
                // Splits at the first space only, so "text" keeps the rest, spaces included, as
                // one argument.
                String[] w = cmd.split(" ", 2);
                // Queries answer at once, without the pause that the actions below take.
                switch (w[0]) {
                case "get":
                    return m == null ? null : get(m, w[1]);
                case "cur":
                    // The simple class name, such as "Alert" or "Form", which shortNameRefused
                    // waits for.
                    return d == null ? null : d.getClass().getSimpleName();
                case "alert":
                    return d instanceof Alert ? ((Alert) d).getString() : null;
                case "rows":
                    // Each row ends in '|', so the main menu reads "New game|Demo|...|Exit|"; a
                    // screen that is not a List gives "".
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; d instanceof List && i < ((List) d).size(); i++)
                        sb.append(((List) d).getString(i)).append('|');
                    return sb.toString();
                }
                // Every action starts only after 300 ms.
                Thread.sleep(300);
                switch (w[0]) {
                // text expects a Form whose first item is a TextField; anything else throws, and
                // the error text is returned.
                case "text":
                    ((TextField) ((Form) d).get(0)).setString(w[1]);
                    break;
                case "down":
                    da().keyPressed(Integer.parseInt(w[1]));
                    break;
                case "up":
                    da().keyReleased(Integer.parseInt(w[1]));
                    break;
                // key is a press and a release 100 ms apart; down and up leave a key held between
                // calls, as the fire key is held through a whole round.
                case "key":
                    da().keyPressed(Integer.parseInt(w[1]));
                    Thread.sleep(100);
                    da().keyReleased(Integer.parseInt(w[1]));
                    break;
                case "dismiss":
                    da().commandAction(Alert.DISMISS_COMMAND, d);
                    break;
                // Selects the row and fires the list's select command, as choosing it on the
                // device would.
                case "row":
                    ((List) d).setSelectedIndex(Integer.parseInt(w[1]), true);
                    da().commandAction(List.SELECT_COMMAND, d);
                    break;
                case "cmd": // a soft key, or the list row, whose code is given
                    // Integer.decode takes hex with 0x and decimal alike, so "cmd 0x410" and "cmd
                    // 200" both work.
                    int code = Integer.decode(w[1]);
                    Method gc = Displayable.class.getDeclaredMethod("getCommands");
                    // getCommands is reached by reflection; every command whose priority matches
                    // in the low 14 bits fires, so "cmd 200" fires priority 200 or 16584 (200 +
                    // 0x4000). After a match code becomes -1, which also skips the row search
                    // below.
                    gc.setAccessible(true);
                    for (Object c : (Vector<?>) gc.invoke(d))
                        if (((((Command) c).getPriority() ^ code) & 0x3FFF) == 0) {
                            da().commandAction((Command) c, d);
                            code = -1;
                        }
                    // With no matching soft key on a List, the row is found by the same 14-bit
                    // test against the Integers in the game's items Vector and chosen through
                    // "row".
                    Vector<?> items = (Vector<?>) get(m, "items");
                    for (int i = 0; code != -1 && d instanceof List && i < items.size(); i++)
                        if (((((Integer) items.elementAt(i)) ^ code) & 0x3FFF) == 0)
                            return apply("row " + i);
                    // The message holds the decoded decimal code, so "cmd 203" gives "no command
                    // 203", the answer newGame expects while Start is absent.
                    if (code != -1)
                        return "no command " + code;
                }
                // until the screen the game asked for is shown
                for (int i = 0; i < 40 && !((d = da().getCurrent()) instanceof Alert || d == get(m, "currentDisplayable")); i++)
                    Thread.sleep(50);
                // Returns "" even when the 2 seconds (40 × 50 ms) ran out; callers check the
                // outcome with await.
                return "";
            } catch (Throwable e) {
                // Failures come back as their text instead of being thrown, so await reports them
                // as the value it got.
                return e.toString();
            }
        }
    }

    /**
     * Each is a Peer from its own class loader, seen only through Function, a class both loaders
     * share.
     */
    static Function<String, Object> host, join;

    @SuppressWarnings("unchecked")
    static Function<String, Object> peer() throws Exception {
        ArrayList<URL> urls = new ArrayList<>();
        // Surefire's test class path comes first, with the JVM class path as the fallback.
        for (String s : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator))
            urls.add(new File(s).toURI().toURL());
        // The parent is the system loader's parent, so the test classes, MicroEmulator and
        // BlueCove load anew for each player while java.* classes, Function among them, are
        // shared; that is why the cast below works.
        ClassLoader l = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
        // newInstance runs Peer's constructor, which starts that player's emulator.
        return (Function<String, Object>) l.loadClass(Peer.class.getName()).newInstance();
    }

    @BeforeClass
    public static void start() throws Exception {
        // A fresh directory per run, set as user.home below, holds the BlueCove emulator
        // properties file.
        File home = Files.createTempDirectory("bt").toFile();
        File props = new File(home, "bluecove.emulator.properties");
        Files.write(props.toPath(), "deviceClass=0x5a020c\n".getBytes()); // major class 0x200, phone
        int port;
        // Port 0 lets the system choose a free loopback port; the socket is closed at the end of
        // the block, before the RMI server binds that port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        String[] p = { "user.home", home.getPath(), "java.awt.headless", "true", "bluecove.stack", "emulator",
                "bluecove.emulator.properties", props.getPath(), "java.rmi.server.hostname", "127.0.0.1",
                "bluecove.emu.rmiRegistryHost", "127.0.0.1", "bluecove.emu.rmiRegistryPort", "" + port,
                "gps.classes", new File(GPSShooter.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath() };
        // System properties are JVM-wide, so both emulators see the same stack settings, RMI host
        // and port, and gps.classes.
        for (int i = 0; i < p.length; i += 2)
            System.setProperty(p[i], p[i + 1]);
        // The BlueCove RMI device server is started on the chosen port before either player's
        // emulator is created.
        com.intel.bluetooth.rmi.Server.start("" + port);
        host = peer();
        join = peer();
        for (Function<String, Object> g : Arrays.asList(host, join)) {
            // Waits up to 20 s (400 × 50 ms) for screenId 4.
            for (int i = 0; i < 400 && !"4".equals(s(g, "get screenId")); i++)
                Thread.sleep(50); // the splash screens' timers end on the main menu; a key could race them
            await(g, "rows", "New game|Demo|Records|Settings|Help|About|Exit|", 5);
            // 0x410 leads from the main menu to the player-count list, and 0x427 leads on to
            // screenId 39, where the tests fire the host and join commands.
            g.apply("cmd 0x410");
            await(g, "rows", "Single player|Multiplayer|", 5);
            g.apply("cmd 0x427");
            await(g, "get screenId", 39, 5);
        }
    }

    static String s(Function<String, Object> g, String cmd) {
        // String.valueOf turns a null answer into "null", so it can still be compared.
        return String.valueOf(g.apply(cmd));
    }

    /**
     * Both sides go through String.valueOf: want 6 matches the answer "6", and true matches
     * "true".
     */
    static void await(Function<String, Object> g, String cmd, Object want, int seconds) throws InterruptedException {
        String got = null;
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(100))
            if ((got = s(g, cmd)).equals(String.valueOf(want)))
                return;
        // Reached only after the deadline; the message shows the last answer.
        fail(cmd + " = " + got + ", want " + want);
    }

    /** Waits until host and client hold the same value. */
    static void same(String path, int seconds) throws InterruptedException {
        // Polls every 100 ms while the two answers differ; each check reads both players again, so
        // the failure message may show later values than the ones compared.
        for (long end = System.currentTimeMillis() + seconds * 1000L; !s(host, path).equals(s(join, path)); Thread.sleep(100))
            assertTrue(path + ": " + s(host, path) + " / " + s(join, path), System.currentTimeMillis() < end);
    }

    static int i(Function<String, Object> g, String path) {
        // A failed get returns error text, which parseInt rejects with NumberFormatException.
        return Integer.parseInt(s(g, "get " + path));
    }

    /** A name under three characters is refused with an alert, and the name form comes back. */
    static void shortNameRefused(Function<String, Object> g, String name, String ok) throws Exception {
        // ok is the decimal or hex code of the form's OK command, handed to "cmd".
        g.apply("text " + name);
        g.apply("cmd " + ok);
        await(g, "cur", "Alert", 5);
        g.apply("dismiss");
        await(g, "cur", "Form", 5);
    }

    @Test
    public void a_hostNamesItselfAndWaitsInLobby() throws Exception {
        // Command 200 opens the name form; after the short name is refused, "Hosty" passes, the
        // loadout (gameMode 6) opens, and key 53 takes the host to its lobby, screenId 48, listing
        // only itself.
        host.apply("cmd 200");
        shortNameRefused(host, "ab", "201");
        host.apply("text Hosty");
        host.apply("cmd 201");
        await(host, "get gameMode", 6, 20); // loadout
        host.apply("key 53");
        await(host, "get screenId", 48, 10);
        await(host, "rows", "Hosty|", 5);
    }

    @Test
    public void b_joinFindsHostAndBothLobbiesShowBothNames() throws Exception {
        // 205 and 206 are the client's counterparts of the host's 200 and 201.
        join.apply("cmd 205");
        shortNameRefused(join, "Jo", "206");
        join.apply("text Joiny");
        joinLobby();
    }

    /** The client searches with the name on its form, picks the host, takes its loadout to the lobby. */
    static void joinLobby() throws Exception {
        join.apply("cmd 206");
        // Up to 60 s for screenId 45, whose rows list device names.
        await(join, "get screenId", 45, 60);
        // The host's row is found by the friendly name of its local Bluetooth device, read through
        // the host's own loader.
        int row = Arrays.asList(s(join, "rows").split("\\|")).indexOf(s(host, "get connection.localDevice.getFriendlyName()"));
        assertTrue(row >= 0);
        join.apply("row " + row);
        await(join, "get gameMode", 6, 30);
        join.apply("key 53");
        // Both lobbies must list the names in the same order, host first.
        await(join, "rows", "Hosty|Joiny|", 10);
        await(host, "rows", "Hosty|Joiny|", 10);
    }

    @Test
    public void c_roundStartsOnBothAndClientKeysMoveItsShipOnHost() throws Exception {
        // 203 is the Start command, which the host has only once a client is in; newGame checks
        // that it is absent without one.
        host.apply("cmd 203");
        for (Function<String, Object> g : Arrays.asList(host, join)) {
            await(g, "get gameMode", 3, 60);
            // Each side shows screenId 11 with two ships in entities.
            assertEquals(11, i(g, "screenId"));
            assertEquals(2, i(g, "entities.size()"));
        }
        int x = i(host, "entities.1.screenX");
        // Holding key -3 on the client for 500 ms must lower its ship's screenX on the host, where
        // that ship is entity 1.
        join.apply("down -3");
        Thread.sleep(500);
        join.apply("up -3");
        assertTrue(i(host, "entities.1.screenX") < x);
        same("get entities.1.screenX", 5);
        same("get enemies.size()", 5);
        // Key 48 from either side pauses both players, and from the host it resumes both.
        join.apply("key 48");
        await(host, "get paused", true, 5);
        await(join, "get paused", true, 5);
        host.apply("key 48");
        await(join, "get paused", false, 5);
        await(host, "get paused", false, 5);
    }

    @Test
    public void d_roundEndsWithStatsOnBothThenNewRound() throws Exception {
        // Fire stays held on both while the round runs to its end, screenId 60, which the host may
        // take up to 600 s to reach.
        host.apply("down 53");
        join.apply("down 53");
        await(host, "get screenId", 60, 600);
        await(join, "get screenId", 60, 30);
        // The stats are compared across entity indexes: the host's entity 0 play time against the
        // client's entity 1, and the host's per-round hit and bomb counts for entity 1 against the
        // client's totals.
        assertEquals(s(host, "get entities.0.playTime"), s(join, "get entities.1.playTime"));
        assertTrue(i(join, "entities.1.shotsFired") > 0); // its own shots
        assertEquals(i(host, "entities.1.bulletHitCount"), i(join, "entities.1.totalHitCount")); // the round's hits, once
        assertEquals(i(host, "entities.1.bombCount"), i(join, "entities.1.totalBombCount"));
        same("get enemies.size()", 5); // expired items too
        host.apply("up 53");
        join.apply("up 53");
        // 0x43d leads from the results to screenId 61, where 203 starts the next round.
        host.apply("cmd 0x43d");
        await(host, "get screenId", 61, 5);
        host.apply("cmd 203");
        await(join, "get gameMode", 3, 60);
        assertEquals(2, i(join, "entities.size()"));
        assertEquals(0, i(host, "entities.0.bulletHitCount")); // the new round's goals count from 0
    }

    @Test
    public void e_peerLeavingKillsItsShipAndHostLeavesToMenu() throws Exception {
        // Key -7 on the client opens screenId 12, and while the client is there the host is
        // paused.
        join.apply("key -7");
        await(join, "get screenId", 12, 5);
        await(host, "get paused", true, 5); // the client is away
        // Command 8 leaves to the main menu; on the host the client's ship gets property -20000
        // and its name slot empties.
        join.apply("cmd 8");
        await(join, "get screenId", 4, 10);
        await(host, "get entities.1.property", -20000, 10);
        await(host, "get connection.peerNames", "[Hosty, null, null, null, null, null, null, null]", 5);
        host.apply("key 48"); // the host plays on
        Thread.sleep(500);
        // Half a second later the host must still be running.
        assertEquals("false", s(host, "get paused"));
        host.apply("key -7");
        await(host, "get screenId", 12, 5);
        host.apply("cmd 8");
        await(host, "get screenId", 4, 10);
        // Leaving as host ends with connectionState 0.
        assertEquals(0, i(host, "connectionState"));
    }

    /** From the main menu, each opens a new multiplayer game with its saved name: host to its lobby, client to the host's. */
    static void newGame() throws Exception {
        // Both players pass the same menu codes as start does.
        for (Function<String, Object> g : Arrays.asList(host, join)) {
            await(g, "get screenId", 4, 10);
            g.apply("cmd 0x410");
            g.apply("cmd 0x427");
        }
        host.apply("cmd 200");
        // No name is typed here; the form already holds the saved one.
        host.apply("cmd 201");
        await(host, "get gameMode", 6, 20); // the loadout reacts in a second game too
        host.apply("key 53");
        await(host, "rows", "Hosty|", 10);
        assertEquals("no command 203", s(host, "cmd 203")); // no Start without a client
        join.apply("cmd 205");
        joinLobby();
    }

    @Test
    public void f_hostLeavesTheLobbyThenASecondGameStarts() throws Exception {
        // The host backs out of a full lobby, and a second newGame must bring both players
        // together again before the round starts.
        newGame();
        host.apply("cmd 0x20d1"); // Back (209)
        newGame();
        host.apply("cmd 203");
        for (Function<String, Object> g : Arrays.asList(host, join))
            await(g, "get gameMode", 3, 60);
    }
}
