package com.garvalio.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrap a JSONArray as a StoredValue.
 */
public class JsonArrayValue extends StoredValue {
	private JSONArray array;
	
	public JsonArrayValue(String key) {
		super(key);
	}
	
	@Override
	protected void readFrom(JSONObject src, String key) {
		// optJSONArray gives null when the key is missing or not an array, leaving no value.
		array = src.optJSONArray(key);
	}
	
	@Override
	protected String serialize() {
		// Null when empty, so isChanged treats an absent array as nothing loaded.
		if (array != null)
			return array.toString();
		return null;
	}
	
	@Override
	public boolean hasValue() {
		return array != null;
	}
	
	@Override
	protected void writeTo(JSONObject dest) throws JSONException {
		dest.put(key, array);
	}
	
	public void clear() {
		array = null;
	}
	
	/**
	 * Get the JSONObject at the provided index in the array.
	 * 
	 * @param index The index into the array.
	 * @return The JSONObject at the index.
	 * 
	 * @throws JSONException
	 */
	public JSONObject getObjectAt(int index) throws JSONException {
		// Requires an array to be set, otherwise array is null. Check length first.
		return array.getJSONObject(index);
	}
	
	/**
	 * Get the length of the array.
	 * 
	 * @return Number of elements in the array.
	 */
	public int length() {
		// Returns 0 when no array is held.
		if (array != null)
			return array.length();
		else
			return 0;
	}
	
	/**
	 * Parse the JSONArray represented in the passed string.
	 * 
	 * @param json A JSONArray serialized to a string.
	 */
	public void parse(String json) {
		// On a parse failure the previous array is kept unchanged.
		try {
			array = new JSONArray(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Set the array to the provided value.
	 * 
	 * @param array The array to use.
	 */
	public void setArray(JSONArray array) {
		this.array = array;
	}
}
