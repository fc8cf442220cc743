package com.quatelin.JSON;

import org.json.JSONException;

import java.util.Iterator;

/**
 * org.json's JSONObject whose nested objects are of this type too.
 */
public class JSONObject extends org.json.JSONObject {
	public JSONObject() {
		super();
	}

	public JSONObject(String json) throws JSONException {
		super(json);
	}

	@Override
	public JSONObject getJSONObject(String name) throws JSONException {
		return convert(name, super.getJSONObject(name));
	}

	@Override
	public JSONObject optJSONObject(String name) {
		org.json.JSONObject object = super.optJSONObject(name);

		try {
			return (object == null) ? null : convert(name, object);
		}
		catch (JSONException x) {
			return null;
		}
	}

	/**
	 * Puts a copy of this type in place of a plain nested object, so later reads and changes
	 * share it.
	 */
	private JSONObject convert(String name, org.json.JSONObject object) throws JSONException {
		if (object instanceof JSONObject)
			return (JSONObject) object;

		JSONObject converted = new JSONObject();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			converted.put(key, object.opt(key));
		}

		put(name, converted);
		return converted;
	}
}
