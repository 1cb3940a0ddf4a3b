// Stand-in for the host server: its JSON text reader and writer, on plain maps and lists.
package telvabex.catdv.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Objects are LinkedHashMaps, arrays ArrayLists, whole numbers Long, other numbers Double. */
class HostJson
{
	private final String text;
	private int pos;

	private HostJson(String text)
	{
		this.text = text;
	}

	static Object read(String text)
	{
		HostJson reader = new HostJson(text);
		Object value = reader.value();
		if (reader.peek() != 0)
			throw new IllegalArgumentException("Unexpected text after JSON value at " + reader.pos);
		return value;
	}

	static String write(Object value)
	{
		StringBuilder out = new StringBuilder();
		write(out, value);
		return out.toString();
	}

	private static void write(StringBuilder out, Object value)
	{
		if (value instanceof Map)
		{
			String sep = "";
			out.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
			{
				out.append(sep);
				write(out, String.valueOf(e.getKey()));
				out.append(':');
				write(out, e.getValue());
				sep = ",";
			}
			out.append('}');
		}
		else if (value instanceof List)
		{
			String sep = "";
			out.append('[');
			for (Object element : (List<?>) value)
			{
				out.append(sep);
				write(out, element);
				sep = ",";
			}
			out.append(']');
		}
		else if (value instanceof String)
		{
			out.append('"');
			for (char c : ((String) value).toCharArray())
			{
				if (c == '"' || c == '\\')
					out.append('\\').append(c);
				else if (c < 0x20)
					out.append(String.format("\\u%04x", (int) c));
				else
					out.append(c);
			}
			out.append('"');
		}
		else
			out.append(value);
	}

	private char peek()
	{
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
		return pos < text.length() ? text.charAt(pos) : 0;
	}

	private Object value()
	{
		char c = peek();
		if (c == '{')
		{
			Map<String, Object> map = new LinkedHashMap<>();
			pos++;
			if (peek() == '}')
				pos++;
			else
				do
				{
					String name = (String) value();
					if (peek() != ':')
						throw new IllegalArgumentException("Expected ':' at " + pos);
					pos++;
					map.put(name, value());
				}
				while (separator('}'));
			return map;
		}
		if (c == '[')
		{
			List<Object> list = new ArrayList<>();
			pos++;
			if (peek() == ']')
				pos++;
			else
				do
					list.add(value());
				while (separator(']'));
			return list;
		}
		if (c == '"')
		{
			StringBuilder s = new StringBuilder();
			pos++;
			while (pos < text.length() && text.charAt(pos) != '"')
			{
				char ch = text.charAt(pos++);
				if (ch == '\\')
				{
					char e = text.charAt(pos++);
					if (e == 'u')
					{
						ch = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
						pos += 4;
					}
					else
						ch = (e == 'n') ? '\n' : (e == 't') ? '\t' : (e == 'r') ? '\r' : e;
				}
				s.append(ch);
			}
			if (pos++ >= text.length())
				throw new IllegalArgumentException("Unterminated string");
			return s.toString();
		}
		int start = pos;
		while (pos < text.length() && "+-.eE0123456789truefalsn".indexOf(text.charAt(pos)) >= 0)
			pos++;
		String word = text.substring(start, pos);
		switch (word)
		{
			case "true": return Boolean.TRUE;
			case "false": return Boolean.FALSE;
			case "null": return null;
			default:
				try
				{
					return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
				}
				catch (NumberFormatException ex)
				{
					throw new IllegalArgumentException("Bad JSON value '" + word + "' at " + start);
				}
		}
	}

	private boolean separator(char close)
	{
		char c = peek();
		pos++;
		if (c == ',')
			return true;
		if (c != close)
			throw new IllegalArgumentException("Expected ',' or '" + close + "' at " + (pos - 1));
		return false;
	}
}
