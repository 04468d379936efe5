/*
 * Document backed by a JSON object parsed from the given text; the constructor throws
 * JSONException on invalid input.
 */
package app.session;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonDocument implements Document
{
	public JSONObject json_=null;
	
	public JsonDocument(String config) throws JSONException
	{
		json_=new JSONObject(config);
	}
	
	@Override
	public void setValue(String section, String key, String value)
	{
		// section is ignored: key is set at the top level, replacing any earlier value.
		try
		{		
			json_.put(key, value);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public String serialize()
	{
		return json_.toString();
	}

	@Override
	public String formatName()
	{
		return "json";
	}
}
