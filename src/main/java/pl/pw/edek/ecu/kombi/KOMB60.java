/*
 * Adds a set-date-and-time job to a D_KOMBI cluster that also declares ESeriesKombiCbs3Handler.
 * The job is registered as an empty request so that its type is listed. At call time, execute
 * replaces it with a request whose one command carries the clock fields; any other job type is
 * passed straight to the superclass.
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

public class KOMB60  extends D_KOMBI implements ESeriesKombiCbs3Handler {

    /**
     * The year gets two slots, {F1} then {F0}; every other field gets one.
     */
    private static final CommandTemplate SET_DATE_TIME_TMPL = new CommandTemplate(
            "8A 60 F1 3B 20 {A0} {B0} {C0} {D0} {E0} {F1} {F0} {G0}");

    final JobRequest SF_SET_DATE_TIME = new JobRequest.Builder(Ecu.JobRequestType.SF_SET_DATE_TIME).build();

    public KOMB60(CarAdapter carAdapter) {
        super(carAdapter);
        registerServiceFunction(SF_SET_DATE_TIME);
    }

    @Override
    public JobResult execute(Ecu.JobRequestType type, double... values) throws IOException, EcuException {
        if (Ecu.JobRequestType.SF_SET_DATE_TIME != type) {
            return super.execute(type, values);
        }

        // All fields come from a single now() reading, so they cannot straddle a rollover the way
        // separate reads could.
        LocalDateTime now = LocalDateTime.now();
        byte[] day = HexString.toByteArray(now.getDayOfMonth());
        byte[] month = HexString.toByteArray(now.getMonthValue());
        byte[] year = HexString.toByteArray(now.getYear());
        byte[] hour = HexString.toByteArray(now.getHour());
        byte[] min = HexString.toByteArray(now.getMinute());
        byte[] seconds = HexString.toByteArray(now.getSecond());
        byte[] trailingByte = HexString.toByteArray(0);
        // Arguments follow the template letters: hour A, minute B, seconds C, day D, month E, year
        // F, trailing byte G. The caller's values are forwarded unchanged.
        return super.execute(new JobRequest.Builder(Ecu.JobRequestType.SF_SET_DATE_TIME)
                        .addCmd(SET_DATE_TIME_TMPL.format(hour, min, seconds, day, month, year, trailingByte))
                        .build(), values);

    }

}
