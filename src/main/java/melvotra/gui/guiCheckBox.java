package melvotra.gui;

import javax.swing.JCheckBox;

public class guiCheckBox extends JCheckBox {
	public guiCheckBox(String text) {
		super(text);
	}

	public guiCheckBox(String text, boolean selected) {
		super(text, selected);
	}

	/** A check box that runs the command and shows its on/off state (the Action's SELECTED_KEY) */
	public guiCheckBox(CommandAction cmd) {
		super(cmd);
	}
}
