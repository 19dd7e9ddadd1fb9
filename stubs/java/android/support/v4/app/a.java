// Stand-in for the Android support library's ActivityCompat: hands on to the platform Activity.
package android.support.v4.app;

import android.app.Activity;

public class a {

    /** shouldShowRequestPermissionRationale */
    public static boolean a(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
