/*
 * Subclass of G_ZGW that only forwards the adapter to its constructor.
 */
package pl.pw.edek.ecu.zgw.f;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.fseries.G_ZGW;

/**
 * ZGW.
 */
public class BCP_SP21 extends G_ZGW {

    public BCP_SP21(CarAdapter adapter) {
        super(adapter);
    }

}
