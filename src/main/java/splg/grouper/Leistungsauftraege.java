/*
 * Reads the canton-to-site lists of the definition folder into one ordered list without
 * duplicates, which Grouper holds and hands out through getLeistungsauftraege.
 */
package splg.grouper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import splg.util.json.JsonParser;
import splg.util.json.JsonValue;

/**
 * The sites on the cantons' hospital lists, from leistungsauftraege.json of the definition folder:
 * {"ZH": ["burnr", ...], ...}.
 */
public class Leistungsauftraege {
	private final List<String> standorte = new ArrayList<>();

	/**
	 * An empty kanton takes the sites of every canton, each once; without the file there are none.
	 */
	public static Leistungsauftraege load(File dir, String kanton) throws IOException {
		// kanton must not be null; a canton missing from the file gives no sites.
		Leistungsauftraege l = new Leistungsauftraege();
		File file = new File(dir, "leistungsauftraege.json");
		if (!file.exists())
			return l;
		try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			new JsonParser(in).parse(o -> {
				// Cantons are visited in file order and each site keeps its first position;
				// {"ZH":["2","1"],"BE":["1"]} with an empty kanton gives 2, then 1.
				for (Map.Entry<String, JsonValue> e : o.entries.entrySet())
					if (kanton.isEmpty() || e.getKey().equals(kanton))
						for (JsonValue v : e.getValue().asList().elements)
							if (!l.standorte.contains(v.toString()))
								l.standorte.add(v.toString());
			});
		}
		return l;
	}

	public List<String> getStandorte() {
		return standorte;
	}
}
