/*
 * Represents G_FRM by reusing D_KBM, passing the adapter, EcuType.G_FRM and a new
 * FSeriesErrorMemoryHandler to D_KBM's constructor.
 */
package pl.pw.edek.ecu.fseries;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_KBM;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;

public class G_FRM extends D_KBM {

    public G_FRM(CarAdapter adapter) {
        super(adapter, EcuType.G_FRM, new FSeriesErrorMemoryHandler());
    }
}
