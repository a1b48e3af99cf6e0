/*
 * Implements both GrouperStateCallback notices as empty methods, so passing it reports nothing.
 */
package splg.grouper;

import java.io.File;

public class GrouperStateCallbackDummy implements GrouperStateCallback {
	@Override
	public void startProcessing(File indir, File libdir, String defversion, File outdir) {
	}

	@Override
	public void finishProcessing() {
	}
}
