/*
 * Carries one case's result out of Grouper.group: the main group stays BP until a match replaces
 * it, and quer lists every matching quer group in definition order.
 */
package splg.grouper;

import java.util.ArrayList;
import java.util.List;

/**
 * What the grouper assigned to one case.
 */
public class GrouperOutput {
	public String splg = "BP";
	public List<String> quer = new ArrayList<>();
	/**
	 * What decided the main group: CHOP:code, HD:code or ALTER:agey; "" for BP.
	 */
	public String grund = "";
	/**
	 * The distinct GLNs of the counted operators, for a main group with mfz_operateur.
	 */
	public List<String> operateure = new ArrayList<>();
}
