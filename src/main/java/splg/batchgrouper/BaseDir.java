/*
 * Gives the folder the JVM was started in as the base of a run.
 */
package splg.batchgrouper;

import java.io.File;

public class BaseDir {
	/**
	 * The run folder: the working directory.
	 */
	public static File get() {
		return new File(System.getProperty("user.dir"));
	}
}
