/*
 * Gives Output a buffered file target that must be closed to flush; append ends each line with the
 * platform separator.
 */
package splg.logoutput;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes to a new file in the given encoding; the folder is created when missing.
 */
public class FileOutput implements Output, Closeable {
	private final Writer writer;

	public FileOutput(File file, String encoding) throws IOException {
		// getAbsoluteFile gives a bare file name a parent, the working folder, so mkdirs has a
		// folder to create.
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null)
			parent.mkdirs();
		// FileOutputStream empties an existing file; an unknown encoding name throws
		// UnsupportedEncodingException, which is an IOException.
		writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), encoding));
	}

	@Override
	public void append(String s) throws IOException {
		writer.write(s);
		writer.write(System.lineSeparator());
	}

	@Override
	public void append_(String s) throws IOException {
		writer.write(s);
	}

	@Override
	public void close() throws IOException {
		// Closing flushes the buffer; without it the last lines are lost.
		writer.close();
	}
}
