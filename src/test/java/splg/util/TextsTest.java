/*
 * Checks that the French and English text resources define exactly the same keys as the German
 * one.
 */
package splg.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class TextsTest {

	@Test
	void everyLanguageHoldsTheSameKeys() throws Exception {
		Properties de = load("de");
		for (String language : new String[] {"fr", "en"})
			assertEquals(de.keySet(), load(language).keySet(), language);
	}

	private static Properties load(String language) throws Exception {
		Properties p = new Properties();
		// The relative name resolves in the package of Texts; if a file is missing, the stream is
		// null and load throws.
		try (InputStream in = Texts.class.getResourceAsStream("texts_" + language + ".properties")) {
			p.load(in);
		}
		return p;
	}
}
