package melvotra.gui;

import java.io.File;

/** Absolute paths of the program's data files, in a sub-folder of the install folder */
public class ResourcePaths {
	private final Application d_app;
	private final String d_subFolder;

	public ResourcePaths(Application app, String subFolder) {
		d_app = app;
		d_subFolder = subFolder;
	}

	public String get(String filename) {
		return new File(new File(d_app.getInstallDir(), d_subFolder), filename).getAbsolutePath();
	}
}
