/*
 * Serves as the abstract base of a Swing desktop program whose current instance, reached through
 * getApp, owns the preference store, the main frame, the list of open frames, the command table
 * and the current document and view. The full constructor runs startup in a fixed order: logging,
 * preferences from files and then -D arguments, safe mode, splash, subclass libraries, look and
 * feel, document and main frame. Preferences come from a program-wide and a per-user .props file,
 * and quit writes them back to the per-user file. Nested commands quit, close secondary frames or
 * stay disabled, and a key dispatcher rewrites the keypad decimal key.
 */
package melvotra.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

import melvotra.Intl;
import melvotra.io.TeciLogging;
import melvotra.license3.RockWareLicense;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;
import melvotra.util.Win32Native;
import melvotra.util.theUtil;

public abstract class Application {
	/**
	 * Safe mode turns on when this key is present, whatever its value. The constructor removes the
	 * key at once, so savePreferences never writes it back.
	 */
	public static final String PROP_SAFEMODE = "SafeMode";
	public static final TypedProp<Boolean> PROP_SHOWSPLASH = new TypedProp<Boolean>("ShowSplash", true);
	/**
	 * The default of -1, or any other non-positive width or height, makes loadFrameProps fall back
	 * to setSize(MAIN_FRAME_RATIO).
	 */
	public static final TypedProp<Integer> PROP_SIZE_WIDTH = new TypedProp<Integer>("Application.size.width", -1);
	public static final TypedProp<Integer> PROP_SIZE_HEIGHT = new TypedProp<Integer>("Application.size.height", -1);
	/**
	 * The offsets are built with a type instead of a default, and loadFrameProps centres the frame
	 * whenever either one comes back null.
	 */
	public static final TypedProp<Integer> PROP_OFFSET_X = new TypedProp<Integer>("Application.offset.x", Integer.class);
	public static final TypedProp<Integer> PROP_OFFSET_Y = new TypedProp<Integer>("Application.offset.y", Integer.class);
	public static final TypedProp<Integer> PROP_EXTENDED_STATE = new TypedProp<Integer>("Application.extendedState", 0);

	public static final CloseAllFramesCmd CLOSE_ALL_FRAMES_CMD = new CloseAllFramesCmd();
	public static final AppQuitCommand APP_QUIT_CMD = new AppQuitCommand();
	public static final OptionsCmd OPTIONS_CMD = new OptionsCmd();

	public static final double MAIN_FRAME_RATIO = 0.70;

	/** Try to initialize native logging */
	public static final int OPT_NATIVE_LOGGING = 0x00000001;

	/**
	 * Each flag is tested through theUtil.testSystemProp by name, and the result is not cached.
	 */
	public static boolean isDebug() {
		return theUtil.testSystemProp("debug");
	}

	public static boolean isDev() {
		return theUtil.testSystemProp("dev");
	}

	public static boolean isVerbose() {
		return theUtil.testSystemProp("verbose");
	}

	/** The single instance of the application object */
	private static Application s_theApp = null;

	private static final GraphicsConfiguration s_defGC =
			GraphicsEnvironment.getLocalGraphicsEnvironment().
			getDefaultScreenDevice().getDefaultConfiguration();

	private static final Logger LOGGER = Logger.getLogger(Application.class.getName());

	/** Pathname for program directory */
	private String d_installDir;

	/** Resource paths: absolute paths for program data files */
	private final ResourcePaths d_resourcePaths;

	/** Program preferences */
	protected TeciProps d_props;

	/** The main frame for the application */
	private JFrame d_mainFrame;

	private String d_appName;

	protected Document d_document;

	private View d_activeView;

	/**
	 * Starts with the quit command only. addEditor and addCommand replace the array with a new one
	 * rather than changing it in place.
	 */
	private Command[] d_commands = new Command[] {APP_QUIT_CMD};

	/**
	 * A Vector, so that add and remove are synchronized; getWaitMgrs also locks it while copying.
	 */
	private Vector<JFrame> d_frameList = new Vector<JFrame>();

	/**
	 * Cleared when the main frame first opens, so getSplash returns null after that.
	 */
	private SplashScreen d_splash;

	private final boolean d_safeMode;

