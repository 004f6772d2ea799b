package melvotra.gui.table;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

import melvotra.gui.CmdButton;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiPanel;

//----------------------------------------------------------------------------
//  guiTableEditor
//
//  Adds buttons to a guiTable that allow the user to
//  edit the table.
//----------------------------------------------------------------------------
public class guiTableEditor extends guiPanel {

  // the optional controls in this object
  public static final int NONE = 0;
  /**
   * Each control is a separate bit, so flags combine with | (or +). Bit 0 belongs to no control,
   * and NONE (0) creates only the table.
   */
  public static final int REMOVE_ROW = 1 << 1;
  public static final int INSERT_ROW = 1 << 2;
  public static final int MOVE_ROW_UP_DOWN = 1 << 3;
  public static final int CUT_COPY_PASTE = 1 << 4;
  public static final int SORT_BOX = 1 << 5;
  /**
   * ALL is the only combination that includes SORT_BOX. ALL_NO_SORT has every button but no sort
   * checkbox.
   */
  public static final int ALL = REMOVE_ROW | INSERT_ROW | MOVE_ROW_UP_DOWN
    | CUT_COPY_PASTE | SORT_BOX;
  public static final int ALL_NO_SORT = REMOVE_ROW | INSERT_ROW | MOVE_ROW_UP_DOWN
    | CUT_COPY_PASTE;


  private guiTable d_table;
  private CmdButton d_removeRow;
  private CmdButton d_insertRow;
  private CmdButton d_rowUp;
  private CmdButton d_rowDown;
  private guiCheckBox d_sortBox;


  //----------------------------------------------------------------------------
  //  guiTableEditor
  //
  //  @param table     the table edited by this object
  //  @param flags     flags indicating which of the controls should be created.
  //                   Specify by adding together the appropriate bit fields from
  //                   the list above
  //  @param useFlags  if false, the table flags are ignored and the editor is created
  //                   as if flag = NONE.  This can be useful when subclassing to make
  //                   the flags parameter optional
  //----------------------------------------------------------------------------
  public guiTableEditor(guiTable table, int flags, boolean useFlags) {
    // When useFlags is false, flags is read by nothing and only the scrolling table is shown.
    d_table = table;
    initialize(flags, useFlags);
  }

  /**
   * This form always applies flags.
   */
  public guiTableEditor(guiTable table, int flags) {
    d_table = table;
    initialize(flags, true);
  }


  //----------------------------------------------------------------------------
  // initialize
  //----------------------------------------------------------------------------
  private void initialize(int flags, boolean useFlags) {
    // create the layout
    setLayout(new GridBagLayout());
    int y = 0;

    // create the scroller
    JScrollPane scroller = new JScrollPane(d_table);
    // The table fills column 0 across 10 rows and takes all spare space (weights 1.0). Controls
    // stack in column 1, one per row. With ALL that is 8 rows (y = 0..7), which fits inside the
    // table's span.
    GridBagUtil.add
      (this, scroller, 0, 0, 1, 10,
       0, 0, 0, 0, GridBagConstraints.BOTH,
       /* wx, wy */ 1.0, 1.0, GridBagConstraints.NORTHWEST);
    // The viewport scrolls from an off-screen backing store instead of repainting the whole
    // visible area.
    scroller.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);

    // define what controls are created
    boolean insert_row = false;
    boolean remove_row = false;
    boolean sort_box = false;
    boolean move_row_up_down = false;
    boolean cut_copy_paste = false;

    // The locals stay false unless useFlags is set, so no control is created.
    if ( useFlags ) {
      insert_row = ( (flags & INSERT_ROW) != 0);
      remove_row = ( (flags & REMOVE_ROW) != 0);
      sort_box = ( (flags & SORT_BOX) != 0);
      move_row_up_down = ( (flags & MOVE_ROW_UP_DOWN) != 0);
      cut_copy_paste = ( (flags & CUT_COPY_PASTE) != 0);
    }

    // create the insert and remove buttons
    int pad = 0;
    if (insert_row) {
      // Each button wraps a command owned by the table, so the table's command state drives the
      // button.
      d_insertRow = new CmdButton(d_table.getInsertRowCommand());
      GridBagUtil.add
        (this, d_insertRow, 1, y++, 1, 1, pad, 11, 0, 0,
         GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.NORTH);
    }
    if (remove_row) {
      d_removeRow = new CmdButton(d_table.getRemoveRowCommand());
      GridBagUtil.add
        (this, d_removeRow, 1, y++, 1, 1, 5, 11, 0, 0, GridBagConstraints.HORIZONTAL,
         0.0, 0.0, GridBagConstraints.NORTH);
    }
    // Set only after both buttons are placed, so neither of them gets the group gap.
    if ( insert_row || remove_row ) {
      pad = 6;
    }

    // create the "move row up/down" buttons
    if ( move_row_up_down ) {
      d_rowUp = new CmdButton(d_table.getMoveRowUpCommand());
      d_rowDown = new CmdButton(d_table.getMoveRowDownCommand());
      GridBagUtil.add(this, d_rowUp, 1, y++, 1, 1, 5 + pad, 11, 0, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.NORTH);
      GridBagUtil.add(this, d_rowDown, 1, y++, 1, 1, 5, 11, 0, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.NORTH);

      pad = 6;
    }

    // create the cut, copy and paste buttons
    if ( cut_copy_paste ) {
      // Buttons are laid out in the order copy, paste, cut. Paste and cut take pad itself, so they
      // get 0 when no earlier group exists.
      CmdButton btn = new CmdButton(d_table.getCopyCommand());
      GridBagUtil.add(this, btn, 1, y++, 1, 1, 5 + pad, 11, 0, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.NORTH);
      btn = new CmdButton(d_table.getPasteCommand());
      GridBagUtil.add(this, btn, 1, y++, 1, 1, pad, 11, 0, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.NORTH);
      btn = new CmdButton(d_table.getCutCommand());
      GridBagUtil.add(this, btn, 1, y++, 1, 1, pad, 11, 0, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.NORTH);

      pad = 6;
    }

    // create the sort checkbox
    if (sort_box) {
      d_sortBox = new guiCheckBox(d_table.getEnableSortCommand() );
      GridBagUtil.add(this, d_sortBox, 1, y++, 1, 1, 5 + pad, 11, 0, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.NORTH);
    }
  }


  //----------------------------------------------------------------------------
  //  getTable
  //----------------------------------------------------------------------------
  public guiTable getTable() {
    return d_table;
  }

}
