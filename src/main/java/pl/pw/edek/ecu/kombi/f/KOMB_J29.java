/*
 * Adds nothing to KOMB01; the constructor only forwards the adapter.
 */
package pl.pw.edek.ecu.kombi.f;

import pl.pw.edek.adapter.CarAdapter;

public class KOMB_J29 extends KOMB01 {
    public KOMB_J29(CarAdapter carAdapter) {
        super(carAdapter);
    }

}
