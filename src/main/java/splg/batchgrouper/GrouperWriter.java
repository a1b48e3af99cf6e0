/*
 * Writes the result files of a run. The per-case GAF lines are appended as each case arrives,
 * while the counts per group and site and per group and GLN are built in memory and written as
 * tables by write(Summary). Callers set the row starts and the Listenspital sites, call writeFall
 * for every case, then write, then close. close only closes the two per-case files, because each
 * table file is closed as soon as it is written. All files are ISO-8859-1 with ';' separators.
 */
package splg.batchgrouper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import splg.data.falldaten.Falldaten;
import splg.definition.splgcatalog.SplgCatalog;
import splg.definition.splgdefinition.SplgDefinition;
import splg.grouper.GrouperOutput;
import splg.logoutput.FileOutput;
import splg.logoutput.Output;
import splg.util.Texts;

/**
 * Writes the result files of a run into outdir: 1_GAF.txt and 2_GAF_verbose.txt case by case,
 * 3_SPLG.txt, 4_MFZ_Spital.txt and 5_MFZ_Operateure.txt at the end. A case counts for its splg
 * and for each of its quer groups.
 */
public class GrouperWriter implements AutoCloseable {
	private final Config config;
	private final SplgCatalog catalog;
	private final Output out;
	private Texts t;
	private FileOutput gaf;
	private FileOutput gafVerbose;
	private List<String> listenSpitalstandorte = new ArrayList<>();
	/**
	 * Empty until setLGs is called, so without that call a table has only its header line.
	 */
	private List<String> lgs = new ArrayList<>();
	private List<String> mfzs = new ArrayList<>();
	private List<String> mfzos = new ArrayList<>();
	/**
	 * Cases per group and burnr, and per group and GLN.
	 */
	private final Map<String, Map<String, Integer>> standortCounts = new HashMap<>();
	private final Map<String, Map<String, Integer>> glnCounts = new HashMap<>();
	/**
	 * Sorted, so the columns of file 5 come in GLN order.
	 */
	private final Set<String> glns = new TreeSet<>();

	public GrouperWriter(Config config, SplgCatalog catalog, SplgDefinition def, Output out) throws IOException {
		this.config = config;
		this.catalog = catalog;
		this.out = out;
		t = config.t;
		if (config.includeGAF) {
			gaf = new FileOutput(new File(config.getDirOut(), "1_GAF.txt"), "ISO-8859-1");
			// The header is written as soon as the file opens, so a run without cases still has
			// it.
			gaf.append("burnr;fallid;splg;quer");
		}
		if (config.includeVerboseGAF) {
			gafVerbose = new FileOutput(new File(config.getDirOut(), "2_GAF_verbose.txt"), "ISO-8859-1");
			gafVerbose.append("burnr;fallid;splg;name;grund;quer");
		}
	}

	/**
	 * Only the message after each written table uses these texts; the GAF headers are fixed.
	 */
	public void setTexts(Texts t) {
		this.t = t;
	}

	/**
	 * The burnr of the sites on the canton's hospital list; they come first in files 3 and 4.
	 */
	public void setListenSpitalstandorte(List<String> standorte) {
		listenSpitalstandorte = standorte;
	}

	/**
	 * The row starts of files 3, 4 and 5: "X;", or "X;3" with an MFZ.
	 */
	public void setLGs(List<String> lgs, List<String> mfzs, List<String> mfzos) {
		this.lgs = lgs;
		this.mfzs = mfzs;
		this.mfzos = mfzos;
	}

	public void writeFall(Fall fall) throws IOException {
		Falldaten f = fall.fall;
		GrouperOutput o = fall.output;
		// Quer groups are joined with ',' so they stay one ';' field; a case without quer gets an
		// empty last field.
		String quer = String.join(",", o.quer);
		if (gaf != null)
			gaf.append(f.burnr + ";" + f.fallid + ";" + o.splg + ";" + quer);
		if (gafVerbose != null)
			gafVerbose.append(f.burnr + ";" + f.fallid + ";" + o.splg + ";" + catalog.getName(o.splg) + ";" + o.grund + ";" + quer);
		// Works on a copy so that adding the splg at the front leaves o.quer unchanged.
		List<String> groups = new ArrayList<>(o.quer);
		groups.add(0, o.splg);
		for (String g : groups) {
			standortCounts.computeIfAbsent(g, k -> new HashMap<>()).merge(f.burnr, 1, Integer::sum);
			// A case with two GLNs adds 1 to each of them under every group of the case.
			for (String gln : o.operateure)
				glnCounts.computeIfAbsent(g, k -> new HashMap<>()).merge(gln, 1, Integer::sum);
		}
		// Every GLN seen becomes a column of file 5, even one whose groups have no row there.
		glns.addAll(o.operateure);
	}

	/**
	 * Writes files 3 to 5; the sites are the Listenspital sites in list order, then the other
	 * sites with cases, sorted.
	 */
	public void write(Summary summary) throws IOException {
		// With Listenspital sites [B, A] and case sites {C, A}, the columns are B, A, C.
		List<String> standorte = new ArrayList<>(listenSpitalstandorte);
		for (String burnr : new TreeSet<>(summary.getStandorte()))
			if (!standorte.contains(burnr))
				standorte.add(burnr);
		if (config.includeSPLG)
			write("3_SPLG.txt", "SPLG;Total", standorte, lgs, e -> e + (summary.getSPLGDistributionAll().getOrDefault(group(e), 0) + summary.getQUERDistributionAll().getOrDefault(group(e), 0)), standortCounts);
		if (config.includeMFZSpital)
			write("4_MFZ_Spital.txt", "SPLG;MFZ", standorte, mfzs, e -> e, standortCounts);
		if (config.includeMFZOp)
			write("5_MFZ_Operateure.txt", "SPLG;MFZ", glns, mfzos, e -> e, glnCounts);
	}

	/**
	 * Writes a header with one column per value, then for each entry a row made of its start and
	 * its count in each column, with 0 where there is none.
	 */
	private void write(String name, String header, Collection<String> columns, List<String> entries, Function<String, String> start, Map<String, Map<String, Integer>> counts) throws IOException {
		File file = new File(config.getDirOut(), name);
		try (FileOutput o = new FileOutput(file, "ISO-8859-1")) {
			StringBuilder line = new StringBuilder(header);
			for (String c : columns)
				line.append(';').append(c);
			o.append(line.toString());
			for (String entry : entries) {
				// A group without any case still gets its row, filled with zeros.
				Map<String, Integer> n = counts.getOrDefault(group(entry), Map.of());
				line = new StringBuilder(start.apply(entry));
				for (String c : columns)
					line.append(';').append(n.getOrDefault(c, 0));
				o.append(line.toString());
			}
		}
		out.append(String.format(t.text("writer_datei_geschrieben"), file));
	}

	private static String group(String entry) {
		// The group is the entry up to its first ';': "X;3" gives "X".
		return entry.substring(0, entry.indexOf(';'));
	}

	@Override
	public void close() throws IOException {
		if (gaf != null)
			gaf.close();
		if (gafVerbose != null)
			gafVerbose.close();
	}
}
