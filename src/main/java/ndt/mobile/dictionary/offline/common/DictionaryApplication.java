/*
 * Stores the Application in a static field at process start, so getAppContext works without a
 * Context, and initializes the Mobile Ads SDK once.
 */
package ndt.mobile.dictionary.offline.common;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.ads.MobileAds;

public class DictionaryApplication extends Application {

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DictionaryApplication.appContext = this;
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
    }
}
