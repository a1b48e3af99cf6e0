/*
 * Receives notice that a batch run has started, with its folders and definition version, and that
 * it has ended.
 */
package splg.grouper;

import java.io.File;

/**
 * Told when a batch run starts and ends grouping.
 */
public interface GrouperStateCallback {
	void startProcessing(File indir, File libdir, String defversion, File outdir);

	void finishProcessing();
}
