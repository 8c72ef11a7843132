/*
 * Passes the car adapter to EWS_DS2 and adds nothing else.
 */
package pl.pw.edek.ecu.ds2.ews;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.ds2.EWS_DS2;

public class EWS extends EWS_DS2 {
    public EWS(CarAdapter carAdapter) {
        super(carAdapter);
    }
}
