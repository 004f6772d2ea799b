package melvotra.gui;

import java.util.ArrayList;
import java.util.List;

/** What menus and buttons run */
public interface Command {
	String name();

	void execute();

	boolean isEnabled();

	/**
	 * Joins two command lists. Where both hold a command of one name, the merged command
	 * runs both in turn, unless the first breaks the command chain.
	 */
	static Command[] merge(Command[] first, Command[] second) {
		final List<Command> merged = new ArrayList<Command>();
		final List<Command> rest = new ArrayList<Command>(List.of(second));
		for (Command cmd : first) {
			Command same = null;
			for (Command other : rest) {
				if (other.name().equals(cmd.name()))
					same = other;
			}
			if (same == null) {
				merged.add(cmd);
				continue;
			}
			rest.remove(same);
			final Command next = same;
			merged.add(new Command() {
				@Override
				public String name() {
					return cmd.name();
				}

				@Override
				public void execute() {
					cmd.execute();
					if (!(cmd instanceof AbstractCommand && ((AbstractCommand) cmd).d_breakCommandChain))
						next.execute();
				}

				@Override
				public boolean isEnabled() {
					return cmd.isEnabled() || next.isEnabled();
				}
			});
		}
		merged.addAll(rest);
		return merged.toArray(new Command[merged.size()]);
	}
}
