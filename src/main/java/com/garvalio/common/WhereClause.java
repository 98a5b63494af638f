/*
 * Builds a filter from a JSON array of IfStatement objects and turns it into a SQLite where
 * expression. Each statement that has a value goes into the OR list if it has an operator
 * direction, and into the AND list otherwise. parse and fromJsonArray return null when nothing
 * usable is found, and parseOrEmpty swaps that null for an empty clause. toJsonArray, toJsonString
 * and toSql each visit the OR list first and then the AND list.
 */
package com.garvalio.common;

import android.text.TextUtils;
import android.util.Log;

import com.garvalio.data.GroupAccess;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.entry.format.EntryType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class WhereClause {
	ArrayList<IfStatement> orClauses = new ArrayList<IfStatement>();
	ArrayList<IfStatement> andClauses = new ArrayList<IfStatement>();

	private WhereClause() {
	}

	/**
	 * @param colName column to parse
	 */
	public static WhereClause parse(String storedValue, String colName, EntryFormat entryFormat){
		// Null or empty input gives null, as does text that is not a JSON array.
		if (!TextUtils.isEmpty(storedValue)){
			try {
				JSONArray filterArray = new JSONArray(storedValue);
				return fromJsonArray(filterArray, colName, entryFormat);
			} catch (JSONException e) {
				return null;
			}
		}
		return null;
	}

	public static WhereClause fromJsonArray(JSONArray filterArray, String colName, EntryFormat entryFormat){
		IfStatement ifClause;
		// Created only when a statement is parsed, so an array with no usable elements returns
		// null.
		WhereClause whereClause = null;
		int filterCount = filterArray.length();
		for (int i = 0; i < filterCount; ++i) {
			try {
				ifClause = IfStatement.fromJson(filterArray.getJSONObject(i), colName, entryFormat);
				if (ifClause != null){
					if(whereClause == null){
						whereClause = new WhereClause();
					}
					whereClause.add(ifClause);
				}
			} catch (JSONException e) {
				// A bad element is skipped, and the elements after it are still read.
				Log.d("SF", "WhereClause bad JSONObj");
			}
		}
		return whereClause;
	}


	/**
	 * @param colName column to parse
	 */
	public static WhereClause parseOrEmpty(String storedValue, String colName, EntryFormat entryFormat) {
		WhereClause clause = parse(storedValue, colName, entryFormat);
		if (clause != null){
			return clause;
		}
		// Never returns null, so callers can add or query without a null check.
		return new WhereClause();
	}

	public void add(IfStatement ifClause) {
		// Statements without a value are dropped here, so they never reach the lists.
		if (ifClause.hasValue()){
			if(ifClause.hasOperatorDirection()){
				orClauses.add(ifClause);
			}
			else{
				andClauses.add(ifClause);
			}
		}
	}

	public WhereClause clear(){
		orClauses.clear();
		andClauses.clear();
		return this;
	}

	public List<IfStatement> getActiveClauses(){
		ArrayList<IfStatement> activeClauses = new ArrayList<IfStatement>();
		for (IfStatement c : orClauses) {
			if (c.hasValue()){
				activeClauses.add(c);
			}
		}
		for (IfStatement c : andClauses) {
			if (c.hasValue()){
				activeClauses.add(c);
			}
		}
		return activeClauses;
	}


	public JSONArray toJsonArray(){
		JSONArray result = null;
		// The count includes every stored statement, but only those with a value are written, so
		// the array can come back empty rather than null.
		int count = andClauses.size() +orClauses.size();
		if (count > 0){
			result = new JSONArray();
			for (IfStatement c : orClauses) {
				if (c.hasValue()){
					result.put(c.toJson());
				}
			}
			for (IfStatement c : andClauses) {
				if (c.hasValue()){
					result.put(c.toJson());
				}
			}
		}
		return result;
	}


	public String toJsonString() {
		String result = null;
		// Gives null when both lists are empty; otherwise it gives the serialized array.
		int count = andClauses.size() + orClauses.size();
		if (count > 0) {
			JSONArray array = new JSONArray();
			for (IfStatement c : orClauses) {
				if (c.hasValue()){
					array.put(c.toJson());
				}
			}
			for (IfStatement c : andClauses) {
				if (c.hasValue()){
					array.put(c.toJson());
				}
			}
			result = array.toString();
		}
		return result;
	}


	/**
	 * Build a SQLite "where" for this WhereClause list.
	 * The OR clauses and the AND clauses are each grouped in parentheses.
	 */
	public String toSql(GroupAccess groupAccess, EntryType entryType) {
		StringBuilder sb = new StringBuilder();
		String orClausesSql = null;
		String sql;

		// Statements whose toSql returns null are skipped and do not add an OR.
		for (IfStatement clause : orClauses) {
			if (clause.hasValue()){
				sql = clause.toSql(groupAccess, entryType);
				if (sql !=null){
					if (sb.length() == 0){
						sb.append('(');
					}
					else{
						sb.append(" OR ");
					}
					sb.append(sql);
				}
			}
		}

		// The closing parenthesis is added only if some OR statement gave SQL. The builder is then
		// reset so it can collect the AND group.
		if (sb.length() > 0){
			sb.append(')');
			orClausesSql = sb.toString();
			sb.setLength(0);
		}

		for (IfStatement clause : andClauses) {
			if (clause.hasValue()){
				sql = clause.toSql(groupAccess, entryType);
				if (sql !=null){
					if (sb.length() == 0){
						sb.append('(');
					}
					else{
						sb.append(" AND ");
					}
					sb.append(sql);
				}
			}
		}

		// For OR parts a and b and AND part c, this returns "( (a OR b) AND (c))". With only the
		// AND part it returns "(c)".
		if ((sb.length() > 0)){
			sb.append(')');
			if (orClausesSql == null)
				return sb.toString();
			else
				return "( " + orClausesSql + " AND " + sb.toString() + ")";
		}
		// Gives only the OR group, or null when no statement produced SQL.
		return orClausesSql;
	}
}
