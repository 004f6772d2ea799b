/*
 * Builds and shows a modal Swing dialog that tells the user the license state, shows how many days
 * are left and offers Register and OK buttons. The static checkRenewPrompt decides whether to show
 * the dialog and then constructs it. The constructor picks a message from the license state,
 * computes the days remaining, and lays out the image, text, day counter and progress bar. It
 * reads either LicenseManager or the static RockWareLicense checks, depending on
 * LicenseManager.useRWL. Register runs the caller's action and hides the dialog. OK repeats the
 * license checks and ends the process when any of them still fails.
 */
package melvotra.license3;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import melvotra.Intl;
import melvotra.gui.GridBagUtil;
import melvotra.gui.SplashScreen;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiURLLabel;

public class LicensePrompt extends guiDialog {

    // #####################################################################
    // Fields

    private final LicenseManager d_lm;

    /**
     * Filled from 0 up to the warning-window length as days are used, so a fuller bar means less
     * time left.
     */
    private JProgressBar progressBar;
    private guiLabel labelImg, labelHeader, labelWelcome, labelDays, labelNotice;
    private guiURLLabel labelLink;
    private JButton btnLicense, btnOK;

    // #####################################################################
    // Constructors

    public LicensePrompt(final JFrame frame, final LicenseManager _lm, final Type type, final String product, final String url, final int days, final Icon image, final Action licenseAction, String sRevision)
    {
        // The title is the product name put into the localized "%s License" pattern.
        super(frame, String.format(Intl.intl("%s License"), product), 0);
        final guiPanel pnl_contents = getDialogPane();
        pnl_contents.setLayout(new BorderLayout());

        final String welcome = Intl.intl("Welcome");
        String more  = "";
        String notice = "";

        // The first matching case sets the message, so the order matters. An unlicensed state wins
        // over a network failure, and a network failure wins over expired maintenance. The final
        // else is the ordinary renewal text.
        if (type == Type.PURCHASE) {
        	more = String.format(Intl.intl("<html>Thank you for evaluating %1$s.<br><br>If you have already purchased %1$s, please enter your site<br>code using the <b>Register</b> button below.</html>"), product);
        	notice = String.format(Intl.intl("<html><b>NOTICE:</b>&nbsp;&nbsp;%s will stop functioning when your license expires.</html>"), product);
        } else if (RockWareLicense.isAuthorized() == false)  {
    		// The "PetraSim is unlicensed" text is fixed here rather than filled from the product
    		// argument.
    		more = String.format(Intl.intl("<html>Thank you for using %1$s.<br><br>PetraSim is unlicensed.<br><br>To obtain a %1$s license, click the <b>Register</b> button below.</html>"), product);
        	notice = "";
        } else if (RockWareLicense.isNetworkMaintenanceButBadDate()) {
	        // This case and the network case above leave notice empty, so no expiry warning is
	        // shown.
	        more = String.format(Intl.intl("<html>Thank you for using PetraSim.<br><br>PetraSim could not obtain a network license from your server.<br>Click the Register button to reconnect and contact your IT Department if you are unable to reconnect.</html>"));
        } else if (RockWareLicense.isMaintenanceExpired(sRevision)) {
        	more = String.format(Intl.intl("<html>Thank you for using PetraSim.<br><br>"
                                         + "This version is not supported, as the maintenance on your license expired on "
                                         + RockWareLicense.d_maintExpireDate.toString() + "."
        			                     + "<br><br>Please install a version of PetraSim created before the maintenance"
        			                     + " expiration date."
        			                     + "<br><br>Contact tech@support.example to renew the maintenance on your license."
    			                         + "<br><br>To load an updated PetraSim License, click the <b>Register</b> button below.</html>"));
        	notice = "";
        } else {
        	more = String.format(Intl.intl("<html>Thank you for using %1$s.<br><br>To renew your %1$s license, click the <b>Register</b> button below.</html>"), product);
        	notice = String.format(Intl.intl("<html><b>NOTICE:</b>&nbsp;&nbsp;%s will stop functioning when your license expires.</html>"), product);
        }
        
        // Forced to 0 whenever the license cannot be used, so the label and bar show no time left
        // even if the stored expiry date is still ahead.
        int daysRemaining;
        if (LicenseManager.useRWL) {
            daysRemaining = RockWareLicense.getDaysRemaining(RockWareLicense.d_expirationDate);
            // Maintenance expiry is judged against sRevision, so a valid license can still count
            // as 0 days for this build.
            if (RockWareLicense.isAuthorized() == false ||  RockWareLicense.isTimeLimitedExpired() || RockWareLicense.isMaintenanceExpired(sRevision)) {
            	daysRemaining = 0;
            }
        } else {
            daysRemaining = _lm.getDaysRemaining();
            // A count of zero or below, or an unauthorized manager, is treated as exactly 0.
            if (_lm.isAuthorized() == false || _lm.getDaysRemaining() <= 0) {
            	daysRemaining = 0;
            }
        }

        d_lm              = _lm;
        labelHeader       = new SmoothLabel(welcome);
        labelHeader.setFont( labelHeader.getFont().deriveFont(Font.BOLD, 18) );
        btnLicense = new JButton(Intl.intl("Register"));
        labelWelcome      = new guiLabel(more);
        labelNotice       = new guiLabel(notice);
        
        
        // Hides the dialog after the caller's registration action runs, so the user returns to the
        // program rather than to this prompt.
        btnLicense.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
            	licenseAction.actionPerformed(e);
            	LicensePrompt.this.setVisible(false);
			}});
        labelImg          = new guiLabel(image);
        labelLink         = new guiURLLabel(url);
        labelLink.setHorizontalAlignment(SwingConstants.CENTER);
        progressBar       = new JProgressBar(0, days);
        // Example: days 30 and daysRemaining 10 give value 20, a two-thirds full bar. If more days
        // remain than the window holds, the negative value is clamped to the bar's minimum by
        // Swing's range model.
        progressBar.setValue(days - daysRemaining);
        progressBar.setStringPainted(false);
        progressBar.setForeground(Color.BLUE);
        btnOK      = new JButton(Intl.intl("OK"));
        // Gives OK the same preferred size as Register so the two buttons match.
        btnOK.setPreferredSize( btnLicense.getPreferredSize() );
        
        // Rechecks the license at the moment OK is pressed, because the Register action may have
        // changed it. Each failing check shows an error, releases the license object if one was
        // created and exits. The dialog is hidden only when all three checks pass.
        btnOK.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				//if still not licensed then warn and quit.
				if(RockWareLicense.isAuthorized() == false){
					// A null parent centers the message on the screen instead of on this dialog.
					JOptionPane.showMessageDialog(null,
				     "PetraSim is unlicensed and will close.",
				     "PetraSim (Unlicensed)",
				     JOptionPane.ERROR_MESSAGE);
					
		            // destroy the License Object
		            if(RockWareLicense.blnObjCreate){
		         	   // Released before System.exit, and only when the blnObjCreate flag says it
		         	   // exists.
		         	   RockWareLicense.LicObjDestroy();
		         	   System.out.println("LicObjDestroy 4");
		            }
					System.exit(0);
				}
				//check if maintenance was expired at the time of the revision. 
				if (RockWareLicense.isMaintenanceExpired(sRevision)) {
		      		JOptionPane.showMessageDialog(null,
				        "PetraSim is not supported by this license and will close.",
				        "PetraSim Version Not Supported",
				        JOptionPane.ERROR_MESSAGE);
		      		// destroy the License Object
		            if(RockWareLicense.blnObjCreate){
		            	RockWareLicense.LicObjDestroy();
		            	System.out.println("LicObjDestroy 6");
		            }
		      		System.exit(0);
		      	}
				// check if time limited license and if time expired.
		      	if (RockWareLicense.isTimeLimitedExpired()){
		      		JOptionPane.showMessageDialog(null, 
		      		       "PetraSim license is expired and will close.",
		      		       "PetraSim (license expired)",
		      		       JOptionPane.ERROR_MESSAGE);
		      		// destroy the License Object
		      		if(RockWareLicense.blnObjCreate){
		      			RockWareLicense.LicObjDestroy();
		      			System.out.println("LicObjDestroy 7");
		      		}
		          	System.exit(0);
		      	}
				
				LicensePrompt.this.setVisible(false);
			}});

        guiPanel imgPnl     = new guiPanel( new GridBagLayout() );
        // With an image, the image and the link form a left-hand column. Without one, the link is
        // placed below the text at row 5 instead.
        if (image != null) {
            GridBagUtil.add(imgPnl, labelImg,  0,0, 1,1, 0,0,12,0, 0, 1.0,0.0);
            GridBagUtil.add(imgPnl, labelLink, 0,1, 1,1, 0,0,12,0, 2, 1.0,0.0);
        }
 
        guiLabel labelDaysLeft;
		// Negative counts are shown as "0 days left" so the label never shows a negative number.
		if (daysRemaining <= 0) {
			labelDaysLeft = new guiLabel("0 days left");
		} else {
			labelDaysLeft = new guiLabel(daysRemaining + " days left");
		}
		labelDaysLeft.setHorizontalAlignment(SwingConstants.CENTER);
		
		// days left 
        guiPanel labelDayPnl   = new guiPanel( new GridBagLayout() );       
        // The row puts 0 at the left end, the days-left text in the middle and the window length
        // at the right end, labelling the ends of the bar below it.
        GridBagUtil.add(labelDayPnl, new guiLabel(String.valueOf(0)  ),       0,0, 1,1, 0,0,0,0);    
        GridBagUtil.add(labelDayPnl, labelDaysLeft,                          1,0, 1,1, 0,0,0,0, 2, 1.0,0.0);    
        GridBagUtil.add(labelDayPnl, new guiLabel( String.valueOf(days)  ),  2,0, 1,1, 0,0,0,0);
        
        guiPanel contentsPnl = new guiPanel( new GridBagLayout() );
        GridBagUtil.add(contentsPnl, labelHeader,  0,0, 1,1, 0,0,12,0, 0, 0.0,0.0, 18);
        GridBagUtil.add(contentsPnl, labelWelcome, 0,1, 1,1, 0,0,12,0, 0, 0.0,0.0, 18);
        GridBagUtil.add(contentsPnl, labelNotice,  0,2, 1,1, 0,0,12,0, 0, 0.0,0.0, 18);
        // The day counter and bar appear only for an authorized license that is not a
        // maintenance-type license. Maintenance licenses get the text alone.
        if(! RockWareLicense.isMaintenance() && ! RockWareLicense.isMaintenanceButBadDate() && RockWareLicense.isAuthorized()) {
        	GridBagUtil.add(contentsPnl, labelDayPnl,  0,3, 1,1, 0,0,2,0,  2, 0.0,0.0, 15);
        	GridBagUtil.add(contentsPnl, progressBar,  0,4, 1,1, 0,0,12,0, 2, 0.0,0.0, 11);
        }
        if (image == null)
            GridBagUtil.add(contentsPnl, labelLink,    0,5, 1,1, 0,0,12,0, 0, 0.0,0.0, 18);
        GridBagUtil.addGlue(contentsPnl);

        setButtons( new JButton[] {btnLicense, btnOK} );

        guiPanel pnl_main = new guiPanel( new GridBagLayout() );
        if (image != null)
        GridBagUtil.add(pnl_main, imgPnl,         0,0, 1,1, 0,0,0,18, 0, 0.0,0.0, 18);
 
        // The text column takes all the extra horizontal space, so the image column keeps its
        // natural width.
        GridBagUtil.add(pnl_main, contentsPnl,    1,0, 1,1, 0,0,0,0,  1, 1.0,0.0, 18);

        Box centerBox = new Box( BoxLayout.Y_AXIS );
        centerBox.add(pnl_main);
        centerBox.add( new JSeparator(SwingConstants.HORIZONTAL) );
        pnl_contents.add(centerBox, BorderLayout.CENTER);
 
    }

    // #####################################################################

    public static void checkRenewPrompt(final JFrame frame, final LicenseManager _lm, final String product, final String url, final Icon image, final Action licenseAction, final int warnDays, final SplashScreen splash, String sRevision )
    {
        // warnDays is both the prompt threshold and the length of the bar, so a 30-day warning
        // draws a 30-day scale.
        final int days = warnDays;
  
        if (LicenseManager.useRWL){
        	boolean show = false;
        	// In RWL mode the prompt appears for any unlicensed, maintenance-expired, near-expiry
        	// or expired state. No day threshold is used in this branch.
        	if (show || !LicenseManager.isRWLicensed || RockWareLicense.isMaintenanceExpired(sRevision) || RockWareLicense.isTimeLimitedWarning() || RockWareLicense.isTimeLimitedExpired() || (RockWareLicense.isAuthorized() == false)  ) {
        		// The splash is hidden first so the modal dialog is not covered by it.
        		if (splash != null) splash.hideSplash();
        		if (!LicenseManager.useRWL) assert( _lm.isAuthorized() );
        		new LicensePrompt(frame, _lm, Type.RENEW, product, url, days, image, licenseAction, sRevision).doModal();
        	}
        }else{
        	int daysRemaining = _lm.getDaysRemaining();
        	// Example: warnDays 30 and 12 days remaining shows the prompt. A count of exactly 0
        	// does not, and neither does a roaming license. Negative counts still pass the test.
        	if ((daysRemaining <= days && daysRemaining != 0) && ! _lm.isRoaming()) {
        		if (splash != null) splash.hideSplash();
        		assert( _lm.isAuthorized() );
        		// Both branches here pass Type.RENEW, so the message comes from the license-state
        		// cases in the constructor.
        		new LicensePrompt(frame, _lm, Type.RENEW, product, url, days, image, licenseAction, sRevision).doModal();
        	}
        }
       
    }

    // #####################################################################

    private class SmoothLabel extends guiLabel {
        public SmoothLabel(String text) {
            super(text);
        }

        /**
         * Turns on text antialiasing before the normal label painting. The cast relies on Swing
         * handing Graphics2D to its components.
         */
        @Override
        public void paintComponent(Graphics g) {
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            super.paintComponent(g);
        }
    }

    // #####################################################################

    public enum Type {
        /**
         * Selects the evaluation message, which asks purchasers to enter a site code.
         */
        PURCHASE,
        /**
         * Falls through to the license-state checks in the constructor to choose the message.
         */
        RENEW
    };

}
