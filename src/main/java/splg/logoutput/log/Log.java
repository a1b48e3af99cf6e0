/*
 * Holds one static log file for the whole program, and every write made before setLogfile is
 * dropped. Each write opens the file, appends in ISO-8859-1 and closes it again. Because the file
 * methods are synchronized, messages from several threads stay whole.
 */
package splg.logoutput.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * The run's log file. Each call appends to the file; without a log file nothing is written.
 */
public class Log {
	private static File logfile;

	public static synchronized void setLogfile(File file) {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null)
			parent.mkdirs();
		logfile = file;
	}

	/**
	 * Empties the log file.
	 */
	public static synchronized void truncate() {
		if (logfile == null)
			return;
		// Opening without append is what empties the file; an IOException leaves the file as it
		// was and is ignored.
		try (Writer w = open(false)) {
			// opened without append: the file is now empty
		} catch (IOException e) {
		}
	}

	public static void log(String s) {
		write(s + System.lineSeparator(), null);
	}

	public static void log_(String s) {
		write(s, null);
	}

	/**
	 * The message, then the stack trace.
	 */
	public static void log(String s, Throwable ex) {
		write(s + System.lineSeparator(), ex);
	}

	private static synchronized void write(String s, Throwable ex) {
		if (logfile == null)
			return;
		// An IOException is swallowed, so a write failure does not stop the caller.
		try (PrintWriter w = new PrintWriter(open(true))) {
			w.print(s);
			if (ex != null)
				ex.printStackTrace(w);
		} catch (IOException e) {
		}
	}

	private static Writer open(boolean append) throws IOException {
		// OutputStreamWriter writes characters outside ISO-8859-1 as ?.
		return new OutputStreamWriter(new FileOutputStream(logfile, append), "ISO-8859-1");
	}
}
