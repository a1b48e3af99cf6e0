/*
 * Parses the line-based SPLG text format into a single Falldaten. parse splits the input into
 * trimmed lines and requires the first one to be SPLG-INPUT. It then dispatches each line by
 * prefix: ICD lines go to collectDiagnosen, CHOP lines to collectBehandlungen, BEWEGUNGEN lines to
 * collectBewegungen, and every other non-blank line to collectFields as semicolon-separated
 * key=value pairs. All collectors append to or overwrite fields of the same Falldaten, so lines
 * take effect in input order and later values replace earlier ones.
 */
package splg.data.falldaten.parser;

import java.util.ArrayList;

import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.FalldatenOperateur;
import splg.data.falldaten.FalldatenPatientenbewegung;
import splg.data.falldaten.Normalize;
import splg.util.Split;

public class SplgTextParser {

    /**
     * Parse a falldaten from text input.
     *
     * @throws IllegalStateException when a syntax error is encountered
     */
    public static Falldaten parse( final String text ) {
        // Trimming every line also removes a trailing \r, so CRLF input is read the same way as LF
        // input.
        String[] lines = text.split( "\n" );
        for ( int i = 0; i < lines.length; i++ ) {
            lines[ i ] = lines[ i ].trim();
        }
        // The header must be the exact first line, with no blank line before it. Empty input
        // yields one empty line and fails this check.
        if ( !lines[ 0 ].equals( "SPLG-INPUT" ) ) {
            throw new IllegalStateException( "Expected SPLG-INPUT line" );
        }

        Falldaten falldaten = new Falldaten();

        for ( String line : lines ) {
            // Uses startsWith, not equals, so a repeated header or any other line beginning with
            // SPLG-INPUT is skipped.
            if ( line.startsWith( "SPLG-INPUT" ) ) {
                continue;
            }
            // Prefix checks are case-sensitive and run before the field branch, so a field line
            // must not begin with ICD, CHOP or BEWEGUNGEN. Repeated ICD or CHOP lines append
            // further entries to the same lists.
            if ( line.startsWith( "ICD" ) ) {
                collectDiagnosen( falldaten, line.substring( "ICD".length() ).trim().split( ";" ) );
            } else if ( line.startsWith( "CHOP" ) ) {
                collectBehandlungen( falldaten, line.substring( "CHOP".length() ).trim().split( ";" ) );
            } else if ( line.startsWith( "BEWEGUNGEN" ) ) {
                collectBewegungen( falldaten, line.substring( "BEWEGUNGEN".length() ).trim().split( ";" ) );
            } else {
                if ( line.trim().isEmpty() ) {
                    continue;
                }
                collectFields( falldaten, line );
            }
        }

        return falldaten;
    }

