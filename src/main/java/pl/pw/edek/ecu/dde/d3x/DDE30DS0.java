/*
 * Describes a diesel motor ECU that uses the DS2 error memory handler, through a static table of
 * live data commands with two-byte addresses. The table is filled once, when the class loads, and
 * shared by all instances. Specs come from AnalogValueSpec.analog, which gets no data offset here,
 * and this class does not override getEcuLiveDataOffset, so both follow the superclass defaults.
 * The three DPF operations throw EcuException, matching hasDpf returning false, so callers should
 * check hasDpf first.
 */
package pl.pw.edek.ecu.dde.d3x;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.diesel.M47DieselEngine;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.ecu.Ds2ErrorMemoryHandler;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.MotorEcu.LiveDataRequest;
import pl.pw.edek.interf.ecu.MotorEcuDiesel;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class DDE30DS0 extends MotorEcuDiesel implements M47DieselEngine {

    /**
     * The template has only two address placeholders, unlike DDE22DS0; every address registered
     * below fits in 16 bits, the largest being 0xFFFE.
     */
    private final static CommandTemplate LIVE_READ_TMPL = new CommandTemplate("12 07 0B 10 {A1} {A0}");
    private final static CommandTemplate ADAPT_READ_TMPL = new CommandTemplate("00");

    /**
     * The static block below writes into this map, so it relies on this initializer running first
     * in textual order. Each request key appears once, since put would replace a duplicate.
     */
    private static Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

    private static final void registerLiveData(LiveDataRequest request, LiveDataSpecification specification) {
        CD_CMDS.put(request, new LiveDataCommand(request, LIVE_READ_TMPL.format(specification.getAddr()), specification));
    }

    static {
        registerLiveData(LiveDataRequest.BatteryVoltage, AnalogValueSpec.analog(0xF65, NumberType.UINT_16, 0.02037243, 0));
        registerLiveData(LiveDataRequest.Rpm, AnalogValueSpec.analog(0xF10, NumberType.UINT_16, 1, 0));
        // Coolant is the one entry with a nonzero offset, -273.14, alongside a factor of 0.1.
        registerLiveData(LiveDataRequest.CoolantTemperature, AnalogValueSpec.analog(0xF00, NumberType.UINT_16, 0.1, -273.14));
        registerLiveData(LiveDataRequest.AirMassActual, AnalogValueSpec.analog(0xF30, NumberType.UINT_16, 0.1, 0));
        registerLiveData(LiveDataRequest.AirMassExpected, AnalogValueSpec.analog(0xF32, NumberType.UINT_16, 0.1, 0));
        registerLiveData(LiveDataRequest.BoostPressureActual, AnalogValueSpec.analog(0xF62, NumberType.UINT_16, 1.0, 0));
        registerLiveData(LiveDataRequest.BoostPressureExpected, AnalogValueSpec.analog(0xF34, NumberType.UINT_16, 1, 0));
        registerLiveData(LiveDataRequest.VehicleSpeed, AnalogValueSpec.analog(0xF08, NumberType.UINT_16, 0.01, 0));
        registerLiveData(LiveDataRequest.TurbochargerActuator, AnalogValueSpec.analog(0xE81, NumberType.UINT_16, 0.01, 0));
        // InjectionQuantity and InjectionMainStartAngle are the only signed entries, so only these
        // two can yield negative values; all others are unsigned 16-bit.
        registerLiveData(LiveDataRequest.InjectionQuantity, AnalogValueSpec.analog(0xF80, NumberType.SINT_16, 0.01, 0));
        registerLiveData(LiveDataRequest.InjectionMainStartAngle, AnalogValueSpec.analog(0xF53, NumberType.SINT_16, 0.01, 0));
        registerLiveData(LiveDataRequest.AtmosphericPressure, AnalogValueSpec.analog(0xF63, NumberType.UINT_16, 1, 0));
        registerLiveData(LiveDataRequest.AccelerationPedalPos, AnalogValueSpec.analog(0xF83, NumberType.UINT_16, 0.01, 0));
        registerLiveData(LiveDataRequest.AccelerationPedalVoltage, AnalogValueSpec.analog(0xF67, NumberType.UINT_16, 1, 0));
        registerLiveData(LiveDataRequest.GlowPlugsActivationPct, AnalogValueSpec.analog(0xE87, NumberType.UINT_16, 0.01, 0));
        registerLiveData(LiveDataRequest.PreSupplyFuelPumpActivationPct, AnalogValueSpec.analog(0xE91, NumberType.UINT_16, 0.01, 0));
        registerLiveData(LiveDataRequest.OperatingHoursCounter, AnalogValueSpec.analog(0xFFFE, NumberType.UINT_16, 0.1, 0));
        registerLiveData(LiveDataRequest.EgrActuator, AnalogValueSpec.analog(0xE80, NumberType.UINT_16, 0.01, 0));
    }

    public DDE30DS0(CarAdapter adapter) {
        super(adapter, new Ds2ErrorMemoryHandler());
    }

    /**
     * Returns the shared static map itself, so changes made through it reach every instance.
     */
    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return CD_CMDS;
    }

    @Override
    protected CommandTemplate getAdaptationReadTemplate() {
        return ADAPT_READ_TMPL;
    }

    @Override
    public boolean hasDpf() {
        return false;
    }

    @Override
    public JobResult dpfStatus() throws IOException, EcuException {
        // Thrown every time without sending any request; all three DPF operations use the same
        // message.
        throw new EcuException("Function unsupported");
    }

    @Override
    public JobResult dpfRegenRequest() throws IOException, EcuException {
        throw new EcuException("Function unsupported");
    }

    @Override
    public JobResult dpfRegenCancelRequest() throws IOException, EcuException {
        throw new EcuException("Function unsupported");
    }
}
