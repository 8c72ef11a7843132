/*
 * Initializes the process at startup. It brings the stored home directory into line with the
 * external files directory. It passes the unit set and locale to the library's configuration and
 * sets up log4j from the app settings. Finally it marks that an automatic connection should be
 * tried.
 */
package pl.pw.btool;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.File;

import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.LocaleHelper;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.edek.config.EdekConfig;
import pl.pw.edek.interf.livedata.units.UnitsSet;

public class BtoolApplication extends Application {

    // !!! We cannot use the standard logger here, because appconfig is needed to configure log4j!!!

    @Override
    public void onCreate() {
        super.onCreate();

        Context context = getApplicationContext();
        // Must come before setLogDir reads APP_HOME_DIR, so that logs go to the current external
        // directory.
        setupAppHomeDir();
        AppConfig appConfig = AppConfig.getInstance(context);

        EdekConfig.getInstance()
                .setUnits(UnitsSet.ofNullable(appConfig.getString(AppConfig.ConfigKey.UNITS_SET_ID)));
        EdekConfig.getInstance().setLocale(LocaleHelper.getLocale(this));

        Log4jHelper.setFileLogEnabled(appConfig.getBoolean(AppConfig.ConfigKey.COMM_LOG_ENABLED));
        Log4jHelper.setLogDir(appConfig.getString(AppConfig.ConfigKey.APP_HOME_DIR));
        Log4jHelper.setSecret(context.getPackageName());
        try {
            // If configuration fails, the error goes to the Android log and startup continues.
            Log4jHelper.configureLog4j();
        } catch (Exception e) {
            Log.e("BimmerToolApplication", "Cannot configure logger", e);
        }
        // Set on every process start; this method does not save it.
        appConfig.setValue(AppConfig.ConfigKey.PERFORM_AUTOCONNECT, true);
    }

    private void setupAppHomeDir() {
        File rootLogDir = getExternalFilesDir(null);

        // This is null when external storage is unavailable; the stored home directory is then
        // kept unchanged.
        if (rootLogDir == null) {
            Log.e("BimmerToolApplication", "Cannot setup app directory. getExternalFilesDir is null");
            return;
        }

        AppConfig appConfig = AppConfig.getInstance(this);
        String homeDirFromConfig = appConfig.getString(AppConfig.ConfigKey.APP_HOME_DIR);
        String homeDirFromSystem = rootLogDir.getAbsolutePath();
        // Writes and saves the config only when the path differs, avoiding a save on every start.
        if (!homeDirFromSystem.equals(homeDirFromConfig)) {
            appConfig.setValue(AppConfig.ConfigKey.APP_HOME_DIR, homeDirFromSystem);
            appConfig.saveConfig();
        }
    }
}
