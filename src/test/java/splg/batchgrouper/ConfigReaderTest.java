/*
 * Checks how ConfigReader builds a Config, either from a properties file in the base directory or
 * from defaults when there is none. It also checks how that Config drives SPLGBatchGrouper: once
 * embedded in the same JVM with a recording callback, and once as a separate Java process whose
 * exit code and console text are inspected.
 */
package splg.batchgrouper;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import splg.data.fallzuteilung.Bereich;
import splg.grouper.GrouperStateCallback;

class ConfigReaderTest {

	/**
	 * A caller that embeds the grouper: its config, its callback, the run behind the licence check.
	 */
	@Test
	void embeddedRunWithPropertiesFileAndCallback(@TempDir File base) throws Exception {
		// The directory keys are resolved against base, so the run later reports base/daten and
		// base/defs.
		Files.writeString(new File(base, "splg-batchgrouper.properties").toPath(), "indir=daten\nlibdir=defs\nkanton=BE\n");
		BatchRunTest.write(new File(base, "daten"), "a.txt", "SPLG-INPUT\nbur=10000001;fallid=1;falltyp=A:3:5\nICD F32.2\nCHOP\n");
		// An empty 2023.2 directory sits beside the filled 2024.1 one, and the callback later
		// reports 2024.1.
		new File(base, "defs/Psy/2023.2").mkdirs();
		File def = new File(base, "defs/Psy/2024.1");
		BatchRunTest.write(def, "splg-definition.json", "{\"version\": \"2024.1.0\", \"splgs\": [{\"display\": \"PSY1\", \"hd\": [\"F32\"]}]}");
		BatchRunTest.write(def, "splg-catalog.json", "[]");
		Config config = ConfigReader.readConfig(base, Bereich.Psychiatrie, "en");
		// readConfig leaves libdir at base/defs, so the Bereich subdirectory is appended by hand;
		// the callback sees exactly this value.
		config.libdir = new File(config.libdir, "Psy");
		config.includeGAF = true;
		List<String> calls = new ArrayList<>();
		// The callback only records its arguments, so one assertion covers the call order (start
		// before finish) and the resolved directories and version.
		config.callback = new GrouperStateCallback() {
			public void startProcessing(File indir, File libdir, String defversion, File outdir) {
				calls.add(indir + " " + libdir + " " + defversion + " " + outdir);
			}

			public void finishProcessing() {
				calls.add("finish");
			}
		};

		new SPLGBatchGrouper(config).runGrouping();
		// The output directory is base/output, although the properties file names none.
		assertEquals(List.of(new File(base, "daten") + " " + new File(base, "defs/Psy") + " 2024.1 " + new File(base, "output"), "finish"), calls);
		// The one case has F32.2 as main diagnosis and matches the PSY1 rule on F32, and its quer
		// column stays empty.
		assertEquals("burnr;fallid;splg;quer\n10000001;1;PSY1;\n", BatchRunTest.read(new File(base, "output"), "1_GAF.txt"));
	}

	@Test
	void defaultsWithoutPropertiesFile(@TempDir File base) throws Exception {
		Config config = ConfigReader.readConfig(base, Bereich.Akutsomatik, "de");
		// Without a properties file, input and lib under base are used, with no Wohnkanton and the
		// wildcard version *.
		assertEquals(new File(base, "input"), config.getDirIn());
		assertEquals(new File(base, "lib"), config.getDirLib());
		assertNull(config.getWohnkanton());
		assertEquals("*", config.getDefVersion());
	}

	/**
	 * The program started as its users start it: a missing input or definition ends with exit 3.
	 */
	@Test
	void missingInputOrDefinitionEndsWithExit3(@TempDir File base) throws Exception {
		new File(base, "input").mkdirs();
		new File(base, "lib/Akut/2024.1").mkdirs();
		new File(base, "lib/Reha").mkdirs();
		// Each row holds command-line options followed by the text expected in the output; --psy
		// and --reha fail because lib has no Psy directory and only an empty Reha directory.
		String[][] starts = {{"--indir", "nirgends", "Input nirgends does not exist."}, {"--psy", "/lib/Psy/* does not exist."}, {"--reha", "/lib/Reha/* does not exist."}};
		for (String[] start : starts) {
			// A fresh JVM from the running java.home with the same class path, so the program's
			// exit status can be observed without ending the test JVM.
			List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
					"-cp", System.getProperty("java.class.path"), "splg.batchgrouper.SPLGBatchGrouper", "--en"));
			// All but the last element of the row are passed as arguments.
			command.addAll(List.of(start).subList(0, start.length - 1));
			// The working directory is base, where the default input and lib are looked up; stderr
			// is merged, so one stream holds all messages.
			Process p = new ProcessBuilder(command).directory(base).redirectErrorStream(true).start();
			// The output is read to its end before waitFor, so a full pipe can't block the child.
			String out = new String(p.getInputStream().readAllBytes());
			// The captured output serves as the failure message.
			assertEquals(3, p.waitFor(), out);
			assertTrue(out.contains(start[start.length - 1]), out);
		}
	}
}
