package melvotra.gui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Copies System.out and System.err into a log file of the program's log folder.
 */
public class OutputLog {
	private static final Logger LOGGER = Logger.getLogger(OutputLog.class.getName());

	private static PrintStream s_origOut;
	private static PrintStream s_origErr;
	private static OutputStream s_logStream;

	/** Starts the copy; false when no log file could be opened */
	public static synchronized boolean begin(String appName) {
		if (s_logStream != null)
			return true;
		try {
			final File logFile = createLogFile(getDefaultLogDir(appName), appName.toLowerCase() + "_output", ".log");
			s_logStream = new FileOutputStream(logFile);
		} catch (IOException | SecurityException e) {
			LOGGER.log(Level.WARNING, "No output log: " + e);
			return false;
		}
		s_origOut = System.out;
		s_origErr = System.err;
		System.setOut(new PrintStream(new TeeStream(s_origOut, s_logStream), true));
		System.setErr(new PrintStream(new TeeStream(s_origErr, s_logStream), true));
		return true;
	}

	public static synchronized void end() {
		if (s_logStream == null)
			return;
		System.out.flush();
		System.err.flush();
		System.setOut(s_origOut);
		System.setErr(s_origErr);
		try {
			s_logStream.close();
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, e.toString(), e);
		}
		s_logStream = null;
	}

	/** %APPDATA%\AppName\logs, or a folder of the temporary folder where APPDATA is not set */
	public static String getDefaultLogDir(String appName) {
		final String appData = System.getenv("APPDATA");
		final File base = appData != null ? new File(appData, appName) : new File(System.getProperty("java.io.tmpdir"), appName);
		return new File(base, "logs").getPath();
	}

	/** A new file name + ext in the folder, numbered so that no earlier file is overwritten */
	public static File createLogFile(String dir, String name, String ext) throws IOException {
		final File folder = new File(dir);
		if (!folder.isDirectory() && !folder.mkdirs())
			throw new IOException("Unable to create folder: " + folder);
		File file = new File(folder, name + ext);
		for (int i = 1; !file.createNewFile(); i++)
			file = new File(folder, name + "_" + i + ext);
		return file;
	}

	/** Writes to the console and the log file */
	private static class TeeStream extends OutputStream {
		private final OutputStream d_console;
		private final OutputStream d_log;

		TeeStream(OutputStream console, OutputStream log) {
			d_console = console;
			d_log = log;
		}

		@Override
		public void write(int b) throws IOException {
			d_console.write(b);
			d_log.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			d_console.write(b, off, len);
			d_log.write(b, off, len);
		}

		@Override
		public void flush() throws IOException {
			d_console.flush();
			d_log.flush();
		}
	}
}
