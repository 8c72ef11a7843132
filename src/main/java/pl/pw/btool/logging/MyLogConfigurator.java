/*
 * Extends the Android log4j configurator so the file appender can use a supplied PatternLayout
 * instead of one built from the file pattern. configure resets the logger repository if asked and
 * sets internal debugging. It then attaches the file and logcat appenders to the root logger as
 * enabled, and finally sets the root level. Each call creates new appender instances, so without a
 * reset a second call adds them alongside the earlier ones.
 */
package pl.pw.btool.logging;

import de.mindpipe.android.logging.log4j.LogCatAppender;
import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.IOException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.helpers.LogLog;

public class MyLogConfigurator extends LogConfigurator {

    private PatternLayout customFileLayout;

    public MyLogConfigurator() {
    }

    @Override
    public void configure() {
        final Logger root = Logger.getRootLogger();

        // The reset runs before any appender is added, so the new appenders replace existing ones
        // instead of joining them.
        if (isResetConfiguration()) {
            LogManager.getLoggerRepository().resetConfiguration();
        }

        LogLog.setInternalDebugging(isInternalDebugging());

        if (isUseFileAppender()) {
            configureFileAppender();
        }
        if (isUseLogCatAppender()) {
            configureLogCatAppender();
        }

        root.setLevel(getRootLevel());
    }

    /**
     * Configures the file appender.
     */
    private void configureFileAppender() {
        final Logger root = Logger.getRootLogger();

        RollingFileAppender rfAppender = null;

        // Falls back to a plain layout built from the file pattern when no custom layout was set.
        PatternLayout flayout = customFileLayout != null ? customFileLayout : new PatternLayout(getFilePattern());
        try {
            rfAppender = new RollingFileAppender(flayout, getFileName());
        } catch (IOException e) {
            System.out.println("Exception while configuring log file appender");
            e.printStackTrace();
            // If the file cannot be opened, the root gets no file appender, but configure still
            // adds logcat and sets the level.
            return;
        }

        // Rolling limits are applied after construction; with a backup size of 3, the file rolls
        // into at most three numbered backups.
        rfAppender.setMaxBackupIndex(getMaxBackupSize());
        rfAppender.setMaximumFileSize(getMaxFileSize());
        rfAppender.setImmediateFlush(isImmediateFlush());

        root.addAppender(rfAppender);
    }

    /**
     * Configures the logcat appender.
     */
    private void configureLogCatAppender() {
        final Logger root = Logger.getRootLogger();

        final LogCatAppender lcAppender = new LogCatAppender(new PatternLayout(getLogCatPattern()));

        root.addAppender(lcAppender);
    }

    public PatternLayout getCustomFileLayout() {
        return customFileLayout;
    }

    /**
     * Returns this so calls can be chained.
     */
    public MyLogConfigurator setCustomFileLayout(PatternLayout customFileLayout) {
        this.customFileLayout = customFileLayout;
        return this;
    }
}
