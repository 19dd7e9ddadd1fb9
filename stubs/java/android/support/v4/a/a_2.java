// Stand-in for the Android support library's ContextCompat: hands on to the platform Context.
package android.support.v4.a;

import android.content.Context;

public class a_2 {

    /** checkSelfPermission */
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
