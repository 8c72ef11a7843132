package pl.pw.edek.ecu.ds2.cvm;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.ds2.CVM_DS2;

/**
 * Adds nothing to CVM_DS2; all behaviour comes from the parent.
 */
public class CVM_V extends CVM_DS2 {
    public CVM_V(CarAdapter carAdapter) {
        super(carAdapter);
    }
}
