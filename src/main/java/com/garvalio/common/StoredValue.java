package com.garvalio.common;

import android.content.Intent;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for values that can be stored in JSON.
 */
public abstract class StoredValue {
	protected final String key;
	/**
	 * Serialized snapshot from the last load, or null when the loaded value was absent. isChanged
	 * compares against it.
	 */
	private String cachedJson;
	
	/**
   * Construct a new JSON storable value.
   * 
   * @param key The key for the value when serializing it.
   */
	public StoredValue(String key) {
		this.key = key;
	}
	
	/**
	 * Called to know if the value needs to be written and/or synced.
	 * Concrete implementers of this class need not override this.
	 * 
	 * @return true if the value should be serialized. The default base
	 * implementation here returns true if a) nothing was loaded and a value is
	 * present, or b) the loaded value is different from the current value.
	 */
	public boolean isChanged() {
		// Nothing was loaded, so there is a change only if a value now exists.
		if (TextUtils.isEmpty(cachedJson)) {
			return hasValue();
		} else {
			// A loaded value that has since been cleared counts as a change.
			if (!hasValue()) {
				return true;
			}
			return !cachedJson.equals(serialize());
		}
	}
	
	/**
	 * Loads the value from the provided source.
	 * 
	 * @param src The source object which may contain a loadable value.
	 */
	public void loadFrom(JSONObject src) {
		readFrom(src, key);
		// Taken after readFrom so that later edits differ from this snapshot.
		cachedJson = serialize();
	}
	
	/**
	 * Save the value into a JSONObject.
	 * 
	 * @param dest The JSONObject in which to place the value. Will be created
	 * if null and there is a value to save.
	 * 
	 * @return The provided JSONObject or a new object if one passed was null
	 * and there was a value to save.
	 */
	public JSONObject attachTo(JSONObject dest) {
		// With no value, dest is returned as passed, possibly null. A JSONException is swallowed
		// and may leave dest partly written.
		if (hasValue()) {
			if (dest == null) {
				dest = new JSONObject();
			}
			try {
				writeTo(dest);
			} catch (JSONException e) { }
		}
		return dest;
	}
	
	/**
	 * Nothing is added when there is no value. The extra's key may differ from this.key.
	 */
	public void putIntoIntent(Intent intent, String key) {
		if (hasValue())
			intent.putExtra(key, serialize());
	}
	
	// Abstract methods //

	/**
	 * Check to see if the wrapped value needs to be saved.
	 * @return true if the value needs to be serialized.
	 */
	abstract public boolean hasValue();
	
	/**
	 * Read the wrapped value from the provided object.
	 * 
	 * @param src The object from which to read the serialized value.
	 * @param key The key in the JSONObject to the value.
	 */
	abstract protected void readFrom(JSONObject src, String key);
	
	/**
	 * Write the wrapped value into the provided object.
	 * 
	 * @param dest The object in which to write the value.
	 */
	abstract protected void writeTo(JSONObject dest) throws JSONException;
	
	abstract protected String serialize();
}
