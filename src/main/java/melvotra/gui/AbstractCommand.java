package melvotra.gui;

/**
 * A command that is no Swing Action. No icon art is shipped, so it shows its name.
 */
public abstract class AbstractCommand implements Command {
	private final String d_name;

	/** Set by execute() to keep merged commands after this one from running */
	protected boolean d_breakCommandChain = false;

	public AbstractCommand(String name, String iconPath) {
		d_name = name;
	}

	@Override
	public String name() {
		return d_name;
	}

	/** Starts a new run of the command chain */
	@Override
	public void execute() {
		d_breakCommandChain = false;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	public String helpText() {
		return "";
	}
}
