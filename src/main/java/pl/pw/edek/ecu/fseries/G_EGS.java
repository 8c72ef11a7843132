/*
 * Passes EcuType.G_EGS and an F-series error memory handler to D_EGS, adding no further behaviour.
 */
package pl.pw.edek.ecu.fseries;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_EGS;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;

public class G_EGS extends D_EGS {

    public G_EGS(CarAdapter adapter) {
        super(adapter, EcuType.G_EGS, new FSeriesErrorMemoryHandler());
    }
}
