/*
 * Starts the application once for the whole class, after writing a program-data preferences file
 * and a per-user one, then checks license prompting, how preferences are layered and saved, and
 * commands that reach every frame. The one instance in s_app is built on the event thread before
 * any test runs, and all three tests use and change it, so bounds and preferences one test saves
 * stay for the next. The private helpers poll the open windows for a showing license prompt, retry
 * a lookup until it returns non-null, and flatten a component tree for searching.
 */
package melvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import melvotra.gui.AbstractCommand;
import melvotra.gui.Application;
import melvotra.gui.Command;
import melvotra.gui.SplashScreen;
import melvotra.gui.guiFrame;
import melvotra.license3.LicenseManager;
import melvotra.license3.LicensePrompt;
import melvotra.license3.RockWareLicense;

/** The program as melvotra.Main starts it, on the license library and registry stand-ins */
public class MainTest {
	/**
	 * Set once in start(); shared by every test, so frame bounds and saved preferences carry from
	 * one test to the next.
	 */
	private static Main s_app;

	@BeforeClass
	public static void start() throws Exception {
		// Both files name User, and the test expects "appdata", so the per-user file written next
		// overrides the program-data value while Shared still comes through from program data.
		write(Application.getPrefsProgramDataFilename(Main.APP_NAME), "Shared=programdata\nUser=programdata\n");
		write(Application.getPrefsFilename(Main.APP_NAME), "User=appdata\nApplication.offset.x=40\n"
				+ "Application.offset.y=30\nApplication.size.width=500\nApplication.size.height=400\n");
		// "-DArg=given" becomes the preference Arg with value "given", and "-DFlag" without "="
		// becomes Flag with the empty string; invokeAndWait builds the application on the event
		// thread and returns only once it exists.
		SwingUtilities.invokeAndWait(() -> s_app = new Main(new String[] { "-DArg=given", "-DFlag" }));
	}

	private static void write(String filename, String text) throws Exception {
		new File(filename).getParentFile().mkdirs();
		Files.writeString(new File(filename).toPath(), text);
	}

	@Test
	public void unlicensedProductPromptsUntilRegistered() throws Exception {
		// Before any check the product map has entries but none of them is true, so no product
		// counts as licensed.
		assertFalse(LicenseManager.isRWLicensed);
		assertFalse(RockWareLicense.productsLic.isEmpty());
		assertFalse(RockWareLicense.productsLic.containsValue(true));

		final SplashScreen splash = s_app.getSplash();
		assertTrue("the start shows the splash", splash.isShowing());
		// invokeLater, not invokeAndWait, because the check opens a modal prompt that would block
		// the test thread until someone closed it.
		SwingUtilities.invokeLater(() -> Main.checkLicense(s_app));
		final LicensePrompt prompt = waitFor(MainTest::showingPrompt);
		assertFalse("the prompt hides the splash", splash.isShowing());
		final List<Component> parts = components(prompt);
		assertTrue(parts.stream().anyMatch(c -> c instanceof JLabel && ((JLabel) c).getText().contains("PetraSim is unlicensed")));
		assertFalse("no days bar", parts.stream().anyMatch(c -> c instanceof JProgressBar));

		// Register is clicked on the event thread; since the license state stays unlicensed, a
		// fresh prompt must appear, which assertNotSame tells apart from the first one.
		SwingUtilities.invokeAndWait(() -> parts.stream().filter(c -> c instanceof AbstractButton
				&& "Register".equals(((AbstractButton) c).getText())).forEach(c -> ((AbstractButton) c).doClick()));
		final LicensePrompt again = waitFor(MainTest::showingPrompt);
		assertNotSame("the prompt comes again while unlicensed", prompt, again);
		assertFalse(LicenseManager.isRWLicensed);
	}

