package melvotra.gui;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Window;
import java.net.URI;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import melvotra.Intl;

public class guiUtil {
	/** The wait cursor manager of the component's window, or null when it has none */
	public static WaitCursorMgr getWaitMgr(Component comp) {
		final Window window = comp instanceof Window ? (Window) comp : SwingUtilities.getWindowAncestor(comp);
		if (window instanceof guiDialog)
			return ((guiDialog) window).getWaitCursorMgr();
		if (window instanceof guiFrame)
			return ((guiFrame) window).getWaitCursorMgr();
		return null;
	}

	/**
	 * Whether validation descends into the component, at the given depth below the
	 * validating panel: hidden and disabled components are not validated, at any depth.
	 */
	public static boolean shouldValidateChild(Component comp, int depth) {
		return comp.isVisible() && comp.isEnabled();
	}

	/** An error dialog that shows the message and the exception's text */
	public static void showError(Component parent, String title, String message, Throwable e) {
		JOptionPane.showMessageDialog(parent, message + "\n\n" + e, title, JOptionPane.ERROR_MESSAGE);
	}

	/** Opens the address in the browser, or says why it can't */
	public static void browse(Component parent, String url) {
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			showError(parent, Intl.intl("Error"), Intl.intl("Unable to open link"), e);
		}
	}
}
