package melvotra.license3;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import melvotra.Intl;
import melvotra.gui.Application;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;

/**
 * Application license manager.
 *
 * This is a wrapper around RLM that provides easy to use licensing for ThengApps.
 */
public class LicenseManager {
	/**
	 * These flags are shared by every instance. While useRWL is true, startLM returns at once and
	 * product availability comes from RockWareLicense instead of RLM.
	 */
	public static boolean useRWL = true;
	public static boolean testRWL = true;
	public static boolean isRWLicensed = true;
	public static final String RWL_DLL = "rwllib.dll";
    private static final Logger LOGGER = Logger.getLogger(LicenseManager.class.getName());
	
	
	/**
	 * Possible status codes for {@link LicenseManager#getAvailableProduct(String)}
	 */
	public enum LicenseStatus {
		/** Product is available */
		AVAILABLE,
		/** Product is not found (not supported by licensing server). */
		NOT_FOUND,
		/** Product is not available because it is in use */
		IN_USE;
	}
	
	/**
	 * Thrown when the license server reports no available products.
	 */
	public class NoAvailableProductsException extends Exception {}
	
	public native void HelloWorld();
	private final String d_productName;
	private final String d_license;
	private final String d_lmVersion;
	private final Collection<String> d_possibleOptions;

	private RlmHandle d_rlm = null;
	private RlmLicense d_product = null;
	private Map<String, RlmLicense> d_options = new HashMap<String, RlmLicense>();
	
	/**
	 * Error message of the last RLM operation.
	 *
	 * If no error has occurred, the error message will be the empty string.
	 */
	private String d_lastError = "";
	
	private Timer d_timer;
	private int d_strikes = 0;

	/**
	 * Map of checked out licenses.
	 *
	 * Map keys are the checked out RLM products. Values are the name of the product the license was
	 * acquired with.
	 */
	private Map<RlmLicense, String> d_acquired;
	
	/**
	 * Constructor.
	 *
	 * @param productName - product name
	 * @param license - license string
	 * @param lmVersion - product version requested from the license manager
	 * @param possibleOptions - optional products that may be licensed
	 */
	public LicenseManager(String productName, String license, String lmVersion,
			Collection<String> possibleOptions) {
		 
		d_productName = productName;
		d_lmVersion = lmVersion;
		d_license = license;
		d_possibleOptions = possibleOptions;
		d_acquired = new java.util.LinkedHashMap<>();
	}
	
	/**
	 * Only acts when useRWL is set. The library must be loaded before the product license is read
	 * from RockWareLicense.
	 */
	public static void loadRWLib(){
		//get dll path		
		if (useRWL){
			loadMyLib();
			
			//Assign local license obj
			RockWareLicense.readProductLicense();
		}
	}
	
	/**
	 * Location "server" tries only the server string, "file" only the path, and "not_set" tries
	 * the server first and then the path. An empty server string is skipped, and the first
	 * successful startLM ends the search.
	 */
	public synchronized boolean startFromPrefs(TeciProps prefs, TypedProp<String> TPS_FLEXMESH_LICENSE_PATH, TypedProp<String> TPS_FLEXMESH_LICENSE_SERVER) {
		String location = prefs.getString(ActivationDlg.PROP_LOCATION);

		boolean useLocal = "not_set".equals(location) || "server".equals(location);
		boolean useNode = "not_set".equals(location) || "file".equals(location);
		
		String flatLoc = prefs.getString(TPS_FLEXMESH_LICENSE_PATH);
		String connLoc = prefs.getString(TPS_FLEXMESH_LICENSE_SERVER);
		
		if(useLocal && !connLoc.isEmpty()) {	
			if ( startLM(connLoc) ) {
				return true;
			}
			
		}
		
		if(useNode) {
			if ( startLM(flatLoc) ) {
				return true;
			}			
		}
		return false;
	}
	/**
	 * Codes -171 and -170 both give the same authorization message; any other code keeps the
	 * exception's own message.
	 */
	private String toString(RlmException e) {
		if ( e.getCode() == -171 || e.getCode() == -170) {
			return "No authorization for product (-1)";
		} else {
			return e.getMessage();
		}
	}

