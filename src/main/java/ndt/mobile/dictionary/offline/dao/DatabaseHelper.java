/*
 * Opens one SQLite file under external storage at Android/data/<package>/dicts/<name> and keeps a
 * single cached handle in `database` that later calls reuse. getReadableDatabase first tries
 * getWritableDatabase and falls back to a read-only open only when that throws SQLiteException.
 * The writable path creates or rebuilds the schema inside a transaction and stamps version 1; the
 * read-only path and openPath reject any other version. The `opening` flag makes a nested call
 * during an open fail fast instead of recursing.
 */
package ndt.mobile.dictionary.offline.dao;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

import ndt.mobile.dictionary.offline.common.AppLogger;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Replaced only after a new open fully succeeds; if a caller closes it, the next get call sees
	 * it is not open and reopens the file.
	 */
	private SQLiteDatabase database = null;
	private String path = null;
	private String name = null;
	private final Context context;
	/**
	 * True only while an open is in progress, so a get call made from onCreate, onUpgrade or
	 * onOpen throws IllegalStateException.
	 */
	private boolean opening = false;
	private static final CursorFactory cursorFactory = null;
	
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		// Takes a bare file name: "en.db" becomes <external
		// storage>/Android/data/<package>/dicts/en.db.
		this.path = Environment.getExternalStorageDirectory().toString()
				+ File.separator + String.format("Android/data/%s/dicts",context.getPackageName())
				+ File.separator + path;
	}

	public DatabaseHelper(Context context) {
		// Leaves `path` null, so setPath must be called before any get or open call.
		super(context, "dict.db", null,
				1);
		this.context = context;
		this.name = "dict.db";
	}

	public DatabaseHelper(Context context,String dbName) {
		super(context, dbName, null,
				1);
		this.context = context;
		this.name = dbName;
		this.path = Environment.getExternalStorageDirectory().toString()
				+ File.separator + String.format("Android/data/%s/dicts",context.getPackageName())
				+ File.separator + dbName;
	}

	/**
	 * Opens the database at the given path and attaches it to this DatabaseHelper.
	 */
	public synchronized SQLiteDatabase openPath(String path) {
		SQLiteDatabase db = null;
		try {
			opening = true;
			db = SQLiteDatabase.openDatabase(path, cursorFactory,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS);

			// No upgrade is attempted here: a file at any version other than 1 is refused.
			if (db.getVersion() != 1) {
				throw new SQLiteException(
						"Can't upgrade read-only database from version "
								+ db.getVersion() + " to 1: " + path);
			}

			onOpen(db);
			database = db;
			return database;
		} finally {
			opening = false;
			// db differs from `database` only when the version check or onOpen threw, so a
			// half-opened handle is closed rather than leaked.
			if (db != null && db != database)
				db.close();
		}
	}

	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		// The cached handle is returned even when it is read-only.
		if (database != null && database.isOpen()) {
			return database;
		}

		if (opening) {
			throw new IllegalStateException(
					"getReadableDatabase called recursively");
		}

		try {
			// A failed writable open is logged and swallowed; any other exception type propagates.
			return getWritableDatabase();
		} catch (SQLiteException e) {
			AppLogger.errorWithThrowable("Dictionary.DataBase", "Couldn't open " + path
					+ " for writing (will try read-only):", e);
		}

		SQLiteDatabase db = null;
		try {
			opening = true;
			db = SQLiteDatabase.openDatabase(path, cursorFactory,
					SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			// A read-only handle cannot be migrated, so a version mismatch is fatal here.
			if (db.getVersion() != 1) {
				throw new SQLiteException(
						"Can't upgrade read-only database from version "
								+ db.getVersion() + " to 1: " + path);
			}
			onOpen(db);
			database = db;
			return database;
		} finally {
			opening = false;
			if (db != null && db != database)
				db.close();
		}
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		// A cached read-only handle does not qualify and is replaced below.
		if (database != null && database.isOpen() && !database.isReadOnly()) {
			return database; // The database is already open for business
		}

		if (opening) {
			throw new IllegalStateException(
					"getWritableDatabase called recursively");
		}

		// Lock the currently attached database while the writable one is opened.

		boolean success = false;
		SQLiteDatabase db = null;
		if (database != null)
			database.setLockingEnabled(true);
		try {
			opening = true;
			db = context.openOrCreateDatabase(path, Context.MODE_PRIVATE,
					cursorFactory);
			int version = db.getVersion();
			// Version 0 means a fresh file and gets onCreate; any other value, say 2, runs
			// onUpgrade(db, 2, 1); both run in one transaction with the version stamp.
			if (version != 1) {
				db.beginTransaction();
				try {
					if (version == 0) {
						onCreate(db);
					} else {
						onUpgrade(db, version,
								1);
					}
					db.setVersion(1);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			onOpen(db);
			success = true;
			return db;
		} finally {
			opening = false;
			// On success the old handle is closed, its close errors ignored, and the new one
			// becomes the cache; on failure the new handle is closed and the old one kept, with
			// locking switched back off either way.
			if (success) {
				if (database != null) {
					try {
						database.close();
					} catch (Exception e) {
					}
					database.setLockingEnabled(false);
				}
				database = db;
			} else {
				if (database != null)
					database.setLockingEnabled(false);
				if (db != null)
					db.close();
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Tables are only created for the default database
		if(name != "dict.db"){
			return;
		}
		AppLogger.debug("Dictionary.DataBase","Create db");
		// tb_dictionary is keyed by id, while tb_history and tb_saved get their own autoincrement
		// _id and keep a copied id, word and content as BLOB.
		db.execSQL("CREATE TABLE tb_dictionary (id INTEGER PRIMARY KEY,"
				+ "word TEXT," + "content BLOB);");
		db.execSQL("CREATE TABLE tb_history (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "id INTEGER KEY," + "word TEXT,"
				+ "content BLOB);");
		db.execSQL("CREATE TABLE tb_saved (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "id INTEGER KEY," + "word TEXT,"
				+ "content BLOB);");
		AppLogger.info("Dictionary.DataBase","Tables created");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// Every row in all three tables is discarded, whatever the old and new versions are.
			db.execSQL("DROP TABLE IF EXISTS tb_dictionary");
			db.execSQL("DROP TABLE IF EXISTS tb_history");
			db.execSQL("DROP TABLE IF EXISTS tb_saved");
			onCreate(db);
		} catch (SQLException e) {
			// Thrown on, so the caller rolls back and leaves the version unstamped.
			AppLogger.error("Dictionary.DataBase","Some thing wrong with db");
			throw e;
		}
	}

}
