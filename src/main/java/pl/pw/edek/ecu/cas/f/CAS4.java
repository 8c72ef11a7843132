/*
 * Gives this ECU type the plain G_CAS behaviour through its constructor alone.
 */
package pl.pw.edek.ecu.cas.f;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.fseries.G_CAS;

public class CAS4 extends G_CAS {
    public CAS4(CarAdapter adapter) {
        super(adapter);
    }
}
