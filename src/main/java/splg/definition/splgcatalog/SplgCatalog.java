/*
 * Loads a map from each group's display code to its readable name out of a JSON list of objects,
 * then looks names up by display code.
 */
package splg.definition.splgcatalog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import splg.util.json.JsonParser;

/**
 * The group names of splg-catalog.json: [{"display": ..., "name": ...}, ...].
 */
public class SplgCatalog {
	private final Map<String, String> names = new HashMap<>();

	public static SplgCatalog load(File file) throws IOException {
		SplgCatalog catalog = new SplgCatalog();
		try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			// Each object the parser hands over adds one entry; a missing display or name becomes
			// "", and a later object with the same display replaces the earlier name.
			new JsonParser(in).parse(o -> catalog.names.put(o.getString("display", ""), o.getString("name", "")));
		}
		return catalog;
	}

	/**
	 * "" when the group is unknown.
	 */
	public String getName(String display) {
		return names.getOrDefault(display, "");
	}
}
