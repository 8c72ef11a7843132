/*
 * Defines the G_RK_VL unit as a BasicEcu built from the car adapter, its EcuType and an F-series
 * error-memory handler.
 */
package pl.pw.edek.ecu.fseries;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;

public class G_RK_VL extends BasicEcu {

    public G_RK_VL(CarAdapter com) {
        super(com, EcuType.G_RK_VL, new FSeriesErrorMemoryHandler());
    }
}
