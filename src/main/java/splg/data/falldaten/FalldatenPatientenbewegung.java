/*
 * One patient movement of a case: its start, end, kind and the site's burnr.
 */
package splg.data.falldaten;

public class FalldatenPatientenbewegung {
    public String beginn = "";
    public String ende = "";
    public String art = "";
    public String burnr = "";
}
