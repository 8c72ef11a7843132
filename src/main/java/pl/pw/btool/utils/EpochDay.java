package pl.pw.btool.utils;

public class EpochDay {

    /**
     * 86,400,000 ms, which still fits in int arithmetic.
     */
    private static final long MILLIS_IN_DAY = 1000 * 60 * 60 * 24;

    /**
     * Current day as number of days since the Unix epoch.
     */
    public static long now() {
        // Days are counted in UTC from the epoch, not from local midnight.
        return System.currentTimeMillis() / MILLIS_IN_DAY;
    }

    /**
     * Converts provided time value to number of days since the Unix epoch.
     */
    public static long toEpochDays(long timeInMillis) {
        return timeInMillis / MILLIS_IN_DAY;
    }
}
