/*
 * Tests the license class through its static license fields, which license() sets directly: the
 * check of a hashed answer against a nonce, the maintenance and time-limit rules, the description
 * and version text LicenseManager builds from them, and the dialog the test tool shows when its
 * executable is missing. The fields are shared statics, so reset() puts back type -1 with both
 * dates at NONE after every test.
 */
package melvotra.license3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.time.LocalDate;
import java.util.Collections;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** The rules the license check rests on, with RockWareLicense's license fields set by the test */
public class RockWareLicenseTest {
	/**
	 * The class's start date, used here as "no date".
	 */
	private static final LocalDate NONE = RockWareLicense.d_delphiStartDate;
	private final LicenseManager d_lm = new LicenseManager("PetraSim", "", RockWareLicense.REVISION, Collections.<String>emptyList());

	@After
	public void reset() {
		license(-1, NONE, NONE);
	}

	private static void license(int type, LocalDate maintenance, LocalDate expiration) {
		RockWareLicense.d_licenseType = type;
		RockWareLicense.d_maintExpireDate = maintenance;
		RockWareLicense.d_expirationDate = expiration;
	}

	@Test
	public void checkShaAcceptsOnlyTheRightAnswer() throws Exception {
		final int nonce = 0x1A2B;
		final RockWareLicense answer = new RockWareLicense(nonce, 3, 1, 0x42, "TOUGH");
		final String cname = System.getenv("COMPUTERNAME");
		// The expected answer hashes the nonce and code as hex, the class's shared value, the
		// license type as one hex digit, the user name and the COMPUTERNAME variable; checkSHA
		// must accept it only for this nonce.
		answer.pbOut = RockWareLicense.encryptThisString(String.format("%02X%02X%s%01X%s%s", nonce, 0x42,
				RockWareLicense.shared, 3, System.getProperty("user.name"), cname));
		assertTrue(RockWareLicense.checkSHA(answer, nonce));
		assertFalse("another nonce", RockWareLicense.checkSHA(answer, nonce + 1));
		// Flipping one bit of byte 19 must make the same answer fail.
		answer.pbOut[19] ^= 1;
		assertFalse("altered answer", RockWareLicense.checkSHA(answer, nonce));
	}

	@Test
	public void maintenanceAndTimeLimitRules() {
		final LocalDate revision = RockWareLicense.getRevisionDate(RockWareLicense.REVISION);
		// Maintenance to the first day of the revision's month is not expired for type 3; a month
		// earlier is expired for type 5; type 4 is never maintenance-expired, even a year back.
		license(3, revision.withDayOfMonth(1), NONE);
		assertFalse("maintenance to the revision's month", RockWareLicense.isMaintenanceExpired(RockWareLicense.REVISION));
		license(5, revision.minusMonths(1), NONE);
		assertTrue(RockWareLicense.isMaintenanceExpired(RockWareLicense.REVISION));
		license(4, revision.minusYears(1), NONE);
		assertFalse("no maintenance on a time-limited license", RockWareLicense.isMaintenanceExpired(RockWareLicense.REVISION));

		final LocalDate today = LocalDate.now();
		// Types 4 and 6 are time-limited: 10 days left warns, 31 days does not, yesterday is
		// expired; type 3 neither warns nor expires.
		license(4, NONE, today.plusDays(10));
		assertTrue(RockWareLicense.isTimeLimitedWarning());
		assertFalse(RockWareLicense.isTimeLimitedExpired());
		license(6, NONE, today.plusDays(31));
		assertFalse(RockWareLicense.isTimeLimitedWarning());
		license(6, NONE, today.minusDays(1));
		assertTrue(RockWareLicense.isTimeLimitedExpired());
		license(3, NONE, today.minusDays(1));
		assertFalse("only time-limited licenses expire", RockWareLicense.isTimeLimitedExpired() || RockWareLicense.isTimeLimitedWarning());
	}

	@Test
	public void descriptionAndVersionFollowTheLicence() {
		final LocalDate today = LocalDate.now();
		license(4, NONE, today.plusDays(20));
		// Type 4 with 20 days left lists days and expiry, and the version is the expiry's year and
		// month, e.g. 2024-06-15 gives "2024.06".
		assertEquals("Usage: Time-Limited License\nDays Remaining: 20\nLicense Expires: " + today.plusDays(20) + "\n", d_lm.getDescription());
		assertEquals(today.plusDays(20).toString().substring(0, 7).replace('-', '.'), d_lm.getLicenseVersion());

		// Type 3 shows unlimited days, and the version comes from the maintenance date: 2024-05-31
		// gives "2024.05"; type 0 with no dates takes today's year and month.
		license(3, LocalDate.of(2024, 5, 31), NONE);
		assertEquals("Usage: Single License\nDays Remaining: Unlimited\nMaintenance Expires: 2024-05-31\n", d_lm.getDescription());
		assertEquals("2024.05", d_lm.getLicenseVersion());

		license(0, NONE, NONE);
		assertEquals(today.toString().substring(0, 7).replace('-', '.'), d_lm.getLicenseVersion());
	}

	@Test
	public void licenceTestToolSaysWhenItIsMissing() throws Exception {
		// run() blocks on a modal message, so it goes on its own thread while this one polls up to
		// about 5 seconds for the dialog and then disposes it on the event thread.
		new Thread(() -> {
			try {
				RockWareLicense.run();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		JDialog box = null;
		for (int i = 0; i < 100 && box == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && "Missing executable file".equals(((JDialog) w).getTitle()))
					box = (JDialog) w;
		}
		assertTrue(box != null);
		final JDialog shown = box;
		SwingUtilities.invokeAndWait(shown::dispose);
	}
}
