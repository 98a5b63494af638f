/*
 * Lists the kinds of table control and the fixed attributes each one carries: stored key, label
 * resource, field category, SQL function name, database command and a set of capability flags.
 * Stored strings are mapped back with fromName, which matches the constant name, or fromKey, and
 * both fall back to a default the caller supplies. createControl builds the matching control
 * object and attaches the renderer to it, and resolveValueType tells what kind of value a control
 * produces.
 */
package com.garvalio.tablecontrol;

import android.content.Context;
import android.text.TextUtils;

import com.garvalio.ResourceIds;
import com.garvalio.commands.CommandType;
import com.garvalio.common.FormFieldType;
import com.garvalio.common.FormRenderer;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.entry.FormDataSet;
import com.garvalio.formula.ValueKind;
import com.garvalio.form.items.FormController;
import com.garvalio.form.items.FormItem;

public enum ControlType
{
	/**
	 * After the SQL name and command the flags are, in order, allowsCount, isNumeric,
	 * isSelectable, isSearchable, isRequired, isHidden and isAggregate, so REMOTE_FIELD is
	 * numeric, selectable, searchable, required and hidden but neither countable nor aggregate.
	 */
	REMOTE_FIELD("remoteField", ResourceIds.REMOTE_FIELD, FormFieldType.CONNECTION, null, null, false, true, true, true, true, true, false),
	REMOTE_TABLE("formTable", ResourceIds.REMOTE_TABLE, FormFieldType.TABLE, null, null, true, false, false, false, true, false, false),
	BUTTON("button", ResourceIds.BUTTON, FormFieldType.BUTTON, null, null, true, false, false, false, false, false, false),
	/**
	 * SEARCH_REMOTE and the five aggregate types below set every flag to true and carry a command;
	 * only those five also carry an SQL function name.
	 */
	SEARCH_REMOTE("searchRemote", ResourceIds.SEARCH_REMOTE, FormFieldType.REMOTE, null, CommandType.SEARCH_REMOTE, true, true, true, true, true, true, true),
	REMOTE_TOTAL("remoteTotal", ResourceIds.REMOTE_TOTAL, FormFieldType.REMOTE, "total", CommandType.TOTAL_REMOTE, true, true, true, true, true, true, true),
	REMOTE_COUNT("remoteCount", ResourceIds.REMOTE_COUNT, FormFieldType.REMOTE, "count", CommandType.REMOTE_COUNT, true, true, true, true, true, true, true),
	REMOTE_COUNT_ALL("remoteCountAll", ResourceIds.REMOTE_COUNT_ALL, FormFieldType.REMOTE, "count(*)", CommandType.REMOTE_COUNT_ALL, true, true, true, true, true, true, true),
	REMOTE_MAX("remoteMax", ResourceIds.REMOTE_MAX, FormFieldType.REMOTE, "max", CommandType.REMOTE_MAX, true, true, true, true, true, true, true),
	REMOTE_MIN("remoteMin", ResourceIds.REMOTE_MIN, FormFieldType.REMOTE, "min", CommandType.REMOTE_MIN, true, true, true, true, true, true, true);

	//--------------------------------------------------------------------------------
	private final int labelResId;
	private final String key;
	private final FormFieldType category;
	private final String sqlName;
	private final CommandType dbFunction;
	private final boolean allowsCount;
	private final boolean isNumeric;
	private final boolean isSelectable;
	private final boolean isSearchable;
	private final boolean isRequired;
	private final boolean isHidden;
	private final boolean isAggregate;

	//--------------------------------------------------------------------------------
	private ControlType(String key, int labelResId, FormFieldType category, String sqlName, CommandType dbFunction, boolean allowsCount, boolean isNumeric, boolean isSelectable, boolean isSearchable, boolean isRequired, boolean isHidden, boolean isAggregate)
	{
		this.labelResId = labelResId;
		this.key = key;
		this.category = category;
		this.sqlName = sqlName;
		this.dbFunction = dbFunction;
		this.allowsCount = allowsCount;
		this.isNumeric = isNumeric;
		this.isSelectable = isSelectable;
		this.isSearchable = isSearchable;
		this.isRequired = isRequired;
		this.isHidden = isHidden;
		this.isAggregate = isAggregate;
	}
	
	//--------------------------------------------------------------------------------
	public boolean allowsCount()
	{
		return this.allowsCount;
	}
	
	public boolean isEnabled()
	{
		// Every type reports enabled, whatever its flags.
		return true;
	}
	
