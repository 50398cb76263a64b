// Stands in for Fabric's io.fabric.sdk.android.Fabric: starts its kits; nothing is reported from here.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private static final Fabric SINGLETON = new Fabric();

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return SINGLETON;
    }
}
