/*
 * Checks that the batch grouper ends with a licence message in its log when no valid
 * grouper.license is found, and that the licence checker names which condition fails. The run
 * helper drives the grouper over a temp input folder whose lib subfolder holds the definitions,
 * then returns the log text for the assertions.
 */
package splg.license;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import splg.batchgrouper.SPLGBatchGrouper;
import splg.data.fallzuteilung.Bereich;

class GrouperLicenseCheckerTest {

	static String run(File tmp, File out) throws Exception {
		new SPLGBatchGrouper("--de", "--indir", tmp.getPath(), "--outdir", out.getPath(), "--libdir", new File(tmp, "lib").getPath(), "--splg").run();
		// The log is decoded as ISO-8859-1 and carriage returns are dropped, so endsWith can
		// compare it with the umlaut and the \n line endings in the expected text.
		return Files.readString(new File(out, "6_log.txt").toPath(), StandardCharsets.ISO_8859_1).replace("\r", "");
	}

	@Test
	void runEndsWithoutValidLicence(@TempDir File tmp) throws Exception {
		File def = new File(tmp, "lib/Akut/1"), out = new File(tmp, "out");
		def.mkdirs();
		Files.writeString(new File(def, "splg-catalog.json").toPath(), "[]");
		Files.writeString(new File(def, "splg-definition.json").toPath(), "{}");
		String log = run(tmp, out);
		// No licence file exists yet, so the message names the definition folder where the search
		// started.
		assertTrue(log.endsWith("Keine gültige Lizenz gefunden.\n(no grouper.license in " + def + " or its parent folders)\n"), log);

		// found two folders up
		Files.writeString(new File(tmp, "lib/grouper.license").toPath(), "licensee=X\nversion=9\ntype=Test\nmodules=Akutsomatik\nsignature=AAAA\n");
		// The lookup now finds lib/grouper.license two levels above the definition folder, but its
		// version 9 differs from 1.
		log = run(tmp, out);
		assertTrue(log.endsWith("Keine gültige Lizenz gefunden.\n(licence version 9 does not match program version 1)\n"), log);
		// A failed licence check must leave no 3_SPLG.txt in the output folder.
		assertFalse(new File(out, "3_SPLG.txt").exists());
	}

	@Test
	void checkSaysWhichPartFails(@TempDir File dir) throws Exception {
		Files.writeString(new File(dir, "grouper.license").toPath(), "licensee=X\nversion=1\ntype=Test\nmodules=Psychiatrie, Rehabilitation\nsignature=bm90IGEgc2lnbmF0dXJl\n");
		GrouperLicense license = GrouperLicenseChecker.findLicense(dir);
		// Passing version 1 matches the file, so Akutsomatik fails on the module list, while
		// Rehabilitation passes that check and fails on the signature.
		assertEquals("licence lacks the module Akutsomatik",
				assertThrows(IllegalStateException.class, () -> GrouperLicenseChecker.check(license, 1, Bereich.Akutsomatik, null)).getMessage());
		assertEquals("licence signature is not valid",
				assertThrows(IllegalStateException.class, () -> GrouperLicenseChecker.check(license, 1, Bereich.Rehabilitation, null)).getMessage());
	}
}
