package telvabex.plugins.shared.rest.serialization;

import java.util.ArrayList;

/** A JSON array; elements as in JSONObject. */
public class JSONArray extends ArrayList<Object>
{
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
