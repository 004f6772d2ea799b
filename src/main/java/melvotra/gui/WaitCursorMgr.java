package melvotra.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.MouseAdapter;

import javax.swing.RootPaneContainer;
import javax.swing.Timer;

/**
 * The wait cursor of a window. Calls nest: the cursor returns with the last endWaitCursor().
 * While input is blocked, the window's glass pane takes the mouse.
 */
public class WaitCursorMgr {
	private final Window d_window;
	private int d_count = 0;
	private int d_blockCount = 0;
	private Timer d_delayTimer;

	public WaitCursorMgr(Window window) {
		d_window = window;
	}

	public void beginWaitCursor() {
		beginWaitCursor(false);
	}

	public void beginWaitCursor(boolean blockInput) {
		if (d_count++ == 0)
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		if (blockInput && d_blockCount++ == 0)
			setInputBlocked(true);
	}

	/** The wait cursor shows only if the wait lasts longer than the delay */
	public void beginWaitCursor(int delayMs) {
		if (d_count++ == 0) {
			d_delayTimer = new Timer(delayMs, e -> {
				if (d_count > 0)
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			});
			d_delayTimer.setRepeats(false);
			d_delayTimer.start();
		}
	}

	public void endWaitCursor() {
		if (d_count == 0)
			return;
		if (--d_count == 0) {
			if (d_delayTimer != null) {
				d_delayTimer.stop();
				d_delayTimer = null;
			}
			setCursor(null);
			if (d_blockCount > 0) {
				d_blockCount = 0;
				setInputBlocked(false);
			}
		}
	}

	public boolean isInputBlocked() {
		return d_blockCount > 0;
	}

	private void setCursor(Cursor cursor) {
		d_window.setCursor(cursor);
		if (d_window instanceof RootPaneContainer)
			((RootPaneContainer) d_window).getGlassPane().setCursor(cursor);
	}

	private void setInputBlocked(boolean blocked) {
		if (!(d_window instanceof RootPaneContainer))
			return;
		final Component glass = ((RootPaneContainer) d_window).getGlassPane();
		if (blocked)
			glass.addMouseListener(BLOCKER);
		else
			glass.removeMouseListener(BLOCKER);
		glass.setVisible(blocked);
	}

	/** A mouse listener on the visible glass pane keeps clicks from the window's components */
	private static final MouseAdapter BLOCKER = new MouseAdapter() {};
}
