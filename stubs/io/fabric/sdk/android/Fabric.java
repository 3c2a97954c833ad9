// Stand-in for Fabric (io.fabric.sdk.android), the crash reporting service's start-up, which is not
// served: starts each kit it is given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static Fabric instance;

    private Fabric() {
    }

    /** Starts the kits the first time it is called; later calls return the running instance. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric();
            for (Kit kit : kits) {
                kit.onStart(context.getApplicationContext());
                Log.i("Fabric", "Started " + kit.getClass().getSimpleName());
            }
        }
        return instance;
    }
}
