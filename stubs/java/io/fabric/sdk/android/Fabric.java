// Stand-in for the Fabric SDK (not served by any registry here): with() keeps the kits it is
// given and logs them; isInitialized() tells whether it ran.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Fabric {

    private static final List<Kit> kits = new ArrayList<Kit>();

    private static boolean initialized;

    private Fabric() {
    }

    public static synchronized void with(Context context, Kit... given) {
        kits.addAll(Arrays.asList(given));
        initialized = true;
        Log.i("Fabric", "started " + kits);
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        for (Kit kit : kits) {
            if (type.isInstance(kit)) {
                return type.cast(kit);
            }
        }
        return null;
    }
}
