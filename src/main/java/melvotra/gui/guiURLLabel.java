package melvotra.gui;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** Shows an address as a link that opens in the browser when clicked */
public class guiURLLabel extends guiLabel {
	public guiURLLabel(String url) {
		super("<html><a href=\"" + url + "\">" + url + "</a></html>");
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				guiUtil.browse(guiURLLabel.this, url);
			}
		});
	}
}