	@Test
	public void preferencesArgumentsAndFrameBoundsCarryOver() throws Exception {
		assertEquals("programdata", s_app.getPreference("Shared"));
		assertEquals("appdata", s_app.getPreference("User"));
		assertEquals("given", s_app.getPreference("Arg"));
		assertEquals("", s_app.getPreference("Flag"));
		assertEquals(new Rectangle(40, 30, 500, 400), s_app.getMainFrame().getBounds());

		// Moving the frame, saving and reading back checks that saved bounds come from the live
		// frame (x 60, height 450) and that the command-line Arg survives a reread.
		SwingUtilities.invokeAndWait(() -> s_app.getMainFrame().setBounds(60, 50, 600, 450));
		SwingUtilities.invokeAndWait(() -> s_app.savePreferences());
		s_app.readPreferences();
		assertEquals(Integer.valueOf(60), s_app.getIntPreference("Application.offset.x"));
		assertEquals(Integer.valueOf(450), s_app.getIntPreference("Application.size.height"));
		assertEquals("given", s_app.getPreference("Arg"));

		// The install directory is expected to be the working directory, and resource files
		// resolve under its lib folder, e.g. "data.txt" gives <dir>/lib/data.txt.
		final File project = new File(System.getProperty("user.dir"));
		assertEquals(project.getPath(), s_app.getInstallDir());
		assertEquals(new File(project, "lib/data.txt").getPath(), s_app.getResourceFile("data.txt"));
	}

	@Test
	public void closeAllWindowsAndWaitCursorReachEveryFrame() throws Exception {
		final List<String> ran = new ArrayList<String>();
		// The editor offers a command with the same name as the application's, and the list
		// records whether the application's command reached it.
		s_app.addEditor(() -> new Command[] { new AbstractCommand("Close all windows", "") {
			@Override
			public void execute() {
				ran.add("editor");
			}
		} });
		final guiFrame[] frames = new guiFrame[2];
		SwingUtilities.invokeAndWait(() -> {
			frames[0] = s_app.createFrame();
			frames[0].setVisible(true);
			// The wait cursor is begun after the new frame is shown, so both that frame and the
			// main frame must show WAIT_CURSOR.
			s_app.beginWaitCursor();
		});
		assertEquals(Cursor.WAIT_CURSOR, frames[0].getCursor().getType());
		assertEquals(Cursor.WAIT_CURSOR, s_app.getMainFrame().getCursor().getType());
		SwingUtilities.invokeAndWait(() -> {
			s_app.endWaitCursor();
			// Running the command disposes the shown frame (no longer displayable) and runs the
			// editor's command exactly once.
			s_app.getCommand("Close all windows").execute();
		});
		assertEquals(Cursor.DEFAULT_CURSOR, s_app.getMainFrame().getCursor().getType());
		assertFalse(frames[0].isDisplayable());
		assertEquals(List.of("editor"), ran);

		SwingUtilities.invokeAndWait(() -> {
			// A frame whose close() refuses; running the command again must stop at it, so the
			// editor's command is not run a second time.
			frames[1] = new guiFrame() {
				@Override
				public boolean close() {
					return false;
				}
			};
			s_app.addFrame(frames[1]);
			s_app.getCommand("Close all windows").execute();
		});
		assertEquals("a frame that stays open breaks the command chain", List.of("editor"), ran);
	}

	private static LicensePrompt showingPrompt() {
		// Returns null while no prompt is showing, which waitFor treats as "not yet".
		for (Window w : Window.getWindows()) {
			if (w instanceof LicensePrompt && w.isShowing())
				return (LicensePrompt) w;
		}
		return null;
	}

	private static <T> T waitFor(Supplier<T> found) throws InterruptedException {
		// Up to 200 tries 50 ms apart, about 10 seconds, before the AssertionError.
		for (int i = 0; i < 200; i++) {
			final T t = found.get();
			if (t != null)
				return t;
			Thread.sleep(50);
		}
		throw new AssertionError("not found in time");
	}

	private static List<Component> components(Container parent) {
		final List<Component> all = new ArrayList<Component>();
		// Depth first with each parent ahead of its children, so labels and buttons nested inside
		// panels are found too.
		for (Component c : parent.getComponents()) {
			all.add(c);
			if (c instanceof Container)
				all.addAll(components((Container) c));
		}
		return all;
	}
}
