/*
 * String-valued FieldBinder that moves its value through a string extra of an Intent or a JSON
 * entry, falling back to the default given at construction when no override is set.
 */
package com.garvalio.layout.property;

import android.content.Intent;

import com.garvalio.common.SailUtils;

import org.json.JSONException;
import org.json.JSONObject;

/* Binder classes */
public final class StringBinder extends FieldBinder<String> {

	private final String defaultValue;

	public StringBinder(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Override
	public boolean readExtra(String key, Intent data) {
		// Only compares: it returns what SailUtils.isChanged reports for the extra and the current
		// value, and stores nothing.
		return this.matchesValue(data.getStringExtra(key));
	}

	@Override
	public void writeExtra(String key, Intent intent) {
		intent.putExtra(key, getCurrentValue());
	}

	@Override
	public void writeJson(String key, JSONObject json) throws JSONException {
		json.put(key, getCurrentValue());
	}

	@Override
	public boolean readExtraWithDefault(String key, Intent data, boolean forceChange) {
		return setFromString(data.getStringExtra(key), forceChange);
	}

	@Override
	public String getDefaultValue() {
		return this.defaultValue;
	}

	public final String getValue() {
		return this.getCurrentValue();
	}

	public boolean matchesValue(String value) {
		return SailUtils.isChanged(value, getCurrentValue());
	}

	/**
	 * Always stores the value, so a null or missing extra clears the override; returns true when
	 * forced or when SailUtils.isChanged reports a difference from the earlier value.
	 */
	public boolean setFromString(String value, boolean force) {
		if (!force) {
			force = SailUtils.isChanged(value, getCurrentValue());
		}

		this.setValue(value);
		return force;
	}
}
