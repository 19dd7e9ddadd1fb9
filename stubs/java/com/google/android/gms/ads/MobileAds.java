// Stand-in for the mobile ads SDK's entry point: ads are not rebuilt here, so initializing does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}
