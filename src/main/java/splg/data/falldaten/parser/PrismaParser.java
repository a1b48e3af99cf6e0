/*
 * Parses a PRISMA line by first handing its diagnosis and procedure lists to SplgTextParser, then
 * setting the fixed fields from the tab-separated columns.
 */
package splg.data.falldaten.parser;

import splg.data.falldaten.Falldaten;

/**
 * One tab-separated PRISMA line: burnr, plz, standort, skz, fallid, wohnkanton, falltyp, agey,
 * aged, ed, austritt, diagnoses, procedures. The last two are the lists of the SPLG text format's
 * ICD and CHOP lines, without the word.
 */
public class PrismaParser {

	/**
	 * erhebungsjahr is Integer.MAX_VALUE when unknown and then not set.
	 */
	public static Falldaten parse(String line, int erhebungsjahr) {
		// The -1 limit keeps empty trailing columns; a line with fewer than 13 columns throws
		// ArrayIndexOutOfBoundsException.
		String[] fields = line.split("\t", -1);
		// The case with its diagnoses and procedures comes from SplgTextParser; the fields set
		// below overwrite any value it gave them.
		Falldaten falldaten = SplgTextParser.parse("SPLG-INPUT\nICD " + fields[11] + "\nCHOP " + fields[12]);
		falldaten.burnr = fields[0].trim();
		falldaten.plz = fields[1].trim();
		falldaten.standort = fields[2].trim();
		falldaten.skz = fields[3].trim();
		falldaten.fallid = fields[4].trim();
		falldaten.wohnkanton = fields[5].trim();
		// statistikfall:behandlungsart:tarifsystem, missing parts stay empty.
		String[] falltyp = fields[6].trim().split(":", -1);
		falldaten.statistikfall = falltyp[0];
		falldaten.behandlungsart = falltyp.length > 1 ? falltyp[1] : "";
		falldaten.tarifsystem = falltyp.length > 2 ? falltyp[2] : "";
		falldaten.agey = fields[7].trim();
		falldaten.aged = fields[8].trim();
		falldaten.ed = fields[9].trim();
		falldaten.austritt = fields[10].trim();
		if (erhebungsjahr != Integer.MAX_VALUE) {
			falldaten.erhebungsjahr = Integer.toString(erhebungsjahr);
		}
		return falldaten;
	}
}
