package pl.pw.btool.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import pl.pw.btool.BuildConfig;

public class AppVersion {

    /**
     * The installed version name; the built-in one when the package manager has none.
     */
    public static String get(Context context) {
        try {
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            if (versionName != null) {
                return versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // falls back to the built-in version
        }
        return BuildConfig.VERSION_NAME;
    }
}
