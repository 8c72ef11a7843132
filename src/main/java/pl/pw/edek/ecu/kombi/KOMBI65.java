/*
 * Adds a set-date-and-time job to D_KOMBI clusters declaring ESeriesKombiCbs3Handler; KOMBRR,
 * KOMBRR_2 and KOMB65_2 inherit it. An empty request is registered to list the type. execute
 * builds the command from the clock on each call and sends any other job type to the superclass.
 */
package pl.pw.edek.ecu.kombi;

import java.io.IOException;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_KOMBI;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.cbs.ESeriesKombiCbs3Handler;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.j6patch.LocalDateTime;

public class KOMBI65 extends D_KOMBI implements ESeriesKombiCbs3Handler {


    /**
     * Differs from KOMB87's frame in two ways: it uses 8E where KOMB87 uses 20, and the year slots
     * come as {F0} then {F1}.
     */
    private static final CommandTemplate SET_DATE_TIME_TMPL = new CommandTemplate(
            "8A 60 F1 3B 8E {A0} {B0} {C0} {D0} {E0} {F0} {F1} {G0}");

    final JobRequest SF_SET_DATE_TIME = new JobRequest.Builder(Ecu.JobRequestType.SF_SET_DATE_TIME).build();

    public KOMBI65(CarAdapter carAdapter) {
        super(carAdapter);
        registerServiceFunction(SF_SET_DATE_TIME);
    }

    @Override
    public JobResult execute(Ecu.JobRequestType type, double... values) throws IOException, EcuException {
        if (Ecu.JobRequestType.SF_SET_DATE_TIME != type) {
            return super.execute(type, values);
        }

        // A single reading keeps all seven values from the same instant.
        LocalDateTime now = LocalDateTime.now();
        byte[] day = HexString.toByteArray(now.getDayOfMonth());
        byte[] month = HexString.toByteArray(now.getMonthValue());
        byte[] year = HexString.toByteArray(now.getYear());
        byte[] hour = HexString.toByteArray(now.getHour());
        byte[] min = HexString.toByteArray(now.getMinute());
        byte[] seconds = HexString.toByteArray(now.getSecond());
        byte[] trailingByte = HexString.toByteArray(0);
        // Argument order is hour, minute, seconds, day, month, year, trailing 0, which maps to
        // letters A to G.
        return super.execute(new JobRequest.Builder(Ecu.JobRequestType.SF_SET_DATE_TIME)
                        .addCmd(SET_DATE_TIME_TMPL.format(hour, min, seconds, day, month, year, trailingByte))
                        .build(), values);

    }

}
