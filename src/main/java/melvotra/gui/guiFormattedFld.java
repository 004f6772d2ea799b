package melvotra.gui;

import javax.swing.JFormattedTextField;

/** A formatted input field of a dialog */
public class guiFormattedFld extends JFormattedTextField {
}