	public boolean isHidden()
	{
		return this.isHidden;
	}
	
	public boolean isRemoteTable()
	{
		return this == REMOTE_TABLE;
	}
	
	public String getSqlName()
	{
		return this.sqlName;
	}
	
	public CommandType getDbFunction()
	{
		return dbFunction;
	}
	
	public String getKey()
	{
		return this.key;
	}
	
	public String[] getKeys(String dbName)
	{
		// The result does not depend on dbName: it is always a one-element array holding this
		// type's key.
		return new String[] {this.key};
	}
	
	public static ControlType fromName(String controlTypeString, ControlType defaultValue)
	{
		ControlType result;
		try
		{
			// A null or empty string goes straight to the default without calling valueOf.
			if (TextUtils.isEmpty(controlTypeString))
			{
				result = defaultValue;
			}
			else
			{
				// valueOf matches the constant name, so "REMOTE_MAX" resolves, while the key
				// "remoteMax" throws and falls through to the default below.
				result = valueOf(controlTypeString);
			}
		}
		catch (IllegalArgumentException e)
		{
			result = defaultValue;
		}
		return result;
	}
	
	/**
	 * Matches the stored key (for example "remoteMax"), unlike fromName. A null or unmatched key
	 * yields defaultValue.
	 */
	public static ControlType fromKey(String key, ControlType defaultValue)
	{
		ControlType result = defaultValue;
		for (ControlType type : ControlType.values())
		{
			if (type.getKey().equals(key))
			{
				result = type;
				break;
			}
		}
		return result;
	}

	//--------------------------------------------------------------------------------
	public FormFieldType getCategory()
	{
		return this.category;
	}
	
	public String getLabel(Context context)
	{
		return context.getString(this.labelResId);
	}

	public ValueKind resolveValueType(GroupAccess groupAccess, long linkId)
	{
		ValueKind result = null;
		// BUTTON and REMOTE_TABLE match no case, so they yield null.
		switch(this)
		{
			case REMOTE_COUNT:
			case REMOTE_COUNT_ALL:
			case REMOTE_MAX:
			case REMOTE_MIN:
			case REMOTE_TOTAL:
			{
				result = ValueKind.NUMBER;
				break;
			}
			case SEARCH_REMOTE:
			case REMOTE_FIELD:
			{
				// Both look up the type of the linked field in the database, and that lookup can
				// also return null.
				result = RemoteFieldControl.findValueType(groupAccess, linkId);
				break;
			}
		}
		return result;
	}
	
	public FormItem createControl(GroupContext formContext, FormController formController, FormDbItem item, FormDataSet formDataSet, FormRenderer drawer)
	{
		FormItem result = null;
		
		// Every constant has a case, so each type yields a control, and each control gets
		// attachLayout before it is returned, so values set there, such as the remote field's row
		// height, are ready.
		switch (this)
		{
			case REMOTE_COUNT:
			case REMOTE_COUNT_ALL:
			case REMOTE_MAX:
			case REMOTE_MIN:
			case REMOTE_TOTAL:
			case SEARCH_REMOTE:
			case REMOTE_FIELD:
			{
				// All seven remote kinds build the same RemoteFieldControl class.
				RemoteFieldControl remoteField = new RemoteFieldControl(formContext, formController, item, formDataSet);
				remoteField.attachLayout(drawer);
				result = remoteField;
				break;
			}
			case BUTTON:
			{
				ButtonControl button = new ButtonControl(formContext, formController, item, formDataSet);
				button.attachLayout(drawer);
				result = button;
				break;
			}
			case REMOTE_TABLE:
			{
				TableItemControl table = new TableItemControl(formContext, formController, item, formDataSet);
				table.attachLayout(drawer);
				result = table;
				break;
			}
		}

		return result;
	}

	public boolean isAggregate()
	{
		return this.isAggregate;
	}

	public boolean isRequired()
	{
		return this.isRequired;
	}
	
	public boolean isNumeric()
	{
		return this.isNumeric;
	}

	/**
	 * A control whose value is text, so SQL must quote it.
	 */
	public boolean hasQuotedValueString()
	{
		// The inverse of isNumeric, so only REMOTE_TABLE and BUTTON report true.
		return !this.isNumeric;
	}
	
	public boolean isSearchable()
	{
		return this.isSearchable;
	}

	public boolean isSelectable()
	{
		return this.isSelectable;
	}

}
