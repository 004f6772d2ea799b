package melvotra.gui;

import javax.swing.plaf.metal.DefaultMetalTheme;

/** The program's Metal theme */
public class guiTheme extends DefaultMetalTheme {
}
