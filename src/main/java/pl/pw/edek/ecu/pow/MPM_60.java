/*
 * D_POW variant that, once the parent constructor has run, unregisters the battery registration
 * and live data service functions.
 */
package pl.pw.edek.ecu.pow;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_POW;
import pl.pw.edek.interf.ecu.Ecu;

public class MPM_60 extends D_POW {

    public MPM_60(CarAdapter carAdapter) {
        super(carAdapter);
        unregisterServiceFunction(Ecu.JobRequestType.SF_BATTERY_REGISTRATION);
        unregisterServiceFunction(Ecu.JobRequestType.SF_LIVE_DATA);
    }
}
