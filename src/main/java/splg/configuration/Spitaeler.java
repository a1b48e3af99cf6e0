/*
 * Loads the bundled hospital list once, in the static initializer, into three sorted maps, and
 * answers lookups by area, burnr, plz and location. Each hospital is stored under keys of growing
 * detail, so a lookup can try its most specific key first and fall back to shorter ones.
 * getKuerzel and getName also retry in the three fixed areas when the given area has no match. All
 * state is static and is filled once, when the class is loaded.
 */
package splg.configuration;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import splg.data.fallzuteilung.Bereich;
import splg.util.json.JsonObject;
import splg.util.json.JsonParser;
import splg.util.json.JsonValue;

public class Spitaeler {
	/**
	 * Keys look like type_burnr, type_burnr_plz and type_burnr_plz_location, e.g.
	 * akutsomatik_123_8000_A; name uses the same keys, so both maps always hold the same key set.
	 */
	static private Map<String, String> kuerzel = new TreeMap<>();
	static private Map<String, String> name = new TreeMap<>();
	/**
	 * Keyed type_skz, mapping back to a burnr; lets a caller go from an abbreviation to a site
	 * number.
	 */
	static private Map<String, String> burFromKuerzel = new TreeMap<>();

	static {
		initSpitaeler();
	}

	private static void initSpitaeler()
	{
		try
		{
			// A read failure here makes class loading fail, so every later use of the class fails
			// too.
			try (Reader in = new InputStreamReader(Spitaeler.class.getResourceAsStream("/hospitals.json"), StandardCharsets.UTF_8))
			{
				for (JsonValue value : new JsonParser(in).parseList().elements)
				{
					JsonObject object = value.asObject();
					String type = object.getString("type");
					String burnr = object.getString("burnr");
					String plz = object.getString("plz");
					String location = object.getString("location", "");
					String skz = object.getString("skz");
					String n = object.getString("name");

					String key = type + "_" + burnr;
					// Storing each level lets a lookup that knows only burnr, or burnr and plz,
					// still match; a later entry with the same key overwrites an earlier one.
					kuerzel.put(key, skz);
					name.put(key, n);
					if (!plz.isEmpty())
						key += "_" + plz;
					kuerzel.put(key, skz);
					name.put(key, n);
					// With an empty plz, the extra key ending in _ is what a lookup with plz ""
					// builds at its second step, and the location key follows it: akutsomatik_123__A.
					if (plz.isEmpty())
					{
						key += "_";
						kuerzel.put(key, skz);
						name.put(key, n);
					}
					// With plz 8000 and location A the full key is akutsomatik_123_8000_A; with no
					// location, the last put repeats the previous key.
					if (!location.isEmpty())
						key += "_" + location;
					kuerzel.put(key, skz);
					name.put(key, n);
					// The first burnr seen for a type and abbreviation wins; later duplicates are
					// ignored.
					if (!burFromKuerzel.containsKey(type + "_" + skz))
						burFromKuerzel.put(type + "_" + skz, burnr);
				}
			}
		}
		catch (IOException e)
		{
			// Raised from the static initializer, this surfaces as an ExceptionInInitializerError.
			throw new IllegalStateException("Failed to initialize hospital data", e);
		}
	}
	public static String getBurFromKuerzel(Bereich bereich, String skz)
	{
		// The lower-cased bereich text must match the type strings in the JSON; returns null when
		// no entry exists.
		return burFromKuerzel.get(bereich.toString().toLowerCase() + "_" + skz);
	}
	public static boolean hasKuerzel(Bereich bereich, String burnr, String plz, String standort)
	{
		// Only the given area, or akutsomatik for null, is checked; unlike getKuerzel there is no
		// fallback to other areas.
		String type = (bereich != null) ? bereich.toString().toLowerCase() : "akutsomatik";
		
		String key = type + "_" + burnr;
		if (kuerzel.containsKey(key))
			return true;

		key += "_" + plz;
		if (kuerzel.containsKey(key))
			return true;

		key += "_" + standort;
		if (kuerzel.containsKey(key))
			return true;
		
		return false;
	}
	public static String getKuerzel(Bereich bereich, String burnr, String plz, String standort)
	{
		// The given area is tried first, then each fixed area in turn, so a hospital filed under
		// another area is still found; the result stays "" if none matches.
		String skz = _getKuerzel(bereich, burnr, plz, standort);
		
		if (skz.isEmpty())
			skz = _getKuerzel(Bereich.Akutsomatik, burnr, plz, standort);
		if (skz.isEmpty())
			skz = _getKuerzel(Bereich.Rehabilitation, burnr, plz, standort);
		if (skz.isEmpty())
			skz = _getKuerzel(Bereich.Psychiatrie, burnr, plz, standort);

		return skz;
	}
	public static String _getKuerzel(Bereich bereich, String burnr, String plz, String standort)
	{
		String type = (bereich != null) ? bereich.toString().toLowerCase() : "akutsomatik";
				
		// The most specific key wins: for plz 8000 and location A, akutsomatik_123_8000_A is tried
		// before akutsomatik_123_8000 and akutsomatik_123.
		String key = type + "_" + burnr + "_" + plz + "_" + standort;
		if (kuerzel.containsKey(key))
			return kuerzel.get(key);
		
		key = type + "_" + burnr + "_" + plz;
		if (kuerzel.containsKey(key))
			return kuerzel.get(key);
		
		key = type + "_" + burnr;
		if (kuerzel.containsKey(key))
			return kuerzel.get(key);
		
		return "";
	}
	public static String getName(Bereich bereich, String burnr, String plz, String standort)
	{
		String spitalname = _getName(bereich, burnr, plz, standort);
		
		if (spitalname.isEmpty())
			spitalname = _getName(Bereich.Akutsomatik, burnr, plz, standort);
		if (spitalname.isEmpty())
			spitalname = _getName(Bereich.Rehabilitation, burnr, plz, standort);
		if (spitalname.isEmpty())
			spitalname = _getName(Bereich.Psychiatrie, burnr, plz, standort);

		return spitalname;
	}
	public static String _getName(Bereich bereich, String burnr, String plz, String standort)
	{
		String type = (bereich != null) ? bereich.toString().toLowerCase() : "akutsomatik";
		
		String key = type + "_" + burnr + "_" + plz + "_" + standort;
		if (name.containsKey(key))
			return name.get(key);
		
		key = type + "_" + burnr + "_" + plz;
		if (name.containsKey(key))
			return name.get(key);
		
		key = type + "_" + burnr;
		if (name.containsKey(key))
			return name.get(key);
		
		return "";
	}
	/**
	 * Yields one row per key, in sorted key order: type, burnr, plz, location, abbreviation, name.
	 */
	public static List<List<String>> getListe()
	{
		List<List<String>> liste = new ArrayList<>();
		for (String key : kuerzel.keySet())
		{
			List<String> item = new ArrayList<>();
			// split drops trailing empty parts, so akutsomatik_123_ gives two parts, while
			// akutsomatik_123__A keeps its empty plz slot.
			for (String segment : key.split("_"))
				item.add(segment);
			// Padding to four keeps the abbreviation and name in columns five and six for shorter
			// keys.
			while (item.size() < 4)
				item.add("");
			item.add(kuerzel.get(key));
			item.add(name.get(key));
			liste.add(item);
		}
		return liste;
	}
}
