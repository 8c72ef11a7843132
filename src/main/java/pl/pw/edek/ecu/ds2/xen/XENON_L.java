/*
 * Passes the car adapter to D_XEN_L_DS2 and declares no behaviour of its own.
 */
package pl.pw.edek.ecu.ds2.xen;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.ds2.D_XEN_L_DS2;

public class XENON_L extends D_XEN_L_DS2 {
    public XENON_L(CarAdapter carAdapter) {
        super(carAdapter);
    }
}
