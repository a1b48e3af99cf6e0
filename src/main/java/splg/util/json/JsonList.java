/*
 * Holds a JSON array's values in input order; it has no text of its own, so toString prints the
 * element list.
 */
package splg.util.json;

import java.util.ArrayList;
import java.util.List;

public class JsonList extends JsonValue {
	public final List<JsonValue> elements = new ArrayList<>();

	public JsonList() {
		super(null);
	}

	@Override
	public String toString() {
		return elements.toString();
	}
}
