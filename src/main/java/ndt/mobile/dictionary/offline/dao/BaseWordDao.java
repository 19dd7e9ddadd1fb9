/*
 * Shared state for word DAOs: the target table name and its database helper.
 */
package ndt.mobile.dictionary.offline.dao;

public abstract class BaseWordDao implements WordDao{
	
	protected String tableName;
	protected DatabaseHelper dbHelper;

}
