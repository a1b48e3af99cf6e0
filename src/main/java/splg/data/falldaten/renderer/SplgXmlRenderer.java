/*
 * Turns one Falldaten case into SPLG XML lines. The output is an optional XML declaration with the
 * splg-xml root, one fall element whose case fields are attributes, one child element per
 * diagnosis, treatment and patient movement, and an optional closing root tag. Attribute values
 * pass through escape, either via addField or directly, so XML special characters are replaced.
 * withHeader and withFooter are independent: several fall elements can share one root if the first
 * is rendered with only the header, middle ones with neither and the last with only the footer.
 */
package splg.data.falldaten.renderer;

import java.util.ArrayList;
import java.util.List;

import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.FalldatenOperateur;
import splg.data.falldaten.FalldatenPatientenbewegung;
import splg.data.falldaten.Falltyp;

public class SplgXmlRenderer {
    public List<String> render(Falldaten falldaten) {
        return render(falldaten, true, true);
    }

    public List<String> render(Falldaten falldaten, boolean withHeader, boolean withFooter) {
        List<String> result = new ArrayList<>();
        if (withHeader) {
            result.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            result.add("<splg-xml>");
        }
        renderFall(falldaten, result);
        if (withFooter) {
            result.add("</splg-xml>");
        }
        return result;
    }

    /**
     * The opening fall tag is finished on its own line before any child is added, and </fall> is
     * added only after all three loops, so every child sits inside it.
     */
    private void renderFall(Falldaten falldaten, List<String> result) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<fall");
        addField(stringBuilder, "burnr", falldaten.burnr);
        addField(stringBuilder, "plz", falldaten.plz);
        addField(stringBuilder, "standort", falldaten.standort);
        addField(stringBuilder, "wohnkanton", falldaten.wohnkanton);
        addField(stringBuilder, "standortkanton", falldaten.standortkanton);
        addField(stringBuilder, "erhebungsjahr", falldaten.erhebungsjahr);
        addField(stringBuilder, "fallid", falldaten.fallid);
        addField(stringBuilder, "falltyp", Falltyp.get(falldaten));
        addField(stringBuilder, "agey", falldaten.agey);
        addField(stringBuilder, "aged", falldaten.aged);
        addField(stringBuilder, "ssw", falldaten.ssw);
        addField(stringBuilder, "ggw", falldaten.ggw);
        addField(stringBuilder, "dmb", falldaten.dmb);
        addField(stringBuilder, "ave", falldaten.ave);
        addField(stringBuilder, "weg", falldaten.weg);
        addField(stringBuilder, "pccl", falldaten.pccl);
        addField(stringBuilder, "sn", falldaten.sn);
        addField(stringBuilder, "skz", falldaten.skz);
        addField(stringBuilder, "drg", falldaten.drg);
        addField(stringBuilder, "cw", falldaten.cw);
        addField(stringBuilder, "mdc", falldaten.mdc);
        addField(stringBuilder, "ea", falldaten.ea);
        addField(stringBuilder, "ad", falldaten.ad);
        addField(stringBuilder, "ana", falldaten.ana);
        addField(stringBuilder, "ed", falldaten.ed);
        addField(stringBuilder, "mk", falldaten.mk);
        addField(stringBuilder, "ei", falldaten.ei);
        addField(stringBuilder, "gew", falldaten.gew);
        addField(stringBuilder, "freiwilligkeit", falldaten.freiwilligkeit);
        addField(stringBuilder, "austritt", falldaten.austritt);
        addField(stringBuilder, "zusatz", falldaten.zusatz);
        stringBuilder.append(">");
        result.add(stringBuilder.toString());

        // Diagnoses and treatments with an empty code are skipped; every movement is written.
        for (FalldatenDiagnose diagnose : falldaten.diagnosen) {
            if (diagnose.code.isEmpty()) {
                continue;
            }
            renderDiagnose(diagnose, result);
        }
        for (FalldatenBehandlung behandlung : falldaten.behandlungen) {
            if (behandlung.code.isEmpty()) {
                continue;
            }
            renderBehandlung(behandlung, result);
        }
        for (FalldatenPatientenbewegung bewegung : falldaten.bewegungen) {
            renderBewegung(bewegung, result);
        }

        result.add("</fall>");
    }

    private void renderDiagnose(FalldatenDiagnose diagnose, List<String> result) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<diagnose");
        addField(stringBuilder, "code", diagnose.code);
        addField(stringBuilder, "seitigkeit", diagnose.seitigkeit);
        addField(stringBuilder, "zusatz", diagnose.zusatz);
        // rang is always written, since the string of an int is never empty and addField drops
        // only null or empty values.
        addField(stringBuilder, "rang", Integer.toString(diagnose.rang));
        stringBuilder.append("/>");
        result.add(stringBuilder.toString());
    }

    private void renderBehandlung(FalldatenBehandlung behandlung, List<String> result) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<behandlung");
        addField(stringBuilder, "code", behandlung.code);
        addField(stringBuilder, "seitigkeit", behandlung.seitigkeit);
        addField(stringBuilder, "ambext", behandlung.ambExt);
        addField(stringBuilder, "beginn", behandlung.beginn);
        addField(stringBuilder, "rang", Integer.toString(behandlung.rang));

        // Without operators the element closes itself on one line. Otherwise it opens, takes one
        // operateur line per operator and is closed by its own </behandlung> line.
        if (behandlung.operateure == null || behandlung.operateure.isEmpty()) {
            stringBuilder.append("/>");
            result.add(stringBuilder.toString());
        } else {
            stringBuilder.append(">");
            result.add(stringBuilder.toString());

            for (FalldatenOperateur operateur : behandlung.operateure) {
                // Operator attributes are written directly rather than through addField, so all
                // three always appear, even when empty.
                result.add("<operateur gln=\"" + escape(operateur.gln) + "\" funktion=\"" +
                        escape(operateur.funktion) + "\" zulassung=\"" + escape(operateur.zulassung) + "\"/>");
            }
            result.add("</behandlung>");
        }
    }

    private void renderBewegung(FalldatenPatientenbewegung bewegung, List<String> result) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<patientenbewegung");
        addField(stringBuilder, "beginn", bewegung.beginn);
        addField(stringBuilder, "ende", bewegung.ende);
        addField(stringBuilder, "art", bewegung.art);
        addField(stringBuilder, "burnr", bewegung.burnr);
        stringBuilder.append("/>");
        result.add(stringBuilder.toString());
    }

    /**
     * Each attribute is prefixed with a space so it can be appended right after the element name
     * or a previous attribute; null or empty values add nothing.
     */
    private void addField(StringBuilder stringBuilder, String key, String value) {
        if (value != null && !value.isEmpty()) {
            stringBuilder.append(" ").append(key).append("=\"").append(escape(value)).append("\"");
        }
    }

    /**
     * "&" must be replaced first, or the "&" in "&lt;" would become "&amp;lt;". Single quotes are
     * not escaped because every attribute is double-quoted.
     */
    private String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
