package melvotra.gui;

import java.util.List;

/** Handed in by the program to the CrashCatcher */
public interface ICrashHandler {
	/** Cleans up after a crash; may add lines ("Label: path") to show */
	void cleanup(Application app, List<String> extra);

	/** The folder for crash logs, or null for OutputLog's default */
	String getLogFileDir();
}
