package telvabex.plugins.shared.rest.serialization;

import java.util.ArrayList;
import java.util.Collection;

/** A JSON array; elements as in JSONObject. */
public class JSONArray extends ArrayList<Object>
{
	public JSONArray()
	{
	}

	public JSONArray(Collection<?> elements)
	{
		super(elements);
	}

	public JSONObject getJsonObject(int index)
	{
		return (JSONObject) get(index);
	}

	@Override
	public String toString()
	{
		return JSON.stringify(this);
	}
}
