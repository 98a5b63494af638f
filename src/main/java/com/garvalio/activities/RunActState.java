/*
 * Parcelable snapshot of a run screen's position. The screen is in one of three states: browsing a
 * list at a position, showing one record by id, or showing no record; the snapshot also holds a
 * string value and the list query. Factory methods build each state from a QueryBuilder or data
 * set, and setSingleRecord and setNoRecord change the state later. createRunner turns the state
 * into a CursorHolder from CursorManager. writeToParcel and the Parcel constructor must keep the
 * same field order: state name, list position, record id, list filter, value.
 */
package com.garvalio.activities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garvalio.common.SailUtils;
import com.garvalio.data.CursorHolder;
import com.garvalio.data.CursorManager;
import com.garvalio.data.FormDb;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.data.QueryBuilder;
import com.garvalio.database.LayoutStore;
import com.garvalio.entry.FormDataSet;

import java.util.ArrayList;

public class RunActState implements Parcelable
{
	/**
	 * IN_LIST uses listFilter and listPos, SINGLE_REC uses recId, and NO_REC uses neither.
	 */
	public enum RunState
	{
		IN_LIST, SINGLE_REC, NO_REC
	}

	private RunState state;
	private int listPos;
	private long recId;
	/**
	 * Query text saved at creation: select-all for list mode, the single query for
	 * forSingleRecord, null for NO_REC. Because it is final, state changes keep it.
	 */
	private final String listFilter;

	private String value;


	public static RunActState forListPos(QueryBuilder builder, int listPos, String defaultVal)
	{
		// In list mode recId is -1; the position alone picks the row.
		return new RunActState(RunState.IN_LIST, builder.buildSelectAll(), listPos, -1L, defaultVal);
	}

	public static RunActState forNoRecord(String defaultVal)
	{
		return new RunActState(RunState.NO_REC, null, -1, -1L, defaultVal);
	}

	public static RunActState forRemoteForm(GroupContext groupContext, FormDb db, long parentRecordId, String defaultVal)
	{
		// The opened data set is used only to build the single-record query; the record shown is
		// parentRecordId.
		FormDataSet fds = db.openRecord(groupContext, FormDataSet.OpenMode.OPEN_FULLY_APPEND_ERRORS, new ArrayList<>(), "showRemoteForm");
		return forRecord(fds, parentRecordId, defaultVal);
	}

	public static RunActState forSingleRecord(QueryBuilder queryBuilder, long recId, String defaultVal)
	{
		return new RunActState(RunState.SINGLE_REC, queryBuilder.getQuery(), 0, recId, defaultVal);
	}

	public static RunActState forRecord(FormDataSet fds, long recId, String defaultVal)
	{
		QueryBuilder builder = new QueryBuilder();
		builder.buildSingleQuery(fds);
		return forSingleRecord(builder, recId, defaultVal);
	}

	public void fillDefaultValue(GroupAccess groupAccess, String defaultVal)
	{
		// Fills the value only when it is null or empty, so a value set earlier is kept.
		if(TextUtils.isEmpty(value))
			value = LayoutStore.getLayoutData(groupAccess, defaultVal);
	}

	public int getListPos()
	{
		return listPos;
	}


	public CursorHolder createRunner(GroupAccess groupAccess, FormDataSet fds, String key)
	{
		CursorHolder cursorHolder = null;
		QueryBuilder builder;
		// Each state builds a different cursor: a list cursor moved to listPos, a single-record
		// cursor at position 0, or an empty holder. SINGLE_REC with a null fds returns null.
		switch(state)
		{
		case IN_LIST:
			// List mode rebuilds from the stored filter text and ignores the passed data set.
			builder = new QueryBuilder(listFilter);
			cursorHolder = CursorManager.getInstance().createHolderWithId(groupAccess, builder, -1L, key);
			cursorHolder.onPositionChanged(listPos);
			break;
		case SINGLE_REC:
			// Without a data set no single-record runner can be built
			if(fds == null)
				break;
			builder = new QueryBuilder();
			builder.buildSingleQuery(fds);
			cursorHolder = CursorManager.getInstance().createHolderWithId(groupAccess, builder, recId, key);
			cursorHolder.onPositionChanged(0);
			break;
		case NO_REC:
			cursorHolder = CursorManager.getInstance().createEmptyHolder(groupAccess);
			break;
		}

		return cursorHolder;
	}

	public String getValue()
	{
		return value;
	}

	public long getRecId()
	{
		return recId;
	}

	public boolean isInList()
	{
		return state == RunState.IN_LIST;
	}

	public boolean isSingleRecord()
	{
		return state == RunState.SINGLE_REC;
	}

	public boolean matchesValue(String _otherValue)
	{
		return SailUtils.isChanged(_otherValue, value);
	}

	public void setListPos(int newPos)
	{
		listPos = newPos;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public void setNoRecord()
	{
		state = RunState.NO_REC;
		// -1 is the same no-record id the list and no-record factories use.
		recId = -1L;
	}

	/**
	 * Transition to single record view.
	 *
	 * @param recId record ID of db ID of the record.
	 */
	public void setSingleRecord(long recId)
	{
		state = RunState.SINGLE_REC;
		this.recId = recId;
	}


	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder("RunActState{");
		sb.append("mState=").append(state);
		sb.append(", CurListPos=").append(listPos);
		sb.append(", RecId=").append(recId);
		sb.append('}');
		return sb.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The enum is written by name and read back with valueOf, so renaming a constant breaks
		// the restoring of parcels written before the rename.
		dest.writeString(state.name());
		dest.writeInt(listPos);
		dest.writeLong(recId);
		dest.writeString(listFilter);
		dest.writeString(value);
	}

	private RunActState(RunState state, String listFilter, int listPos, long recId, String value)
	{
		this.state = state;
		this.listFilter = listFilter;
		this.listPos = listPos;
		this.recId = recId;
		this.value = value;
	}

	private RunActState(Parcel in)
	{
		state = RunState.valueOf(in.readString());
		listPos = in.readInt();
		recId = in.readLong();
		listFilter = in.readString();
		value = in.readString();
	}

	public static final Creator<RunActState> CREATOR = new Creator<RunActState>()
	{
		@Override
		public RunActState createFromParcel(Parcel source)
		{
			return new RunActState(source);
		}

		@Override
		public RunActState[] newArray(int size)
		{
			return new RunActState[size];
		}
	};
}
