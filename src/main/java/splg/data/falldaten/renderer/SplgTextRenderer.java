/*
 * Turns one Falldaten case into the line-based SPLG text input. The lines are an optional
 * SPLG-INPUT header, one line of semicolon-separated key=value case fields, an ICD line of
 * diagnoses, a CHOP line of treatments and, when movements exist, a BEWEGUNGEN line. render builds
 * these list elements in that fixed order by calling one private builder per line. Within the ICD,
 * CHOP and BEWEGUNGEN lines, entries are separated by semicolons and their parts by colons, and
 * trailing empty parts are cut off.
 */
package splg.data.falldaten.renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.FalldatenOperateur;
import splg.data.falldaten.FalldatenPatientenbewegung;
import splg.data.falldaten.Falltyp;

public class SplgTextRenderer {
    public List<String> render(Falldaten falldaten) {
        return render(falldaten, true);
    }

    /**
     * With with_mainheader false only the SPLG-INPUT line is left out, so the fields line comes
     * first. Because that line begins with "bur=" whenever burnr is set, FileFormat.detect still
     * reports SPLG_TEXT for it.
     */
    public List<String> render(Falldaten falldaten, boolean with_mainheader) {
        List<String> result = new ArrayList<>();
        if (with_mainheader) {
            result.add("SPLG-INPUT");
        }
        result.add(getFields(falldaten));
        result.add(getDiagnosen(falldaten));
        result.add(getBehandlungen(falldaten));
        // The BEWEGUNGEN line is written only for a case with movements.
        if (!falldaten.bewegungen.isEmpty()) {
            result.add(getBewegungen(falldaten));
        }
        return result;
    }

    /**
     * Keys here are short (bur, wkt, skt, ej), while SplgXmlRenderer writes the full field names.
     * The order is fixed and each key appears at most once. falltyp is derived from the whole case
     * by Falltyp.get rather than read from one field.
     */
    private String getFields(Falldaten falldaten) {
        StringBuilder stringBuilder = new StringBuilder();
        addField(stringBuilder, "bur", falldaten.burnr);
        addField(stringBuilder, "plz", falldaten.plz);
        addField(stringBuilder, "standort", falldaten.standort);
        addField(stringBuilder, "wkt", falldaten.wohnkanton);
        addField(stringBuilder, "skt", falldaten.standortkanton);
        addField(stringBuilder, "ej", falldaten.erhebungsjahr);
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
        // Drops the separator left by the last addField call. If every value was null or empty,
        // the builder is empty, nothing is cut and the line is an empty string.
        if (stringBuilder.length() > 0) {
            stringBuilder.setLength(stringBuilder.length() - 1);
        }
        return stringBuilder.toString();
    }

    /**
     * Null and empty values are skipped entirely, so a missing field leaves no key behind. For
     * example, burnr "123" and plz null give just "bur=123;".
     */
    private void addField(StringBuilder stringBuilder, String key, String value) {
        if (value != null && !value.isEmpty()) {
            stringBuilder.append(key).append("=").append(value).append(";");
        }
    }

