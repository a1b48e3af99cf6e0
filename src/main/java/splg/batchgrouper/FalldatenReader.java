/*
 * Reads hospital case records in one of several input formats from a reader or a file, turns each
 * one into a Falldaten and hands it to the callback once it is complete. All reading happens
 * inside the constructor, which stores the callback, output and Bereich, dispatches to a
 * format-specific method and logs any exception that escapes it. Line-based formats group lines
 * into records and report a failing record to both output and log before going on. XML, JSON and
 * SPIGES input go to parsers that call the callback themselves, while the SQL formats run a query
 * and build each case from several result rows.
 */
package splg.batchgrouper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import splg.configuration.Spitaeler;
import splg.data.falldaten.AlterInTagen;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.FalldatenOperateur;
import splg.data.falldaten.FalldatenPatientenbewegung;
import splg.data.falldaten.Groupable;
import splg.data.falldaten.parser.BfsMsParser;
import splg.data.falldaten.parser.PrismaParser;
import splg.data.falldaten.parser.SpigesXmlParser;
import splg.data.falldaten.parser.SplgJsonParser;
import splg.data.falldaten.parser.SplgTextParser;
import splg.data.falldaten.parser.SplgXmlParser;
import splg.data.falldaten.parser.SwissDrgLegacyParser;
import splg.data.falldaten.parser.SwissDrgParser;
import splg.data.fallzuteilung.Bereich;
import splg.data.fileformat.FileFormat;
import splg.logoutput.Output;
import splg.logoutput.log.Log;

public class FalldatenReader {

    /**
     * Used for hospital code lookups through Spitaeler and passed on to the SPIGES parser.
     */
    private Bereich bereich;
    private Output output;
    /**
     * Hospital code from a BFS MS header line; it stays "-" when the input has no such header.
     */
    private String skz = "-";

    /**
     * Receives each finished case; both constructors set it first because every read method calls
     * it.
     */
    private FalldatenCallback callback;

    /**
     * Reads from an already open reader; erhebungsjahr is used only by the PRISMA format, and
     * errors in the XML, JSON and SPIGES formats name the input "-" because there is no file name.
     */
    public FalldatenReader(int erhebungsjahr, Reader reader, FileFormat inputFormat, Bereich bereich, Output output, FalldatenCallback callback) {

        this.callback = callback;

        this.output = output;
        this.bereich = bereich;
        try {
            // Unknown input is not read, but the reader is still closed here because the
            // try-with-resources below is skipped.
            if( inputFormat == FileFormat.UNKNOWN) {
                reader.close();
                return;
            }

            // Closing the BufferedReader also closes the reader it wraps.
            try (BufferedReader br = new BufferedReader(reader) ) {
                switch (inputFormat) {
                    case PRISMA -> readPrisma(br, erhebungsjahr);
                    case MS_BFS -> readBfsMs(br);
                    case SWISS_DRG_LEGACY -> readSwissDrgLegacy(br);
                    case SWISS_DRG -> readSwissDrg(br);
                    case SQL_QUERY -> readSQL(br);
                    case SQL_TEMPLATE -> readSQLTemplate(br);
                    case SPLG_TEXT -> readSplgText(br);
                    case SPLG_XML -> readSplgXml(br, "-");
                    case SPLG_JSON -> readSplgJson(br, "-");
                    case SPIGES_DATA -> readSpigesData(br,"-");
                }
            }
        } catch( Exception e ) {
            // Anything a read method lets through, such as a read error or a missing template,
            // ends the whole read here and is only logged.
            Log.log("Fehler beim Einlesen der Daten", e);
        }
    }


