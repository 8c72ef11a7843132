/*
 * Reuses DSC_G11's installation-mode and retract service functions unchanged for another variant.
 */
package pl.pw.edek.ecu.dsc.variants;

import pl.pw.edek.adapter.CarAdapter;

public class DSC_G30N extends DSC_G11 {

    public DSC_G30N(CarAdapter adapter) {
        super(adapter);
    }

}
