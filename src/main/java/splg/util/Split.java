/*
 * Splits bracketed list text on separators at the top level, keeping track of bracket depth one
 * character at a time.
 */
package splg.util;

import java.util.ArrayList;
import java.util.List;

public class Split {
	/**
	 * Splits text on sep outside of inner brackets, after removing one outer bracket pair:
	 * "[a,[b,c]]" with "," gives "a" and "[b,c]".
	 */
	public static List<String> list(String sep, String text) {
		// Only one pair is stripped, and only when the text both starts and ends with a bracket.
		if (text.startsWith("[") && text.endsWith("]"))
			text = text.substring(1, text.length() - 1);
		List<String> result = new ArrayList<>();
		int depth = 0;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '[')
				depth++;
			else if (c == ']')
				depth--;
			else if (depth == 0 && text.startsWith(sep, i)) {
				result.add(text.substring(start, i));
				start = i + sep.length();
				// Setting i to one before start makes the loop's increment land on the first
				// character after the separator.
				i = start - 1;
			}
		}
		// The last piece is always added, so "" gives one empty piece and "a," gives "a" and "".
		result.add(text.substring(start));
		return result;
	}
}
