package pl.pw.edek.ecu.ds2.egs;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.ds2.EGS_DS2;

/**
 * Adds nothing to EGS_DS2; all behaviour comes from the parent.
 */
public class GS20 extends EGS_DS2 {
    public GS20(CarAdapter carAdapter) {
        super(carAdapter);
    }
}
