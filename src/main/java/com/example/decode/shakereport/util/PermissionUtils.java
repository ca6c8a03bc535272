/*
 * Reports the app's requested permissions and whether each is currently granted, joined into a
 * text block that a bug report can carry. getPermissionAndItsValue reads the list through
 * requestedPermissions and checks each entry with isPermissionGranted.
 */
package com.example.decode.shakereport.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.content.ContextCompat;

import java.util.List;

import timber.log.Timber;

public class PermissionUtils {

    public static final int COARS_LOCATION_CODE = 95;

    /**
     * Returns this app's requested permissions once a launcher activity is listed; null when none
     * is listed or the package info can't be read.
     */
    public static String[] requestedPermissions(Context context) {

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> pkgAppsList = context.getPackageManager().queryIntentActivities(mainIntent, 0);

        // Every path in the body returns on the first pass, so the launcher list only decides
        // whether the lookup of this package runs; an empty list gives null.
        for (ResolveInfo resolveInfo : pkgAppsList) {
            PackageInfo packageInfo = null;
            try {
                // The GET_PERMISSIONS flag is needed for requestedPermissions to be filled in.
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            Timber.d("packageInfo != null: " + (packageInfo != null));

            if(packageInfo != null){
                Timber.d("packageInfo.requestedPermissions: " + packageInfo.requestedPermissions);
                return packageInfo.requestedPermissions;
            }else{
                return null;
            }
        }
        return null;
    }


    /**
     * @param permission example: Manifest.permission.ACCESS_COARSE_LOCATION
     */
    public static boolean isPermissionGranted(Context context, String permission) {

        // Any result other than PERMISSION_GRANTED, such as PERMISSION_DENIED, yields false.
        int permissionState = ContextCompat.checkSelfPermission(context, permission);

        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }

    }

    public static String getPermissionAndItsValue(Context context) {

        String permissionsAndValue = "";

        String[] requestedPermissions = requestedPermissions(context);
        if (requestedPermissions == null) {
            return permissionsAndValue;
        }

        // Each permission adds one line, such as android.permission.CAMERA is granted? false
        // followed by a newline; a null list gives an empty string.
        for(String permission: requestedPermissions){
            permissionsAndValue += permission + " is granted? " + isPermissionGranted(context, permission) + "\n";
        }

        return permissionsAndValue;
    }

}
