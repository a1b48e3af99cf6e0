/*
 * Guesses the format of input data from its first bytes. detect first runs the SpiGes XML checks,
 * which parse the data and look for an Unternehmen element in a matching namespace. It then tests
 * the trimmed, upper-cased first line against a fixed sequence of prefix, separator-count and
 * pattern rules, returning the first format that fits. Because the checks run in a set order,
 * earlier rules win when data could match several. UNKNOWN is returned for null data, for a file
 * that cannot be read and when no rule applies.
 */
package splg.data.fileformat;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public enum FileFormat {
    PRISMA,
    MS_BFS,
    SDEP_ZH,

    SWISS_DRG_LEGACY,
    SWISS_DRG,

    SQL_QUERY,
    SQL_TEMPLATE,
    OPERATEURE,

    SPLG_TEXT,
    SPLG_XML,
    SPLG_JSON,

    SPIGES_DATA,
    SPIGES_IDS,

    REDIRECT,

    UNKNOWN;

    /**
     * Only the result of one read of at most 50240 bytes is examined. For an unreadable or empty
     * file, readBeginning yields null, which detect(byte[]) maps to UNKNOWN.
     */
    public static FileFormat detect(File file) {
        byte[] beginning = readBeginning(file);
        return detect(beginning);
    }

    /**
     * Strings are encoded as UTF-8, so text input goes through the same byte-level checks as file
     * input.
     */
    public static FileFormat detect(String data) {
        if (data == null) {
            return UNKNOWN;
        }
        return detect(data.getBytes(StandardCharsets.UTF_8));
    }

    public static FileFormat detect(byte[] data) {
        if (data == null) {
            return UNKNOWN;
        }
        if (isSpigesDataXml(data)) {
            return SPIGES_DATA;
        }
        if (isSpigesIdsXml(data)) {
            return SPIGES_IDS;
        }
        String first_line = getFirstLine(data);
        if (first_line == null) {
            return UNKNOWN;
        }
        // Upper-casing makes every prefix test case-insensitive, so "<?xml" matches "<?XML". The
        // later toLowerCase calls compare lower-case keys against this upper-cased line.
        first_line = first_line.trim().toUpperCase();

        if (first_line.startsWith("-- SQL-SPLG-GROUPER")) {
            return SQL_QUERY;
        }
        if (first_line.startsWith("-- TEMPLATE")) {
            return SQL_TEMPLATE;
        }
        if (first_line.startsWith("-- REDIRECT")) {
            return REDIRECT;
        }

        if (first_line.startsWith("OPERATEURE")) {
            return OPERATEURE;
        }

        if (first_line.startsWith("SPLG-INPUT") ||
                first_line.toLowerCase().startsWith("burnr=") || first_line.toLowerCase().startsWith("bur=")) {
            return SPLG_TEXT;
        }
        // Header-less SplgXmlRenderer output begins with "<fall", which matches here.
        if (first_line.startsWith("<?XML") || first_line.contains("<SPLG-XML") || first_line.startsWith("<FALL")) {
            return SPLG_XML;
        }
        if (first_line.contains("SPLG-JSON") || first_line.startsWith("{")) {
            return SPLG_JSON;
        }

        if (first_line.startsWith("ZK|") || first_line.startsWith("ZO|")) {
            return SDEP_ZH;
        }
        // split without a limit drops trailing empty fields, so trailing empty columns do not
        // count towards the six tab-separated fields needed.
        if (first_line.split("\t").length > 5) {
            return PRISMA;
        }
        if (first_line.split("\\|", -1).length > 5 &&
                (first_line.startsWith("MX") || first_line.startsWith("MB"))) {
            return MS_BFS;
        }

        // The limit -1 keeps trailing empty fields in the count. A line with exactly 14 fields
        // whose third field holds digits and pipes is SWISS_DRG. This rule comes before the legacy
        // rule because a third field of digits alone satisfies both patterns.
        if (first_line.split(";", -1).length == 14 &&
                first_line.matches("^\\w*;\\d*;[0-9|]*;\\d*;[MW];.*$")) {
            return SWISS_DRG;
        }
        if (first_line.split(";", -1).length > 5 &&
                first_line.matches("^\\w*;\\d*;\\d*;\\d*;[MW];.*$")) {
            return SWISS_DRG_LEGACY;
        }

        return UNKNOWN;
    }

    // Thrown to stop parsing as soon as the root element has been recognized
    private static class QuitSAXParseException extends SAXException {
    }

    // Keeps the detection parser from resolving external entities and DTDs
    private static void disableExternalEntities(SAXParserFactory factory) {
        // Each feature is set in its own try, so an unsupported one does not stop the others from
        // being disabled.
        try {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (Exception e) {
            // feature not supported
        }
        try {
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            // feature not supported
        }
        try {
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Exception e) {
            // feature not supported
        }
    }

    private static boolean isSpigesDataXml(byte[] data) {
        // The one-element array lets the anonymous handler report its result, since it may only
        // capture effectively final locals. Every exception is swallowed, including the
        // QuitSAXParseException thrown on a match and parse errors on non-XML or truncated data.
        // The flag set before that point decides the answer, and a match counts as soon as its
        // start tag is read.
        final boolean[] result = new boolean[1];
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            disableExternalEntities(factory);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setErrorHandler(null);
            reader.setContentHandler(new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    // Namespace awareness makes uri carry the namespace. An Unternehmen element at
                    // any depth qualifies when its namespace contains spiges-data.
                    if (localName.equals("Unternehmen") && uri.indexOf("spiges-data") != -1) {
                        result[0] = true;
                        throw new QuitSAXParseException();
                    }
                }
            });
            reader.parse(new InputSource(new ByteArrayInputStream(data)));
        } catch (Exception e) {
            // ignore
        }
        return result[0];
    }

    /**
     * Mirrors isSpigesDataXml but looks for spiges-ids in the namespace; detect runs the data
     * check first.
     */
    private static boolean isSpigesIdsXml(byte[] data) {
        final boolean[] result = new boolean[1];
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            disableExternalEntities(factory);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setErrorHandler(null);
            reader.setContentHandler(new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    if (localName.equals("Unternehmen") && uri.indexOf("spiges-ids") != -1) {
                        result[0] = true;
                        throw new QuitSAXParseException();
                    }
                }
            });
            reader.parse(new InputSource(new ByteArrayInputStream(data)));
        } catch (Exception e) {
            // ignore
        }
        return result[0];
    }

    private static byte[] readBeginning(File file) {
        try {
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[50240];
                int len = in.read(buffer);
                byte[] result = new byte[len];
                for (int i = 0; i < len; i++) {
                    result[i] = buffer[i];
                }
                return result;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Bytes are decoded with the platform default charset. For empty data readLine returns null,
     * which detect turns into UNKNOWN.
     */
    private static String getFirstLine(byte[] bytes) {
        try {
            return new BufferedReader(new StringReader(new String(bytes))).readLine();
        } catch (Exception e) {
            return null;
        }
    }
}
