package melvotra.util;

public class theUtil {
	/** True when the system property is set (as by -Dname) and not "false" */
	public static boolean testSystemProp(String name) {
		final String value = System.getProperty(name);
		return value != null && !"false".equalsIgnoreCase(value);
	}

	/** True when any of the flag bits is set in opts */
	public static boolean testAny(int opts, int flags) {
		return (opts & flags) != 0;
	}
}
