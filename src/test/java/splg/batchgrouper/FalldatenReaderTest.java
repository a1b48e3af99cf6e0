/*
 * Feeds every supported input format through FalldatenReader and compares each case with its SPLG
 * text rendering, so defaults and normalisations show up as text differences. Each read writes a
 * file into the temp directory, checks FileFormat.detect and collects the cases through the
 * consumer callback. Parse messages gather in out across all reads of one test method, which is
 * why later assertions count or index into them.
 */
package splg.batchgrouper;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import splg.data.falldaten.Falldaten;
import splg.data.falldaten.parser.SplgTextParser;
import splg.data.falldaten.renderer.SplgTextRenderer;
import splg.data.falldaten.renderer.SplgXmlRenderer;
import splg.data.fallzuteilung.Bereich;
import splg.data.fileformat.FileFormat;
import splg.logoutput.Output;

class FalldatenReaderTest {
	@TempDir
	File dir;
	/**
	 * Receives both append and append_ messages in order; JUnit creates a new instance per test
	 * method, so the list starts empty in each.
	 */
	List<String> out = new ArrayList<>();

	/** Writes the file, checks its detected format and reads it as the batch program does. */
	List<Falldaten> read(String name, String text, FileFormat format) throws Exception {
		File file = new File(dir, name);
		// Written as ISO-8859-1, so the ü in Zürich is a single byte; the PRISMA case shows it
		// read back as Zürich.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(format, FileFormat.detect(file));
		List<Falldaten> faelle = new ArrayList<>();
		// The constructor itself reads the whole file and hands each parsed case to faelle::add;
		// nothing else needs calling.
		new FalldatenReader(file, format, Bereich.Akutsomatik, new Output() {
			public void append(String s) { out.add(s); }
			public void append_(String s) { out.add(s); }
		}, faelle::add);
		return faelle;
	}

	/** The case as text lines, without header: fields, ICD, CHOP (with operators), BEWEGUNGEN. */
	static String txt(Falldaten f) {
		// The parts are joined with |, so one assertion covers a whole case.
		return String.join("|", new SplgTextRenderer().render(f, false));
	}

	@Test
	void splgTextAndPrisma() throws Exception {
		// The case with fallid=2 is dropped and reported under the number of its CHOP line, the
		// last line of that case. Reading carries on to fallid=3, which is accepted without any
		// bur.
		List<Falldaten> f = read("faelle.txt", "SPLG-INPUT\nbur=10000001;plz=8000;fallid=1;falltyp=A:3:1;agey=40;dmb=05\nICD I21.0:L;E11\n"
				+ "CHOP 36.06:B:0:20240102[[7601000000001:1:2],[7601000000002:3]]\nbur=1;fallid=2;x=1\nICD J18\nCHOP\n\nfallid=3\nICD J18\nCHOP 8872", FileFormat.SPLG_TEXT);
		assertEquals(2, f.size());
		// dmb=05 comes back as 5, and the second operator, given only gln and funktion 3, gets
		// zulassung 1.
		assertEquals("bur=10000001;plz=8000;fallid=1;falltyp=A:3:1;agey=40;dmb=5|ICD I21.0:L;E11|CHOP 36.06:B:0:20240102[[7601000000001:1:2],[7601000000002:3:1]]", txt(f.get(0)));
		assertEquals("fallid=3|ICD J18|CHOP 8872", txt(f.get(1)));
		assertEquals(List.of("Failed to parse line 7"), out);

		// The tab-separated columns are bur, plz, standort, skz, fallid, wkt, falltyp, agey, aged,
		// entry date, exit date, ICD and CHOP.
		f = read("prisma_19F.txt", "10000001\t8000\tZürich\tXYZ\t1\tZH\tA:3:1\t40\t0\t20240101\t20240105\tI21.0:L;E11\t36.06:B:0:20240102[[7601000000001:1:2]]\n"
				+ "10000001\t8400\tWinterthur\t\t2\tBE\tA\t3\t0\t20240101\t20240102\tJ18\t", FileFormat.PRISMA);
		// Both cases show ej=2019, which no column holds.
		assertEquals("bur=10000001;plz=8000;standort=Zürich;wkt=ZH;ej=2019;fallid=1;falltyp=A:3:1;agey=40;aged=0;skz=XYZ;ed=20240101;austritt=20240105"
				+ "|ICD I21.0:L;E11|CHOP 36.06:B:0:20240102[[7601000000001:1:2]]", txt(f.get(0)));
		// The empty skz column is filled with KSW from the hospital list for bur 10000001 at
		// another plz. A bare falltyp A becomes A::, and an empty CHOP column renders as CHOP with
		// nothing after it.
		assertEquals("bur=10000001;plz=8400;standort=Winterthur;wkt=BE;ej=2019;fallid=2;falltyp=A::;agey=3;aged=0;skz=KSW;ed=20240101;austritt=20240102|ICD J18|CHOP ", txt(f.get(1)));
		// There is still one message, so the PRISMA read logged nothing.
		assertEquals(1, out.size());
	}

