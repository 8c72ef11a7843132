/*
 * Returns the start of the renewal period that contains now, stepping from startTime by
 * demoDuration up to 100 times, otherwise the current time.
 */
package pl.pw.btool.subscription;

public class SubscriptionUtils {
    public static long getPurchaseRenewalTime(final long startTime, final long demoDuration) {
        for (int i = 0; i < 100; i++) {
            final long time = startTime + (i * demoDuration);
            if (time + demoDuration > System.currentTimeMillis()) {
                return time;
            }
        }
        return System.currentTimeMillis();
    }
}
