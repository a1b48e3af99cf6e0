/*
 * Accumulates run statistics as cases are added: case counts, counts per splg and per quer group,
 * and the sets of sites and hospitals. addFall is the only method that changes them. The getters
 * return the live collections, which GrouperWriter reads for its site columns and for the totals
 * of file 3.
 */
package splg.batchgrouper;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import splg.configuration.Spitaeler;
import splg.data.falldaten.Falldaten;
import splg.data.fallzuteilung.Bereich;

/**
 * Counts of the grouped cases. The distributions keep the order in which a group first appears.
 */
public class Summary {
	/**
	 * totalPatients counts every case added; patients counts only the completed inpatient ones.
	 */
	private int totalPatients = 0;
	private int patients = 0;
	private final Map<String, Integer> splgAll = new LinkedHashMap<>();
	private final Map<String, Integer> querAll = new LinkedHashMap<>();
	private final Map<String, Integer> splg = new LinkedHashMap<>();
	private final Map<String, Integer> quer = new LinkedHashMap<>();
	private final Set<String> standorte = new LinkedHashSet<>();
	private final Set<String> spitaeler = new LinkedHashSet<>();

	/**
	 * Every case counts in the "All" distributions; a completed inpatient case (statistikfall A,
	 * behandlungsart 3) counts in the others as well.
	 */
	public void addFall(Bereich bereich, Fall fall) {
		Falldaten f = fall.fall;
		totalPatients++;
		add(splgAll, querAll, fall);
		// Falldaten fields start as "", so a case without a falltyp simply fails this test.
		if (f.statistikfall.equals("A") && f.behandlungsart.equals("3")) {
			patients++;
			add(splg, quer, fall);
		}
		standorte.add(f.burnr);
		String kuerzel = Spitaeler.getKuerzel(bereich, f.burnr, f.plz, f.standort);
		// A site without a Kürzel (an empty result) is listed by its burnr instead.
		spitaeler.add(kuerzel.isEmpty() ? f.burnr : kuerzel);
	}

	private static void add(Map<String, Integer> splgs, Map<String, Integer> quers, Fall fall) {
		// A case with splg X and quer [Y, Z] adds 1 to X in one map and 1 each to Y and Z in the
		// other.
		splgs.merge(fall.output.splg, 1, Integer::sum);
		for (String q : fall.output.quer)
			quers.merge(q, 1, Integer::sum);
	}

	public Map<String, Integer> getSPLGDistributionAll() {
		return splgAll;
	}

	public Map<String, Integer> getQUERDistributionAll() {
		return querAll;
	}

	public Map<String, Integer> getSPLGDistribution() {
		return splg;
	}

	public Map<String, Integer> getQUERDistribution() {
		return quer;
	}

	public Set<String> getStandorte() {
		return standorte;
	}

	public Set<String> getSpitaeler() {
		return spitaeler;
	}

	public int getTotalPatients() {
		return totalPatients;
	}

	public int getPatients() {
		return patients;
	}
}
