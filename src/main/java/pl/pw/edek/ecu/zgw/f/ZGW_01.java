/*
 * Subclass of G_ZGW that adds nothing beyond passing the adapter.
 */
package pl.pw.edek.ecu.zgw.f;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.fseries.G_ZGW;

/**
 * ZGW.
 */
public class ZGW_01 extends G_ZGW {

    public ZGW_01(CarAdapter adapter) {
        super(adapter);
    }

}
