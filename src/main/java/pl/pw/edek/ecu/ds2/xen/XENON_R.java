/*
 * Passes the car adapter to D_XEN_R_DS2 and declares no behaviour of its own.
 */
package pl.pw.edek.ecu.ds2.xen;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.ds2.D_XEN_R_DS2;

public class XENON_R extends D_XEN_R_DS2 {
    public XENON_R(CarAdapter carAdapter) {
        super(carAdapter);
    }
}
