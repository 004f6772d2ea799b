/*
 * Exposes row editing and clipboard commands as CommandActions that act on the DefaultTableModel
 * through model indices, because the visible order can differ while a row sorter is set. Selection
 * and model listeners call updateCommands, so enabled states follow every change. Copy writes the
 * same tab-separated text, one line per row, that paste reads.
 */
package melvotra.gui.table;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import melvotra.Intl;
import melvotra.gui.CommandAction;

//----------------------------------------------------------------------------
//  guiTable
//
//  A table over a DefaultTableModel with the editing commands that
//  guiTableEditor puts on its buttons. A command is disabled where it
//  cannot act on the selection.
//----------------------------------------------------------------------------
public class guiTable extends JTable {
  private static final Logger LOGGER = Logger.getLogger(guiTable.class.getName());

  private final DefaultTableModel d_model;

  private final CommandAction d_insertRow = new CommandAction(Intl.intl("Insert"), "") {
    @Override
    public void actionPerformed(ActionEvent e) {
      final int[] rows = getSelectedModelRows();
      // With no selection the row is appended; otherwise it goes in front of the lowest selected
      // model row, filled with nulls.
      final int at = rows.length > 0 ? rows[0] : d_model.getRowCount();
      d_model.insertRow(at, new Object[d_model.getColumnCount()]);
      // Under a sorter the new row's view position can differ from its model index, so the index
      // is converted before selecting.
      selectModelRow(at);
    }
  };

  private final CommandAction d_removeRow = new CommandAction(Intl.intl("Remove"), "") {
    @Override
    public void actionPerformed(ActionEvent e) {
      removeSelectedRows();
    }
  };

  private final CommandAction d_moveRowUp = new CommandAction(Intl.intl("Move up"), "") {
    @Override
    public void actionPerformed(ActionEvent e) {
      moveSelectedRow(-1);
    }
  };

  private final CommandAction d_moveRowDown = new CommandAction(Intl.intl("Move down"), "") {
    @Override
    public void actionPerformed(ActionEvent e) {
      moveSelectedRow(1);
    }
  };

  private final CommandAction d_copy = new CommandAction(Intl.intl("Copy"), "") {
    @Override
    public void actionPerformed(ActionEvent e) {
      copySelectedRows();
    }
  };

  private final CommandAction d_paste = new CommandAction(Intl.intl("Paste"), "") {
    @Override
    public void actionPerformed(ActionEvent e) {
      pasteRows();
    }
  };

  private final CommandAction d_cut = new CommandAction(Intl.intl("Cut"), "") {
    @Override
    public void actionPerformed(ActionEvent e) {
      // Copying must come first, since removing drops the rows that copySelectedRows reads.
      copySelectedRows();
      removeSelectedRows();
    }
  };

  // a toggle: while on, a click on a column header sorts the rows
  private final CommandAction d_enableSort = new CommandAction(Intl.intl("Sort"), "") {
    @Override
    public void actionPerformed(ActionEvent e) {
      final boolean sort = getRowSorter() == null;
      // Passing true installs a new sorter, but passing false leaves the current one in place, so
      // it is removed explicitly.
      setAutoCreateRowSorter(sort);
      if (!sort) {
        setRowSorter(null);
      }
      // SELECTED_KEY keeps a bound toggle such as a guiCheckBox showing the state.
      putValue(SELECTED_KEY, sort);
      updateCommands();
    }
  };

  public guiTable(DefaultTableModel model) {
    super(model);
    d_model = model;
    d_enableSort.putValue(CommandAction.SELECTED_KEY, false);
    getSelectionModel().addListSelectionListener(e -> updateCommands());
    d_model.addTableModelListener(e -> updateCommands());
    updateCommands();
  }

  public CommandAction getInsertRowCommand() {
    return d_insertRow;
  }

  public CommandAction getRemoveRowCommand() {
    return d_removeRow;
  }

  public CommandAction getMoveRowUpCommand() {
    return d_moveRowUp;
  }

