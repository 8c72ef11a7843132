/*
 * Gives G_KOMBI clusters declaring FSeriesKombiCbs5Handler a set-date-and-time job, inherited by
 * KOMB25, KOMBRDCT, KOMBSP18, KOMB_G11 and KOMB_J29. The registered request is empty. execute
 * builds the real command from one clock reading, and any other type goes to the superclass.
 */
package pl.pw.edek.ecu.kombi.f;

import java.io.IOException;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.fseries.G_KOMBI;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.cbs.FSeriesKombiCbs5Handler;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.j6patch.LocalDateTime;

public class KOMB01 extends G_KOMBI implements FSeriesKombiCbs5Handler {

    /**
     * This frame carries 2E D1 13 before the clock slots, where the D_KOMBI variants carry 3B and
     * one byte; the year uses {F1} then {F0}.
     */
    private static final CommandTemplate SET_DATE_TIME_TMPL = new CommandTemplate(
            "8B 60 F1 2E D1 13 {A0} {B0} {C0} {D0} {E0} {F1} {F0} {G0}");

    final JobRequest SF_SET_DATE_TIME = new JobRequest.Builder(Ecu.JobRequestType.SF_SET_DATE_TIME).build();

    public KOMB01(CarAdapter carAdapter) {
        super(carAdapter);
        registerServiceFunction(SF_SET_DATE_TIME);
    }

    @Override
    public JobResult execute(Ecu.JobRequestType type, double... values) throws IOException, EcuException {
        if (Ecu.JobRequestType.SF_SET_DATE_TIME != type) {
            return super.execute(type, values);
        }

        // Every field is taken from this one reading to avoid mixing instants.
        LocalDateTime now = LocalDateTime.now();
        byte[] day = HexString.toByteArray(now.getDayOfMonth());
        byte[] month = HexString.toByteArray(now.getMonthValue());
        byte[] year = HexString.toByteArray(now.getYear());
        byte[] hour = HexString.toByteArray(now.getHour());
        byte[] min = HexString.toByteArray(now.getMinute());
        byte[] seconds = HexString.toByteArray(now.getSecond());
        // The trailing byte is 0x80 here, where the D_KOMBI variants use 0.
        byte[] trailingByte = HexString.toByteArray(0x80);
        // The command fills A to G in the order hour, minute, seconds, day, month, year, trailing;
        // the caller's values are forwarded.
        return super.execute(new JobRequest.Builder(Ecu.JobRequestType.SF_SET_DATE_TIME)
                        .addCmd(SET_DATE_TIME_TMPL.format(hour, min, seconds, day, month, year, trailingByte))
                        .build(), values);

    }
}
