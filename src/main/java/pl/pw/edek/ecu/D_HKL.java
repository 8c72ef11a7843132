/*
 * Binds the adapter to EcuType.D_HKL and adds no behaviour beyond BasicEcu.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;

public class D_HKL extends BasicEcu {
    public D_HKL(CarAdapter adapter) {
        super(adapter, EcuType.D_HKL);
    }
}
