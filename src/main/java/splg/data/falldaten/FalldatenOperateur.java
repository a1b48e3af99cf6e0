/*
 * One operator of a procedure, given by GLN, function and admission, plus the mapping from the
 * single rolle value of legacy data.
 */
package splg.data.falldaten;

public class FalldatenOperateur {
    public String gln = "";
    public String funktion = "";
    public String zulassung = "";

    /**
     * The legacy rolle is the funktion itself.
     */
    public static String getFunctionFromLegacyRolle(String rolle) {
        return rolle;
    }

    /**
     * Legacy data knows no zulassung; every operator counts as admitted.
     */
    public static String getZulassungFromLegacyRolle(String rolle) {
        // The rolle argument is not read.
        return "1";
    }
}
