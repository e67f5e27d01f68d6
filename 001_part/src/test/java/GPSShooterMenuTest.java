import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.siemens.mp.game.Light;

/**
 * Drives GPSShooter's menus in headless MicroEmulator (started once, locale de-DE, whose de.lng
 * is a test resource), as a user would with the soft keys and list selections.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GPSShooterMenuTest {

    @BeforeClass
    public static void start() throws Exception {
        File home = Files.createTempDirectory("gpsshooter").toFile();
        System.setProperty("user.home", home.getPath());
        System.setProperty("microedition.locale", "de-DE");
        File jad = new File(home, "GPSShooter.jad");
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-Name: GPSShooter\nMIDlet-Vendor: midlets\nMIDlet-Version: 1.2.3\nMIDlet-1: GPSShooter,,GPSShooter\n");
        w.close();
        final String[] args = { "--rms", "file", "--appclassloader", "system", "--logCallLocation", "false",
                "GPSShooter", "--propertiesjad", jad.getPath() };
        Thread t = new Thread() {
            public void run() {
                Headless.main(args);
            }
        };
        t.setDaemon(true);
        t.start();
        for (int i = 0; i < 400 && (MIDletBridge.getMIDletAccess() == null || da() == null || da().getCurrent() == null); i++)
            Thread.sleep(25);
    }

    static DisplayAccess da() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits for a screen of this type and title (null: any title). */
    static Displayable await(Class type, String title) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Displayable d = da().getCurrent();
            if (type.isInstance(d) && (title == null || title.equals(d.getTitle())))
                return d;
            Thread.sleep(25);
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + title + ", but " + da().getCurrent());
    }

    static boolean press(String label) throws Exception {
        Displayable d = da().getCurrent();
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(d);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                da().commandAction(c, d);
                return true;
            }
        }
        return false;
    }

    /** Selects a row, and waits for the screen that it shows. */
    static void select(int row) throws InterruptedException {
        List l = (List) da().getCurrent();
        l.setSelectedIndex(row, true);
        da().commandAction(List.SELECT_COMMAND, l);
        for (int i = 0; i < 200 && da().getCurrent() == l; i++)
            Thread.sleep(25);
    }

    /** Back to the main menu: a key release ends the splash screens, Back/OK leave the others. */
    static List menu() throws Exception {
        for (int i = 0; i < 10 && !"GPS Shooter DE".equals(da().getCurrent().getTitle()); i++) {
            if (!press("Back") && !press("OK")) {
                da().keyPressed(53);
                Thread.sleep(50);
                da().keyReleased(53);
            }
            Thread.sleep(100);
        }
        return (List) await(List.class, "GPS Shooter DE");
    }

    static String text(Displayable form) {
        return ((StringItem) ((Form) form).get(0)).getText();
    }

    static byte[] record(int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("ByteStorage" + id, false);
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        return b;
    }

    @Test
    public void a_startsWithSplashThenMainMenuInTheLocaleLanguage() throws Exception {
        assertTrue(da().getCurrent() instanceof GameScreen);
        List main = menu();
        assertEquals(7, main.size());
        assertEquals("Settings", main.getString(3));
    }

    @Test
    public void b_settingsAreStoredAndReadAtTheNextStart() throws Exception {
        select(3);
        await(List.class, "Settings");
        select(0);
        Form volume = (Form) await(Form.class, "Volume");
        assertEquals(7, ((Gauge) volume.get(0)).getValue());
        ((Gauge) volume.get(0)).setValue(3);
        press("OK");
        await(List.class, "Settings");
        select(1);
        await(List.class, "Settings");
        select(2);
        await(List.class, "Settings");
        press("Back");
        menu();
        assertArrayEquals(new byte[] { 0, 0, 1, 30 }, record(1));
        assertFalse(Light.on);
        Light.setLightOn();
        MIDletAccess running = MIDletBridge.getMIDletAccess();
        new GPSShooter();
        MIDletBridge.registerMIDletAccess(running);
        assertFalse("the next start reads the stored backlight setting", Light.on);
        assertArrayEquals(new byte[] { 0, 0, 1, 30 }, GPSShooter.settings);
    }

    @Test
    public void c_recordsShowTheBestScoreAndResetIt() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("ByteStorage2", true);
        rs.addRecord(new byte[] { (byte) 0xd2, 4, 0, 0 }, 0, 4);
        rs.closeRecordStore();
        menu();
        select(2);
        await(List.class, "Records");
        select(0);
        assertTrue(text(await(Form.class, "Statistics")).startsWith(" Best score:\n  1234\n"));
        press("Reset");
        await(Form.class, "Reset");
        press("No");
        await(Form.class, "Statistics");
        press("Reset");
        await(Form.class, "Reset");
        press("Yes");
        await(List.class, "Records");
        select(0);
        assertTrue(text(await(Form.class, "Statistics")).startsWith(" Best score:\n  0\n"));
        assertEquals(0, record(2)[0]);
    }

    @Test
    public void d_helpPagesAndAboutWithTheSuiteVersion() throws Exception {
        String[] pages = { "How to play", "Using GPS", "Controls" };
        for (int i = 0; i < pages.length; i++) {
            menu();
            select(4);
            await(List.class, "Help");
            select(i + 1);
            assertTrue(text(await(Form.class, pages[i])).length() > 40);
            press("Back");
            await(List.class, "Help");
        }
        menu();
        select(5);
        assertTrue(text(await(Form.class, "About")).indexOf("1.2.3") > 0);
    }

    @Test
    public void e_getStringReadsAllThreeEncodings() {
        byte[] saved = GPSShooter.languageData;
        try {
            // words: [unused] [start of 0] [end of 0]; the text follows at body offset 7
            byte[][] bodies = { { 0, 0, 0, 7, 0, 10, 0, 'a', '\r', 'b' },
                    { 1, 0, 0, 7, 0, 11, 0, 'a', 0, 0x2d, 0x4e, 'x' },
                    { 2, 0, 0, 7, 0, 11, 0, 'a', (byte) 0xe4, (byte) 0xb8, (byte) 0xad } };
            String[] expected = { "a\nb", "a\u4e2d", "a\u4e2d" };
            for (int i = 0; i < bodies.length; i++) {
                GPSShooter.languageData = bodies[i];
                assertEquals(expected[i], GPSShooter.getString(0));
            }
            assertEquals("", GPSShooter.getString(5));
        } finally {
            GPSShooter.languageData = saved;
        }
    }

    @Test
    public void f_anUnknownLocaleFallsBackToEnglish() {
        MIDletAccess running = MIDletBridge.getMIDletAccess();
        System.setProperty("microedition.locale", "xx-XX");
        try {
            GPSShooter.languageData = null;
            new GPSShooter();
            assertEquals("GPS Shooter", GPSShooter.getString(3));
            System.setProperty("microedition.locale", "de-DE");
            new GPSShooter();
            assertEquals("GPS Shooter DE", GPSShooter.getString(3));
        } finally {
            System.setProperty("microedition.locale", "de-DE");
            MIDletBridge.registerMIDletAccess(running);
        }
    }

    @Test
    public void z_exitFromTheMainMenu() throws Exception {
        List main = menu();
        main.setSelectedIndex(6, true);
        da().commandAction(List.SELECT_COMMAND, main);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof GPSShooter; i++)
            Thread.sleep(25);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GPSShooter);
    }
}
