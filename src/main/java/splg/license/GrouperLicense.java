/*
 * Holds the properties of a licence file, each "" when absent, and builds the text that
 * GrouperLicenseChecker verifies against the signature.
 */
package splg.license;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The content of a grouper.license file: licensee, version, type, modules (comma list) and
 * signature (Base64 SHA256withRSA over "licensee;version;type;modules").
 */
public class GrouperLicense {
	private final String licensee;
	private final String version;
	private final String type;
	private final String modules;
	private final String signature;

	GrouperLicense(Properties p) {
		licensee = p.getProperty("licensee", "");
		version = p.getProperty("version", "");
		type = p.getProperty("type", "");
		modules = p.getProperty("modules", "");
		signature = p.getProperty("signature", "");
	}

	public String getLicensee() {
		return licensee;
	}

	public String getVersion() {
		return version;
	}

	public String getType() {
		return type;
	}

	/**
	 * The listed modules that are known, in the order of GrouperLicenseModule.
	 */
	public List<GrouperLicenseModule> getModules() {
		// Spaces are dropped before splitting, so "Akutsomatik, Psychiatrie" yields both modules;
		// unknown or differently cased names are ignored.
		List<String> names = Arrays.asList(modules.replace(" ", "").split(","));
		List<GrouperLicenseModule> list = new ArrayList<>();
		// The result follows the enum's order rather than the file's and holds each module once,
		// even if the file lists it twice.
		for (GrouperLicenseModule m : GrouperLicenseModule.values())
			if (names.contains(m.name()))
				list.add(m);
		return list;
	}

	String getSignedText() {
		// The raw modules text is used, spaces included, so the signed text is exactly what the
		// file holds.
		return licensee + ";" + version + ";" + type + ";" + modules;
	}

	String getSignature() {
		return signature;
	}
}
