package melvotra.gui;

import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

/** A borderless window with the splash image, centred on the screen */
public class SplashScreen extends JWindow {
	public SplashScreen(URL image) {
		getContentPane().add(new JLabel(new ImageIcon(image)));
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	public void hideSplash() {
		setVisible(false);
		dispose();
	}
}
