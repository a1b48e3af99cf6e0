/*
 * Classifies a case by its tarifsystem text; any other value, including "", is neither psychiatry
 * nor rehabilitation.
 */
package splg.data.falldaten;

/**
 * Tells from the SpiGes tarif code which Bereich a case belongs to.
 */
public class Groupable {
    public static boolean isPsychiatrie(Falldaten f) {
        return f.tarifsystem.equals("5") || f.tarifsystem.equals("6");
    }

    public static boolean isRehabilitation(Falldaten f) {
        return f.tarifsystem.equals("3") || f.tarifsystem.equals("4");
    }
}
