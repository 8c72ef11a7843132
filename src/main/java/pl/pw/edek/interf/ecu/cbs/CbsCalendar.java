package pl.pw.edek.interf.ecu.cbs;

import java.util.Calendar;

/**
 * Current month (1 to 12) and year, used as defaults of the CBS reset parameters.
 */
public class CbsCalendar {

    public static int getMonth() {
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    public static int getYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }
}
