/*
 * Checks Grouper end to end: it is created from a Bereich, a definition directory and a
 * Wohnkanton, groups cases one by one into a GrouperOutput, and is closed after use. The cases
 * cover rule order, prefix and case-insensitive code matching, age bounds and quer groups. They
 * also cover the Bereich filter by tarifsystem, the operator proof file and how
 * leistungsauftraege.json yields the Standorte.
 */
package splg.grouper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import splg.batchgrouper.FalldatenReader;
import splg.data.falldaten.Falldaten;
import splg.data.fallzuteilung.Bereich;
import splg.data.fileformat.FileFormat;
import splg.logoutput.FileOutput;
import splg.logoutput.StdOutput;
import splg.logoutput.operateure.OperateureNachweis;

class GrouperTest {
	@TempDir
	File dir;

	/**
	 * Each result line holds fallid, splg, the quer list, the reason as TYPE:value and the counted
	 * operator GLNs; BP appears where no rule matched.
	 */
	private static List<String> group(Grouper grouper, List<Falldaten> faelle) throws IOException {
		List<String> result = new ArrayList<>();
		for (Falldaten f : faelle) {
			GrouperOutput o = grouper.group(f);
			result.add(f.fallid + " " + o.splg + " " + o.quer + " " + o.grund + " " + o.operateure);
		}
		return result;
	}

	private void write(String name, String text) throws IOException {
		Files.writeString(new File(dir, name).toPath(), text);
	}

	@Test
	void groupsExampleWithNachweis() throws Exception {
		// The path is relative to the working directory, so the project's example input and
		// library must be present.
		File input = new File("example/input/faelle.txt");
		List<Falldaten> faelle = new ArrayList<>();
		new FalldatenReader(input, FileFormat.detect(input), Bereich.Akutsomatik, new StdOutput(), faelle::add);
		File nachweis = new File(dir, "7_OperateureNachweis.txt");
		List<String> result;
		// The proof file is read only after the try block has closed the grouper.
		try (Grouper grouper = Grouper.create(Bereich.Akutsomatik, new File("example/lib/Akut/2024.1"), "ZH", null)) {
			assertEquals(List.of("10000001"), grouper.getLeistungsauftraege().getStandorte());
			// The log takes the grouper's own opcheck, so it can only be built once the grouper
			// exists.
			grouper.setOplog(new OperateureNachweis(new FileOutput(nachweis, "ISO-8859-1"), grouper.getOpcheck()));
			result = group(grouper, faelle);
		}
		assertEquals(List.of("1001 KAR1.1 [] CHOP:36.06.11 []", "1002 NEU2 [] HD:I63.4 []", "1003 NEU2 [KINM] HD:I63.5 []",
				"2001 BP [KINM]  []", "2002 URO1.1.1 [] CHOP:60.5 [7601000000011]", "2003 BP []  []"), result);
		// Only case 2002 writes rows, one per operator of each of its CHOP codes; gezaehlt is 1
		// for the operator counted in the result and 0 for the one with funktion 2.
		assertEquals(List.of("burnr;fallid;splg;chop;gln;funktion;zulassung;gezaehlt",
				"10000002;2002;URO1.1.1;60.5;7601000000011;1;1;1", "10000002;2002;URO1.1.1;60.5;7601000000028;2;1;0",
				"10000002;2002;URO1.1.1;40.53;7601000000011;1;1;1"), Files.readAllLines(nachweis.toPath()));
	}

