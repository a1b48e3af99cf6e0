/*
 * Writes a semicolon header when it is built, then one row for each operator of each procedure of
 * every case that Grouper passes in. The gezaehlt column uses the same OperateureCheck as the
 * count. close closes the output only when that output is Closeable.
 */
package splg.logoutput.operateure;

import java.io.Closeable;
import java.io.IOException;

import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenOperateur;
import splg.grouper.OperateureCheck;
import splg.logoutput.Output;

/**
 * Lists the operators of the cases whose group counts cases per operator, and whether each counts.
 */
public class OperateureNachweis implements Closeable {
	private final Output output;
	private final OperateureCheck opcheck;

	public OperateureNachweis(Output output, OperateureCheck opcheck) throws IOException {
		this.output = output;
		this.opcheck = opcheck;
		// The header is written at once, so a run without any counted case still produces a file
		// holding one line.
		output.append("burnr;fallid;splg;chop;gln;funktion;zulassung;gezaehlt");
	}

	/**
	 * One line per operator of each procedure; the last field is 1 when the operator counts, else 0.
	 */
	public void add(Falldaten f, String splg) throws IOException {
		for (FalldatenBehandlung b : f.behandlungen)
			if (b.operateure != null)
				for (FalldatenOperateur o : b.operateure)
					output.append(String.join(";", f.burnr, f.fallid, splg, b.code, o.gln, o.funktion, o.zulassung, opcheck.zaehlt(o) ? "1" : "0"));
	}

	/**
	 * Closes the output when it can be closed.
	 */
	@Override
	public void close() throws IOException {
		if (output instanceof Closeable)
			((Closeable) output).close();
	}
}
