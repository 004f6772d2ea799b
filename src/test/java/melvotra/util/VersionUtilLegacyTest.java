/*
 * Builds update panels from revision JSON read from a local file or served by a local HttpServer,
 * and checks the messages for pairs of license version and installed build. texts() flattens the
 * panel's labels and editor panes to one line each, so each expectation is a substring test; a
 * floating license type, a stopped server and a missing file each give a single fixed message.
 */
package melvotra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JEditorPane;
import javax.swing.JLabel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import melvotra.license3.RockWareLicense;
import melvotra.util.VersionUtilLegacy.IVersionSource;
import melvotra.util.VersionUtilLegacy.LocalVersionSource;
import melvotra.util.VersionUtilLegacy.URLVersionSource;

public class VersionUtilLegacyTest {
	@Rule
	public TemporaryFolder d_tmp = new TemporaryFolder();

	// unsorted on purpose: buildPanel sorts the revisions newest first
	private static final String JSON = "{\"mockproduct\": [" + rev("2018.2.0310") + "," + rev("2018.3.0601") + ","
			+ rev("2018.1.0110") + "]}";

	private static String rev(String r) {
		// Each revision gets a download address on host "dl", an update address on host "up" and
		// the date "D" plus the revision; %1$s reuses the one argument.
		return String.format("{\"revision\":\"%s\",\"address\":\"http://dl/%1$s\",\"addressUpdate\":\"http://up/%1$s\",\"date\":\"D%1$s\"}", r);
	}

	// the panel's messages, one a line; links as HTML
	private static String texts(Container pnl) {
		final StringBuilder s = new StringBuilder();
		for (Component c : pnl.getComponents()) {
			if (c instanceof JLabel)
				s.append(((JLabel) c).getText()).append('\n');
			else if (c instanceof JEditorPane)
				s.append(((JEditorPane) c).getText().replaceAll("\\s+", " ")).append('\n');
		}
		return s.toString();
	}

	private static String panel(String licVersion, String build, IVersionSource src) {
		return texts(VersionUtilLegacy.buildPanel(() -> licVersion, build, src));
	}

	@Test
	public void messagesFollowBuildLicenceAndRevisions() throws Exception {
		final File json = d_tmp.newFile("version.json");
		Files.writeString(json.toPath(), JSON);
		final IVersionSource src = new LocalVersionSource(json.getPath(), "MockProduct");
		// Each row is license version, installed build, then expected substrings; 2018.2.0310
		// falls within a 2018.04 license while 2018.3.0601 does not, which picks between "free
		// upgrade" through the update address and "maintenance renewal" through the download
		// address.
		final String[][] cases = {
				{ "2018.12", "2018.3.0601", "You are using the latest version of MockProduct.", "Current Version: V2018.3.0601" },
				{ "2018.04", "2018.2.0310", "You are using the latest version supported by your license.",
						"requires maintenance renewal", "href=\"http://dl/2018.3.0601\">V2018.3.0601</a> - <i>D2018.3.0601</i>" },
				{ "2018.12", "2018.1.0110", "A free upgrade is available:", "href=\"http://up/2018.3.0601\">V2018.3.0601</a>",
						"Current Version: V2018.1.0110" },
				{ "2018.04", "2018.1.0110", "href=\"http://up/2018.2.0310\">Click here</a> for version V2018.2.0310",
						"may not be supported by your license:", "href=\"http://dl/2018.3.0601\">V2018.3.0601</a>" },
				{ "2017.12", "2018.2.0310", "requires maintenance renewal", "href=\"http://dl/2018.3.0601\">V2018.3.0601</a>" } };
		for (String[] c : cases) {
			final String text = panel(c[0], c[1], src);
			for (int i = 2; i < c.length; i++)
				assertTrue(c[0] + " " + c[1] + ": " + text, text.contains(c[i]));
		}
		// License type 7 shows only the floating-license message; finally restores -1 so other
		// tests see no license.
		RockWareLicense.d_licenseType = 7;
		try {
			assertEquals("Return floating license before checking updates.\n", panel("2018.04", "2018.1.0110", src));
		} finally {
			RockWareLicense.d_licenseType = -1;
		}
	}

	@Test
	public void revisionsComeOverHttpOrTheServerIsUnreachable() throws Exception {
		// Port 0 on loopback takes a free port; the handler serves the same JSON.
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/version.json", x -> {
			final byte[] body = JSON.getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/version.json";
		try {
			assertTrue(panel("2018.12", "2018.3.0601", new URLVersionSource(url, "MockProduct"))
					.startsWith("You are using the latest version of MockProduct."));
		} finally {
			server.stop(0);
		}
		// Once the server is stopped, the same URL, like a missing local file, gives only the
		// connect failure.
		final String failed = "Unable to connect to server.\n";
		assertEquals(failed, panel("2018.12", "2018.3.0601", new URLVersionSource(url, "MockProduct")));
		assertEquals(failed, panel("2018.12", "2018.3.0601",
				new LocalVersionSource(new File(d_tmp.getRoot(), "missing.json").getPath(), "MockProduct")));
	}
}
