/*
 * One procedure of a case: its CHOP code, side, begin and operators.
 */
package splg.data.falldaten;

import java.util.List;

public class FalldatenBehandlung {
    /**
     * The position among the procedures for SwissDRG-style input, or the rang attribute in XML.
     */
    public int rang;
    public String code = "";
    public String seitigkeit = "";
    public String ambExt = "";
    public String beginn = "";
    /**
     * null until a parser finds operators for this procedure.
     */
    public List<FalldatenOperateur> operateure = null;
}
