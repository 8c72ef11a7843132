package pl.pw.edek.ecu.dde;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.Ds2ErrorMemoryHandler;

/**
 * Generic diesel motor ECU using the DS2 error memory handler.
 */
public class GenericMotorEcuDs2 extends GenericMotorEcu {
    public GenericMotorEcuDs2(CarAdapter adapter) {
        super(adapter, new Ds2ErrorMemoryHandler());
    }
}
