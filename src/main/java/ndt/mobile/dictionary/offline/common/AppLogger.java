/*
 * Gates android.util.Log calls on a level read from the Log.properties asset. Until loadLogLevel
 * runs, or when it fails, the level stays at ASSERT, so debug, info and error all write nothing.
 */
package ndt.mobile.dictionary.offline.common;

import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

public class AppLogger {

    //region Variables
    private static int logLevel = Log.ASSERT;

    //endregion

    //region Public methods
    public static void loadLogLevel() {
        try {
            Properties prop = new Properties();
            InputStream inputStream = AssetLoaderFactory.create().openAsset("Log.properties");
            prop.load(inputStream);
            inputStream.close();
            // A missing key makes parseInt throw, and any exception falls back to ASSERT.
            logLevel = Integer.parseInt((String) prop.get("log_level"));
            // Only 2 (VERBOSE) through 7 (ASSERT) are kept: log_level=3 enables debug, info and
            // error, while 9 becomes ASSERT.
            if (logLevel < Log.VERBOSE || logLevel > Log.ASSERT) {
                logLevel = Log.ASSERT;
            }
        } catch (Exception e) {
            logLevel = Log.ASSERT;
        }
    }

    /**
     * logging more information
     */
    public static void debug(String tag, String msg) {
        if (logLevel <= Log.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void errorWithThrowable(String tag, String msg, Throwable throwable) {
        if (logLevel <= Log.ERROR) {
            Log.e(tag, msg, throwable);
        }
    }

    public static void error(String tag, String msg) {
        if (logLevel <= Log.ERROR) {
            Log.e(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (logLevel <= Log.INFO) {
            Log.i(tag, msg);
        }
    }
    ///endregion
}
