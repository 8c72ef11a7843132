/*
 * Builds its own live-data map from the D71N47A0 commands and replaces or adds three entries, each
 * turned into a read command from its address. The fault-code file name is set to D71N47A0.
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

/**
 * N47 Diesel.
 */
public class D71N47C0 extends D71N47A0 {

    private final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

    public D71N47C0(CarAdapter adapter) {
        super(adapter);

        // Parent entries must be copied before the puts below, so that these three override them
        // rather than being overwritten by them.
        CD_CMDS.putAll(super.getEcuLiveDataCommands());

        putLiveData(MotorEcu.LiveDataRequest.DpfDiffPressureCorrected,
                analog(1060, NumberType.UINT_16, 0.045777, -1000));

        // 1.526 / 1000 evaluates to 0.001526; 2996 is a decimal address.
        putLiveData(MotorEcu.LiveDataRequest.EgrActuatorPosition,
                analog(2996, NumberType.UINT_16, 1.526 / 1000, 0));

        putLiveData(MotorEcu.LiveDataRequest.ExhaustPressureBeforeTurbine,
                analog(4501, NumberType.UINT_16, 1, 0));
    }

    @Override
    protected String getFaultCodesFileName() {
        return "D71N47A0";
    }

    private void putLiveData(MotorEcu.LiveDataRequest ldr, LiveDataSpecification lds) {
        CD_CMDS.put(ldr, new LiveDataCommand(ldr, LIVE_READ_TMPL.format(lds.getAddr()), lds));
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return CD_CMDS;
    }
}
