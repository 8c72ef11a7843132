/*
 * Defines the live-data table and service functions for one diesel engine controller by building
 * on D70BX7A0. A static block copies the parent's live-data table into this class's own static
 * CD_CMDS map, then overwrites, removes and adds entries; all instances share that one map and
 * hand it out through getEcuLiveDataCommands. The constructor lets the parent register its service
 * functions first and then swaps several of them for the job requests declared here. execute adds
 * a fallback for battery registration and forwards the generic turbocharger job to one of four
 * per-actuator jobs, and cleanUpJob ends all four of them. dpfRegenRequest reads a data block,
 * patches it and writes it back.
 */
package pl.pw.edek.ecu.dde.diesel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.NopChecksumCalc;
import pl.pw.edek.StringConstants;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.adapter.exceptoins.MalformedDataException;
import pl.pw.edek.adapter.protocol.parser.ObdDCanMessageParser;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.cbs.GSeriesCbs6Handler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.ChoiceDataFormatter;
import pl.pw.edek.interf.livedata.ChoiceValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class D83BX7C0 extends D70BX7A0 implements GSeriesCbs6Handler {
    /** Data offset in ECU's + service response */
    private static final int DATA_OFFSET = 6;
    /**
     * Hides the parent's map of the same name. It is filled only by the static block below, and
     * the later put and remove calls change this copy, not the parent's.
     */
    protected static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();
    private static final CommandTemplate ADAPT_PROG_TMPL = new CommandTemplate("85 12 F1 2E {A1} {A0} {B1} {B0}");
    /**
     * The EGR rate job below uses this template with 24147 as its fixed argument. The {A1} {A0}
     * {B1} {B0} placeholders are filled by that job request.
     */
    private static final CommandTemplate ADAPT_SET_TMPL = new CommandTemplate("85 12 F1 2E {A1} {A0} {B1} {B0}");
    /** Turbocharger High-Pressure ECU Control */
    private static final LiveDataSpecification TRB_VNT_HP_CTRL_SPEC = new AnalogValueSpec(
            24589, NumberType.SINT_16, DATA_OFFSET, 0.01220703125, 0.0);
    /**
     * The factor 0.01220703125 is 100/8192, so with a linear factor a signed raw word of 4096
     * reads as 50.0 and one of 8192 reads as 100.0. The other three turbo actuator parameters use
     * the same factor and the same three limits.
     */
    private static final JobParameter TRB_VNT_HP_CTRL_PARAM = new JobParameter(
            Ecu.AdaptationRequest.TurbochargerActuatorVntHighPressure, TRB_VNT_HP_CTRL_SPEC,
            5.0, 95.0, 5.0);
    /** Turbocharger Low-Pressure ECU Control */
    private static final LiveDataSpecification TRB_VNT_LP_CTRL_SPEC = new AnalogValueSpec(
            24759, NumberType.SINT_16, DATA_OFFSET, 0.01220703125, 0.0);
    private static final JobParameter TRB_VNT_LP_CTRL_PARAM = new JobParameter(
            Ecu.AdaptationRequest.TurbochargerActuatorVntLowPressure, TRB_VNT_LP_CTRL_SPEC,
            5.0, 95.0, 5.0);
    /** Turbocharger Compressor Bypass High-Pressure ECU Control */
    private static final LiveDataSpecification TRB_BYP_HP_CTRL_SPEC = new AnalogValueSpec(
            24796, NumberType.SINT_16, DATA_OFFSET, 0.01220703125, 0.0);
    private static final JobParameter TRB_BYP_HP_CTRL_PARAM = new JobParameter(
            Ecu.AdaptationRequest.TurbochargerActuatorCompressorBypassHighPressureRequested, TRB_BYP_HP_CTRL_SPEC,
            5.0, 95.0, 5.0);
    /** Turbocharger Compressor Bypass Low-Pressure ECU Control */
    private static final LiveDataSpecification TRB_BYP_LP_CTRL_SPEC = new AnalogValueSpec(
            24588, NumberType.SINT_16, DATA_OFFSET, 0.01220703125, 0.0);
    private static final JobParameter TRB_BYP_LP_CTRL_PARAM = new JobParameter(
            Ecu.AdaptationRequest.TurbochargerActuatorCompressorBypassLowPressureRequested, TRB_BYP_LP_CTRL_SPEC,
            5.0, 95.0, 5.0);
    /** High-Pressure Turbocharger VNT ECU control */
    static final JobRequest _SF_TRB_VNT_HP_CTRL = componentControlFunction(
            Ecu.JobRequestType.SF_COMP0NENT_CTRL, TRB_VNT_HP_CTRL_PARAM);
    /** Low-Pressure Turbocharger VNT ECU control */
    static final JobRequest _SF_TRB_VNT_LP_CTRL = componentControlFunction(
            Ecu.JobRequestType.SF_COMP0NENT_CTRL, TRB_VNT_LP_CTRL_PARAM);
    /** High-Pressure Turbocharger compressor bypass ECU control */
    static final JobRequest _SF_TRB_BYP_HP_CTRL = componentControlFunction(
            Ecu.JobRequestType.SF_COMP0NENT_CTRL, TRB_BYP_HP_CTRL_PARAM);
    /** Low-Pressure Turbocharger compressor bypass ECU control */
    static final JobRequest _SF_TRB_BYP_LP_CTRL = componentControlFunction(
            Ecu.JobRequestType.SF_COMP0NENT_CTRL, TRB_BYP_LP_CTRL_PARAM);
    /**
     * This spec has address 0 and factor 1 and only describes the value parameter of the generic
     * turbo job. execute in this class passes that value on to one of the per-actuator jobs
     * instead.
     */
    private static final LiveDataSpecification TRB_CTRL_VAL_SPEC = new AnalogValueSpec(
            0, NumberType.SINT_16, DATA_OFFSET, 1.0, 0.0);
    private static final JobParameter TRB_CTRL_VAL_PARAM = new JobParameter(
            Ecu.AdaptationRequest.ControlValueRequestedPct, TRB_CTRL_VAL_SPEC,
            5.0, 95.0, 5.0);
    /**
     * The keys 1 to 4 are the actuator ids and match the choice values of TRB_CTRL_COMP. execute
     * looks jobs up here by the first parameter, and cleanUpJob walks all of the values.
     */
    private static final Map<Integer, JobRequest> TRB_ACT_JOBS = new HashMap<>();
    static {
        TRB_ACT_JOBS.put(1, _SF_TRB_VNT_HP_CTRL);
        TRB_ACT_JOBS.put(2, _SF_TRB_VNT_LP_CTRL);
        TRB_ACT_JOBS.put(3, _SF_TRB_BYP_HP_CTRL);
        TRB_ACT_JOBS.put(4, _SF_TRB_BYP_LP_CTRL);
    }

    /**
     * With factor 0.01, a raw value of 5000 reads as 50.0.
     */
    private static final LiveDataSpecification PRE_SUPPLY_FUEL_PUMP_REQ_SPEC = new AnalogValueSpec(24831, NumberType.SINT_16,
            DATA_OFFSET, 0.01, 0.0);
    /** Throttle body control parameter */
    private static final LiveDataSpecification THROTTLE_BODY_CONTROL_SPEC = new AnalogValueSpec(
            24618, NumberType.SINT_16, DATA_OFFSET, 0.0122, 0.0);
    /**
     * The factor 1/(1024*8) is 1/8192, so a raw 8192 reads as 1.0 and a raw -8192 reads as -1.0.
     */
    private static final LiveDataSpecification ADAPTATION_EGR_RATE_SPEC = new AnalogValueSpec(
            24506, NumberType.SINT_16, DATA_OFFSET, 1./(1024*8), 0.0);

    static {
        // This must run before the entries below, so the overrides replace the inherited mappings
        // rather than being replaced by them.
        CD_CMDS.putAll(D70BX7A0.CD_CMDS);
        // override of basic D70 live data commands
        registerLiveData(MotorEcu.LiveDataRequest.CoolantTemperature,    analog(17947, NumberType.UINT_16, 0.01, -100));
        registerLiveData(MotorEcu.LiveDataRequest.OilTemperature,        analog(17038, NumberType.UINT_16, 0.005417, -100));
        registerLiveData(MotorEcu.LiveDataRequest.EgrActuator,           analog(19856, NumberType.UINT_16, 0.01, -327.67));
        // With factor 0.01220703 and offset -400, a raw 32768 reads as about 0.0, so the unsigned
        // word is centred at its midpoint.
        registerLiveData(MotorEcu.LiveDataRequest.EgrActuatorPosition,   analog(19858, NumberType.UINT_16, 0.01220703, -400.0));
        registerLiveData(MotorEcu.LiveDataRequest.SwirlFlapsActuator,    analog(19877, NumberType.UINT_16, 0.01, -327.67));
        registerLiveData(MotorEcu.LiveDataRequest.InjectionQuantity,     analog(17876, NumberType.UINT_16, 0.01, -327.67));
        registerLiveData(MotorEcu.LiveDataRequest.InjectionQuantityExpected,analog(17878, NumberType.UINT_16, 0.01, -327.67));
        registerLiveData(MotorEcu.LiveDataRequest.InjectionMainStartAngle,analog(17826, NumberType.UINT_16, 0.02197266, -719.97802734));
        registerLiveData(MotorEcu.LiveDataRequest.ThrottleBodyPosition,  analog(19448, NumberType.UINT_16, 0.00457771, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.ThrottleBodyPositionExpected, analog(19449, NumberType.UINT_16, 0.00457771, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.CoolantTempBeforeEgrCooler,            analog(17953, NumberType.UINT_16, 0.1, -3549.0));
        // removed
        CD_CMDS.remove(MotorEcu.LiveDataRequest.BatteryStateOfCharge);
        // The negative factor inverts the byte: a raw 228 reads as 0 and a raw 128 reads as 100.
        registerLiveData(MotorEcu.LiveDataRequest.BatteryStateOfHealth, analog(22682, NumberType.UINT_8, -1, 228));
        // After this removal, the entry is added again further down with a different address.
        CD_CMDS.remove(MotorEcu.LiveDataRequest.BatteryCurrent);
        CD_CMDS.remove(MotorEcu.LiveDataRequest.GeneratorCurrent);
        CD_CMDS.remove(MotorEcu.LiveDataRequest.OilLevelShortTerm);
        CD_CMDS.remove(MotorEcu.LiveDataRequest.OilLevelLongTerm);
        // new or changed data
        addLiveDataCommand(MotorEcu.LiveDataRequest.BatteryCapacity,                 "83 12 F1 22 40 A9", new AnalogValueSpec(NumberType.UINT_8, DATA_OFFSET, 1, 0));
        // This sends the same request bytes as BatteryCapacity, but reads a byte four positions
        // further into the response. Both values therefore come from one reply.
        addLiveDataCommand(MotorEcu.LiveDataRequest.BatteryCapacityRemaining,        "83 12 F1 22 40 A9", new AnalogValueSpec(NumberType.UINT_8, DATA_OFFSET+4, 1, 0));
        // Battery state of charge, removed from the copied table above, comes back here as a
        // direct read of a signed byte.
        addLiveDataCommand(MotorEcu.LiveDataRequest.BatteryStateOfCharge,            "83 12 F1 22 40 AD", new AnalogValueSpec(NumberType.SINT_8, DATA_OFFSET, 1, 0));
        // The unsigned word starts one byte after the data offset and is multiplied by 10, so a
        // raw 1234 reads as 12340.
        addLiveDataCommand(MotorEcu.LiveDataRequest.BatteryMileageOnLastReplacement, "83 12 F1 22 40 AA", new AnalogValueSpec(NumberType.UINT_16, DATA_OFFSET+1, 10, 0));

        // The entries removed above are registered again here, so these addresses replace the
        // inherited ones.
        registerLiveData(MotorEcu.LiveDataRequest.GeneratorCurrent,  analog(18831, NumberType.UINT_8, 1.0, 0.0));
        // With factor -0.05 and offset 1638.35, a raw 0 reads as 1638.35 and a raw 32767 reads as
        // 0.0.
        registerLiveData(MotorEcu.LiveDataRequest.BatteryCurrent,    analog(17344, NumberType.UINT_16, -0.05, 1638.35));

        // Both throttle body entries were already registered above. HashMap.put keeps the last
        // mapping, so these two lines decide what is read.
        registerLiveData(MotorEcu.LiveDataRequest.ThrottleBodyPosition,  analog(19898, NumberType.UINT_16, 0.01, -327.67));
        registerLiveData(MotorEcu.LiveDataRequest.ThrottleBodyPositionExpected, analog(19892, NumberType.UINT_16, 0.01220703, -400.0));
        registerLiveData(MotorEcu.LiveDataRequest.TurbochargerActuatorPosition, analog(19753, NumberType.UINT_16, 0.01220703, -399.98779297));
        registerLiveData(MotorEcu.LiveDataRequest.FuelPumpPwm, analog(17382, NumberType.UINT_8, 1.0, 0.0));
        // The glow plug power entry leaves the table here, even though the inherited table had it.
        CD_CMDS.remove(MotorEcu.LiveDataRequest.GlowPlugsPowerConsumption);

        registerLiveData(MotorEcu.LiveDataRequest.ExhaustPressureBeforeDpf,      analog(17668, NumberType.UINT_16, 0.1, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.ExhaustPressureBeforeTurbine,  analog(17684, NumberType.UINT_16, 1.0, 0.0));

        // The six cylinder entries use consecutive addresses, 21872 to 21877, all with the same
        // scaling.
        registerLiveData(MotorEcu.LiveDataRequest.Cylinder1AdjAmtMgStk, analog(21872, NumberType.UINT_16, 0.01, -327.67));
        registerLiveData(MotorEcu.LiveDataRequest.Cylinder2AdjAmtMgStk, analog(21873, NumberType.UINT_16, 0.01, -327.67));
        registerLiveData(MotorEcu.LiveDataRequest.Cylinder3AdjAmtMgStk, analog(21874, NumberType.UINT_16, 0.01, -327.67));
        registerLiveData(MotorEcu.LiveDataRequest.Cylinder4AdjAmtMgStk, analog(21875, NumberType.UINT_16, 0.01, -327.67));
        registerLiveData(MotorEcu.LiveDataRequest.Cylinder5AdjAmtMgStk, analog(21876, NumberType.UINT_16, 0.01, -327.67));
        registerLiveData(MotorEcu.LiveDataRequest.Cylinder6AdjAmtMgStk, analog(21877, NumberType.UINT_16, 0.01, -327.67));
    }

    /**
     * The constructor registers this instance field as the battery registration function.
     */
    private final JobRequest SF_BATTERY_REGISTRATION = new JobRequest(Ecu.JobRequestType.SF_BATTERY_REGISTRATION, 4,
            HexString.toBytes("85 12 F1 31 01 F3 00 A5"));
    /**
     * execute sends this command only when the primary battery registration throws. It is never
     * registered on its own.
     */
    private final JobRequest SF_ALT_BATTERY_REGISTRATION = new JobRequest(Ecu.JobRequestType.SF_BATTERY_REGISTRATION, 4,
            HexString.toBytes("87 12 F1 31 01 F0 30 00 10 00"));
    /**
     * The job drives the component at address 24799 with a parameter from 0 to 1. Its cleanup
     * command ends that control after 15 000 ms.
     */
    final JobRequest SF_GLOW_PLUG_RELAY_CTRL = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_GLOW_PLUG_RELAY_CTRL,
            COMP_CTRL_TMPL, 24799
    ).addParam(new JobParameter(Ecu.AdaptationRequest.GlowPlugRelayActivation, COMP_CTRL_STATUS_SPEC, 0, 1, 0))
    .addRelatedDataRequests(MotorEcu.LiveDataRequest.GlowPlugsPowerConsumption)
    .cleanUpCmd(COMP_CTRL_END_TMPL.format(24799))
    .setCleanUpAfterMs(15_000)
    .build();

    /**
     * One fixed write command, sent as a single frame, replaces the parent's DPF adaptation reset.
     * It takes no parameters.
     */
    final JobRequest SF_DPF_ADAPTATIONS_RESET = new JobRequest.Builder(Ecu.JobRequestType.SF_DPF_ADAPTATIONS_RESET)
            .addCmd(HexString.toBytes("80 12 F1 64 31 01 F5 71 03 00 00 00 00 00 00 00 00 00 00 00 00 00 00 " +
                    "00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 " +
                    "00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 " +
                    "00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00"))
                    .build();

    /**
     * This maps the first parameter of the generic turbo job (1 to 4) to display labels, using the
     * same ids as TRB_ACT_JOBS.
     */
    private final LiveDataSpecification TRB_CTRL_COMP = new ChoiceValueSpec(NumberType.UINT_8, 0, 1.0, 0.0, new ChoiceDataFormatter.Builder()
            .add(1, StringConstants.TURBO_CONTROL_VNT_HP.getName())
            .add(2, StringConstants.TURBO_CONTROL_VNT_LP.getName())
            .add(3, StringConstants.TURBO_CONTROL_COMPRESSOR_BYPASS_HP.getName())
            .add(4, StringConstants.TURBO_CONTROL_COMPRESSOR_BYPASS_LP.getName())
            .build());

    /**
     * The job has no cleanup command of its own. cleanUpJob in this class handles this type by
     * ending every per-actuator job. The four actuator requests listed as related data are
     * registered as adaptation requests in the constructor.
     */
    final JobRequest SF_TURBO_GENERIC_CTRL = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_TURBOCHARGER_ACTUATOR_CTRL,
            COMP_CTRL_TMPL, 0
    ).addParam(new JobParameter(Ecu.AdaptationRequest.ControlComponent, TRB_CTRL_COMP, 1.0, 4.0, 1.0))
    .addParam(            TRB_CTRL_VAL_PARAM)
    .addRelatedDataRequests(Ecu.AdaptationRequest.TurbochargerActuatorVntHighPressure)
    .addRelatedDataRequests(Ecu.AdaptationRequest.TurbochargerActuatorVntLowPressure)
    .addRelatedDataRequests(Ecu.AdaptationRequest.TurbochargerActuatorCompressorBypassHighPressureRequested)
    .addRelatedDataRequests(Ecu.AdaptationRequest.TurbochargerActuatorCompressorBypassLowPressureRequested)
    .setCleanUpAfterMs(20_000)
    .build();

    /**
     * The template and the cleanup both use the spec's address, 24831. Control is ended after 60
     * 000 ms.
     */
    final JobRequest SF_PRE_SUPPLY_PUMP_CTRL = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL,
            COMP_CTRL_TMPL, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr()
    ).addParam(new JobParameter(Ecu.AdaptationRequest.PreSupplyFuelPumpRateRequested, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC, 10.0, 90.0, 80.0))
    .addRelatedDataRequests(MotorEcu.LiveDataRequest.PreSupplyFuelPumpRateActual)
    .cleanUpCmd(COMP_CTRL_END_TMPL.format(PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr()))
    .setCleanUpAfterMs(60000)
    .build();

    /**
     * The throttle body job targets the address of THROTTLE_BODY_CONTROL_SPEC. It is ended after
     * 20 000 ms using the same address.
     */
    final JobRequest SF_THROTTLE_BODY_CTRL = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_THROTTLE_BODY_CONTROL,
            COMP_CTRL_TMPL, THROTTLE_BODY_CONTROL_SPEC.getAddr()
    ).addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, THROTTLE_BODY_CONTROL_SPEC, 5.0, 95.0, 10))
    .cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CONTROL_SPEC.getAddr()))
    .addRelatedDataRequests(MotorEcu.LiveDataRequest.ThrottleBodyPosition)
    .setCleanUpAfterMs(20000)
    .cleanOmissionAllowed(true)
    .build();

    /**
     * The job uses two templates. The first takes 24147 as its argument, and the second always
     * writes to the fixed bytes 5F BA. A reply shorter than 6 bytes is not accepted as the minimum
     * response.
     */
    final JobRequest SF_EGR_RATE_ADAPTATIONS_SET = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_EGR_RATE_ADAPTATIONS_SET, ADAPT_SET_TMPL, 24147
    ).addTemplate(new CommandTemplate("85 12 F1 2E 5F BA {B1} {B0}"))
   .addRelatedDataRequests(Ecu.AdaptationRequest.EgrRateAdaptation)
   .addRelatedDataRequests(MotorEcu.LiveDataRequest.AirMassActual)
   .addRelatedDataRequests(MotorEcu.LiveDataRequest.EgrActuator)
   .addParam(new JobParameter(Ecu.AdaptationRequest.EgrRateAdaptation, ADAPTATION_EGR_RATE_SPEC, -1, 1.5, 0))
   .minResponseLength(6)
   .build();

    /**
     * The parent constructor registers its service functions first. Each later unregister then
     * removes the inherited job of that type before the replacement from this class is registered.
     */
    public D83BX7C0(CarAdapter adapter) {
        super(adapter);
        registerServiceFunction(SF_BATTERY_REGISTRATION);
        unregisterServiceFunction(Ecu.JobRequestType.SF_MAF_ADAPTATIONS_RESET);
        unregisterServiceFunction(Ecu.JobRequestType.SF_DPF_ADAPTATIONS_RESET);
        registerServiceFunction(SF_DPF_ADAPTATIONS_RESET);
        unregisterServiceFunction(Ecu.JobRequestType.SF_EGR_ADAPTATIONS_SET);
        registerServiceFunction(SF_EGR_RATE_ADAPTATIONS_SET);
        unregisterServiceFunction(Ecu.JobRequestType.SF_GLOW_PLUG_RELAY_CTRL);
        registerServiceFunction(SF_GLOW_PLUG_RELAY_CTRL);
        // New GSeries functions
        unregisterServiceFunction(Ecu.JobRequestType.SF_TURBOCHARGER_ACTUATOR_CTRL);
        // Registering these four specs lets the generic turbo job read them back as its related
        // data requests.
        registerAdaptationRequest(TRB_VNT_HP_CTRL_PARAM.getType(),  TRB_VNT_HP_CTRL_PARAM.getSpecification());
        registerAdaptationRequest(TRB_VNT_LP_CTRL_PARAM.getType(),  TRB_VNT_LP_CTRL_PARAM.getSpecification());
        registerAdaptationRequest(TRB_BYP_HP_CTRL_PARAM.getType(), TRB_BYP_HP_CTRL_PARAM.getSpecification());
        registerAdaptationRequest(TRB_BYP_LP_CTRL_PARAM.getType(), TRB_BYP_LP_CTRL_PARAM.getSpecification());
        registerServiceFunction(SF_TURBO_GENERIC_CTRL);
        unregisterServiceFunction(Ecu.JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL);
        unregisterServiceFunction(Ecu.JobRequestType.SF_PRE_SUPPLY_PUMP_FPC_CTRL);
        registerServiceFunction(SF_PRE_SUPPLY_PUMP_CTRL);
        unregisterServiceFunction(Ecu.JobRequestType.SF_AIR_INLET_FLAP_ANALOG_CTRL);
        unregisterServiceFunction(Ecu.JobRequestType.SF_THROTTLE_BODY_CONTROL);
        registerServiceFunction(SF_THROTTLE_BODY_CTRL);

    }

    /**
     * The read command is built from the spec's address and its raw type's byte count, so a
     * UINT_16 spec reads 2 bytes. Any existing entry for the request is replaced.
     */
    private static void registerLiveData(MotorEcu.LiveDataRequest request, LiveDataSpecification spec) {
        CD_CMDS.put(request, new LiveDataCommand(request, LIVE_READ_TMPL.format(spec.getAddr(),
                spec.getRawDataType().getNoOfBytes()), spec));
    }

    /**
     * This is for reads whose command bytes are written out by hand and not produced by
     * LIVE_READ_TMPL. The spec here carries only the offset and the scaling.
     */
    private static void addLiveDataCommand(MotorEcu.LiveDataRequest request, String cmd, LiveDataSpecification spec) {
        CD_CMDS.put(request, new LiveDataCommand(request, cmd, spec));
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return CD_CMDS;
    }

    @Override
    public JobResult dpfRegenRequest() throws IOException, EcuException {
        final byte[] cmd = HexString.toBytes("83 12 F1 22 5F B4");
        // The block is requested with a response length of 72.
        final byte[] sRsp = adapter.sendReceive(cmd, 72);
        final ObdDCanMessageParser parser = new ObdDCanMessageParser(new NopChecksumCalc());
        parser.addBytes(sRsp);
        // A reply that does not parse into a whole message stops the job before anything is
        // written back.
        if (!parser.isMessageComplete())
            throw new EcuException("Incomplete ECU response");
        final byte[] fullPkt;
        try {
            fullPkt = parser.getMessage().getData();
        }
        catch (MalformedDataException e) {
            throw new EcuException(e.getMessage());
        }
        // Index 0 holds the response service byte, and indexes 1 and 2 hold the data identifier,
        // which must echo the 5F B4 that was read.
        if (fullPkt[1] != (byte) 0x5F || fullPkt[2] != (byte) 0xB4)
            throw new EcuException("Incorrect ECU response");
        // Replacing the response service byte with 0x2E turns the read data into a
        // write-by-identifier request for the same identifier. The packet must have at least 70
        // bytes, or the index writes below throw ArrayIndexOutOfBoundsException.
        fullPkt[0] = (byte) 0x2E; // service id
        fullPkt[46] = 'N';
        fullPkt[47] = ' ';
        fullPkt[66] = 0x00;
        fullPkt[67] = 0x00;
        fullPkt[68] = 0x00;
        fullPkt[69] = 0x00;
        final ByteArrayOutputStream bos = new ByteArrayOutputStream(fullPkt.length+4);
        // The frame is built as 80 12 F1, then a separate length byte, then the patched payload.
        bos.write(0x80);
        bos.write(0x12);
        bos.write(0xF1);
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so this length byte is
        // correct only for payloads of up to 255 bytes.
        bos.write(fullPkt.length);
        bos.write(fullPkt);
        byte[] ACK = adapter.sendReceive(bos.toByteArray(), 4);
        // sendReceive refuses any answer but the positive one, so a write that returns here is OK.
        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, fullPkt, ACK);
    }

    @Override
    public JobResult execute(Ecu.JobRequestType type, double... parameters) throws IOException, EcuException {
        if (Ecu.JobRequestType.SF_BATTERY_REGISTRATION == type) {
            // Any exception from the primary registration command leads to the alternative
            // command. If that one fails as well, its exception propagates.
            try {
                return super.execute(type, parameters);
            }
            catch (Exception e) {
                return super.execute(SF_ALT_BATTERY_REGISTRATION);
            }
        }

        if (Ecu.JobRequestType.SF_TURBOCHARGER_ACTUATOR_CTRL == type) {
            // The cast truncates, so 2.9 selects id 2. The parameters must hold at least two
            // values.
            int actuator = (int) parameters[0];
            if (!TRB_ACT_JOBS.containsKey(actuator)) { // actuator id not found
                // An unknown id returns an error and sends nothing.
                return new JobResult(JobStatus.ERROR, ResponseStatus.ERROR_GENERAL);
            }
            double val = parameters[1];
            // Only the value is passed on. The chosen job has a single parameter.
            return super.execute(TRB_ACT_JOBS.get(actuator), val);
        }

        return super.execute(type, parameters);
    }

    @Override
    public JobResult cleanUpJob(Ecu.JobRequestType type) throws IOException, EcuException {
        // All four actuator jobs are ended, not only the one last used, because the generic type
        // does not record which actuator ran.
        if (Ecu.JobRequestType.SF_TURBOCHARGER_ACTUATOR_CTRL == type) {
            JobResult finalResult = new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK);
            for (JobRequest jr: TRB_ACT_JOBS.values()) {
                JobResult cleanUpResult = cleanUpJobSilently(jr);
                if (!cleanUpResult.isSuccess()) {
                    // Failures do not stop the loop. The result kept is the last failed one in the
                    // HashMap's iteration order, or OK if all cleanups succeed.
                    finalResult = cleanUpResult;
                }
            }
            return finalResult;
        }
        return super.cleanUpJob(type);
    }

    /**
     * Cleans up the given job request, turning an IOException or EcuException into an error JobResult.
     */
    public JobResult cleanUpJobSilently(JobRequest jobRequest) throws IOException, EcuException {
        try {
            return super.cleanUpJob(jobRequest);
        }
        catch (IOException | EcuException e) {
            // The exception detail is dropped, so cleanUpJob sees only a generic error and still
            // goes on to the remaining actuators.
            return new JobResult(JobStatus.ERROR, ResponseStatus.ERROR_GENERAL);
        }
    }

    /**
     * This builds a single-parameter job that uses COMP_CTRL_TMPL at the spec's address. Its
     * cleanup command targets the same address after 20 000 ms. It is static because the static
     * turbo job fields call it during class initialisation.
     */
    private static JobRequest componentControlFunction(Ecu.JobRequestType type, JobParameter parameter) {
        return new ParametrizedJobRequest.Builder(
                type, COMP_CTRL_TMPL, parameter.getSpecification().getAddr()
        ).addParam(parameter)
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(parameter.getSpecification().getAddr()))
                .setCleanUpAfterMs(20_000)
                .build();
    }

}
