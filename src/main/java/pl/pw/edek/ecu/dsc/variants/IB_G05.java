/*
 * Reuses DSC_G11's installation-mode and retract service functions unchanged for another variant.
 */
package pl.pw.edek.ecu.dsc.variants;

import pl.pw.edek.adapter.CarAdapter;

public class IB_G05 extends DSC_G11 {

    public IB_G05(CarAdapter adapter) {
        super(adapter);
    }

}