    /**
     * Keys are matched case-insensitively but are not trimmed, so "BURNR=1" is accepted while
     * "burnr =1" throws as an unknown field. Splitting on "=" keeps only the text up to a second
     * "=", and an empty entry between ";;" also throws as an unknown field.
     */
    private static void collectFields( Falldaten falldaten, String line ) {
        String[] field = line.split( ";" );
        for ( String entry : field ) {
            String[] keyValue = entry.split( "=" );
            switch ( keyValue[ 0 ].toLowerCase() ) {
                // Several fields accept a short alias as well as the full name, and both spellings
                // write the same field.
                case "burnr":
                case "bur":
                    falldaten.burnr = keyValue[ 1 ].trim();
                    break;
                case "plz":
                    falldaten.plz = keyValue[ 1 ].trim();
                    break;
                case "standort":
                    falldaten.standort = keyValue[ 1 ].trim();
                    break;
                case "wkt":
                case "wohnkanton":
                    falldaten.wohnkanton = keyValue[ 1 ].trim();
                    break;
                case "skt":
                case "standortkanton":
                    falldaten.standortkanton = keyValue[ 1 ].trim();
                    break;
                case "ej":
                case "erhebungsjahr":
                    falldaten.erhebungsjahr = keyValue[ 1 ].trim();
                    break;
                case "fallid":
                    falldaten.fallid = keyValue[ 1 ].trim();
                    break;
                case "agey":
                    falldaten.agey = keyValue[ 1 ].trim();
                    break;
                case "aged":
                    falldaten.aged = keyValue[ 1 ].trim();
                    break;
                case "ssw":
                    // ssw, ggw and dmb are the only values passed through Normalize.number; all
                    // the others are stored as trimmed text.
                    falldaten.ssw = Normalize.number( keyValue[ 1 ].trim() );
                    break;
                case "ggw":
                    falldaten.ggw = Normalize.number( keyValue[ 1 ].trim() );
                    break;
                case "dmb":
                    falldaten.dmb = Normalize.number( keyValue[ 1 ].trim() );
                    break;
                case "ave":
                    falldaten.ave = keyValue[ 1 ].trim();
                    break;
                case "weg":
                    falldaten.weg = keyValue[ 1 ].trim();
                    break;
                case "pccl":
                    falldaten.pccl = keyValue[ 1 ].trim();
                    break;
                case "sn":
                    falldaten.sn = keyValue[ 1 ].trim();
                    break;
                case "skz":
                    falldaten.skz = keyValue[ 1 ].trim();
                    break;
                case "drg":
                    falldaten.drg = keyValue[ 1 ].trim();
                    break;
                case "cw":
                    falldaten.cw = keyValue[ 1 ].trim();
                    break;
                case "mdc":
                    falldaten.mdc = keyValue[ 1 ].trim();
                    break;
                case "ea":
                    falldaten.ea = keyValue[ 1 ].trim();
                    break;
                case "ad":
                    falldaten.ad = keyValue[ 1 ].trim();
                    break;
                case "ana":
                    falldaten.ana = keyValue[ 1 ].trim();
                    break;
                case "ed":
                    falldaten.ed = keyValue[ 1 ].trim();
                    break;
                case "mk":
                    falldaten.mk = keyValue[ 1 ].trim();
                    break;
                case "ei":
                    falldaten.ei = keyValue[ 1 ].trim();
                    break;
                case "gew":
                    falldaten.gew = keyValue[ 1 ].trim();
                    break;
                case "hktr":
                    falldaten.hktr = keyValue[ 1 ].trim();
                    break;
                case "pcg":
                    falldaten.pcg = keyValue[ 1 ].trim();
                    break;
                case "rcg":
                    falldaten.rcg = keyValue[ 1 ].trim();
                    break;
                case "ecwt":
                    falldaten.ecwt = keyValue[ 1 ].trim();
                    break;
                case "sfall":
                case "statistikfall":
                    falldaten.statistikfall = keyValue[ 1 ].trim();
                    break;
                case "behart":
                case "behandlungsart":
                    falldaten.behandlungsart = keyValue[ 1 ].trim();
                    break;
                case "soastat":
                case "tarifsystem":
                    falldaten.tarifsystem = keyValue[ 1 ].trim();
                    break;
                case "falltyp":
                    // The -1 limit keeps empty parts, so "1::3" sets behandlungsart to "". Unlike
                    // the JSON parser, a shorter falltyp such as "1" leaves the missing fields as
                    // they were. Whichever comes later, falltyp or sfall/behart/soastat, wins.
                    String[] falltypParts = keyValue[ 1 ].trim().split( ":", -1 );
                    if ( falltypParts == null ) {
                        break;
                    }
                    if ( falltypParts.length > 0 ) {
                        falldaten.statistikfall = falltypParts[ 0 ];
                    }
                    if ( falltypParts.length > 1 ) {
                        falldaten.behandlungsart = falltypParts[ 1 ];
                    }
                    if ( falltypParts.length > 2 ) {
                        falldaten.tarifsystem = falltypParts[ 2 ];
                    }
                    break;
                case "freiwilligkeit":
                    falldaten.freiwilligkeit = keyValue[ 1 ].trim();
                    break;
                case "austritt":
                    falldaten.austritt = keyValue[ 1 ].trim();
                    break;
                case "zusatz":
                    falldaten.zusatz = keyValue[ 1 ].trim();
                    break;
                default:
                    // Any unrecognised key aborts the whole parse with the IllegalStateException
                    // documented on parse.
                    throw new IllegalStateException( "Unknown field " + keyValue[ 0 ] );
            }
        }
    }

