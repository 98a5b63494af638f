package com.garvalio.database;

public class VersionedDatabaseHolder extends DatabaseHolder {
	private final int version;

	protected VersionedDatabaseHolder(String fileName, int version) {
		super(fileName);
		this.version = version;
	}
	
	@Override
	public synchronized DbOpenHelper getOpenHelper() {
		if (openHelper == null) {
			openHelper = DatabaseManager.getInstance().getOrCreateHelper(getPath(), version);
		}
		return openHelper;
	}

	/**
	 * Also removes and closes the shared helper for this path, so the next getOpenHelper() creates
	 * a new one.
	 */
	@Override
	public void reset() {
		super.reset();

		DatabaseManager.getInstance().removeHelper(getPath());
	}
}
