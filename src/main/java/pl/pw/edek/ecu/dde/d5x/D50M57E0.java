/*
 * Describes one diesel engine control unit to the framework it extends: which diagnostic requests
 * read its live values, which service jobs it offers, and how three DPF actions are sent. Static
 * state is a single table from live-data request to command. The static block fills it once when
 * the class loads, and getEcuLiveDataCommands hands the same table to every instance. Each
 * instance builds its job requests as field initializers, and its constructor then registers them
 * and four adaptation readings with the inherited registries. Commands are either fixed hex
 * strings or CommandTemplate patterns filled with an address and, for writes, a value.
 */
package pl.pw.edek.ecu.dde.d5x;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.dde.diesel7x.ESeriesDDELiveDataBlockAdapter;
import pl.pw.edek.ecu.engine.diesel.M57DieselEngine;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.MotorEcuDiesel;
import pl.pw.edek.interf.ecu.cbs.ESeriesDde5CbsHandler;
import pl.pw.edek.interf.ecu.pm.ESeriesOldPmHandler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.BooleanValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

/**
 * Static members hold the readings and templates shared by every instance. Instance members are
 * the jobs that each instance builds and registers in its constructor.
 */
public class D50M57E0 extends MotorEcuDiesel implements
        M57DieselEngine,
        ESeriesOldPmHandler,
        ESeriesDde5CbsHandler,
        ESeriesDDELiveDataBlockAdapter {
    /**
     * Live-read pattern used by registerLiveDataFromTemplate: each spec's address fills the A
     * slots, so templated readings differ only there. It must stay declared above the static
     * block, because static initializers run in textual order and the block would otherwise format
     * with a null template.
     */
    private final static CommandTemplate LIVE_READ_TMPL =
            new CommandTemplate("84 12 F1 2C 10 {A1} {A0}");
    /**
     * Returned by getAdaptationReadTemplate, so the inherited adaptation code builds its reads
     * from this pattern rather than from LIVE_READ_TMPL.
     */
    private static final CommandTemplate ADAPT_READ_TMPL =
            new CommandTemplate("83 12 F1 22 {A1} {A0}");
    /**
     * Write pattern with an address in the A slots and a value in the B slots.
     * SF_MAF_ADAPTATIONS_RESET fills it with each MAF address and zero.
     */
    private static final CommandTemplate ADAPT_PROG_VAL_TMPL =
            new CommandTemplate("85 12 F1 2E {A1} {A0} {B1} {B0}");
    /**
     * Holds the same byte pattern as COMP_CTRL_TMPL but is a separate constant, so adaptation
     * writes and component control can be changed independently. The EGR adaptation and idle speed
     * jobs use it with ADAPT_PROG_TMPL as their second step.
     */
    private static final CommandTemplate ADAPT_SET_VAL_TMPL =
            new CommandTemplate("85 12 F1 30 {A0} 07 {B1} {B0}");
    /**
     * Added through addTemplate as the second step of the EGR adaptation and idle speed jobs. It
     * has only an A slot.
     */
    private static final CommandTemplate ADAPT_PROG_TMPL =
            new CommandTemplate("83 12 F1 30 {A0} 08");
    /**
     * Component-control pattern shared by every actuator and relay job below. The address passed
     * to each builder fills the A slot, and the job parameter's value goes to the B slots.
     */
    private static final CommandTemplate COMP_CTRL_TMPL =
            new CommandTemplate("85 12 F1 30 {A0} 07 {B1} {B0}");
    /**
     * End-of-control command. Each control job formats it with its own address as cleanUpCmd, so
     * the address given here and the one given to COMP_CTRL_TMPL must stay matched within each
     * job.
     */
    private static final CommandTemplate COMP_CTRL_END_TMPL =
            new CommandTemplate("83 12 F1 30 {A0} 00");

    /**
     * These specs are static and declared before the job fields that read them. Their getAddr()
     * supplies the address for the matching job's templates and its cleanup command. The fixed
     * read strings registered in the constructor for EGR and idle speed do not follow an address
     * change here.
     */
    private static final LiveDataSpecification ADAPTATION_EGR_SPEC =
            new AnalogValueSpec(0x00a4, NumberType.SINT_16, 6, 0.1, 0);
    private static final LiveDataSpecification IDLE_SPEED_ADJUSTMENT_SPEC =
            new AnalogValueSpec(0x00a3, NumberType.SINT_16, 6, 1, 0);
    private static final LiveDataSpecification ENGINE_MOUNT_CTRL_SPEC =
            new AnalogValueSpec(0x00c8, NumberType.SINT_16, 6, 1, 0);
    private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC =
            new AnalogValueSpec(0x00c7, NumberType.SINT_16, 6, 0.01, 0);
    private static final LiveDataSpecification THROTTLE_BODY_CONTROL_SPEC =
            new AnalogValueSpec(0x00cd, NumberType.SINT_16, 6, 0.01, 0);

    /**
     * Shared by all instances and filled only by the static block through the two register
     * helpers. HashMap.put replaces an earlier entry with the same key, so a request registered
     * twice keeps its last command.
     */
    private static Map<EcuDataParameter, LiveDataCommand> CD_CMDS =
            new HashMap<>();

    /**
     * Two fixed commands: the Builder constructor takes the first, and addCmd appends the second.
     */
    private final JobRequest SF_DME_CAS_SYNC =
            new JobRequest.Builder(JobRequestType.SF_DME_CAS_SYNC,
                    HexString.toBytes("83 12 F1 31 83 01"))
                    .addCmd(HexString.toBytes("82 12 F1 21 06"))
                    .build();

    /**
     * Thirteen fixed commands kept in this order, with a 500 ms delay setting on the job. The
     * tenth command is byte for byte the request that dpfRegenCancelRequest sends.
     */
    final JobRequest SF_DPF_ADAPTATIONS_RESET =
            new JobRequest.Builder(
                    JobRequestType.SF_DPF_ADAPTATIONS_RESET)
                    .addCmd(HexString.toBytes(
                            "87 12 F1 2E 01 42 00 00 13 88"))
                    .addCmd(HexString.toBytes(
                            "87 12 F1 2E 01 03 00 00 00 00"))
                    .addCmd(HexString.toBytes(
                            "85 12 F1 2E 01 01 00 00"))
                    .addCmd(HexString.toBytes(
                            "85 12 F1 2E 01 04 00 00"))
                    .addCmd(HexString.toBytes(
                            "87 12 F1 2E 01 08 00 00 00 00"))
                    .addCmd(HexString.toBytes(
                            "87 12 F1 2E 01 05 00 00 00 00"))
                    .addCmd(HexString.toBytes(
                            "87 12 F1 2E 01 02 00 00 00 00"))
                    .addCmd(HexString.toBytes(
                            "86 12 F1 31 20 00 00 00 00"))
                    .addCmd(HexString.toBytes("84 12 F1 31 22 00 00"))
                    .addCmd(HexString.toBytes("84 12 F1 31 24 00 00"))
                    .addCmd(HexString.toBytes("86 12 F1 31 25 00 00 00 00"))
                    .addCmd(HexString.toBytes("86 12 F1 31 26 50 00 00 00"))
                    .addCmd(HexString.toBytes("86 12 F1 31 27 00 00 00 00"))
                    .delayMs(500)
                    .build();

    /**
     * The template is built inline and formatted once while the field is initialized, so the job
     * holds one fixed command. 0x21 fills the A slot and the zero value fills the four B slots.
     */
    final JobRequest SF_DPF_PRESSURE_SENSOR_ADAPTATIONS_RESET =
            new JobRequest.Builder(
                    JobRequestType.SF_DPF_PRESSURE_SENSOR_ADAPTATIONS_RESET,
                    new CommandTemplate(
                            "86 12 F1 31 {A0} {B3} {B2} {B1} {B0}")
                            .format(0x21, 0x00000000))
                    .build();

    /**
     * Built with the JobRequest constructor instead of the Builder. It passes 4 and a one-element
     * command array.
     */
    final JobRequest SF_BATTERY_REGISTRATION =
            new JobRequest(JobRequestType.SF_BATTERY_REGISTRATION,
                    4,
                    new byte[][]{HexString.toBytes("85 12 F1 31 30 00 10 00")});

    /**
     * Writes zero to 0x01ae and 0x01af, the same addresses the constructor registers for
     * MafAdaptationIdle and MafAdaptationLoad. Both of those requests are listed as related data
     * requests.
     */
    final JobRequest SF_MAF_ADAPTATIONS_RESET =
            new JobRequest.Builder(JobRequestType.SF_MAF_ADAPTATIONS_RESET,
                    ADAPT_PROG_VAL_TMPL.format(0x01ae, 0))
                    .addCmd(ADAPT_PROG_VAL_TMPL.format(0x01af, 0))
                    .addRelatedDataRequests(AdaptationRequest.MafAdaptationIdle)
                    .addRelatedDataRequests(AdaptationRequest.MafAdaptationLoad)
                    .build();

    /**
     * Parametrized job: ADAPT_SET_VAL_TMPL targets the address of ADAPTATION_EGR_SPEC, and
     * ADAPT_PROG_TMPL is added as a second template. The JobParameter ties the EgrAdaptation
     * request and its spec to the numbers -40, 87 and 0.
     */
    final JobRequest SF_EGR_ADAPTATIONS_SET =
            new ParametrizedJobRequest.Builder(
                    JobRequestType.SF_EGR_ADAPTATIONS_SET,
                    ADAPT_SET_VAL_TMPL,
                    ADAPTATION_EGR_SPEC.getAddr())
                    .addTemplate(ADAPT_PROG_TMPL)
                    .addRelatedDataRequests(AdaptationRequest.EgrAdaptation)
                    .addParam(new JobParameter(AdaptationRequest.EgrAdaptation,
                            ADAPTATION_EGR_SPEC,
                            -40,
                            87,
                            0))
                    .build();

    /**
     * Has the same two-template shape as the EGR job, and also lists Rpm beside the adjustment
     * reading. It is the only job here that calls minResponseLength, with 0x04.
     */
    private final JobRequest SF_IDLE_SPEED_ADJUST =
            new ParametrizedJobRequest.Builder(
                    JobRequestType.SF_IDLE_SPEED_ADJUST,
                    ADAPT_SET_VAL_TMPL,
                    IDLE_SPEED_ADJUSTMENT_SPEC.getAddr())
                    .addTemplate(ADAPT_PROG_TMPL)
                    .addRelatedDataRequests(LiveDataRequest.Rpm)
                    .addRelatedDataRequests(
                            AdaptationRequest.IdleSpeedAdjustment)
                    .addParam(new JobParameter(
                            AdaptationRequest.IdleSpeedAdjustment,
                            IDLE_SPEED_ADJUSTMENT_SPEC,
                            -10,
                            200,
                            0))
                    .minResponseLength(0x04)
                    .build();

    /**
     * Instance field, not static. It must stay above SF_TURBO_ACTUATOR_CTRL, because instance
     * initializers run in textual order and that job calls getAddr() on it. Placed below the job,
     * the call would hit null and construction would throw a NullPointerException.
     */
    private final LiveDataSpecification TURBO_ACTUATOR_CTRL_SPEC =
            new AnalogValueSpec(0x00c6, NumberType.SINT_16, 6, 0.01, 0);
    /**
     * Drives the actuator through COMP_CTRL_TMPL and uses the end command for the same address as
     * cleanup, with a 20 000 ms cleanup setting.
     */
    private final JobRequest SF_TURBO_ACTUATOR_CTRL =
            new ParametrizedJobRequest.Builder(
                    JobRequestType.SF_TURBOCHARGER_ACTUATOR_CTRL,
                    COMP_CTRL_TMPL,
                    TURBO_ACTUATOR_CTRL_SPEC.getAddr())
                    .addParam(new JobParameter(
                            AdaptationRequest.TurbochargerActuatorRequested,
                            TURBO_ACTUATOR_CTRL_SPEC,
                            5,
                            95,
                            5))
                    .addRelatedDataRequests(LiveDataRequest.TurbochargerActuator)
                    .cleanUpCmd(COMP_CTRL_END_TMPL.format(TURBO_ACTUATOR_CTRL_SPEC.getAddr()))
                    .setCleanUpAfterMs(20_000)
                    .build();

    /**
     * Passes the literal address 0xc4 both to the builder and to the cleanup command, so both
     * places must be edited together. Spec-based jobs derive both from one getAddr(). Its cleanup
     * setting is 15 000 ms.
     */
    final JobRequest SF_GLOW_PLUG_RELAY_CTRL =
            new ParametrizedJobRequest.Builder(
                    JobRequestType.SF_GLOW_PLUG_RELAY_CTRL,
                    COMP_CTRL_TMPL,
                    0xc4)
                    .addParam(new JobParameter(
                            AdaptationRequest.GlowPlugRelayActivation,
                            COMP_CTRL_STATUS_SPEC,
                            0,
                            1,
                            0))
                    .addRelatedDataRequests(LiveDataRequest.GlowPlugRelayActivationStatus)
                    .cleanUpCmd(COMP_CTRL_END_TMPL.format(0xc4))
                    .setCleanUpAfterMs(15_000)
                    .build();

    /**
     * Uses 0xc3 in the same two places. It lists no related data request and has the longest
     * cleanup setting, 60 000 ms.
     */
    final JobRequest SF_PRE_SUPPLY_PUMP_CTRL =
            new ParametrizedJobRequest.Builder(
                    JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL,
                    COMP_CTRL_TMPL,
                    0xc3)
                    .addParam(new JobParameter(
                            AdaptationRequest.PreSupplyPumpRelayActivation,
                            COMP_CTRL_STATUS_SPEC,
                            0,
                            1,
                            0))
                    .cleanUpCmd(COMP_CTRL_END_TMPL.format(0xc3))
                    .setCleanUpAfterMs(60_000)
                    .build();

    /**
     * Uses the same request key, ControlValueRequestedPct, as the fan and throttle body jobs, each
     * paired with its own spec. This one lists no related data request.
     */
    final JobRequest SF_ENGINE_MOUNT_CTRL =
            new ParametrizedJobRequest
                    .Builder(JobRequestType.SF_ENGINE_MOUNT_CONTROL,
                    COMP_CTRL_TMPL,
                    ENGINE_MOUNT_CTRL_SPEC.getAddr())
                    .addParam(new JobParameter(
                            AdaptationRequest.ControlValueRequestedPct,
                            ENGINE_MOUNT_CTRL_SPEC,
                            0,
                            1,
                            0))
                    .cleanUpCmd(COMP_CTRL_END_TMPL.format(
                            ENGINE_MOUNT_CTRL_SPEC.getAddr()))
                    .setCleanUpAfterMs(60_000)
                    .build();

    /**
     * Apart from the throttle body job, this is the only job that sets cleanOmissionAllowed(true).
     */
    final JobRequest SF_ENGINE_FAN_CTRL =
            new ParametrizedJobRequest
                    .Builder(JobRequestType.SF_ENGINE_FAN_CONTROL,
                    COMP_CTRL_TMPL,
                    ENGINE_FAN_CTRL_SPEC.getAddr())
                    .addParam(new JobParameter(
                            AdaptationRequest.ControlValueRequestedPct,
                            ENGINE_FAN_CTRL_SPEC,
                            10,
                            90,
                            10))
                    .cleanUpCmd(COMP_CTRL_END_TMPL.format(
                            ENGINE_FAN_CTRL_SPEC.getAddr()))
                    .addRelatedDataRequests(
                            LiveDataRequest.ElectricFanPwm)
                    .setCleanUpAfterMs(20_000)
                    .cleanOmissionAllowed(true)
                    .build();


    /**
     * Kept above SF_EGR_ACTUATOR_CTRL for the same initialization-order reason as
     * TURBO_ACTUATOR_CTRL_SPEC.
     */
    private final LiveDataSpecification EGR_ACTUATOR_CTRL_SPEC =
            new AnalogValueSpec(0x00c2, NumberType.SINT_16, 6, 0.01, 0);
    /**
     * Defines a cleanup command but never calls setCleanUpAfterMs, as does the swirl flap job.
     */
    private final JobRequest SF_EGR_ACTUATOR_CTRL =
            new ParametrizedJobRequest.Builder(
                    JobRequestType.SF_EGR_ACTUATOR_CTRL,
                    COMP_CTRL_TMPL,
                    EGR_ACTUATOR_CTRL_SPEC.getAddr())
                    .addParam(new JobParameter(
                            AdaptationRequest.EgrActuatorRequested,
                            EGR_ACTUATOR_CTRL_SPEC,
                            5,
                            95,
                            5))
                    .addRelatedDataRequests(LiveDataRequest.EgrActuator)
                    .cleanUpCmd(COMP_CTRL_END_TMPL.format(EGR_ACTUATOR_CTRL_SPEC.getAddr()))
                    .build();

    /**
     * Uses the bounds 5 and 95 like the turbo and EGR actuator jobs, but its last parameter number
     * is 10 instead of 5.
     */
    private final JobRequest SF_THROTTLE_BODY_CTRL =
            new ParametrizedJobRequest
                    .Builder(JobRequestType.SF_THROTTLE_BODY_CONTROL,
                    COMP_CTRL_TMPL,
                    THROTTLE_BODY_CONTROL_SPEC.getAddr())
                    .addParam(new JobParameter(
                            AdaptationRequest.ControlValueRequestedPct,
                            THROTTLE_BODY_CONTROL_SPEC,
                            5,
                            95,
                            10))
                    .cleanUpCmd(COMP_CTRL_END_TMPL.format(
                            THROTTLE_BODY_CONTROL_SPEC.getAddr()))
                    .addRelatedDataRequests(
                            LiveDataRequest.ThrottleBodyPosition)
                    .setCleanUpAfterMs(20_000)
                    .cleanOmissionAllowed(true)
                    .build();


    /**
     * Must also precede the job that reads its address, like the other instance specs.
     */
    private final LiveDataSpecification SWIRL_FLAPS_CTRL_SPEC =
            new AnalogValueSpec(0x00ce, NumberType.SINT_16, 6, 0.01, 0);

    /**
     * The only actuator job whose parameter starts at 0 rather than 5.
     */
    private final JobRequest SF_SWIRL_FLAPS_CTRL =
            new ParametrizedJobRequest.Builder(
                    JobRequestType.SF_SWIRL_FLAPS_ACTUATOR_CONTROL,
                    COMP_CTRL_TMPL,
                    SWIRL_FLAPS_CTRL_SPEC.getAddr())
                    .addParam(new JobParameter(
                            AdaptationRequest.SwirlFlapActuatorRequested,
                            SWIRL_FLAPS_CTRL_SPEC,
                            0,
                            95,
                            5))
                    .addRelatedDataRequests(LiveDataRequest.SwirlFlapsActuator)
                    .cleanUpCmd(COMP_CTRL_END_TMPL.format(
                            SWIRL_FLAPS_CTRL_SPEC.getAddr()))
                    .build();

    /**
     * super runs first, then every instance field initializer, then this body, so each job field
     * already exists when it is registered. The body registers fifteen service functions and then
     * four adaptation requests.
     */
    public D50M57E0(CarAdapter carAdapter) {
        super(carAdapter);
        registerServiceFunction(SF_DME_CAS_SYNC);
        registerServiceFunction(SF_BATTERY_REGISTRATION);
        registerServiceFunction(SF_DPF_ADAPTATIONS_RESET);
        registerServiceFunction(SF_DPF_PRESSURE_SENSOR_ADAPTATIONS_RESET);
        registerServiceFunction(SF_MAF_ADAPTATIONS_RESET);
        registerServiceFunction(SF_EGR_ADAPTATIONS_SET);
        registerServiceFunction(SF_IDLE_SPEED_ADJUST);
        registerServiceFunction(SF_TURBO_ACTUATOR_CTRL);
        registerServiceFunction(SF_GLOW_PLUG_RELAY_CTRL);
        registerServiceFunction(SF_PRE_SUPPLY_PUMP_CTRL);
        registerServiceFunction(SF_ENGINE_MOUNT_CTRL);
        registerServiceFunction(SF_ENGINE_FAN_CTRL);
        registerServiceFunction(SF_EGR_ACTUATOR_CTRL);
        registerServiceFunction(SF_THROTTLE_BODY_CTRL);
        registerServiceFunction(SF_SWIRL_FLAPS_CTRL);

        // The MAF readings are registered with a spec only. Their addresses are the ones
        // SF_MAF_ADAPTATIONS_RESET zeroes.
        registerAdaptationRequest(AdaptationRequest.MafAdaptationLoad,
                new AnalogValueSpec(0x01af, NumberType.UINT_16, 6,
                        1.220703125, 0));

        registerAdaptationRequest(AdaptationRequest.MafAdaptationIdle,
                new AnalogValueSpec(0x01ae, NumberType.UINT_16, 6,
                        1.220703125, 0));

        // The EGR and idle speed readings pass an explicit command string and reuse the static
        // specs of their set jobs, so each job and its reading share one spec.
        registerAdaptationRequest(AdaptationRequest.EgrAdaptation,
                "83 12 F1 30 A4 01",
                ADAPTATION_EGR_SPEC);

        registerAdaptationRequest(AdaptationRequest.IdleSpeedAdjustment,
                "83 12 F1 30 A3 01",
                IDLE_SPEED_ADJUSTMENT_SPEC);
    }


    /**
     * Stores a caller-supplied command string instead of a templated one. Only
     * DpfTotalRemainingDistance uses it.
     */
    private static final void registerLiveDataCommand(LiveDataRequest ldr,
                                                      String cmd,
                                                      LiveDataSpecification spec) {
        CD_CMDS.put(ldr, new LiveDataCommand(ldr, cmd, spec));
    }

    /**
     * Derives the request bytes from the spec's own address, so the address is the single place to
     * change for a templated reading. It runs during static initialization and relies on
     * LIVE_READ_TMPL and CD_CMDS already being assigned above.
     */
    private static final void registerLiveDataFromTemplate(LiveDataRequest ldr,
                                                           LiveDataSpecification spec) {
        CD_CMDS.put(ldr, new LiveDataCommand(ldr,
                LIVE_READ_TMPL.format(spec.getAddr()),
                spec));
    }

    static {
        // Calls the AnalogValueSpec constructor directly. analog() only forwards the same four
        // arguments, so both forms give the same spec.
        registerLiveDataFromTemplate(LiveDataRequest.BatteryVoltage,
                new AnalogValueSpec(0x0093, NumberType.UINT_16, 0.002456, 0));
        registerLiveDataFromTemplate(LiveDataRequest.Rpm,
                analog(0x009e, NumberType.UINT_16, 0.125002, 0));
        registerLiveDataFromTemplate(LiveDataRequest.Mileage,
                analog(0x15e0, NumberType.UINT_16, 8, 0));
        registerLiveDataFromTemplate(LiveDataRequest.CoolantTemperature,
                analog(0x0005, NumberType.UINT_16, 1.000244, -41.083355));
        registerLiveDataFromTemplate(LiveDataRequest.CoolantTemperature2,
                analog(0x0095, NumberType.UINT_16, 0.016787, -50.138440));
        registerLiveDataFromTemplate(LiveDataRequest.AirMassActual,
                analog(0x0081, NumberType.UINT_16, 0.048829, -1599.971484));
        registerLiveDataFromTemplate(LiveDataRequest.AirMassExpected,
                analog(0x008d, NumberType.UINT_16, 0.048829, -1599.971484));
        registerLiveDataFromTemplate(LiveDataRequest.AirMassKgh,
                analog(0x0080, NumberType.UINT_16, 0.048829, -1599.971484));
        registerLiveDataFromTemplate(LiveDataRequest.BoostPressureActual,
                analog(0x0091, NumberType.UINT_16, 0.125002, 0));
        registerLiveDataFromTemplate(LiveDataRequest.BoostPressureExpected,
                analog(0x00c6, NumberType.UINT_16, 0.125002, 0));
        registerLiveDataFromTemplate(LiveDataRequest.RailPressureActual,
                analog(0x00df, NumberType.UINT_16, 0.030518, 0));
        registerLiveDataFromTemplate(LiveDataRequest.RailPressureExpected,
                analog(0x00e1, NumberType.UINT_16, 0.030518, 0));
        registerLiveDataFromTemplate(LiveDataRequest.ExhaustGasTempCat1,
                analog(0x00c2, NumberType.UINT_16, 1.000244, -51.085797));
        registerLiveDataFromTemplate(LiveDataRequest.ExhaustGasTempDpf,
                new AnalogValueSpec(0x00ca,
                        NumberType.UINT_16,
                        1.000244,
                        -51.085797));
        registerLiveDataFromTemplate(LiveDataRequest.DpfAshMass,
                analog(0x00d3, NumberType.UINT_16, 0.01, 0));
        registerLiveDataFromTemplate(LiveDataRequest.DpfSootMass,
                analog(0x00d4, NumberType.UINT_16, 0.01, 0));

        // works?
        registerLiveDataFromTemplate(LiveDataRequest.DpfRegenerationRequested,
                new BooleanValueSpec(0x00d7,
                        NumberType.UINT_16,
                        5,
                        BooleanValueSpec.rangeMatch(1, 6)));

        // works?
        registerLiveDataFromTemplate(LiveDataRequest.DpfRegenerationActive,
                new BooleanValueSpec(0x009b,
                        NumberType.UINT_16,
                        5,
                        BooleanValueSpec.rangeMatch(2, 255)));

        // works?
        registerLiveDataFromTemplate(LiveDataRequest.DpfRegenerationLocked,
                new BooleanValueSpec(0x00dd,
                        NumberType.UINT_16,
                        5,
                        BooleanValueSpec.rangeMatch(1, 255)));

        // The three boolean readings above match ranges of values through rangeMatch. This one is
        // true only for the exact value 6.
        registerLiveDataFromTemplate(LiveDataRequest.DpfRegenerationInterrupted,
                new BooleanValueSpec(0x00dc,
                        NumberType.UINT_16,
                        5,
                        BooleanValueSpec.exactMatch(6)));

        registerLiveDataFromTemplate(LiveDataRequest.DpfDiffPressure,
                analog(0x00d8, NumberType.UINT_16, 0.125002, 0));
        registerLiveDataFromTemplate(LiveDataRequest.DpfDistSinceSuccessfulReg,
                analog(0x00d1, NumberType.UINT_16, 0.128, 0));
        registerLiveDataFromTemplate(LiveDataRequest.DpfAvgDistBetweenReg,
                analog(0x1926, NumberType.UINT_16, 8, 0));

        // The only reading with a fixed request string. Its spec comes from the constructor that
        // takes the number type first and no address.
        registerLiveDataCommand(LiveDataRequest.DpfTotalRemainingDistance,
                "83 12 F1 22 10 01",
                new AnalogValueSpec(NumberType.UINT_16,
                        0x13,
                        10,
                        0));

        registerLiveDataFromTemplate(LiveDataRequest.OilTemperature,
                analog(0x0005, NumberType.UINT_16, 1.000244, -41.083355));
        registerLiveDataFromTemplate(LiveDataRequest.Lambda1,
                analog(0x00bc, NumberType.UINT_16, 0.000610, 0));

        registerLiveDataFromTemplate(LiveDataRequest.AirTemperature,
                analog(0x16a8, NumberType.UINT_16, 0.016787, -50.138440));
        registerLiveDataFromTemplate(LiveDataRequest.AirAmbientTemperature,
                analog(0x15e5, NumberType.UINT_16, 0.016787, -50.138440));
        registerLiveDataFromTemplate(LiveDataRequest.AirIntakeTemperature,
                analog(0x00ad, NumberType.UINT_16, 0.016787, -50.138440));
        registerLiveDataFromTemplate(LiveDataRequest.AirChargedTemperature,
                analog(0x00ae, NumberType.UINT_16, 0.016787, -50.138440));

        registerLiveDataFromTemplate(LiveDataRequest.VehicleSpeed,
                analog(0x00e5, NumberType.UINT_16, 0.003815, 0));

        registerLiveDataFromTemplate(LiveDataRequest.TurbochargerActuator,
                analog(0x008f, NumberType.UINT_16, 0.01, 0));

        registerLiveDataFromTemplate(LiveDataRequest.EgrActuator,
                analog(0x0099, NumberType.UINT_16, 0.01, 0));

        registerLiveDataFromTemplate(LiveDataRequest.SwirlFlapsActuator,
                analog(0x00e4, NumberType.UINT_16, 0.01, 0));

        registerLiveDataFromTemplate(LiveDataRequest.InjectionQuantity,
                analog(0x00b5, NumberType.UINT_16, 0.003052, -100));

        registerLiveDataFromTemplate(LiveDataRequest.InjectionQuantityExpected,
                analog(0x170d, NumberType.UINT_16, 0.003052, -100));

        registerLiveDataFromTemplate(LiveDataRequest.FuelTemperature,
                analog(0x00a0, NumberType.UINT_16, 0.016787, -50.138440));

        registerLiveDataFromTemplate(LiveDataRequest.GlowPlugRelayActivationStatus,
                analog(0x00A6, NumberType.UINT_16, 1, 0));

        registerLiveDataFromTemplate(LiveDataRequest.BatteryStateOfCharge,
                analog(0x00f1, NumberType.UINT_16, 0.003984, -100));

        registerLiveDataFromTemplate(LiveDataRequest.AccelerationPedalPos,
                analog(0x0086, NumberType.UINT_16, 0.003052, 0));

        registerLiveDataFromTemplate(LiveDataRequest.InjectionMainDuration,
                analog(0x1720, NumberType.UINT_16, 0.152594, -5000));

        registerLiveDataFromTemplate(LiveDataRequest.InjectionPreDuration,
                analog(0x1721, NumberType.UINT_16, 0.152594, -5000));

        registerLiveDataFromTemplate(LiveDataRequest.InjectionMainStartAngle,
                analog(0x16bc, NumberType.UINT_16, 0.002930, -90.35));

        registerLiveDataFromTemplate(LiveDataRequest.LambdaVoltage1,
                analog(0x00bb, NumberType.UINT_16, 0.000610958, 0));

        registerLiveDataFromTemplate(LiveDataRequest.AtmosphericPressure,
                analog(0x008b, NumberType.UINT_16, 0.125002, 0));

        registerLiveDataFromTemplate(LiveDataRequest.TorqueActual,
                analog(0x0097, NumberType.UINT_16, 0.114443, -2500));
        registerLiveDataFromTemplate(LiveDataRequest.TorqueInternalActual,
                analog(0x009f, NumberType.UINT_16, 0.114443, -2500));
        registerLiveDataFromTemplate(LiveDataRequest.TorqueInternalExpected,
                analog(0x1452, NumberType.UINT_16, 0.114443, -2500));
        registerLiveDataFromTemplate(LiveDataRequest.OperatingHoursCounter,
                analog(0x00e6, NumberType.UINT_16, 0.0277506652777777777, 0));

        registerLiveDataFromTemplate(LiveDataRequest.ThrottleBodyPosition,
                analog(0x00e2, NumberType.UINT_16, 0.01, 0));

        registerLiveDataFromTemplate(LiveDataRequest.TransmissionActualGear,
                analog(0x148c, NumberType.UINT_16, 1, 0));

        registerLiveDataFromTemplate(LiveDataRequest.ElectricFanPwm,
                analog(0x00a2, NumberType.UINT_16, 0.01, 0));

        registerLiveDataFromTemplate(LiveDataRequest.Cylinder1AdjAmtMgStk,
                analog(0x177a, NumberType.UINT_16, 0.003052, -100));
        registerLiveDataFromTemplate(LiveDataRequest.Cylinder2AdjAmtMgStk,
                analog(0x177b, NumberType.UINT_16, 0.003052, -100));
        registerLiveDataFromTemplate(LiveDataRequest.Cylinder3AdjAmtMgStk,
                analog(0x177c, NumberType.UINT_16, 0.003052, -100));
        registerLiveDataFromTemplate(LiveDataRequest.Cylinder4AdjAmtMgStk,
                analog(0x177d, NumberType.UINT_16, 0.003052, -100));
        registerLiveDataFromTemplate(LiveDataRequest.Cylinder5AdjAmtMgStk,
                analog(0x177e, NumberType.UINT_16, 0.003052, -100));
        registerLiveDataFromTemplate(LiveDataRequest.Cylinder6AdjAmtMgStk,
                analog(0x177f, NumberType.UINT_16, 0.003052, -100));
    }

    /**
     * Forwards its four arguments unchanged to AnalogValueSpec, shortening the static-block
     * entries.
     */
    private static AnalogValueSpec analog(int addr,
                                          NumberType type,
                                          double multiplier,
                                          double offset) {
        return new AnalogValueSpec(addr, type, multiplier, offset);
    }

    /**
     * Returns the shared static map itself, not a copy. Every instance sees one table, and any
     * change made through the returned map affects all instances.
     */
    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return CD_CMDS;
    }

    @Override
    public JobResult dpfStatus() throws IOException, EcuException {
        byte[] request = HexString.toBytes("83 12 F1 30 50 01 07");
        byte[] respRaw = adapter.sendReceive(request, 7);
        return new JobResult(JobStatus.OK,
                ResponseStatus.RESPONSE_OK,
                "Not implemented",
                request,
                respRaw);
    }

    /**
     * Reports JobStatus.OK whenever sendReceive returns. The response bytes are stored in the
     * result but not inspected, so failures reach the caller only as the declared exceptions.
     */
    @Override
    public JobResult dpfRegenRequest() throws IOException, EcuException {
        byte[] request = HexString.toBytes("84 12 F1 31 24 4E 20");
        byte[] respRaw = adapter.sendReceive(request, 4);
        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK,
                request, respRaw);
    }

    /**
     * Sends the same bytes as the tenth command of SF_DPF_ADAPTATIONS_RESET and builds its result
     * the same way as dpfRegenRequest.
     */
    @Override
    public JobResult dpfRegenCancelRequest() throws IOException, EcuException {
        byte[] request = HexString.toBytes("84 12 F1 31 24 00 00");
        byte[] respRaw = adapter.sendReceive(request, 5);
        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK,
                request, respRaw);
    }

    /**
     * Hook for the inherited adaptation code, which gets ADAPT_READ_TMPL here.
     */
    @Override
    protected CommandTemplate getAdaptationReadTemplate() {
        return ADAPT_READ_TMPL;
    }
}
