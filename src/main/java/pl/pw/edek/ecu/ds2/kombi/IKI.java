/*
 * Passes the car adapter to KOMBI_DS2 and takes the DS2KombiCbsHandler interface, declaring no
 * members of its own.
 */
package pl.pw.edek.ecu.ds2.kombi;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.ds2.KOMBI_DS2;
import pl.pw.edek.interf.ecu.cbs.DS2KombiCbsHandler;

public class IKI extends KOMBI_DS2 implements DS2KombiCbsHandler {
    public IKI(CarAdapter carAdapter) {
        super(carAdapter);
    }
}
