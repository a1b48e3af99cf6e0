/*
 * Groups each case against one loaded definition. create loads the definition and the site list,
 * and filterFall keeps only the cases of the run's Bereich. group then walks the groups in file
 * order through match, which tests CHOP, main-diagnosis and age conditions on codes stripped of
 * dots and put in upper case. OperateureCheck decides which operators count. setOplog has to be
 * called before group for the Nachweis to receive cases, and close ends the Nachweis.
 */
package splg.grouper;

import java.io.File;
import java.io.IOException;
import java.util.List;

import splg.configuration.GrouperConfiguration;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenOperateur;
import splg.data.falldaten.Groupable;
import splg.data.fallzuteilung.Bereich;
import splg.definition.splgdefinition.SPLG;
import splg.definition.splgdefinition.SplgDefinition;
import splg.logoutput.operateure.OperateureNachweis;

/**
 * Assigns cases to the groups of one definition folder.
 */
public class Grouper implements AutoCloseable {
	private final Bereich bereich;
	private final SplgDefinition def;
	private final Leistungsauftraege leistungsauftraege;
	private final GrouperStateCallback callback;
	private final OperateureCheck opcheck = new OperateureCheck();
	/**
	 * Null until setOplog is called; while it is set, group writes each case with an
	 * operator-counted main group to it.
	 */
	private OperateureNachweis oplog;

	private Grouper(Bereich bereich, SplgDefinition def, Leistungsauftraege leistungsauftraege, GrouperStateCallback callback) {
		this.bereich = bereich;
		this.def = def;
		this.leistungsauftraege = leistungsauftraege;
		this.callback = callback;
	}

	public static Grouper create(Bereich bereich, File definitionDir, String kanton, GrouperStateCallback callback) throws IOException {
		return new Grouper(bereich, SplgDefinition.load(new GrouperConfiguration(definitionDir).getDefFile()), Leistungsauftraege.load(definitionDir, kanton), callback);
	}

	public SplgDefinition getDef() {
		return def;
	}

	public Leistungsauftraege getLeistungsauftraege() {
		return leistungsauftraege;
	}

	public OperateureCheck getOpcheck() {
		return opcheck;
	}

	/**
	 * Gets the cases whose main group has mfz_operateur; closed by close().
	 */
	public void setOplog(OperateureNachweis oplog) {
		this.oplog = oplog;
	}

	/**
	 * False only for a case whose tarifsystem belongs to another Bereich; an empty one fits every
	 * Bereich.
	 */
	public boolean filterFall(Falldaten f) {
		if (f.tarifsystem.isEmpty())
			return true;
		// Psychiatry is tested before rehabilitation, and a case matching neither counts as
		// Akutsomatik; an acute case in a Psychiatrie run therefore gives false.
		return bereich == (Groupable.isPsychiatrie(f) ? Bereich.Psychiatrie : Groupable.isRehabilitation(f) ? Bereich.Rehabilitation : Bereich.Akutsomatik);
	}

	/**
	 * The main group is the first matching non-quer group in file order, else BP; every matching
	 * quer group is added.
	 */
	public GrouperOutput group(Falldaten f) throws IOException {
		GrouperOutput result = new GrouperOutput();
		// main stays null when no non-quer group matches, which leaves GrouperOutput's BP and its
		// empty grund in place.
		SPLG main = null;
		for (SPLG g : def.splgs) {
			String grund = match(g, f);
			if (grund == null)
				continue;
			// A quer group is added even after the main group is fixed, and a quer group never
			// becomes the main group.
			if (g.quer)
				result.quer.add(g.display);
			else if (main == null) {
				main = g;
				result.splg = g.display;
				result.grund = grund;
			}
		}
		// Example: HER1 with mfz_operateur 5 is matched by CHOP 36.06 and collects the GLNs of its
		// operators with funktion 1, each GLN once even when it appears on several procedures.
		if (main != null && main.mfz_operateur > 0) {
			for (FalldatenBehandlung b : f.behandlungen)
				if (b.operateure != null)
					for (FalldatenOperateur o : b.operateure)
						if (opcheck.zaehlt(o) && !result.operateure.contains(o.gln))
							result.operateure.add(o.gln);
			// The Nachweis receives every operator of the case, counted or not, tagged with the
			// main group.
			if (oplog != null)
				oplog.add(f, main.display);
		}
		return result;
	}

	/**
	 * What decided the match (CHOP:code, HD:code or ALTER:agey), or null when the group has no
	 * condition or one of its conditions fails.
	 */
	private static String match(SPLG g, Falldaten f) {
		// A group without any condition never matches, so it cannot catch every case.
		if (g.chop.isEmpty() && g.hd.isEmpty() && g.alter_min == null && g.alter_max == null)
			return null;
		String chop = null;
		// The first procedure whose code starts with any CHOP prefix is kept as the reason.
		for (FalldatenBehandlung b : f.behandlungen)
			if (chop == null && startsWith(b.code, g.chop))
				chop = b.code;
		if (!g.chop.isEmpty() && chop == null)
			return null;
		// The first diagnosis is the main one; with no diagnoses the code is "", which fails any
		// non-empty HD prefix.
		String hd = f.diagnosen.isEmpty() ? "" : f.diagnosen.get(0).code;
		if (!g.hd.isEmpty() && !startsWith(hd, g.hd))
			return null;
		// A blank or unparsable agey counts as age 0, so it passes any max bound but fails any
		// positive min bound.
		int alter = alter(f.agey);
		// Both bounds are inclusive: alter_min 80 accepts age 80.
		if (g.alter_min != null && alter < g.alter_min || g.alter_max != null && alter > g.alter_max)
			return null;
		// The reason prefers CHOP, then HD, then age; a group with both chop and hd conditions
		// reports CHOP:36.06.
		return chop != null ? "CHOP:" + chop : !g.hd.isEmpty() ? "HD:" + hd : "ALTER:" + alter;
	}

	/**
	 * Compared without dots, in upper case.
	 */
	private static boolean startsWith(String code, List<String> prefixes) {
		for (String p : prefixes)
			if (norm(code).startsWith(norm(p)))
				return true;
		return false;
	}

	private static String norm(String code) {
		return code.replace(".", "").toUpperCase();
	}

	private static int alter(String agey) {
		try {
			// trim lets a value such as " 85" parse.
			return Integer.parseInt(agey.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Closes the Nachweis.
	 */
	@Override
	public void close() throws IOException {
		// The Nachweis is the only thing closed here; oplog may be null when setOplog was never
		// called.
		if (oplog != null)
			oplog.close();
	}
}
