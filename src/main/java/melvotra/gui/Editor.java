package melvotra.gui;

/** An editor adds its commands to the application */
public interface Editor {
	Command[] getCommands();
}
