/*
 * A singleton reached through getInstance. The JVM creates the instance when Holder is first
 * initialised.
 */
package com.garvalio.common;

import android.util.SparseArray;

public class Registry {

	public static Registry getInstance() {
		return Holder.INSTANCE;
	}

	private Registry() {
		new SparseArray<Object>();
	}

	/**
	 * Does nothing.
	 */
	public void show(Object key, String value) {
	}


	private static class Holder {
		public static final Registry INSTANCE = new Registry();
	}
}
