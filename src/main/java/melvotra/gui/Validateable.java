package melvotra.gui;

public interface Validateable {
	/**
	 * @param verbose  may show the user why the data is invalid
	 * @param setFocus gives the focus to the component that fails
	 */
	boolean validateData(boolean verbose, boolean setFocus);
}
