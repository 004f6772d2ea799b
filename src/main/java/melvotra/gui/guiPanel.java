/*
 * Walks the panel's component tree recursively for three checks. Each check stops descending at a
 * child that implements the interface itself, because that child answers for its own subtree.
 * Validation stops at the first failure and skips every child that guiUtil.shouldValidateChild
 * rejects.
 */
package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel that validates, and reports and sets "modified" over, the
 * Validateable and Modifiable components it holds, at any depth.
 */
public class guiPanel extends JPanel implements Modifiable, Validateable {
	public guiPanel() {
	}

	public guiPanel(LayoutManager layout) {
		super(layout);
	}

	@Override
	public boolean validateData(boolean verbose, boolean setFocus) {
		return validateChildren(this, 1, verbose, setFocus);
	}

	private static boolean validateChildren(Container parent, int depth, boolean verbose, boolean setFocus) {
		for (Component child : parent.getComponents()) {
			if (!guiUtil.shouldValidateChild(child, depth))
				continue;
			// A component that is neither Validateable nor a container counts as valid.
			final boolean valid = child instanceof Validateable ? ((Validateable) child).validateData(verbose, setFocus)
					: !(child instanceof Container) || validateChildren((Container) child, depth + 1, verbose, setFocus);
			// Returning at the first failure means only that component can take the focus, and
			// later ones are not checked.
			if (!valid)
				return false;
		}
		return true;
	}

	@Override
	public boolean isModified() {
		return isModified(this);
	}

	private static boolean isModified(Container parent) {
		for (Component child : parent.getComponents()) {
			if (child instanceof Modifiable ? ((Modifiable) child).isModified()
					: child instanceof Container && isModified((Container) child))
				return true;
		}
		return false;
	}

	@Override
	public void setModified(boolean modified) {
		setModified(this, modified);
	}

	private static void setModified(Container parent, boolean modified) {
		for (Component child : parent.getComponents()) {
			// A nested guiPanel is Modifiable, so its own setModified carries the flag further
			// down.
			if (child instanceof Modifiable)
				((Modifiable) child).setModified(modified);
			else if (child instanceof Container)
				setModified((Container) child, modified);
		}
	}
}
