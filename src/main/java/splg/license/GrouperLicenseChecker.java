/*
 * Finds the licence by walking up from the definition folder and rejects it unless its version,
 * its module and its RSA signature pass, tested in that order. findLicense only reads the file, so
 * check has to be called separately. check reports the first failure as an IllegalStateException.
 */
package splg.license;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;

import splg.data.fallzuteilung.Bereich;
import splg.definition.splgdefinition.SplgDefinition;

/**
 * Finds and checks the grouper.license file.
 * <p>
 * PUBLIC_KEY is a stand-in for the maker's public key, which cannot be had: it was generated once
 * and its private half was never kept, so no signature made by anyone verifies with it and no
 * licence can pass this check.
 */
public class GrouperLicenseChecker {
	private static final String LICENSE_FILE = "grouper.license";

	private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA2oPO8LW6kaXQ98m1T1j7pGuU9dfj/3/WzCdWP7e26+0pc7x0cNmOJynMRIIbvnk4g4wd1Y93ixmU6ifr9uC+l61ipg2Nln558TrfDL2CUESBWTzuBGhF39Wg9t7u9BwMWqTkn+dj62grJyZZSAKWH6DnLpgZ9a5yAcW5aS4tgfcUUpuPDlPudtoqDT9k1CZUZ/h5MGTdQyKjk+uLownZZxOWuF86NXnynnNpMTVv0VGu0KeIlMLiTGyoPZYRUhnLqkYmqG8vAnnYpRPiZT122tjWrQpV4MvfwSMHOBpyLIf/8E2I7DUZjUv5Sz2kSHnALDkljY2plL7yfEmjaXd2XwIDAQAB";

	/**
	 * Looks for grouper.license in definitionDir, then in each of its parent folders.
	 */
	public static GrouperLicense findLicense(File definitionDir) throws IOException {
		// getAbsoluteFile lets a relative path climb to the filesystem root; lib/Akut/2024.1 is
		// searched first, then lib/Akut, then lib, and upward.
		for (File dir = definitionDir.getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
			File file = new File(dir, LICENSE_FILE);
			// isFile skips a folder named grouper.license; the nearest file wins.
			if (file.isFile()) {
				Properties p = new Properties();
				try (Reader in = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
					// The reader fixes UTF-8, so a licensee name with accents loads intact.
					p.load(in);
				}
				return new GrouperLicense(p);
			}
		}
		// Reaching the root without a file is an error rather than a null return.
		throw new IllegalStateException("no " + LICENSE_FILE + " in " + definitionDir + " or its parent folders");
	}

	/**
	 * Throws IllegalStateException, saying why, unless the licence is for the program's major
	 * version, holds the module of the Bereich and carries a valid signature.
	 */
	public static void check(GrouperLicense license, int major, Bereich bereich, SplgDefinition def) {
		// The version must equal the major number alone: with major 1, "1" passes and "1.0" fails.
		if (!license.getVersion().equals(String.valueOf(major)))
			throw new IllegalStateException("licence version " + license.getVersion() + " does not match program version " + major);
		// Bereich and the module share constant names, so valueOf maps each Bereich to its module;
		// a Bereich without a matching module name would make valueOf throw
		// IllegalArgumentException here.
		if (!license.getModules().contains(GrouperLicenseModule.valueOf(bereich.name())))
			throw new IllegalStateException("licence lacks the module " + bereich);
		boolean valid;
		try {
			Signature signature = Signature.getInstance("SHA256withRSA");
			// X509EncodedKeySpec takes the decoded bytes of the embedded Base64 key in X.509 form.
			signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY))));
			// The bytes are those of getSignedText, so changing any field or the order of the
			// fields changes what is verified.
			signature.update(license.getSignedText().getBytes(StandardCharsets.UTF_8));
			valid = signature.verify(Base64.getDecoder().decode(license.getSignature()));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			// Bad Base64 throws IllegalArgumentException and a bad key or algorithm throws
			// GeneralSecurityException; both count as an invalid signature instead of escaping.
			valid = false;
		}
		if (!valid)
			throw new IllegalStateException("licence signature is not valid");
	}
}
