/*
 * Binds a DSC variant to the generic G_DSC behaviour, adding nothing beyond its constructor.
 */
package pl.pw.edek.ecu.dsc.variants;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.fseries.G_DSC;

public class DSC_25 extends G_DSC {

    public DSC_25(CarAdapter adapter) {
        super(adapter);
    }

}
