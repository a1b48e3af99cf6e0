/*
 * A line-oriented text sink, implemented for files by FileOutput and for standard out by
 * StdOutput.
 */
package splg.logoutput;

import java.io.IOException;

public interface Output {
	/**
	 * Writes s and a line end.
	 */
	void append(String s) throws IOException;

	/**
	 * Writes s without a line end.
	 */
	void append_(String s) throws IOException;
}