	/**
	 * Loads the JNI library.
	 */
	public static void loadMyLib() {
		// The location is joined directly to the file name, so it must already end with a
		// separator. For example, "C:\\x\\" gives "C:\\x\\rwllib.dll".
		String cf = RockWareLicense.getRWLDLLlocation();
		String filePath = cf+RWL_DLL;
		
		//if cf is empty the system can't find any property lib in the registry
    	if (cf.isEmpty()){
			JOptionPane.showMessageDialog(null,"Registry keys are missing. Please re-install. The program will now close.","Missing Registry Keys",JOptionPane.ERROR_MESSAGE);
			RockWareLicense.destroyLicObj(1);
			System.exit(0);
    	}
    	
    	//if still no file found means the dll is missing, ask user to reinstall
    	File tmpFile = new File(filePath);
    	boolean exists = tmpFile.exists();
        if (exists == false || tmpFile.isDirectory()){
			JOptionPane.showMessageDialog(null,"File "+ filePath + " is missing. The program will now close.","Missing DLL",JOptionPane.ERROR_MESSAGE);
			RockWareLicense.destroyLicObj(2);
			System.exit(0);

        }
		else{
	    	System.load(filePath);

		}
	}
	
	/**
	 * Connects to the given license location and checks out the product license.
	 *
	 * Always succeeds immediately when RWL licensing is used.
	 *
	 * @param license - connection string of license server
	 * @return true if the license manager was started
	 */
	public synchronized boolean startLM(String license) {
		// No RLM handle is opened on this path, so d_rlm and d_product keep whatever values they
		// had.
		if (useRWL) return true;
		
		RlmLicense product = null;
		RlmHandle rlm = null;

		String licTemp1 = "LICENSE theng theng_product 2017.12 18-nov-0 uncounted hostid=ANY _ck=2d1efc635e sig=\"60P0451D3FDR3D9YG5E1QAGHGC9WDA92MGQYVA022H04DG3PM9JQD7GAH86TRTYGWXSB9PE1MC\"";
		String licTemp4 = "LICENSE theng theng_product 2019.09 25-jul-0 uncounted hostid=ANY  issued=25-jun-2009 _ck=2b1ed5b75c sig=\"60P04535AJPAK1QG02Y69369W3YJW  KC4QYE0CNG22G8UM0YJGC62BY3TTNE6JXF7RFFATMA428\"";
		
		String licTemp5 = "LICENSE theng theng_product 2017.12 18-nov-0 uncounted hostid=ANY _ck=2d1efc635e sig=\"60P0451D3FDR3D9YG5E1XAGHGC9WDA92MGQYVA022H04DG3PM9JQD7GAH86TRTYGWXSB9PE1MC\"";
		String licTemp6 = "LICENSE theng theng_product 2019.10 25-jul-0 uncounted hostid=ANY  issued=25-jun-2009 _ck=2b1ed5b75c sig=\"60P04535AJPAK1QG02Y69369W3YJW  KC4QYE0CNG22G8UM0YJGC62BY3TTNE6JXF7RFFATMA428\"";
		
		// The first two licenses must check out; the last two must be rejected
		try {
			// A failure in any of these four checks does not stop startup. It only calls
			// logAndReport and starts marking the window title, and the method carries on.
			rlm = new RlmHandle(null, null,String.format("<%s>", licTemp1));
			rlm.enableLogging(0);

			product = new RlmLicense(rlm, "theng_product", "2015.2", 1);
			product.checkin();
			
		} catch (RlmException e) {
			logAndReport();
			getErrFunc().accept(new RuntimeException(new ServiceConfigurationError("RLM Service")));			
		}
		try {
			rlm = new RlmHandle(null, null,String.format("<%s>", licTemp4));
			rlm.enableLogging(0);

			product = new RlmLicense(rlm, "theng_product", "2019.08", 1);
			product.checkin();
			
		} catch (RlmException e) {
			logAndReport(); 
			getErrFunc().accept(new RuntimeException(new ServiceConfigurationError("RLM Service")));			
		}
		
		try {
			rlm = new RlmHandle(null, null,String.format("<%s>", licTemp5));
			rlm.enableLogging(0);

			product = new RlmLicense(rlm, "theng_product", "2015.2", 1);
			// Getting here means the altered license was accepted, which is the unexpected
			// outcome; the empty catch is the expected path.
			product.checkin();
			logAndReport(); 
			getErrFunc().accept(new RuntimeException(new ServiceConfigurationError("RLM Service")));
		} catch (RlmException e) {
			
		}
		try {
			rlm = new RlmHandle(null, null,String.format("<%s>", licTemp6));
			rlm.enableLogging(0);

			product = new RlmLicense(rlm, "theng_product", "2019.08", 1);
			product.checkin();
			logAndReport(); 
			getErrFunc().accept(new RuntimeException(new ServiceConfigurationError("RLM Service")));
		} catch (RlmException e) {
			
		}

		
		try {
			
			// A null location is passed to RLM as the empty string.
			if (license == null) {
				license = "";
			}

			LOGGER.log(Level.CONFIG, "*** Using " + license);
			rlm = new RlmHandle(license, ".", d_license);
		
		} catch (RlmException e) {
			LOGGER.log(Level.SEVERE, "RLM Handle Exception...");
			LOGGER.log(Level.SEVERE, e.toString(), e);			
			d_lastError = toString(e);
			return false;
		} catch(UnsatisfiedLinkError ule) {
			LOGGER.log(Level.SEVERE, "RLM Handle Exception...");
			LOGGER.log(Level.SEVERE, ule.toString(), ule);
			d_lastError = ule.getMessage();
			return false;
		}
		
		d_rlm = rlm;
		
		try {
			product = new RlmLicense(d_rlm, d_productName, d_lmVersion, 1);
			 
		} catch (RlmException e) {
			LOGGER.log(Level.SEVERE, "RLM License Exception...");
			LOGGER.log(Level.SEVERE, e.toString(), e);
			d_lastError = toString(e);
			if (useRWL) {
				return true;
			} else {
				return false;
			}
		}
		// An empty host ID marks a floating license, so the auth checks and the health timer below
		// run only for floating licenses.
		if("".equals(product.getHostID())) {
			// Genuine licenses must pass the check; altered copies must fail it
			String tempLic1 = "LICENSE theng theng_product 2017.12 18-nov-2017 uncounted hostid=11111111 customer=\"Free Trial\" issued=20-oct-2017 replace _ck=c75e3ecd93 sig=\"60P04535R9KQ9XJDU769EJKF5RHKH0EU7ESTJPG22HYA5MKK2KJ9FD37FQMVXGABW849QDCEHV\"";
			String tempLic2 = "LICENSE theng theng_product 2017.12 18-nov-2017 uncounted  hostid=22222222 customer=\"Free Trial\" issued=20-oct-2017 replace _ck=c7663e6004 sig=\"60P0451HCWQHY0AA5YCMRXUU9G53HGXNKKR3R4022HA4U197 E7NNYH54WJMCJX8SWA8ST21PE4\"";
			String tempLic3 = "LICENSE theng theng_product 2017.12 18-nov-2017 uncounted hostid=22222222 customer=\"Free Trial\" issued=20-oct-2017 replace _ck=c75e3ecd93 sig=\"60P04535R9KQ9XJDU769EJKF5RHKH0EU7ESTJPG22HYA5MKK2KJ9FD37FQMVXGABW849QDCEHV\"";
			String tempLic4 = "LICENSE theng theng_product 2017.12 18-nov-2017 uncounted  hostid=11111111 customer=\"Free Trial\" issued=20-oct-2017 replace _ck=c7663e6004 sig=\"60P0451HCWQHY0AA5YCMRXUU9G53HGXNKKR3R4022HA4U197 E7NNYH54WJMCJX8SWA8ST21PE4\"";
			
			try{
			// Both genuine licenses must authenticate. A false result or any throwable triggers
			// the report.
			if (product.authCheck(tempLic1)!=true || product.authCheck(tempLic2)!=true ) {
				logAndReport(); 
				getErrFunc().accept(new RuntimeException(new ServiceConfigurationError("RLM Service")));
			}
			}catch(Throwable e){
				logAndReport(); 
				getErrFunc().accept(new RuntimeException(new ServiceConfigurationError("RLM Service")));
			}
			try{
				if ( product.authCheck(tempLic3)== true || product.authCheck(tempLic4)== true ) {
					logAndReport(); 
					getErrFunc().accept(new RuntimeException(new ServiceConfigurationError("RLM Service")));
				}
			}catch(Throwable e){
				// For the altered licenses, an RlmException with code -5 is the expected
				// rejection. A true result or any other throwable triggers the report.
				if (!(e instanceof RlmException && ((RlmException)e).getCode() == -5)) {
				logAndReport(); 
				getErrFunc().accept(new RuntimeException(new ServiceConfigurationError("RLM Service")));
				}
			}

		}
		d_product = product;
		
		if(d_product.getHostID().equals("")) {
			LOGGER.log(Level.FINER, "Starting timer");
			d_strikes = 0;
			// This is a daemon timer, so it does not keep the JVM alive. The first check runs
			// after 60 s and then every 60 s, until closeLM cancels it.
			d_timer = new Timer(true);
			d_timer.schedule(new TimerTask() {
				@Override
				public void run() {
					checkServerStatus();
				}
			}, 60000, 60000);
		} 
    
		return true;
	}

