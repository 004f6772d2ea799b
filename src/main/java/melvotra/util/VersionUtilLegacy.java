package melvotra.util;

import java.awt.GridBagLayout;
import java.awt.Window;
import java.net.URL;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.JComponent;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import melvotra.Intl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.HTMLLabel;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.io.UrlDataLoader;
import melvotra.license3.LicenseManager;
import melvotra.license3.RockWareLicense;

/**
 *
 * Class responsible for reading the JSON that specifies what
 * updates are available and creating the swing Components used to display this information.</br>
 * Used inside {@link ACheckForUpdatesDlg} to create the Main Panel: {@link CheckForUpdatesPnl}.</br>
 *
 * The JSON structure is as follows:
 *    product_name: [<br>
 *    {<br>
 *      revision:#Revision number<br>
 *      address:#Location where to go to download product<br>
 *      addressUpdate: #Address to go to download new revision ( may be the the same as address)<br>
 *      date: # Date of the revision<br>
 *    }<br>
 *    ]<br>
 *
 */
public class VersionUtilLegacy {

	/**
	 * Provides the revisions that are available for an application.<br>
	 *
	 * Example Json format:<br>
	 *
	 * <applicationname>: [<br>
	 * 		{<br>
	 * 			address:		# Address of where to download revision <br>
	 * 			addressUpdate:	# Address of where to download revision to update current revision <br>
	 * 			revision: ###<br>
	 * 			date: ###<br>
	 * 		}<br>
	 *  ]<br>
	 *
	 */
	public static interface IVersionSource {
		/**
		 * Returns the revisions available for the current application,
		 * or null if they could not be obtained.
		 *
		 * @return list of {@link RevisionDesc}, or null on failure.
		 */
		List<RevisionDesc> getRevisions();

		/**
		 * Returns Product Name.
		 * Its lower case form is the key of the revisions in the JSON.
		 */
		String getProductName();
	}

	/**
	 * Abstract class for {@link IVersionSource}.
	 * Contains a default implementation of {@link IVersionSource#getProductName()}.
	 *
	 */
	private static abstract class AVersionSource implements IVersionSource {

		protected final String d_product;

		protected AVersionSource(String product){
			d_product = product;
		}

		@Override
		public String getProductName() {
			return d_product;
		}

		/**
		 * Parses a Json format string and returns the revisions listed under the lower case product name
		 * as an ArrayList of {@link RevisionDesc}, or null if the string cannot be parsed.
		 *
		 * @param revisionsDescJSON
		 */
		protected List<RevisionDesc> parseVersionFile(String revisionsDescJSON) {
			JSONArray revisions;
			try {
				Object obj = new JSONParser().parse(revisionsDescJSON);
				JSONObject revisionsObjs = (JSONObject) obj;					// root of JSON structure ( which contains product: )
				// If the product key is missing, revisions is null and iterating it throws
				// NullPointerException. Wrong JSON types throw ClassCastException. Neither is
				// caught here, so both reach the catch (Exception) of the calling source, which
				// returns null.
				revisions = (JSONArray) revisionsObjs.get(d_product.toLowerCase());	// get product which holds all the revision

				List<RevisionDesc> revDescs = new ArrayList<>();
				Iterator<?> i = revisions.iterator();
				while (i.hasNext()) {
					JSONObject o = (JSONObject) i.next();
					RevisionDesc revDesc = new RevisionDesc(
							(String)o.get("revision"),		// get revision ###
							(String)o.get("address"), 	 	// get address
							(String)o.get("addressUpdate"),	/// get addressUpdate
							(String)o.get("date")
							);
					revDescs.add(revDesc);
				}
				return revDescs;

			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Null tells buildPanel to show the failed-connection panel.
			return null;
		}

	}

