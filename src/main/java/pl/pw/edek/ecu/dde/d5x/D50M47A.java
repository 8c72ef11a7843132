/*
 * Describes an M47 diesel engine control unit by mapping request identifiers to hex command
 * strings and to decoding specs. A static block fills one shared live-data map: each command is
 * the live-read template formatted with its spec's address, and the base class reaches the map
 * through getEcuLiveDataCommands. Instance fields build service-function job requests from the
 * adaptation and component-control templates. The constructor registers these jobs, plus the
 * adaptation read specs that are sent through getAdaptationReadTemplate. Particulate-filter
 * operations are refused with EcuException, and hasDpf reports false.
 */
package pl.pw.edek.ecu.dde.d5x;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.dde.diesel7x.ESeriesDDELiveDataBlockAdapter;
import pl.pw.edek.ecu.engine.diesel.M47DieselEngine;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.MotorEcuDiesel;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

/**
 * Gets its generic diesel behaviour from MotorEcuDiesel and supplies the ECU-specific command
 * tables and job definitions that the base class works through.
 */
public class D50M47A extends MotorEcuDiesel implements M47DieselEngine, ESeriesDDELiveDataBlockAdapter {

    // @formatter:off
    private final static CommandTemplate LIVE_READ_TMPL = new CommandTemplate("84 12 F1 2C 10 {A1} {A0}");
    /**
     * Holds a single {A0} slot, which the base class receives through getAdaptationReadTemplate to
     * read a registered adaptation spec by its address.
     */
    private final static CommandTemplate ADAPT_READ_TMPL = new CommandTemplate("83 12 F1 30 {A0} 01");
    /**
     * Formatted with two arguments, an address and a value, as in format(0xae, 0x00) in the MAF
     * reset job.
     */
    private final static CommandTemplate ADAPT_SET_VAL_TMPL = new CommandTemplate("85 12 F1 30 {A0} 07 {B1} {B0}");
    private final static CommandTemplate ADAPT_PROG_TMPL = new CommandTemplate("83 12 F1 30 {A0} 08");
    /**
     * Has the same text as ADAPT_SET_VAL_TMPL but is kept as its own constant, so the
     * component-control jobs use it separately from the adaptation writes.
     */
    private final static CommandTemplate COMP_CTRL_TMPL = new CommandTemplate("85 12 F1 30 {A0} 07 {B1} {B0}");
    private final static CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("83 12 F1 30 {A0} 00");
    // @formatter:on

    private static final LiveDataSpecification ADAPTATION_EGR_SPEC = new AnalogValueSpec(164, NumberType.SINT_16, 6, 0.1, 0);
    /**
     * Address 163 is shared with the idle-speed job, which reads it through getAddr() and so stays
     * in step automatically.
     */
    private static final LiveDataSpecification IDLE_SPEED_ADJUSTMENT_SPEC = new AnalogValueSpec(163, NumberType.SINT_16, 6, 1.0, 0);

    /**
     * Serves as both the fan job's address source and the decoding spec for that job's parameter.
     */
    private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC = new AnalogValueSpec(0xC7, NumberType.SINT_16, 6, 0.01,
            0.0);
    private static final LiveDataSpecification THROTTLE_BODY_CONTROL_SPEC = new AnalogValueSpec(0xCD, NumberType.SINT_16, 6,
            0.01, 0.0);

