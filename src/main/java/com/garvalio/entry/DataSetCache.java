/*
 * Stores form data sets in a stack of name-keyed layers plus an optional fallback map. push adds
 * an empty layer at index 0, put2 writes only into that top layer, and lookups check layers from
 * top to bottom before the fallback, so a newer layer hides older entries of the same name. pop
 * folds the layer under the top into the top one and popAndDiscard drops the top layer; both need
 * an earlier push. Lookups and changes to the layers lock the tables list.
 */
package com.garvalio.entry;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSetCache {

	/**
	 * A stored data set with the index and version it was put with; version is compared in put2,
	 * index is matched by findExact and findByNameAndIndex.
	 */
	private static class Entry {
		final int index;
		final int version;
		final FormDataSet dataSet;
		
		public Entry(final int index, final int version, final FormDataSet dataSet) {
			this.index=index;
			this.version=version;
			this.dataSet=dataSet;
		}
		
	}	
	
	/**
	 * Top layer at index 0; the constructors, clear, pop and popAndDiscard keep at least one
	 * layer.
	 */
	private final List<HashMap<String,Entry>> tables = new ArrayList<HashMap<String, Entry>>();
	private Map<String,FormDataSet> fallback;
	
	public DataSetCache() {
		tables.add(new HashMap<String, Entry>()); 
	}

	/**
	 * New maps are built for each layer and the fallback, but the Entry and FormDataSet objects
	 * inside are shared with the source.
	 */
	private DataSetCache(final List<HashMap<String,Entry>> tables, final Map<String,FormDataSet> fallback) {
		for(final HashMap<String,Entry> nextTable : tables) {
			this.tables.add(copyTable(nextTable));
		}
		if(fallback!=null) {
			this.fallback=new HashMap<String, FormDataSet>();
			for(final Map.Entry<String,FormDataSet> next : fallback.entrySet()) {
				this.fallback.put(next.getKey(), next.getValue());
			}
		}
	}
	
	static public DataSetCache copy(final DataSetCache o) {
		return o!=null ? o.duplicate() : null;
	}
	private HashMap<String, Entry> copyTable(final HashMap<String,Entry> nextTable) {
		if(nextTable!=null) {
			final HashMap<String,Entry> copy= new HashMap<String, DataSetCache.Entry>();
			for(final Map.Entry<String, Entry> nextNext : nextTable.entrySet()) {
				copy.put(nextNext.getKey(), nextNext.getValue());
			}
			return copy;
		}
		return null;
	}
	private DataSetCache duplicate() {
		return new DataSetCache(this.tables,this.fallback);
	}
	
	/**
	 * One row of text per layer, top layer first, so dumped ROW 1 is the top.
	 */
	private List<List<String>> describeRows() {
		final List<List<String>> rows = new ArrayList<List<String>>();
		int index=0;
		boolean anyLeft;
		do {
			anyLeft=false;
			List<String> row = new ArrayList<String>();
			if(this.tables.size()>index) {
				anyLeft=true;
				final HashMap<String, Entry> nextRow = this.tables.get(index);
				for(final Entry nextEntry : nextRow.values()) {
					row.add(nextEntry.index +" #" + nextEntry.version + " " + nextEntry.dataSet.toString());
				}
			}
			index++;
			if(anyLeft) {
				rows.add(row);
			}
		} while(anyLeft);
		return rows;
	}
	
	/**
	 * Drops every stacked layer at once and leaves one empty layer; the fallback is kept.
	 */
	public void clear() {
		synchronized(tables) {
			tables.clear();
			tables.add(new HashMap<String, Entry>()); 
		}
		
	}
	
	public void dump(final String label, final String tag) {
		dumpTo(label, tag, true);
	}
	
	/**
	 * done only controls the closing separator; dump always passes true.
	 */
	public void dumpTo(final String label, final String tag, boolean done) {
		int index=1;
		Log.d(tag, label + " for #" + this.hashCode());
		List<List<String>> rows;
		synchronized(tables) {
			rows = describeRows();
		}
		Log.d(tag,"-------------");
		for(List<String> nextRow : rows) {
			Log.d(tag,"  ROW " + (index++));
			for(String next : nextRow) {
				if(next!=null) {
					Log.d(tag, "     " + next);
				}
			}
		}
		Log.d(tag, "  PREVIOUS");
		if(fallback!=null) {
			for(FormDataSet next : fallback.values()) {
				Log.d(tag, "     " + next);
			}						
		}

		if(done) {
			Log.d(tag,"-------------");
		}
	}
	
	public FormDataSet findByName(final String name) {
		synchronized(tables) {
			for(final HashMap<String, Entry> table : tables) {
				final Entry entry = table.get(name);
				if(entry!=null) {
					return entry.dataSet;
				}
			}
			if(fallback!=null) {
				return fallback.get(name);
			}
		}
		return null;
	}

	public FormDataSet findExact(final String name, final int index,final long id) {
		synchronized(tables) {
			for(final HashMap<String, Entry> table : tables) {
				final Entry entry = table.get(name);
				if(entry!=null) {
					final FormDataSet dataSet = entry.dataSet;
					// With id 7, an entry whose record id is 7 matches at any index; an entry with
					// record id -2 matches only when its index equals index.
					if(dataSet.getRecId()==id || (dataSet.getRecId() == -2L && entry.index==index)) {
						return dataSet;
					}
				}
			}
			if(fallback!=null) {
				final FormDataSet dataSet=fallback.get(name);
				if(dataSet!=null && dataSet.getRecId()==id) {
					return dataSet;
				}
			}				
		}
		return null;
	}
	
	public FormDataSet findByNameAndIndex(final String name,final int index) {
		synchronized(tables) {
			for(HashMap<String, Entry> table : tables) {
				Entry entry = table.get(name);
				if(entry!=null && entry.index==index) {
					return entry.dataSet;
				}
			}
			// Unlike the layers, the fallback ignores index and returns whatever is stored under
			// the name.
			if(fallback!=null) {
				return fallback.get(name);
			}
		}
		return null;
	}
	
	public FormDataSet findByNameAndHash(final String name, final int hash) {
		synchronized(tables) {
			for(HashMap<String, Entry> table : tables) {
				Entry entry = table.get(name);
				if(entry!=null && entry.dataSet.hashCode()==hash) {
					return entry.dataSet;
				}
			}
			if(fallback!=null) {
				final FormDataSet result = fallback.get(name);
				if(result!=null && result.hashCode()==hash) {
					return result;
				}
			}
		}
		return null;
	}
	
	public Map<String,FormDataSet> getAll() {
		synchronized(tables) {
			final Map<String,FormDataSet> result = new HashMap<String,FormDataSet>();
			for(final HashMap<String, Entry> table : tables) {
				for(final Entry entry : table.values()) {
					// Keys come from each data set's form key, and the first layer holding a key
					// wins, so top entries hide lower ones and the fallback only fills keys still
					// missing.
					if(!result.containsKey(entry.dataSet.getFormKey())) {
						result.put(entry.dataSet.getFormKey(),entry.dataSet);
					}
				}
			}
			if(fallback!=null) {
				for(final FormDataSet dataSet : fallback.values()) {
					if(!result.containsKey(dataSet.getFormKey())) {
						result.put(dataSet.getFormKey(),dataSet);					
					}
				}
			}
			return result;
		}
	}

	public FormDataSet peekCurrent(final String tag) {
		synchronized(tables) {
			// Only the top layer is read; the parameter named tag is the lookup key.
			Entry entry=tables.get(0).get(tag);
			if(entry!=null) {
				return entry.dataSet;
			}
		}
		return null;
	}
	
	public void pop(final String tag) {
		synchronized(tables) {
			if(tables.size()==1) {
				throw new IllegalStateException("DataSetCache trying to popCurDatasets when not pushed");
			}
			// Removes the layer just under the top, not the top itself, so values put since the
			// push stay. If the lower layer held A and B and the top holds a new A, the result
			// holds the new A and the old B, and the old A is released.
			final HashMap<String, Entry> cur = tables.remove(1);
			final HashMap<String, Entry> pushed = tables.get(0);
			
			// merge the removed table into the top one; entries already present there win
			for(final String nextName : cur.keySet()) {
				final Entry curEntry=cur.get(nextName);
				if(!pushed.containsKey(nextName)) {
					pushed.put(nextName, curEntry);
				} else {
					curEntry.dataSet.release();
				}
			}
		}
	}

	public void popAndDiscard(final String tag) {
		synchronized(tables) {
			if(tables.size()==1) {
				throw new IllegalStateException("DataSetCache trying to popCurDatasets when not pushed");
			}
			// Drops the top layer and everything put since the matching push, bringing the layer
			// below back into use.
			tables.remove(0);
		}
	}

	public void push(final String tag) {
		synchronized(tables) {
			tables.add(0, new HashMap<String, Entry>());
		}
	}
	
	/**
	 * Only layers whose entry under that name has record id rec lose it; others keep theirs.
	 */
	public void removeByVersion(final String table, final long rec) {
		synchronized(tables) {
			for(HashMap<String,Entry> next : tables) {
				final Entry check=next.get(table);
				if(check!=null && check.dataSet.getRecId()==rec) {
					next.remove(table);
				}
			}
			
		}		
	}
	
	public boolean put2(final FormDataSet dataSet, final int index, final int version,final String tag) {
		synchronized(tables) {
			final HashMap<String,Entry> curEntry = tables.get(0);
			final Entry entry = curEntry.get(dataSet.getFormKey());
			// An existing version 3 with a different data set put as version 2 gives 3>=2, so it
			// is replaced and true returned; put as version 5, the old entry stays, nothing is
			// acquired and false is returned. Putting the same object again never replaces it.
			final boolean overWritten= entry!=null && entry.version>=version && entry.dataSet!=dataSet;
			// store when there is no entry yet or when the existing one gets overwritten
			if(entry==null || overWritten) {
				if(entry!=null) {
					entry.dataSet.release();
				}
				dataSet.acquire();
				curEntry.put(dataSet.getFormKey(), new Entry(index, version, dataSet));
			}
			return overWritten;
		}	
	}

	public void setFallback(final Map<String, FormDataSet> fallback) {
		synchronized(tables) {
			// The given map itself is kept, so later changes to it show up in lookups.
			this.fallback  = fallback; 
		}
	}

}
