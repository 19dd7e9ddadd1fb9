/*
 * Runs read, delete and update requests against one dictionary's SQLite table, where the
 * dictionary file is named by the second path segment of the content URI. The UriMatcher sorts
 * URIs into four codes: a list (0), a list starting from a word (1), one entry by numeric id (2)
 * and one entry by word (3). Every data method first calls openDatabase, which reuses the shared
 * connection or reopens it when the path changes, and adds word and id indexes. Queries are built
 * as raw SQL with escaped literals. The data methods are synchronized because they share the
 * database and dictionaryName fields, and onCreate must run first so dbHelper exists.
 */
package ndt.mobile.dictionary.offline.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

import ndt.mobile.dictionary.offline.common.AppConstants;
import ndt.mobile.dictionary.offline.common.AppLogger;
import ndt.mobile.dictionary.offline.dao.DatabaseHelper;

public class DictionaryProvider extends ContentProvider {

    private static final UriMatcher uriMatcher;
    /**
     * Holds only the dictionaries root, while all four matcher patterns need a dictionary name and
     * an operation segment after it.
     */
    public static final Uri contentUri =
            Uri.parse("content://ndt.mobile.dictionary.offline.provider.Dictionaries/dictionaries");

    /**
     * Every dictionary file uses this same table name, so the dictionary is chosen by file path
     * rather than by table.
     */
    private String tableName = "tb_dictionary";

    /**
     * Shared by all request methods and reassigned through openDatabase on each call.
     */
    SQLiteDatabase database;

    private DatabaseHelper dbHelper;
    /**
     * Filled in the static block with each exposed column mapped to itself.
     */
    private static final HashMap<String, String> projectionMap;
    /**
     * Path of the currently open database; it stays null until the first open, which forces the
     * first branch of openDatabase.
     */
    private String dictionaryName = null;

    static {
        // Because the "#" pattern is added before "*", a numeric last segment such as
        // dictionaries/ev/one/42 gives code 2, while dictionaries/ev/one/hello gives code 3.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("ndt.mobile.dictionary.offline.provider.Dictionaries", "dictionaries/*/list", 0);
        uriMatcher.addURI("ndt.mobile.dictionary.offline.provider.Dictionaries", "dictionaries/*/list/*", 1);
        uriMatcher.addURI("ndt.mobile.dictionary.offline.provider.Dictionaries", "dictionaries/*/one/#", 2);
        uriMatcher.addURI("ndt.mobile.dictionary.offline.provider.Dictionaries", "dictionaries/*/one/*", 3);
    
        projectionMap = new HashMap<String, String>();
        projectionMap.put("id", "id");
        projectionMap.put("word", "word");
        projectionMap.put("content", "content");
    }

    /**
     * Opens a readable database on the first call, and reopens it only when the requested path
     * differs from dictionaryName. Both branches create the word and id indexes; IF NOT EXISTS
     * makes this harmless when they already exist.
     */
    private SQLiteDatabase openDatabase(String path) {
        if (database == null) {
            dbHelper.setPath(path);
            database = dbHelper.getReadableDatabase();
            database.execSQL("CREATE INDEX IF NOT EXISTS word_index ON " + 
                    tableName + " (word ASC)");
            database.execSQL("CREATE INDEX IF NOT EXISTS id_index ON " + 
                    tableName + " (id ASC)");
        }
        else if (dictionaryName == null || !dictionaryName.equals(path)) {
            dbHelper.setPath(path);
            database = dbHelper.openPath(dbHelper.getPath());
            database.execSQL("CREATE INDEX IF NOT EXISTS word_index ON " + 
                    tableName + " (word ASC)");
            database.execSQL("CREATE INDEX IF NOT EXISTS id_index ON " + 
                    tableName + " (id ASC)");
        }
        dictionaryName = path;
        return database;
    }

    // Doubles single quotes so the value can be placed inside a quoted SQL literal
    private static String escapeSql(String value) {
        // String.valueOf turns null into the text "null" instead of throwing; for example, o'clock
        // becomes o''clock.
        return String.valueOf(value).replace("'", "''");
    }
    