  public CommandAction getMoveRowDownCommand() {
    return d_moveRowDown;
  }

  public CommandAction getCopyCommand() {
    return d_copy;
  }

  public CommandAction getPasteCommand() {
    return d_paste;
  }

  public CommandAction getCutCommand() {
    return d_cut;
  }

  public CommandAction getEnableSortCommand() {
    return d_enableSort;
  }

  // the selected rows as model indices, in ascending order
  private int[] getSelectedModelRows() {
    final int[] rows = getSelectedRows();
    for (int i = 0; i < rows.length; i++) {
      rows[i] = convertRowIndexToModel(rows[i]);
    }
    // Under a sorter the converted indices are not ascending. Callers rely on the first being the
    // lowest and on model order.
    Arrays.sort(rows);
    return rows;
  }

  private void selectModelRow(int row) {
    final int view = convertRowIndexToView(row);
    setRowSelectionInterval(view, view);
  }

  private void removeSelectedRows() {
    if (isEditing()) {
      // An edit in progress is dropped, not stored, before its row may be removed.
      getCellEditor().cancelCellEditing();
    }
    final int[] rows = getSelectedModelRows();
    // Removing from the highest index down keeps the lower indices valid. Example: with rows 2 and
    // 5 selected, 5 goes first; in ascending order, removing 2 would shift old row 6 into index 5.
    for (int i = rows.length - 1; i >= 0; i--) {
      d_model.removeRow(rows[i]);
    }
  }

  // moving is only offered while the rows are in the model's order
  private void moveSelectedRow(int step) {
    // The view row is used as the model row, which holds because moving is enabled only with no
    // sorter. Example: step -1 from row 3 moves it to 2 and selects 2.
    final int row = getSelectedRow();
    d_model.moveRow(row, row, row + step);
    selectModelRow(row + step);
  }

  private void copySelectedRows() {
    final StringBuilder text = new StringBuilder();
    for (int row : getSelectedModelRows()) {
      for (int col = 0; col < d_model.getColumnCount(); col++) {
        final Object value = d_model.getValueAt(row, col);
        // Null cells become empty text, so each row yields one field per column.
        text.append(col > 0 ? "\t" : "").append(value != null ? value : "");
      }
      text.append("\n");
    }
    final StringSelection selection = new StringSelection(text.toString());
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
  }

  // pastes tab-separated lines from the first selected row on, adding rows as needed
  private void pasteRows() {
    final String text;
    try {
      text = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    } catch (Exception e) {
      // Non-text contents or a busy clipboard leave the table unchanged.
      LOGGER.log(Level.INFO, "Nothing to paste: " + e);
      return;
    }
    final int[] selected = getSelectedModelRows();
    int row = selected.length > 0 ? selected[0] : d_model.getRowCount();
    // Splitting drops trailing empty lines, so the final newline that copy writes adds no blank
    // row.
    for (String line : text.split("\r?\n")) {
      if (row >= d_model.getRowCount()) {
        d_model.addRow(new Object[d_model.getColumnCount()]);
      }
      // Limit -1 keeps trailing empty cells, so a trailing tab clears the next column. Cells
      // beyond the column count are ignored, and values are stored as Strings.
      final String[] cells = line.split("\t", -1);
      for (int col = 0; col < cells.length && col < d_model.getColumnCount(); col++) {
        d_model.setValueAt(cells[col], row, col);
      }
      row++;
    }
  }

  private void updateCommands() {
    final int count = getSelectedRowCount();
    final int row = getSelectedRow();
    final boolean inModelOrder = getRowSorter() == null;
    d_removeRow.setEnabled(count > 0);
    d_copy.setEnabled(count > 0);
    d_cut.setEnabled(count > 0);
    d_moveRowUp.setEnabled(inModelOrder && count == 1 && row > 0);
    // Example: with 3 rows and row 2 selected, down is disabled and up enabled. With no selection,
    // row is -1.
    d_moveRowDown.setEnabled(inModelOrder && count == 1 && row >= 0 && row < getRowCount() - 1);
  }
}
