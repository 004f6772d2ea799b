package melvotra.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * A command that is a Swing Action. No icon art is shipped, so it shows its name.
 */
public abstract class CommandAction extends AbstractAction implements Command {
	public CommandAction(String name, String iconPath) {
		super(name);
	}

	@Override
	public String name() {
		return (String) getValue(NAME);
	}

	@Override
	public void execute() {
		actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, name()));
	}
}
