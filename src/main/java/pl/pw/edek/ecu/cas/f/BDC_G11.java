/*
 * Binds the inherited G_CAS behaviour to this ECU type, adding nothing more.
 */
package pl.pw.edek.ecu.cas.f;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.fseries.G_CAS;

public class BDC_G11 extends G_CAS {
    public BDC_G11(CarAdapter adapter) {
        super(adapter);
    }
}
