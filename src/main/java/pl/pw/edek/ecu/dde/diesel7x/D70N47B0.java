/*
 * Adds one changed entry, DpfDiffPressureCorrected, to the D71N47A0 live-data table. It copies the
 * parent's commands into its own map, replaces that entry, and serves the map through
 * getEcuLiveDataCommands.
 */
package pl.pw.edek.ecu.dde.diesel7x;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class D70N47B0 extends D71N47A0 {

    /**
     * Instance initialisers run after super() returns, so this is an empty map by the time the
     * constructor body fills it.
     */
    private final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

    public D70N47B0(CarAdapter carAdapter) {
        super(carAdapter);

        // Copy first, then override: put replaces any parent entry with the same key.
        CD_CMDS.putAll(super.getEcuLiveDataCommands());

        putLiveData(MotorEcu.LiveDataRequest.DpfDiffPressureCorrected,
                analog(1060, NumberType.UINT_16, 0.045777, -1000));

    }

    private void putLiveData(MotorEcu.LiveDataRequest ldr, LiveDataSpecification lds) {
        CD_CMDS.put(ldr, new LiveDataCommand(ldr, LIVE_READ_TMPL.format(lds.getAddr()), lds));
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return CD_CMDS;
    }
}
