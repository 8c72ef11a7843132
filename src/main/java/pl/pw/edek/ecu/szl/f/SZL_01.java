/*
 * Subclass of G_SZL that only forwards the adapter to its constructor.
 */
package pl.pw.edek.ecu.szl.f;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.fseries.G_SZL;

/**
 * SZL.
 */
public class SZL_01 extends G_SZL {

    public SZL_01(CarAdapter adapter) {
        super(adapter);
    }

}
