/*
 * Keeps one property value of type T as a default, an optional current override and a saved
 * snapshot. It mirrors the effective value into a view that implements ValueHolder. A null current
 * value means no override, so getCurrentValue falls back to getDefaultValue.
 */
package com.garvalio.layout.property;

import android.content.Intent;
import android.view.View;

import com.garvalio.holder.ValueHolder;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FieldBinder<T> {

	private ValueHolder<T> binder;

	private T savedValue;

	private T currentValue;

	private final void notifyBinder() {
		if (binder != null) {
			binder.setValue(getCurrentValue());
		}

	}

	/**
	 * The view is kept as binder only when it implements ValueHolder; then the effective value
	 * goes to whichever binder is set.
	 */
	@SuppressWarnings("unchecked")
	public final void bind(View view) {
		boolean isHolder = view instanceof ValueHolder;
		if (isHolder && (binder = (ValueHolder<T>) view) == null) {
			throw new IllegalArgumentException("View Binder not the same type");
		}
		notifyBinder();
	}

	public abstract boolean readExtra(String key, Intent data);

	public abstract void writeExtra(String key, Intent intent);

	public abstract void writeJson(String key, JSONObject json) throws JSONException;

	public abstract boolean readExtraWithDefault(String key, Intent data, boolean forceChange);

	public final T getCurrentValue() {
		return hasOverride() ? currentValue : getDefaultValue();
	}

	public abstract T getDefaultValue();

	public final void readFromBinder() {
		if (binder != null) {
			currentValue = binder.getValue();
		}

	}

	/**
	 * Compares the raw override, not the effective value: both null gives false, exactly one null
	 * gives true, otherwise equals decides.
	 */
	public final boolean isChanged() {
		if (currentValue == null && savedValue == null) {
			return false;
		} else {
			return currentValue != null && savedValue != null ? !currentValue.equals(savedValue) : true;
		}
	}

	protected final boolean hasOverride() {
		return currentValue != null;
	}

	public final void loadFromIntent(String key, Intent data) {
		readExtraWithDefault(key, data, false);
		// Taking the snapshot right after the read keeps isChanged false until the value changes.
		savedValue = currentValue;
	}

	/**
	 * Null clears the override, so the binder then shows the default.
	 */
	public final void setValue(T value) {
		currentValue = value;
		notifyBinder();
	}
}
