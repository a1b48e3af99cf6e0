/*
 * Reads an OPERATEURE file and an SDEP_ZH file, then adds their operators and freiwilligkeit
 * values to parsed cases matched on burnr and fallid. Both files go through OperateureReader, and
 * only the SDEP_ZH file also goes through ZHDatenReader; augmentFall on both readers then runs for
 * each case.
 */
package splg.data.falldaten;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import splg.data.falldaten.parser.SplgTextParser;
import splg.data.fileformat.FileFormat;
import splg.logoutput.Output;

class OperateureReaderTest {

	/**
	 * Renders a treatment as its code followed by gln:funktion:zulassung for each operator; with
	 * null operateure only the code shows.
	 */
	static String ops(FalldatenBehandlung b) {
		StringBuilder s = new StringBuilder(b.code);
		if (b.operateure != null)
			for (FalldatenOperateur o : b.operateure)
				s.append(" ").append(o.gln).append(":").append(o.funktion).append(":").append(o.zulassung);
		return s.toString();
	}

	/** Both files are read and the cases augmented in the order the batch program uses. */
	@Test
	void operateureAndSdepZhFilesAugmentMatchingCases(@TempDir File dir) throws Exception {
		File op = new File(dir, "op.txt"), zh = new File(dir, "zh.txt");
		// Records hold bur;fallid;chop;gln;funktion;zulassung. The third record lacks gln and is
		// reported by its line number, counting the header.
		Files.writeString(op.toPath(), "OPERATEURE\n10000001;1;36.06;7601000000001;1;1\n10000001;1;3606;7601000000002;2;0\n"
				+ "10000001;1;36.06\n10000001;2;8872;7601000000001;1;2\n");
		// ZK records carry a freiwilligkeit per case and ZO records carry an operator; the ZO
		// record without chop fails to parse.
		Files.writeString(zh.toPath(), "ZK|10000001|1|2\nZO|10000001|2|88.72|7601000000003|1|1\nZO|10000001|2\nZK|10000001|3\n");
		List<String> out = new ArrayList<>();
		OperateureReader operateure = new OperateureReader(new Output() {
			public void append(String s) { out.add(s); }
			public void append_(String s) { out.add(s); }
		});
		ZHDatenReader zhdaten = new ZHDatenReader();
		for (File f : List.of(op, zh)) {
			FileFormat format = FileFormat.detect(f);
			operateure.readOperateure(f, format);
			if (format == FileFormat.SDEP_ZH)
				zhdaten.readDaten(f, format);
		}
		// Three records from the op file plus one ZO record, with three distinct GLNs.
		assertEquals(4, operateure.size());
		assertEquals(3, operateure.glns());
		// Messages arrive in file order, op file first.
		assertEquals(List.of("Failed to parse line 4", "Failed to parse line 3"), out);

		List<Falldaten> faelle = new ArrayList<>();
		for (String fall : List.of("bur=10000001;fallid=1\nCHOP 36.06:B;99.99", "bur=10000001;fallid=2;freiwilligkeit=1\nCHOP 88.72[[7601000000009:1:1]]",
				"bur=10000002;fallid=1\nCHOP 3606")) {
			Falldaten f = SplgTextParser.parse("SPLG-INPUT\n" + fall);
			operateure.augmentFall(f);
			zhdaten.augmentFall(f);
			faelle.add(f);
		}
		// Both 36.06 and 3606 attach to 36.06:B, so codes match without their dots; 99.99 has no
		// record, and its operateure stay null.
		assertEquals("36.06 7601000000001:1:1 7601000000002:2:0", ops(faelle.get(0).behandlungen.get(0)));
		assertNull(faelle.get(0).behandlungen.get(1).operateure);
		assertEquals("2", faelle.get(0).freiwilligkeit);
		// The operator already in the case stays first, and the entries for 8872 from the op file
		// and 88.72 from ZO are appended.
		assertEquals("88.72 7601000000009:1:1 7601000000001:1:2 7601000000003:1:1", ops(faelle.get(1).behandlungen.get(0)));
		// No ZK record exists for fallid 2, so the case keeps its own value.
		assertEquals("1", faelle.get(1).freiwilligkeit);
		// The fallid and code are the same but the burnr differs, so nothing attaches.
		assertNull(faelle.get(2).behandlungen.get(0).operateure);
	}
}
