// Stand-in for the mobile ads SDK's ad request and its builder; it carries nothing.
package com.google.android.gms.ads;

public class c_2 {

    public static class a {
        /** Builds the request. */
        public c_2 a() {
            return new c_2();
        }
    }
}
