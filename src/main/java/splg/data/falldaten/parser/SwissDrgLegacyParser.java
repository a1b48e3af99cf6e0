/*
 * Parses a legacy line using the shared SwissDrgParser helpers: field index i is a diagnosis below
 * 110 and a procedure from 110 on.
 */
package splg.data.falldaten.parser;

import splg.data.falldaten.Falldaten;
import splg.data.falldaten.Normalize;

/**
 * One line of the legacy SwissDRG batchgrouper format: ten fixed ';' fields, then 100 diagnosis
 * fields (11-110) and the procedure fields (from 111, each chop:side:date). Empty fields are
 * skipped.
 */
public class SwissDrgLegacyParser {

	public static Falldaten parse(String line) {
		String[] fields = line.split(";", -1);
		Falldaten falldaten = SwissDrgParser.start(fields);
		falldaten.ea = fields[5].trim();
		falldaten.ana = fields[6].trim();
		falldaten.ad = fields[7].trim();
		// dmb goes through Normalize, so "040" becomes "40".
		falldaten.dmb = Normalize.number(fields[9].trim());
		// A line with fewer than 110 fields simply has no procedures.
		for (int i = 10; i < fields.length; i++) {
			if (i < 110) {
				SwissDrgParser.addDiagnose(falldaten, fields[i]);
			} else {
				SwissDrgParser.addBehandlung(falldaten, fields[i]);
			}
		}
		return falldaten;
	}
}
