package splg.util.json;

/**
 * A JSON value. Numbers, true, false and null are kept as their own text.
 */
public class JsonValue {
	private final String text;

	JsonValue(String text) {
		this.text = text;
	}

	public boolean isNull() {
		return "null".equals(text);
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

	public JsonString asString() {
		return (JsonString) this;
	}

	public JsonList asList() {
		return (JsonList) this;
	}

	public JsonObject asObject() {
		return (JsonObject) this;
	}

	@Override
	public String toString() {
		return text;
	}
}
