/*
 * Parses a SwissDRG 2017 line and provides the helpers that the legacy and BFS MS parsers share.
 * start sets the fixed first fields. addDiagnose and addBehandlung append in order and take rang
 * from the list size, so the ranks of a case run 0, 1, 2 without gaps.
 */
package splg.data.falldaten.parser;

import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.Normalize;

/**
 * One line of the SwissDRG batchgrouper format 2017: 14 fields split by ';', lists by '|'. Sex
 * (field 5) and medications (field 14) are not kept.
 */
public class SwissDrgParser {

	public static Falldaten parse(String line) {
		String[] fields = line.split(";", -1);
		Falldaten falldaten = start(fields);
		// Unlike the legacy format, this one carries entry and exit dates.
		falldaten.ed = fields[5].trim();
		falldaten.ea = fields[6].trim();
		falldaten.austritt = fields[7].trim();
		falldaten.ana = fields[8].trim();
		falldaten.ad = fields[9].trim();
		falldaten.dmb = Normalize.number(fields[10].trim());
		// split drops trailing empty strings, and an empty field gives one empty code, which
		// addDiagnose skips.
		for (String code : fields[11].split("\\|")) {
			addDiagnose(falldaten, code);
		}
		for (String item : fields[12].split("\\|")) {
			addBehandlung(falldaten, item);
		}
		return falldaten;
	}

	/**
	 * Fields 1 to 4, the same in both SwissDRG formats, which hold only completed inpatient stays.
	 */
	static Falldaten start(String[] fields) {
		Falldaten falldaten = new Falldaten();
		// Fixed to A and 3, so Summary counts every SwissDRG case among its patients.
		falldaten.statistikfall = "A";
		falldaten.behandlungsart = "3";
		falldaten.fallid = fields[0].trim();
		falldaten.agey = fields[1].trim();
		falldaten.aged = fields[2].trim();
		falldaten.gew = fields[3].trim();
		return falldaten;
	}

	/**
	 * Empty codes are skipped; rang is the position among the kept diagnoses, so the first one is
	 * the main diagnosis.
	 */
	static void addDiagnose(Falldaten falldaten, String code) {
		if (code.trim().isEmpty()) {
			return;
		}
		FalldatenDiagnose diagnose = new FalldatenDiagnose();
		// Taken before the add, so the first kept diagnosis gets rang 0.
		diagnose.rang = falldaten.diagnosen.size();
		diagnose.code = code.trim();
		falldaten.diagnosen.add(diagnose);
	}

	/**
	 * An item is chop:side:date, side and date optional. Empty items are skipped.
	 */
	static void addBehandlung(Falldaten falldaten, String item) {
		// "12.34:L:20240101" gives code 12.34, side L and beginn 20240101, while "12.34" alone
		// leaves side and beginn empty.
		String[] parts = item.trim().split(":");
		// Splitting "" gives [""] and "::" gives [], and ":L" has an empty code, so all three are
		// skipped.
		if (parts.length == 0 || parts[0].isEmpty()) {
			return;
		}
		FalldatenBehandlung behandlung = new FalldatenBehandlung();
		behandlung.rang = falldaten.behandlungen.size();
		behandlung.code = parts[0];
		behandlung.seitigkeit = parts.length >= 2 ? parts[1] : "";
		behandlung.beginn = parts.length >= 3 ? parts[2] : "";
		falldaten.behandlungen.add(behandlung);
	}
}
