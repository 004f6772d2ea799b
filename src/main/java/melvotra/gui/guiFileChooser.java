package melvotra.gui;

import java.io.File;

import javax.swing.JFileChooser;

public class guiFileChooser extends JFileChooser {
	/** The chosen file's path, or null */
	public String getFilename() {
		final File file = getSelectedFile();
		return file != null ? file.getPath() : null;
	}
}
