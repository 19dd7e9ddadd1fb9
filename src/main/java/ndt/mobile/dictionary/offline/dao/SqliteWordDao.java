/*
 * Implements WordDao over one table of a DatabaseHelper-managed file. Each method opens a handle
 * through the helper, runs a single statement and closes the handle in finally, so every call
 * reopens the database. Content is written as UTF-8 bytes into a BLOB and decoded with the
 * platform default charset, which is UTF-8 on Android.
 */
package ndt.mobile.dictionary.offline.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import ndt.mobile.dictionary.offline.model.Word;
import ndt.mobile.dictionary.offline.common.AppLogger;

public class SqliteWordDao extends BaseWordDao{


	/**
	 * tableName is pasted straight into SQL text, so it must name an existing table.
	 */
	public SqliteWordDao(Context context,String dbName,String tableName){
		this.tableName = tableName;
		this.dbHelper = new DatabaseHelper(context, dbName);
	}
	
	@Override
	public List<Word> getEntries() {
		List<Word> result = new ArrayList<Word>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		String sqlQuery = "select id, word, content from " + tableName
				+ " order by _id desc";

		AppLogger.debug("Dictionary.DataBase",sqlQuery);

		db = dbHelper.getReadableDatabase();
		try {
			cursor = db.rawQuery(sqlQuery, null);
			while (cursor.moveToNext()) {
				int id = cursor.getInt(0);
				String word = cursor.getString(1);
				String content = new String(cursor.getBlob(2));
				result.add(new Word(id, word, content));
			}
		} catch (Exception e) {
			AppLogger.errorWithThrowable("Dictionary.DataBase",e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				// Closing the helper's cached handle here forces the next call to reopen the file.
				db.close();
			}
		}
		return result;
	}

	@Override
	public void insert(Word word) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = null;
		long rowID = -1;
		// getReadableDatabase hands back a writable handle whenever one can be opened.
		db = dbHelper.getReadableDatabase();
		try {
			cv.put("id", word.getId());
			cv.put("word", word.getWord());
			// A null content would throw NullPointerException, which neither catch clause handles.
			cv.put("content", word.getContent().getBytes("UTF-8"));
			rowID = db.insert(tableName, null, cv);
			AppLogger.info("Dictionary.DataBase","insert ok");
			// SQLiteDatabase.insert reports failure by returning -1 rather than throwing.
			if (rowID == -1) {
				AppLogger.error("Dictionary.DataBase","insert failed");
			}
		} catch (UnsupportedEncodingException e) {
			AppLogger.error("Dictionary.DataBase","insert failed");
			AppLogger.errorWithThrowable("Dictionary.DataBase",e.getMessage(), e);
		} catch (SQLException e) {
			AppLogger.error("Dictionary.DataBase","insert failed");
			AppLogger.errorWithThrowable("Dictionary.DataBase",e.getMessage(), e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	@Override
	public boolean deleteById(int id) {
			int rowAffectCount = 0;
			SQLiteDatabase db = null;
			db = dbHelper.getReadableDatabase();
			try {
				// Every row with this id is deleted, so duplicates go together; the result is true
				// if at least one row matched.
				rowAffectCount = db.delete(tableName, "id=" + id,
						null);
				AppLogger.info("Dictionary.DataBase","delete ok");
			} finally {
				if (db != null) {
					db.close();
				}
			}
			return rowAffectCount > 0;
	}

	@Override
	public boolean deleteAll() {
		AppLogger.info("Dictionary.DataBase","deleteAllWord");
		int rowAffectCount = 0;
		SQLiteDatabase db = null;
		db = dbHelper.getReadableDatabase();
		try {
			// A null where clause deletes all rows; the result is true only if the table was
			// non-empty.
			rowAffectCount = db.delete(tableName, null, null);
		} finally {
			if (db != null) {
				db.close();
			}
			AppLogger.info("Dictionary.DataBase","deletedAllWord");
		}
		return rowAffectCount > 0;
	}

	@Override
	public boolean contains(Word word) {
		String sqlQuery = "select id, word, content from " + tableName
				+ " where id = " + word.getId();

		AppLogger.debug("Dictionary.DataBase", sqlQuery);

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			 cursor = db.rawQuery(sqlQuery, null);

			// Only the id is compared; word and content are ignored.
			if(cursor.moveToNext()){
				return true;
			}
			else{
				return false;
			}
			
		} catch (Exception e) {
			// A failed query is logged and the method falls through to return false.
			AppLogger.errorWithThrowable("Dictionary.DataBase", e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return false;
	}
	
}
