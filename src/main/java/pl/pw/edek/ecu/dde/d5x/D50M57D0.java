/*
 * Extends the D50M57B1 driver with one registered service function and three extra live-data
 * readings, while keeping the parent's commands. The constructor copies the parent's command map
 * into a private map, then adds or replaces entries keyed by request, and getEcuLiveDataCommands
 * returns that merged map.
 */
package pl.pw.edek.ecu.dde.d5x;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.pm.ESeriesOldPmHandler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class D50M57D0 extends D50M57B1 implements ESeriesOldPmHandler {
    /**
     * Assigned only after super(adapter) returns, so it stays empty until the constructor body
     * fills it.
     */
    private final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();

    final JobRequest SF_BATTERY_REGISTRATION = new JobRequest(Ecu.JobRequestType.SF_BATTERY_REGISTRATION, 4, new byte[][] {
            HexString.toBytes("85 12 F1 31 30 00 10 00")
    });

    public D50M57D0(final CarAdapter adapter) {
        super(adapter);
        // Calls super explicitly because the override returns this same map. Copying first lets
        // the puts below replace parent entries that have equal keys.
        CD_CMDS.putAll(super.getEcuLiveDataCommands());
        registerServiceFunction(SF_BATTERY_REGISTRATION);
        addAnalogLiveData(MotorEcu.LiveDataRequest.InjectionQuantityExpected, analog(0x34, NumberType.UINT_16, 0.003052, -100.0));
        addAnalogLiveData(MotorEcu.LiveDataRequest.ThrottleBodyPosition, analog(0xea, NumberType.UINT_16, 0.01, 0.0));
        addAnalogLiveData(MotorEcu.LiveDataRequest.ElectricFanPwm, analog(0xe8, NumberType.UINT_16, 0.01, 0.0));
    }

    private void addLiveDataCommand(final MotorEcu.LiveDataRequest request, final String command,
            final LiveDataSpecification specification) {
        CD_CMDS.put(request, new LiveDataCommand(request, command, specification));
    }

    private void addAnalogLiveData(final MotorEcu.LiveDataRequest request, final LiveDataSpecification specification) {
        // The command text is the inherited LIVE_READ_TMPL formatted with the spec's address, and
        // put replaces any entry already held for the request.
        CD_CMDS.put(request, new LiveDataCommand(request, LIVE_READ_TMPL.format(specification.getAddr()), specification));
    }

    private static AnalogValueSpec analog(final int addr, final NumberType type, final double scale, final double offset) {
        return new AnalogValueSpec(addr, type, scale, offset);
    }

    @Override
    protected String getFaultCodesFileName() {
        // Returns the parent class's name, not this class's own.
        return "D50M57B1";
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return CD_CMDS;
    }
}
