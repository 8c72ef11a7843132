/*
 * Supports a transmission controller variant whose only added service function is a gearbox
 * adaptation reset, sent as one fixed command and registered in the constructor.
 */
package pl.pw.edek.ecu.egs;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_EGS;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;

public class GS1912 extends D_EGS {

    final JobRequest GEARBOX_ADAPTATION_RESET = new JobRequest(Ecu.JobRequestType.SF_EGS_ADAPTATION_RESET, 4,
            HexString.toBytes("84 18 F1 30 61 01 01"));

    public GS1912(CarAdapter adapter) {
        super(adapter);
        registerServiceFunction(GEARBOX_ADAPTATION_RESET);
    }

}
