/*
 * Adds nothing to KOMBI65; the constructor only forwards the adapter.
 */
package pl.pw.edek.ecu.kombi;

import pl.pw.edek.adapter.CarAdapter;

public class KOMBRR extends KOMBI65 {
    public KOMBRR(CarAdapter carAdapter) {
        super(carAdapter);
    }

}