	/**
	 * Lightweight constructor for hosting in an existing frame. It sets up no log files, reads no
	 * preference files, loads no libraries and sets no look and feel; props start empty and safe
	 * mode is off.
	 */
	public Application(String appName, String installDir, JFrame mainFrame) {
		s_theApp = this;
		d_installDir = installDir;
		d_mainFrame = mainFrame;
		d_appName = appName;
		d_resourcePaths = new ResourcePaths(this, "lib");

		d_frameList.add(mainFrame);

		d_safeMode = false;
		d_props = new TeciProps();
	}

	public Application(String appName, String[] args, int opts) {
		this(appName, args, null, opts);
	}

	public Application(String appName, String[] args, URL splashUrl, int opts) {
		// Logging starts first so that later startup steps, including preference errors, are
		// recorded. The shutdown hook closes the log only when OutputLog.begin reported that log
		// files were enabled.
		final boolean enableLogFiles = OutputLog.begin(appName);
		if (enableLogFiles) {
			Runtime.getRuntime().addShutdownHook(new Thread(() -> OutputLog.end()));
		}
		TeciLogging.init();

		// Published before ResourcePaths and readPreferences run, since ResourcePaths receives
		// this object and later steps may call getApp.
		s_theApp = this;
		d_appName = appName;
		d_installDir = null;
		d_resourcePaths = new ResourcePaths(this, "lib");

		// Files are read first and -D arguments second, so an argument such as -DShowSplash=false
		// overrides the stored value for this run.
		readPreferences();
		updatePreferences(args);

		// Tested after the arguments are applied, so -DSafeMode on the command line turns safe
		// mode on.
		d_safeMode = d_props.getProperty(PROP_SAFEMODE) != null;

		if (d_safeMode) {
			LOGGER.log(Level.INFO, "Starting in SAFE MODE");
			d_props.remove(PROP_SAFEMODE);
			// The overrides are applied before the splash decision below, so the base override
			// (ShowSplash false) already suppresses the splash in this run.
			loadSafeModeProps(d_props);
		}

		// A splash is shown only when there is a URL, ShowSplash is true and no nosplash system
		// property is set; otherwise d_splash stays null.
		d_splash = splashUrl != null && d_props.getBoolean(PROP_SHOWSPLASH) && System.getProperty("nosplash") == null ?
				new SplashScreen(splashUrl) : null;

		// Subclass hook, called before native logging is tried and before any window exists.
		loadLibraries();

		if (theUtil.testAny(opts, OPT_NATIVE_LOGGING)) {
			TeciLogging.tryInitNative();
		}

		MetalLookAndFeel.setCurrentTheme(new guiTheme());

		// A lafpackage system property replaces the platform look and feel. A failure is logged
		// and startup continues with the current look and feel.
		final String lafClass = System.getProperty("lafpackage", UIManager.getSystemLookAndFeelClassName());
		try {
			LOGGER.log(Level.CONFIG, "Using LaF class name: " + lafClass);
			UIManager.setLookAndFeel(lafClass);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.toString(), e);
		}

		// Created before the frame, so getDocument is already set when createDefaultFrame calls
		// loadFrameProps and createMenuBar.
		d_document = createDocument();

		createDefaultFrame();

