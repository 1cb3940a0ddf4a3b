/*
 * A LinkedHashMap of member names to values, with typed getters that convert what is stored.
 * String and number getters fall back on the value's text, getBoolean parses text, and the object
 * and array getters cast. toString gives the JSON text.
 */
package telvabex.plugins.shared.rest.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object: member names to values (String, Integer, Long, Double, Boolean, JSONObject,
 * JSONArray or null), kept in insertion order. Typed getters give null (or the default) for a
 * missing or null member.
 */
public class JSONObject extends LinkedHashMap<String, Object>
{
	public JSONObject()
	{
	}

	public JSONObject(Map<String, ?> members)
	{
		super(members);
	}

	/**
	 * Names come in insertion order.
	 */
	public String[] getMemberNames()
	{
		return keySet().toArray(new String[0]);
	}

	public String getString(String name)
	{
		Object value = get(name);
		return value != null ? value.toString() : null;
	}

	public String getString(String name, String defaultValue)
	{
		String value = getString(name);
		return value != null ? value : defaultValue;
	}

	/**
	 * A Number is narrowed with intValue, so a Long outside the int range wraps. Text such as "42"
	 * is parsed, and text that is not a number throws NumberFormatException.
	 */
	public Integer getInteger(String name)
	{
		Object value = get(name);
		if (value instanceof Number)
			return ((Number) value).intValue();
		return value != null ? Integer.valueOf(value.toString()) : null;
	}

	public Long getLong(String name)
	{
		Object value = get(name);
		if (value instanceof Number)
			return ((Number) value).longValue();
		return value != null ? Long.valueOf(value.toString()) : null;
	}

	public long getLong(String name, long defaultValue)
	{
		Long value = getLong(name);
		return value != null ? value : defaultValue;
	}

	/**
	 * A value that is not a Boolean is parsed from its text, so "TRUE" gives true, while "yes" or
	 * 1 gives false.
	 */
	public boolean getBoolean(String name, boolean defaultValue)
	{
		Object value = get(name);
		if (value instanceof Boolean)
			return (Boolean) value;
		return value != null ? Boolean.parseBoolean(value.toString()) : defaultValue;
	}

	/**
	 * A member of another type throws ClassCastException.
	 */
	public JSONObject getJSONObject(String name)
	{
		return (JSONObject) get(name);
	}

	public JSONArray getJSONArray(String name)
	{
		return (JSONArray) get(name);
	}

	@Override
	public String toString()
	{
		return JSON.stringify(this);
	}
}
