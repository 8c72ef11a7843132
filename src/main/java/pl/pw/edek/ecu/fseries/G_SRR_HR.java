package pl.pw.edek.ecu.fseries;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;

/**
 * Only binds the base ECU to its type and F-series error memory handling.
 */
public class G_SRR_HR extends BasicEcu {

    public G_SRR_HR(CarAdapter com) {
        super(com, EcuType.G_SRR_HR, new FSeriesErrorMemoryHandler());
    }
}
