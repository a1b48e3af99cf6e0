/*
 * Reads the definition file into SPLG objects kept in file order, which Grouper relies on when it
 * picks the first matching main group; getSortedSPLGs gives a copy ordered by display code
 * instead.
 */
package splg.definition.splgdefinition;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import splg.util.json.JsonObject;
import splg.util.json.JsonParser;
import splg.util.json.JsonValue;

/**
 * The groups of splg-definition.json: {"version": ..., "splgs": [...]}.
 */
public class SplgDefinition {
	public String defVersion = "";
	/**
	 * In file order.
	 */
	public final List<SPLG> splgs = new ArrayList<>();

	public static SplgDefinition load(File file) throws IOException {
		SplgDefinition def = new SplgDefinition();
		try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			// The top-level object reaches the callback once, so the version and the group list
			// are read together; a missing or non-list splgs leaves the list empty.
			new JsonParser(in).parse(o -> {
				def.defVersion = o.getString("version", "");
				JsonValue list = o.entries.get("splgs");
				if (list != null && list.isList())
					for (JsonValue v : list.asList().elements)
						def.splgs.add(toSPLG(v.asObject()));
			});
		}
		return def;
	}

	private static SPLG toSPLG(JsonObject o) {
		SPLG g = new SPLG();
		g.display = o.getString("display", "");
		// getString returns a JSON number's own text, so 10 and "10" both parse to 10; an absent
		// key takes "0".
		g.mfz_spital = Integer.parseInt(o.getString("mfz_spital", "0"));
		g.mfz_operateur = Integer.parseInt(o.getString("mfz_operateur", "0"));
		// Boolean.parseBoolean gives true only for the text true, ignoring case, so a missing quer
		// or any other value gives false.
		g.quer = Boolean.parseBoolean(o.getString("quer", "false"));
		g.hd = strings(o, "hd");
		g.chop = strings(o, "chop");
		// The one-argument getString returns null for a missing or JSON-null bound, and that null
		// stays in the SPLG so the bound does not apply.
		String min = o.getString("alter_min"), max = o.getString("alter_max");
		g.alter_min = min == null ? null : Integer.valueOf(min);
		g.alter_max = max == null ? null : Integer.valueOf(max);
		return g;
	}

	private static List<String> strings(JsonObject o, String key) {
		List<String> list = new ArrayList<>();
		JsonValue v = o.entries.get(key);
		if (v != null && v.isList())
			for (JsonValue e : v.asList().elements)
				list.add(e.isString() ? e.asString().value : e.toString());
		return list;
	}

	public List<SPLG> getSortedSPLGs() {
		// Sorting a copy leaves splgs in file order, which the choice of the main group depends
		// on.
		List<SPLG> sorted = new ArrayList<>(splgs);
		sorted.sort(Comparator.comparing(g -> g.display));
		return sorted;
	}
}
