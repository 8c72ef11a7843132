/*
 * Checks and requests the Bluetooth connect permission. It is a runtime permission only from
 * Android 12 (API S), so older versions are treated as granted and nothing is requested.
 */
package pl.pw.btool.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class AppPermissionsHelper {

    private static final String[] ANDROID_12_BLE_PERMISSIONS = new String[]{
            Manifest.permission.BLUETOOTH_CONNECT
    };

    public static boolean isBluetoothConnectGranted(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    public static void requestBluetoothPermissions(Activity activity, int code) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The result is delivered to the activity's permission callback with the given code.
            ActivityCompat.requestPermissions(activity, ANDROID_12_BLE_PERMISSIONS, code);
        }
    }
}
