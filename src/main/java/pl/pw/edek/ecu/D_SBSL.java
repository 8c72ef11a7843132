/*
 * Binds the adapter to EcuType.D_SBSL and adds no behaviour beyond BasicEcu.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;

public class D_SBSL extends BasicEcu {
    public D_SBSL(CarAdapter adapter) {
        super(adapter, EcuType.D_SBSL);
    }
}