    /**
     * The map is static and not final, so every instance shares it. Entries with the same key
     * replace one another.
     */
    private static Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();
    static {
        // Each entry passes only an address, a number type and two factors; the live-read command
        // text comes from the address alone.
        addLiveData(LiveDataRequest.BatteryVoltage, analog(0x2F, NumberType.UINT_16, 0.002456, 0.0));
        addLiveData(LiveDataRequest.Rpm, analog(0x2d, NumberType.UINT_16, 0.125002, 0.0));
        addLiveData(LiveDataRequest.Mileage, analog(0x9A, NumberType.UINT_16, 10.0, 0.0));
        addLiveData(LiveDataRequest.CoolantTemperature, analog(0x05, NumberType.UINT_16, 1.000244, -41.084307));
        addLiveData(LiveDataRequest.AirMassActual, analog(0x50, NumberType.UINT_16, 0.048829, -1599.971484));
        addLiveData(LiveDataRequest.AirMassExpected, analog(0x88, NumberType.UINT_16, 0.048829, -1599.971484));
        addLiveData(LiveDataRequest.AirMassKgh, analog(0x52, NumberType.UINT_16, 0.048829, -1599.971484));
        addLiveData(LiveDataRequest.BoostPressureActual, analog(0x3A, NumberType.UINT_16, 0.125002, 0.0));
        addLiveData(LiveDataRequest.BoostPressureExpected, analog(0x8A, NumberType.UINT_16, 0.125002, 0.0));
        addLiveData(LiveDataRequest.RailPressureActual, analog(0xC2, NumberType.UINT_16, 0.030518, 0.0));
        addLiveData(LiveDataRequest.RailPressureExpected, analog(0xC3, NumberType.UINT_16, 0.030518, 0.0));
        addLiveData(LiveDataRequest.ExhaustGasTempCat1, analog(0x9B, NumberType.UINT_16, 0.016787, -50.13844));
        addLiveData(LiveDataRequest.AirTemperature, analog(0x7D, NumberType.UINT_16, 0.016787, -50.268573));
        addLiveData(LiveDataRequest.AirAmbientTemperature, analog(0xE3, NumberType.UINT_16, 0.016787, -50.268573));
        addLiveData(LiveDataRequest.AirIntakeTemperature, analog(0x0F, NumberType.UINT_16, 1.00024, -41.084307));
        addLiveData(LiveDataRequest.AirChargedTemperature, analog(0x36, NumberType.UINT_16, 0.016787, -50.268573));
        // The only live-data entry that is decoded as UINT_8.
        addLiveData(LiveDataRequest.VehicleSpeed, analog(0x32, NumberType.UINT_8, 0.986972, 0.0));
        addLiveData(LiveDataRequest.TurbochargerActuator, analog(0x7B, NumberType.UINT_16, 0.01, 0.0));
        addLiveData(LiveDataRequest.EgrActuator, analog(0x7A, NumberType.UINT_16, 0.01, 0.0));
        addLiveData(LiveDataRequest.InjectionQuantity, analog(0x55, NumberType.UINT_16, 0.003052, -100.0));
        addLiveData(LiveDataRequest.InjectionQuantityExpected, analog(0x34, NumberType.UINT_16, 0.003052, -100.0));
        addLiveData(LiveDataRequest.FuelTemperature, analog(0x5B, NumberType.UINT_16, 0.016787, -50.13844));
        addLiveData(LiveDataRequest.AccelerationPedalPos, analog(0x66, NumberType.UINT_16, 0.003052, 0.0));
        addLiveData(LiveDataRequest.AtmosphericPressure, analog(0x6E, NumberType.UINT_16, 0.125002, 0.0));
        addLiveData(LiveDataRequest.TorqueInternalActual, analog(0x96, NumberType.UINT_16, 0.114443, -2500.0));
        addLiveData(LiveDataRequest.TorqueInternalExpected, analog(0x57, NumberType.UINT_16, 0.114443, -2500.0));
        addLiveData(LiveDataRequest.OperatingHoursCounter, analog(0x9F, NumberType.UINT_16, 0.02775, 0.0));
        addLiveData(LiveDataRequest.ThrottleBodyPosition, analog(0xEA, NumberType.UINT_16, 0.01, 0.0));
        addLiveData(LiveDataRequest.ElectricFanPwm, analog(0xE8, NumberType.UINT_16, 0.01, 0.0));
        // The four cylinder entries use the consecutive decimal addresses 167 to 170, unlike the
        // hex addresses above.
        addLiveData(LiveDataRequest.Cylinder1AdjAmtMgStk, analog(167, NumberType.UINT_16, 0.003052, -100.0));
        addLiveData(LiveDataRequest.Cylinder2AdjAmtMgStk, analog(168, NumberType.UINT_16, 0.003052, -100.0));
        addLiveData(LiveDataRequest.Cylinder3AdjAmtMgStk, analog(169, NumberType.UINT_16, 0.003052, -100.0));
        addLiveData(LiveDataRequest.Cylinder4AdjAmtMgStk, analog(170, NumberType.UINT_16, 0.003052, -100.0));
    }

    private static final void addLiveData(LiveDataRequest ecuData, String sentHex, LiveDataSpecification decode) {
        CD_CMDS.put(ecuData, new LiveDataCommand(ecuData, sentHex, decode));
    }

    /**
     * Builds the sent hex by formatting LIVE_READ_TMPL with the spec's own address, so the request
     * and its decoder cannot point at different addresses.
     */
    private static final void addLiveData(LiveDataRequest ecuData, LiveDataSpecification decode) {
        CD_CMDS.put(ecuData, new LiveDataCommand(ecuData, LIVE_READ_TMPL.format(decode.getAddr()), decode));
    }

