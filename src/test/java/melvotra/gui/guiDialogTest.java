package melvotra.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Drives guiDialog through its modal loop. show() places a Child panel inside a holder panel,
 * attaches a proxy listener that records the name of each DlgListener method called into d_heard,
 * and starts doModal with invokeLater so the test thread can click buttons while the dialog blocks
 * the event loop; doModal's result lands in d_status. The tests check that OK closes only on valid
 * data, Apply stays open, Escape and the window's close box cancel subject to a cancel validator,
 * and that modified state and validation reach nested panels.
 */
public class guiDialogTest {
	private final List<String> d_heard = new ArrayList<String>();
	/**
	 * -1 means doModal has not returned yet; volatile because the event thread writes it and the
	 * test thread polls it.
	 */
	private volatile int d_status = -1;

	/** A child panel whose data is valid when the test says so */
	private static class Child extends guiPanel {
		boolean d_valid, d_modified;

		@Override
		public boolean validateData(boolean verbose, boolean setFocus) {
			return d_valid;
		}

		@Override
		public boolean isModified() {
			return d_modified;
		}

		@Override
		public void setModified(boolean modified) {
			d_modified = modified;
		}
	}

	private guiDialog show(Child child, int buttons) throws Exception {
		final guiDialog dlg = new guiDialog(null, "No Frills", buttons);
		final guiPanel holder = new guiPanel();
		holder.add(child);
		dlg.getDialogPane().add(holder);
		dlg.addDlgListener((DlgListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { DlgListener.class }, (proxy, method, args) -> d_heard.add(method.getName())));
		// doModal blocks until the dialog closes, so it runs later on the event thread and show()
		// only waits for the dialog to appear.
		SwingUtilities.invokeLater(() -> d_status = dlg.doModal());
		waitFor(dlg::isShowing);
		return dlg;
	}

	private static void click(guiDialog dlg, int button) throws Exception {
		SwingUtilities.invokeAndWait(() -> dlg.getButton(button).doClick());
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 100 checks 50 ms apart, about 5 seconds; the final assert fails if the condition
		// never held.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void okClosesOnlyWhenValidApplyStaysOpenEscapeCancels() throws Exception {
		final Child child = new Child();
		final guiDialog dlg = show(child, guiDialog.OK + guiDialog.APPLY + guiDialog.CANCEL);

		child.d_valid = true;
		// Valid data and Apply: the status becomes APPLY and the dialog stays up.
		click(dlg, guiDialog.APPLY);
		assertTrue(dlg.isShowing());
		assertEquals(guiDialog.APPLY, dlg.getStatus());

		child.d_valid = false;
		// With invalid data neither OK nor Apply closes the dialog or notifies the listener, which
		// is why d_heard later holds only one applyPressed.
		click(dlg, guiDialog.OK);
		click(dlg, guiDialog.APPLY);
		assertTrue("invalid data keeps the dialog open", dlg.isShowing());

		child.d_valid = true;
		click(dlg, guiDialog.OK);
		waitFor(() -> d_status == guiDialog.OK);
		assertFalse(dlg.isShowing());
		assertEquals(List.of("applyPressed", "okPressed"), d_heard);

		d_status = -1;
		final guiDialog second = show(new Child(), guiDialog.OK + guiDialog.CANCEL);
		// Runs the action the root pane binds to Escape directly, as a key press would, which must
		// end doModal with CANCEL.
		SwingUtilities.invokeAndWait(() -> second.getRootPane()
				.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0))
				.actionPerformed(new ActionEvent(second, ActionEvent.ACTION_PERFORMED, "")));
		waitFor(() -> d_status == guiDialog.CANCEL);
		assertEquals("cancelPressed", d_heard.get(d_heard.size() - 1));

		d_status = -1;
		final guiDialog third = show(new Child(), guiDialog.OK + guiDialog.CANCEL);
		// A validator that returns false makes the close box leave the dialog open; one returning
		// true lets it cancel.
		third.setCancelValidator(dialog -> false);
		final Runnable closeBox = () -> third.dispatchEvent(new WindowEvent(third, WindowEvent.WINDOW_CLOSING));
		SwingUtilities.invokeAndWait(closeBox);
		assertTrue("a refused cancel keeps the dialog open", third.isShowing());
		third.setCancelValidator(dialog -> true);
		SwingUtilities.invokeAndWait(closeBox);
		waitFor(() -> d_status == guiDialog.CANCEL);
		assertFalse(third.isShowing());
	}

	@Test
	public void modifiedStateReachesChildPanels() {
		final Child child = new Child();
		final guiDialog dlg = new guiDialog(null, "", guiDialog.OK);
		final guiPanel holder = new guiPanel();
		holder.add(child);
		dlg.getDialogPane().add(holder);

		// setModified on the dialog passes through the holder panel down to the child.
		dlg.setModified(true);
		assertTrue(child.d_modified);
		assertTrue(dlg.isModified());
		dlg.setModified(false);
		assertFalse(dlg.isModified());

		child.d_valid = false;
		assertFalse(dlg.validateData(false, false));
		child.setVisible(false);
		// Once the child is hidden its invalid data no longer fails the dialog's validation.
		assertTrue("a hidden panel is not validated", dlg.validateData(false, false));
		dlg.dispose();
	}
}