	@Test
	void renderedCasesReadBackTheSame() throws Exception {
		List<Falldaten> cases = read("faelle.json", "{\"splg-json\": [{\"burnr\": \"10000001\", \"fallid\": \"1\", \"falltyp\": \"A:3:\", \"agey\": 40, \"drg\": \"F62B\", \"zusatz\": \"x&<\\\"y\",\n"
				+ " \"diagnosen\": [{\"code\": \"I21.0\", \"seitigkeit\": \"L\", \"zusatz\": \"Z\"}, {\"code\": \"E11\"}],\n"
				+ " \"behandlungen\": [{\"code\": \"36.06\", \"seitigkeit\": \"B\", \"ambext\": \"0\", \"beginn\": \"20240102\", \"operateure\": [{\"gln\": \"7601000000001\", \"zulassung\": \"2\"}, {\"gln\": \"7601000000002\", \"funktion\": \"2\"}]}, {\"code\": \"8872\"}],\n"
				+ " \"patientenbewegungen\": [{\"beginn\": \"20240101\", \"ende\": \"20240103\", \"art\": \"1\", \"burnr\": \"10000001\"}]},\n"
				// movements, but no treatments
				+ " {\"fallid\": \"2\", \"patientenbewegungen\": [{\"beginn\": \"20240101\", \"art\": \"2\", \"burnr\": \"10000002\"}]}]}", FileFormat.SPLG_JSON);
		// Missing operator fields default to 1: zulassung 2 alone gives funktion 1, and funktion 2
		// alone gives zulassung 1. The diagnosis zusatz Z fills the third slot of I21.0:L:Z, and
		// the escaped quote in zusatz is kept literally.
		assertEquals("bur=10000001;fallid=1;falltyp=A:3:;agey=40;drg=F62B;zusatz=x&<\"y|ICD I21.0:L:Z;E11|CHOP 36.06:B:0:20240102[[7601000000001:1:2],[7601000000002:2:1]];8872"
				+ "|BEWEGUNGEN 20240101:20240103:1:10000001", txt(cases.get(0)));
		// A movement without ende keeps an empty slot, and a case without treatments or diagnoses
		// renders empty ICD and CHOP parts.
		assertEquals("fallid=2|ICD |CHOP |BEWEGUNGEN 20240101::2:10000002", txt(cases.get(1)));

		// The two render calls get opposite flags, so that their lines join into one XML document
		// holding both cases.
		List<String> lines = new ArrayList<>(new SplgXmlRenderer().render(cases.get(0), true, false));
		lines.addAll(new SplgXmlRenderer().render(cases.get(1), false, true));
		List<Falldaten> f = read("faelle.xml", String.join("\n", lines), FileFormat.SPLG_XML);
		assertEquals(2, f.size());
		// Each case must survive two routes unchanged: XML rendering and reading, and text
		// rendering followed by SplgTextParser.
		for (int i = 0; i < 2; i++) {
			assertEquals(txt(cases.get(i)), txt(f.get(i)));
			assertEquals(txt(cases.get(i)), txt(SplgTextParser.parse(String.join("\n", new SplgTextRenderer().render(cases.get(i))))));
		}

		// A broken file keeps the cases read before the fault.
		assertEquals(1, read("bad.xml", "<splg-xml><fall fallid=\"1\"/><fall", FileFormat.SPLG_XML).size());
		// This is the only message of the whole method, so the JSON read and both XML reads before
		// it logged nothing.
		assertEquals(List.of("Failed to parse xml file bad.xml"), out);
	}

