/*
 * Holds one case as plain public fields that the parsers and readers fill in and that the grouper,
 * writer and summary read. Every scalar field is a string, so numbers and codes keep their input
 * text. The lists start empty rather than null, so consumers can call equals and iterate without
 * checks.
 */
package splg.data.falldaten;

import java.util.ArrayList;
import java.util.List;

/**
 * One case as read from any input format. Every field is "" until a parser sets it.
 */
public class Falldaten {
    public String techid = "";
    public String erhebungsjahr = "";
    public String burnr = "";
    public String plz = "";
    public String standort = "";
    public String standortkanton = "";
    public String wohnkanton = "";
    public String skz = "";
    public String fallid = "";
    /**
     * statistikfall, behandlungsart and tarifsystem together make up the key built by Falltyp.
     */
    public String statistikfall = "";
    public String behandlungsart = "";
    public String tarifsystem = "";
    public String agey = "";
    public String aged = "";
    public String ssw = "";
    public String ggw = "";
    public String dmb = "";
    public String ave = "";
    public String weg = "";
    public String pccl = "";
    public String sn = "";
    public String drg = "";
    public String cw = "";
    public String mdc = "";
    public String ea = "";
    public String ad = "";
    public String ana = "";
    public String ed = "";
    public String mk = "";
    public String ei = "";
    public String gew = "";
    public String hktr = "";
    public String pcg = "";
    public String rcg = "";
    public String ecwt = "";
    public String freiwilligkeit = "";
    public String austritt = "";
    public String zusatz = "";

    /**
     * Ranks come from the parser: the position for SwissDRG and BFS input, the rang attribute for
     * XML.
     */
    public List<FalldatenDiagnose> diagnosen = new ArrayList<>();
    public List<FalldatenBehandlung> behandlungen = new ArrayList<>();
    public List<FalldatenPatientenbewegung> bewegungen = new ArrayList<>();
}
