/*
 * Builds a guiTableEditor over a three-row, two-column table and presses its buttons found by
 * their text, checking the model after each press through rows(). All the Swing work runs inside
 * one invokeAndWait call, and the test rethrows the wrapped cause so a failed assertion inside
 * drive() is reported as such.
 */
package melvotra.gui.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.Test;

import melvotra.gui.guiCheckBox;

public class guiTableEditorTest {
	private guiTable d_table;
	private final Map<String, AbstractButton> d_buttons = new HashMap<String, AbstractButton>();

	private static guiTable newTable() {
		// Starts as "a1 b2 c3" in the notation rows() prints.
		return new guiTable(new DefaultTableModel(new Object[][] { { "a", 1 }, { "b", 2 }, { "c", 3 } }, new Object[] { "name", "n" }));
	}

	// the rows as "a1 b2", an empty cell as "-"
	private String rows() {
		final StringBuilder s = new StringBuilder();
		for (int r = 0; r < d_table.getModel().getRowCount(); r++) {
			s.append(r > 0 ? " " : "");
			for (int c = 0; c < 2; c++) {
				final Object v = d_table.getModel().getValueAt(r, c);
				s.append(v == null ? "-" : v);
			}
		}
		return s.toString();
	}

	// selects the rows from..to (none when no rows are given), then presses the button
	private String press(String button, int... rows) {
		// Selects one contiguous range from the first to the last given row; with no rows the
		// current selection is kept.
		if (rows.length > 0)
			d_table.setRowSelectionInterval(rows[0], rows[rows.length - 1]);
		d_buttons.get(button).doClick();
		return rows();
	}

	private void drive() {
		d_table = newTable();
		final guiTableEditor editor = new guiTableEditor(d_table, guiTableEditor.ALL);
		for (Component c : editor.getComponents())
			if (c instanceof AbstractButton)
				d_buttons.put(((AbstractButton) c).getText(), (AbstractButton) c);
		// ALL gives eight buttons; with nothing selected, Remove, the moves, Copy and Cut are
		// disabled.
		assertEquals(8, d_buttons.size());
		for (String b : new String[] { "Remove", "Move up", "Move down", "Copy", "Cut" })
			assertFalse(b, d_buttons.get(b).isEnabled());

		// Insert with no selection appends an empty row; the Remove that follows needs no new
		// selection, so the inserted row is left selected.
		assertEquals("a1 b2 c3 --", press("Insert"));
		assertEquals("a1 b2 c3", press("Remove"));
		// With row 1 selected the empty row goes in before it.
		assertEquals("a1 -- b2 c3", press("Insert", 1));
		assertEquals("a1 b2 c3", press("Remove"));
		d_table.setRowSelectionInterval(0, 0);
		assertFalse(d_buttons.get("Move up").isEnabled());
		// Move up then works without reselecting, so the selection follows the moved row.
		assertEquals("b2 a1 c3", press("Move down"));
		assertEquals("a1 b2 c3", press("Move up"));
		d_table.setRowSelectionInterval(2, 2);
		assertFalse(d_buttons.get("Move down").isEnabled());

		press("Copy", 0, 1);
		// Paste writes the two copied rows from the selected row onward, overwriting c3 and adding
		// a row: "a1 b2 c3" becomes "a1 b2 a1 b2".
		assertEquals("a1 b2 a1 b2", press("Paste", 2));
		assertEquals("b2 a1 b2", press("Cut", 0));
		// Cut left a1 in the clipboard, and pasting at row 2 overwrites b2 there.
		assertEquals("b2 a1 a1", press("Paste", 2));

		// rows move only while they are in the model's order
		press("Sort");
		// Sort is a toggle: on, the table has a row sorter and Move up is disabled; off, the
		// sorter is gone and Move up is enabled again.
		assertNotNull(d_table.getRowSorter());
		assertTrue(d_buttons.get("Sort").isSelected());
		d_table.setRowSelectionInterval(1, 1);
		assertFalse(d_buttons.get("Move up").isEnabled());
		press("Sort");
		assertNull(d_table.getRowSorter());
		d_table.setRowSelectionInterval(1, 1);
		assertTrue(d_buttons.get("Move up").isEnabled());

		// ALL_NO_SORT leaves out the check box yet still has eight components, and NONE still
		// leaves one component.
		final guiTableEditor noSort = new guiTableEditor(newTable(), guiTableEditor.ALL_NO_SORT);
		for (Component c : noSort.getComponents())
			assertFalse(c instanceof guiCheckBox);
		assertEquals(8, noSort.getComponentCount());
		assertEquals(1, new guiTableEditor(newTable(), guiTableEditor.NONE).getComponentCount());
	}

	@Test
	public void buttonsEditTheTable() throws Throwable {
		try {
			SwingUtilities.invokeAndWait(this::drive);
		} catch (InvocationTargetException e) {
			// Rethrows the error drive() raised on the event thread rather than its wrapper.
			throw e.getCause();
		}
	}
}
