/*
 * D_POW variant adding nothing; its constructor only forwards the adapter.
 */
package pl.pw.edek.ecu.pow;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_POW;

public class POW_65_3 extends D_POW {

    public POW_65_3(CarAdapter carAdapter) {
        super(carAdapter);
    }
}
