/*
 * Helpers for requesting fine location permission and for showing the dialogs that explain it,
 * plus flags that callers set to track where they are in that flow. getLocationPermissions asks
 * only when the permission is not granted and has not been marked denied through
 * setLocationPermissionsDenied. The flags and the counter are static fields guarded by
 * permissionsLock, so they last as long as the process. The static synchronized methods lock on
 * the class itself, not on permissionsLock.
 */
package com.norvavio.barking.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.norvavio.barking.R;

public class Permissions {

    /**
     * The request code is handed to requestPermissions, and the fragment's permission result
     * callback receives it back.
     */
    public static final int PERMISSION_REQUEST_LOCATION = 0;

    /**
     * Guards the four state fields below.
     */
    private static final Object permissionsLock = new Object();

    private static boolean locationPermissionsDenied = false;
    private static boolean wasPermissionsRationalShown = false;
    private static boolean enablePermissionsSettingsRational = false;

    private static int permissionRationalRequestCount = 0;

    private Permissions() {
    }

    //region Location Permissions
    public static synchronized boolean checkLocationPermissions(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static synchronized void getLocationPermissions(Activity context, Fragment frag) {
        // The request goes through the fragment so that the fragment gets the result. Once the
        // denied flag is set, no request is made until that flag is cleared.
        if (!checkLocationPermissions(context) && !getLocationPermissionsDenied())
            frag.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, Permissions.PERMISSION_REQUEST_LOCATION);
    }

    public static synchronized boolean shouldShowLocationPermissionsRational(Activity context) {
        // Android returns true after the user has refused once without choosing never to be asked
        // again, and false when the user was never asked or refused permanently.
        return ActivityCompat.shouldShowRequestPermissionRationale(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static synchronized boolean shouldShowLocationPermissionsSettingRational() {
        return getEnablePermissionsSettingsRational();
    }

    public static synchronized void showLocationPermissionsRational(final Activity activity, DialogInterface.OnClickListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.permission_denied);
        builder.setMessage(R.string.permission_location_rational);
        // Both buttons share one listener, which tells them apart by the which argument
        // (BUTTON_NEGATIVE or BUTTON_POSITIVE).
        builder.setNegativeButton(R.string.permission_location_rational_negative, listener);
        builder.setPositiveButton(R.string.permission_location_rational_positive, listener);
        builder.show();

    }

    public static synchronized void showLocationPermissionsSettingsRational(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.permission_location_settings_title);
        builder.setMessage(R.string.permission_location_settings_rational);
        // With a null listener, the negative button only closes the dialog.
        builder.setNegativeButton(R.string.permission_location_settings_rational_negative, null);
        builder.setPositiveButton(R.string.permission_location_settings_rational_positive, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openAppSettings(activity);
            }

        });
        builder.show();
    }

    private static void openAppSettings(Activity activity) {
        // Opens this app's details screen in system settings, where the user can grant the
        // permission by hand.
        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName())); //$NON-NLS-1$
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The settings screen starts in its own task.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
    }
    //endregion

    //region Permissions State
    public static void setLocationPermissionsDenied(boolean pDenied) {
        synchronized (permissionsLock) {
            locationPermissionsDenied = pDenied;
        }
    }

    public static boolean getLocationPermissionsDenied() {
        synchronized (permissionsLock) {
            return locationPermissionsDenied;
        }
    }

    public static boolean getWasPermissionsRationalShown() {
        synchronized (permissionsLock) {
            return wasPermissionsRationalShown;
        }
    }

    public static void setWasPermissionsRationalShown(boolean pShown) {
        synchronized (permissionsLock) {
            wasPermissionsRationalShown = pShown;
        }
    }

    public static void setEnablePermissionsSettingsRational(boolean pShown) {
        synchronized (permissionsLock) {
            enablePermissionsSettingsRational = pShown;
        }
    }

    public static boolean getEnablePermissionsSettingsRational() {
        synchronized (permissionsLock) {
            return enablePermissionsSettingsRational;
        }
    }

    public static void setPermissionRationalRequestCount(int pCount) {
        synchronized (permissionsLock) {
            permissionRationalRequestCount = pCount;
        }
    }

    /**
     * The counter only grows here; setPermissionRationalRequestCount is the only way to reset it.
     * Incrementing under the lock means concurrent increments are not lost.
     */
    public static void incrementPermissionRequestCount() {
        synchronized (permissionsLock) {
            permissionRationalRequestCount++;
        }
    }

    public static int getPermissionRationalRequestCount() {
        synchronized (permissionsLock) {
            return permissionRationalRequestCount;
        }
    }
    //endregion

}