	/**
	 * Runs on the timer thread and is synchronized with startLM and closeLM. Status 0, and -25
	 * (queued, as in inQueue), count as healthy. Anything else counts as a strike, including a
	 * missing product or an exception, which leaves the status at -1.
	 */
	private synchronized void checkServerStatus() {
		int rlmStatus = -1;
		if (d_product != null) {
			try {
				rlmStatus = d_product.getAttrHealth();
			} catch (RlmException e) {
				LOGGER.log(Level.SEVERE, "RLM License Exception...");
				LOGGER.log(Level.SEVERE, e.toString(), e);
			}
		}
		if (rlmStatus != 0 && rlmStatus != -25) {
			LOGGER.log(Level.INFO, "License Server Down -- status: " + rlmStatus);
			d_strikes++;
			// Three bad checks in a row, about three minutes apart from the first, check in every
			// license and retry the checkout. A successful retry does not reset the strikes, so
			// the next bad status retries again.
			if(d_strikes >= 3) {
				checkin();
				try {
					d_product = new RlmLicense(d_rlm, d_productName, d_lmVersion, 1);
				} catch (RlmException e) {
					LOGGER.log(Level.SEVERE, "RLM License Exception...");
					LOGGER.log(Level.SEVERE, e.toString(), e);
					d_lastError = e.getMessage();
					JOptionPane.showMessageDialog(null, Intl.intl("Lost floating license -- closing program."), String.format(Intl.intl("%s (Unlicensed)"), d_productName), JOptionPane.ERROR_MESSAGE);
					LOGGER.log(Level.INFO, "Licensing failure. Shutting down.");			
					// When an Application exists it is quit on the event thread; otherwise the
					// process exits with destroyLicObj code 3.
					if(Application.getApp() != null) {
						SwingUtilities.invokeLater(() -> Application.getApp().quit(false));
					} else {
						RockWareLicense.destroyLicObj(3);
						System.exit(0);
					}
				}
			}
		} else {
			d_strikes = 0;
		}
	}
		
