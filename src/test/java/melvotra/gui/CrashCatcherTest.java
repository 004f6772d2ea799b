/*
 * Checks the crash handler in two ways. With autoreport set, report() writes a crash log into the
 * directory the installed handler names, posts the report over HTTP to a local server reached
 * through the http proxy properties, and hands the log path to the handler's cleanup.
 * canSafelyIgnoreException is checked against built stack traces: the listed exception and frame
 * chains are ignored, while the same chain with a frame added below it, or a plain exception, is
 * not.
 */
package melvotra.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.IllegalComponentStateException;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.ReportServer;

public class CrashCatcherTest {
	@Rule
	public TemporaryFolder d_tmp = new TemporaryFolder();

	@Test
	public void autoreportWritesCrashLogAndPostsReport() throws Exception {
		// Port 0 takes a free port; the proxy properties send the plain-HTTP post to this server,
		// which records method, path and form fields.
		final ReportServer server = new ReportServer(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
		// Set to an empty value, as -Dautoreport with no value would set it.
		System.setProperty("autoreport", "");
		final File dir = d_tmp.newFolder();
		final List<String> cleanedUp = new ArrayList<String>();
		// The handler collects the extra lines cleanup receives and points the crash log at the
		// temporary folder.
		CrashCatcher.install("PetraSim", "2024.2.1209", new ICrashHandler() {
			@Override
			public void cleanup(Application app, List<String> extra) {
				cleanedUp.addAll(extra);
			}

			@Override
			public String getLogFileDir() {
				return dir.getPath();
			}
		});

		// Called with no application; the exception's real trace includes this test method, which
		// the log must show.
		new CrashCatcher().report(null, "msg", Thread.currentThread(), new RuntimeException("boom"));

		assertEquals(1, server.getRequests().size());
		final ReportServer.Request post = server.getRequests().get(0);
		assertEquals("POST /customer/tools/bug_report.php", post.method + " " + post.path);
		final Map<String, String> fields = post.fields;
		assertEquals("support@crashreports.example", fields.get("to"));
		assertEquals("PetraSim", fields.get("appname"));
		assertTrue(fields.get("msg"), fields.get("msg").contains("java.lang.RuntimeException: boom"));
		assertEquals("Generated with -Dautoreport", fields.get("comment"));
		// Log files are named with the lower-cased application name plus "_crash" and end in
		// ".log"; exactly one must exist.
		final File[] logs = dir.listFiles((d, name) -> name.startsWith("petrasim_crash") && name.endsWith(".log"));
		assertEquals(1, logs.length);
		final String log = Files.readString(logs[0].toPath());
		assertTrue(log, log.startsWith("PetraSim Version: 2024.2.1209") && log.contains("java.lang.RuntimeException: boom")
				&& log.contains("at melvotra.gui.CrashCatcherTest.autoreportWritesCrashLogAndPostsReport"));
		// cleanup receives exactly one extra line, the log file's absolute path.
		assertEquals(List.of("Log File: " + logs[0].getAbsolutePath()), cleanedUp);
	}

	@Test
	public void knownJdkDefectsAreIgnoredOthersNot() {
		// A NullPointerException whose trace is this repaint and focusLost chain is ignored.
		assertTrue(ignored(new NullPointerException(), "javax.swing.JComponent.repaint", "sun.swing.FilePane$2.repaintListSelection",
				"sun.swing.FilePane$2.repaintSelection", "sun.swing.FilePane$2.focusLost"));
		final String[] tabSwitch = { "java.awt.Component.getLocationOnScreen_NoTreeLock", "java.awt.Component.getLocationOnScreen",
				"javax.swing.text.JTextComponent$InputMethodRequestsHandler.getTextLocation", "sun.awt.im.InputMethodContext.getTextLocation",
				"sun.awt.windows.WInputMethod$1.run", "java.awt.event.InvocationEvent.dispatch", "java.awt.EventDispatchThread.run" };
		final String showing = "component must be showing on the screen to determine its location";
		assertTrue(ignored(new IllegalComponentStateException(showing), tabSwitch));
		// the chain must end the trace
		final String[] deeper = Arrays.copyOf(tabSwitch, tabSwitch.length + 1);
		deeper[tabSwitch.length] = "java.lang.Thread.run";
		assertFalse(ignored(new IllegalComponentStateException(showing), deeper));
		// An InternalError whose message and two frames match is ignored as well.
		assertTrue(ignored(new InternalError("HTHEME is null"), "javax.swing.plaf.ComponentUI.update", "sun.awt.windows.ThemeReader.paintBackground"));
		// A plain exception keeps the trace from its creation here and is not ignored.
		assertFalse(CrashCatcher.canSafelyIgnoreException(new RuntimeException("boom")));
	}

	/** Whether the exception, given a trace of these "class.method" frames, is ignored */
	private static boolean ignored(Throwable e, String... frames) {
		// Index 0 is the top of the stack; each frame is split at its last dot, e.g.
		// "sun.swing.FilePane$2.focusLost" gives class "sun.swing.FilePane$2" and method
		// "focusLost".
		final StackTraceElement[] trace = new StackTraceElement[frames.length];
		for (int i = 0; i < frames.length; i++) {
			final int dot = frames[i].lastIndexOf('.');
			// frames print with their module since Java 9
			trace[i] = new StackTraceElement(null, "java.desktop", null, frames[i].substring(0, dot), frames[i].substring(dot + 1), "Source.java", 1);
		}
		// Replaces the trace captured when the exception was created, so only the given frames are
		// matched.
		e.setStackTrace(trace);
		return CrashCatcher.canSafelyIgnoreException(e);
	}
}
