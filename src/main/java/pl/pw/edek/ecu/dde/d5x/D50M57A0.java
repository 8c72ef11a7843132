/*
 * Extends the D50M57A1 controller by registering one extra battery-registration job after the
 * parent's setup, and reuses that parent's fault-code file.
 */
package pl.pw.edek.ecu.dde.d5x;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.pm.ESeriesOldPmHandler;

public class D50M57A0 extends D50M57A1 implements ESeriesOldPmHandler {

    final JobRequest SF_BATTERY_REGISTRATION = new JobRequest(Ecu.JobRequestType.SF_BATTERY_REGISTRATION, 0x04, HexString.toBytes("85 12 F1 31 30 00 10 00"));

    public D50M57A0(CarAdapter adapter) {
        super(adapter);
        registerServiceFunction(SF_BATTERY_REGISTRATION);
    }

    @Override
    protected String getFaultCodesFileName() {
        // Fault codes are looked up in the parent variant's file rather than one named after this
        // class.
        return "D50M57A1";
    }

}
