/*
 * Parses a whole JSON text by recursive descent with one character of lookahead, building
 * JsonObject, JsonList, JsonString and plain JsonValue nodes. parse and parseList both read the
 * input to its end and reject trailing content. A parser reads its reader once, so one instance
 * serves one call. Numbers and literals keep their text, and callers convert them.
 */
package splg.util.json;

import java.io.IOException;
import java.io.Reader;
import java.util.function.Consumer;

/**
 * Reads one JSON document from a reader.
 */
public class JsonParser {
	private final Reader reader;
	/**
	 * Null unless withListid is called; when set, it selects the list stored under that key.
	 */
	private String listid;
	/**
	 * -2 marks an empty lookahead, which differs from -1, the value for end of input.
	 */
	private int next = -2;

	public JsonParser(Reader reader) {
		this.reader = reader;
	}

	/**
	 * parse hands on the objects of the list stored under this key of a top-level object.
	 */
	public JsonParser withListid(String listid) {
		this.listid = listid;
		return this;
	}

	/**
	 * The document must be a list.
	 */
	public JsonList parseList() throws IOException {
		JsonValue value = parseDocument();
		if (!value.isList())
			throw new IOException("JSON list expected");
		return value.asList();
	}

	/**
	 * The callback gets each object of the list under the list id, or of a top-level list, or
	 * else the top-level object itself. Elements that are not objects are skipped.
	 */
	public void parse(Consumer<JsonObject> callback) throws IOException {
		JsonValue value = parseDocument();
		// A top-level object without the key is passed whole.
		if (value.isObject() && listid != null && value.asObject().entries.containsKey(listid))
			value = value.asObject().entries.get(listid);
		if (value.isObject())
			callback.accept(value.asObject());
		else if (value.isList()) {
			for (JsonValue element : value.asList().elements)
				if (element.isObject())
					callback.accept(element.asObject());
		} else
			throw new IOException("JSON object or list expected");
	}

	private JsonValue parseDocument() throws IOException {
		JsonValue value = parseValue();
		// Anything but whitespace after the value, for example {} x, is rejected.
		if (skipSpace() != -1)
			throw error("end of input expected");
		return value;
	}

	private int peek() throws IOException {
		// Only one character is read per position, however often peek is called.
		if (next == -2)
			next = reader.read();
		return next;
	}

	private int read() throws IOException {
		int c = peek();
		// Clearing the lookahead consumes the character, so the next peek fetches a new one.
		next = -2;
		return c;
	}

	private int skipSpace() throws IOException {
		while (Character.isWhitespace(peek()))
			read();
		return peek();
	}

	private void expect(char c) throws IOException {
		if (skipSpace() != c)
			throw error("'" + c + "' expected");
		read();
	}

	private IOException error(String message) throws IOException {
		int c = peek();
		// The message shows the character where parsing stopped, or notes the end of input.
		return new IOException("JSON: " + message + (c == -1 ? " at end of input" : " at '" + (char) c + "'"));
	}

	private JsonValue parseValue() throws IOException {
		int c = skipSpace();
		if (c == '{') {
			read();
			JsonObject object = new JsonObject();
			// The empty object is handled apart, because the loop below always expects a key.
			if (skipSpace() == '}') {
				read();
				return object;
			}
			do {
				// Whitespace before a key is skipped so that parseString sees the quote.
				skipSpace();
				String key = parseString();
				expect(':');
				// A duplicate key keeps its first position but takes the last value, as
				// LinkedHashMap.put does.
				object.entries.put(key, parseValue());
			} while (skipSpace() == ',' && read() == ',');
			// Anything other than } after the last member, such as a missing comma, fails here.
			expect('}');
			return object;
		}
		if (c == '[') {
			read();
			JsonList list = new JsonList();
			if (skipSpace() == ']') {
				read();
				return list;
			}
			do {
				list.elements.add(parseValue());
			} while (skipSpace() == ',' && read() == ',');
			expect(']');
			return list;
		}
		if (c == '"')
			return new JsonString(parseString());
		StringBuilder literal = new StringBuilder();
		// Literals take letters, digits and + - ., so "tru" or "1.2.3" are read whole and then
		// rejected.
		while (peek() != -1 && (Character.isLetterOrDigit(peek()) || "+-.".indexOf(peek()) != -1))
			literal.append((char) read());
		String text = literal.toString();
		// The pattern accepts -12, 3.5 and 1e5, but not a leading + or .5.
		if (text.equals("true") || text.equals("false") || text.equals("null") || text.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?"))
			return new JsonValue(text);
		throw error("value expected");
	}

	private String parseString() throws IOException {
		if (read() != '"')
			throw error("string expected");
		StringBuilder sb = new StringBuilder();
		for (int c = read(); c != '"'; c = read()) {
			if (c == -1)
				throw error("unterminated string");
			if (c == '\\') {
				c = read();
				switch (c) {
					case 'b' -> sb.append('\b');
					case 'f' -> sb.append('\f');
					case 'n' -> sb.append('\n');
					case 'r' -> sb.append('\r');
					case 't' -> sb.append('\t');
					case 'u' -> {
						char[] hex = new char[4];
						for (int i = 0; i < 4; i++)
							hex[i] = (char) read();
						// Each escape gives one UTF-16 unit, so a surrogate pair arrives as two
						// escapes added in order.
						sb.append((char) Integer.parseInt(new String(hex), 16));
					}
					case '"', '\\', '/' -> sb.append((char) c);
					// End of input right after a backslash also ends here, since -1 matches no
					// case.
					default -> throw error("bad escape");
				}
			} else
				sb.append((char) c);
		}
		return sb.toString();
	}
}