	/**
	 *
	 * Description of a single revision.
	 * Internal Data structure uses name, address(download), addressUpdate (as in update license for download), Year, Ordinal and Date.
	 * Comparator sorts data by Year, Ordinal and Date
	 *
	 */
	private static class RevisionDesc {
		/** Display name: "V" followed by the revision number. */
		public final String name;
		/** address to download. */
		public final String address;
		/** address to download for updates. */
		public final String addressUpdate;
		/** Year that version is released. */
		public final int  year;
		/** Ordinal number for version. */
		public final int  ordinal;
		/** Extra date information. */
		public final int  date;
		/** Release Date. */
		public final String readableDate;

		public RevisionDesc(String revNumber, String address, String addressUpdate,  String readableDate){
			this.name = "V" + revNumber;
			this.address = address;
			this.addressUpdate = addressUpdate;
			this.readableDate = readableDate;
			// split takes a regex, so the dot must be escaped. revNumber must hold two or three
			// numeric parts. A non-numeric part throws NumberFormatException, and four or more
			// parts use only the first three.
			String[] nums = revNumber.split("\\.");
			if (nums.length == 3){
				this.year = Integer.parseInt(nums[0]);
				this.ordinal = Integer.parseInt(nums[1]);
				this.date = Integer.parseInt(nums[2]);
			} else if(nums.length == 2) {
				this.year = Integer.parseInt(nums[0]);
				this.date = Integer.parseInt(nums[1]);
				// -1 marks a missing ordinal. The comparator then skips ordinals and compares the
				// dates directly.
				this.ordinal = -1;
			} else {
				this.year = Integer.parseInt(nums[0]);
				this.ordinal = Integer.parseInt(nums[1]);
				this.date = Integer.parseInt(nums[2]);
			}
		}

		public String getReleaseDate(){
			return readableDate;
		}

