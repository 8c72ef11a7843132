/*
 * Describes a diesel motor ECU that uses the DS2 error memory handler, through a static table of
 * live data read commands keyed by LiveDataRequest. The static block fills the table once, at
 * class load. Each entry formats the read template with the parameter's address and keeps the spec
 * that decodes the reply. All instances share the table through getEcuLiveDataCommands, and the
 * offset each spec uses is the one getEcuLiveDataOffset reports.
 */
package pl.pw.edek.ecu.dde.d2x;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.diesel.M51DieselEngine;
import pl.pw.edek.interf.ecu.Ds2ErrorMemoryHandler;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.MotorEcu.LiveDataRequest;
import pl.pw.edek.interf.ecu.MotorEcuDiesel;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class DDE22DS0 extends MotorEcuDiesel implements M51DieselEngine {
    /**
     * Used by both analog() and getEcuLiveDataOffset, so changing it changes both together.
     */
    private static final int DATA_OFFSET = 3;

    /**
     * The template has three address placeholders, matching addresses here that exceed 16 bits,
     * such as 0x2FB61.
     */
    private final static CommandTemplate LIVE_READ_TMPL = new CommandTemplate("12 09 06 05 {A2} {A1} {A0} 02");
    private final static CommandTemplate ADAPT_READ_TMPL = new CommandTemplate("00");

    /**
     * Must be declared before the static block, because static initializers run in textual order
     * and the block writes into this map. A repeated request key would overwrite the earlier
     * entry.
     */
    private static Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

    private static final void registerLiveData(LiveDataRequest request, LiveDataSpecification specification) {
        CD_CMDS.put(request, new LiveDataCommand(request, LIVE_READ_TMPL.format(specification.getAddr()), specification));
    }

    private static AnalogValueSpec analog(int addr, NumberType numberType, double factor, double offset) {
        return new AnalogValueSpec(addr, numberType, DATA_OFFSET, factor, offset);
    }

    static {
        registerLiveData(LiveDataRequest.Rpm ,analog(0x2FB61, NumberType.UINT_8, 22.745, 0));
        registerLiveData(LiveDataRequest.BatteryVoltage ,analog(0x2FB76, NumberType.UINT_8, 0.0647, 0));
        registerLiveData(LiveDataRequest.VehicleSpeed ,analog(0x2FB64, NumberType.UINT_8, 0.9412, 0));
        registerLiveData(LiveDataRequest.OilTemperature ,analog(0x2FB71, NumberType.UINT_8, 0.7647, -40));
        registerLiveData(LiveDataRequest.AirMassKgh ,analog(0x2FB67, NumberType.UINT_8, 3, 0));
        registerLiveData(LiveDataRequest.BoostPressureActual ,analog(0x2FB69, NumberType.UINT_8, 9.80392, 125));
        // Coolant is the only entry with a negative factor; it is paired with a positive offset of
        // 135.
        registerLiveData(LiveDataRequest.CoolantTemperature ,analog(0x2FB6F, NumberType.UINT_8, -0.6863, 135));
        registerLiveData(LiveDataRequest.FuelTemperature ,analog(0x2FB70, NumberType.UINT_8, 0.4314, 0));
        registerLiveData(LiveDataRequest.AtmosphericPressure ,analog(0x2FB77, NumberType.UINT_8, 9.8039, 125));
        registerLiveData(LiveDataRequest.AccelerationPedalVoltage ,analog(0x2FB5E, NumberType.UINT_8, 0.0196078, 0));
    }

    public DDE22DS0(CarAdapter adapter) {
        super(adapter, new Ds2ErrorMemoryHandler());
    }

    @Override
    public int getEcuLiveDataOffset() {
        return DATA_OFFSET;
    }

    @Override
    public boolean hasDpf() {
        return false;
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return CD_CMDS;
    }

    @Override
    protected CommandTemplate getAdaptationReadTemplate() {
        return ADAPT_READ_TMPL;
    }
}
