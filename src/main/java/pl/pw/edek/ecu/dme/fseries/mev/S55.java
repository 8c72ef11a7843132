/*
 * Extends the MEVD172 live-data table with transmission oil temperature, two expected lambda
 * values and generator current. The parent's entries are first copied into a private map, so the
 * new ones add to it or replace entries by request key.
 */
package pl.pw.edek.ecu.dme.fseries.mev;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class S55 extends MEVD172 {
    private final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

    public S55(final CarAdapter adapter) {
        super(adapter);
        // Reads the parent's table directly, because the override would return this map.
        CD_CMDS.putAll(super.getEcuLiveDataCommands());
        // The only entry here with an 8-bit type and a nonzero offset (-48.0).
        registerLiveDataCommand(MotorEcu.LiveDataRequest.TransmissionOilTemp, AnalogValueSpec.analog(18000, NumberType.UINT_8, 0.75, -48.0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.LambdaExpected1, AnalogValueSpec.analog(18180, NumberType.UINT_16, 0.00024414, 0.0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.LambdaExpected2, AnalogValueSpec.analog(18181, NumberType.UINT_16, 0.00024414, 0.0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.GeneratorCurrent, AnalogValueSpec.analog(17924, NumberType.UINT_16, 0.125, 0.0));
    }

    private void registerLiveDataCommand(final MotorEcu.LiveDataRequest request, final LiveDataSpecification specification) {
        // A later put for the same request replaces the earlier command. The request bytes stay
        // empty.
        CD_CMDS.put(request, new LiveDataCommand(request, new byte[0], specification));
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return CD_CMDS;
    }
}
