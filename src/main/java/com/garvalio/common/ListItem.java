/*
 * Holds the data for one list row: an id, an anchor, an enabled flag and one listener kept as an
 * untyped tag. Each constructor chooses the kind of listener, and only a checked-change item
 * carries a checked state.
 */
package com.garvalio.common;

import android.view.View;
import android.widget.CompoundButton;

public class ListItem {
	public enum Anchor {
		NONE, TOP, CENTER
	}

	public boolean enabled = true;
	public final int id;
	/**
	 * Holds either a click listener or a checked-change listener, chosen by the constructor. The
	 * getter that does not match the stored kind throws ClassCastException; both getters return
	 * null when no listener was given.
	 */
	public final Object tag;
	public final boolean checked;
	public final Anchor anchor;

	public ListItem(int id, Anchor anchor) {
		super();
		this.id = id;
		this.tag = null;
		this.checked = false;
		this.anchor = anchor;
	}

	public ListItem(int id, Anchor anchor, View.OnClickListener action) {
		super();
		this.id = id;
		this.tag = action;
		this.checked = false;
		this.anchor = anchor;
	}

	public ListItem(int id, CompoundButton.OnCheckedChangeListener action, boolean checked) {
		super();
		this.id = id;
		this.tag = action;
		this.checked = checked;
		this.anchor = Anchor.NONE;
	}

	public Anchor getAnchor() {
		return anchor;
	}

	public CompoundButton.OnCheckedChangeListener getCheckedListener() {
		return (CompoundButton.OnCheckedChangeListener) tag;
	}

	public View.OnClickListener getClickListener() {
		return (View.OnClickListener) tag;
	}

	public int getId() {
		return id;
	}

	public boolean isChecked() {
		return checked;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
