/*
 * Builds a Config from an optional properties file under a base folder and fills in folder
 * defaults. The flags, the callback and the input file stay unset for the caller to set.
 */
package splg.batchgrouper;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import splg.data.fallzuteilung.Bereich;
import splg.util.Texts;

public class ConfigReader {
	/**
	 * Defaults are the folders input, output and lib under baseDir. The file
	 * splg-batchgrouper.properties there, when it exists, may set indir, outdir, libdir (relative
	 * to baseDir), defversion and kanton.
	 */
	public static Config readConfig(File baseDir, Bereich bereich, String language) throws IOException {
		Config config = new Config();
		config.bereich = bereich;
		config.t = Texts.get(language);
		Properties p = new Properties();
		File file = new File(baseDir, "splg-batchgrouper.properties");
		if (file.exists()) {
			// The file is read as UTF-8 through a Reader, not as the ISO-8859-1 that
			// Properties.load(InputStream) assumes.
			try (Reader in = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
				p.load(in);
			}
		}
		config.indir = new File(baseDir, p.getProperty("indir", "input"));
		config.outdir = new File(baseDir, p.getProperty("outdir", "output"));
		config.libdir = new File(baseDir, p.getProperty("libdir", "lib"));
		// Stays null when missing, so Config.getDefVersion falls back to the last folder in
		// libdir.
		config.defversion = p.getProperty("defversion");
		// Stays null when missing; the key in the file is kanton, not wohnkanton.
		config.wohnkanton = p.getProperty("kanton");
		return config;
	}
}
