/*
 * Base of the JSON node types: the subclass gives the kind, and plain instances hold the text of
 * numbers and literals.
 */
package splg.util.json;

/**
 * A JSON value. Numbers, true, false and null are kept as their own text.
 */
public class JsonValue {
	private final String text;

	JsonValue(String text) {
		this.text = text;
	}

	/**
	 * Only the literal null; a JSON string is never null.
	 */
	public boolean isNull() {
		// The isString test keeps the string "null" from counting as JSON null.
		return !isString() && "null".equals(text);
	}

	public boolean isString() {
		return this instanceof JsonString;
	}

	public boolean isList() {
		return this instanceof JsonList;
	}

	public boolean isObject() {
		return this instanceof JsonObject;
	}

	/**
	 * On JSON null, a JsonString whose value is null.
	 */
	public JsonString asString() {
		// Any other non-string, such as a number, throws ClassCastException.
		return isNull() ? new JsonString(null) : (JsonString) this;
	}

	public JsonList asList() {
		return (JsonList) this;
	}

	public JsonObject asObject() {
		return (JsonObject) this;
	}

	@Override
	public String toString() {
		// Null for objects and lists unless they override it, as both do.
		return text;
	}
}
