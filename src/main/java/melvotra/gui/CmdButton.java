package melvotra.gui;

import javax.swing.Action;
import javax.swing.JButton;

/** A button that runs a command and follows its enabled state */
public class CmdButton extends JButton {
	public CmdButton(Command cmd) {
		if (cmd instanceof Action) {
			setAction((Action) cmd);
		} else {
			setText(cmd.name());
			setEnabled(cmd.isEnabled());
			addActionListener(e -> {
				cmd.execute();
				setEnabled(cmd.isEnabled());
			});
		}
	}
}
