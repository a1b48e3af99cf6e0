/*
 * Runs the batch grouper end to end in temporary folders, using hand-written definition and input
 * files, and checks the log and each numbered output file by content. The first test covers
 * plain-text, XML data, XML identifier, operator and redirect inputs. The second covers Bereich,
 * language, canton and file options. SPLGBatchGrouper.out is static, so the first test swaps in a
 * collector and restores it in finally.
 */
package splg.batchgrouper;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import splg.logoutput.Output;
import splg.logoutput.StdOutput;

class BatchRunTest {

	/**
	 * Creates the folder first and writes in ISO-8859-1, the charset read decodes with.
	 */
	static void write(File dir, String name, String text) throws Exception {
		dir.mkdirs();
		Files.writeString(new File(dir, name).toPath(), text, StandardCharsets.ISO_8859_1);
	}

	static String read(File dir, String name) throws Exception {
		// Carriage returns are dropped so that expected texts with \n match whatever line
		// separator the outputs use.
		return Files.readString(new File(dir, name).toPath(), StandardCharsets.ISO_8859_1).replace("\r", "");
	}

	/**
	 * The run behind the licence check, over every kind of input file.
	 */
	@Test
	void runWritesLogAndResultFiles(@TempDir File tmp) throws Exception {
		// The definition sits under lib/Akut, so --libdir lib reaches it; the more folder holds
		// the redirected input.
		File def = new File(tmp, "lib/Akut/2024.1"), in = new File(tmp, "in"), more = new File(tmp, "more"), outdir = new File(tmp, "out");
		// HER1 matches CHOP 36.06 and counts operators, KAR1 matches main diagnosis I21, and GER
		// is a quer group for ages 80 and above.
		write(def, "splg-definition.json", "{\"version\": \"2024.1.0\", \"splgs\": [{\"display\": \"HER1\", \"mfz_spital\": 10, \"mfz_operateur\": 5, \"chop\": [\"36.06\"]},"
				+ "{\"display\": \"KAR1\", \"mfz_spital\": 1, \"hd\": [\"I21\"]}, {\"display\": \"GER\", \"quer\": true, \"alter_min\": 80}]}");
		// KAR1 has no catalog name, so its verbose line shows an empty name.
		write(def, "splg-catalog.json", "[{\"display\": \"BP\", \"name\": \"Basispaket\"}, {\"display\": \"HER1\", \"name\": \"Herzchirurgie\"}]");
		// The order 30000002, 10000001 becomes the order of the first site columns in the per-site
		// tables.
		write(def, "leistungsauftraege.json", "{\"ZH\": [\"30000002\", \"10000001\"]}");
		// Case 1, aged 85, gets HER1 plus GER; case 2 has no procedure and gets KAR1 through
		// I21.9.
		write(in, "a.txt", "SPLG-INPUT\nbur=10000001;plz=8000;fallid=1;falltyp=A:3:;agey=85\nICD I21.0\nCHOP 36.06\n"
				+ "bur=20000009;fallid=2;falltyp=B:3:;agey=40\nICD I21.9\nCHOP\n");
		// Case 1 repeats here with the dot-free CHOP 3606 and an operator with role 1, which gives
		// the duplicate-id message and a second HER1 line.
		write(in, "b.xml", "<Unternehmen xmlns='urn:spiges-data'><Standort burnr='10000001'><Fall fall_id='1'><Administratives abc_fall='A' alter='70' tarif='1'/>"
				+ "<Diagnose diagnose_kode='K35'/><Behandlung behandlung_chop='3606'><Operierende op_gln='7601000000031' op_rolle='1'/></Behandlung></Fall>"
				+ "<Fall fall_id='3'><Administratives abc_fall='A' tarif='5'/></Fall></Standort></Unternehmen>");
		// c.xml holds identifiers only; the log names it, but it gets no progress line.
		write(in, "c.xml", "<Unternehmen xmlns='urn:spiges-ids'><Standort burnr='10000001'><Fall fall_id='1'><Personenidentifikatoren geburtsdatum='19390101'/></Fall></Standort></Unternehmen>");
		// The operator file gives case 1 two operators; only the one with funktion 1 counts, as
		// the Nachweis rows show.
		write(in, "o.txt", "OPERATEURE\n10000001;1;3606;7601000000017;1;1\n10000001;1;36.06;7601000000024;2;1\n");
		// The redirect file sends the run to the more folder, whose d.txt adds case 4.
		write(in, "r.txt", "-- REDIRECT\n" + more + "\n");
		// Case 4 matches no group and falls back to BP.
		write(more, "d.txt", "SPLG-INPUT\nbur=10000009;fallid=4;falltyp=A:1:;agey=50\nICD Z00\nCHOP\n");
		StringBuilder told = new StringBuilder();
		// Console messages are collected for the last assertion, and append_ output is discarded.
		SPLGBatchGrouper.out = new Output() {
			public void append(String s) {
				told.append(s).append('\n');
			}

			public void append_(String s) {
			}
		};
		try {
			new SPLGBatchGrouper("--de", "--indir", in.getPath(), "--outdir", outdir.getPath(), "--libdir", new File(tmp, "lib").getPath(),
					"--gaf", "--verbose", "--splg", "--mfz", "--mfzo").runGrouping();
		} finally {
			// Restoring the static field keeps later tests from writing into this collector.
			SPLGBatchGrouper.out = new StdOutput();
		}

		String log = read(outdir, "6_log.txt");
		// a duplicate id breaks the line of its file
		for (String[] file : new String[][] {{"a.txt", "2"}, {"b.xml", "2"}, {"d.txt", "1"}})
			assertTrue(log.matches("(?s).*\n" + file[0] + "\\.\\.\\. (\nFall-ID[^\n]*)?\n? +\\d+ms +" + file[1] + " Fälle\n.*"), log);
		assertTrue(log.contains("   2 Operateur-Zuordnungen\n") && log.contains("\nc.xml ") && !log.contains("c.xml..."), log);
		assertTrue(log.contains("Fall-ID 10000001_1 kommt mehrfach vor."), log);
		// The columns are padded with spaces, so the exact widths are part of the expected text.
		assertTrue(log.contains("HER1               2              2\nKAR1               1              0\nBP                 1              0\n"), log);
		assertTrue(log.contains("GER                1              1\n"), log);
		assertTrue(log.contains("4 Kliniken mit 3 Standorten.\n4 Fälle, davon 2 abgeschlossene stationäre Fälle."), log);
		assertTrue(log.contains("SPLG Batchgrouper erfolgreich beendet."), log);

		String gaf = read(outdir, "1_GAF.txt");
		assertTrue(gaf.startsWith("burnr;fallid;splg;quer\n"), gaf);
		// Only the 85-year-old case gets GER in the quer column.
		for (String line : new String[] {"10000001;1;HER1;GER", "20000009;2;KAR1;", "10000001;1;HER1;", "10000009;4;BP;"})
			assertTrue(gaf.contains("\n" + line + "\n"), gaf);
		String verbose = read(outdir, "2_GAF_verbose.txt");
		assertTrue(verbose.startsWith("burnr;fallid;splg;name;grund;quer\n"), verbose);
		// The grund column holds the CHOP or HD reason, and BP's is empty.
		for (String line : new String[] {"10000001;1;HER1;Herzchirurgie;CHOP:36.06;GER", "20000009;2;KAR1;;HD:I21.9;", "10000009;4;BP;Basispaket;;"})
			assertTrue(verbose.contains("\n" + line + "\n"), verbose);
		// The listed sites come first in file order, followed here by the unlisted sites 10000009
		// and 20000009.
		String sites = ";30000002;10000001;10000009;20000009\n";
		// Rows are sorted by group code, BP included, with the total first and then per-site
		// counts; HER1 has 2, both at 10000001.
		assertEquals("SPLG;Total" + sites + "BP;1;0;0;1;0\nGER;1;0;1;0;0\nHER1;2;0;2;0;0\nKAR1;1;0;0;0;1\n", read(outdir, "3_SPLG.txt"));
		// HER1 shows its threshold 10 beside its per-site counts.
		assertEquals("SPLG;MFZ" + sites + "HER1;10;0;2;0;0\nKAR1;;0;0;0;1\n", read(outdir, "4_MFZ_Spital.txt"));
		// Each counted GLN gets its own column with its case count, 2 and 1; the operator with
		// funktion 2 is absent.
		assertEquals("SPLG;MFZ;7601000000017;7601000000031\nHER1;5;2;1\n", read(outdir, "5_MFZ_Operateure.txt"));
		String nachweis = read(outdir, "7_OperateureNachweis.txt");
		// Counted and uncounted operators are both listed, the last field giving 1 or 0.
		for (String line : new String[] {"HER1;36.06;7601000000017;1;1;1", "HER1;36.06;7601000000024;2;1;0", "HER1;3606;7601000000031;1;1;1"})
			assertTrue(nachweis.contains("\n10000001;1;" + line + "\n"), nachweis);
		// The console message names each file that was written.
		assertTrue(told.toString().contains("Datei " + new File(outdir, "5_MFZ_Operateure.txt") + " geschrieben."), told.toString());
	}

