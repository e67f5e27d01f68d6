/*
 * Drives the ElsaRex MIDlet through MicroEmulator's headless runner and checks the list files it
 * keeps on disk. The emulator starts once per class, so every test shares the same MIDlet, screens
 * and list folder. For that reason each test uses its own list names and ends with the list screen
 * showing, because the next test starts by pressing a command on whatever screen is current. The
 * helpers poll the current screen, press commands by label and type into text boxes, so the tests
 * see the screens a user would.
 */
package elsarex;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Drives the ElsaRex MIDlet in headless MicroEmulator, started once for the class. */
public class ElsaRexTest {
	static File lists;

	@BeforeClass
	public static void start() throws Exception {
		// A fresh temporary home, set before the emulator starts, makes every run begin with an
		// empty list folder under it.
		File home = Files.createTempDirectory("elsarex").toFile();
		System.setProperty("user.home", home.getPath());
		lists = new File(home, ".microemulator/filesystem/c/lists");
		// The emulator runs on its own thread so that start() can go on to wait for the first
		// screen. The thread is a daemon so it doesn't keep the JVM alive after the tests.
		Thread t = new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"--logCallLocation", "false", "elsarex.ElsaRex" }));
		t.setDaemon(true);
		t.start();
		await(List.class);
	}

	static DisplayAccess da() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/**
	 * Polls up to 200 times at 25 ms, about 5 s in all. The null checks cover start-up, before the
	 * MIDlet or its display exists.
	 */
	static <T> T await(Class<T> type) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Object d = MIDletBridge.getMIDletAccess() == null || da() == null ? null : da().getCurrent();
			if (type.isInstance(d))
				return type.cast(d);
			Thread.sleep(25);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	/** Presses the command labelled {@code label} on the current screen, as a soft key would. */
	static void press(String label) throws Exception {
		Displayable d = da().getCurrent();
		// getCommands is not public on Displayable, so it is reached by reflection. The first
		// command whose label matches is the one pressed.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		for (Object c : (Vector<?>) m.invoke(d))
			if (((Command) c).getLabel().equals(label)) {
				da().commandAction((Command) c, d);
				return;
			}
		fail("no command " + label);
	}

	static List enterName(String cmd, String name) throws Exception {
		// For rename, the box must open holding the selected list's name. For new, it must open
		// empty.
		String previous = cmd.equals(Labels.renameLabel) ? await(List.class).getString(await(List.class).getSelectedIndex()) : "";
		press(cmd);
		TextBox box = await(TextBox.class);
		assertEquals(previous, box.getString());
		box.setString(name);
		press(Labels.okLabel);
		return await(List.class);
	}

	static int indexOf(List l, String s) {
		for (int i = 0; i < l.size(); i++)
			if (l.getString(i).equals(s))
				return i;
		return -1;
	}

	static void select(String name) throws Exception {
		List l = await(List.class);
		// Selecting alone does not notify the MIDlet; the SELECT_COMMAND that follows delivers the
		// choice.
		l.setSelectedIndex(indexOf(l, name), true);
		da().commandAction(List.SELECT_COMMAND, l);
	}

	/**
	 * Types a name that must be refused. The alert text must match, and dismissing the alert must
	 * return to the same TextBox instance so the user can retry.
	 */
	static void refused(String name, String message) throws Exception {
		TextBox box = await(TextBox.class);
		box.setString(name);
		press(Labels.okLabel);
		Alert a = await(Alert.class);
		assertEquals(message, a.getString());
		da().commandAction(Alert.DISMISS_COMMAND, a);
		assertSame(box, await(TextBox.class));
	}

	@Test
	public void createShowsNewList() throws Exception {
		List l = enterName(Labels.newLabel, "alpha");
		assertTrue(new File(lists, "alpha.pl").isFile());
		assertTrue(indexOf(l, "alpha") >= 0);
	}

	@Test
	public void renameMovesFileAndCurrentList() throws Exception {
		enterName(Labels.newLabel, "beta");
		select("beta");
		assertEquals("file:///c/lists/beta.pl", ElsaRex.controller.player.getListPath());
		List l = enterName(Labels.renameLabel, "gamma");
		assertFalse(new File(lists, "beta.pl").exists());
		assertTrue(new File(lists, "gamma.pl").isFile());
		assertEquals(-1, indexOf(l, "beta"));
		assertTrue(indexOf(l, "gamma") >= 0);
		assertEquals("file:///c/lists/gamma.pl", ElsaRex.controller.player.getListPath());
		press(Labels.renameLabel);
		refused("no/such/b", Labels.renameFailedMessage);
		press(Labels.backLabel);
		l = await(List.class);
		assertTrue(new File(lists, "gamma.pl").isFile());
		assertFalse(new File(lists, "b.pl").exists());
		assertTrue(indexOf(l, "gamma") >= 0);
		assertEquals("file:///c/lists/gamma.pl", ElsaRex.controller.player.getListPath());
	}

	@Test
	public void boxRefusesAndBackLeavesListUnchanged() throws Exception {
		int size = enterName(Labels.newLabel, "taken").size();
		press(Labels.newLabel);
		refused("", Labels.emptyNameMessage);
		refused("taken", Labels.nameExistsMessage);
		refused("no/dir", Labels.createFailedMessage);
		// Taken after the refusals, so the comparison below proves that Back writes nothing.
		String[] before = lists.list();
		press(Labels.backLabel);
		List l = await(List.class);
		assertArrayEquals(before, lists.list());
		assertEquals(size, l.size());
		assertTrue(indexOf(l, "taken") >= 0);
		select("taken");
		// Deleting the file outside the app makes the next rename fail in the file system rather
		// than in name checks.
		assertTrue(new File(lists, "taken.pl").delete());
		press(Labels.renameLabel);
		refused("other", Labels.renameFailedMessage);
		assertFalse(new File(lists, "other.pl").exists());
		press(Labels.backLabel);
		await(List.class);
	}
}
