/*
 * Stand-in for the Google Mobile Ads service, which no registry reached here serves: it starts
 * nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}