		/**
		 * Returns a comparator that sorts records by year,then ordinal and then date (larger numbers first).
		 */
		public static Comparator<RevisionDesc> getComparator(){
			return ((a, b) -> {
					// The arguments are swapped, so larger numbers sort first.
					int result = Integer.compare(b.year, a.year);
					if (result != 0){
						return result;
					}

					// Check if ordinals exist.
					if (a.ordinal >= 0 && b.ordinal >= 0){
						result = Integer.compare(b.ordinal, a.ordinal);
						if (result != 0){
							return result;
						}
					}

					return Integer.compare(b.date, a.date);
				});
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof RevisionDesc)){
				return false;
			}
			// Equality uses only the display name, so "1.2.3" and "01.2.3" are different revisions
			// even though they sort equal.
			return this.name.equals(((RevisionDesc)o).name);
		}
	}

	/**
	 * Panel that shows the update status, and keeps whether the server
	 * could be reached and whether the current version is up to date.
	 */
	private static class CheckForUpdatesPnl extends guiPanel {
		private guiCheckBox d_checkOnStart = new guiCheckBox(Intl.intl("Check for newer version on startup"));
		private boolean d_isUpToDate;
		private boolean d_connectionStatus;

		public CheckForUpdatesPnl(){
			// Defaults are "not up to date" and "connected". Only buildFailedStatusPanel clears
			// the connection flag.
			setUpToDate(false);
			setConnectionStatus(true);
		}

		/**
		 * Used by Dialog to get Component.
		 */
		public JComponent getCheckBoxComponent(){
			return d_checkOnStart;
		}

		public void setCheckOnStartStatus(boolean status){
			d_checkOnStart.setSelected(status);
		}

		public void setUpToDate(boolean status){
			d_isUpToDate = status;
		}

		public void setConnectionStatus(boolean status){
			d_connectionStatus = status;
		}

		/**
		 * Returns if Current Version is Up-To-Date with licensing.
		 */
		public boolean isUpToDate(){
			return d_isUpToDate;
		}

		/**
		 * Returns if the revisions could be obtained from the server.
		 */
		public boolean isConnected(){
			return d_connectionStatus;
		}

		public boolean isCheckOnStart(){
			return d_checkOnStart.isSelected();
		}
	}

	/**
	 * 	Static method that creates Updates panel when there is no server connection.
	 */
	private static CheckForUpdatesPnl buildFailedStatusPanel(){
		CheckForUpdatesPnl pnl = new CheckForUpdatesPnl();
		pnl.setConnectionStatus(false);
		pnl.setLayout(new GridBagLayout());
		GridBagHelper helper = new GridBagHelper(pnl);
		guiLabel failureMessage = new guiLabel(Intl.intl("Unable to connect to server."));
		helper.addRow(failureMessage);
		helper.finalizeRows();
		return pnl;
	}

	/**
	 *
	 * Adapts LicenseManager to supplier.
	 *
	 * @see #buildPanel(Supplier, String, IVersionSource)
	 */
	public static CheckForUpdatesPnl buildPanel(LicenseManager manager, String versionFromBuild,  IVersionSource src){
		// The license version is read only when the panel is built, not when this adapter is
		// created.
		return buildPanel(() -> { return manager.getLicenseVersion(); }, versionFromBuild, src);
	}


	/**
	 * A generic method that will create a panel that describes what updates are available.
	 *
	 * @param licVersionSupplier supplies the version covered by the license.
	 * @param versionFromBuild version defined in product build
	 * @param src information about the version.
	 */
	public static CheckForUpdatesPnl buildPanel(Supplier<String> licVersionSupplier, String versionFromBuild,  IVersionSource src){

		List<RevisionDesc> rev = src.getRevisions();

		// Revisions could not be obtained.
		if (rev == null){
			return buildFailedStatusPanel();
		}


		// The "V" prefix matches the naming used by RevisionDesc.
		String currentVersion = "V" + versionFromBuild;
		// Appending "99" to the licensed version extends its last number, so the key sorts ahead
		// of revisions with the same year and ordinal. For example, "2018.2.0110" becomes
		// "2018.2.011099", with date 11099, so a listed "2018.2.1214" (date 1214) sorts after it
		// and counts as covered.
		RevisionDesc licenseRevision 	= new RevisionDesc(licVersionSupplier.get() + "99", null, null, null);
		RevisionDesc revision      	= new RevisionDesc(versionFromBuild, null, null, null);


		/* Sort newest first */
		Collections.sort(rev, RevisionDesc.getComparator());
		RevisionDesc[] allRevisions = new RevisionDesc[rev.size()];
		rev.toArray(allRevisions);

		int newestRevisionIdx 	 = 0;
		// binarySearch needs the array sorted by this same comparator, which the sort above does.
		// Because the order is newest first, a missing key's insertion point equals the number of
		// listed revisions that sort ahead of it.
		int newestInLicenseIdx   = Arrays.binarySearch(allRevisions, licenseRevision, RevisionDesc.getComparator());
		int currentRevisionIdx   = Arrays.binarySearch(allRevisions, revision, RevisionDesc.getComparator());

		// if not found, use the insertion point
		if (newestInLicenseIdx < 0){
			// This converts binarySearch's -(insertion point) - 1. For example, -3 becomes 2.
			newestInLicenseIdx = -1 * (newestInLicenseIdx + 1);
		}

		if (currentRevisionIdx < 0){
			currentRevisionIdx = -1 * (currentRevisionIdx + 1);
		}

		CheckForUpdatesPnl pnl = new CheckForUpdatesPnl();
		pnl.setLayout(new GridBagLayout());
		GridBagHelper helper = new GridBagHelper(pnl);

		// For this license type no revision comparison is shown, and the panel reports up to date
		// so callers do not prompt.
		if (RockWareLicense.d_licenseType == 7){
			guiLabel floatingMessage = new guiLabel("Return floating license before checking updates.");
			helper.addRow(floatingMessage);
			pnl.setUpToDate(true);

			// Up to Date with newest revision
		} else if(currentRevisionIdx == 0){
			guiLabel upToDateMesg = new guiLabel( String.format( Intl.intl("You are using the latest version of %s."), src.getProductName()));
			helper.addRow(upToDateMesg);
			guiLabel currentVersionLabel = new guiLabel(String.format(Intl.intl("Current Version: %s"), currentVersion));
			helper.addRow(currentVersionLabel);
			pnl.setUpToDate(true);

			// Newer version available but not covered by the license (or no listed version is).
		} else if (newestInLicenseIdx == allRevisions.length || currentRevisionIdx  <= newestInLicenseIdx
				&& RevisionDesc.getComparator().compare(revision, licenseRevision) > 0) {
			guiLabel latestVersion = new guiLabel(Intl.intl("You are using the latest version supported by your license."));
			guiLabel updateAvaliable = new guiLabel(Intl.intl("A newer version is available but requires maintenance renewal:"));
			// Index 0 is the newest revision. The plain download address is linked here, not
			// addressUpdate.
			String link = String.format(" <a href=%s>%s</a> - <i>%s</i>", allRevisions[newestRevisionIdx].address, allRevisions[newestRevisionIdx].name, allRevisions[newestRevisionIdx].getReleaseDate());
			HTMLLabel latestRevisionLink = new HTMLLabel(link);
			helper.addRow(latestVersion);
			helper.addRow(updateAvaliable);
			helper.addIdentRow(latestRevisionLink);

			guiLabel currentVersionLabel = new guiLabel(String.format(Intl.intl("Current Version: %s"), currentVersion));
			helper.addRow(currentVersionLabel);

			// Newest revision is covered by the license: free upgrade.
		} else if (currentRevisionIdx > 0 && currentRevisionIdx > newestInLicenseIdx && newestInLicenseIdx == newestRevisionIdx) {
			guiLabel mesg = new guiLabel(Intl.intl("You are not using the latest version supported by your license."));
			guiLabel freeUpgrade = new guiLabel(Intl.intl("A free upgrade is available:"));
			String link = String.format("<a href=%s>%s</a> - <i>%s</i>", allRevisions[newestInLicenseIdx].addressUpdate, allRevisions[newestInLicenseIdx].name, allRevisions[newestInLicenseIdx].getReleaseDate());
			HTMLLabel freeUpgradeLink = new HTMLLabel(link);
			helper.addRow(mesg);
			helper.addRow(freeUpgrade);
			helper.addIdentRow(freeUpgradeLink);

			guiLabel currentVersionLabel = new guiLabel(String.format(Intl.intl("Current Version: %s"), currentVersion));
			helper.addRow(currentVersionLabel);

			// Newer licensed version available, plus a newer one that may not be licensed.
		} else {
			guiLabel latestVersion = new guiLabel( Intl.intl("You are not using the latest version supported by your license."));
			String link = String.format("<a href=%s>Click here</a> for version %s - <i>%s</i>",
					allRevisions[newestInLicenseIdx].addressUpdate,
					allRevisions[newestInLicenseIdx].name,
					allRevisions[newestInLicenseIdx].getReleaseDate());
			HTMLLabel updateLink = new HTMLLabel(link);

			guiLabel laterVersion = new guiLabel(Intl.intl("A newer version is also available but may not be supported by your license:"));
			String moreLink =  String.format("<a href=%s>%s</a> - <i>%s</i>", allRevisions[newestRevisionIdx].address, allRevisions[newestRevisionIdx].name, allRevisions[newestRevisionIdx].getReleaseDate());

			HTMLLabel moreUpdateLink = new HTMLLabel(moreLink);
			helper.addRow(latestVersion);
			helper.addIdentRow(updateLink);
			helper.addRowSpace(0);
			helper.addRow(laterVersion);
			helper.addIdentRow(moreUpdateLink);

			guiLabel currentVersionLabel = new guiLabel(String.format(Intl.intl("Current Version: %s"), currentVersion));
			helper.addRow(currentVersionLabel);
		}
		helper.finalizeRows();
		return pnl;
	}

	/**
	 * Reads the version description from a local file.
	 *
	 */
	public static class LocalVersionSource extends AVersionSource {

		private final String d_fileName;

		public LocalVersionSource(String fileName, String productName){
			super(productName);
			d_fileName = fileName;
		}

		@Override
		public List<RevisionDesc> getRevisions() {
			try {
				byte[] bytes = Files.readAllBytes(Paths.get(d_fileName));
				// new String(bytes) decodes with the platform default charset.
				return parseVersionFile(new String(bytes));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}


	/**
	 * Reads the version description from a URL.
	 *
	 */
	public static class URLVersionSource extends AVersionSource {

		private final String d_url;

		public URLVersionSource(String url, String productName){
			super(productName);
			d_url = url;
		}

		@Override
		public List<RevisionDesc> getRevisions() {
			try {
				UrlDataLoader dataLoader = new UrlDataLoader(new URL(d_url)
														, HttpsURLConnection.getDefaultHostnameVerifier()
														, defaultTrustManager());
				String revisionsDesc = dataLoader.connectAndRead();
				return parseVersionFile(revisionsDesc);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		private static X509TrustManager defaultTrustManager() throws GeneralSecurityException {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the JVM's default trust store.
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
			// Reached only if the default factory offers no X509TrustManager. The caller's catch
			// turns this into a null result.
			throw new GeneralSecurityException("No X509TrustManager available");
		}
	}

	/**
	 * Abstract Dialog used to display information about client's revision.
	 *
	 * Create new Panel using Factory method: {@link VersionUtilLegacy#buildPanel(Supplier, String, IVersionSource)}<br>
	 * You can check if you are Connected and Up to Date by calling {@link ACheckForUpdatesDlg#isConnected()} and {@link ACheckForUpdatesDlg#isUpToDate()}<br>
	 * if those conditions are not met, the client may want to check {@link ACheckForUpdatesDlg#isCheckOnStart()} before prompting user.
	 *
	 */
	public abstract static class ACheckForUpdatesDlg extends guiDialog{
		protected CheckForUpdatesPnl d_updates;
		/**
		 * This box is separate from the panel's d_checkOnStart, and isCheckOnStart reads this one.
		 */
		protected guiCheckBox d_checkOnStartCB = new guiCheckBox(Intl.intl("Check for newer version on startup"));

		protected guiPanel getMainPnl() {
			return d_updates;
		}

		public ACheckForUpdatesDlg(Window owner, String title, boolean enableOnStart) {
			super(owner, title, OK);
			// init runs inside this constructor, before any field initializers of a subclass.
			// d_checkOnStartCB is already set here because this class's initializers run before
			// the constructor body.
			init(enableOnStart);
		}

		/**
		 * @see melvotra.util.VersionUtilLegacy.CheckForUpdatesPnl#isUpToDate()
		 */
		public boolean isUpToDate(){
			return d_updates.isUpToDate();
		}

		/**
		 * @see melvotra.util.VersionUtilLegacy.CheckForUpdatesPnl#isConnected()
		 */
		public boolean isConnected(){
			return d_updates.isConnected();
		}

		/**
		 * Returns if Check for Updates on Start is enabled.<br>
		 */
		public boolean isCheckOnStart(){
			return d_checkOnStartCB.isSelected();
		}

		/**
		 * Setup the Dialog layout.
		 * @param enableOnStart
		 */
		protected abstract void init(boolean enableOnStart) ;
	}


	/**
	 * Mock CheckForUpdatesDlg.<br>
	 * *DO NOT* use this in production.<br>
	 * Used for quick testing capability.<br>
	 */
	private static class MockCheckForUpdatesDlg extends ACheckForUpdatesDlg{

		public MockCheckForUpdatesDlg() {
			super(null, "Check for Updates" , false);
		}

		@Override
		protected void init(boolean enableOnStart) {
			d_updates = buildPanel( () -> {return "2018.2.0110";}
							, "2018.1.1214"
							, new LocalVersionSource("D:\\version.json", "MockProduct"));
			getDialogPane().add(d_updates);
			pack();
		}
	}

	public static void main(String[] args) {
			MockCheckForUpdatesDlg dlg = new MockCheckForUpdatesDlg();
			if (dlg.doModal() == guiDialog.OK){
				System.out.println("OK clicked");
			}
	}
}
