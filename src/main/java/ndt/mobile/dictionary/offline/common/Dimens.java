package ndt.mobile.dictionary.offline.common;

import android.content.Context;

import ndt.mobile.dictionary.offline.R;

public class Dimens {

    //region Public methods
    /**
     * Density-independent pixels to pixels for the display of the given context.
     */
    public static float dpToPx(Context context, int dp) {
        // Not rounded: 10 dp at density 2.0 gives 20.0 px, and at 1.5 gives 15.0 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Where the dictionary archive is downloaded from: the dicts_url setting.
     */
    public static String buildInfo() {
        return DictionaryApplication.getAppContext().getString(R.string.dicts_url);
    }
    //endregion
}
