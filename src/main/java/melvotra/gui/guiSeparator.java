/*
 * Fixes the orientation so callers need not pass it to JSeparator.
 */
package melvotra.gui;

import javax.swing.JSeparator;

/** A horizontal separator */
public class guiSeparator extends JSeparator {
	public guiSeparator() {
		super(HORIZONTAL);
	}
}
