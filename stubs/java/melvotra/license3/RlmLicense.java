// Stand-in for the RLM client library's license checkout (Reprise License Manager). No license
// server can be had here, so every checkout is refused: the constructor always throws. The other
// members are only reached on a checked-out license and exist for the compiler.
package melvotra.license3;

public class RlmLicense {
	/** RLM's error code for a product that the license does not authorize */
	private static final int NO_AUTHORIZATION = -1;

	public RlmLicense(RlmHandle handle, String product, String version, int count) throws RlmException {
		handle.log("Checkout of " + product + " " + version + " refused");
		throw new RlmException(NO_AUTHORIZATION, "No authorization for product (" + NO_AUTHORIZATION + ")");
	}

	public void checkin() {
	}

	public String getHostID() {
		return "";
	}

	public boolean authCheck(String license) throws RlmException {
		return false;
	}

	public int getAttrHealth() throws RlmException {
		return NO_AUTHORIZATION;
	}

	public String getLFPath() {
		return "";
	}

	public boolean goodOnce() {
		return false;
	}

	public boolean isRoaming() {
		return false;
	}

	public int status() throws RlmException {
		return NO_AUTHORIZATION;
	}

	public int daysToExpiration() {
		return 0;
	}

	public String getVersion() {
		return "";
	}

	public String getProduct() {
		return "";
	}
}
