package com.garvalio.common;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to wrap JSON objects that are integrated into a table as a string 
 * value. 
 */
public class JsonObjectValue extends StoredValue {
	private JSONObject value;
	
	public JsonObjectValue(String key) {
		super(key);
	}
	
	/**
	 * Returns null for empty or unparsable text, and prints the error.
	 */
	private JSONObject parseObject(String value) {
		JSONObject object = null;
		if (!TextUtils.isEmpty(value)) {
	    try {
	      object = new JSONObject(value);
	    } catch (JSONException e) {
	      e.printStackTrace();
	    }
		}
		return object;
	}

	@Override
	protected void readFrom(JSONObject src, String key) {
		// optJSONObject gives null when the key is missing or not an object.
		value = src.optJSONObject(key);
	}
	
	@Override
	protected String serialize() {
		if (value != null)
			return value.toString();
		return null;
	}
	
	@Override
	public boolean hasValue() {
		return value != null;
	}
	
	@Override
	protected void writeTo(JSONObject dest) throws JSONException {
		dest.put(key, value);
	}
	
	public void clear() {
		value = null;
	}
	
	/**
	 * Remove an object value from the object.
	 * 
	 * @param name The name of the object to remove.
	 */
	public void remove(String name) {
		// Removing the last entry drops the object, so hasValue becomes false and save writes
		// nothing.
		if (value != null && value.has(name)) {
	    value.remove(name);
	    if (value.length() == 0)
	      value = null;
	  }
	}
	
	/**
	 * Retrieve a JSON object with the provided name.
	 * 
	 * @param name The name of the object to get.
	 * @return The JSON object or null if not found.
	 */
	public JSONObject getObject(String name) {
		JSONObject ret = null;
		if (value != null) {
			ret = value.optJSONObject(name);
		}
		return ret;
	}

	/**
	 * Return the JSON object with the provided name as a string.
	 * @param name Name of the object to get.
	 * @return The JSON object as a String or null if the object has not been
	 * 				 set.
	 */
	public String getObjectString(String name) {
		String json = null;
		if (value != null) {
			JSONObject obj = value.optJSONObject(name);
			if (obj != null) {
				json = obj.toString(); 
			}
		}
		return json;
	}
	
	/**
	 * With no object held, this creates one containing the default, so hasValue becomes true and
	 * isChanged can report a change. The default is only inserted in that case. A missing or
	 * non-integer entry returns the default as text.
	 */
	public String getIntAsString(String name, int orDefault) {
		if (value == null) {
      value = new JSONObject();
      try {
        value.put(name, orDefault);
      } catch(JSONException ignored) { }
    }
		int ret;
    try {
      ret = value.getInt(name);
      return String.valueOf(ret);
    } catch (JSONException e) {
      return String.valueOf(orDefault);
    }
	}

	/**
	 * Like getIntAsString, this creates the object holding orDefault when none exists. A missing entry
	 * returns orDefault.
	 */
	public String getString(String name, String orDefault) {
		if (value == null) {
      value = new JSONObject();
      try {
        value.put(name, orDefault);
      } catch(JSONException ignored) { }
    }
		
    String ret;
    try {
      ret = value.getString(name);
      return String.valueOf(ret);
    } catch (JSONException e) {
      return orDefault;
    }
	}

	public void putInt(String name, int value_) {
		if (value == null) {
			value = new JSONObject();
    }
    try {
      value.put(name, value_);
    } catch (JSONException ignored) { }
	}

	public void putString(String name, String value_) {
		if (value == null) {
			value = new JSONObject();
    }
	  try {
      value.put(name, value_);
	  } catch (JSONException ignored) { }
	}
	
	/**
	 * Empty or unparsable text becomes null, and org.json's put removes the key for a null value.
	 */
	public void putJson(String name, String value_) {
	  if (value == null) {
      value = new JSONObject();
    }
    try {
      value.put(name, parseObject(value_));
    } catch (JSONException ignored) { }
	}
}
