/*
 * Maps JSON case records onto Falldaten objects, mirroring the line format that SplgTextParser
 * reads. parseAll hands the reader to JsonParser and, for each object it delivers, copies the
 * top-level fields, the falltyp triple, and the diagnosen, behandlungen (with their operateure)
 * and patientenbewegungen lists, then passes the finished Falldaten to the callback. parse wraps
 * parseAll for a single string: its callback stores the first case and throws
 * FoundFalldatenException to stop further parsing. The two or helpers supply the defaulting rule
 * used throughout, where missing values, JSON null and empty strings become the given default.
 */
package splg.data.falldaten.parser;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

import splg.batchgrouper.FalldatenCallback;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.FalldatenOperateur;
import splg.data.falldaten.FalldatenPatientenbewegung;
import splg.util.json.JsonObject;
import splg.util.json.JsonParser;
import splg.util.json.JsonValue;

/**
 * Clone of {@link SplgTextParser} but parsing JSON input.
 */
public class SplgJsonParser {

    /**
     * Thrown from the callback in parse only to abort the JsonParser run once the first case has
     * been captured; it carries no data of its own.
     */
    private static class FoundFalldatenException extends RuntimeException {
    }

    /**
     * Parse a falldaten from text input, returning the first fall found.
     * Returns null if the input could not be parsed as a falldaten.
     */
    public static Falldaten parse( final String text ) {
        // One-element array because the lambda can only capture effectively final locals, yet it
        // still has to hand the case back out.
        final Falldaten[] holder = new Falldaten[1];
        FalldatenCallback callback = fall -> {
            holder[0] = fall;
            // Stops the parse right after the first case; without this, parseAll would keep
            // reading and each later case would overwrite holder[0].
            throw new FoundFalldatenException();
        };
        try {
            parseAll( new StringReader( text ), callback );
        }
        catch ( FoundFalldatenException e )
        {
            // expected
        }
        catch ( Exception e ) {}
        // Every other exception is swallowed as well, so the result is null when no case was
        // completed, whether the input held no objects or parsing failed before the first one
        // finished.
        return holder[0];
    }

