package splg.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class TextsTest {

	@Test
	void languageAndMissingKey() {
		assertEquals("Fälle", Texts.get("de").text("batch_faelle"));
		assertEquals("L'entrée x n'existe pas.", String.format(Texts.get("fr").text("batch_input_existiert_nicht"), "x"));
		assertEquals("kein_text", Texts.get("en").text("kein_text"));
	}

	@Test
	void everyLanguageHoldsTheSameKeys() throws Exception {
		Properties de = load("de");
		for (String language : new String[] {"fr", "en"})
			assertEquals(de.keySet(), load(language).keySet(), language);
	}

	private static Properties load(String language) throws Exception {
		Properties p = new Properties();
		try (InputStream in = Texts.class.getResourceAsStream("texts_" + language + ".properties")) {
			p.load(in);
		}
		return p;
	}
}
