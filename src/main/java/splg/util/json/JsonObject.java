/*
 * A JSON object whose members keep the input order; getString turns any member into text for the
 * definition readers.
 */
package splg.util.json;

import java.util.LinkedHashMap;
import java.util.Map;

public class JsonObject extends JsonValue {
	/**
	 * In the order of the input.
	 */
	public final Map<String, JsonValue> entries = new LinkedHashMap<>();

	public JsonObject() {
		super(null);
	}

	/**
	 * The value as text, or null when the key is missing or null.
	 */
	public String getString(String key) {
		return getString(key, null);
	}

	public String getString(String key, String defaultValue) {
		JsonValue value = entries.get(key);
		// A missing key and a JSON null both give the default.
		if (value == null || value.isNull())
			return defaultValue;
		// Non-strings give their JSON text: the number 10 gives "10", and a nested list gives its
		// elements' toString.
		return value.isString() ? value.asString().value : value.toString();
	}

	@Override
	public String toString() {
		return entries.toString();
	}
}