    /**
     * Parse all falldaten from a reader, invoking the callback for each completed falldaten.
     * Throws when parsing failed.
     */
    public static void parseAll( final Reader reader, FalldatenCallback callback ) throws Exception {
        // Each object the JsonParser yields is treated as one case, and the lambda builds a fresh
        // Falldaten for it, so no state carries over between cases.
        new JsonParser( reader ).withListid( "splg-json" ).parse(
                ( obj ) -> {
                    Falldaten falldaten = new Falldaten();
                    // Scalar fields all go through or(..., ""). An absent key, a JSON null and an
                    // empty string therefore all end up as "", while numbers or booleans are
                    // stored as their toString text.
                    falldaten.burnr = or( obj.entries.get( "burnr" ), "" );
                    falldaten.plz = or( obj.entries.get( "plz" ), "" );
                    falldaten.standort = or( obj.entries.get( "standort" ), "" );
                    falldaten.wohnkanton = or( obj.entries.get( "wohnkanton" ), "" );
                    falldaten.standortkanton = or( obj.entries.get( "standortkanton" ), "" );
                    falldaten.erhebungsjahr = or( obj.entries.get( "erhebungsjahr" ), "" );
                    // falltyp is read without or. If it is absent or "-", statistikfall,
                    // behandlungsart and tarifsystem keep whatever value Falldaten starts them
                    // with.
                    String falltyp = obj.entries.get( "falltyp" ) == null ? null : obj.entries.get( "falltyp" ).asString().value;
                    if (falltyp != null && !falltyp.equals( "-" )) {
                        // The -1 limit keeps trailing empty parts, so "1:2:" gives three parts and
                        // tarifsystem becomes "". A plain "1" sets statistikfall and blanks the
                        // other two.
                        String[] parts = falltyp.split( ":", -1 );
                        falldaten.statistikfall = parts.length > 0 ? parts[0] : "";
                        falldaten.behandlungsart = parts.length > 1 ? parts[1] : "";
                        falldaten.tarifsystem = parts.length > 2 ? parts[2] : "";
                    }
                    falldaten.fallid = or(obj.entries.get( "fallid" ), "");
                    falldaten.agey = or(obj.entries.get( "agey" ), "");
                    falldaten.aged = or(obj.entries.get( "aged" ), "");
                    falldaten.ssw = or(obj.entries.get( "ssw" ), "");
                    falldaten.ggw = or(obj.entries.get( "ggw" ), "");
                    falldaten.dmb = or(obj.entries.get( "dmb" ), "");
                    falldaten.ave = or(obj.entries.get( "ave" ), "");
                    falldaten.weg = or(obj.entries.get( "weg" ), "");
                    falldaten.pccl = or(obj.entries.get( "pccl" ), "");
                    falldaten.sn = or(obj.entries.get( "sn" ), "");
                    falldaten.skz = or(obj.entries.get( "skz" ), "");
                    falldaten.drg = or(obj.entries.get( "drg" ), "");
                    falldaten.cw = or(obj.entries.get( "cw" ), "");
                    falldaten.mdc = or(obj.entries.get( "mdc" ), "");
                    falldaten.ea = or(obj.entries.get( "ea" ), "");
                    falldaten.ad = or(obj.entries.get( "ad" ), "");
                    falldaten.ana = or(obj.entries.get( "ana" ), "");
                    falldaten.ed = or(obj.entries.get( "ed" ), "");
                    falldaten.mk = or(obj.entries.get( "mk" ), "");
                    falldaten.ei = or(obj.entries.get( "ei" ), "");
                    falldaten.gew = or(obj.entries.get( "gew" ), "");
                    falldaten.hktr = or(obj.entries.get( "hktr" ), "");
                    falldaten.pcg = or(obj.entries.get( "pcg" ), "");
                    falldaten.rcg = or(obj.entries.get( "rcg" ), "");
                    falldaten.ecwt = or(obj.entries.get( "ecwt" ), "");
                    falldaten.freiwilligkeit = or(obj.entries.get( "freiwilligkeit" ), "");
                    falldaten.austritt = or(obj.entries.get( "austritt" ), "");
                    falldaten.zusatz = or(obj.entries.get( "zusatz" ), "");
                    JsonValue jsonDiagnosen = obj.entries.get( "diagnosen" );
                    // A diagnosen value that is not a list is ignored, and non-object elements
                    // inside the list are skipped, so malformed entries drop out instead of
                    // failing the whole case.
                    if (jsonDiagnosen != null && jsonDiagnosen.isList()) {
                        for (JsonValue jsonDiagnose : jsonDiagnosen.asList().elements) {
                            if (!jsonDiagnose.isObject()) {
                                continue;
                            }
                            JsonObject jsonDiagnoseObj = jsonDiagnose.asObject();
                            FalldatenDiagnose diagnose = new FalldatenDiagnose();
                            diagnose.code = or(jsonDiagnoseObj.entries.get( "code" ), "");
                            diagnose.zusatz = or(jsonDiagnoseObj.entries.get( "zusatz" ), "");
                            diagnose.seitigkeit = or(jsonDiagnoseObj.entries.get( "seitigkeit" ), "");
                            try {
                                // A missing or empty rang defaults to "0". Text that is not an
                                // integer, such as "2.0" or "x", also ends up as rang 0 through
                                // the catch.
                                diagnose.rang = Integer.parseInt(or(jsonDiagnoseObj.entries.get( "rang" ), "0"));
                            } catch (NumberFormatException e) {
                                diagnose.rang = 0;
                            }
                            falldaten.diagnosen.add( diagnose );
                        }
                    }
                    JsonValue jsonBehandlungen = obj.entries.get( "behandlungen" );
                    if (jsonBehandlungen != null && jsonBehandlungen.isList()) {
                        for (JsonValue jsonBehandlung : jsonBehandlungen.asList().elements) {
                            if (!jsonBehandlung.isObject()) {
                                continue;
                            }
                            JsonObject jsonBehandlungObj = jsonBehandlung.asObject();
                            FalldatenBehandlung behandlung = new FalldatenBehandlung();
                            behandlung.code = or(jsonBehandlungObj.entries.get( "code" ), "");
                            behandlung.seitigkeit = or(jsonBehandlungObj.entries.get( "seitigkeit" ), "");
                            // The JSON key is the lowercase ambext, while the field is ambExt.
                            behandlung.ambExt = or(jsonBehandlungObj.entries.get( "ambext" ), "");
                            behandlung.beginn = or(jsonBehandlungObj.entries.get( "beginn" ), "");
                            try {
                                behandlung.rang = Integer.parseInt(or(jsonBehandlungObj.entries.get( "rang" ), "0"));
                            } catch (NumberFormatException e) {
                                behandlung.rang = 0;
                            }
                            JsonValue jsonOperateure = jsonBehandlungObj.entries.get( "operateure" );
                            if (jsonOperateure != null && jsonOperateure.isList()) {
                                // The list is created only when the JSON carries an operateure
                                // list, so a behandlung without that key keeps whatever operateure
                                // value FalldatenBehandlung starts with.
                                if (behandlung.operateure == null) {
                                    behandlung.operateure = new ArrayList<>();
                                }
                                for (JsonValue jsonOperateurValue : jsonOperateure.asList().elements) {
                                    if (!jsonOperateurValue.isObject()) {
                                        continue;
                                    }
                                    String gln = or(jsonOperateurValue.asObject().entries.get( "gln" ), "");
                                    if (gln == null) {
                                        continue;
                                    }
                                    FalldatenOperateur operateur = new FalldatenOperateur();
                                    operateur.gln = gln;
                                    // The presence of a rolle key selects the legacy form, even
                                    // when funktion and zulassung are also given. The rolle text
                                    // is converted into both values by FalldatenOperateur's
                                    // helpers, with "1" substituted when rolle is empty.
                                    if (jsonOperateurValue.asObject().entries.get( "rolle" ) != null) { // legacy
                                        String rolle = or( jsonOperateurValue.asObject().entries.get( "rolle" ), "" );
                                        operateur.funktion = FalldatenOperateur.getFunctionFromLegacyRolle( or( rolle, "1" ) );
                                        operateur.zulassung = FalldatenOperateur.getZulassungFromLegacyRolle( or( rolle, "1" ) );
                                    } else {
                                        // In the newer form, funktion and zulassung are read
                                        // directly, and each defaults to "1" when it is absent,
                                        // null or empty.
                                        operateur.funktion = or( jsonOperateurValue.asObject().entries.get( "funktion" ), "1" );
                                        operateur.zulassung = or( jsonOperateurValue.asObject().entries.get( "zulassung" ), "1" );
                                    }
                                    behandlung.operateure.add( operateur );
                                }
                            }
                            falldaten.behandlungen.add( behandlung );
                        }
                    }
                    JsonValue jsonPatientenbewegungen = obj.entries.get( "patientenbewegungen" );
                    if (jsonPatientenbewegungen != null && jsonPatientenbewegungen.isList()) {
                        for (JsonValue jsonPatientenbewegung : jsonPatientenbewegungen.asList().elements) {
                            if (!jsonPatientenbewegung.isObject()) {
                                continue;
                            }
                            JsonObject jsonPatientenbewegungObj = jsonPatientenbewegung.asObject();
                            FalldatenPatientenbewegung patientenbewegung = new FalldatenPatientenbewegung();
                            // Bewegungen are read with JsonObject.getString and "" as the
                            // fallback, not with the or helper.
                            patientenbewegung.beginn = jsonPatientenbewegungObj.getString( "beginn", "" );
                            patientenbewegung.ende = jsonPatientenbewegungObj.getString( "ende", "" );
                            patientenbewegung.art = jsonPatientenbewegungObj.getString( "art", "" );
                            patientenbewegung.burnr = jsonPatientenbewegungObj.getString( "burnr", "" );
                            falldaten.bewegungen.add( patientenbewegung );
                        }
                    }

                    // Called only after all nested lists are filled, so the callback always
                    // receives a complete case; in parse, this is the point where the first-case
                    // abort happens.
                    callback.fall(falldaten);
                }
        );
    }

    /**
     * The checks run in this order so that null and empty strings fall back to the default before
     * a string value is returned. Any non-string value, for example a number, is returned as its
     * JsonValue toString text.
     */
    private static String or(final JsonValue value, final String defaultValue) {
        if (value == null || value.isNull()) {
            return defaultValue;
        }
        if (value.isString() && value.asString().value.isEmpty()) {
            return defaultValue;
        }
        if (value.isString()) {
            return value.asString().value;
        }
        return value.toString();
    }

    /**
     * String overload used for the rolle fallback: null or "" yields the default, and anything
     * else is returned unchanged.
     */
    private static String or(final String value, final String defaultValue) {
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        return value;
    }
}