    /**
     * Opens the file with the encoding chosen by getFileEncoding and a buffer of one million
     * characters; PRISMA takes its survey year from the file name.
     */
    public FalldatenReader(File file, FileFormat inputFormat, Bereich bereich, Output output, FalldatenCallback callback) {

        this.callback = callback;

        this.output = output;
        this.bereich = bereich;
        try {
            // An unknown format is reported to both output and log, and the file is never opened.
            if( inputFormat == FileFormat.UNKNOWN) {
                output.append("Input Datei " + file.getName() + " hat unbekanntes Format und wird nicht gelesen");
                Log.log("Input Datei " + file.getName() + " hat unbekanntes Format und wird nicht gelesen");
                return;
            }

            try (BufferedReader br =  new BufferedReader(
                    new InputStreamReader(
                            new FileInputStream( file ), getFileEncoding(inputFormat)),
                    1_000_000) ) {
                switch (inputFormat) {
                    case PRISMA -> readPrisma(br, getErhebungsjahr(file.getName()));
                    case MS_BFS -> readBfsMs(br);
                    case SWISS_DRG_LEGACY -> readSwissDrgLegacy(br);
                    case SWISS_DRG -> readSwissDrg(br);
                    case SQL_QUERY -> readSQL(br);
                    case SQL_TEMPLATE -> readSQLTemplate(br);
                    case SPLG_TEXT -> readSplgText(br);
                    case SPLG_XML -> readSplgXml(br, file.getName());
                    case SPLG_JSON -> readSplgJson(br, file.getName());
                    case SPIGES_DATA -> readSpigesData(br, file.getName());
                }
            }
        } catch( Exception e ) {
            // This also covers a file that cannot be opened.
            Log.log("Fehler beim Einlesen der Datei " + file, e);
        }
    }

    /** =============================================================================================================
     *
     * Prisma
     *
     =============================================================================================================== */

    private void readPrisma( BufferedReader br, int erhebungsjahr ) throws Exception {

        // Each line is one PRISMA case. A bad line is reported by its 1-based number and skipped,
        // while an exception from readLine leaves the method and ends the read.
        String line;
        line = br.readLine();
        int lineNr = 1;
        while( line != null ) {
            try {
                Falldaten falldaten = PrismaParser.parse(line, erhebungsjahr);

                // An empty or missing hospital code is filled from the Spitaeler lookup, and if
                // that also yields nothing, "-" is used, so skz is never null or empty after these
                // two lines.
                falldaten.skz = or(falldaten.skz, Spitaeler.getKuerzel(bereich, falldaten.burnr, falldaten.plz, falldaten.standort));
                falldaten.skz = or(falldaten.skz, "-");

                // The callback sits inside the try, so an exception it throws is reported as a
                // parse failure of this line.
                callback.fall(falldaten);

            } catch( Exception e ) {
                output.append( "Failed to parse line " + lineNr );
                Log.log("Failed to parse line " + lineNr, e );
            }
            line = br.readLine();
            ++lineNr;
        }
    }

    /** =============================================================================================================
     *
     * SWISS DRG Legacy
     *
     =============================================================================================================== */

    private void readSwissDrgLegacy( BufferedReader br ) throws Exception {

        // One case per line as in readPrisma, but the hospital code is left as the parser sets it.
        String line;
        line = br.readLine();
        int lineNr = 1;
        while( line != null ) {
            try {
                Falldaten falldaten = SwissDrgLegacyParser.parse(line);

                callback.fall(falldaten);

            } catch( Exception e ) {
                output.append( "Failed to parse line " + lineNr );
                Log.log("Failed to parse line " + lineNr, e );
            }
            line = br.readLine();
            ++lineNr;
        }
    }

    /** =============================================================================================================
     *
     * SWISS DRG
     *
     =============================================================================================================== */

    private void readSwissDrg( BufferedReader br ) throws Exception {

        // Same line-per-case loop as readSwissDrgLegacy, using the current SwissDRG parser.
        String line;
        line = br.readLine();
        int lineNr = 1;
        while( line != null ) {
            try {
                Falldaten falldaten = SwissDrgParser.parse(line );

                callback.fall(falldaten);

            } catch( Exception e ) {
                output.append( "Failed to parse line " + lineNr );
                Log.log("Failed to parse line " + lineNr, e );
            }
            line = br.readLine();
            ++lineNr;
        }
    }

