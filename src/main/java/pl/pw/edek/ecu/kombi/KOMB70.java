/*
 * Adds nothing to KOMB87; the constructor only forwards the adapter.
 */
package pl.pw.edek.ecu.kombi;

import pl.pw.edek.adapter.CarAdapter;

public class KOMB70 extends KOMB87 {

    public KOMB70(CarAdapter carAdapter) {
        super(carAdapter);
    }

}
