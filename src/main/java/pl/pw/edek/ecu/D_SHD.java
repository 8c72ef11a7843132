/*
 * Binds the adapter to EcuType.D_SHD and adds no behaviour beyond BasicEcu.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;

public class D_SHD extends BasicEcu {
    public D_SHD(CarAdapter adapter) {
        super(adapter, EcuType.D_SHD);
    }
}