	@Test
	void spigesData() throws Exception {
		List<Falldaten> f = read("spiges.xml", "<?xml version=\"1.0\"?>\n<Unternehmen xmlns=\"http://www.bfs.admin.ch/xmlns/gesundheit/spiges-data/1\" ent_id=\"1\">"
				+ "<Standort burnr=\"10000002\"><Fall fall_id=\"1\"><Administratives abc_fall=\"A\" tarif=\"1\" alter=\"40\" wohnkanton=\"ZH\" eintrittsdatum=\"2024010108\""
				+ " austrittsdatum=\"2024010510\" admin_urlaub=\"30\"/><Diagnose diagnose_id=\"2\" diagnose_kode=\"E11\"/><Diagnose diagnose_id=\"1\" diagnose_kode=\"I210\"/>"
				+ "<Behandlung behandlung_id=\"1\" behandlung_chop=\"3606\" behandlung_beginn=\"20240102\"><Operierende op_gln=\"7601000000001\" op_rolle=\"2\"/></Behandlung>"
				+ "<Patientenbewegung episode_beginn=\"20240101\" episode_ende=\"20240103\" episode_art=\"1\" grund_wiedereintritt=\"1\"/></Fall>"
				+ "<Fall fall_id=\"2\"><Administratives tarif=\"5\" alter=\"30\"/></Fall></Standort></Unternehmen>", FileFormat.SPIGES_DATA);
		// Diagnoses are ordered by diagnose_id, so I210 comes first although it is listed second,
		// and codes stay undotted. abc_fall A with tarif 1 gives falltyp A:3:1. The operator's
		// op_rolle becomes funktion 2 with zulassung 1, and the entry and exit stamps keep their
		// hour digits.
		assertEquals("bur=10000002;wkt=ZH;fallid=1;falltyp=A:3:1;agey=40;weg=WE;skz=SPB;ad=3;ed=2024010108;austritt=2024010510"
				+ "|ICD I210;E11|CHOP 3606:::20240102[[7601000000001:2:1]]|BEWEGUNGEN 20240101:20240103:1", txt(f.get(0)));
		// Without abc_fall the first falltyp slot stays empty, while 3 and tarif 5 still appear.
		assertEquals("bur=10000002;fallid=2;falltyp=:3:5;agey=30;skz=SPB|ICD |CHOP ", txt(f.get(1)));
	}

