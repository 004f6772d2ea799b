package melvotra;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import melvotra.gui.Application;
import melvotra.gui.Command;
import melvotra.gui.CrashCatcher;
import melvotra.gui.ICrashHandler;
import melvotra.license3.LicenseManager;
import melvotra.license3.LicensePrompt;
import melvotra.license3.RockWareLicense;
import melvotra.util.TypedProp;

/**
 * Starts PetraSim: the crash catcher, the application, and the license check,
 * which must pass before the main window opens.
 */
public class Main extends Application {
	public static final String APP_NAME = "PetraSim";
	public static final String PRODUCT_URL = "http://www.petrasim.example";
	public static final TypedProp<String> PROP_LICENSE_PATH = new TypedProp<String>("License.path", "");
	public static final TypedProp<String> PROP_LICENSE_SERVER = new TypedProp<String>("License.server", "");
	/** Days before a time limit ends that the license prompt warns */
	public static final int WARN_DAYS = 30;

	public Main(String[] args) {
		// the splash image is a blank placeholder: no art is shipped
		super(APP_NAME, args, Main.class.getResource("splash.png"), 0);
		addCommand(CLOSE_ALL_FRAMES_CMD);
		addCommand(OPTIONS_CMD);
	}

	@Override
	protected void loadLibraries() {
		LicenseManager.loadRWLib();
	}

	/** Run from the build, the install folder is the project's folder */
	@Override
	public boolean isInstallFolder(File dir) {
		return new File(dir, "pom.xml").isFile();
	}

	@Override
	public JMenuBar createMenuBar() {
		final JMenu file = new JMenu(Intl.intl("File"));
		for (Command cmd : new Command[] { CLOSE_ALL_FRAMES_CMD, OPTIONS_CMD, APP_QUIT_CMD }) {
			final JMenuItem item = file.add(new JMenuItem(Intl.intl(cmd.name())));
			item.setEnabled(cmd.isEnabled());
			// run what is registered under the name: an editor's commands merge with it
			item.addActionListener(e -> getCommand(cmd.name()).execute());
		}
		final JMenuBar bar = new JMenuBar();
		bar.add(file);
		return bar;
	}

	/** Starts the license manager from the preferences and prompts until the license is good */
	static void checkLicense(Application app) {
		final LicenseManager licenseManager = new LicenseManager(APP_NAME, "", RockWareLicense.REVISION, Collections.<String>emptyList());
		if (!licenseManager.startFromPrefs(app.getPrefs(), PROP_LICENSE_PATH, PROP_LICENSE_SERVER))
			app.error(licenseManager.getLastError());
		final AbstractAction register = new AbstractAction(Intl.intl("Register")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				RockWareLicense.doLicensingWorks();
			}
		};
		do {
			LicensePrompt.checkRenewPrompt(app.getMainFrame(), licenseManager, APP_NAME, PRODUCT_URL, null, register,
					WARN_DAYS, app.getSplash(), RockWareLicense.REVISION);
		} while (!LicenseManager.isRWLicensed || RockWareLicense.isMaintenanceExpired(RockWareLicense.REVISION)
				|| RockWareLicense.isTimeLimitedExpired());
	}

	public static void main(String[] args) {
		CrashCatcher.install(APP_NAME, RockWareLicense.REVISION, new ICrashHandler() {
			@Override
			public void cleanup(Application app, List<String> extra) {
				RockWareLicense.destroyLicObj(5);
			}

			@Override
			public String getLogFileDir() {
				return null;
			}
		});
		SwingUtilities.invokeLater(() -> {
			final Main app = new Main(args);
			checkLicense(app);
			app.getMainFrame().setVisible(true);
		});
	}
}
