/*
 * Turns one multi-line MS record into a Falldaten by taking fixed positions from '|'-separated
 * lines. Diagnoses and procedures go through the SwissDrgParser helpers, so empty ones are skipped
 * and ranks follow their kept position.
 */
package splg.data.falldaten.parser;

import splg.data.falldaten.Falldaten;

/**
 * One record of the BFS medical statistics (MS) file. Its MB line is read, and the case number
 * from its MD line; the other lines of the record are ignored.
 */
public class BfsMsParser {

	public static Falldaten parse(String record) {
		Falldaten falldaten = new Falldaten();
		// Accepts both LF and CRLF line ends.
		for (String line : record.split("\r?\n")) {
			if (line.startsWith("MB")) {
				// The -1 limit keeps trailing empty fields, so the fixed indexes stay in place.
				parseMB(falldaten, line.split("\\|", -1));
			} else if (line.startsWith("MD")) {
				// MD field 663 is the case number, BFS variable 4.6.V01.
				falldaten.fallid = line.split("\\|", -1)[662];
			}
		}
		return falldaten;
	}

	/**
	 * fields[n - 1] is MB field n. Dates keep their first 8 characters (yyyyMMdd).
	 */
	private static void parseMB(Falldaten falldaten, String[] fields) {
		falldaten.burnr = fields[1];
		falldaten.standortkanton = fields[3];
		falldaten.statistikfall = fields[5];
		falldaten.agey = fields[12];
		falldaten.ed = date(fields[15]);
		falldaten.ave = fields[16];
		falldaten.ea = fields[17];
		falldaten.ei = fields[18];
		falldaten.behandlungsart = fields[19];
		falldaten.hktr = fields[24];
		falldaten.austritt = date(fields[25]);
		falldaten.ana = fields[27];
		// 30 main diagnosis, 31 its zusatz, 32-39 further diagnoses, 40-50 procedures.
		SwissDrgParser.addDiagnose(falldaten, fields[29]);
		if (!falldaten.diagnosen.isEmpty()) {
			// The zusatz is set only when a main diagnosis was kept; with an empty field 30 there
			// is nothing to attach it to.
			falldaten.diagnosen.get(0).zusatz = fields[30];
		}
		for (int i = 31; i < 39; i++) {
			SwissDrgParser.addDiagnose(falldaten, fields[i]);
		}
		for (int i = 39; i < 50; i++) {
			SwissDrgParser.addBehandlung(falldaten, fields[i]);
		}
	}

	private static String date(String s) {
		// 2024010112 gives 20240101, while shorter text passes unchanged.
		return s.length() > 8 ? s.substring(0, 8) : s;
	}
}
