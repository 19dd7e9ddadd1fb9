// Stand-in for the mobile ads SDK's ad size.
package com.google.android.gms.ads;

public class AdSize {
    /**
     * Carries no width or height, unlike the SDK's BANNER, which is 320 by 50 dp.
     */
    public static final AdSize BANNER = new AdSize();
}
