/*
 * Adds nothing to KOMB87; the constructor only forwards the adapter.
 */
package pl.pw.edek.ecu.kombi;

import pl.pw.edek.adapter.CarAdapter;

public class KOMB56 extends KOMB87 {

    public KOMB56(CarAdapter carAdapter) {
        super(carAdapter);
    }
}