    /** =============================================================================================================
     *
     * Splg Text
     *
     =============================================================================================================== */

    private void readSplgText( BufferedReader br ) throws Exception {

        // Records in this format are three non-blank lines; "SPLG-INPUT" marker lines and blank
        // lines are skipped, so the markers may be present or absent.
        String line;
        line = br.readLine();

        int lineNr = 1;
        int count = 0;
        StringBuilder sb = new StringBuilder();

        while( line != null ) {
            // Trimming makes lines that hold only whitespace count as blank and lets an indented
            // marker be recognised.
            line = line.trim();
            if( !line.equals("SPLG-INPUT") && !line.isEmpty() ) {
                sb.append(line).append("\r\n");
                // After the third kept line the group is parsed with the marker put back in front.
                // Example: the lines SPLG-INPUT, a, an empty line, b, c give one case built from
                // a, b and c.
                if( ++count == 3) {
                    try {
                        Falldaten falldaten = SplgTextParser.parse("SPLG-INPUT\r\n" + sb.toString());
                        callback.fall(falldaten);
                    } catch (Exception e) {
                        // lineNr is the line that completed the group.
                        output.append("Failed to parse line " + lineNr);
                        Log.log("Failed to parse line " + lineNr, e);
                    }
                    // Resetting both the buffer and the counter starts the next record cleanly,
                    // even after a failed parse.
                    sb.setLength(0);
                    count = 0;
                }
            }
            line = br.readLine();
            ++lineNr;
        }
        // A trailing group of one or two lines is still handed to the parser; its error message
        // names the line count plus one, because lineNr has already moved past the end.
        if( sb.length() > 0 ) {
            try {
                Falldaten falldaten = SplgTextParser.parse("SPLG-INPUT\r\n" + sb.toString());
                callback.fall(falldaten);
            } catch (Exception e) {
                output.append("Failed to parse line " + lineNr);
                Log.log("Failed to parse line " + lineNr, e);
            }
        }
    }

    /** =============================================================================================================
     *
     * Splg Xml
     *
     =============================================================================================================== */

    private void readSplgXml( BufferedReader br, String name ) throws Exception {
        // The whole stream goes to the parser, which calls the callback itself; any failure is
        // reported once for the file as a whole, without a line number.
        try {
            SplgXmlParser.parseAll(br, callback);
        } catch( Exception e ) {
            output.append("Failed to parse xml file " + name);
            Log.log("Failed to parse xml file " + name, e );
        }
    }

    /** =============================================================================================================
     *
     * Splg Json
     *
     =============================================================================================================== */

    private void readSplgJson( BufferedReader br, String name ) throws Exception {
        // Same handling as the XML format, using the JSON parser.
        try {
            SplgJsonParser.parseAll(br, callback);
        } catch( Exception e ) {
            output.append("Failed to parse json file " + name);
            Log.log("Failed to parse json file " + name, e );
        }
    }

    /** =============================================================================================================
     *
     * Spiges Daten
     *
     =============================================================================================================== */

    private void readSpigesData( BufferedReader br, String name ) throws Exception {
        // Same handling as the XML format, except that the SPIGES parser also receives the
        // Bereich.
        try {
            SpigesXmlParser.parseAll(bereich,br, callback);
        } catch( Exception e ) {
            output.append("Failed to parse xml file " + name);
            Log.log("Failed to parse xml file " + name, e );
        }
    }


    /** =============================================================================================================
     *
     * BFS MS
     *
     =============================================================================================================== */

