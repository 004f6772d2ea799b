/*
 * Builds a modal Swing dialog with a content pane above a right-aligned row of standard buttons
 * chosen by a bit mask, and reports each button press to registered DlgListeners. Callers fill
 * getDialogPane(), then call doModal, which blocks and returns the id of the button that closed
 * the dialog, or doModeless, which returns at once. OK and Run validate the content pane before
 * closing, and Apply validates without closing. Cancel, Escape and the window close box all go
 * through one listener whose predicate can refuse the cancel. Every hide disposes the dialog while
 * dispose-after-modal is on, and optional helpers keep a minimum size, store the size in
 * application preferences and drive a wait cursor.
 */
package melvotra.gui;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import melvotra.Intl;

public class guiDialog extends JDialog implements Modifiable, Validateable
{
   /**
    * Each button id is a distinct bit, so a constructor mask combines them with | (or +, as main
    * does), while getButton and fireButtonPressed expect exactly one id.
    */
   public static final int OK = 0x01;
   public static final int APPLY = 0x02;
   public static final int RESET = 0x04;
   public static final int CANCEL = 0x08;
   public static final int CLOSE = 0x10;
   public static final int HELP = 0x20;
   public static final int RUN = 0x40;

   private guiPanel d_btnPanel;
   /**
    * Holds the caller's content in its centre, inside a 12/12/11/11 empty border, above the button
    * row.
    */
   private guiPanel d_dialogPane;
   /**
    * Id of the button that last ended or acted on the dialog; beginShowing presets it to CANCEL,
    * so a dialog hidden without a button handler reports CANCEL from doModal.
    */
   protected int d_status;
   private Window d_owner = null;
   private Vector<DlgListener> d_listeners = new Vector<DlgListener>();
   private JButton d_helpButton;
   private JButton d_okButton;
   private JButton d_cancelButton;
   private JButton d_closeButton;
   private JButton d_resetButton;
   private JButton d_applyButton;
   private JButton d_runButton;
   protected CancelListener d_cancelListener;
   private boolean d_minimumSizeEnabled = false;

   /**
    * While true, every setVisible(false) disposes the dialog, including the hides done by the OK,
    * Run, Close and cancel handlers.
    */
   private boolean d_disposeAfterModal = true;

   /**
    * Asked before any cancel takes effect; the default accepts every cancel.
    */
   private Predicate<guiDialog> d_validateCancel = (dialog) -> true;
   private final WaitCursorMgr d_waitCursorMgr;

   public guiDialog(Window owner)
   {
      this(owner, "", 0);
   }

   public guiDialog(Window owner, String title)
   {
      this(owner, title, 0);
   }

   /**
    * buttons is a mask of the id constants, and 0 gives a dialog with no buttons; the wait cursor
    * manager is created after init has built the panes.
    */
   public guiDialog(Window owner, String title, int buttons)
   {
      super(owner, title, Dialog.DEFAULT_MODALITY_TYPE, Application.getDefaultGraphicsConfiguration());

      init(owner, buttons);
      d_waitCursorMgr = new WaitCursorMgr(this);
   }

   private void init(Window owner, int buttons)
   {
      JButton dfltBtn = null;

      d_owner = owner;
      setResizable(false);
      setModal(true);

      d_btnPanel = new guiPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
      d_btnPanel.setBorder(BorderFactory.createEmptyBorder(6, 7, 11, 6));

      d_dialogPane = new guiPanel(new BorderLayout());
      d_dialogPane.setBorder(BorderFactory.createEmptyBorder(12, 12, 11, 11));

      getContentPane().add(d_dialogPane, BorderLayout.CENTER);
      getContentPane().add(d_btnPanel, BorderLayout.SOUTH);

      // The listener must exist before the buttons are built, because CancelBtn attaches this same
      // instance, which makes Escape, the close box and the Cancel button behave alike.
      d_cancelListener = new CancelListener();
      getRootPane().registerKeyboardAction(d_cancelListener,
                                           KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                                           JComponent.WHEN_IN_FOCUSED_WINDOW);
      // the close box cancels through the listener, which the cancel validator may refuse
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      addWindowListener(d_cancelListener);

      // Buttons are added in the order tested here, so a full mask gives the right-aligned row
      // Run, Apply, OK, Reset, Cancel, Close, Help.
      if((buttons & RUN) != 0)
      {
         d_runButton = new RunBtn(this);
         addButton(d_runButton);
      }
      if((buttons & APPLY) != 0)
      {
         final ApplyBtn btn = new ApplyBtn(this);
         d_applyButton = btn;
         addButton(btn);
         dfltBtn = btn;
      }
      // OK is tested after Apply, so with both in the mask OK becomes the default button that
      // Enter activates.
      if((buttons & OK) != 0)
      {
         final OkBtn btn = new OkBtn(this);
         d_okButton = btn;
         addButton(btn);
         dfltBtn = btn;
      }
      if((buttons & RESET) != 0)
         addButton(d_resetButton = new ResetBtn(this));
      if((buttons & CANCEL) != 0)
         addButton(d_cancelButton = new CancelBtn(this));
      if((buttons & CLOSE) != 0)
         addButton(d_closeButton = new CloseBtn(this));
      if((buttons & HELP) != 0)
      {
         d_helpButton = new HelpBtn(this);
         addButton(d_helpButton);
      }
      if(dfltBtn != null)
         getRootPane().setDefaultButton(dfltBtn);
      setSize(0, 0); // zero size makes prepareSize() pack the dialog
   }

