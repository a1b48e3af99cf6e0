/*
 * Holds one group as SplgDefinition.toSPLG reads it; Grouper.match tests hd, chop and the age
 * bounds, and quer marks a group that is added beside the main one.
 */
package splg.definition.splgdefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * One service group of the definition and the conditions that put a case in it.
 */
public class SPLG {
	public String display = "";
	public int mfz_spital = 0;
	/**
	 * Above zero, Grouper collects the counted operators of a case whose main group this is.
	 */
	public int mfz_operateur = 0;
	public boolean quer = false;
	/**
	 * ICD prefixes of the main diagnosis.
	 */
	public List<String> hd = new ArrayList<>();
	/**
	 * CHOP prefixes of any procedure.
	 */
	public List<String> chop = new ArrayList<>();
	/**
	 * Age bounds in years; null where the group has none.
	 */
	public Integer alter_min;
	public Integer alter_max;
}
