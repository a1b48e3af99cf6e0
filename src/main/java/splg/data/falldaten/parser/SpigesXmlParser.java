/*
 * Streams case XML through a SAX handler and turns each Fall element into a Falldaten that is
 * passed to a callback. Unternehmen and Standort set context for the cases that follow, and the
 * child elements of Fall fill the current case. When a Fall ends, its diagnoses and treatments are
 * sorted by rank, its abbreviation is corrected from the hospital table, and it is handed on. The
 * handler's state lives in one-element arrays, so the anonymous class can change it. parse reuses
 * parseAll to return only the first case.
 */
package splg.data.falldaten.parser;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import splg.batchgrouper.FalldatenCallback;
import splg.configuration.Spitaeler;
import splg.data.falldaten.Aufenthaltsdauer;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.FalldatenOperateur;
import splg.data.falldaten.FalldatenPatientenbewegung;
import splg.data.fallzuteilung.Bereich;

public class SpigesXmlParser
{
	private static class FoundFalldatenException extends RuntimeException
	{
	}

	/**
	 * Returns the first completed case, or null if the XML holds none or parsing fails before one
	 * completes.
	 */
	public static Falldaten parse(Bereich bereich, String xml)
	{
		final Falldaten[] falldaten = new Falldaten[1];
		FalldatenCallback callback = new FalldatenCallback()
		{
			@Override
			public void fall(Falldaten fall)
			{
				falldaten[0] = fall;
				// The throw ends parsing right after the first case; whichever catch receives it,
				// the case is already stored.
				throw new FoundFalldatenException();
			}
		};
		try
		{
			parseAll(bereich, new StringReader(xml), callback);
		}
		catch (FoundFalldatenException e)
		{
		}
		catch (Exception e)
		{
		}
		return falldaten[0];
	}
	/**
	 * Replaces the abbreviation with the table value when it is "XYZ" or when the hospital is
	 * known in the given area; an empty table result keeps the old value.
	 */
	private static String getPatchedSKZ(Bereich bereich, String skz, Falldaten fall)
	{
		if (skz.equals("XYZ") || Spitaeler.hasKuerzel(bereich, fall.burnr, fall.plz, fall.standort))
		{
			String correctSkz = Spitaeler.getKuerzel(bereich, fall.burnr, fall.plz, fall.standort);
			if (correctSkz != null && !correctSkz.isEmpty())
				skz = correctSkz;
		}
		return skz;
	}

	public static void parseAll(Bereich bereich, Reader reader, final FalldatenCallback callback) throws Exception
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness fills uri and localName, which the handler matches on; without it
		// localName can be empty and nothing would match.
		factory.setNamespaceAware(true);
		// keine externen Entitäten oder DTDs nachladen
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser parser = factory.newSAXParser();
		XMLReader xmlReader = parser.getXMLReader();

		// Shared parse state: the open case, the current company and site, the last treatment, and
		// whether a Kantonsdaten section is open.
		final Falldaten[] fall = new Falldaten[1];
		final String[] _ent_id = new String[1];
		final String[] burnr = new String[1];
		final FalldatenBehandlung[] currentBehandlung = new FalldatenBehandlung[1];
		final boolean[] inKantonsdaten = new boolean[1];

