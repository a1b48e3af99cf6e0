/*
 * Shared by Grouper and OperateureNachweis, so the counted GLNs and the Nachweis's gezaehlt column
 * agree.
 */
package splg.grouper;

import splg.data.falldaten.FalldatenOperateur;

/**
 * Tells which operators count for the case numbers per operator: those with funktion "1".
 */
public class OperateureCheck {
	public boolean zaehlt(FalldatenOperateur o) {
		// funktion must not be null, since equals is called on it.
		return o.funktion.equals("1");
	}
}
