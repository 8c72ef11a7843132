/*
 * Binds the adapter to EcuType.D_FLA and otherwise relies entirely on BasicEcu.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;

public class D_FLA extends BasicEcu {
    public D_FLA(CarAdapter adapter){ super(adapter, EcuType.D_FLA); }
}
