/*
 * Reports whether the given runtime permission is currently granted to the app, using
 * ContextCompat.checkSelfPermission against PERMISSION_GRANTED.
 */
package com.syrivan.skitudelibrary.Helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionsHelper {


    public static boolean checkPermission(String permission_flag, Context context) {
        boolean permissionFlag = false;
        if (ContextCompat.checkSelfPermission(context, permission_flag) == PackageManager.PERMISSION_GRANTED) {
            permissionFlag = true;
        }

        return permissionFlag;
    }
    
}
