package pl.pw.edek.j6patch;

import java.util.Calendar;

/**
 * Local date and time read from the default time zone's clock, for platforms without java.time.
 * Month is 1 to 12 and hour 0 to 23, as in java.time.LocalDateTime.
 */
public class LocalDateTime {

    private final Calendar calendar;

    private LocalDateTime(Calendar calendar) {
        this.calendar = calendar;
    }

    public static LocalDateTime now() {
        return new LocalDateTime(Calendar.getInstance());
    }

    public int getDayOfMonth() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public int getMonthValue() {
        return calendar.get(Calendar.MONTH) + 1;
    }

    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }

    public int getHour() {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        return calendar.get(Calendar.MINUTE);
    }

    public int getSecond() {
        return calendar.get(Calendar.SECOND);
    }
}
