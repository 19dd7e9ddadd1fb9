// Stand-in for the Android support library's SimpleCursorAdapter: the platform's own.
package android.support.v4.widget;

import android.content.Context;
import android.database.Cursor;

public class k extends android.widget.SimpleCursorAdapter {

    public k(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }
}
