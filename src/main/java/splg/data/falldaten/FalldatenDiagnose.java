/*
 * One diagnosis of a case; for SwissDRG-style input, rang 0 is the main diagnosis.
 */
package splg.data.falldaten;

public class FalldatenDiagnose {
    public int rang;
    public String code = "";
    public String seitigkeit = "";
    public String zusatz = "";
}
