/*
 * Indexes the voluntariness value of SDEP ZH cases by site and case number, then copies it onto
 * matching cases. Every file read adds to the same map, so all files must be read before
 * augmentFall. A later line for the same burnr and fallid replaces an earlier one.
 */
package splg.data.falldaten;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import splg.data.fileformat.FileFormat;
import splg.logoutput.log.Log;

/**
 * Collects the ZK lines of SDEP ZH files (ZK|burnr|fallid|freiwilligkeit).
 */
public class ZHDatenReader {
	/**
	 * Keyed by burnr_fallid.
	 */
	private Map<String, String> freiwilligkeit = new HashMap<>();

	/**
	 * A ZK line that fails is logged with its 1-based line number and skipped.
	 */
	public void readDaten(File file, FileFormat format) throws IOException {
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO-8859-1"))) {
			String line;
			int lineNr = 0;
			while ((line = br.readLine()) != null) {
				++lineNr;
				if (line.startsWith("ZK|")) {
					try {
						// The "ZK" tag stays in the split, so burnr is at index 1.
						String[] fields = line.split("\\|", -1);
						freiwilligkeit.put(fields[1] + "_" + fields[2], fields[3]);
					} catch (Exception e) {
						Log.log("Failed to parse line " + lineNr, e);
					}
				}
			}
		}
	}

	/**
	 * Sets freiwilligkeit on a case that has a ZK line.
	 */
	public void augmentFall(Falldaten fall) {
		String s = freiwilligkeit.get(fall.burnr + "_" + fall.fallid);
		// A case without a ZK line keeps the freiwilligkeit it already has.
		if (s != null) {
			fall.freiwilligkeit = s;
		}
	}
}
