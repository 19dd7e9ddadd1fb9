/*
 * Returns the SQLite-backed WordDao for the given database file and table.
 */
package ndt.mobile.dictionary.offline.dao;

import android.content.Context;

public class WordDaoFactory {
	
	public static WordDao create(Context context,String dbName,String tableName){
		return new SqliteWordDao(context,dbName,tableName);
	}
}
