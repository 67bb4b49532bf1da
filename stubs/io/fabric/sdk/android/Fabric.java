/*
 * Stand-in for Fabric, the crash reporting service's starter, which no registry reached here
 * serves: it starts nothing and reports nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
