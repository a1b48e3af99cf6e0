/*
 * A JSON string, whose value is also the text that JsonValue.toString returns.
 */
package splg.util.json;

public class JsonString extends JsonValue {
	public final String value;

	public JsonString(String value) {
		super(value);
		this.value = value;
	}
}
