/*
 * Loads form data sets on demand and keeps them per table, keyed by record id. getOrLoad finds or
 * creates the slot for the table, then under that slot's lock returns the cached data set or opens
 * and loads a new one. Each loaded data set gets this loader as its record id listener, and
 * notifyValue re-files it under its current record id when the value given differs.
 */
package com.garvalio.entry;

import com.garvalio.common.LruCache;
import com.garvalio.data.DbSession;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupContext;

import java.util.HashMap;

public class DataSetLoader implements RecordCallback {

	public interface Tag {
		
	}
	private final HashMap<String,LruCache<FormDataSet>> datasets = new HashMap<String, LruCache<FormDataSet>>();

	private LruCache<FormDataSet> getOrCreateSlot(String formKey) {
		synchronized(datasets) {
			LruCache<FormDataSet> result = datasets.get(formKey);
			if(result == null) {
				// New slots are created with a size of 4.
				result = new LruCache<FormDataSet>(4);
				datasets.put(formKey, result);
			}
			return result;
		}
	}
	
	private FormDataSet load(final LruCache<FormDataSet> slot,final GroupContext context,final FormDb formDb, final long nextId, final int nextIndex, final FormDataSet.LoadMode loadMode, final String tag) {
		final FormDataSet dataSet = formDb.openRecord(context,FormDataSet.OpenMode.OPEN_FULLY_NO_ERRORS,FormManager.defaultList,tag);
		// The data set is cached before loading; if loading throws, the finally block below takes
		// it out again, so no half-loaded record stays cached, and the exception still propagates.
		slot.put(nextId, dataSet);
		boolean loaded=false;
		try {
			// id -1: clear the record instead of loading it from the database
			if(nextId==-1L) {
				dataSet.clearRecord(context,BaseField.UpdateMode.NO_UPDATE_UI, nextIndex);
			} else {
				final DbSession session=formDb.getDatabaseManager().getFormAccess("DataSetCache");
				try {
					dataSet.loadRecordFromDb(context, session.getDb(), nextId,  loadMode, nextIndex);
				} finally {
					// Closed even when loading throws.
					session.close("DataSetCache");
				}
			}
			loaded=true;
		} finally {
			if(!loaded) {
				slot.remove(nextId);
			}
		}
		dataSet.setRecIdListener(this);
		return dataSet;
	}
	@Override
	public void notifyValue(final FormDataSet dataSet, long valueAsLong) {
		if(dataSet.getRecId()!=valueAsLong) {
			synchronized(datasets) {
				final LruCache<FormDataSet> slot = datasets.get(dataSet.getFormKey());
				if(slot!=null) {
					// Drops anything filed under the given value, then files the data set under
					// its current record id; locks are taken datasets first, then the slot.
					synchronized(slot) {
						if(slot.get(valueAsLong)!=null) {
							slot.remove(valueAsLong);
						}
						slot.put(dataSet.getRecId(),dataSet);
					}
				}
			}
		}
	}

	public FormDataSet getOrLoad(final GroupContext context,final FormDb formDb, final long nextId, final FormDataSet.LoadMode loadMode, final int nextIndex, final String tag) {
	
		final LruCache<FormDataSet> slot=getOrCreateSlot(formDb.getTableName());
		synchronized(slot) {
			FormDataSet result =slot.get(nextId); 
			if(result==null) {
				result = load(slot, context, formDb, nextId, nextIndex, loadMode, tag);
			}
			return result;
		}
		
	}
}
