/*
 * Binds the adapter to EcuType.G_ECALL with a new F-series error memory handler, adding nothing
 * else to BasicEcu.
 */
package pl.pw.edek.ecu.fseries;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;

public class G_ECALL extends BasicEcu {

    public G_ECALL(CarAdapter adapter) {
        super(adapter, EcuType.G_ECALL, new FSeriesErrorMemoryHandler());
    }
}
