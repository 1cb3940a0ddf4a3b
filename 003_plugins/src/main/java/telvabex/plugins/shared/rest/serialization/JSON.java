/*
 * Converts between Java values and JSON text. stringify walks the value recursively through write,
 * which picks a form by type and sends member names and strings through writeString. parse runs a
 * single-use Parser whose cursor pos moves forward through the text, with readValue recursing into
 * objects and arrays. It then refuses any non-whitespace left after the value. Parsed objects and
 * arrays are JSONObject and JSONArray, and readNumber chooses Integer, Long or Double.
 */
package telvabex.plugins.shared.rest.serialization;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Writes values as JSON text and reads JSON text back: objects become JSONObject, arrays
 * JSONArray, whole numbers Integer (Long when too big), other numbers Double.
 */
public class JSON
{
	/**
	 * Maps, collections and arrays are written as objects and arrays, numbers and booleans as
	 * literals, anything else as the string of its toString().
	 */
	public static String stringify(Object value)
	{
		StringBuilder out = new StringBuilder();
		write(out, value);
		return out.toString();
	}

	@SuppressWarnings("unchecked")
	public static <T> T parse(String text)
	{
		// One Parser per call, so the cursor state is never shared between parses.
		Parser parser = new Parser(text);
		Object value = parser.readValue();
		// The whole text must be one value: for "{\"a\":1} x" the object is read, the space
		// skipped, and the "x" left at pos makes the call throw.
		parser.skipSpace();
		if (parser.pos < text.length())
			throw parser.error("Unexpected text after the value");
		// Unchecked cast to whatever the caller assigns to, so a wrong target type fails with
		// ClassCastException at the caller, not here.
		return (T) value;
	}

	private static void write(StringBuilder out, Object value)
	{
		// null is tested first because the later branches call value.getClass().
		if (value == null)
			out.append("null");
		else if (value instanceof Map)
		{
			out.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
			{
				if (!first)
					out.append(',');
				first = false;
				// Keys go through String.valueOf, so a numeric key 1 is written as the string "1".
				writeString(out, String.valueOf(entry.getKey()));
				out.append(':');
				write(out, entry.getValue());
			}
			out.append('}');
		}
		else if (value instanceof Collection)
		{
			out.append('[');
			boolean first = true;
			for (Object element : (Collection<?>) value)
			{
				if (!first)
					out.append(',');
				first = false;
				write(out, element);
			}
			out.append(']');
		}
		else if (value.getClass().isArray())
		{
			out.append('[');
			for (int i = 0; i < Array.getLength(value); i++)
			{
				if (i > 0)
					out.append(',');
				write(out, Array.get(value, i));
			}
			out.append(']');
		}
		else if (value instanceof Number || value instanceof Boolean)
			out.append(value);
		else
			writeString(out, value.toString());
	}

