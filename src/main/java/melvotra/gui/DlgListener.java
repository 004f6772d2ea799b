package melvotra.gui;

/** Hears the buttons of a guiDialog */
public interface DlgListener {
	void okPressed();

	void applyPressed();

	void resetPressed();

	void cancelPressed();

	void closePressed();

	void helpPressed();

	void runPressed();
}