    private void readBfsMs( BufferedReader br ) throws Exception {
        // Records start at lines beginning with "MB" and run up to the next such line; an optional
        // leading "MX" line supplies the hospital code for all records.
        String line;
        line = br.readLine();
        int lineNr = 1;

        // Kopfzeile mit dem Spitalkürzel
        if (line != null && line.startsWith("MX")) {
            // split takes a regular expression, so the pipe is escaped; the code is the third
            // field, which the header must contain.
            String[] fields = line.split("\\|");
            skz = fields[2];
            line = br.readLine();
            ++lineNr;

            // erste MB-Zeile des ersten Datensatzes wird überlesen
            if (line != null && line.startsWith("MB")) {
                line = br.readLine();
                ++lineNr;
            }
        }

        StringBuilder sb = new StringBuilder();
        while( line != null ) {
            if (line.startsWith("MB")) {
                // The buffer is empty only before the first record, so an MB line there starts a
                // record instead of flushing an empty one.
                if (sb.length() > 0) {
                    try {
                        Falldaten falldaten = BfsMsParser.parse(sb.toString());

                        // The header code is checked against the hospital register separately for
                        // each case.
                        falldaten.skz =  getPatchedSKZ(skz, falldaten);

                        callback.fall(falldaten);
                    } catch (Exception e) {
                        // lineNr here is the MB line that starts the next record, not a line of
                        // the record that failed.
                        output.append("Failed to parse line " + lineNr);
                        Log.log("Failed to parse line " + lineNr, e);
                    }
                    // The current MB line is then appended below as the first line of the new
                    // record.
                    sb = new StringBuilder();
                }
            }
            sb.append(line).append("\r\n");
            line = br.readLine();
            ++lineNr;
        }
        // The last record has no MB line after it, so it is flushed after the loop.
        if( sb.length() > 0 ) {
            try {
                Falldaten falldaten = BfsMsParser.parse(sb.toString());

                falldaten.skz =  getPatchedSKZ(skz, falldaten);

                callback.fall(falldaten);
            } catch( Exception e ) {
                output.append( "Failed to parse line " + lineNr );
                Log.log("Failed to parse line " + lineNr, e );
            }
        }
    }

    /**
     * Uses the register's code instead of the header code when the header holds the literal "XYZ"
     * or Spitaeler knows the site, and keeps the header code when the lookup is null or empty. The
     * parameter shadows the field, so the header value stays unchanged for later records.
     */
    private String getPatchedSKZ(String skz, Falldaten falldaten) {

        if (skz.equals("XYZ") || Spitaeler.hasKuerzel(bereich, falldaten.burnr, falldaten.plz, falldaten.standort)) {
            String correctSkz = Spitaeler.getKuerzel(bereich, falldaten.burnr, falldaten.plz, falldaten.standort);
            if (correctSkz != null && !correctSkz.isEmpty()) {
                skz = correctSkz;
            }
        }

        return skz;
    }



    /** =============================================================================================================
     *
     * SQL Template / SQL Query
     *
     =============================================================================================================== */

