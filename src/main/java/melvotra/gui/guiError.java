package melvotra.gui;

/** An error to show to the user */
public interface guiError {
	/**
	 * The text shown to the user; nothing more is asked of an error.
	 */
	String getMessage();
}
