/*
 * Binds a transmission controller variant to D_EGS behaviour, adding nothing beyond its
 * constructor.
 */
package pl.pw.edek.ecu.egs;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_EGS;

public class DKG_90 extends D_EGS {

    public DKG_90(CarAdapter adapter) {
        super(adapter);
    }

}
