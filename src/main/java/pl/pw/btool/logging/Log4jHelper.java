/*
 * Sets up log4j once per process: a logcat appender is always added, and a rolling file appender
 * is added when file logging is enabled, with each file line encrypted by a layout keyed with the
 * secret. The setters for log directory, file logging and secret take effect only if called before
 * the first configureLog4j or getLogger call. After that call the configured flag makes every
 * later configuration return early.
 */
package pl.pw.btool.logging;

import android.os.Environment;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import pl.pw.edek.security.SymetricScrumbler;

public class Log4jHelper {
    private static final MyLogConfigurator logConfig = new MyLogConfigurator();

    private static String logDir;
    private static boolean isConfigured;

    private static String secret = "<log-secret>";
    private static boolean fileLogEnabled;

    public static void setLogDir(String dir) {
        logDir = dir;
    }

    public static void setFileLogEnabled(boolean isEnabled) {
        fileLogEnabled = isEnabled;
    }

    public static void setSecret(String secret) {
        Log4jHelper.secret = secret;
    }

    static {
        // Default directory on external storage; setLogDir replaces it only if called before
        // configuration runs.
        logDir = Environment.getExternalStorageDirectory() + "/btool/log/app";
    }

    /**
     * Idempotent: once the flag is set, later changes to logDir, secret or fileLogEnabled are
     * ignored.
     */
    public static void configureLog4j() {
        if (isConfigured) {
            return;
        }
        String fileName = logDir + "/btool-app.log";
        String filePattern = "%d - [%c] - %p : %m%n";
        SecurePatternLayout customFileLayout = new SecurePatternLayout(filePattern, new SymetricScrumbler(secret));
        int maxBackupSize = 3;
        // 1024 * 1024 = 1,048,576 bytes per file before it rolls over, keeping up to three
        // backups.
        long maxFileSize = 1024 * 1024;
        configure(fileName, customFileLayout, maxBackupSize, maxFileSize);
        isConfigured = true;
    }

    private static void configure(String fileName, PatternLayout customFileLayout, int maxBackupSize, long maxFileSize) {
        logConfig.setFileName(fileName);
        logConfig.setMaxFileSize(maxFileSize);
        // The pattern is also stored on the configurator, but the custom layout takes precedence
        // when the file appender is built.
        logConfig.setFilePattern(customFileLayout.getConversionPattern());
        logConfig.setCustomFileLayout(customFileLayout);
        logConfig.setMaxBackupSize(maxBackupSize);
        logConfig.setUseLogCatAppender(true);
        logConfig.setUseFileAppender(fileLogEnabled);
        logConfig.configure();
    }

    public static Logger getLogger(Class clazz) {
        return getLogger(clazz.getSimpleName());
    }

    public static Logger getLogger(String name) {
        // Every logger request triggers configuration, so a class that fetches a logger in a
        // static field configures log4j when that class loads.
        configureLog4j();
        return Logger.getLogger(name);
    }
}
