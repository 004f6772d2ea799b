/*
 * A JTextField whose getValue returns the current text unchanged.
 */
package melvotra.gui;

import javax.swing.JTextField;

public class guiTextField extends JTextField {
	/** The entered text */
	public String getValue() {
		return getText();
	}
}
