package pl.pw.edek.ecu.dde;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.Ds2KwpErrorMemoryHandler;

/**
 * Generic diesel motor ECU using the DS2 KWP error memory handler.
 */
public class GenericMotorEcuDs2Kwp extends GenericMotorEcu {
    public GenericMotorEcuDs2Kwp(CarAdapter adapter) {
        super(adapter, new Ds2KwpErrorMemoryHandler());
    }
}