   /**
    *  default: return true
    *
    */
   public void setCancelValidator(Predicate<guiDialog> vcancel)
   {
      // A predicate that returns false makes the cancel do nothing: the status is unchanged, no
      // listener is told and the dialog stays open.
      d_validateCancel = vcancel;
   }

   public WaitCursorMgr getWaitCursorMgr()
   {
      return d_waitCursorMgr;
   }

   public void beginWaitCursor()
   {
      d_waitCursorMgr.beginWaitCursor();
   }

   public void beginWaitCursor(boolean wait)
   {
      d_waitCursorMgr.beginWaitCursor(wait);
   }

   public void beginWaitCursor(int delay)
   {
      d_waitCursorMgr.beginWaitCursor(delay);
   }

   public void endWaitCursor()
   {
      d_waitCursorMgr.endWaitCursor();
   }

   public void setDialogComponent(JComponent comp)
   {
      getDialogPane().add(comp, BorderLayout.CENTER);
   }

   /**
    * Each component gets its own tab, wrapped in a left-aligned FlowLayout panel with 12-pixel
    * gaps so it keeps its preferred size instead of stretching; comps[i] is labelled labels[i].
    */
   public void setDialogComponents(JComponent[] comps, String[] labels)
   {
      assert comps != null && labels  != null;
      assert comps.length == labels.length;
      JTabbedPane tabber = new JTabbedPane();
      for(int i = 0; i < comps.length; ++i)
      {
         FlowLayout flo = new FlowLayout(FlowLayout.LEFT, 12, 12);
         guiPanel pnl = new guiPanel(flo);
         pnl.add(comps[i]);
         tabber.add(labels[i], pnl);
      }
      setDialogComponent(tabber);
   }

   public JButton getButton(int which)
   {
      // A combined mask such as OK|CANCEL (9) matches no case and yields null, as does an id whose
      // button was not requested at construction.
      switch (which)
      {
      case OK:
         return d_okButton;
      case APPLY:
         return d_applyButton;
      case RESET:
         return d_resetButton;
      case CANCEL:
         return d_cancelButton;
      case CLOSE:
         return d_closeButton;
      case HELP:
         return d_helpButton;
      case RUN:
         return d_runButton;
      default:
         break;
      }
      return null;
   }

   public void setButtons(JComponent... comps)
   {
      // Only the panel is cleared; the button fields keep their old buttons, so getButton can
      // still return a button no longer shown.
      d_btnPanel.removeAll();
      for(int i = 0; i < comps.length; ++i)
         addButton(comps[i]);
   }

   public void addButton(JComponent btn)
   {
      JButton dummy = new JButton(Intl.intl("Cancel"));  // buttons are made at least as wide as a Cancel button
      Dimension minForm = dummy.getPreferredSize();
      // A narrower button takes the whole preferred size of a Cancel button, height included; a
      // wider one keeps its own size.
      if(btn.getPreferredSize().getWidth() < minForm.width)
         btn.setPreferredSize(minForm);
      d_btnPanel.add(btn);
   }

   public guiPanel getButtonPanel()
   {
      return d_btnPanel;
   }

