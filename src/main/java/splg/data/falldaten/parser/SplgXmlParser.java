/*
 * Parses SPLG XML with a streaming SAX reader, so cases are handed on one at a time and never held
 * together. startElement builds the current case from attributes and attaches diagnoses,
 * procedures, operators and movements to it, and the end of a fall element passes the case to the
 * callback. Elements are matched by local name only, so a namespace prefix makes no difference.
 * Unknown elements and text content are ignored.
 */
package splg.data.falldaten.parser;

import java.io.Reader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import splg.batchgrouper.FalldatenCallback;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.FalldatenOperateur;
import splg.data.falldaten.FalldatenPatientenbewegung;

/**
 * Reads what {@link splg.data.falldaten.renderer.SplgXmlRenderer} writes: fall elements, each with
 * diagnose, behandlung (with operateur children) and patientenbewegung elements.
 */
public class SplgXmlParser {

	/**
	 * Calls the callback at the end of each fall element. Throws when parsing failed.
	 */
	public static void parseAll(Reader reader, final FalldatenCallback callback) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Needed so that localName is filled in; without namespace awareness SAX may pass an empty
		// localName and no element would match.
		factory.setNamespaceAware(true);
		// keine externen Entitäten oder DTDs nachladen
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// The handler's callbacks, and so the FalldatenCallback, run inside parse on the calling
		// thread.
		XMLReader xmlReader = factory.newSAXParser().getXMLReader();

		// A one-element array lets the anonymous handler keep the current case.
		final Falldaten[] fall = new Falldaten[1];

		xmlReader.setContentHandler(new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes a) {
				if (localName.equals("fall")) {
					Falldaten f = new Falldaten();
					fall[0] = f;
					// Every attribute goes through or, so a missing or empty attribute gives ""
					// and no field is ever null.
					f.burnr = or(a.getValue("burnr"), "");
					f.plz = or(a.getValue("plz"), "");
					f.standort = or(a.getValue("standort"), "");
					f.wohnkanton = or(a.getValue("wohnkanton"), "");
					f.standortkanton = or(a.getValue("standortkanton"), "");
					f.erhebungsjahr = or(a.getValue("erhebungsjahr"), "");
					f.fallid = or(a.getValue("fallid"), "");
					// As in the JSON format: "-" and a missing falltyp leave the three fields
					// empty.
					String falltyp = a.getValue("falltyp");
					if (falltyp != null && !falltyp.equals("-")) {
						// "A:3:1" gives A, 3 and 1; "A" alone leaves the other two empty.
						String[] parts = falltyp.split(":", -1);
						f.statistikfall = parts[0];
						f.behandlungsart = parts.length > 1 ? parts[1] : "";
						f.tarifsystem = parts.length > 2 ? parts[2] : "";
					}
					f.agey = or(a.getValue("agey"), "");
					f.aged = or(a.getValue("aged"), "");
					f.ssw = or(a.getValue("ssw"), "");
					f.ggw = or(a.getValue("ggw"), "");
					f.dmb = or(a.getValue("dmb"), "");
					f.ave = or(a.getValue("ave"), "");
					f.weg = or(a.getValue("weg"), "");
					f.pccl = or(a.getValue("pccl"), "");
					f.sn = or(a.getValue("sn"), "");
					f.skz = or(a.getValue("skz"), "");
					f.drg = or(a.getValue("drg"), "");
					f.cw = or(a.getValue("cw"), "");
					f.mdc = or(a.getValue("mdc"), "");
					f.ea = or(a.getValue("ea"), "");
					f.ad = or(a.getValue("ad"), "");
					f.ana = or(a.getValue("ana"), "");
					f.ed = or(a.getValue("ed"), "");
					f.mk = or(a.getValue("mk"), "");
					f.ei = or(a.getValue("ei"), "");
					f.gew = or(a.getValue("gew"), "");
					f.freiwilligkeit = or(a.getValue("freiwilligkeit"), "");
					f.austritt = or(a.getValue("austritt"), "");
					f.zusatz = or(a.getValue("zusatz"), "");
				} else if (localName.equals("diagnose")) {
					FalldatenDiagnose diagnose = new FalldatenDiagnose();
					diagnose.code = or(a.getValue("code"), "");
					diagnose.seitigkeit = or(a.getValue("seitigkeit"), "");
					diagnose.zusatz = or(a.getValue("zusatz"), "");
					diagnose.rang = rang(a.getValue("rang"));
					// Children are added in document order; rang comes from the attribute and is
					// not checked against the position.
					fall[0].diagnosen.add(diagnose);
				} else if (localName.equals("behandlung")) {
					FalldatenBehandlung behandlung = new FalldatenBehandlung();
					behandlung.code = or(a.getValue("code"), "");
					behandlung.seitigkeit = or(a.getValue("seitigkeit"), "");
					behandlung.ambExt = or(a.getValue("ambext"), "");
					behandlung.beginn = or(a.getValue("beginn"), "");
					behandlung.rang = rang(a.getValue("rang"));
					fall[0].behandlungen.add(behandlung);
				} else if (localName.equals("operateur")) {
					// An operateur belongs to the enclosing, so the last, behandlung.
					FalldatenBehandlung behandlung = fall[0].behandlungen.get(fall[0].behandlungen.size() - 1);
					FalldatenOperateur operateur = new FalldatenOperateur();
					operateur.gln = or(a.getValue("gln"), "");
					// A missing funktion or zulassung becomes "1", the same zulassung that
					// FalldatenOperateur gives legacy data.
					operateur.funktion = or(a.getValue("funktion"), "1");
					operateur.zulassung = or(a.getValue("zulassung"), "1");
					if (behandlung.operateure == null) {
						behandlung.operateure = new ArrayList<>();
					}
					behandlung.operateure.add(operateur);
				} else if (localName.equals("patientenbewegung")) {
					FalldatenPatientenbewegung bewegung = new FalldatenPatientenbewegung();
					bewegung.beginn = or(a.getValue("beginn"), "");
					bewegung.ende = or(a.getValue("ende"), "");
					bewegung.art = or(a.getValue("art"), "");
					bewegung.burnr = or(a.getValue("burnr"), "");
					fall[0].bewegungen.add(bewegung);
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				if (localName.equals("fall")) {
					// The same object is passed on, and the next fall start puts a new one into
					// fall[0], so a callback may keep the case.
					callback.fall(fall[0]);
				}
			}
		});
		// Parse errors, and runtime exceptions from the callback, leave parse as exceptions to the
		// caller.
		xmlReader.parse(new InputSource(reader));
	}

	/**
	 * A missing or non-numeric rang gives 0.
	 */
	private static int rang(String s) {
		try {
			// A null or "" rang becomes "0" before parsing, while "x" or "1.5" throw and give 0.
			return Integer.parseInt(or(s, "0"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Both null and empty values fall back to the default.
	 */
	private static String or(String s, String defaultS) {
		return s != null && !s.isEmpty() ? s : defaultS;
	}
}
