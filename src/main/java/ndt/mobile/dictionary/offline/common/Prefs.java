package ndt.mobile.dictionary.offline.common;

import android.content.Context;
import android.preference.PreferenceManager;

public class Prefs {

    //region Public methods
    public static void putString(Context context, String key, String value) {
        // apply() updates the in-memory value at once and writes to disk in the background, so a
        // read right after this sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * The stored value, or null when the key was never set.
     */
    public static String getString(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }
    //endregion
}
