/*
 * Binds the adapter to EcuType.D_SFZ and leaves all behaviour to the BasicEcu defaults.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;

public class D_SFZ extends BasicEcu {
    public D_SFZ(CarAdapter adapter) {
        super(adapter, EcuType.D_SFZ);
    }
}
