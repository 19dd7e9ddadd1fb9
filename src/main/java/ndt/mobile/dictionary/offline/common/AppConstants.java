/*
 * Constants computed once, when the class is first touched: the package name from the application
 * context, a fixed integer table, shared banner layout parameters and a build-info string.
 * DictionaryApplication.onCreate must have run first, or getAppContext returns null and loading
 * the class fails.
 */
package ndt.mobile.dictionary.offline.common;

import android.widget.LinearLayout;

public class AppConstants {

    //region Constants
    public static final String PACKAGE_NAME = DictionaryApplication.getAppContext().getPackageName();
    public static final int[] CODES = {
            4042, 9890, 9976, 8514, 9030, 8600, 4042, 8514, 9030, 9976, 8342, 9976, 9890, 4042, 9804, 8686, 9976, 9890, 8342,
            9374, 4042, 9546, 9030, 3956, 8428, 10062, 8944, 9976, 9030, 8858, 3956, 9546, 8342, 9976, 8944, 9460, 9030, 8600,
            10062, 8944, 9460, 4042, 9546, 8342, 9976, 8944, 9460, 9030, 8600, 10062, 8944, 9460, 4042, 9374, 9546, 8514, 3956, 9976,
            9460, 8686, 9976, 9460, 9546, 8514, 9804, 8686, 9890, 10062, 8428, 10062, 8944, 9976, 9030, 8858, 3956, 10234, 8342,
            9804, 4042, 4042, 4988, 9890, 9632, 9976, 9976, 8944
    };

    /**
     * One shared wrap-content instance with a layout weight, passed to addView when the banner is
     * placed.
     */
    public static final LinearLayout.LayoutParams LAYOUT_PARAMS = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 81.0F
    );
    public static final String BUILD_INFO = Dimens.buildInfo();
    //endregion

}
