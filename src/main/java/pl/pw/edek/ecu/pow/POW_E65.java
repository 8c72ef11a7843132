/*
 * D_POW variant adding nothing; its constructor only forwards the adapter.
 */
package pl.pw.edek.ecu.pow;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_POW;

public class POW_E65 extends D_POW {

    public POW_E65(CarAdapter carAdapter) {
        super(carAdapter);
    }
}