   public guiPanel getDialogPane()
   {
      return d_dialogPane;
   }

   public void setHelpIDString(String helpid)
   {
   }

   public void prepareSize()
   {
      // A zero dimension means no size was set yet, so pack() computes one; with minimum sizing
      // on, pack also runs to get the preferred size that becomes the minimum, and an explicit
      // size such as 500x400 is then put back.
      Dimension origSize = getSize();
      if(origSize.width == 0 || origSize.height == 0 || d_minimumSizeEnabled)
         pack();
      if(d_minimumSizeEnabled)
         setMinimumSize(getPreferredSize());
      if(origSize.width != 0 && origSize.height != 0)
         setSize(origSize);
   }

   private void beginShowing()
   {
      // Preset so that a hide which skips the button handlers still reports CANCEL.
      d_status = CANCEL;
      prepareSize();
      // Sizing comes first because setLocationRelativeTo centres the dialog using its current
      // size.
      setLocationRelativeTo(d_owner);
      setVisible(true);               // blocks while modal
   }

   public boolean doModeless()
   {
      // modeless view
      if(isVisible())
         return false;
      // Modality must be set before the dialog is shown; a modeless setVisible returns at once, so
      // the caller gets true while the dialog is still open.
      setModal(false);
      beginShowing();
      return true;
   }

   public int doModal()
   {
      // modal input
      setModal(true);
      beginShowing();
      // setVisible(true) has returned only because the dialog was hidden, so d_status holds the id
      // set by whatever hid it.
      return d_status;
   }

   protected void endModal(int btnid)
   {
      // Status is set before hiding so that doModal reads it once setVisible(true) returns.
      d_status = btnid;
      setVisible(false);
   }

   /**
    *  Default: true
    */
   public void setDisposeAfterModal(boolean ena)
   {
      d_disposeAfterModal = ena;
   }

   public void setMinimumSizeEnabled(boolean ena)
   {
      // Turning on component events lets processComponentEvent run on resizes and enforce the
      // minimum that prepareSize records.
      if(ena)
         enableEvents(AWTEvent.COMPONENT_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK
                      | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK);
      else
         disableEvents(AWTEvent.COMPONENT_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK
                       | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK);
      d_minimumSizeEnabled = ena;
   }

   /**
    *  Keeps the dialog from being sized below its minimum size.
    */
   protected void processComponentEvent(ComponentEvent e)
   {
      super.processComponentEvent(e);
      // Each dimension is clamped on its own: with a minimum of 300x200, a drag to 250x260 ends at
      // 300x260; setSize runs even when nothing changed.
      Dimension cur = getSize();
      Dimension min = getMinimumSize();
      if(cur.width < min.width)
         cur.width = min.width;
      if(cur.height < min.height)
         cur.height = min.height;
      setSize(cur);
   }

   public int getStatus()
   {
      return d_status;
   }

   /**
    *  Not supported; always throws. Use validateData(boolean, boolean).
    */
   public final boolean validateData() throws Exception
   {
      throw new Exception("No. You lose.");
   }

   /**
    *  @param verbose
    *
    *   If true, the class to validate may optionally present visual feedback
    *   of validation of childs.
    *
    *  @param setFocus
    *
    *   If true, class to validate must giveFocus to component which fails.
    */
   public boolean validateData(boolean verbose, boolean setFocus)
   {
      // The content pane is checked only when guiUtil.shouldValidateChild allows it; otherwise the
      // dialog counts as valid.
      return guiUtil.shouldValidateChild(d_dialogPane, 0) ? d_dialogPane.validateData(verbose, setFocus) : true;
   }

   public boolean isModified()
   {
      return d_dialogPane.isModified();
   }

   public void setModified(boolean modified)
   {
      d_dialogPane.setModified(modified);
   }

   public void addDlgListener(DlgListener dl)
   {
      d_listeners.add(dl);
   }

   public void removeDlgListener(DlgListener dl)
   {
      d_listeners.remove(dl);
   }

