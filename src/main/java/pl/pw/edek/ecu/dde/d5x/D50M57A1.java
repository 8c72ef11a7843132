/*
 * Describes one diesel engine control unit to the diagnostic framework: which live values it can
 * read, how to build the request for each, and which service jobs it offers. A static block fills
 * a class-wide map from request kinds to live-data commands. Each command is made by filling the
 * live-read template with the spec's address. The constructor builds each adaptation and
 * component-control job from the framework's builders, registers those jobs and the adaptation
 * reads, and the overrides at the end return the map, the adaptation read template and two fixed
 * answers to the base class.
 */
package pl.pw.edek.ecu.dde.d5x;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.dde.diesel7x.ESeriesDDELiveDataBlockAdapter;
import pl.pw.edek.ecu.engine.diesel.M57DieselEngine;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.MotorEcuDiesel;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class D50M57A1 extends MotorEcuDiesel implements M57DieselEngine, ESeriesDDELiveDataBlockAdapter {

    /**
     * Declared above the static block on purpose: static fields initialise in text order, and ld()
     * formats this template while that block runs, so moving it below would leave it null.
     */
    protected static final CommandTemplate LIVE_READ_TMPL = new CommandTemplate("84 12 F1 2C 10 {A1} {A0}");

    private static final CommandTemplate ADAPT_READ_TMPL = new CommandTemplate("83 12 F1 22 {A1} {A0}");
    /**
     * Used only by the MAF reset job, which formats it with an address and a zero value, so each
     * call yields one complete write command.
     */
    private static final CommandTemplate ADAPT_PROG_VAL_TMPL = new CommandTemplate("85 12 F1 2E {A1} {A0} {B1} {B0}");
    /**
     * The same template text as COMP_CTRL_TMPL; the two are kept as separate constants, one for
     * adaptation jobs and one for component control.
     */
    private static final CommandTemplate ADAPT_SET_VAL_TMPL = new CommandTemplate("85 12 F1 30 {A0} 07 {B1} {B0}");
    /**
     * Sent after ADAPT_SET_VAL_TMPL within a job, since the builders add it as a second template
     * after the one given to their constructor.
     */
    private static final CommandTemplate ADAPT_PROG_TMPL = new CommandTemplate("83 12 F1 30 {A0} 08");

    private static final CommandTemplate COMP_CTRL_TMPL = new CommandTemplate("85 12 F1 30 {A0} 07 {B1} {B0}");
    /**
     * Formatted with the same address as the matching control job and set as that job's clean-up
     * command.
     */
    private static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("83 12 F1 30 {A0} 00");

    /**
     * Shared by the EGR write job and the EGR adaptation read, so the written and the read-back
     * value use one address and scaling.
     */
    private static final LiveDataSpecification ADAPTATION_EGR_SPEC = new AnalogValueSpec(0x00A4, NumberType.SINT_16, 0x6, 0.1, 0);
    private static final LiveDataSpecification IDLE_SPEED_ADJUSTMENT_SPEC = new AnalogValueSpec(0x00A3, NumberType.SINT_16, 0x6, 1, 0);
    /**
     * 0x000C8 equals 0xC8; the leading zeros change nothing.
     */
    private static final LiveDataSpecification ENGINE_MOUNT_CTRL_SPEC = new AnalogValueSpec(0x000C8, NumberType.SINT_16, 0x6, 1d, 0d);
    private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC = new AnalogValueSpec(0x000C7, NumberType.SINT_16, 0x6, 0.01d, 0d);
    private static final LiveDataSpecification THROTTLE_BODY_CONTROL_SPEC = new AnalogValueSpec(0x000CD, NumberType.SINT_16, 0x6, 0.01d, 0d);


    /**
     * Static, so every instance shares one map, filled once by the static block.
     * getEcuLiveDataCommands hands out this same object rather than a copy, so a change made
     * through it reaches all instances.
     */
    private static Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();

    final JobRequest SF_MAF_ADAPTATIONS_RESET;
    final JobRequest SF_EGR_ADAPTATIONS_SET;
    private final JobRequest SF_IDLE_SPEED_ADJUST;
    final JobRequest SF_GLOW_PLUG_RELAY_CTRL;
    final JobRequest SF_PRE_SUPPLY_PUMP_CTRL;
    final JobRequest SF_ENGINE_MOUNT_CTRL;
    final JobRequest SF_ENGINE_FAN_CTRL;
    /**
     * An instance field, unlike its sibling specs, so it must be assigned in the constructor
     * before the turbo job reads its address.
     */
    private final LiveDataSpecification TURBO_ACTUATOR_CTRL_SPEC;
    private final JobRequest SF_TURBO_ACTUATOR_CTRL;
    private final JobRequest SF_THROTTLE_BODY_CTRL;

    static {
        // Each entry passes a register address, a raw number type, and the mul and add factors of
        // analog() to a spec. ld() then builds the read command from the address. A second ld()
        // for an existing key replaces the earlier entry.
        ld(LiveDataRequest.BatteryVoltage, analog(0x2F, NumberType.UINT_16, 0.002456, 0));
        ld(LiveDataRequest.Rpm, analog(0x2D, NumberType.UINT_16, 0.125002, 0));
        ld(LiveDataRequest.Mileage, analog(0x9A, NumberType.UINT_16, 10, 0));
        // Constant names are used in this block without qualifiers or imports, so JobRequestType,
        // LiveDataRequest and AdaptationRequest come from a supertype.
        ld(LiveDataRequest.CoolantTemperature, analog(0x05, NumberType.UINT_16, 1.000244, -41.084307));

        ld(LiveDataRequest.AirMassActual, analog(0x50, NumberType.UINT_16, 0.048829, -1599.971484));
        ld(LiveDataRequest.AirMassExpected, analog(0x88, NumberType.UINT_16, 0.048829, -1599.971484));
        ld(LiveDataRequest.AirMassKgh, analog(0x52, NumberType.UINT_16, 0.048829, -1599.971484));
        ld(LiveDataRequest.BoostPressureActual, analog(0x3A, NumberType.UINT_16, 0.125002, 0));
        ld(LiveDataRequest.BoostPressureExpected, analog(0x8A, NumberType.UINT_16, 0.125002, 0));
        ld(LiveDataRequest.RailPressureActual, analog(0xC2, NumberType.UINT_16, 0.030518, 0));
        ld(LiveDataRequest.RailPressureExpected, analog(0xC3, NumberType.UINT_16, 0.030518, 0));
        ld(LiveDataRequest.ExhaustGasTempCat1, analog(0x9B, NumberType.UINT_16, 0.016787, -50.13844));
        ld(LiveDataRequest.AirTemperature, analog(0x7D, NumberType.UINT_16, 0.016787, -50.13844));
        ld(LiveDataRequest.AirAmbientTemperature, analog(0xE3, NumberType.UINT_16, 0.016787, -50.268573));
        ld(LiveDataRequest.AirIntakeTemperature, analog(0x38, NumberType.UINT_16, 0.016787, -50.13844));
        ld(LiveDataRequest.AirChargedTemperature, analog(0x36, NumberType.UINT_16, 0.016787, -50.13844));

        ld(LiveDataRequest.VehicleSpeed, analog(0x32, NumberType.UINT_16, 0.003815, 0));
        ld(LiveDataRequest.TurbochargerActuator, analog(0x7B, NumberType.UINT_16, 0.01, 0d));
        ld(LiveDataRequest.EgrActuator, analog(0x7A, NumberType.UINT_16, 0.01, 0d));
        ld(LiveDataRequest.InjectionQuantity, analog(0x55, NumberType.UINT_16, 0.003052, -100));
        ld(LiveDataRequest.InjectionQuantityExpected, analog(0x34, NumberType.UINT_16, 0.003052, -100));
        ld(LiveDataRequest.FuelTemperature, analog(0x5B, NumberType.UINT_16, 0.016787, -50.13844));
        ld(LiveDataRequest.GlowPlugRelayActivationStatus, analog(0x7c, NumberType.UINT_16, 1.0, 0d));
        ld(LiveDataRequest.AccelerationPedalPos, analog(0x66, NumberType.UINT_16, 0.003052, 0));
        ld(LiveDataRequest.InjectionMainDuration, analog(0xBC, NumberType.UINT_16, 0.152594, 0));
        ld(LiveDataRequest.InjectionPreDuration, analog(0xB4, NumberType.UINT_16, 0.152594, 0));
        ld(LiveDataRequest.InjectionMainStartAngle, analog(0xBF, NumberType.UINT_16, 0.002930, -90.35));

        ld(LiveDataRequest.AtmosphericPressure, analog(0x6e, NumberType.UINT_16, 0.125002, 0));
        ld(LiveDataRequest.TorqueInternalActual, analog(0x96, NumberType.UINT_16, 0.114443, -2500));
        ld(LiveDataRequest.OperatingHoursCounter, analog(0x9f, NumberType.UINT_16, 0.02775, 0d));
        ld(LiveDataRequest.ThrottleBodyPosition, analog(0xea, NumberType.UINT_16, 0.01, 0d));
        ld(LiveDataRequest.ElectricFanPwm, analog(0xe8, NumberType.UINT_16, 0.01, 0d));

        // The six per-cylinder entries share one scaling and differ only in consecutive addresses
        // 0xA7 to 0xAC.
        ld(LiveDataRequest.Cylinder1AdjAmtMgStk, analog(0xA7, NumberType.UINT_16, 0.003052, -100));
        ld(LiveDataRequest.Cylinder2AdjAmtMgStk, analog(0xA8, NumberType.UINT_16, 0.003052, -100));
        ld(LiveDataRequest.Cylinder3AdjAmtMgStk, analog(0xA9, NumberType.UINT_16, 0.003052, -100));
        ld(LiveDataRequest.Cylinder4AdjAmtMgStk, analog(0xAA, NumberType.UINT_16, 0.003052, -100));
        ld(LiveDataRequest.Cylinder5AdjAmtMgStk, analog(0xAB, NumberType.UINT_16, 0.003052, -100));
        ld(LiveDataRequest.Cylinder6AdjAmtMgStk, analog(0xAC, NumberType.UINT_16, 0.003052, -100));
    }

    /**
     * The job fields are final, so each must be assigned exactly once here. Registration comes
     * last, after all builds, so that it never sees an unassigned field.
     */
    public D50M57A1(CarAdapter carAdapter) {
        super(carAdapter);
        // The reset writes zero to 0x1AE and then to 0x1AF, the same addresses later registered
        // for MafAdaptationIdle and MafAdaptationLoad. That is why those two are named as related
        // data.
        JobRequest.Builder jbMafAdapRest = new JobRequest.Builder(JobRequestType.SF_MAF_ADAPTATIONS_RESET, 6, ADAPT_PROG_VAL_TMPL.format(0x01AE, 0));
        jbMafAdapRest.addCmd(ADAPT_PROG_VAL_TMPL.format(0x01AF, 0));
        jbMafAdapRest.addRelatedDataRequests(AdaptationRequest.MafAdaptationIdle);
        jbMafAdapRest.addRelatedDataRequests(AdaptationRequest.MafAdaptationLoad);
        SF_MAF_ADAPTATIONS_RESET = jbMafAdapRest.build();

        // Parametrized jobs take the set-value template and a target address. The value sent is
        // supplied from the JobParameter added below, together with the spec that scales it.
        ParametrizedJobRequest.Builder jbEgrAdapSet = new ParametrizedJobRequest.Builder(JobRequestType.SF_EGR_ADAPTATIONS_SET, ADAPT_SET_VAL_TMPL, ADAPTATION_EGR_SPEC.getAddr());
        jbEgrAdapSet.addTemplate(ADAPT_PROG_TMPL);
        jbEgrAdapSet.addRelatedDataRequests(AdaptationRequest.EgrAdaptation);
        jbEgrAdapSet.addParam(new JobParameter(AdaptationRequest.EgrAdaptation, ADAPTATION_EGR_SPEC, -40, 87, 0d));
        SF_EGR_ADAPTATIONS_SET = jbEgrAdapSet.build();

        ParametrizedJobRequest.Builder jbIdleSpeedAdjust = new ParametrizedJobRequest.Builder(JobRequestType.SF_IDLE_SPEED_ADJUST, ADAPT_SET_VAL_TMPL, IDLE_SPEED_ADJUSTMENT_SPEC.getAddr());
        jbIdleSpeedAdjust.addTemplate(ADAPT_PROG_TMPL);
        jbIdleSpeedAdjust.addRelatedDataRequests(LiveDataRequest.Rpm);
        jbIdleSpeedAdjust.addRelatedDataRequests(AdaptationRequest.IdleSpeedAdjustment);
        jbIdleSpeedAdjust.addParam(new JobParameter(AdaptationRequest.IdleSpeedAdjustment, IDLE_SPEED_ADJUSTMENT_SPEC, -10, 200, 0d));
        // Only this job sets a minimum response length, here 4.
        jbIdleSpeedAdjust.minResponseLength(4);
        SF_IDLE_SPEED_ADJUST = jbIdleSpeedAdjust.build();

        ParametrizedJobRequest.Builder jbReqGlowPlug = new ParametrizedJobRequest.Builder(JobRequestType.SF_GLOW_PLUG_RELAY_CTRL, COMP_CTRL_TMPL, 0xC4);
        // COMP_CTRL_STATUS_SPEC is not declared in this class and is used unqualified, so it is
        // inherited from a supertype.
        jbReqGlowPlug.addParam(new JobParameter(AdaptationRequest.GlowPlugRelayActivation, COMP_CTRL_STATUS_SPEC, 0, 1, 0d));
        jbReqGlowPlug.addRelatedDataRequests(LiveDataRequest.GlowPlugRelayActivationStatus);
        // The clean-up command uses the same 0xC4 address as the control template, so it ends the
        // control this job started, after the 15000 ms set below.
        jbReqGlowPlug.cleanUpCmd(COMP_CTRL_END_TMPL.format(0xC4));
        jbReqGlowPlug.setCleanUpAfterMs(15000L);
        SF_GLOW_PLUG_RELAY_CTRL = jbReqGlowPlug.build();

        ParametrizedJobRequest.Builder jbReqPreSupplyPump = new ParametrizedJobRequest.Builder(JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL, COMP_CTRL_TMPL, 0xC3);
        jbReqPreSupplyPump.addParam(new JobParameter(AdaptationRequest.PreSupplyPumpRelayActivation, COMP_CTRL_STATUS_SPEC, 0, 1, 0d));
        // This job names no related data request; its clean-up runs after 60000 ms.
        jbReqPreSupplyPump.cleanUpCmd(COMP_CTRL_END_TMPL.format(0xC3));
        jbReqPreSupplyPump.setCleanUpAfterMs(60000l);
        SF_PRE_SUPPLY_PUMP_CTRL = jbReqPreSupplyPump.build();

        ParametrizedJobRequest.Builder jbMountCtrl = new ParametrizedJobRequest.Builder(JobRequestType.SF_ENGINE_MOUNT_CONTROL, COMP_CTRL_TMPL, ENGINE_MOUNT_CTRL_SPEC.getAddr());
        // The three numeric arguments are 0, 1 and 0 here; the other control jobs pass their own
        // triples.
        jbMountCtrl.addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, ENGINE_MOUNT_CTRL_SPEC, 0d, 1d, 0d));
        jbMountCtrl.cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_MOUNT_CTRL_SPEC.getAddr()));
        jbMountCtrl.setCleanUpAfterMs(60000l);
        SF_ENGINE_MOUNT_CTRL = jbMountCtrl.build();

        ParametrizedJobRequest.Builder jbFanCtrl = new ParametrizedJobRequest.Builder(JobRequestType.SF_ENGINE_FAN_CONTROL, COMP_CTRL_TMPL, ENGINE_FAN_CTRL_SPEC.getAddr());
        jbFanCtrl.addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, ENGINE_FAN_CTRL_SPEC, 10d, 90d, 10d));
        jbFanCtrl.cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr()));
        jbFanCtrl.addRelatedDataRequests(LiveDataRequest.ElectricFanPwm);
        jbFanCtrl.setCleanUpAfterMs(20000l);
        // Only the fan and throttle body jobs allow the clean-up to be omitted; the glow plug,
        // pump, mount and turbo jobs never call this.
        jbFanCtrl.cleanOmissionAllowed(true);
        SF_ENGINE_FAN_CTRL = jbFanCtrl.build();


        // Must stay before the turbo builder below, which reads getAddr() from this spec; until
        // this line runs the field is still null.
        TURBO_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(0x00c6, NumberType.SINT_16, 0x6, 0.01d, 0d);

        ParametrizedJobRequest.Builder jbTurboCtrl = new ParametrizedJobRequest.Builder(JobRequestType.SF_TURBOCHARGER_ACTUATOR_CTRL, COMP_CTRL_TMPL, TURBO_ACTUATOR_CTRL_SPEC.getAddr());
        // Writes the requested turbo actuator value through a signed 16-bit spec scaled by 0.01.
        // Reads come back through the separate TurbochargerActuator live entry at address 0x7B.
        jbTurboCtrl.addParam(new JobParameter(AdaptationRequest.TurbochargerActuatorRequested, TURBO_ACTUATOR_CTRL_SPEC, 5d, 95d, 5d));
        jbTurboCtrl.addRelatedDataRequests(LiveDataRequest.TurbochargerActuator);
        jbTurboCtrl.cleanUpCmd(COMP_CTRL_END_TMPL.format(TURBO_ACTUATOR_CTRL_SPEC.getAddr()));
        jbTurboCtrl.setCleanUpAfterMs(20000l);
        this.SF_TURBO_ACTUATOR_CTRL = jbTurboCtrl.build();

        ParametrizedJobRequest.Builder jbThrottleBodyCtrl = new ParametrizedJobRequest.Builder(JobRequestType.SF_THROTTLE_BODY_CONTROL, COMP_CTRL_TMPL, THROTTLE_BODY_CONTROL_SPEC.getAddr());
        // The throttle body job passes 5, 95 and 10 as its numeric arguments and reads its
        // position back through the ThrottleBodyPosition live entry.
        jbThrottleBodyCtrl.addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, THROTTLE_BODY_CONTROL_SPEC, 5d, 95d, 10d));
        jbThrottleBodyCtrl.cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CONTROL_SPEC.getAddr()));
        jbThrottleBodyCtrl.addRelatedDataRequests(LiveDataRequest.ThrottleBodyPosition);
        jbThrottleBodyCtrl.setCleanUpAfterMs(20000l);
        jbThrottleBodyCtrl.cleanOmissionAllowed(true);
        this.SF_THROTTLE_BODY_CTRL = jbThrottleBodyCtrl.build();


        // All nine jobs built above are registered, each once.
        registerServiceFunction(SF_MAF_ADAPTATIONS_RESET);
        registerServiceFunction(SF_EGR_ADAPTATIONS_SET);
        registerServiceFunction(SF_IDLE_SPEED_ADJUST);
        registerServiceFunction(SF_GLOW_PLUG_RELAY_CTRL);
        registerServiceFunction(SF_PRE_SUPPLY_PUMP_CTRL);
        registerServiceFunction(SF_ENGINE_MOUNT_CTRL);
        registerServiceFunction(SF_ENGINE_FAN_CTRL);
        registerServiceFunction(SF_TURBO_ACTUATOR_CTRL);
        registerServiceFunction(SF_THROTTLE_BODY_CTRL);

        // These two registrations give only a spec, while the EGR and idle-speed ones below also
        // give an explicit command string.
        registerAdaptationRequest(AdaptationRequest.MafAdaptationLoad, new AnalogValueSpec(0x1AF, NumberType.UINT_16, 0x6, 1.220703125d, 0d));
        registerAdaptationRequest(AdaptationRequest.MafAdaptationIdle, new AnalogValueSpec(0x1AE, NumberType.UINT_16, 0x6, 1.220703125d, 0d));
        // The command text is passed verbatim and the spec decodes the reply; it is the same spec
        // the EGR write job uses.
        registerAdaptationRequest(AdaptationRequest.EgrAdaptation, "83 12 F1 30 A4 01", ADAPTATION_EGR_SPEC);
        registerAdaptationRequest(AdaptationRequest.IdleSpeedAdjustment, "83 12 F1 30 A3 01", IDLE_SPEED_ADJUSTMENT_SPEC);
    }


    /**
     * Stores a caller-supplied command string as is instead of building one from the live-read
     * template.
     */
    private static final void ld(LiveDataRequest request, String command, LiveDataSpecification spec) {
        CD_CMDS.put(request, new LiveDataCommand(request, command, spec));
    }

    /**
     * Builds the read command by formatting LIVE_READ_TMPL with the spec's address. Every entry in
     * the static block goes through this overload.
     */
    private static final void ld(LiveDataRequest request, LiveDataSpecification spec) {
        CD_CMDS.put(request, new LiveDataCommand(request, LIVE_READ_TMPL.format(spec.getAddr()), spec));
    }

    /**
     * Four-argument AnalogValueSpec form, unlike the five-argument form of the class constants,
     * which adds an extra 0x6 argument.
     */
    private static AnalogValueSpec analog(int addr, NumberType nt, double mul, double add) {
        return new AnalogValueSpec(addr, nt, mul, add);
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        // Returns the shared static map itself, not a copy.
        return CD_CMDS;
    }

    @Override
    protected CommandTemplate getAdaptationReadTemplate() {
        // Supplies the base class with the adaptation read template; its address placeholders are
        // filled by the caller.
        return ADAPT_READ_TMPL;
    }

    @Override
    public int getLiveDataBlockSizeLimit() {
        // 0xA is 10.
        return 0xA;
    }

    @Override
    public boolean hasDpf() {
        // Fixed answer for this unit; no DPF-related live entry or job is defined here.
        return false;
    }

}
