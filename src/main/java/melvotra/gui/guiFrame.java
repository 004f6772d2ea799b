package melvotra.gui;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * A top-level frame of the program: it keeps its last normal bounds for the
 * preferences and runs its close command when the window is closed.
 */
public class guiFrame extends JFrame {
	/** What the preferences keep of a frame */
	public static class FrameProps {
		/** The last bounds while the frame was neither maximized nor iconified */
		public Rectangle lastBounds;
		public int lastExtendedState;
	}

	private final FrameProps d_frameProps = new FrameProps();
	private final WaitCursorMgr d_waitCursorMgr = new WaitCursorMgr(this);
	private Command d_closeCommand;

	public guiFrame() {
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				if (d_closeCommand != null)
					d_closeCommand.execute();
				else
					close();
			}
		});
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				keepBounds();
			}

			@Override
			public void componentMoved(ComponentEvent e) {
				keepBounds();
			}
		});
	}

	private void keepBounds() {
		if (getExtendedState() == NORMAL)
			d_frameProps.lastBounds = getBounds();
	}

	public FrameProps getFrameProps() {
		d_frameProps.lastExtendedState = getExtendedState();
		if (d_frameProps.lastBounds == null && getExtendedState() == NORMAL)
			d_frameProps.lastBounds = getBounds();
		return d_frameProps;
	}

	public void setCloseCommand(Command cmd) {
		d_closeCommand = cmd;
	}

	/** Sizes the frame to the given share of the screen */
	public void setSize(double ratio) {
		final Rectangle screen = getGraphicsConfiguration().getBounds();
		setSize(new Dimension((int) (screen.width * ratio), (int) (screen.height * ratio)));
	}

	public void center() {
		setLocationRelativeTo(null);
	}

	/** The View the frame shows: the frames here show none */
	public View getView() {
		return null;
	}

	/** Closes the frame; false when it stays open */
	public boolean close() {
		if (Application.getApp() != null)
			Application.getApp().removeFrame(this);
		dispose();
		return true;
	}

	public WaitCursorMgr getWaitCursorMgr() {
		return d_waitCursorMgr;
	}
}
