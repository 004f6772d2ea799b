package melvotra.gui;

import javax.swing.JButton;

/** A button that runs a command and follows its enabled state */
public class CmdButton extends JButton {
	public CmdButton(CommandAction cmd) {
		super(cmd);
	}
}
