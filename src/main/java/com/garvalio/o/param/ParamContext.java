/*
 * Carries what parameter editors need while a command group is edited. The host GroupContext
 * supplies the Android context, group access and resource strings, and the owning CommandGroup
 * supplies its form name and link names. It also holds a title, a description and a list of
 * params. Params are addressed by a 1-based number, stored at number minus one, and the list is
 * padded with nulls as needed.
 */
package com.garvalio.o.param;

import android.content.Context;

import com.garvalio.commands.CommandGroup;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;

import java.util.ArrayList;
import java.util.List;

public class ParamContext {
	private final CommandGroup owner;
	private final GroupContext host;
	private final List<Param> params;

	private String defaultName;
	private String title;
	private String description;

	public ParamContext(final GroupContext owner, final CommandGroup command) {
		this.host = owner;
		this.owner = command;

		defaultName = this.owner.getFormName();
		params = new ArrayList<>();
	}

	/**
	 * The given list is stored as is, so params set later land in the caller's list.
	 */
	public ParamContext(final GroupContext owner, final CommandGroup command, final List<Param> prev) {
		this.host = owner;
		this.owner = command;

		defaultName = this.owner.getFormName();
		params = prev;
	}

	public Context getContext() {
		return host.context;
	}

	public String getTitle() {
		return title;
	}

	public GroupAccess getSource() {
		return host.groupAccess;
	}

	public GroupContext getHost() {
		return host;
	}

	public List<String> getStrings() {
		return owner.getLinkNames();
	}

	public String getDescription() {
		return description;
	}

	/**
	 * number must be at least 1, because 0 maps to index -1, which List.get rejects. A number past
	 * the end gives null.
	 */
	public Param getParam(final int number) {
		final int idx = toListIndex(number);

		if(params.size() > idx) return params.get(idx);
		else return null;
	}

	public String getString(final int resId) {
		return host.getResourceString(resId); }

	public String getDefaultName() {
		return defaultName; }

	/**
	 * Only fills an empty or null slot and keeps any existing param; setParam replaces instead.
	 */
	public void putParam(final int number, final Param myPAram) {
		final int idx = toListIndex(number);

		if(!hasParam(idx))
			insertParam(idx, myPAram);
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public void setTitleFrom(final Param nParam) {
		if(nParam != null && nParam.getKind() == ParamKind.FORM)
			this.title = ((FormParam) nParam).getDbName();
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public void setParam(final int number, final Param myPAram) {
		insertParam(toListIndex(number), myPAram);
	}

	private int toListIndex(final int number) {
		return number - 1;
	}

	private boolean hasParam(final int idx) {
		return params.size() > idx && params.get(idx) != null;
	}

	/**
	 * Pads with nulls up to idx, then replaces whatever sits at idx. An empty list with idx 2
	 * becomes [null, null, myVal]. A list of size 5 with idx 1 loses its old element at 1 to myVal
	 * and stays at size 5.
	 */
	private void insertParam(final int idx, final Param myVal) {
		while(params.size() < idx)
			params.add(null);

		if(params.size() > idx)
			params.remove(idx);

		params.add(idx, myVal);
	}
}
