package melvotra.gui;

import javax.swing.JTextField;

/** An input field of a dialog */
public class guiField extends JTextField {
}
