/*
 * Generic contract for reading and replacing one value of type T.
 */
package com.garvalio.holder;

public interface ValueHolder<T> {
	public T getValue();

	public void setValue(T newValue);
}
