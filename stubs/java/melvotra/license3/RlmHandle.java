// Stand-in for the RLM client library's handle (Reprise License Manager). There is no license
// server here, so it finds no products and every checkout on it is refused (see RlmLicense);
// host IDs are this machine's own.
package melvotra.license3;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RlmHandle {
	/** RLM's host id type of Ethernet addresses */
	private static final int HOSTID_ETHER = 3;
	private static final Logger LOGGER = Logger.getLogger(RlmHandle.class.getName());

	private boolean d_logging = true;

	/**
	 * @param license    license server or file location
	 * @param appPath    the program's folder
	 * @param licenseStr license text, such as "&lt;LICENSE ...&gt;"
	 */
	public RlmHandle(String license, String appPath, String licenseStr) throws RlmException {
	}

	public void enableLogging(int on) {
		d_logging = on != 0;
	}

	void log(String message) {
		if (d_logging)
			LOGGER.log(Level.INFO, message);
	}

	/** Ethernet addresses for type 3, the host name for the other types */
	public String[] getAllHostIDs(int type) {
		final List<String> ids = new ArrayList<String>();
		try {
			if (type == HOSTID_ETHER) {
				for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
					final byte[] mac = nic.getHardwareAddress();
					if (mac == null || mac.length != 6 || nic.isLoopback())
						continue;
					final StringBuilder hex = new StringBuilder();
					for (byte b : mac)
						hex.append(String.format("%02x", b));
					if (!ids.contains(hex.toString()))
						ids.add(hex.toString());
				}
			} else {
				ids.add(InetAddress.getLocalHost().getHostName());
			}
		} catch (SocketException | UnknownHostException e) {
			LOGGER.log(Level.WARNING, e.toString());
		}
		return ids.toArray(new String[ids.size()]);
	}

	/** No products are served here: null, as RLM answers when it finds none */
	public Vector<RlmAvailableProduct> getAvailableProducts(String product, String version) {
		return null;
	}

	public void close() {
		log("RLM handle closed");
	}
}
