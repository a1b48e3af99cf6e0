/*
 * Checks SplgJsonParser on a splg-json list read through FalldatenReader, then on single objects
 * passed directly. It covers how JSON numbers, null, nested lists and unknown keys become
 * Falldaten string fields, and that broken or trailing input gives null.
 */
package splg.data.falldaten.parser;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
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
import splg.logoutput.StdOutput;

class SplgJsonParserTest {

	@Test
	void readsListUnderSplgJsonWithNestedListsNumbersAndNull(@TempDir File dir) throws Exception {
		File file = new File(dir, "faelle.json");
		// Written as UTF-8; the unicode escape in fallid must decode to ä.
		Files.writeString(file.toPath(), "{\"splg-json\": [\n"
				+ " {\"burnr\": \"10000001\", \"fallid\": \"F\\u00e41\", \"falltyp\": \"A:3:1\", \"agey\": 40, \"pccl\": null,\n"
				+ "  \"diagnosen\": [{\"rang\": 1, \"code\": \"I21.0\"}, {\"rang\": 2, \"code\": \"E11\"}],\n"
				+ "  \"behandlungen\": [{\"rang\": 1, \"code\": \"36.06\", \"seitigkeit\": \"B\", \"ambext\": \"0\", \"beginn\": \"20240102\",\n"
				+ "   \"operateure\": [{\"gln\": \"7601000000001\", \"funktion\": \"1\", \"zulassung\": \"2\"}, {\"gln\": \"7601000000002\", \"rolle\": \"3\"}]}],\n"
				+ "  \"patientenbewegungen\": [{\"beginn\": \"20240101\", \"ende\": \"20240105\", \"art\": \"1\", \"burnr\": \"10000001\"}]},\n"
				+ " {\"fallid\": \"null\", \"falltyp\": null},\n"
				+ " {\"fallid\": \"2\", \"falltyp\": \"-\", \"agey\": 7.5, \"diagnosen\": [[\"keine\"]]}\n]}", StandardCharsets.UTF_8);
		assertEquals(FileFormat.SPLG_JSON, FileFormat.detect(file));
		List<Falldaten> faelle = new ArrayList<>();
		// StdOutput prints any messages, and none are asserted here.
		new FalldatenReader(file, FileFormat.SPLG_JSON, Bereich.Akutsomatik, new StdOutput(), faelle::add);

		assertEquals(3, faelle.size());
		Falldaten f = faelle.get(0);
		assertEquals("Fä1", f.fallid);
		// JSON numbers become their text, and null becomes the empty string.
		assertEquals("40", f.agey);
		assertEquals("", f.pccl);
		// falltyp A:3:1 is split at the colons into statistikfall, behandlungsart and tarifsystem.
		assertEquals("A:3:1", f.statistikfall + ":" + f.behandlungsart + ":" + f.tarifsystem);
		assertEquals("E11", f.diagnosen.get(1).code);
		// rang keeps the JSON number as an int.
		assertEquals(2, f.diagnosen.get(1).rang);
		assertEquals("36.06", f.behandlungen.get(0).code);
		assertEquals("20240102", f.behandlungen.get(0).beginn);
		assertEquals("7601000000001:1:2", f.behandlungen.get(0).operateure.get(0).gln + ":" + f.behandlungen.get(0).operateure.get(0).funktion + ":" + f.behandlungen.get(0).operateure.get(0).zulassung);
		// An operator given only rolle 3 gets funktion 3 and zulassung 1.
		assertEquals("3:1", f.behandlungen.get(0).operateure.get(1).funktion + ":" + f.behandlungen.get(0).operateure.get(1).zulassung);
		assertEquals("20240105", f.bewegungen.get(0).ende);
		// JSON null is no falltyp, and the string "null" is a value
		assertEquals("null", faelle.get(1).fallid);
		assertEquals("", faelle.get(1).statistikfall);
		// 7.5 is kept as written, not cut to 7.
		assertEquals("7.5", faelle.get(2).agey);
		// A falltyp of - leaves statistikfall empty, and a diagnosen list holding a list instead
		// of objects gives no diagnoses.
		assertEquals("", faelle.get(2).statistikfall);
		assertTrue(faelle.get(2).diagnosen.isEmpty());
	}

	@Test
	void singleObjectAndBrokenInput() {
		// A bare object is one case, and keys the parser doesn't know are passed over, even with
		// nested objects or booleans as values.
		Falldaten f = SplgJsonParser.parse("{\"fallid\": \"7\", \"ed\": \"20240101\", \"flag\": true, \"x\": {\"y\": [1, 2]}}");
		assertEquals("7", f.fallid);
		assertEquals("20240101", f.ed);
		// Truncated input and text after the closing brace both give null rather than a partial
		// case.
		assertNull(SplgJsonParser.parse("{\"fallid\": \"7\", "));
		assertNull(SplgJsonParser.parse("{\"fallid\": \"7\"} x"));
	}
}
