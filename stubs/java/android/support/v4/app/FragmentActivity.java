// Stand-in for the Android support library's FragmentActivity: a platform Activity whose
// support fragment manager is the platform's own FragmentManager.
package android.support.v4.app;

import android.app.Activity;
import android.app.FragmentManager;

public class FragmentActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        // Returns the platform manager, unlike the support library, which returns its own support
        // FragmentManager.
        return getFragmentManager();
    }
}