		DefaultHandler handler = new DefaultHandler()
		{
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes)
			{
				if (localName.equals("Kantonsdaten") || localName.equals("KantonsdatenStandort"))
				{
					inKantonsdaten[0] = true;
					return;
				}

				// Inside Kantonsdaten every element is skipped, even one named like a main
				// element, except PsychiatrieStationaer in the cantonal namespace.
				if (inKantonsdaten[0])
				{
					if (uri.startsWith("http://sdep.gd.zh.ch/xmlns/spiges-zh-fall"))
					{
						if (localName.equals("PsychiatrieStationaer"))
						{							
							fall[0].freiwilligkeit = or(attributes.getValue("freiwilligkeit"), "");
						}
					}
					return;
				}

				if (localName.equals("Unternehmen"))
				{
					_ent_id[0] = or(attributes.getValue("ent_id"), "");
				}
				else if (localName.equals("Standort"))
				{
					burnr[0] = or(attributes.getValue("burnr"), "");
				}
				else if (localName.equals("Fall"))
				{
					fall[0] = new Falldaten();
					// A case takes the burnr of the most recent Standort, so Standort must come
					// before its cases.
					fall[0].burnr = burnr[0];
					fall[0].fallid = or(attributes.getValue("fall_id"), "");
				}
				else if (localName.equals("Administratives"))
				{
					fall[0].wohnkanton = or(attributes.getValue("wohnkanton"), "");
					fall[0].statistikfall = or(attributes.getValue("abc_fall"), "");
					// weg is reset here and then built up from the Patientenbewegung elements that
					// follow.
					fall[0].behandlungsart = "3";
					fall[0].tarifsystem = or(attributes.getValue("tarif"), "");
					fall[0].agey = or(attributes.getValue("alter"), "");
					fall[0].aged = or(attributes.getValue("alter_U1"), "");
					fall[0].dmb = or(attributes.getValue("beatmung"), "");
					fall[0].ave = or(attributes.getValue("eintritt_aufenthalt"), "");
					fall[0].weg = "";
					fall[0].pccl = or(attributes.getValue("schwere_score"), "");
					fall[0].ea = or(attributes.getValue("eintrittsart"), "");
					fall[0].ana = or(attributes.getValue("austritt_aufenthalt"), "");
					fall[0].ed = or(attributes.getValue("eintrittsdatum"), "");
					fall[0].mk = or(attributes.getValue("fall_id_mutter"), "");
					fall[0].ei = or(attributes.getValue("einw_instanz"), "");
					fall[0].gew = or(attributes.getValue("aufnahmegewicht"), "");
					fall[0].hktr = or(attributes.getValue("grundversicherung"), "");
					fall[0].austritt = or(attributes.getValue("austrittsdatum"), "");
					if (!fall[0].ed.isEmpty() && !fall[0].austritt.isEmpty())
					{
						// The length of stay is computed only when both dates are present; a
						// missing leave attribute counts as "0".
						String urlaub = or(attributes.getValue("admin_urlaub"), "0");
						fall[0].ad = Aufenthaltsdauer.get(fall[0].ed, fall[0].austritt, urlaub);
					}
				}
				else if (localName.equals("Neugeborene"))
				{
					fall[0].ssw = or(attributes.getValue("gestationsalter2"), "");
					fall[0].ggw = or(attributes.getValue("geburtsgewicht"), "");
				}
				else if (localName.equals("Diagnose"))
				{
					FalldatenDiagnose diagnose = new FalldatenDiagnose();
					diagnose.code = or(attributes.getValue("diagnose_kode"), "");
					diagnose.zusatz = "";
					diagnose.seitigkeit = or(attributes.getValue("seitigkeit"), "");
					try
					{
						// A missing or non-numeric id gives rank 0, so such entries sort first.
						diagnose.rang = Integer.parseInt(or(attributes.getValue("diagnose_id"), "0"));
					}
					catch (NumberFormatException e)
					{
						diagnose.rang = 0;
					}
					fall[0].diagnosen.add(diagnose);
				}
				else if (localName.equals("Behandlung"))
				{
					FalldatenBehandlung behandlung = new FalldatenBehandlung();
					// Remembered so that the Operierende elements that follow attach to this
					// treatment.
					currentBehandlung[0] = behandlung;
					behandlung.code = or(attributes.getValue("behandlung_chop"), "");
					behandlung.seitigkeit = or(attributes.getValue("behandlung_seitigkeit"), "");
					behandlung.ambExt = or(attributes.getValue("behandlung_auswaerts"), "");
					behandlung.beginn = or(attributes.getValue("behandlung_beginn"), "");
					try
					{
						behandlung.rang = Integer.parseInt(or(attributes.getValue("behandlung_id"), "0"));
					}
					catch (NumberFormatException e)
					{
						behandlung.rang = 0;
					}
					fall[0].behandlungen.add(behandlung);
				}
				else if (localName.equals("Operierende"))
				{
					FalldatenOperateur operateur = new FalldatenOperateur();
					operateur.gln = or(attributes.getValue("op_gln"), "");
					operateur.funktion = or(attributes.getValue("op_rolle"), "1");
					operateur.zulassung = or(attributes.getValue("op_liste"), "1");
					
					// Operierende ohne vorangehende Behandlung werden ignoriert
					if (currentBehandlung[0] != null)
					{
						try
						{
							if (currentBehandlung[0].operateure == null)
								currentBehandlung[0].operateure = new ArrayList<FalldatenOperateur>();
							currentBehandlung[0].operateure.add(operateur);
						}
						catch (Exception e) {
						}
					}
				}
				else if (localName.equals("Patientenbewegung"))
				{
					FalldatenPatientenbewegung bewegung = new FalldatenPatientenbewegung();
					bewegung.beginn = or(attributes.getValue("episode_beginn"), "");
					bewegung.ende = or(attributes.getValue("episode_ende"), "");
					bewegung.art = or(attributes.getValue("episode_art"), "");
					// The first non-empty of three attribute names is used.
					bewegung.burnr = or(attributes.getValue("burnr"), or(attributes.getValue("burnr_episode"), or(attributes.getValue("episode_burnr"), "")));
					fall[0].bewegungen.add(bewegung);

					String weg = or(attributes.getValue("grund_wiedereintritt"), "");
					// "3" always sets RV; "1" or "2" set WE unless RV is set; any other non-empty
					// code sets UN only if weg is still empty. So codes 5 then 1 give UN, then WE.
					if (weg.equals("3"))
						fall[0].weg = "RV";
					else if ((weg.equals("1") || weg.equals("2")) && !fall[0].weg.equals("RV"))
						fall[0].weg = "WE";
					else if (!weg.isEmpty() && fall[0].weg.equals(""))
						fall[0].weg = "UN";
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName)
			{
				if (localName.equals("Kantonsdaten") || localName.equals("KantonsdatenStandort"))
				{
					inKantonsdaten[0] = false;
					return;
				}
				if (!inKantonsdaten[0])
				{
					if (localName.equals("Fall"))
					{
						// Collections.sort is stable, so entries of equal rank keep their document
						// order.
						Collections.sort(fall[0].diagnosen, Comparator.comparingInt((d) -> d.rang));
						Collections.sort(fall[0].behandlungen, Comparator.comparingInt((p) -> p.rang));
						fall[0].skz = getPatchedSKZ(bereich, fall[0].skz, fall[0]);
						callback.fall(fall[0]);
						// Cleared so that Operierende in the next case cannot attach to a
						// treatment from this one.
						currentBehandlung[0] = null;
					}
				}
			}
		};

		xmlReader.setContentHandler(handler);
		xmlReader.parse(new InputSource(reader));
	}
	/**
	 * Treats null and empty alike, returning the default for both.
	 */
	private static String or(String s, String defaultS)
	{
		if (s != null && !s.isEmpty())
			return s;
		return defaultS;
	}
}