	private static void writeString(StringBuilder out, String s)
	{
		out.append('"');
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '"': out.append("\\\""); break;
				case '\\': out.append("\\\\"); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\t': out.append("\\t"); break;
				default:
					if (c < 0x20)
						out.append(String.format("\\u%04x", (int) c));
					else
						out.append(c);
			}
		}
		out.append('"');
	}

	private static class Parser
	{
		final String text;
		/**
		 * Index of the next unread character; each read method leaves it just past what it
		 * consumed.
		 */
		int pos = 0;

		Parser(String text)
		{
			this.text = text;
		}

		IllegalArgumentException error(String message)
		{
			return new IllegalArgumentException(message + " at position " + pos + " of JSON text");
		}

		void skipSpace()
		{
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
				pos++;
		}

		/**
		 * Skips whitespace and peeks at the next character without consuming it, throwing at the
		 * end of the text.
		 */
		char next()
		{
			skipSpace();
			if (pos >= text.length())
				throw error("Unexpected end");
			return text.charAt(pos);
		}

		void expect(char c)
		{
			if (next() != c)
				throw error("Expected '" + c + "'");
			pos++;
		}

		Object readValue()
		{
			char c = next();
			if (c == '{')
			{
				pos++;
				JSONObject object = new JSONObject();
				// The empty object is handled before the loop because the do/while always reads at
				// least one member.
				if (next() == '}')
				{
					pos++;
					return object;
				}
				do
				{
					if (next() != '"')
						throw error("Expected a member name");
					String name = readString();
					expect(':');
					// A repeated member name replaces the earlier value through LinkedHashMap.put,
					// which keeps the first position of that name.
					object.put(name, readValue());
				}
				while (more('}'));
				return object;
			}
			if (c == '[')
			{
				pos++;
				JSONArray array = new JSONArray();
				// Same as for objects: for "[1,]" the element read after the ',' meets ']', which
				// falls through to readNumber and is refused there.
				if (next() == ']')
				{
					pos++;
					return array;
				}
				do
					array.add(readValue());
				while (more(']'));
				return array;
			}
			if (c == '"')
				return readString();
			// Only a prefix is checked, so "trueX" yields true and the following "X" is refused by
			// whatever reads next.
			if (text.startsWith("true", pos))
				return word(4, Boolean.TRUE);
			if (text.startsWith("false", pos))
				return word(5, Boolean.FALSE);
			if (text.startsWith("null", pos))
				return word(4, null);
			return readNumber();
		}

		/**
		 * Consumes the separator or the closer; true on ',' keeps the caller's loop reading, and
		 * any other character throws.
		 */
		boolean more(char close)
		{
			char c = next();
			pos++;
			if (c == ',')
				return true;
			if (c != close)
				throw error("Expected ',' or '" + close + "'");
			return false;
		}

		Object word(int length, Object value)
		{
			pos += length;
			return value;
		}

		String readString()
		{
			StringBuilder s = new StringBuilder();
			// Steps over the opening quote, which the caller has already seen at pos.
			pos++;
			while (true)
			{
				if (pos >= text.length())
					throw error("Unterminated string");
				char c = text.charAt(pos++);
				if (c == '"')
					return s.toString();
				if (c != '\\')
				{
					s.append(c);
					continue;
				}
				if (pos >= text.length())
					throw error("Unterminated string");
				char e = text.charAt(pos++);
				switch (e)
				{
					case 'n': s.append('\n'); break;
					case 'r': s.append('\r'); break;
					case 't': s.append('\t'); break;
					case 'b': s.append('\b'); break;
					case 'f': s.append('\f'); break;
					case 'u':
						if (pos + 4 > text.length())
							throw error("Bad \\u escape");
						// Exactly four hex digits are read; a non-hex digit makes Integer.parseInt
						// throw NumberFormatException, a subclass of IllegalArgumentException.
						s.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
						pos += 4;
						break;
					// Any other escaped character is kept as it is, which covers \", \\ and \/.
					default: s.append(e);
				}
			}
		}

		Number readNumber()
		{
			int start = pos;
			// Collects a run of number characters without checking their order; Double.valueOf or
			// Long.parseLong decides whether the run is valid.
			while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0)
				pos++;
			String number = text.substring(start, pos);
			// An empty run means the character at pos starts no value; next() has already made
			// sure that pos is inside the text.
			if (number.isEmpty())
				throw error("Unexpected character '" + text.charAt(pos) + "'");
			try
			{
				// A decimal point or an exponent always gives a Double, so "1e3" gives 1000.0.
				if (number.contains(".") || number.contains("e") || number.contains("E"))
					return Double.valueOf(number);
				long value = Long.parseLong(number);
				// 7 fits in an int and gives Integer 7; 12345678901 changes when cast to int, so
				// it stays a Long.
				return (value == (int) value) ? (Number) Integer.valueOf((int) value) : (Number) Long.valueOf(value);
			}
			catch (NumberFormatException ex)
			{
				// Texts such as "1-2", or a whole number beyond the long range, end here with the
				// position just after the run.
				throw error("Bad number '" + number + "'");
			}
		}
	}
}
