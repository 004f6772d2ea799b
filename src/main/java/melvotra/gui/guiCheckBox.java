package melvotra.gui;

import javax.swing.Action;
import javax.swing.JCheckBox;

public class guiCheckBox extends JCheckBox {
	public guiCheckBox(String text) {
		super(text);
	}

	public guiCheckBox(String text, boolean selected) {
		super(text, selected);
	}

	/** A check box that runs the command and shows its on/off state (the Action's SELECTED_KEY) */
	public guiCheckBox(Command cmd) {
		if (cmd instanceof Action) {
			setAction((Action) cmd);
		} else {
			setText(cmd.name());
			addActionListener(e -> cmd.execute());
		}
	}
}
