/*
 * Builds an in-memory index of operators from one or more files and attaches them to cases as
 * those are read. Every readOperateure call adds to the same map, so all operator files must be
 * read before the first augmentFall. The key burnr_fallid_chop, with the dots taken out of the
 * chop, ties a row to a procedure by site, case and CHOP code.
 */
package splg.data.falldaten;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import splg.data.fileformat.FileFormat;
import splg.logoutput.Output;
import splg.logoutput.log.Log;

/**
 * Collects the operators of OPERATEURE files (header line, then burnr;fallid;chop;gln;funktion;
 * zulassung) and of the ZO lines of SDEP ZH files (ZO|burnr|fallid|chop|gln|funktion|zulassung)
 * and adds them to the procedures of the matching cases.
 */
public class OperateureReader {
	private Output out;
	/**
	 * Keyed by burnr_fallid_chop, the chop without dots.
	 */
	private Map<String, List<FalldatenOperateur>> operateure = new HashMap<>();
	/**
	 * Used only for the distinct count, so a GLN that appears in several rows counts once.
	 */
	private Set<String> glns = new HashSet<>();
	/**
	 * Counts every row that was kept, repeated rows included.
	 */
	private int size;

	public OperateureReader(Output out) {
		this.out = out;
	}

	/**
	 * A row that fails is reported with its 1-based line number and skipped, and reading goes on.
	 */
	public void readOperateure(File file, FileFormat format) throws IOException {
		boolean zh = format == FileFormat.SDEP_ZH;
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO-8859-1"))) {
			String line;
			int lineNr = 0;
			while ((line = br.readLine()) != null) {
				++lineNr;
				// The OPERATEURE header line and the other lines of an SDEP ZH file are skipped.
				if (zh ? !line.startsWith("ZO|") : lineNr == 1) {
					continue;
				}
				try {
					// ZH lines drop their "ZO|" prefix so both formats put burnr at index 0; the
					// -1 limit keeps trailing empty fields, so a row ending in ';' still has a
					// zulassung.
					String[] fields = zh ? line.substring(3).split("\\|", -1) : line.split(";", -1);
					FalldatenOperateur operateur = new FalldatenOperateur();
					operateur.gln = fields[3];
					operateur.funktion = fields[4];
					operateur.zulassung = fields[5];
					// A row with burnr 12, fallid 345 and chop 12.34 gets the key 12_345_1234.
					operateure.computeIfAbsent(fields[0] + "_" + fields[1] + "_" + fields[2].replace(".", ""), k -> new ArrayList<>()).add(operateur);
					glns.add(operateur.gln);
					size++;
				} catch (Exception e) {
					out.append("Failed to parse line " + lineNr);
					Log.log("Failed to parse line " + lineNr, e);
				}
			}
		}
	}

	/**
	 * The number of operator entries read so far, over all files.
	 */
	public int size() {
		return size;
	}

	/**
	 * The number of distinct GLNs read so far.
	 */
	public int glns() {
		return glns.size();
	}

	/**
	 * Adds the operators of the case to each of its procedures with that chop, compared without
	 * dots.
	 */
	public void augmentFall(Falldaten fall) {
		for (FalldatenBehandlung behandlung : fall.behandlungen) {
			// A procedure coded 12.34 matches rows whose chop is 12.34 or 1234.
			List<FalldatenOperateur> list = operateure.get(fall.burnr + "_" + fall.fallid + "_" + behandlung.code.replace(".", ""));
			if (list != null) {
				// The list is created only on the first match, so procedures without operators
				// keep null.
				if (behandlung.operateure == null) {
					behandlung.operateure = new ArrayList<>();
				}
				// Adds to any operators the procedure already has, for example from XML input,
				// instead of replacing them.
				behandlung.operateure.addAll(list);
			}
		}
	}
}
