package splg.batchgrouper;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import splg.data.fallzuteilung.Bereich;

class ConfigReaderTest {

	@Test
	void propertiesFileAndDefaultDefinitionVersion(@TempDir File base) throws Exception {
		Files.writeString(new File(base, "splg-batchgrouper.properties").toPath(), "indir=daten\nlibdir=defs\nkanton=BE\n");
		new File(base, "daten").mkdirs();
		for (String v : new String[] {"2024.1", "2023.2"}) {
			new File(base, "defs/" + v).mkdirs();
			Files.writeString(new File(base, "defs/" + v + "/splg-catalog.json").toPath(), "[]");
		}
		Config config = ConfigReader.readConfig(base, Bereich.Psychiatrie, "en");
		assertEquals(new File(base, "output"), config.getDirOut());
		assertEquals("BE", config.getWohnkanton());
		assertEquals("Input %s does not exist.", config.t.text("batch_input_existiert_nicht"));

		new SPLGBatchGrouper(config);
		assertEquals(new File(base, "daten"), config.getDirIn());
		assertEquals("2024.1", config.defversion);
		assertTrue(new File(base, "output/6_log.txt").getParentFile().isDirectory());

		config.infile = new File(base, "eine.txt");
		assertEquals(config.infile, config.getDirIn());
	}

	@Test
	void defaultsWithoutPropertiesFile(@TempDir File base) throws Exception {
		Config config = ConfigReader.readConfig(base, Bereich.Akutsomatik, "de");
		assertEquals(new File(base, "input"), config.getDirIn());
		assertEquals(new File(base, "lib"), config.getDirLib());
		assertNull(config.getWohnkanton());
		assertNull(config.getDefVersion());
	}
}