    private String getDiagnosen(Falldaten falldaten) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("ICD ");
        for (FalldatenDiagnose diagnose : falldaten.diagnosen) {
            // Entries without a code are left out completely, even when side or addition are set.
            if (diagnose.code == null || diagnose.code.isEmpty()) {
                continue;
            }
            StringBuilder dStringBuilder = new StringBuilder();
            dStringBuilder.append(diagnose.code).append(":");
            if (diagnose.seitigkeit != null) {
                dStringBuilder.append(diagnose.seitigkeit);
            }
            dStringBuilder.append(":");
            if (diagnose.zusatz != null) {
                dStringBuilder.append(diagnose.zusatz);
            }
            dStringBuilder.append(":");
            String d = dStringBuilder.toString();
            // Every entry first gets all its colons, so each part keeps its position, and then
            // only trailing colons are stripped. Code A01 alone becomes "A01:::" and then "A01".
            // Side L gives "A01:L". Addition X without a side keeps the gap as "A01::X".
            while (d.endsWith(":")) {
                d = d.substring(0, d.length() - 1);
            }
            stringBuilder.append(d).append(";");
        }
        // Removes the last entry separator. With no usable diagnosis, the line stays "ICD " with
        // its trailing space.
        if (stringBuilder.toString().endsWith(";")) {
            stringBuilder.setLength(stringBuilder.length() - 1);
        }
        return stringBuilder.toString();
    }

    private String getBehandlungen(Falldaten falldaten) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("CHOP ");
        for (FalldatenBehandlung behandlung : falldaten.behandlungen) {
            if (behandlung.code == null || behandlung.code.isEmpty()) {
                continue;
            }
            StringBuilder bStringBuilder = new StringBuilder();
            bStringBuilder.append(behandlung.code).append(":");
            if (behandlung.seitigkeit != null) {
                bStringBuilder.append(behandlung.seitigkeit);
            }
            bStringBuilder.append(":");
            if (behandlung.ambExt != null) {
                bStringBuilder.append(behandlung.ambExt);
            }
            bStringBuilder.append(":");
            if (behandlung.beginn != null) {
                bStringBuilder.append(behandlung.beginn);
            }
            // Operators follow beginn directly, with no colon, as a bracketed list of
            // [gln:funktion:zulassung] groups joined by commas, e.g. "[[g1:f1:z1],[g2:f2:z2]]".
            if (behandlung.operateure != null && !behandlung.operateure.isEmpty()) {
                bStringBuilder.append("[");
                for (FalldatenOperateur operateur : behandlung.operateure) {
                    bStringBuilder.append("[");
                    bStringBuilder.append(operateur.gln);
                    bStringBuilder.append(":");
                    bStringBuilder.append(operateur.funktion);
                    bStringBuilder.append(":");
                    bStringBuilder.append(operateur.zulassung);
                    bStringBuilder.append("]");
                    bStringBuilder.append(",");
                }
                // Removes the comma after the last operator group; the list is non-empty here, so
                // there is always one to remove.
                bStringBuilder.setLength(bStringBuilder.length() - 1);
                bStringBuilder.append("]");
            }
            String b = bStringBuilder.toString();
            // When an operator list was added, the string ends with "]", so empty seitigkeit,
            // ambExt or beginn parts stay as colons, e.g. "C1:::[[g:f:z]]".
            while (b.endsWith(":")) {
                b = b.substring(0, b.length() - 1);
            }
            stringBuilder.append(b).append(";");
        }
        if (stringBuilder.toString().endsWith(";")) {
            stringBuilder.setLength(stringBuilder.length() - 1);
        }
        return stringBuilder.toString();
    }

    private String getBewegungen(Falldaten falldaten) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("BEWEGUNGEN ");
        for (FalldatenPatientenbewegung bewegung : falldaten.bewegungen) {
            StringBuilder bStringBuilder = new StringBuilder();
            // No movement is skipped, unlike diagnoses and treatments, and null parts become empty
            // strings. A movement with all four parts null reduces to ":::", which is trimmed to
            // an empty entry between semicolons.
            bStringBuilder.append(Objects.toString(bewegung.beginn, "")).append(":");
            bStringBuilder.append(Objects.toString(bewegung.ende, "")).append(":");
            bStringBuilder.append(Objects.toString(bewegung.art, "")).append(":");
            bStringBuilder.append(Objects.toString(bewegung.burnr, ""));
            String b = bStringBuilder.toString();
            while (b.endsWith(":")) {
                b = b.substring(0, b.length() - 1);
            }
            stringBuilder.append(b).append(";");
        }
        if (stringBuilder.toString().endsWith(";")) {
            stringBuilder.setLength(stringBuilder.length() - 1);
        }
        return stringBuilder.toString();
    }
}
