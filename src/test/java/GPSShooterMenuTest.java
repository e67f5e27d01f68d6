/*
 * Walks the German-locale menus end to end: the splash and main menu, the settings saved in record
 * store 1, the best score in store 2 and its reset, the help and About pages, the language-table
 * reader, the locale fallback and finally Exit. All tests drive the one MIDlet started in
 * startMenus, and most first return to the main menu with menu(MAIN). The z_ test ends the MIDlet,
 * so the name prefixes under NAME_ASCENDING must keep it last.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.siemens.mp.game.Light;

/**
 * Drives GPSShooter's menus in headless MicroEmulator (started once, locale de-DE, whose de.lng
 * is a test resource), as a user would with the soft keys and list selections.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GPSShooterMenuTest extends ShooterHarness {
    /**
     * Main-menu title as the de-DE language table spells it; menu() and select() match screens by
     * exact title.
     */
    static final String MAIN = "GPS Shooter DE";

    @BeforeClass
    public static void startMenus() throws Exception {
        // A throwaway JAD whose MIDlet-Version, 1.2.3, is what the About test later looks for;
        // --propertiesjad hands it to the emulator as the suite's properties.
        File jad = File.createTempFile("GPSShooter", ".jad");
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-Name: GPSShooter\nMIDlet-Vendor: midlets\nMIDlet-Version: 1.2.3\nMIDlet-1: GPSShooter,,GPSShooter\n");
        w.close();
        start("de-DE", "--propertiesjad", jad.getPath());
    }

    /**
     * Assumes the form's first item is a StringItem holding the whole page, as the statistics,
     * help and About forms are read here.
     */
    static String text(Displayable form) {
        return ((StringItem) ((Form) form).get(0)).getText();
    }

    @Test
    public void a_startsWithSplashThenMainMenuInTheLocaleLanguage() throws Exception {
        // The first screen is the game canvas showing the splash; menu() then has to press a key
        // to get past it.
        assertTrue(da().getCurrent() instanceof GameScreen);
        List main = menu(MAIN);
        // Seven rows, with Settings at index 3; z_ relies on index 6 being Exit.
        assertEquals(7, main.size());
        assertEquals("Settings", main.getString(3));
    }

    @Test
    public void b_settingsAreStoredAndReadAtTheNextStart() throws Exception {
        select(MAIN, 3);
        select("Settings", 0);
        // Row 0 of Settings opens the volume form; its gauge starts at 7 on a fresh record store.
        Form volume = (Form) await(Form.class, "Volume");
        assertEquals(7, ((Gauge) volume.get(0)).getValue());
        ((Gauge) volume.get(0)).setValue(3);
        press("OK");
        select("Settings", 1);
        select("Settings", 2);
        await(List.class, "Settings");
        press("Back");
        menu(MAIN);
        // Only the stored bytes are compared; record(1) opens the store without creating it, so
        // the settings must already have been written when the menu closed.
        assertArrayEquals(new byte[] { 0, 0, 1, 30 }, record(1));
        assertFalse(Light.on);
        // Forces the backlight on so the assertion below can only pass if the new instance
        // switches it off from the stored setting.
        Light.setLightOn();
        // The access is saved and put back after constructing a second GPSShooter, so da() keeps
        // driving the running MIDlet's display.
        MIDletAccess running = MIDletBridge.getMIDletAccess();
        new GPSShooter();
        MIDletBridge.registerMIDletAccess(running);
        assertFalse("the next start reads the stored backlight setting", Light.on);
        assertArrayEquals(new byte[] { 0, 0, 1, 30 }, GPSShooter.settings);
    }

    @Test
    public void c_recordsShowTheBestScoreAndResetIt() throws Exception {
        // Read low byte first, the value is 0xfa * 256 = 64000; the zero low byte checks that the
        // screen still prints the full number.
        writeRecord(2, new byte[] { 0, (byte) 0xfa, 0, 0 }); // 64000: a low byte of 0
        menu(MAIN);
        select(MAIN, 2);
        select("Records", 0);
        assertTrue(text(await(Form.class, "Statistics")).startsWith(" Best score:\n  64000\n"));
        press("Reset");
        await(Form.class, "Reset");
        // No must return to the statistics unchanged; only the second Reset answered Yes clears
        // the score.
        press("No");
        await(Form.class, "Statistics");
        press("Reset");
        await(Form.class, "Reset");
        press("Yes");
        select("Records", 0);
        assertTrue(text(await(Form.class, "Statistics")).startsWith(" Best score:\n  0\n"));
        // After the reset the stored score's first byte is 0.
        assertEquals(0, record(2)[0]);
        press("Back");
        // An empty record must read as a best score of 0 rather than failing.
        writeRecord(2, new byte[0]); // the best score as the earlier build stored it
        select("Records", 0);
        assertTrue(text(await(Form.class, "Statistics")).startsWith(" Best score:\n  0\n"));
    }

    @Test
    public void d_helpPagesAndAboutWithTheSuiteVersion() throws Exception {
        String[] pages = { "How to play", "Using GPS", "Controls" };
        for (int i = 0; i < pages.length; i++) {
            menu(MAIN);
            select(MAIN, 4);
            select("Help", i + 1);
            // Help rows 1 to 3 open the three pages; each must show more than 40 characters, which
            // catches an empty or missing translation.
            assertTrue(text(await(Form.class, pages[i])).length() > 40);
            press("Back");
            await(List.class, "Help");
        }
        menu(MAIN);
        select(MAIN, 5);
        assertTrue(text(await(Form.class, "About")).indexOf("1.2.3") > 0);
        press("OK");
        // The copy keeps the shared table intact; the finally block puts the original back even if
        // the About check fails.
        byte[] saved = GPSShooter.languageData, lng = saved.clone(); // a translation without the date
        int at = new String(lng, "ISO-8859-1").indexOf("%2%");
        // Turning the first "%2%" into "-2-" leaves a template without that placeholder; About
        // must still show the version.
        lng[at] = lng[at + 2] = '-';
        GPSShooter.languageData = lng;
        try {
            menu(MAIN);
            select(MAIN, 5);
            assertTrue(text(await(Form.class, "About")).indexOf("1.2.3") > 0);
            press("OK");
        } finally {
            GPSShooter.languageData = saved;
        }
    }

    @Test
    public void e_getStringReadsAllThreeEncodings() {
        byte[] saved = GPSShooter.languageData;
        try {
            // words: [unused] [start of 0] [end of 0]; the text follows at body offset 7
            byte[][] bodies = { { 0, 0, 0, 7, 0, 10, 0, 'a', '\r', 'b' },
                    { 1, 0, 0, 7, 0, 11, 0, 'a', 0, 0x2d, 0x4e, 'x' },
                    { 2, 0, 0, 7, 0, 11, 0, 'a', (byte) 0xe4, (byte) 0xb8, (byte) 0xad } };
            // The leading byte of each body picks how the text is decoded; a carriage return
            // becomes a newline in the first, and the other two bodies must decode to the same two
            // characters.
            String[] expected = { "a\nb", "a\u4e2d", "a\u4e2d" };
            for (int i = 0; i < bodies.length; i++) {
                GPSShooter.languageData = bodies[i];
                assertEquals(expected[i], GPSShooter.getString(0));
            }
            // Entry 5 lies outside the last body's table, and an out-of-range entry reads as the
            // empty string.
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
            // Clearing the table makes the next constructor load the table for the current locale
            // again.
            GPSShooter.languageData = null;
            new GPSShooter();
            // With no table for xx-XX, entry 3 comes from the English table.
            assertEquals("GPS Shooter", GPSShooter.getString(3));
            System.setProperty("microedition.locale", "de-DE");
            new GPSShooter();
            assertEquals("GPS Shooter DE", GPSShooter.getString(3));
        } finally {
            // Restored in finally as well, so later tests still run in de-DE and drive the
            // original MIDlet.
            System.setProperty("microedition.locale", "de-DE");
            MIDletBridge.registerMIDletAccess(running);
        }
    }

    @Test
    public void z_exitFromTheMainMenu() throws Exception {
        List main = menu(MAIN);
        // Row 6 is Exit; the SELECT command is sent just as an implicit List sends it.
        main.setSelectedIndex(6, true);
        da().commandAction(List.SELECT_COMMAND, main);
        // Polls for up to 100 x 25 ms = 2.5 s for the emulator to drop GPSShooter as the current
        // MIDlet.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof GPSShooter; i++)
            Thread.sleep(25);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GPSShooter);
    }
}
