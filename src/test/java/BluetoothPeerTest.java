/*
 * Tests the game's BluetoothPeer packet protocol by playing the other end by hand. start boots the
 * game on one stack. Each test gets a new BluetoothPeer from newPeer, connects a remote device on
 * a second stack, and then reads and writes raw packets through the static in and out streams.
 * Packets are a big-endian 16-bit type and size followed by the payload; named and utf build and
 * parse the name payloads inside them.
 */
import static org.junit.Assert.*;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * BluetoothPeer of a running GPSShooter against a remote device that this test plays byte by byte.
 * Both are devices of BlueCove's emulator stack, run in-process (one stack per thread).
 */
public class BluetoothPeerTest {
    static GPSShooter app;
    static StreamConnection remote;
    static DataInputStream in;
    static DataOutputStream out;
    static String url;

    @BeforeClass
    public static void start() throws Exception {
        // A fresh user.home per run, and a fixed en-US locale for the game.
        System.setProperty("user.home", Files.createTempDirectory("btpeer").toString());
        System.setProperty("microedition.locale", "en-US");
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        LocalDevice.getLocalDevice(); // the game's device, for every thread but the remote's
        // The stack ID of this thread becomes the default for threads that have none, so
        // MicroEmulator's threads use the game's device.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        // "--appclassloader system" loads GPSShooter through the test's own loader, so the cast
        // below and direct field access work.
        Thread t = new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                "--logCallLocation", "false", "--resizableDevice", "240", "320", "GPSShooter" }));
        t.setDaemon(true);
        t.start();
        // Waits up to 10 s (400 × 25 ms) for the MIDlet, then up to 20 s for screenId 4.
        for (int i = 0; i < 400 && (app = (GPSShooter) MIDletBridge.getCurrentMIDlet()) == null; i++)
            Thread.sleep(25);
        for (int i = 0; i < 400 && screen() != 4; i++) // the splash screens' timers end on the main menu
            Thread.sleep(50);
    }

    @Before
    public void newPeer() throws Exception {
        // Drops the previous test's link first.
        if (app.connection != null)
            app.connection.disconnect();
        app.connection = new BluetoothPeer(app, app);
        // The name the host announces in its own peer entry, read back as "Hosty".
        app.connection.deviceName = "Hosty";
    }

    /** Runs on the remote device's own stack. */
    static void onRemote(Runnable r) throws Exception {
        // join waits for the remote's thread, so its work is done before the test goes on.
        EmulatorTestsHelper.runNewEmulatorStack(r).join();
    }

    static void hostAndConnect() throws Exception {
        // setState must report success before the host's server connection is read.
        assertTrue(app.connection.setState(1048833));
        // Security 0 is ServiceRecord.NOAUTHENTICATE_NOENCRYPT, and false means no master role is
        // required.
        url = LocalDevice.getLocalDevice().getRecord((Connection) app.connection.serverConnection).getConnectionURL(0, false);
        // The remote connects from its own stack; its streams go into in and out, which the test
        // thread then uses.
        onRemote(() -> open((StreamConnection) call(() -> MicroeditionConnector.open(url))));
    }

    static void open(StreamConnection c) {
        remote = c;
        in = (DataInputStream) call(c::openDataInputStream);
        out = (DataOutputStream) call(c::openDataOutputStream);
    }

    interface Io {
        Object run() throws Exception;
    }

    /**
     * Wraps checked exceptions in RuntimeException so the calls fit inside lambdas.
     */
    static Object call(Io io) {
        try {
            return io.run();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads one packet: big-endian type and size, then the payload. */
    static byte[] read(int type) throws Exception {
        // Checks the type first, then takes exactly as many bytes as the size field gives.
        assertEquals(type, in.readShort());
        byte[] b = new byte[in.readShort()];
        in.readFully(b);
        return b;
    }

    /**
     * Each int is written as its low byte: send(21, 2) writes 00 15 00 01 02.
     */
    static void send(int type, int... payload) throws Exception {
        out.writeShort(type);
        out.writeShort(payload.length);
        for (int b : payload)
            out.write(b);
        out.flush();
    }

    /** A peer entry (packet 23) or a client name (20) payload: id, [tags,] int32 LE length, UTF. */
    static int[] named(int id, boolean tags, String name) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new DataOutputStream(b).writeUTF(name);
        byte[] u = b.toByteArray();
        int h = tags ? 7 : 5;
        // Example, named(1, false, "Remo"): writeUTF gives 00 04 R e m o (6 bytes) and h is 5, so
        // p has 11 ints: id 1, then length 6 at index 1 followed by three zeros, then the UTF
        // bytes from index 5. With tags, the length sits at index 3 and the UTF starts at 7.
        int[] p = new int[h + 4 + u.length - 4];
        p[0] = id;
        // Only the low byte of the little-endian length is set; the upper three stay 0.
        p[h - 4] = u.length;
        for (int i = 0; i < u.length; i++)
            p[h + i] = u[i];
        return p;
    }

    static String utf(byte[] p, int at) throws Exception {
        // The stream starts at the UTF bytes after the 4-byte length and is cut to the low length
        // byte p[at]: utf(p, 3) reads the length at index 3 and the string from index 7.
        return new DataInputStream(new java.io.ByteArrayInputStream(p, at + 4, p[at])).readUTF();
    }

    static void await(String what, java.util.function.BooleanSupplier c) throws InterruptedException {
        // Up to 5 s (100 × 50 ms); then one last check carries the assertion.
        for (int i = 0; i < 100 && !c.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(what, c.getAsBoolean());
    }

    static int screen() {
        try {
            // getDeclaredField with setAccessible reads screenId whatever its access.
            java.lang.reflect.Field f = GPSShooter.class.getDeclaredField("screenId");
            f.setAccessible(true);
            return f.getInt(app);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void hostGreetsClientAndSpreadsItsName() throws Exception {
        hostAndConnect();
        // On connecting, the host sends packet 21 with id 1 for the new client, then its own peer
        // entry as id 0, then an 8-byte packet 10.
        assertArrayEquals(new byte[] { 1 }, read(21));
        byte[] p = read(23);
        assertEquals(0, p[0]);
        assertEquals("Hosty", utf(p, 3));
        assertEquals(8, read(10).length);
        // The client's name, packet 20 from id 1, comes back as a 440-byte peer entry and fills
        // peerNames[1].
        send(20, named(1, false, "Remo"));
        p = read(23);
        assertEquals(440, p.length);
        assertEquals(1, p[0]);
        assertEquals("Remo", utf(p, 3));
        assertEquals("Remo", app.connection.peerNames[1]);
    }

    @Test
    public void hostRelaysToDestinationAndBroadcastsButNotBackToSender() throws Exception {
        hostAndConnect();
        read(21);
        read(23);
        read(10);
        // Each relay (40) payload holds the destination, sender 1, inner type 23 and length as
        // little-endian 16-bit values, then the entry; the client test reads the same layout from
        // the game.
        int[][] entries = { named(5, true, "Five"), named(6, true, "Six"), named(7, true, "Seven") };
        int[] dest = { 1, 32, 64 };
        for (int k = 0; k < 3; k++) {
            int[] e = entries[k], relay = new int[6 + e.length];
            relay[0] = dest[k];
            relay[1] = 1;
            relay[2] = 23;
            relay[4] = e.length;
            System.arraycopy(e, 0, relay, 6, e.length);
            send(40, relay);
        }
        assertEquals("Five", utf(read(23), 3));
        assertEquals("Seven", utf(read(23), 3)); // 32 skipped the sender
        // Destination 1 reaches only the remote, 32 only the host, and 64 both of them.
        await("host took 32 and 64", () -> "Six".equals(app.connection.peerNames[6]) && "Seven".equals(app.connection.peerNames[7]));
        assertNull(app.connection.peerNames[5]);
        // A packet for peer 1 arrives as a plain 1021, not wrapped; the 5-byte buffer carries the
        // 1-byte payload after four leading bytes.
        app.connection.sendPacket(0x1000 | 1, 0, 1021, 1, new byte[] { 0, 0, 0, 0, 42 });
        assertArrayEquals(new byte[] { 42 }, read(1021));
    }

    @Test
    public void pauseHoldsWhileAnyPeerIsAway() throws Exception {
        hostAndConnect();
        read(21);
        read(23);
        read(10);
        int[][] pauses = { { 1, 1, 1 }, { 1, 0, 0 }, { 1, 0, 1 } }; // {peer, away or paused, away changed}
        int[] paused = { 1, 1, 0 };
        // The second packet clears the flag but marks no change of away, so the host stays paused;
        // only the third, with the change marked, lets it resume. Each answer is a 9-byte 1021
        // whose first byte is the pause state.
        for (int k = 0; k < 3; k++) {
            send(1020, pauses[k]);
            byte[] p = read(1021);
            assertEquals(9, p.length);
            assertEquals(paused[k], p[0]);
            final boolean on = paused[k] == 1;
            await("host paused " + on, () -> app.paused == on);
        }
    }

    @Test
    public void hostEchoesDisconnectAndFreesSlot() throws Exception {
        hostAndConnect();
        read(21);
        read(23);
        read(10);
        send(20, named(1, false, "Remo"));
        read(23);
        // An empty 30 is echoed, and then slot 1 and its name are cleared.
        send(30);
        read(30);
        await("slot freed", () -> app.connection.connections[1] == null && app.connection.peerNames[1] == null);
    }

    @Test
    public void clientAnswersIdWithNameWrapsRelaysAndLeavesWithHost() throws Exception {
        final StreamConnectionNotifier[] n = new StreamConnectionNotifier[1];
        onRemote(() -> {
            // The remote offers a serial-port service under this UUID, and the game connects to
            // its URL as a client.
            n[0] = (StreamConnectionNotifier) call(() -> MicroeditionConnector.open("btspp://localhost:35ea657722ef42b0874a0da636e6262f;name=GPSShooter"));
            url = (String) call(() -> LocalDevice.getLocalDevice().getRecord(n[0]).getConnectionURL(0, false));
        });
        // acceptAndOpen blocks until the game connects, so it runs on a thread of its own.
        Thread accept = new Thread(() -> open((StreamConnection) call(n[0]::acceptAndOpen)));
        accept.start();
        app.connection.setState(65536);
        // acceptConnection with true must succeed on the remote's URL.
        assertTrue(app.connection.acceptConnection(Connector.open(url), true));
        accept.join();
        read(10);
        // Packet 21 assigns id 2; the client answers with packet 20, which holds the id and its
        // name, and sets localId.
        send(21, 2);
        byte[] p = read(20);
        assertEquals(2, p[0]);
        assertEquals("Hosty", utf(p, 1));
        assertEquals(2, app.connection.localId);
        app.connection.sendPacket(0x1000 | 5, 2, 1015, 1, new byte[] { 0, 0, 0, 0, 9 });
        // A packet for peer 5 is wrapped in a relay to the host: destination 5, sender 2, type
        // 1015 as F7 03, length 1 as 01 00, then payload 9.
        assertArrayEquals(new byte[] { 5, 2, (byte) 0xF7, 3, 1, 0, 9 }, read(40));
        send(23, named(4, true, "Four"));
        await("peer entry", () -> "Four".equals(app.connection.peerNames[4]));
        send(30);
        // Packets of type 1020 before the echoed 30 are skipped by their size field.
        for (int t; (t = in.readShort()) != 30; in.skipBytes(in.readShort())) // entering the game sent 1020
            assertEquals(1020, t);
        // Afterwards the game is back on screenId 4 and connection is null.
        await("menu, link closed", () -> screen() == 4 && app.connection == null);
    }
}
