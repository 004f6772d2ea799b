/*
 * Wraps the text in an HTML anchor so it renders as a link, and turns off the border, fill and
 * focus ring.
 */
package melvotra.gui;

import java.awt.Cursor;

import javax.swing.JButton;

/** A button drawn as a link */
public class HTMLBtn extends JButton {
	public HTMLBtn(String text) {
		super("<html><a href=\"\">" + text + "</a></html>");
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setBorder(null);
		setHorizontalAlignment(LEFT);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}
}
