/*
 * Shows HTML as a transparent, read-only label. JEditorPane fires hyperlink events only while it
 * is not editable.
 */
package melvotra.gui;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;

/** Shows HTML text whose links open in the browser */
public class HTMLLabel extends JEditorPane {
	public HTMLLabel(String html) {
		super("text/html", html);
		setEditable(false);
		setOpaque(false);
		// This makes the HTML use the component's font and foreground.
		putClientProperty(HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		addHyperlinkListener(e -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
				guiUtil.browse(this, e.getDescription());
		});
	}
}