		// Attached after createDefaultFrame has replaced d_mainFrame, so it watches the new
		// guiFrame. It removes itself after the first open, so it runs only once.
		d_mainFrame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// close splash screen on main window
				if (d_splash != null) {
					d_splash.hideSplash();
					d_splash = null;
				}
				// remove listener
				d_mainFrame.removeWindowListener(this);
			}
		});

		// Registered later on the event thread, and it stays installed for the life of the
		// program.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				DecimalReplacer decRep = new DecimalReplacer();
				KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(decRep);
			}
		});
	}

	public SplashScreen getSplash() {
		return d_splash;
	}

	public boolean isSafeMode() {
		return d_safeMode;
	}

	protected void loadSafeModeProps(TeciProps props) {
		props.set(PROP_SHOWSPLASH, false);
	}

	protected abstract void loadLibraries();

	/**
	 * Delegates to System.loadLibrary, so a library that cannot be loaded throws
	 * UnsatisfiedLinkError to the caller; the second log line appears only on success.
	 */
	public static void loadLib(String libName) {
		LOGGER.log(Level.CONFIG, "loading native library "+libName+"...");
		System.loadLibrary(libName);
		LOGGER.log(Level.CONFIG, libName+" loaded.");
	}

	/**
	 * Registers the frame, makes its close button run APP_QUIT_CMD and restores its geometry
	 * before the menu bar is set. The new frame then replaces d_mainFrame.
	 */
	private void createDefaultFrame() {
		final guiFrame frame = new guiFrame();
		d_frameList.add(frame);
		frame.setTitle(d_appName);
		frame.setCloseCommand(APP_QUIT_CMD);
		loadFrameProps(frame);
		frame.setJMenuBar(createMenuBar());
		d_mainFrame = frame;
	}

	public static Rectangle getVirtualBounds() {
		// Unions the bounds of every configuration of every screen; for example, two 1920x1080
		// monitors side by side give 3840 by 1080 at x 0. If the result has zero width or height,
		// the toolkit screen size is used instead.
		Rectangle bounds = new Rectangle();

		GraphicsDevice[] gs = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		for(GraphicsDevice gd: gs) {
			GraphicsConfiguration[] gc = gd.getConfigurations();
			for(GraphicsConfiguration c: gc) {
				bounds = bounds.union(c.getBounds());
			}
		}
		if (bounds.width == 0 || bounds.height == 0) {
			Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
			bounds = new Rectangle(dim);
		}

		return bounds;
	}

	/**
	 * Set the frame's size and offset to the values stored in the props list.
	 * Use default values if the props list does not contain the appropriate properties.
	 */
	protected void loadFrameProps(guiFrame frame)  {
		Integer offsetX = d_props.get(PROP_OFFSET_X);
		Integer offsetY = d_props.get(PROP_OFFSET_Y);
		int width = d_props.getInt(PROP_SIZE_WIDTH);
		int height = d_props.getInt(PROP_SIZE_HEIGHT);
		final int extendedState = d_props.getInt(PROP_EXTENDED_STATE);
		Rectangle bounds = null;

		// Stored sizes are clamped to the desktop: on a 1920x1080 desktop, a stored 2500 by 900
		// becomes 1920 by 900.
		if (width > 0 && height > 0) {
			if (bounds == null) bounds = getVirtualBounds();
			width = Math.min(bounds.width, width);
			height = Math.min(bounds.height, height);
			if (width > 0 && height > 0)
				frame.setSize(width, height);
			else
				frame.setSize(MAIN_FRAME_RATIO);
		} else {
			frame.setSize(MAIN_FRAME_RATIO);
		}
		if (offsetX == null || offsetY == null) {
			frame.center();
		} else {
			// offset is valid, but make sure it's in bounds
			if (bounds == null) bounds = getVirtualBounds();
			// These limits keep the whole frame on the desktop. With a desktop at x 0 and 1920
			// wide, a 1000-wide frame and a stored x of 1500 give maxX 920, so x becomes 920; a
			// stored x of -50 becomes minX 0.
			int maxX = bounds.x + bounds.width - frame.getSize().width;
			int maxY = bounds.y + bounds.height - frame.getSize().height;
			final int minX = bounds.x, minY = bounds.y;
			if (offsetX < minX) {
				offsetX = minX;
			} else if (offsetX > maxX) {
				offsetX = maxX;
			}
			if (offsetY < minY) {
				offsetY = minY;
			} else if (offsetY > maxY) {
				offsetY = maxY;
			}
			frame.setLocation(offsetX, offsetY);
		}
		// Applied after size and location; the default of 0 is Frame.NORMAL.
		frame.setExtendedState(extendedState);
	}

	/**
	 * Copies the frame's last bounds and extended state into d_props. When the frame has no
	 * recorded bounds, the stored offset and size keep their earlier values.
	 */
	protected void saveFrameProps(guiFrame frame) {
		if (frame == null) return;
		guiFrame.FrameProps props = frame.getFrameProps();
		if (props.lastBounds != null) {
			d_props.set(PROP_OFFSET_X, props.lastBounds.x);
			d_props.set(PROP_OFFSET_Y, props.lastBounds.y);
			d_props.set(PROP_SIZE_WIDTH, props.lastBounds.width);
			d_props.set(PROP_SIZE_HEIGHT, props.lastBounds.height);
		}
		d_props.set(PROP_EXTENDED_STATE, props.lastExtendedState);
	}

	public JMenuBar createMenuBar() {
		return new JMenuBar();
	}

	public JFrame getMainFrame() {
		return d_mainFrame;
	}

	public String getAppName() {
		return d_appName;
	}

	@Override
	public String toString() {
		return getAppName();
	}

	// Create a new top-level frame
	public guiFrame createFrame() {
		final guiFrame frame = new guiFrame();
		addFrame(frame);
		return frame;
	}

	public void addFrame(JFrame frame) {
		// New frames take the main frame's icons, so d_mainFrame must be set before this is
		// called.
		frame.setIconImages(d_mainFrame.getIconImages());
		d_frameList.add(frame);
	}

	public void addEditor(Editor editor) {
		final Command[] cmds = editor.getCommands();
		d_commands = Command.merge(d_commands, cmds);
	}

	public void addCommand(Command newCmd) {
		// Appends without checking names, so a duplicate name is added too; getCommand then
		// returns the later entry.
		List<Command> list = new ArrayList<Command>(Arrays.asList(d_commands));
		list.add(newCmd);
		d_commands = list.toArray(new Command[list.size()]);
	}

	public void loadMenu(String menuName) {
	}

	public void loadToolbar(String buttonName) {
	}

	public void setActiveView(View active) {
		d_activeView = active;
	}

	public View getActiveView() {
		return d_activeView;
	}

	/** Search through the commands for the specified name. Returns null if command is not found. */
	public Command getCommand(String name) {
		Command findCmd = null;

		// The loop runs to the end, so when several commands share a name the last one in the
		// array wins.
		for (int i=0; i<d_commands.length; i++) {
			if (d_commands[i].name().equals(name))
				findCmd = d_commands[i];
		}

		return findCmd;
	}

	/** Create a view for the specified document */
	public void createView(Document doc) {
	}

	/**
	 * Create a document. Should be overridden by the derived application object to return its specific document type.
	 */
	public Document createDocument() {
		return null;
	}

	public Document getDocument() {
		return d_document;
	}

	public void error(String msg) {
		error(getAppName(), msg);
	}

	public void error(guiError err) {
		error(getAppName(), err);
	}

	public void error(String title, String msg) {
		// Wraps the text in an anonymous guiError, so all the error overloads end in the dialog
		// method below.
		error(title, new guiError(){
			@Override public String getMessage() { return msg; }
		});
	}

	public void error(final String title, final guiError err) {
		final Runnable doLater = new Runnable() {
			@Override
			public void run() {
				JOptionPane.showMessageDialog(
						d_mainFrame,
						err.getMessage(),
						title,
						JOptionPane.ERROR_MESSAGE);
			}
		};
		// On the event thread the dialog shows directly. From any other thread, invokeAndWait
		// blocks the caller until the dialog is closed, and any exception from that wait is
		// dropped.
		try {
			if (SwingUtilities.isEventDispatchThread()) {
				doLater.run();
			} else {
				SwingUtilities.invokeAndWait(doLater);
			}
		} catch (Exception e) {}
	}

	/** Handle an error by code. Does nothing by default. */
	public void error(int errorCode) {}

	/** Obsolete; always throws. */
	public final void quit() throws Exception {
		throw new Exception("This method is gone. Use the other quit() method now.");
	}

	/** Shut down program */
	public void quit(boolean confirmBeforeQuit) {
		// Must run on the event thread. Preferences, including the main frame geometry, are saved
		// before the license object is released and the JVM exits.
		assert EventQueue.isDispatchThread();
		savePreferences();
		saveKeyboardAccelerators();
		RockWareLicense.destroyLicObj(0);
		System.exit(0);
	}

	/** Returns instance of application object */
	public static Application getApp() {
		return s_theApp;
	}

	public static GraphicsConfiguration getDefaultGraphicsConfiguration() {
		return s_defGC;
	}

	/** Collect the wait cursor managers of all frames */
	public List<WaitCursorMgr> getWaitMgrs() {
		final List<WaitCursorMgr> mgrs;
		// The copy is made under the Vector's own lock, so adds and removes cannot interleave with
		// the iteration. Frames without a wait manager are skipped.
		synchronized (d_frameList) {
			mgrs = new ArrayList<WaitCursorMgr>(d_frameList.size());
			for (JFrame frame : d_frameList) {
				final WaitCursorMgr mgr = guiUtil.getWaitMgr(frame);
				if (mgr != null)
					mgrs.add(mgr);
			}
		}
		return mgrs;
	}

	public void performWaitOp(Consumer<WaitCursorMgr> op) {
		// Runs on the snapshot, so each operation happens outside the frame-list lock.
		getWaitMgrs().stream().forEach(op);
	}

	public void beginWaitCursor() {
		performWaitOp(mgr -> mgr.beginWaitCursor());
	}

	public void beginWaitCursor(boolean blockInput) {
		performWaitOp(mgr -> mgr.beginWaitCursor(blockInput));
	}

	public void beginWaitCursor(int delay) {
		performWaitOp(mgr -> mgr.beginWaitCursor(delay));
	}

	public boolean isInputBlocking(Component comp) {
		final WaitCursorMgr mgr = guiUtil.getWaitMgr(comp);
		return mgr != null ? mgr.isInputBlocked() : false;
	}

	public void endWaitCursor() {
		performWaitOp(mgr -> mgr.endWaitCursor());
	}

	public void removeFrame(JFrame frame) {
		d_frameList.remove(frame);
	}

	/** Return the frame showing the active view, or the main frame if there is none */
	public JFrame getActiveFrame() {
		for (JFrame frame : d_frameList) {
			// Only a guiFrame can match; when none shows the active view, the main frame is
			// returned.
			if (frame instanceof guiFrame && ((guiFrame)frame).getView() == d_activeView)
				return frame;
		}
		return d_mainFrame;
	}

	/** Save keyboard preferences (if necessary) */
	public void saveKeyboardAccelerators() {}

	/** Save program preferences to user profile settings */
	public void savePreferences() {
		// Frame geometry goes into d_props first so that it lands in the file written below.
		if (d_mainFrame instanceof guiFrame)
			saveFrameProps((guiFrame)d_mainFrame);

		final String propNm = getPropertyFilename();
		try {
			File f = new File(propNm);
			File dir = f.getParentFile();
			// Creates the settings folder on first save. If that fails, the exception is caught
			// below and only logged, like any write error.
			if (!dir.exists() && !dir.mkdirs())
				throw new FileNotFoundException("Unable to create folder: "+dir);

			OrderedProperties props = new OrderedProperties(d_props);
			try (FileOutputStream out = new FileOutputStream(propNm)) {
				props.store(out, null);
			}
		} catch (IOException ex) {
			LOGGER.log(Level.SEVERE, "Error saving preferences to file: "+propNm);
			LOGGER.log(Level.SEVERE, ex.toString(), ex);
		}
	}

	/** Retrieve the program preferences from the user profile settings */
	public void readPreferences() {
		try {
			d_props = loadPreferences(d_appName);
		} catch (IOException ex) {
			LOGGER.log(Level.INFO, "Error retrieving preferences: "+ex.getMessage());
			LOGGER.log(Level.INFO, "Using default preferences.");
			// When neither file can be read, the store starts empty and typed properties fall back
			// to their defaults.
			d_props = new TeciProps(null);
		}
	}

	/**
	 * Reads the program-wide file from the PROGRAMDATA folder, then the per-user file from the
	 * APPDATA folder into a TeciProps built from the first. With APPDATA set to D and the name
	 * App, the user file is D\App\App.props on Windows. Either file alone counts as success;
	 * IOException means that neither exists.
	 */
	protected static TeciProps loadPreferences(String appName) throws IOException {
		boolean readsSuccess = false;

		TeciProps props = new TeciProps(null);
		String globalPropNm = getPrefsProgramDataFilename(appName);
		File globalFile = new File(globalPropNm);
		if (globalFile.exists()) {
			try (FileInputStream in = new FileInputStream(globalFile)) {
				props.load(in);
			}
			readsSuccess = true;
		}

		props = new TeciProps(props);
		String propNm = getPrefsFilename(appName);
		File userFile = new File(propNm);
		if (userFile.exists()) {
			try (FileInputStream in = new FileInputStream(userFile)) {
				props.load(in);
			}
			readsSuccess = true;
		}

		if (!readsSuccess) {
			throw new IOException();
		}

		return props;
	}

	public void updatePreferences(String[] args) {
		for (int i=0; i<args.length; i++) {
			String arg = args[i];
			if(arg.startsWith("-D"))
			{
				// Splits only at the first equals sign: -Dkey=a=b stores key with the value a=b,
				// and -Dkey alone stores key with an empty value. Arguments without -D are
				// ignored.
				String[] pieces = arg.substring(2).split("=", 2);
				if (pieces.length==1) d_props.setProperty(pieces[0],"");
				else if (pieces.length==2) d_props.setProperty(pieces[0],pieces[1]);
			}
		}
	}

	/** Get a property value */
	public String getPreference(String nm) {
		return d_props.getProperty(nm);
	}
	public Integer getIntPreference(String nm) {
		final String pref = getPreference(nm);
		if (pref == null) return null;
		try {
			// Absent or unparsable values, such as 12a, give null instead of an exception.
			return Integer.parseInt(pref);
		} catch (Exception e) {
			return null;
		}
	}

	public boolean getBooleanPreference(String nm) {
		// An absent preference reads as false, and only true, in any letter case, reads as true.
		return Boolean.valueOf(getPreference(nm));
	}

	public TeciProps getPrefs() {
		return d_props;
	}

	/** Set a property value */
	public void setPreference(String key, String val) {
		d_props.setProperty(key, val);
	}
	public void setBooleanPreference(String key, boolean val) {
		setPreference(key, Boolean.valueOf(val).toString());
	}

	/** Get the working directory */
	public String getWorkingDir() {
		return getPreference("WorkingDir");
	}

	/** Set the working directory */
	public void setWorkingDir(String dir) {
		setPreference("WorkingDir", dir);
	}

	/** Get resource path by file name */
	public String getResourceFile(String filename) {
		return d_resourcePaths.get(filename);
	}

	public ResourcePaths getResourcePaths() {
		return d_resourcePaths;
	}

	/** Return the properties filename */
	protected String getPropertyFilename() {
		// Logs the chosen path on every call.
		final String filename = getPrefsFilename(getAppDataDir(), getAppName());
		LOGGER.log(Level.INFO, "Using properties file: "+filename);
		return filename;
	}

	public static String getPrefsFilename(String folder, String appName) {
		// Plain concatenation, so the folder must end with a separator, as getEnvDir's results do.
		return folder+appName+".props";
	}

	public static String getPrefsFilename(String appName) {
		return getPrefsFilename(getAppDataDir(appName), appName);
	}

	public static String getPrefsProgramDataFilename(String appName) {
		return getPrefsFilename(getEnvDir(appName, "PROGRAMDATA"), appName);
	}

	/** Return path to %APPDATA%\AppName\ */
	public String getAppDataDir() {
		return getAppDataDir(getAppName());
	}

	public static String getAppDataDir(String appName) {
		return getEnvDir(appName, "APPDATA");
	}

	/** Return path to %ALLUSERSPROFILE%\Application Data\AppName\ */
	public String getProgramDataDir() {
		return getProgramDataDir(getAppName());
	}
	public String getProgramDataDir(String appName) {
		return getEnvDir("Application Data"+File.separator+appName, "ALLUSERSPROFILE");
	}

	private static String getEnvDir(String subDir, String env) {
		String appdata = System.getenv(env);
		if (appdata == null)
			throw new NullPointerException("Unable to locate APPDATA folder.");
		// Throws NullPointerException when the variable is unset. Otherwise it returns the value,
		// a separator, subDir and a closing separator; for example, D and App give D\App\ on
		// Windows.
		return appdata+File.separator+subDir+File.separator;
	}
	
	public abstract boolean isInstallFolder(File dir);

	private String findInstallFolder() {

		// The location of the jar or class folder that the subclass was loaded from.
		String path = getClass().getProtectionDomain()
				.getCodeSource().getLocation().getPath();
		LOGGER.log(Level.INFO, "Code Source: "+path);

		try {
			// if Application located on a path with a space in it (i.e. "Documents and Settings"),
			// then path returned from "getCodeSource()" contains "%20" in place of the space.
			// Must call "decode()" here, then continue with the rest of the algorithm.
			path = URLDecoder.decode(path, "UTF-8");
		} catch (UnsupportedEncodingException e) { LOGGER.log(Level.SEVERE, e.toString(), e);}

		// For a jar, the search starts at the jar's folder. For loose classes, the class name is
		// appended as a path and its parent taken, which is the package folder of the class.
		if(path.endsWith(".jar")){
			path = new File(path).getParent();
		}
		else
			path = new File(path + getClass().getName().replace('.', '/')).getParent();

		// Walks up to the filesystem root and returns the first folder the subclass accepts, or
		// null if none matches.
		for (File folder = new File(path); folder != null; folder = folder.getParentFile()) {
			if (isInstallFolder(folder)) {
				return folder.getPath();
			}
		}

		return null;
	}

	public String getInstallDir() {
		// Found on first use and cached. A null result is not cached, so the search repeats on the
		// next call.
		if (d_installDir == null) {
			d_installDir = findInstallFolder();
			LOGGER.log(Level.INFO,"Install Folder: " + d_installDir);
		}
		return d_installDir;
	}

	public static class AppQuitCommand extends CommandAction {
		public AppQuitCommand() {
			super(Intl.intl("Exit"), "");
			putValue(Action.SHORT_DESCRIPTION, "Exit");
			putValue(Action.LONG_DESCRIPTION, "Exit the application.");
		}

		public void actionPerformed(ActionEvent event) {
			// Ends two helper processes by executable name and releases the license object;
			// quit(true) then saves and exits.
			Win32Native.endProcess("CSVConverter.exe");
			Win32Native.endProcess("Tough3CSVConverter.exe");
			RockWareLicense.destroyLicObj(14);
			getApp().quit(true);
		}
	}

	public static class OptionsCmd extends AbstractCommand {
		public OptionsCmd() {
			super("Options...", "graphics/Preferences16.gif");
		}

		@Override
		public void execute() {
		}

		@Override
		public boolean isEnabled() {
			// Always disabled, and execute does nothing.
			return false;
		}
		
		@Override
		public String helpText() {
			return "Edit application options.";
		}
	}


	public static class CloseAllFramesCmd extends AbstractCommand {
		public CloseAllFramesCmd() {
			super("Close all windows", "");
		}

		@Override
		public void execute() {
			super.execute();
			final Application app = getApp();
			// Walks backward so that indices stay valid if closing a frame removes it from the
			// list. The main frame and plain JFrames are left open.
			for (int i=app.d_frameList.size()-1; i >= 0; --i) {
				JFrame frame = app.d_frameList.get(i);
				if (frame != app.d_mainFrame && frame instanceof guiFrame) {
					final guiFrame guiframe = (guiFrame)frame;
					// A frame that refuses to close stops the loop and sets d_breakCommandChain,
					// so frames earlier in the list stay open.
					if (!guiframe.close()) {
						d_breakCommandChain = true;
						break;
					}
				}
			}
		}
	}

	/**
	 * Replaces the character typed with the numeric keypad decimal key by the
	 * decimal separator of the platform's default number format.
	 */
	private static class DecimalReplacer implements KeyEventDispatcher {
		/**
		 * Holds the separator captured when the keypad decimal key goes down; null lets typed
		 * characters through unchanged.
		 */
		private Character d_currentChar = null;

		@Override
		public boolean dispatchKeyEvent(KeyEvent e) {
			// Press, typed and release arrive in that order. The press stores the separator, the
			// following KEY_TYPED receives it, and any other key press or the decimal key's
			// release clears it. In a German locale, the keypad key therefore types a comma.
			switch (e.getID()) {
			case KeyEvent.KEY_TYPED:
				if (d_currentChar != null) {
					e.setKeyChar(d_currentChar);
				}
				break;
			case KeyEvent.KEY_PRESSED:
				final int code = e.getKeyCode();
				if (code == KeyEvent.VK_DECIMAL) {
					d_currentChar = getDecimalSep();
				} else {
					d_currentChar = null;
				}
				break;
			case KeyEvent.KEY_RELEASED:
				if (e.getKeyCode() == KeyEvent.VK_DECIMAL) {
					d_currentChar = null;
				}
				break;
			default:
				break;
			}
			// Returning false lets every event, changed or not, continue to its normal target.
			return false;
		}

		private static char getDecimalSep() {
			// Read on each decimal key press from the default locale's number format.
			return ((DecimalFormat)NumberFormat.getInstance()).getDecimalFormatSymbols().getDecimalSeparator();
		}
	}

}
