/*
 * Holds the program version; getMajor parses the digits before the first dot, 1 for 1.0.0.
 */
package splg.util.version;

public class Version {
	private static final String VERSION = "1.0.0";

	public static String get() {
		return VERSION;
	}

	public static int getMajor() {
		// VERSION must contain a dot, or substring gets -1 and throws.
		return Integer.parseInt(VERSION.substring(0, VERSION.indexOf('.')));
	}
}