    /**
     * Uses the four-argument AnalogValueSpec constructor. The adaptation and control specs in this
     * class use the five-argument form, which adds a 6.
     */
    private static AnalogValueSpec analog(int addr, NumberType type, double multi, double add) {
        return new AnalogValueSpec(addr, type, multi, add);
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        // Returns the shared static map itself rather than a copy, so any change to it affects all
        // instances.
        return CD_CMDS;
    }

    public D50M47A(CarAdapter adapter) {
        super(adapter);
        // Instance field initializers run right after super(adapter) returns and before this line,
        // so these SF_ fields are already built here even though they appear later in the source.
        registerServiceFunction(SF_MAF_ADAPTATIONS_RESET);
        registerServiceFunction(SF_EGR_ADAPTATIONS_SET);
        registerServiceFunction(SF_IDLE_SPEED_ADJUST);
        registerServiceFunction(SF_GLOW_PLUG_RELAY_CTRL);
        registerServiceFunction(SF_PRE_SUPPLY_PUMP_CTRL);
        registerServiceFunction(SF_ENGINE_FAN_CTRL);
        registerServiceFunction(SF_TURBO_ACTUATOR_CTRL);
        registerServiceFunction(SF_THROTTLE_BODY_CTRL);

        // The addresses 0xaf and 0xae registered here are the same addresses the MAF reset job
        // writes and programs, and that job lists both requests as related data.
        registerAdaptationRequest(AdaptationRequest.MafAdaptationLoad, new AnalogValueSpec(0xaf, NumberType.SINT_16, 6, 0.1, 0.0));
        registerAdaptationRequest(AdaptationRequest.MafAdaptationIdle, new AnalogValueSpec(0xae, NumberType.SINT_16, 6, 1.220703125, 0.0));
        registerAdaptationRequest(AdaptationRequest.EgrAdaptation, ADAPTATION_EGR_SPEC);
        registerAdaptationRequest(AdaptationRequest.IdleSpeedAdjustment, IDLE_SPEED_ADJUSTMENT_SPEC);
    }

    /**
     * Sends four commands in order: write 0x00 to 0xae, program 0xae, then the same pair for 0xaf.
     * Each write is followed by its program step before the next address is handled.
     */
    final JobRequest SF_MAF_ADAPTATIONS_RESET = new JobRequest.Builder(JobRequestType.SF_MAF_ADAPTATIONS_RESET,
            ADAPT_SET_VAL_TMPL.format(0xae, 0x00))
                    .addCmd(ADAPT_PROG_TMPL.format(0xae))
                    .addCmd(ADAPT_SET_VAL_TMPL.format(0xaf, 0x00))
                    .addCmd(ADAPT_PROG_TMPL.format(0xaf))
                    .addRelatedDataRequests(AdaptationRequest.MafAdaptationIdle)
                    .addRelatedDataRequests(AdaptationRequest.MafAdaptationLoad)
                    .build();

    /**
     * Takes the address as the literal 0xa4 and adds ADAPT_PROG_TMPL as a second template. The
     * parameter is decoded with ADAPTATION_EGR_SPEC and carries the numbers -40.0, 87.0 and 0.0.
     */
    final JobRequest SF_EGR_ADAPTATIONS_SET = new ParametrizedJobRequest.Builder(JobRequestType.SF_EGR_ADAPTATIONS_SET,
            ADAPT_SET_VAL_TMPL, 0xa4)
                    .addTemplate(ADAPT_PROG_TMPL)
                    .addRelatedDataRequests(AdaptationRequest.EgrAdaptation)
                    .addParam(new JobParameter(AdaptationRequest.EgrAdaptation, ADAPTATION_EGR_SPEC, -40.0, 87.0, 0.0))
                    .build();

    /**
     * The address comes from IDLE_SPEED_ADJUSTMENT_SPEC. Rpm is requested alongside the
     * adjustment, and this is the only job here that sets minResponseLength.
     */
    private final JobRequest SF_IDLE_SPEED_ADJUST = new ParametrizedJobRequest.Builder(JobRequestType.SF_IDLE_SPEED_ADJUST,
            ADAPT_SET_VAL_TMPL, IDLE_SPEED_ADJUSTMENT_SPEC.getAddr())
                    .addTemplate(ADAPT_PROG_TMPL)
                    .addRelatedDataRequests(LiveDataRequest.Rpm)
                    .addRelatedDataRequests(AdaptationRequest.IdleSpeedAdjustment)
                    .addParam(new JobParameter(AdaptationRequest.IdleSpeedAdjustment, IDLE_SPEED_ADJUSTMENT_SPEC, -10.0, 200.0, 0.0))
                    .minResponseLength(4)
                    .build();

