/*
 * Adds nothing to KOMBI65; the constructor only forwards the adapter.
 */
package pl.pw.edek.ecu.kombi;

import pl.pw.edek.adapter.CarAdapter;

public class KOMB65_2 extends KOMBI65 {
    public KOMB65_2(CarAdapter carAdapter) {
        super(carAdapter);
    }
}