   protected void fireButtonPressed(int btn)
   {
      // Listeners are called in the order they were added, and the size is read on each pass, so a
      // listener added during dispatch is also called; an id outside the seven constants calls no
      // method.
      for(int i = 0; i < d_listeners.size(); i++)
      {
         DlgListener dl = d_listeners.get(i);

         switch(btn)
         {
         case OK:
            dl.okPressed();
            break;
         case APPLY:
            dl.applyPressed();
            break;
         case RESET:
            dl.resetPressed();
            break;
         case CANCEL:
            dl.cancelPressed();
            break;
         case CLOSE:
            dl.closePressed();
            break;
         case HELP:
            dl.helpPressed();
            break;
         case RUN:
            dl.runPressed();
            break;
         default:

            break;
         }
      }
   }

   public void setVisible(boolean setit)
   {
      super.setVisible(setit);

      // The dispose follows every hide while the flag is set, not only the end of doModal.
      if (setit == false && d_disposeAfterModal == true)
         dispose();
   }

   // gui processing
   protected boolean invalidateFld(boolean showMessage, boolean setFocus, guiField field, String msg)
   {
      // Always returns false, so a validateData override can return this call's result directly
      // when a field fails.
      if (showMessage == true)
         showMessageBox(msg);
      if (setFocus == true)
         field.requestFocus();
      return false;
   }

   // gui processing
   protected boolean invalidateFormattedFld(boolean showMessage, boolean setFocus, guiFormattedFld field, String msg)
   {
      if (showMessage == true)
         showMessageBox(msg);
      if (setFocus == true)
         field.requestFocus();
      return false;
   }

   // gui processing
   protected void showMessageBox(String msg)
   {
      showInvalidEntryMessage(this, msg);
   }

   public static void showInvalidEntryMessage(Component parent, String msg)
   {
      JOptionPane.showMessageDialog(parent,
                                    msg,
                                    Intl.intl("Invalid Entry"),
                                    JOptionPane.WARNING_MESSAGE);
   }

