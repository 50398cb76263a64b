// Stands in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor: a marker image.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    public Drawable getDrawable(Context context) {
        return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : context.getDrawable(resourceId);
    }
}