    /**
     * Drives address 0xc4 through the component-control template. The cleanup command is the end
     * template formatted with the same 0xc4, scheduled after 15000 ms.
     */
    final JobRequest SF_GLOW_PLUG_RELAY_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_GLOW_PLUG_RELAY_CTRL,
            COMP_CTRL_TMPL, 0xc4)
                    .addParam(new JobParameter(AdaptationRequest.GlowPlugRelayActivation, COMP_CTRL_STATUS_SPEC, 0.0, 1.0, 0))
                    .addRelatedDataRequests(LiveDataRequest.GlowPlugRelayActivationStatus)
                    .cleanUpCmd(COMP_CTRL_END_TMPL.format(0xc4))
                    .setCleanUpAfterMs(15000L)
                    .build();

    /**
     * Uses the same pattern at 0xc3 with a 60000 ms cleanup delay, and it is the only control job
     * here without related data requests.
     */
    final JobRequest SF_PRE_SUPPLY_PUMP_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL,
            COMP_CTRL_TMPL, 0xc3)
                    .addParam(new JobParameter(AdaptationRequest.PreSupplyPumpRelayActivation, COMP_CTRL_STATUS_SPEC, 0.0, 1.0, 0))
                    .cleanUpCmd(COMP_CTRL_END_TMPL.format(0xc3))
                    .setCleanUpAfterMs(60000L)
                    .build();

    /**
     * Both the control command and its cleanup take ENGINE_FAN_CTRL_SPEC.getAddr(), 0xC7, so they
     * always address the same slot. This job also sets cleanOmissionAllowed(true).
     */
    final JobRequest SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_ENGINE_FAN_CONTROL, COMP_CTRL_TMPL,
            ENGINE_FAN_CTRL_SPEC.getAddr())
                    .addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, ENGINE_FAN_CTRL_SPEC, 10.0, 90.0, 10.0))
                    .cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr()))
                    .addRelatedDataRequests(LiveDataRequest.ElectricFanPwm)
                    .setCleanUpAfterMs(20000L)
                    .cleanOmissionAllowed(true)
                    .build();

    /**
     * An instance field that must stay above SF_TURBO_ACTUATOR_CTRL. Instance initializers run in
     * textual order, and the job reads this spec's address and uses it as the parameter spec.
     */
    private final LiveDataSpecification TURBO_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(0xc6, NumberType.SINT_16, 6, 0.01, 0.0);

    /**
     * Formats both the control command and the end command with address 0xc6 and requests
     * TurbochargerActuator live data, with a 20000 ms cleanup.
     */
    private final JobRequest SF_TURBO_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_TURBOCHARGER_ACTUATOR_CTRL,
            COMP_CTRL_TMPL, TURBO_ACTUATOR_CTRL_SPEC.getAddr())
                    .addParam(new JobParameter(AdaptationRequest.TurbochargerActuatorRequested, TURBO_ACTUATOR_CTRL_SPEC, 5.0, 95.0, 5.0))
                    .addRelatedDataRequests(LiveDataRequest.TurbochargerActuator)
                    .cleanUpCmd(COMP_CTRL_END_TMPL.format(TURBO_ACTUATOR_CTRL_SPEC.getAddr()))
                    .setCleanUpAfterMs(20000L)
                    .build();

    /**
     * Matches the fan job but at 0xCD with the numbers 5.0, 95.0 and 10.0, and it pulls
     * ThrottleBodyPosition as related data.
     */
    private final JobRequest SF_THROTTLE_BODY_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_THROTTLE_BODY_CONTROL, COMP_CTRL_TMPL,
            THROTTLE_BODY_CONTROL_SPEC.getAddr())
                    .addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, THROTTLE_BODY_CONTROL_SPEC,
                            5.0, 95.0, 10.0))
                    .cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CONTROL_SPEC.getAddr()))
                    .addRelatedDataRequests(LiveDataRequest.ThrottleBodyPosition)
                    .setCleanUpAfterMs(20000L)
                    .cleanOmissionAllowed(true)
                    .build();

    @Override
    public JobResult dpfStatus() throws IOException, EcuException {
        // All three particulate-filter operations throw instead of sending any command, which
        // matches hasDpf returning false.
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

    @Override
    protected CommandTemplate getAdaptationReadTemplate() {
        // Gives the base class the one-slot read template that is formatted with each registered
        // adaptation address.
        return ADAPT_READ_TMPL;
    }

    @Override
    public boolean hasDpf() {
        // The dpf methods above throw EcuException for this unit.
        return false;
    }

}