   /**
    *  Requests the focus for this window later on the event thread.
    */
   protected void requestFocusHack()
   {
      // invokeLater defers the request until the events already queued have been handled.
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            requestFocus();
         }
      });
   }

   /**
    *  Sets this Dialogs size to the values previously stored in the app.
    */
   public void loadPreferredSize(String widthID, String heightID)
   {
      if(Application.getApp() != null)
      {
         // Starting from the current size means a missing or unparsable preference leaves its
         // dimension as it is; for example, width "640" with no height gives 640 wide at the
         // current height.
         Dimension size = getSize();
         boolean modified = false;

         String wstr = Application.getApp().getPreference(widthID);
         if(wstr != null)
         {
            try
            {
               size.width = Integer.valueOf(wstr);
               modified = true;
            }
            catch(Exception e)
            {
            }
         }

         String hstr = Application.getApp().getPreference(heightID);
         if(hstr != null)
         {
            try
            {
               size.height = Integer.valueOf(hstr);
               modified = true;
            }
            catch(Exception e)
            {
            }
         }

         if(modified == true)
            setSize(size);
      }
   }

   /**
    *  Stores this Dialogs size in the app preferences.
    */
   public void savePreferredSize(String widthID, String heightID)
   {
      if(Application.getApp() != null)
      {
         Dimension size = getSize();
         // Sizes are stored as decimal strings, the form that loadPreferredSize parses back with
         // Integer.valueOf.
         Application.getApp().setPreference(widthID, Integer.valueOf(size.width).toString());
         Application.getApp().setPreference(heightID, Integer.valueOf(size.height).toString());
      }
   }

   /**
    * Shared handler for Escape, the window close box and the Cancel button, so all three obey the
    * same validator and report the same status.
    */
   private class CancelListener extends WindowAdapter implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         cancel(true);
      }

      public void windowClosing(WindowEvent e)
      {
         cancel(true);
      }

      private void cancel(boolean closeDialog)
      {
         if(! d_validateCancel.test(guiDialog.this))
            return;
         // Status is set before the listeners run, so getStatus inside cancelPressed already
         // returns CANCEL.
         d_status = CANCEL;
         fireButtonPressed(CANCEL);
         if(closeDialog)
            setVisible(false);
      }
   }

   // Subclasses --------------------------------------------

   public static class OkBtn extends JButton
   {
      private guiDialog d_dlg;

      public OkBtn(guiDialog dlg)
      {
         super(Intl.intl("OK"));

         d_dlg = dlg;

         addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // Validates verbosely, with focus moved to the failing field; on failure the dialog
               // stays open and no listener is told.
               if(d_dlg.validateData(true, true) == true)
               {
                  d_dlg.d_status = OK;
                  d_dlg.fireButtonPressed(OK);
                  d_dlg.setVisible(false);
               }
            }
         });
      }
   }

   public static class ApplyBtn extends JButton
   {
      private guiDialog d_dlg;

      public ApplyBtn(guiDialog dlg)
      {
         super(Intl.intl("Apply"));

         d_dlg = dlg;

         addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // Apply validates and notifies but keeps the dialog open; its APPLY status stays
               // until another button sets one or the next show presets CANCEL.
               if(d_dlg.validateData(true, true))
               {
                  d_dlg.d_status = APPLY;
                  d_dlg.fireButtonPressed(APPLY);
               }
            }
         });
      }
   }

   public static class ResetBtn extends JButton
   {
      private guiDialog d_dlg;

      public ResetBtn(guiDialog dlg)
      {
         super("Reset");

         d_dlg = dlg;

         addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // Reset and Help only notify listeners; they neither validate, change the status
               // nor close the dialog.
               d_dlg.fireButtonPressed(RESET);
            }
         });
      }
   }

   public static class CancelBtn extends JButton
   {
      private guiDialog d_dlg;

      public CancelBtn(guiDialog dlg)
      {
         super(Intl.intl("Cancel"));

         d_dlg = dlg;

         // Using the dialog's cancel listener makes this button subject to the cancel validator,
         // exactly like Escape and the close box.
         addActionListener(d_dlg.d_cancelListener);
      }
   }

   public static class CloseBtn extends JButton
   {
      private guiDialog d_dlg;

      public CloseBtn(guiDialog dlg)
      {
         super(Intl.intl("Close"));

         d_dlg = dlg;

         addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // Close skips both validation and the cancel validator, and always hides the
               // dialog.
               d_dlg.d_status = CLOSE;
               d_dlg.fireButtonPressed(CLOSE);
               d_dlg.setVisible(false);
            }
         });
      }
   }

   public static class HelpBtn extends JButton
   {
      private guiDialog d_dlg;

      public HelpBtn(guiDialog dlg)
      {
         super(Intl.intl("Help"));

         d_dlg = dlg;

         addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               d_dlg.fireButtonPressed(HELP);
            }
         });
      }
   }

   public static class RunBtn extends JButton
   {
      private guiDialog d_dlg;

      public RunBtn(guiDialog dlg)
      {
         super(Intl.intl("Run"));

         d_dlg = dlg;

         addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               if(d_dlg.validateData(true, true) == true)
               {
                  // Same flow as OK, but reports RUN to doModal and to the listeners.
                  d_dlg.d_status = RUN;
                  d_dlg.fireButtonPressed(RUN);
                  d_dlg.setVisible(false);
               }
            }
         });
      }
   }

   public static void main(String[] args)
   {
      guiDialog dlg;
      int status;

      // Demo: OK and Cancel are created by the mask, then moved into a GridBag row with a utility
      // button on the left and glue between them.
      dlg = new guiDialog(null, "Extra Button", guiDialog.CANCEL + guiDialog.OK);
      dlg.setResizable(true);
      guiLabel lbl = new guiLabel("Hello, Dialog!");
      lbl.setBorder(new LineBorder(Color.green));
      lbl.setPreferredSize(new Dimension(320, 240));
      dlg.getDialogPane().add(lbl);
      guiPanel btnPane = dlg.getButtonPanel();
      btnPane.removeAll();
      btnPane.setLayout(new GridBagLayout());
      btnPane.setBorder(BorderFactory.createEmptyBorder(6, 12, 11, 11));
      GridBagHelper gbh = new GridBagHelper(btnPane);
      gbh.addRow(new JButton("Utility..."), Box.createHorizontalGlue(), 1.0, dlg.getButton(OK), dlg.getButton(CANCEL));
      // Replaces the default button that init chose (OK), so Enter activates Cancel in this demo.
      dlg.getRootPane().setDefaultButton(dlg.getButton(CANCEL));
      status = dlg.doModal();

      System.out.println(status);
      dlg = new guiDialog(null, "No Frills", OK + APPLY + CANCEL);
      // Adding lbl here moves it out of the first dialog's pane, since a Swing component has only
      // one parent.
      dlg.getDialogPane().add(lbl);
      status = dlg.doModal();
      System.out.println(status);
   }
}
