package pl.pw.edek.ecu.ds2.airbag;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.ds2.AIRBAG_DS2;

/**
 * Adds nothing to AIRBAG_DS2; all behaviour comes from the parent.
 */
public class MRS3 extends AIRBAG_DS2 {
    public MRS3(CarAdapter carAdapter) {
        super(carAdapter);
    }
}
