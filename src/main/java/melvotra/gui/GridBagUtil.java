/*
 * Builds GridBagConstraints from positional arguments and adds the component. The shorter
 * overloads supply no fill, zero weights, a CENTER anchor and no internal padding. addGlue reads
 * the constraints already in the layout to find the first free column and row.
 */
package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;

/** Adds components to a container with a GridBagLayout; insets in java.awt.Insets order */
public class GridBagUtil {
	public static void add(Container cont, Component comp, int x, int y, int w, int h, int top, int left, int bottom, int right) {
		add(cont, comp, x, y, w, h, top, left, bottom, right, GridBagConstraints.NONE, 0.0, 0.0);
	}

	public static void add(Container cont, Component comp, int x, int y, int w, int h, int top, int left, int bottom, int right,
			int fill, double wx, double wy) {
		add(cont, comp, x, y, w, h, top, left, bottom, right, fill, wx, wy, GridBagConstraints.CENTER);
	}

	public static void add(Container cont, Component comp, int x, int y, int w, int h, int top, int left, int bottom, int right,
			int fill, double wx, double wy, int anchor) {
		cont.add(comp, new GridBagConstraints(x, y, w, h, wx, wy, anchor, fill, new Insets(top, left, bottom, right), 0, 0));
	}

	/** Fills the space right of and below the components, so that they keep to the top left */
	public static void addGlue(Container cont) {
		// The container must already use a GridBagLayout, or this cast fails.
		final GridBagLayout layout = (GridBagLayout) cont.getLayout();
		int right = 0, bottom = 0;
		for (Component comp : cont.getComponents()) {
			final GridBagConstraints c = layout.getConstraints(comp);
			// REMAINDER (0) and RELATIVE (-1) widths count as one column here. Example: cells at x
			// 0 with width 2 and at x 1 with width 1 give right = 2, so the glue goes in column 2.
			right = Math.max(right, c.gridx + Math.max(c.gridwidth, 1));
			bottom = Math.max(bottom, c.gridy + Math.max(c.gridheight, 1));
		}
		add(cont, Box.createGlue(), right, bottom, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0);
	}
}
