package melvotra.util;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Operating system services. Where the system has no HTTP proxy setting
 * (here: the http_proxy environment variable), the JVM's own proxy properties stay as given.
 */
public class Win32Native {
	private static final Logger LOGGER = Logger.getLogger(Win32Native.class.getName());

	/** Ends every running process whose executable has the given name */
	public static void endProcess(String exeName) {
		ProcessHandle.allProcesses()
				.filter(p -> p.info().command().map(c -> c.endsWith("/" + exeName) || c.endsWith("\\" + exeName) || c.equals(exeName)).orElse(false))
				.forEach(ProcessHandle::destroy);
	}

	/** The system's HTTP proxy, or null when it has none */
	public static InetSocketAddress getProxyConfig() {
		final String setting = System.getenv("http_proxy");
		if (setting == null || setting.isEmpty())
			return null;
		try {
			final URI uri = URI.create(setting.contains("://") ? setting : "http://" + setting);
			return InetSocketAddress.createUnresolved(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 80);
		} catch (IllegalArgumentException e) {
			LOGGER.log(Level.WARNING, "Unreadable proxy setting: " + setting);
			return null;
		}
	}

	/** Puts the proxy into the JVM's http.proxyHost and http.proxyPort */
	public static void setJVMDefaultProxyProps(InetSocketAddress config) {
		if (config == null)
			return;
		System.setProperty("http.proxyHost", config.getHostString());
		System.setProperty("http.proxyPort", Integer.toString(config.getPort()));
	}
}
