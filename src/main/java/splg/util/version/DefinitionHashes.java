/*
 * Fingerprints a definition folder with the SHA-256 of each plain file, keyed and sorted by file
 * name.
 */
package splg.util.version;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;

public class DefinitionHashes {
	/**
	 * Each plain file of dir by name, with its SHA-256 in hex.
	 */
	public static Map<String, String> get(File dir) throws IOException {
		Map<String, String> hashes = new TreeMap<>();
		// Subfolders are skipped; listFiles returns null when dir is not a folder or cannot be
		// read, which gives an empty map.
		File[] files = dir.listFiles(File::isFile);
		if (files == null)
			return hashes;
		try {
			for (File f : files)
				hashes.put(f.getName(), HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f.toPath()))));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform has to offer SHA-256, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
		return hashes;
	}
}