    /**
     * Builds a URI that the matcher accepts, for example ("ev", "ap") gives
     * .../dictionaries/ev/list/ap (code 1), and a null or empty word gives
     * .../dictionaries/ev/list (code 0).
     */
    public static final Uri buildListUri(String uriDictionary, String word) {
        String uristr = "content://ndt.mobile.dictionary.offline.provider.Dictionaries/dictionaries/";
        if (word == null || "".equals(word)) {
            uristr += (uriDictionary + "/list");
        } else {
            uristr += (uriDictionary + "/list/" + word);
        }
        return Uri.parse(uristr);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        // Segment 1 is the dictionary name: for .../dictionaries/ev/one/42 the segments are
        // dictionaries, ev, one, 42.
        String path = uri.getPathSegments().get(1);
        database = openDatabase(path);
        int count;
        String id;
        String word;
        switch (uriMatcher.match(uri)) {
        case 0:
        case 1:
            // List URIs delete whatever the caller's selection matches, with no extra restriction
            // from the URI.
            count = database.delete(tableName, selection, selectionArgs);
            break;

        // Segment 3 is the id; a caller's selection is ANDed inside parentheses so that an OR
        // inside it cannot widen the match beyond this id.
        case 2:
            id = uri.getPathSegments().get(3);
            count = database.delete(
                    tableName,
                    "id = " + id +
                    (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
                    selectionArgs);
            break;

        case 3:
            // The word is quoted and escaped, so a word such as o'clock stays a single literal.
            word = uri.getPathSegments().get(3);
            count = database.delete(
                    tableName,
                    "word = '" + escapeSql(word) + "'" +
                    (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
                    selectionArgs);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers of this URI are told about the change after each delete.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // List codes report a directory MIME type and single-entry codes an item type, so callers
        // can tell a word list from a single entry.
        switch (uriMatcher.match(uri)) {
        case 0:
        case 1:
            return "ndt.android.cursor.dir/ndt.mobile.dictionaries.wordlist";
        case 2:
        case 3:
            return "ndt.android.cursor.item/ndt.mobile.dictionaries.word";

        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserting is not supported: no row is written and null is returned.
        return null;
    }

    @Override
    public boolean onCreate() {
        // Only the helper is created here; the database is opened lazily because its path is known
        // only from each request URI.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        AppLogger.info(AppConstants.PACKAGE_NAME, "uri: " + uri.toString());
        StringBuilder limitBuilder = new StringBuilder();
        String word;
        switch (uriMatcher.match(uri)) {
            case 1:
                AppLogger.info(AppConstants.PACKAGE_NAME, "sUriMatcher.match(uri): "
                        + uriMatcher.match(uri));
                word = uri.getLastPathSegment();
                // The id column is aliased to _id, the column name Android cursor adapters
                // require.
                limitBuilder.append("select id as _id, word, content from ");
                limitBuilder.append(tableName);
                limitBuilder.append(" where ");
                limitBuilder.append("word");
                limitBuilder.append(" >= '");
                limitBuilder.append(escapeSql(word)).append("'");
                // Returns at most 15 rows whose word compares greater than or equal to the typed
                // text, so typing "ap" lists entries from "ap" onward.
                limitBuilder.append(" limit 0,").append(15);
                break;
            case 2:
                String id = uri.getLastPathSegment();
                AppLogger.info(AppConstants.PACKAGE_NAME, "id: " + id);
                AppLogger.info(AppConstants.PACKAGE_NAME, "sUriMatcher.match(uri): "
                        + uriMatcher.match(uri));
                limitBuilder.append("select id as _id, word, content from ");
                limitBuilder.append(tableName);
                limitBuilder.append(" where "); 
                limitBuilder.append("id");
                // The id is compared as a quoted, escaped text literal rather than as a bare
                // number.
                limitBuilder.append(" = '");
                limitBuilder.append(escapeSql(id)).append("'");
                break;
            case 3:
                word = uri.getLastPathSegment();
                AppLogger.info(AppConstants.PACKAGE_NAME, "id: " + word);
                AppLogger.info(AppConstants.PACKAGE_NAME, "sUriMatcher.match(uri): "
                        + uriMatcher.match(uri));
                limitBuilder.append("select id as _id, word, content from ");
                limitBuilder.append(tableName);
                limitBuilder.append(" where ");
                limitBuilder.append("word");
                limitBuilder.append(" = '");
                limitBuilder.append(escapeSql(word)).append("'");
                break;
            case 0:
                AppLogger.info(AppConstants.PACKAGE_NAME, "sUriMatcher.match(uri): "
                        + uriMatcher.match(uri));
                // For a plain list URI, the search word comes from the first element of projection
                // instead of from the URI, so callers must pass it there.
                word = projection[0];
                limitBuilder.append("select id as _id, word, content from ");
                limitBuilder.append(tableName);
                limitBuilder.append(" where ");
                limitBuilder.append("word");
                limitBuilder.append(" >= '").append(escapeSql(word)).append("'");
                limitBuilder.append(" limit 0,").append(15);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        String sqlQuery = limitBuilder.toString();
        String path = uri.getPathSegments().get(1);
        database = openDatabase(path);
        Cursor result = null;
        // When the connection is already inside a transaction, no query runs and a null cursor is
        // returned.
        if (database.inTransaction()) {
            return result;
        }
        // The raw query runs inside a transaction that is marked successful right after rawQuery
        // and always ended in finally.
        database.beginTransaction();
        try {
            AppLogger.debug("Dictionary.DataBase", "Start query: " + sqlQuery);
            result = database.rawQuery(sqlQuery, null);
            AppLogger.debug("Dictionary.DataBase", "End query: " + sqlQuery);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            AppLogger.debug("Dictionary.DataBase", "Ended");
        }
        return result;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        String path = uri.getPathSegments().get(1);
        database = openDatabase(path);
        int count;
        String wheres;
        String id;
        switch (uriMatcher.match(uri)) {
        case 0:
            // Only codes 0 and 2 are accepted for updates, so word-based and prefix URIs throw; a
            // list URI updates every row that the selection matches.
            count = database.update(tableName, values, selection, selectionArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            break;
        case 2:
            id = uri.getPathSegments().get(3);
            // The id is appended unquoted, and any caller's selection is ANDed in parentheses, as
            // in delete.
            wheres = "id = " + id;
            if (!TextUtils.isEmpty(selection)) {
                wheres += " AND (" + selection + ")";
            }
            count = database.update(tableName, values, wheres, selectionArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return count;
    }
}
