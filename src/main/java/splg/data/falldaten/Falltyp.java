/*
 * Builds the falltyp key of a case: a case with only tarifsystem 1 gives "::1".
 */
package splg.data.falldaten;

public class Falltyp {
    /**
     * statistikfall:behandlungsart:tarifsystem, or "" when all three are empty.
     */
    public static String get(Falldaten f) {
        if (f.statistikfall.isEmpty() && f.behandlungsart.isEmpty() && f.tarifsystem.isEmpty()) {
            return "";
        }
        return f.statistikfall + ":" + f.behandlungsart + ":" + f.tarifsystem;
    }
}