    private void readSQLTemplate( BufferedReader br  ) throws Exception {
        // Builds SQL query input from a named template and the remaining lines, then reads it the
        // same way as SQL_QUERY input.
        String line;

        // The template name is the third space-separated token of the first line; for "-- template
        // cases" the file 12_SQL_Templates/template-cases.sql is used, relative to the working
        // directory.
        String templateName = br.readLine().split(" ")[2].trim();

        File f = new File( "12_SQL_Templates", "template-" + templateName + ".sql");
        if( !f.exists() ) {
            throw new Exception("Template file " + f + " does not exist");
        }

        // All lines after the first, joined with CRLF, form the text that replaces the
        // placeholder.
        StringBuilder sbwhere = new StringBuilder();
        line = br.readLine();
        while( line != null ) {
            sbwhere.append(line).append("\r\n");
            line = br.readLine();
        }

        StringBuilder sb = new StringBuilder();
        try( BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), StandardCharsets.UTF_8)) ) {
            line = r.readLine();
            while( line != null ) {
                // Every occurrence of {WHERE-CLAUSE} in each template line is replaced.
                sb.append(line.replace("{WHERE-CLAUSE}", sbwhere.toString() )).append("\r\n");
                line = r.readLine();
            }
        }

        // readSQL skips one line and then reads the connection string, so the template must start
        // with a line to skip followed by a "-- " line holding the connection URL.
        try( BufferedReader r = new BufferedReader( new StringReader(sb.toString())) ) {
            readSQL(r);
        }
    }


    /**
     * Writes only the result set that matches the case type, checked with Groupable:
     * rehabilitation first, then psychiatry, otherwise acute care. cw and ad are shared fields, so
     * each type writes its own weight and length of stay into them.
     */
    private static void setGroupingResults( Falldaten falldaten, String drg, String cw, String mdc, String pccl, String ad,
            String rcg, String rehaCW, String rehaAD, String pcg, String psyCW, String psyECWT, String psyAD ) {
        if( Groupable.isRehabilitation(falldaten)) {
            falldaten.rcg = rcg;
            falldaten.cw = rehaCW;
            falldaten.ad = rehaAD;
        } else if( Groupable.isPsychiatrie(falldaten)) {
            falldaten.pcg = pcg;
            falldaten.cw = psyCW;
            falldaten.ecwt = psyECWT;
            falldaten.ad = psyAD;
        } else {
            falldaten.drg = drg;
            falldaten.cw = cw;
            falldaten.mdc = mdc;
            falldaten.pccl = pccl;
            falldaten.ad = ad;
        }
    }

    /**
     * Runs a query given inside the input and assembles cases from its rows. Each row carries
     * eleven case columns, a table type in column 12 and semicolon-separated data in column 13;
     * rows must arrive grouped by techid, because a change of techid closes the current case.
     */
    private void readSQL( BufferedReader br  ) throws Exception {

        // Erste Zeile überlesen
        br.readLine();

        // The second line must start with "-- " followed by a JDBC connection string; the three
        // prefix characters are cut off without being checked.
        String connectionString = br.readLine().substring("-- ".length());

        // Everything after the connection line is the query text.
        String query = readQuery( br );

        try (Connection c  = DriverManager.getConnection(connectionString);
             Statement stmt = c.createStatement()) {

            ResultSet rs = stmt.executeQuery(query);

            Falldaten falldaten = null;

            String lastTechid = null;

            // Grouping Results
            String drg = "";
            String cw = "";
            String mdc = "";
            String pccl = "";
            String ad = "";

            String rcg = "";
            String rehaCW = "";
            String rehaAD = "";

            String pcg = "";
            String psyCW = "";
            String psyECWT = "";
            String psyAD = "";

            while( rs.next() ) {

                // or turns null and empty column values into "", so the key fields are never null;
                // table and data are taken as they are.
                String techid               = or(rs.getString(1), "");
                String erhebungsjahr        = or(rs.getString(2), "");
                String standortkanton       = or(rs.getString(3), "");
                String burnr                = or(rs.getString(4), "");
                String plz                  = or(rs.getString(5), "");
                String standort             = or(rs.getString(6), "");
                String fallid               = or(rs.getString(7), "");
                String wohnkanton           = or(rs.getString(8), "");
                String statistikfall 		= or(rs.getString(9), "");
                String behandlungsart       = or(rs.getString(10), "");
                String tarifsystem          = or(rs.getString(11), "");
                String table                = rs.getString(12);
                String data                 = rs.getString(13);

                // basis
                if( falldaten == null || !lastTechid.equals(techid) ) {

                    // The previous case is complete once a new techid appears, so its grouping
                    // results are applied and it is delivered before a new case replaces it.
                    if( falldaten != null ) {

                        setGroupingResults(falldaten, drg, cw, mdc, pccl, ad, rcg, rehaCW, rehaAD, pcg, psyCW, psyECWT, psyAD);

                        callback.fall(falldaten);
                    }

                    falldaten = new Falldaten();

                    falldaten.techid                    = techid;
                    falldaten.erhebungsjahr             = erhebungsjahr;
                    falldaten.standortkanton            = standortkanton;
                    falldaten.burnr                     = burnr;
                    falldaten.plz                       = plz;
                    falldaten.standort                  = standort;
                    falldaten.fallid                    = fallid;
                    falldaten.wohnkanton                = wohnkanton;
                    falldaten.statistikfall             = statistikfall;
                    falldaten.behandlungsart            = behandlungsart;
                    falldaten.tarifsystem               = tarifsystem;

                    // The hospital code comes from the register; the check below replaces a null
                    // result with "-".
                    falldaten.skz = Spitaeler.getKuerzel(bereich, falldaten.burnr, falldaten.plz, falldaten.standort);

                    lastTechid = techid;
                }

                if( falldaten.skz == null ) {
                    falldaten.skz = "-";
                }

                // The limit -1 keeps trailing empty fields, so "a;;" yields three fields and the
                // positional indexes stay valid.
                String[] fields = data.split(";", -1);
                // Rows with any other table value are ignored.
                switch( table ) {
                    case "0": // fall
                        // techid ist bereits gesetzt

                        falldaten.ed = fields[0];
                        // A case row needs at least 29 fields, indexes 0 to 28.
                        falldaten.agey = fields[1];
                        // Age in days is derived from fields 1, 0 and 2 through AlterInTagen.
                        falldaten.aged = AlterInTagen.get(fields[1], fields[0], fields[2] );
                        falldaten.dmb = fields[3];
                        falldaten.ggw = fields[4];
                        falldaten.ssw = fields[5];
                        falldaten.mk = fields[6];
                        falldaten.ea = fields[7];
                        falldaten.ave = fields[8];
                        falldaten.ana = fields[9];
                        falldaten.ei = fields[10];
                        falldaten.weg = fields[11];
                        falldaten.gew = fields[12];
                        falldaten.freiwilligkeit = fields[13];
                        falldaten.hktr = fields[14];
                        // Stored in locals and copied into Falldaten when the case is complete.
                        drg = fields[15];
                        cw = fields[16];
                        mdc = fields[17];
                        pccl = fields[18];
                        ad = fields[19];
                        rcg = fields[20];
                        rehaCW = fields[21];
                        rehaAD = fields[22];
                        pcg = fields[23];
                        psyCW = fields[24];
                        psyECWT = fields[25];
                        psyAD = fields[26];
                        falldaten.austritt = fields[27];
                        falldaten.zusatz = fields[28];
                        break;
                    case "1": // icd
                        {
                            // The incoming rank only decides the additional-code case; the stored
                            // rank is the list position, so the first diagnosis gets 0.
                            int rang = Integer.parseInt(fields[0]);

                            FalldatenDiagnose diagnose = new FalldatenDiagnose();
                            diagnose.rang = falldaten.diagnosen.size();
                            diagnose.code = fields[1];
                            diagnose.seitigkeit = (fields.length >= 3 ? fields[2] : "");

                            // Zusatzkode
                            // Rang 1, hat Hauptkode und muss Zusatz an Hauptkode anhängen
                            if (rang == 1 && falldaten.diagnosen.size() > 0) {
                                // Example: after a row adds code X as the first diagnosis, a later
                                // row with rank 1 and code Y sets Y as the zusatz of X and adds no
                                // diagnosis.
                                falldaten.diagnosen.get(0).zusatz = diagnose.code;
                            } else {
                                falldaten.diagnosen.add(diagnose);
                            }
                            break;
                        }
                    case "2": // icp
                        FalldatenBehandlung behandlung = new FalldatenBehandlung();

                        // Unlike diagnoses, the procedure rank is taken directly from the data;
                        // beginn is an optional fifth field.
                        behandlung.rang = Integer.parseInt(fields[0]);
                        behandlung.code = fields[1];
                        behandlung.seitigkeit = fields[2];
                        behandlung.ambExt = fields[3];
                        behandlung.beginn = (fields.length >= 5 ? fields[4] : "");

                        falldaten.behandlungen.add(behandlung);
                        break;
                    case "3": {
                        // op
                        FalldatenOperateur operateur = new FalldatenOperateur();

                        // Field 0 is not read.
                        operateur.gln = fields[1];
                        operateur.funktion = fields[2];
                        operateur.zulassung = fields[3];

                        // Field 4 is the 0-based position in the procedure list in row order, so
                        // procedure rows must come before their surgeon rows; an index at or
                        // beyond the list size is reported and the surgeon is dropped.
                        int interventionIndex = Integer.parseInt(fields[4]);
                        if (interventionIndex < falldaten.behandlungen.size()) {
                            FalldatenBehandlung behandlungOp = falldaten.behandlungen.get(interventionIndex);
                            // The list of surgeons is created on first use.
                            if( behandlungOp.operateure == null) {
                                behandlungOp.operateure = new ArrayList<>();
                            }
                            behandlungOp.operateure.add(operateur);
                        } else {
                            output.append("Operateur: invalid procedure index " + interventionIndex + ", ignore operateur");
                            Log.log("Operateur: invalid procedure index " + interventionIndex + ", ignore operateur");
                        }

                        break;
                    }
                    case "4": {
                        // transfers
                        FalldatenPatientenbewegung bewegung = new FalldatenPatientenbewegung();
                        // Transfer rows need at least four fields.
                        bewegung.beginn = fields[0];
                        bewegung.ende = fields[1];
                        bewegung.art = fields[2];
                        bewegung.burnr= fields[3];
                        falldaten.bewegungen.add(bewegung);
                        break;
                    }
                }
            }

            // The last case has no following techid change, so it gets its grouping results and
            // is delivered after the loop.
            if( falldaten != null ) {
                setGroupingResults(falldaten, drg, cw, mdc, pccl, ad, rcg, rehaCW, rehaAD, pcg, psyCW, psyECWT, psyAD);
                callback.fall(falldaten);
            }

        } catch( SQLException e ) {
            // Only SQL errors are handled here; other exceptions, such as a row with too few
            // fields, propagate to the constructor and end the read.
            output.append("Failed to query case " + e.getMessage());
            Log.log("Failed to query case", e);
        }
    }

    /**
     * Returns the fallback when s is null or empty, otherwise s.
     */
    private String or(String s, String s2) {
        if( s == null || s.isEmpty() ) {
            return s2;
        }
        return s;
    }

    /**
     * Only SQL_QUERY files are read as UTF-8; every other format, including the XML, JSON and
     * template formats that are not listed, falls back to ISO-8859-1.
     */
    private String getFileEncoding(FileFormat inputFormat) {
        switch( inputFormat ) {
            case PRISMA:
                return "ISO-8859-1";
            case MS_BFS:
                return "ISO-8859-1";
            case SWISS_DRG_LEGACY:
                return "ISO-8859-1";
            case SWISS_DRG:
                return "ISO-8859-1";
            case SQL_QUERY:
                return "UTF-8";
            case SPLG_TEXT:
                return "ISO-8859-1";
        }
        return "ISO-8859-1";
    }

    /**
     * Returns the rest of the reader with each line ended by CRLF, or an empty string when nothing
     * is left.
     */
    private String readQuery(BufferedReader br) throws IOException {
        String line;

        StringBuilder sb = new StringBuilder();
        line = br.readLine();
        while( line != null ) {
            sb.append(line).append("\r\n");
            line = br.readLine();
        }

        return sb.toString();
    }

    /**
     * Takes the two digits between an underscore and an "F"; because of greedy matching the last
     * such group wins. Example: "data_19F.dat" gives 2019. A name without the pattern is left
     * unchanged by replaceAll and yields Integer.MAX_VALUE, unless the whole name is exactly two
     * digits.
     */
    private int getErhebungsjahr( String name ) {
        String s = name.replaceAll( "^.*_(\\d\\d)F.*$", "$1");
        if( s.matches("^\\d\\d$")) {
            return 2_000 + Integer.parseInt(s);
        }
        return Integer.MAX_VALUE;
    }
}
