/*
 * One scenario with useRWL off: a LicenseManager started from preferences that name a license
 * server and a license file fails to check out, keeps the error as its description, marks the
 * frame's title unlicensed, sends run-log GETs through the http proxy properties to a local server
 * and sets the runlog preference. It then checks the host IDs, that the product is neither found
 * nor acquired, and the host IDs after closeLM.
 */
package melvotra.license3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JFrame;

import org.junit.Test;

import melvotra.gui.Application;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;
import stubs.ReportServer;

public class LicenseManagerRlmTest {
	/**
	 * Prefix put in front of the frame's title once it is marked unlicensed.
	 */
	private static final String UNLICENSED = "(illegal software, no license)";

	@Test
	public void refusingRlmFailsLogsTheRunAndMarksTheFrameUnlicensed() throws Exception {
		final ReportServer server = new ReportServer(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
		LicenseManager.useRWL = false;
		final JFrame frame = new JFrame("PetraSim");
		// The application skips loading libraries and never treats a folder as the install folder.
		final Application app = new Application("PetraSim", "", frame) {
			@Override
			protected void loadLibraries() {
			}

			@Override
			public boolean isInstallFolder(File dir) {
				return false;
			}
		};
		final TeciProps prefs = app.getPrefs();
		final TypedProp<String> pathProp = new TypedProp<String>("License.path", "");
		final TypedProp<String> serverProp = new TypedProp<String>("License.server", "");
		// The values go into the preferences under the two properties' keys, which startFromPrefs
		// reads back.
		prefs.set(serverProp, "5053@licenses.example");
		prefs.set(pathProp, "/opt/petrasim/petrasim.lic");
		final LicenseManager lm = new LicenseManager("PetraSim", "", "2024.2", List.of("TOUGH"));

		assertFalse(lm.startFromPrefs(prefs, pathProp, serverProp));
		assertEquals("No authorization for product (-1)", lm.getLastError());
		assertEquals(lm.getLastError(), lm.getDescription());

		// each refused self-check checkout (two for the server, two for the file) logs the run
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
				&& (!frame.getTitle().startsWith(UNLICENSED) || server.getRequests().size() < 4);)
			Thread.sleep(100);
		assertTrue(frame.getTitle(), frame.getTitle().startsWith(UNLICENSED + " PetraSim"));
		// Every request is a GET of /runlog.php carrying the product name and the version given to
		// the manager.
		for (ReportServer.Request request : server.getRequests())
			assertEquals("GET /runlog.php PetraSim 2024.2", String.join(" ", request.method, request.path,
					request.fields.get("prod"), request.fields.get("vers")));
		// Sorted, the events are one firstrun and three runs; after them the runlog preference is
		// true.
		assertEquals(List.of("firstrun", "run", "run", "run"),
				server.getRequests().stream().map(r -> r.fields.get("event")).sorted().collect(Collectors.toList()));
		assertTrue(prefs.getBoolean("runlog", false));

		// The second line of the host IDs starts with "ether=" and holds each non-loopback
		// six-byte hardware address as lower-case hex.
		final String ether = lm.getHostIDs().split("\n")[1];
		assertTrue(ether, ether.startsWith("ether="));
		for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			final byte[] mac = nic.getHardwareAddress();
			if (mac != null && mac.length == 6 && !nic.isLoopback())
				assertTrue(ether, ether.contains(HexFormat.of().formatHex(mac)));
		}
		// After the failed start the product is NOT_FOUND and cannot be acquired; after closeLM
		// the host IDs read "unavailable".
		assertEquals(LicenseManager.LicenseStatus.NOT_FOUND, lm.getAvailableProduct("TOUGH"));
		assertFalse(lm.acquireLicense("TOUGH"));
		lm.closeLM();
		assertEquals("unavailable", lm.getHostIDs());
	}
}
