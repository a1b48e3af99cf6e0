/*
 * Names the definition and catalog JSON files of one definition folder without checking that they
 * exist.
 */
package splg.configuration;

import java.io.File;

/**
 * The files of one definition folder.
 */
public class GrouperConfiguration {
	private final File dir;

	public GrouperConfiguration(File dir) {
		this.dir = dir;
	}

	public File getDefFile() {
		return new File(dir, "splg-definition.json");
	}

	public File getCatalogFile() {
		return new File(dir, "splg-catalog.json");
	}
}
