package pl.pw.edek.ecu.dde;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;

/**
 * Generic diesel motor ECU using the F-series (UDS) error memory handler.
 */
public class GenericMotorEcuUds extends GenericMotorEcu {
    public GenericMotorEcuUds(CarAdapter adapter) {
        super(adapter, new FSeriesErrorMemoryHandler());
    }
}
