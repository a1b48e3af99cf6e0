/*
 * Turns a dotted definition version, optionally followed by an underscore suffix, into an
 * identifier that starts with A, P or R for the Bereich and joins the first and third version
 * parts with underscores.
 */
package splg.batchgrouper;

import splg.data.fallzuteilung.Bereich;

public class Defversion {

    public static String convertDefversion(Bereich bereich, String defversion) {

        String modifier = null;

        int pos = defversion.indexOf("_");
        if (pos != -1) {
            modifier = defversion.substring(pos + 1);
            defversion = defversion.substring(0, pos);
        }

        String[] elements = defversion.split("[.]");

        String art = "A";
        if (bereich == Bereich.Akutsomatik) {
            art = "A";
        } else if (bereich == Bereich.Psychiatrie) {
            art = "P";
        } else if (bereich == Bereich.Rehabilitation) {
            art = "R";
        }

        // The second part picks the form: "1.2.3" gives "A_1_3_lc", while "1.3.3_x" keeps the
        // suffix and gives "A_1_3_x".
        if (elements[1].equals("2")) {
            return art + "_" + elements[0] + "_" + elements[2] + "_lc";
        } else if (elements[1].equals("3")) {
            return art + "_" + elements[0] + "_" + elements[2] + (modifier == null ? "" : "_" + modifier);
        } else {
            return art + "_" + elements[0] + "_" + elements[2];
        }
    }
}