	/**
	 * Fire-and-forget on a new thread. The values go into the query unencoded, and the response
	 * code is read only to force the request. Failures reach only the assert, so they are ignored
	 * unless assertions are enabled.
	 */
	private static void reportAbuse(final String prod, final String vers, final String event) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String query = "http://www.licensing.example/runlog.php?prod=" + prod + "&vers=" + vers + "&event=" + event;
					((HttpURLConnection)new URL(query).openConnection()).getResponseCode();
				} catch (Exception ex) {
					assert(false) : ex.getMessage();
				}
			}
		}).start();
	}
	
	/**
	 * Returns the primary host id of the given type.
	 *
	 * @param keyType - RLM host id type
	 * @return host id
	 */
	public String getHostID(int keyType){
		// Uses the first ID of the given type, trimmed.
		return d_rlm.getAllHostIDs(keyType)[0].trim();	
	}

	public String getHostIDs() {
		if(d_rlm == null) {
			return Intl.intl("unavailable");
		}
		
		// Type 3 IDs are trimmed and joined with single spaces; for example, {" a ", "b"} gives "a
		// b". The result has three lines: the type 1 ID, that list, and the type 6 ID.
		String[] hid = d_rlm.getAllHostIDs(3);
		String ether = "";
		for(int i = 0; i < hid.length; ++i) {
			if(i > 0) {
				ether += " ";
			}
			ether += hid[i].trim();
		}
		return String.format("hostid=%s\nether=%s\n%s", getHostID(1),
						  ether, getHostID(6));
	}
	
	/**
	 * Returns the first type 3 ID untrimmed, or noAddr when there are none.
	 */
	public String getEth0(String noAddr) {
		String[] hid = d_rlm.getAllHostIDs(3);
		if(hid != null && 0 < hid.length) {
			return hid[0];
		} else {
			return noAddr;
		}
	}
	
	/**
	 * Returns the local path information of the authorized license, or the empty string if the
	 * product is not authorized.
	 *
	 * @return license file location
	 */
	public String getLicenseLocation() {
		if (d_product == null) {
			return "";
		}
		return d_product.getLFPath();
	}

	/**
	 * Returns true if the required license has been authorized.
	 * 
	 * @return authorized
	 */
	public boolean isAuthorized() {
		return d_product != null && d_product.goodOnce();
	}
	
	/**
	 * Returns true if the required license is using roaming.
	 *
	 * @return true if roaming
	 */
	public boolean isRoaming() {
		if (useRWL){
			int daysRem = 0;
			int licType =0;
			boolean roaming = false;
			 
			 boolean exist = (d_product!= null); //If license obj exist
			 roaming = exist && d_product.isRoaming();
			 
			 return (roaming && exist);
	        }
		else {
			return (d_product != null && d_product.isRoaming());
		}
	}

	/**
	 * Returns true if the required license has been requested.
	 *
	 * @return true if the license request is queued
	 */
	public boolean inQueue() {
		if (d_product != null) {
			try {
				// Status -25 means the request is queued, the same code checkServerStatus treats
				// as healthy.
				if (d_product.status() == -25) {
					return true;
				}
			} catch (RlmException e) {
				LOGGER.log(Level.SEVERE, "RLM License Exception...");
				LOGGER.log(Level.SEVERE, e.toString(), e);
			}
		}
		return false;
	}
		
	/**
	 * Requires a checked-out product; d_product must not be null.
	 */
	public int getDaysRemaining() {
		return d_product.daysToExpiration();
	}
	
	private RlmAvailableProduct getProduct() throws NoAvailableProductsException {
		Vector<RlmAvailableProduct> prods = d_rlm.getAvailableProducts(d_productName, d_lmVersion);
		// Only a null result counts as no products; otherwise the first entry is used.
		if(prods == null) {
			throw new NoAvailableProductsException();
		}
		return prods.get(0);
	}
	
	public String getDescription() {
		
		String info = Intl.intl("unknown error");
		ArrayList<String> tested = new ArrayList<String>();
		// The RWL summary comes entirely from RockWareLicense statics.
		if (useRWL) {
			String totalusage ="",expDate = "",days = "";
			String usageStr = "";
			
			// An expiration date equal to d_delphiStartDate is shown as unlimited, with the
			// maintenance date in its place.
			if (!RockWareLicense.d_expirationDate.isEqual(RockWareLicense.d_delphiStartDate)){
	            //Usage info
				totalusage = Intl.intl(RockWareLicense.LicenseTypeNames[RockWareLicense.d_licenseType]);
				days = Intl.intl(RockWareLicense.getDaysRemaining(RockWareLicense.d_expirationDate)+ "");
				expDate = Intl.intl("License Expires: "+RockWareLicense.d_expirationDate);
				}
				else{
	            //Maintainance info
				totalusage = Intl.intl(RockWareLicense.LicenseTypeNames[RockWareLicense.d_licenseType]);
				days = Intl.intl("Unlimited");
				expDate =  Intl.intl("Maintenance Expires: "+RockWareLicense.d_maintExpireDate);
			}	
	            usageStr += String.format(Intl.intl("Usage: %1$s\n"),totalusage);
	            usageStr += String.format(Intl.intl("Days Remaining: %s\n"),days);
	            usageStr += String.format(Intl.intl("%s\n"), expDate);
		
      
				String opt = "";
				for (String np:d_possibleOptions) {
					LicenseStatus status = getAvailableProduct(np);
					//Check license status and fetch all optional packages
					if (status == LicenseStatus.AVAILABLE || status == LicenseStatus.IN_USE) {
						// tested keeps a name listed twice in d_possibleOptions from appearing
						// twice.
						if(!tested.contains(np)) {
							    if (!opt.isEmpty()) {
									opt += ", ";
								}
							opt += np;
							tested.add(np);
						}
					}
				}
			    
				//All available packages
	       
				if (useRWL){	
					if (!RockWareLicense.d_optionStr.isEmpty()){
						usageStr += "\n";
						usageStr += String.format(Intl.intl("Options: %s\n"),RockWareLicense.d_optionStr);
					}
				}
				else{
					if (!opt.isEmpty()){
						usageStr += "\n";
						usageStr += String.format(Intl.intl("Options: %s\n"),opt);
					}
				}
			return usageStr;
			
		}  else if(d_rlm == null || d_product == null) {
			return d_lastError;
		} else if(isAuthorized() || inQueue()) {
			
			RlmAvailableProduct product;
			try {
				product = getProduct();
				int count = product.getCount();
		
				LOGGER.log(Level.FINER, "Host ID: " +d_product.getHostID());
				String type = d_product.getHostID().equals("") ?Intl.intl("Floating") : Intl.intl("Node-Locked");
				String usage = "";
				
				if (d_product.isRoaming()) {
					usage = Intl.intl("Roaming");
				} else if(count == 0) {
					// A count of 0 is shown as Unlimited, and so are 0 days remaining below.
					usage = Intl.intl("Unlimited");
				} else {
					usage = String.format(Intl.intl("%1$d of %2$d"), product.getCurrentInUse(), count);
				}
		
	
				String usageStr = String.format(Intl.intl("Usage: %1$s, %2$s\n"), type, usage);
	
				int days = d_product.daysToExpiration();
				String remain = (days == 0) ? Intl.intl("Unlimited") : Integer.toString(days);
				usageStr += String.format(Intl.intl("Days Remaining: %s\n"), remain);
				
				//Maintenance expiration date
				usageStr += String.format(Intl.intl("Maintenance Expires: %s\n"), d_product.getVersion());
	
				String opt = "";
			
				for (String np:d_possibleOptions) {
					LicenseStatus status = getAvailableProduct(np);
					//Check license status and fetch all optional packages
					if (status == LicenseStatus.AVAILABLE || status == LicenseStatus.IN_USE) {
						if (!opt.isEmpty()) {
							opt += ", ";
						}
						opt += np;
					}
				}
				if (!opt.isEmpty()) {
					usageStr += "\n" + String.format(Intl.intl("Options: %s\n"), opt);
				}
				info = usageStr;
				LOGGER.log(Level.FINER, "ROAM: " +d_product.isRoaming());	
			} catch (NoAvailableProductsException e) {
				info = Intl.intl("Unable to communicate with license server.");
			}
		
		}
		
		return info;
	}
	
	/**
	 * Returns the last error message if a RLM operation has failed.
	 * 
	 * If no error has occurred, returns the empty string.
	 *
	 * @return last error
	 */
	public String getLastError() {
		return d_lastError;
	}
	
	/**
	 * Checks in all licenses.
	 */
	private synchronized void checkin() {
		if (d_product != null) {
			d_product.checkin();
			d_product = null;
		}
		for (RlmLicense product : d_options.values()) {
			product.checkin();
		}
		d_options.clear();
	}
	
	/**
	 * Closes the license server, and checks all licenses in.
	 */
	public synchronized void closeLM() {
		if(d_timer != null) {
			d_timer.cancel();
		}
		checkin();
		if (d_rlm != null) {
			d_rlm.close();
			d_rlm = null;
		}
		d_acquired.clear();
	}
	
	/**
	 * Returns the availability of the given product license.
	 * 
	 * @param product - product for which to get license information
	 * @return status
	 */
	public LicenseStatus getAvailableProduct(String product) {
		// With RWL, AVAILABLE is never returned: a licensed product is reported as IN_USE, which
		// getDescription accepts the same way.
		if (useRWL) {
			if (RockWareLicense.productsLic == null){
				return LicenseStatus.NOT_FOUND;
			}
			if ((RockWareLicense.productsLic.get(product))){
				return LicenseStatus.IN_USE;
			}
			return LicenseStatus.NOT_FOUND;
		}
		if (d_rlm == null) {
			return LicenseStatus.NOT_FOUND;
		}

		Vector<RlmAvailableProduct> res = d_rlm.getAvailableProducts(product, d_lmVersion);
		if (res == null) {
			return LicenseStatus.NOT_FOUND;
		}
		int cnt = 0;
		// Only the first entry is examined. AVAILABLE means fewer are in use than the count;
		// otherwise the result is IN_USE.
		for (Iterator<RlmAvailableProduct> iterator = res.iterator(); iterator.hasNext();) {
			RlmAvailableProduct p = iterator.next();
			cnt = p.getCount();
			
			if(p.getCurrentInUse() < cnt) {
			 // If quantity is still availble return true
                       return LicenseStatus.AVAILABLE;
			}
			// If all quantity is used return false
			return LicenseStatus.IN_USE;
		}
		return LicenseStatus.NOT_FOUND;
	}

	/**
	 * Attempts to acquire an RlmLicense for the given product name. If the license is successfully
	 * acquired, will return true; otherwise, will return false. The internally used RlmLicense
	 * object is added to the list of managed RlmLicense objects. The user is responsible for
	 * checking in a license once it is no longer needed. The method {@link
	 * #releaseAcquiredLicense(RlmLicense)} can be used for this.
	 * 
	 * @param product the product to attempt acquisition of
	 * @return true if product is now available for use (acquired), otherwise, false
	 */
	public boolean acquireLicense(String product) {		
		// With RWL, the licensed flag is returned and nothing is recorded in d_acquired, so
		// releaseAcquiredLicense has nothing to match.
		if (useRWL) {
			if (RockWareLicense.productsLic != null){
				return RockWareLicense.productsLic.get(product);
			} 
			return false;
		}
		
		boolean acquired = false;
		// Product names match case-insensitively, so "A" and "a" share one license.
		if (findAcquiredLicenseByProduct(product) != null) {
			acquired = true;
			LOGGER.log(Level.FINER, String.format("acquireLicese(%s): %s%n", product, "License already acquired."));			
		} else {
			try {
				RlmLicense op = new RlmLicense(d_rlm, product, d_lmVersion, 1);
				int status = op.status();
				if (status == 0){
					acquired = true;
					LOGGER.log(Level.FINER, String.format("acquireLicese(%s): %s%n", product, "success"));
					d_acquired.put(op, product);
				} else {
					LOGGER.log(Level.WARNING, String.format("aquireLicense(product=%s) - failed with status code %s%n", product, op.status()));
					// A checkout with a nonzero status is checked back in and not tracked. An
					// RlmException also yields false.
					op.checkin();
				}
			} catch (RlmException e) {
				e.printStackTrace();
			}
		}
		return acquired;
	}
		
	public RlmLicense findAcquiredLicenseByProduct(String product) {
		for(Map.Entry<RlmLicense, String> entry : d_acquired.entrySet()) {
			String entryProduct = entry.getValue();
			if(entryProduct.equalsIgnoreCase(product)) {
				return entry.getKey();
			}
		}
		return null;
	}
	
	/**
	 * Checks in the given RlmLicense.
	 * 
	 * @param op the RlmLicense to check in.
	 * @return true if the license was one of the acquired licenses
	 */
	public boolean releaseAcquiredLicense(RlmLicense op) {
		String product = op.getProduct();
		// The license is checked in even when it is not tracked. The return value only says
		// whether it was in d_acquired.
		op.checkin();
		boolean success = d_acquired.remove(op) != null;
		LOGGER.log(Level.FINER, String.format("releaseAcquiredLicense(%s): %s%n", product, success ? "success" : "failed"));
		return success;
	}
	
	/**
	 * Returns a Collection of the acquired RlmLicense objects.  The Collection can be iterated over
	 * to check licenses in in its entirety.
	 * 
	 * @return collection of licenses
	 */
	public Collection<RlmLicense> getAcquiredLicenses() {
		// This is the live key set of d_acquired, not a copy. It changes with acquire and release,
		// and iterates in acquisition order.
		return d_acquired.keySet();
	}
	
	protected RlmLicense getProductLicense() {
		return d_product;
	}
	
	/**
	 * Returns the date code from the product license.
	 *
	 * The date code string is formatted as year.month.
	 *
	 * @return date code
	 */
	public String getLicenseVersion() {
		String date = "";
		if (useRWL) {
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy.MM");
			LocalDate date2format = null;
			LocalDate ma = RockWareLicense.d_maintExpireDate;
			// A date equal to this value counts as unset. The order is the maintenance date, then
			// the expiration date, then today.
			LocalDate compare = LocalDate.of(1899, 12, 30);
			if (ma.compareTo(compare)==0){
				date2format = RockWareLicense.d_expirationDate;
				if (date2format.compareTo(compare)==0)
					date2format = LocalDate.now(); //Valid until today
			}
			else
				date2format = RockWareLicense.d_maintExpireDate;			
			// Formatted as four-digit year, a dot, then two-digit month.
			date = date2format.format(formatter);
		}
		else {
			date = getProductLicense().getVersion();
		}
		return date;
	}

	/**
	 * Checks whether a product option is available.
	 *
	 * Currently this always throws.
	 *
	 * @param product - product to check for availability
	 *
	 * @throws Exception always
	 */
	@SuppressWarnings("static-method")
	public boolean isOptionAvailable(String product) throws Exception {
		throw new Exception();
	}
	
	
	
	/**
	 * Does nothing without an Application. The first report recorded in prefs sends "firstrun" and
	 * sets runlog; later reports send "run".
	 */
	private void logAndReport() {
		if(Application.getApp() != null) {
			TeciProps prefs = Application.getApp().getPrefs();
			if(!prefs.getBoolean("runlog", false)) {
				reportAbuse(d_productName, d_lmVersion, "firstrun");
				prefs.set("runlog", true);
			} else {
				reportAbuse(d_productName, d_lmVersion, "run");
			}
		}
	}
	/**
	 * The throwable passed in is ignored. Each call starts its own timer, repeating after a random
	 * delay under 2000 ms. The prefix check stops the title from being marked more than once.
	 */
	private Consumer<Throwable> getErrFunc() {
		return (ex) -> {
			new Timer().scheduleAtFixedRate(new TimerTask() {
				public void run() {
					if(Application.getApp() != null) {
						SwingUtilities.invokeLater(() -> {
							JFrame d = Application.getApp().getMainFrame();
							if(!d.getTitle().startsWith(Intl.intl("(illegal software, no license)"))) {
								d.setTitle(Intl.intl("(illegal software, no license) " + d.getTitle()));
							}	
						});
					}
				}
			}, (long)(2000 * Math.random()), (long)(2000*Math.random()));
		};
	}
}
