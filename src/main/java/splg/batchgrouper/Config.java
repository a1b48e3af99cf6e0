/*
 * Holds the settings of one batch run as public fields that ConfigReader and the caller fill in,
 * with getters that add the rules for input and version. getDirIn prefers a single input file over
 * the input folder. getDefVersion picks a definition folder on its first call and keeps it for
 * later calls.
 */
package splg.batchgrouper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import splg.data.fallzuteilung.Bereich;
import splg.grouper.GrouperStateCallback;
import splg.util.Texts;

/**
 * The settings of one batch run.
 */
public class Config {
	public Bereich bereich;
	public Texts t;
	public File indir;
	/**
	 * When set, read instead of indir.
	 */
	public File infile;
	public File outdir;
	public File libdir;
	public String defversion;
	public String wohnkanton;
	public GrouperStateCallback callback;
	public boolean includeGAF;
	public boolean includeVerboseGAF;
	public boolean includeSPLG;
	public boolean includeMFZSpital;
	public boolean includeMFZOp;
	public boolean suppressFallidCheck;
	/**
	 * Starts empty and is never null, so callers can add to it directly.
	 */
	public List<File> additionalInputFiles = new ArrayList<>();

	public File getDirIn() {
		return infile != null ? infile : indir;
	}

	public File getDirOut() {
		return outdir;
	}

	public File getDirLib() {
		return libdir;
	}

	public String getWohnkanton() {
		return wohnkanton;
	}

	/**
	 * Without a configured version, the last folder name in libdir (sorted) is taken and kept.
	 * Without such a folder it is "*", which names no definition folder, so that init reports
	 * libdir/* as missing.
	 */
	public String getDefVersion() {
		if (defversion == null) {
			// Only subfolders count, and list returns null when libdir is not a folder or cannot
			// be read.
			String[] names = libdir.list((dir, name) -> new File(dir, name).isDirectory());
			if (names == null || names.length == 0)
				return "*";
			// Names sort as strings: folders 2023 and 2024 give 2024, but 9 and 10 give 9, because
			// "10" sorts first.
			Arrays.sort(names);
			defversion = names[names.length - 1];
		}
		return defversion;
	}
}
