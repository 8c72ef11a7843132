/*
 * Checks LicenceChecker against what is saved in AppConfig. With nothing saved it refuses and
 * reports zero remaining days. A licence whose expiry is today's epoch day is refused too, even
 * with a licence number set.
 */
package pl.pw.btool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.pw.btool.config.AppConfig;
import pl.pw.btool.utils.EpochDay;

@RunWith(RobolectricTestRunner.class)
public class LicenceCheckerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void refusedWithoutStoredLicence() {
        assertFalse(LicenceChecker.isValid(context));
        assertEquals(0, LicenceChecker.getRemainingDays(context));
    }

    @Test
    public void licenceExpiringTodayIsRefused() {
        AppConfig config = AppConfig.getInstance(context);
        config.setValue(AppConfig.ConfigKey.LICENCE_NO, "L-1");
        // The expiry is stored as an int epoch day, so today's value is exactly the boundary case.
        config.setValue(AppConfig.ConfigKey.LICENCE_EXPIRATION, (int) EpochDay.now());
        assertFalse(LicenceChecker.isValid(context));
    }
}
