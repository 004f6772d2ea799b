package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;

/**
 * Lays out a container row by row in a GridBagLayout. In addRow, a String is a label, a
 * Component a cell; after a cell, a Double is its horizontal weight, a double[] its
 * {wx, wy} weights, an Integer its width in columns and an int[] its {width, height}
 * (0 is GridBagConstraints.REMAINDER: the rest of the row). Weighted cells fill their
 * weighted directions. Cells are spaced by the spacing, and from the container's edges
 * too when outerSpacing is set (an empty border of a JComponent container).
 */
public class GridBagHelper {
	public enum Anchor {
		RIGHT(GridBagConstraints.EAST);

		private final int d_anchor;

		Anchor(int anchor) {
			d_anchor = anchor;
		}
	}

	private static final int DEFAULT_SPACING = 6;
	private static final int INDENT = 18;

	private final Container d_container;
	private final ArrayDeque<int[]> d_spacingStack = new ArrayDeque<int[]>();
	private int d_hgap;
	private int d_vgap;
	private int d_row = 0;
	private int d_indent = 0;

	public GridBagHelper(Container container) {
		this(container, false);
	}

	public GridBagHelper(Container container, boolean outerSpacing) {
		this(container, outerSpacing, DEFAULT_SPACING, DEFAULT_SPACING);
	}

	public GridBagHelper(Container container, boolean outerSpacing, int hgap, int vgap) {
		d_container = container;
		d_hgap = hgap;
		d_vgap = vgap;
		// a container of any other layout gets a GridBagLayout
		if (!(container.getLayout() instanceof GridBagLayout))
			container.setLayout(new GridBagLayout());
		if (outerSpacing && container instanceof JComponent) {
			final JComponent comp = (JComponent) container;
			comp.setBorder(BorderFactory.createCompoundBorder(comp.getBorder(), BorderFactory.createEmptyBorder(vgap, hgap, vgap, hgap)));
		}
	}

	public void addRow(Object... items) {
		final List<GridBagConstraints> cells = new ArrayList<GridBagConstraints>();
		final List<Component> comps = new ArrayList<Component>();
		for (Object item : items) {
			final GridBagConstraints last = cells.isEmpty() ? null : cells.get(cells.size() - 1);
			if (item instanceof String || item instanceof Component) {
				comps.add(item instanceof String ? new guiLabel((String) item) : (Component) item);
				final GridBagConstraints c = new GridBagConstraints();
				c.anchor = GridBagConstraints.WEST;
				cells.add(c);
			} else if (item instanceof Double) {
				last.weightx = (Double) item;
			} else if (item instanceof double[]) {
				last.weightx = ((double[]) item)[0];
				last.weighty = ((double[]) item)[1];
			} else if (item instanceof Integer) {
				last.gridwidth = (Integer) item;
			} else if (item instanceof int[]) {
				last.gridwidth = ((int[]) item)[0];
				last.gridheight = ((int[]) item)[1];
			} else if (item instanceof Anchor) {
				last.anchor = ((Anchor) item).d_anchor;
			} else {
				throw new IllegalArgumentException("Not a row item: " + item);
			}
		}
		int x = 0;
		for (int i = 0; i < cells.size(); i++) {
			final GridBagConstraints c = cells.get(i);
			c.gridx = x;
			c.gridy = d_row;
			c.fill = c.weightx > 0 ? (c.weighty > 0 ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL)
					: (c.weighty > 0 ? GridBagConstraints.VERTICAL : GridBagConstraints.NONE);
			c.insets = new Insets(d_row > 0 ? d_vgap : 0, (x > 0 ? d_hgap : 0) + (x == 0 ? d_indent : 0), 0, 0);
			d_container.add(comps.get(i), c);
			x += Math.max(c.gridwidth, 1);
		}
		d_row++;
	}

	/** A row of one component across the container, filled horizontally */
	public void addFilledRow(Component comp) {
		addRow(comp, 1.0, GridBagConstraints.REMAINDER);
	}

	/** A row of one component, indented */
	public void addIdentRow(Component comp) {
		d_indent = INDENT;
		addRow(comp, GridBagConstraints.REMAINDER);
		d_indent = 0;
	}

	/** An empty row of the given height beside the spacing */
	public void addRowSpace(int height) {
		addRow(Box.createVerticalStrut(height));
	}

	public void pushSpacing(int hgap, int vgap) {
		d_spacingStack.push(new int[] { d_hgap, d_vgap });
		d_hgap = hgap;
		d_vgap = vgap;
	}

	public void popSpacing() {
		final int[] spacing = d_spacingStack.pop();
		d_hgap = spacing[0];
		d_vgap = spacing[1];
	}

	/** Keeps the rows to the top of the container */
	public void finalizeRows() {
		addRow(Box.createGlue(), new double[] { 0, 1 });
	}
}