	@Test
	void swissDrgLegacyBfsAndUnknown() throws Exception {
		// The line bad fails and is reported, and the record after it is still read.
		List<Falldaten> f = read("drg.csv", "1;40;0;;M;20240101;01;20240105;00;4;06.0;I21.0|E11;3606:B:20240102|8872::;\nbad\n"
				+ "2;0;12;3200;W;20240101;;20240110;;9;;P07.3;;", FileFormat.SWISS_DRG);
		// 06.0 becomes dmb=6, and | inside a column separates ICD and CHOP entries.
		// 3606:B:20240102 gains an empty ambext slot and becomes 3606:B::20240102.
		assertEquals("fallid=1;falltyp=A:3:;agey=40;aged=0;dmb=6;ea=01;ad=4;ana=00;ed=20240101;austritt=20240105|ICD I21.0;E11|CHOP 3606:B::20240102;8872", txt(f.get(0)));
		assertEquals("fallid=2;falltyp=A:3:;agey=0;aged=12;ad=9;ed=20240101;gew=3200;austritt=20240110|ICD P07.3|CHOP ", txt(f.get(1)));
		assertEquals(List.of("Failed to parse line 2"), out);

		// The legacy layout has no date columns, and 99 empty columns lie between the diagnoses
		// and the CHOP entries.
		f = read("legacy.csv", "1;40;0;;M;01;00;4;0;06.0;I21.0;E11" + ";".repeat(99) + "3606:B:20240102;8872\n2;3;0;;W;;;2;0;;J18", FileFormat.SWISS_DRG_LEGACY);
		assertEquals("fallid=1;falltyp=A:3:;agey=40;aged=0;dmb=6;ea=01;ad=4;ana=00|ICD I21.0;E11|CHOP 3606:B::20240102;8872", txt(f.get(0)));
		assertEquals("fallid=2;falltyp=A:3:;agey=3;aged=0;ad=2|ICD J18|CHOP ", txt(f.get(1)));

		// The MB line right after MX is the header's own and is skipped.
		f = read("ms.dat", "MX|10000002|ABC|20240301|1|20240101|20241231|5|1\nMB||||1\n"
				+ mb(2, "10000002", 4, "BE", 6, "A", 13, "0", 16, "2024010108", 17, "1", 18, "2", 19, "4", 20, "3", 25, "1",
						26, "2024011010", 28, "1", 30, "P07.3", 31, "Q90", 32, "E11", 40, "3606", 41, "8872")
				+ "\nMD" + "|".repeat(662) + "F1\n" + mb(2, "10000099", 6, "A", 13, "40", 20, "1", 30, "I21.0"), FileFormat.MS_BFS);
		// fallid F1 comes from the MD line that follows the first MB record. Field 31 (Q90)
		// becomes the zusatz slot of main diagnosis P07.3, printed as P07.3::Q90.
		assertEquals("bur=10000002;skt=BE;fallid=F1;falltyp=A:3:;agey=0;ave=1;skz=SPB;ea=2;ana=1;ed=20240101;ei=4;austritt=20240110|ICD P07.3::Q90;E11|CHOP 3606;8872", txt(f.get(0)));
		// hktr is not part of the text rendering, so it is checked on the object.
		assertEquals("1", f.get(0).hktr);
		// The second MB record has no MD line, so it has no fallid, and its skz ABC is the value
		// carried in the MX header.
		assertEquals("bur=10000099;falltyp=A:1:;agey=40;skz=ABC|ICD I21.0|CHOP ", txt(f.get(1)));

		// UNKNOWN yields no cases and one message. It sits at index 1 because the CSV parse
		// message is at index 0 and the reads in between logged nothing.
		assertTrue(read("x.txt", "hello", FileFormat.UNKNOWN).isEmpty());
		assertEquals("Input Datei x.txt hat unbekanntes Format und wird nicht gelesen", out.get(1));
	}

	/** An MB line of 50 fields: pairs of 1-based field number and value. */
	static String mb(Object... nv) {
		// Fifty empty fields, with MB as field 1; a pair (n, v) sets field n at index n-1, so
		// mb(2, "X") gives MB|X followed by 48 empty fields.
		String[] m = new String[50];
		Arrays.fill(m, "");
		m[0] = "MB";
		for (int i = 0; i < nv.length; i += 2)
			m[(int) nv[i] - 1] = (String) nv[i + 1];
		return String.join("|", m);
	}

