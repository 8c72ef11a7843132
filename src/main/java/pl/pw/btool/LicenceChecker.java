/*
 * Decides from stored configuration whether the app licence is valid and how many days remain. A
 * build whose features mark it as already licensed is valid at once. Otherwise a licence number
 * must be stored and its expiration, kept as an epoch day, must lie after today.
 */
package pl.pw.btool;

import android.content.Context;
import android.text.TextUtils;

import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.product.Customizations;
import pl.pw.btool.utils.EpochDay;

public class LicenceChecker {

    public static boolean isValid(Context context) {
        if (Customizations.getFeatures().isAlreadyLicenced()) {

            return true;
        }

        boolean result = true;
        AppConfig appConfig = AppConfig.getInstance(context);
        String licNo = appConfig.getString(AppConfig.ConfigKey.LICENCE_NO);
        long expiredAt = appConfig.getInt(AppConfig.ConfigKey.LICENCE_EXPIRATION);

        // Expiring today counts as expired: with today at day 20000, an expiration of 20000 is
        // invalid and 20001 is valid.
        if (TextUtils.isEmpty(licNo) || expiredAt <= EpochDay.now()) {
            result = false;
        }

        return result;
    }

    public static long getRemainingDays(Context context) {
        if (!isValid(context)) {
            return 0;
        }

        // Days left are the expiration minus today, for example 20010 - 20000 = 10; an invalid
        // licence gives 0 instead.
        return AppConfig.getInstance(context).getInt(AppConfig.ConfigKey.LICENCE_EXPIRATION) - EpochDay.now();
    }

}