	@Test
	void rules() throws Exception {
		// LEER has no criteria and never matches, A needs both a CHOP and a main diagnosis, and Q1
		// and Q2 are quer groups collected alongside the main SPLG.
		write("splg-definition.json", "{\"version\": \"1\", \"splgs\": [{\"display\": \"LEER\"},"
				+ "{\"display\": \"A\", \"chop\": [\"12.3\"], \"hd\": [\"k80\"]}, {\"display\": \"B\", \"chop\": [\"99\", \"1234\"]},"
				+ "{\"display\": \"C\", \"hd\": [\"K8\"], \"alter_min\": 18, \"alter_max\": 65},"
				+ "{\"display\": \"Q1\", \"quer\": true, \"alter_min\": 0, \"alter_max\": 17}, {\"display\": \"Q2\", \"quer\": true, \"hd\": [\"K\"]},"
				+ "{\"display\": \"D\", \"alter_min\": 90}]}");
		String text = "bur=1;fallid=a;agey=40\nICD K80.2\nCHOP 99.1;12.34\n"
				+ "bur=1;fallid=b;agey=40\nICD K81;K80\nCHOP 12.34\n"
				+ "bur=1;fallid=c;agey=18\nICD k85.0\nCHOP\n"
				+ "bur=1;fallid=d;agey=66\nICD K85\nCHOP\n"
				+ "bur=1;fallid=e;agey=17\nICD K85\nCHOP\n"
				+ "bur=1;fallid=f;agey=90\nICD I10\nCHOP\n"
				+ "bur=1;fallid=g\nICD A00\nCHOP\n";
		List<Falldaten> faelle = new ArrayList<>();
		// The text goes in through a StringReader, and FileFormat.detect accepts the text itself.
		new FalldatenReader(2024, new StringReader(text), FileFormat.detect(text), Bereich.Akutsomatik, new StdOutput(), faelle::add);
		try (Grouper grouper = Grouper.create(Bereich.Akutsomatik, dir, "", null)) {
			// Case a matches both A and B (99.1 starts with 99) and gets A, the earlier rule; the
			// reason given is the CHOP that A matched. A lists k80 and C matches k85.0, so letter
			// case doesn't matter, and B's 1234 matches 12.34, so dots are ignored. b gets B
			// because K80 is only a secondary diagnosis there. Age bounds are inclusive: 18 falls
			// in C, 66 does not, and 90 meets D's minimum. g has no age and still lands in Q1 (0
			// to 17).
			assertEquals(List.of("a A [Q2] CHOP:12.34 []", "b B [Q2] CHOP:12.34 []", "c C [Q2] HD:k85.0 []", "d BP [Q2]  []",
					"e BP [Q1, Q2]  []", "f D [] ALTER:90 []", "g BP [Q1]  []"), group(grouper, faelle));
		}
	}

	@Test
	void filterFall() throws Exception {
		write("splg-definition.json", "{\"version\": \"1\", \"splgs\": []}");
		try (Grouper akut = Grouper.create(Bereich.Akutsomatik, dir, "", null);
				Grouper psy = Grouper.create(Bereich.Psychiatrie, dir, "", null)) {
			Falldaten f = new Falldaten();
			// A case without tarifsystem passes both filters; 1 is accepted only by Akutsomatik, 6
			// only by Psychiatrie, and 3 by neither.
			assertTrue(akut.filterFall(f) && psy.filterFall(f));
			f.tarifsystem = "1";
			assertTrue(akut.filterFall(f));
			assertFalse(psy.filterFall(f));
			f.tarifsystem = "6";
			assertFalse(akut.filterFall(f));
			assertTrue(psy.filterFall(f));
			f.tarifsystem = "3";
			assertFalse(akut.filterFall(f) || psy.filterFall(f));
		}
	}

	@Test
	void leistungsauftraegeAndUnreadableDefinition() throws Exception {
		// create fails with IOException both without a definition file and with a truncated one.
		assertThrows(IOException.class, () -> Grouper.create(Bereich.Akutsomatik, dir, "", null));
		write("splg-definition.json", "{\"version\": \"1\", \"splgs\": [");
		assertThrows(IOException.class, () -> Grouper.create(Bereich.Akutsomatik, dir, "", null));
		write("splg-definition.json", "{\"version\": \"1\", \"splgs\": []}");
		try (Grouper grouper = Grouper.create(Bereich.Akutsomatik, dir, "", null)) {
			// Without leistungsauftraege.json the Standorte list is empty.
			assertEquals(List.of(), grouper.getLeistungsauftraege().getStandorte());
		}
		write("leistungsauftraege.json", "{\"ZH\": [\"1\", \"2\"], \"BE\": [\"2\", \"3\"]}");
		try (Grouper be = Grouper.create(Bereich.Akutsomatik, dir, "BE", null);
				Grouper alle = Grouper.create(Bereich.Akutsomatik, dir, "", null)) {
			// A kanton selects its own list, while an empty kanton joins all lists in order and
			// keeps 2 only once.
			assertEquals(List.of("2", "3"), be.getLeistungsauftraege().getStandorte());
			assertEquals(List.of("1", "2", "3"), alle.getLeistungsauftraege().getStandorte());
		}
	}
}