    /**
     * rang is the 0-based position within this ICD line and restarts at 0 on each ICD line. For
     * example, "A01:L:X" gives code A01, seitigkeit L and zusatz X, and "A01" alone leaves both of
     * the others as "". An ICD line with nothing after the prefix still yields one diagnose with
     * code "".
     */
    private static void collectDiagnosen( Falldaten falldaten, String[] list ) {
        int rang = 0;
        for ( String entry : list ) {
            String[] parts = entry.trim().split( ":" );
            FalldatenDiagnose diagnose = new FalldatenDiagnose();
            diagnose.rang = rang;
            diagnose.code = parts[ 0 ].trim();
            diagnose.seitigkeit = parts.length >= 2 ? parts[ 1 ].trim() : "";
            diagnose.zusatz = parts.length >= 3 ? parts[ 2 ].trim() : "";
            falldaten.diagnosen.add( diagnose );
            rang++;
        }
    }

    /**
     * As with diagnoses, rang counts from 0 within this CHOP line only.
     */
    private static void collectBehandlungen( Falldaten falldaten, String[] list ) {
        int rang = 0;
        for ( String entry : list ) {
            String operateure = null;
            // Everything from the first "[[" to the end of the entry is the operateur list. It is
            // cut off so that only the code part is split on ':'.
            int pos = entry.indexOf( "[[" );
            if ( pos != -1 ) {
                operateure = entry.substring( pos ).trim();
                entry = entry.substring( 0, pos ).trim();
            }
            // The entry layout is code:seitigkeit:ambExt:beginn; trailing parts may be omitted and
            // then default to "".
            String[] parts = entry.split( ":" );
            FalldatenBehandlung behandlung = new FalldatenBehandlung();
            behandlung.rang = rang;
            behandlung.code = parts[ 0 ].trim();
            behandlung.seitigkeit = parts.length >= 2 ? parts[ 1 ].trim() : "";
            behandlung.ambExt = parts.length >= 3 ? parts[ 2 ].trim() : "";
            behandlung.beginn = parts.length >= 4 ? parts[ 3 ].trim() : "";
            if ( operateure != null ) {
                if ( behandlung.operateure == null ) {
                    behandlung.operateure = new ArrayList<>();
                }
                for ( String operateurEntry : Split.list( ",", operateure ) ) {
                    // Each item from Split.list loses its first and last character, and ':' is
                    // turned into ';' so that either separator works. For example, "[111:2:3]"
                    // gives gln 111, funktion 2 and zulassung 3.
                    String operateurText = operateurEntry.substring( 1, operateurEntry.length() - 1 ).replace( ":", ";" );
                    FalldatenOperateur operateur = new FalldatenOperateur();
                    String[] operateurParts = operateurText.split( ";" );
                    operateur.gln = operateurParts[ 0 ];
                    // Exactly three parts select the newer form. Any other count is treated as the
                    // legacy gln;rolle, for example "[111;1]", and rolle is converted by
                    // FalldatenOperateur's helpers.
                    if ( operateurParts.length == 3 ) {
                        operateur.funktion = operateurParts[ 1 ];
                        operateur.zulassung = operateurParts[ 2 ];
                    } else { // legacy
                        String rolle = operateurParts[ 1 ];
                        operateur.funktion = FalldatenOperateur.getFunctionFromLegacyRolle(rolle);
                        operateur.zulassung = FalldatenOperateur.getZulassungFromLegacyRolle(rolle);
                    }
                    behandlung.operateure.add( operateur );
                }
            }
            falldaten.behandlungen.add( behandlung );
            rang++;
        }
    }

    /**
     * Entries have the form beginn:ende:art:burnr. An entry with fewer than four parts is dropped
     * without error, and parts beyond the fourth are ignored. The parts are not trimmed, so in
     * "a:b:c:d; e:f:g:h" the second beginn keeps its leading space.
     */
    private static void collectBewegungen( Falldaten falldaten, String[] list ) {
        for ( String entry : list ) {
            String[] parts = entry.split( ":" );
            if ( parts.length >= 4 ) {
                FalldatenPatientenbewegung patientenbewegung = new FalldatenPatientenbewegung();
                patientenbewegung.beginn = parts[ 0 ];
                patientenbewegung.ende = parts[ 1 ];
                patientenbewegung.art = parts[ 2 ];
                patientenbewegung.burnr = parts[ 3 ];
                falldaten.bewegungen.add( patientenbewegung );
            }
        }
    }
}
