/*
 * Provides a fallback diesel motor ECU that supports no live data parameters and has fixed engine
 * traits: no DPF, no NOx and four cylinders. The protected constructor lets the DS2, DS2 KWP and
 * UDS variants in this package choose their error memory handler; the public one leaves that
 * choice to MotorEcu.
 */
package pl.pw.edek.ecu.dde;

import java.util.Collections;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.ErrorMemoryHandler;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.engine.DieselEngine;
import pl.pw.edek.interf.livedata.LiveDataCommand;

/**
 * Generic diesel motor ECU without any live data support.
 */
public class GenericMotorEcu extends MotorEcu implements DieselEngine {
    public GenericMotorEcu(CarAdapter adapter) {
        super(adapter);
    }

    protected GenericMotorEcu(CarAdapter adapter, ErrorMemoryHandler ed) {
        super(adapter, ed);
    }

    @Override
    public String getName() {
        return "ECU " + getEcuId();
    }

    @Override
    public boolean isSupported(EcuDataParameter ecuData) {
        return false;
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        // The raw EMPTY_MAP cannot take new entries, which agrees with isSupported always
        // returning false.
        return Collections.EMPTY_MAP;
    }

    @Override
    public boolean hasDpf() {
        return false;
    }

    @Override
    public boolean hasNox() {
        return false;
    }

    @Override
    public int getNoOfCylinders() {
        return 4;
    }
}
