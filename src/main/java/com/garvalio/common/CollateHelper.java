/*
 * Lazily created singleton, held in a holder class, that returns a space-padded case-insensitive
 * SQL collation clause for building queries.
 */
package com.garvalio.common;

public class CollateHelper {
	public static CollateHelper getInstance() {
		return CollateHolder.instance;
	}
	
	private CollateHelper() {}
	
	private static class CollateHolder {
		public static final CollateHelper instance = new CollateHelper();
	}
	
	public String getCollateClause() {
		return " COLLATE NOCASE ";
	}
}
