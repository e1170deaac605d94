/*
 * Hands DBManager one shared read-write SQLite handle for the DB_NAME file under the configured
 * dbPath. The handle lives in static fields and is opened lazily under the class lock.
 */
package com.seldevan.bi.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.seldevan.bi.BusinessIntelligence;

import java.io.File;

/**
 * Keeps one open database for DBManager, reopened only when it was closed or dbPath changed.
 */
public class DBHelper {
	private static SQLiteDatabase database;
	private static String databaseFile;

	/**
	 * @param context
	 * @return the read-write database of dbPath/DB_NAME, or null while that file is not there
	 * @throws Exception before BusinessIntelligence.init
	 */
	public static synchronized SQLiteDatabase getDatabase(Context context) throws Exception {
		String path = BusinessIntelligence.getConfig().dbPath + "/" + DBManager.DB_NAME;
		// Opening with OPEN_READWRITE alone fails on a missing file, so callers get null here
		// instead of an exception.
		if (!new File(path).exists()) {
			return null;
		}
		// A handle that is still open for an older dbPath is closed before the new one opens, so
		// at most one stays open.
		if (database == null || !database.isOpen() || !path.equals(databaseFile)) {
			if (database != null && database.isOpen()) {
				database.close();
			}
			database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
			databaseFile = path;
		}
		return database;
	}
}
