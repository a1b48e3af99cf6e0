/*
 * Loads the program's texts for one language and returns a key unchanged when its text is missing.
 */
package splg.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The program's texts in German, French and English (splg/util/texts_*.properties, UTF-8).
 */
public class Texts {
	private final ResourceBundle bundle;

	private Texts(String language) {
		// The no-fallback control stops the lookup from falling back to the default locale's
		// bundle, so a language loads its own file or the base one.
		bundle = ResourceBundle.getBundle("splg.util.texts", Locale.forLanguageTag(language), ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
	}

	public static Locale getLocale() {
		return Locale.getDefault();
	}

	/**
	 * The texts in the default locale's language when it is de, fr or en, else in German.
	 */
	public static Texts get() {
		String language = getLocale().getLanguage();
		// Example: a default locale of fr_CH gives fr, and it_CH gives de.
		return get(language.equals("fr") || language.equals("en") ? language : "de");
	}

	public static Texts get(String language) {
		return new Texts(language);
	}

	/**
	 * The key itself when there is no such text.
	 */
	public String text(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			// Returning the key keeps the output readable when a text is missing.
			return key;
		}
	}
}