	@Test
	void sqlQueryAndTemplate() throws Exception {
		// The H2 database is file-based, so the rows survive closing the connection, and the
		// reader can open the database again from the URL in the query file.
		String url = "jdbc:h2:" + new File(dir, "db").getAbsolutePath();
		// Each row splits on # into 13 columns: techid, year, skt, bur, plz, an empty column,
		// fallid, wkt, the three falltyp parts, a record type and a ;-separated payload. Type 0
		// holds administrative data, 1 indexed diagnoses, 2 indexed treatments, 3 operators and 4
		// movements.
		String t1 = "T1#2024#ZH#10000001#8000##1#ZH#A#3#5#", t2 = "T2#2024#ZH#10000002#3000##2#BE#A#3##";
		String[] rows = { t1 + "0#20240101;40;19840101;0;;;;1;2;3;4;;;1;1;X;9;9;9;9;R;8;8;P1;1.5;2.0;10;20240111;", t1 + "1#0;F32.2", t1 + "1#1;Z99",
				t1 + "1#2;E11", t1 + "2#0;3606;B;0;20240102", t1 + "3#x;7601000000001;1;2;0", t1 + "3#x;7601000000002;1;1;1", t1 + "4#20240101;20240103;1;10000001",
				t2 + "0#20240201;0;20240120;5;3000;38;;;;;;;;;;I21A;1.2;05;3;4;;;;;;;;20240205;", t2 + "1#0;P07.3" };
		StringBuilder ddl = new StringBuilder("CREATE TABLE f(n INT");
		for (int i = 1; i <= 13; i++)
			ddl.append(", c").append(i).append(" VARCHAR");
		try (Connection c = DriverManager.getConnection(url)) {
			c.createStatement().execute(ddl + ")");
			PreparedStatement p = c.prepareStatement("INSERT INTO f VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			for (int r = 0; r < rows.length; r++) {
				p.setInt(1, r);
				String[] v = rows[r].split("#", -1);
				for (int i = 0; i < 13; i++)
					p.setString(i + 2, v[i]);
				p.executeUpdate();
			}
		}
		String select = "SELECT c1,c2,c3,c4,c5,c6,c7,c8,c9,c10,c11,c12,c13 FROM f";
		// The first comment line marks the file as an SQL query, the second gives the JDBC URL,
		// and the rest is run as the SELECT.
		List<Falldaten> f = read("q.sql", "-- SQL-SPLG-GROUPER\n-- " + url + "\n" + select + " ORDER BY n", FileFormat.SQL_QUERY);
		assertEquals(2, f.size());
		// Diagnosis index 1 (Z99) becomes the zusatz of F32.2. Operator rows end with a treatment
		// index, and the one with index 0 attaches to 3606 with funktion 1 and zulassung 2.
		assertEquals("bur=10000001;plz=8000;wkt=ZH;skt=ZH;ej=2024;fallid=1;falltyp=A:3:5;agey=40;aged=0;dmb=0;ave=2;skz=KSZ;cw=1.5;ea=1;ad=10;ana=3;ed=20240101;ei=4;freiwilligkeit=1;austritt=20240111"
				+ "|ICD F32.2::Z99;E11|CHOP 3606:B:0:20240102[[7601000000001:1:2]]|BEWEGUNGEN 20240101:20240103:1:10000001", txt(f.get(0)));
		// pcg, ecwt and techid are not rendered as text, so they are checked on the object; T1
		// comes from the first column.
		assertEquals("P1 2.0 T1", f.get(0).pcg + " " + f.get(0).ecwt + " " + f.get(0).techid);
		// the last case with its grouping results
		String last = "bur=10000002;plz=3000;wkt=BE;skt=ZH;ej=2024;fallid=2;falltyp=A:3:;agey=0;aged=12;ssw=38;ggw=3000;dmb=5;pccl=3;skz=SPB;drg=I21A;cw=1.2;mdc=05;ad=4;ed=20240201;austritt=20240205|ICD P07.3|CHOP ";
		assertEquals(last, txt(f.get(1)));
		// The second operator names treatment index 1, but the case has only index 0, so it is
		// logged and dropped.
		assertEquals(List.of("Operateur: invalid procedure index 1, ignore operateur"), out);

		// The template folder lies under the working directory, so it is created only if absent
		// and removed only if this test created it.
		File templates = new File("12_SQL_Templates");
		boolean made = templates.mkdir();
		File template = new File(templates, "template-splgtest.sql");
		try {
			Files.writeString(template.toPath(), "-- template\n-- " + url + "\n" + select + " {WHERE-CLAUSE} ORDER BY n");
			// The query file names the template splgtest, and its WHERE line replaces
			// {WHERE-CLAUSE}. MAX(c1) is T2 in string order, so only the last case is read.
			f = read("t.sql", "-- template splgtest\nWHERE c1 IN (SELECT MAX(c1) FROM f)", FileFormat.SQL_TEMPLATE);
			assertEquals(1, f.size());
			assertEquals(last, txt(f.get(0)));
		} finally {
			template.delete();
			if (made)
				templates.delete();
		}
	}
}
