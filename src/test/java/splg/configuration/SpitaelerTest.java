/*
 * Checks lookups in the hospital list by Bereich, burnr, plz and location name, including the
 * fallback to other Bereiche and the raw list rows.
 */
package splg.configuration;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import splg.data.fallzuteilung.Bereich;

class SpitaelerTest {

	@Test
	void kuerzelByLocationPlzAndBurnr() {
		assertEquals("KSZ", Spitaeler.getKuerzel(Bereich.Akutsomatik, "10000001", "8000", "Zürich"));
		// An unknown location name still yields KSZ, so a matching plz is enough.
		assertEquals("KSZ", Spitaeler.getKuerzel(Bereich.Akutsomatik, "10000001", "8000", "Anderswo"));
		// The later entry of the same burnr holds the bare key.
		assertEquals("KSW", Spitaeler.getKuerzel(Bereich.Akutsomatik, "10000001", "9999", ""));
		assertEquals("Spital Bern (Beispiel)", Spitaeler.getName(Bereich.Akutsomatik, "10000002", "3000", ""));
		assertTrue(Spitaeler.hasKuerzel(Bereich.Psychiatrie, "10000003", "", ""));
		// a location without plz beside the bare entry of the same burnr
		assertEquals("PKL", Spitaeler.getKuerzel(Bereich.Psychiatrie, "10000003", "", "Liestal"));
		// hasKuerzel stays within the given Bereich and says no here, while getKuerzel below finds
		// PKB through another Bereich.
		assertFalse(Spitaeler.hasKuerzel(Bereich.Akutsomatik, "10000003", "", ""));
	}

	@Test
	void fallsBackAcrossBereiche() {
		assertEquals("PKB", Spitaeler.getKuerzel(Bereich.Akutsomatik, "10000003", "", ""));
		assertEquals("RKC", Spitaeler.getKuerzel(Bereich.Psychiatrie, "10000004", "7000", "Chur"));
		// An unknown burnr gives the empty string, not null.
		assertEquals("", Spitaeler.getKuerzel(Bereich.Akutsomatik, "99999999", "", ""));
	}

	@Test
	void burnrFromKuerzelAndListe() {
		assertEquals("10000001", Spitaeler.getBurFromKuerzel(Bereich.Akutsomatik, "KSW"));
		// This lookup has no fallback: KSW is listed only under akutsomatik, so Psychiatrie gives
		// null.
		assertNull(Spitaeler.getBurFromKuerzel(Bereich.Psychiatrie, "KSW"));
		List<List<String>> liste = Spitaeler.getListe();
		// Rows read bereich, burnr, plz, standort, kürzel and name, with empty strings for an
		// absent plz or standort.
		assertEquals(List.of("akutsomatik", "10000001", "", "", "KSW", "Kantonsspital Zürich, Standort Winterthur (Beispiel)"), liste.get(0));
		assertTrue(liste.contains(List.of("psychiatrie", "10000003", "", "", "PKB", "Psychiatrische Klinik Basel (Beispiel)")));
		assertTrue(liste.contains(List.of("psychiatrie", "10000003", "", "Liestal", "PKL", "Psychiatrische Klinik Basel, Standort Liestal (Beispiel)")));
		assertTrue(liste.contains(List.of("rehabilitation", "10000004", "7000", "Chur", "RKC", "Rehaklinik Chur (Beispiel)")));
	}
}