	/**
	 * Bereich, language, canton, fall-id check, one input file and one more file from the command
	 * line.
	 */
	@Test
	void commandLineOptions(@TempDir File tmp) throws Exception {
		// The definition sits under lib/Reha for the --reha run.
		File def = new File(tmp, "lib/Reha/2024.1"), outdir = new File(tmp, "out");
		write(def, "splg-definition.json", "{\"version\": \"2024.1.0\", \"splgs\": [{\"display\": \"REH1\", \"hd\": [\"M54\"]}]}");
		write(def, "splg-catalog.json", "[]");
		write(def, "leistungsauftraege.json", "{\"ZH\": [\"10000001\"], \"BE\": [\"30000003\", \"20000002\"]}");
		// tarif 3 and 4 are Reha, 1 acute, 5 psychiatry
		write(tmp, "a.txt", "SPLG-INPUT\nbur=10000001;fallid=1;falltyp=A:3:3\nICD M54\nCHOP\nbur=10000001;fallid=2;falltyp=A:3:1\nICD M54\nCHOP\n"
				+ "bur=20000002;fallid=3;falltyp=A:3:\nICD Z00\nCHOP\nbur=10000001;fallid=4;falltyp=A:3:5\nICD M54\nCHOP\n");
		// b.txt repeats case 1 with tarif 4; --suppress-fallid-check keeps that duplicate from
		// being reported.
		write(tmp, "b.txt", "SPLG-INPUT\nbur=10000001;fallid=1;falltyp=A:3:4\nICD M54\nCHOP\n");
		// --kanton BE limits the listed sites to 30000003 and 20000002, as the 3_SPLG header
		// shows.
		new SPLGBatchGrouper("--reha", "--en", "--kanton", "BE", "--suppress-fallid-check", "--infile", new File(tmp, "a.txt").getPath(), new File(tmp, "b.txt").getPath(),
				"--libdir", new File(tmp, "lib").getPath(), "--outdir", outdir.getPath(), "--gaf", "--splg").runGrouping();

		String log = read(outdir, "6_log.txt");
		assertTrue(log.contains("The data is grouped with definition R_2024_0.") && !log.contains("more than once"), log);
		// Rows follow input order: cases 1 and 3 of a.txt, then case 1 of b.txt.
		assertEquals("burnr;fallid;splg;quer\n10000001;1;REH1;\n20000002;3;BP;\n10000001;1;REH1;\n", read(outdir, "1_GAF.txt"));
		assertEquals("SPLG;Total;30000003;20000002;10000001\nBP;1;0;1;0\nREH1;2;0;0;2\n", read(outdir, "3_SPLG.txt"));
	}
}
