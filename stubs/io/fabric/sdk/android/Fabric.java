// Stand-in for the Fabric analytics SDK (not served by any registry here): starts nothing, logs the kits.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static Fabric with(Context context, Kit... kits) {
        for (Kit k : kits) Log.i("Fabric", "kit " + k.getClass().getSimpleName());
        return new Fabric();
    }
}
