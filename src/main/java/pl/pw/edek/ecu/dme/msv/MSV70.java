/*
 * Describes one engine ECU as a static live-data table plus a set of service jobs. Most live
 * values are read by inserting a memory address and the byte count of its value type into one
 * request template. The cylinder adjustments instead share one fixed request and differ only in
 * response offset. The jobs cover battery registration, adaptation reset and four actuator
 * controls, each control paired with an end command for the same address. They are built as
 * instance fields and registered in the constructor. Static state, the command map and the
 * adaptation table, is complete at class initialisation, before any instance field that reads it.
 */
package pl.pw.edek.ecu.dme.msv;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.common.ComponentActivationEnum;
import pl.pw.edek.ecu.dme.MSLiveDataBlockAdapter;
import pl.pw.edek.ecu.engine.petrol.N52PetrolEngine;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.cbs.ESeriesCbsHandler;
import pl.pw.edek.interf.ecu.pm.ESeriesPmHandler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.ChoiceDataFormatter;
import pl.pw.edek.interf.livedata.ChoiceValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class MSV70 extends MotorEcu implements N52PetrolEngine, ESeriesCbsHandler, ESeriesPmHandler, MSLiveDataBlockAdapter {

    /**
     * Filled by the two-argument addLiveDataCommand with a spec's address and its raw type's byte
     * count, so every address-based reading shares one request layout.
     */
    private static final CommandTemplate LD_REQ_TMPL = new CommandTemplate("88 12 F1 2C F0 02 01 {B0} {A1} {A0} 01");
    /**
     * The three byte placeholders are filled from the EngineAdaptation parameter of
     * SF_ENGINE_ADAPT_RESET_1.
     */
    private static final CommandTemplate ADAPT_RESET_TMPL = new CommandTemplate("85 12 F1 31 30 {B2} {B1} {B0}");
    /**
     * Shared by all four actuator jobs; only the address handed to the builder and the parameter
     * change between them.
     */
    private static final CommandTemplate COMP_CTRL_1_TMPL = new CommandTemplate("86 12 F1 30 {A0} 07 FF {B0} 0A");
    private static final CommandTemplate COMP_CTRL_2_TMPL = new CommandTemplate("87 12 F1 30 {A0} 07 FF {B0} 00 0A");
    /**
     * Formatted with the same address as the start command, so a job's cleanup ends control of the
     * component it started.
     */
    private static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("83 12 F1 30 {A0} 00");

    /**
     * Static and shared by every MSV70 instance. It is declared above the first static block
     * because static initialisers run in textual order, and the block's puts would otherwise hit a
     * null map.
     */
    private static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

    /**
     * These four specs give the control jobs their component addresses. The fan and throttle specs
     * also act as the jobs' parameter spec, while the DISA jobs take only the address.
     */
    private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC = new AnalogValueSpec(0xDA, NumberType.UINT_8, 6, 100d / 255, 0);
    private static final LiveDataSpecification THROTTLE_BODY_CTRL_SPEC = new AnalogValueSpec(0x2A, NumberType.UINT_8, 6, 100d / 255, 0);
    private static final LiveDataSpecification DISA1_CTRL_SPEC = new AnalogValueSpec(0xC6, NumberType.UINT_8, 6, 1, 0);
    private static final LiveDataSpecification DISA2_CTRL_SPEC = new AnalogValueSpec(0xAE, NumberType.UINT_8, 6, 1, 0);

    /**
     * Filled by the second static block and read by ENGINE_ADAPT_SPEC when an instance is built,
     * which always happens after class initialisation has finished.
     */
    public static Map<EngineAdaptation, Integer> ADAPTATION_PARAMS;

    /**
     * The request bytes come from the spec itself, so changing an entry's NumberType also changes
     * the length it asks the ECU for.
     */
    private static final void addLiveDataCommand(LiveDataRequest req, LiveDataSpecification spec) {
        CD_CMDS.put(req, new LiveDataCommand(req, LD_REQ_TMPL.format(spec.getAddr(), spec.getRawDataType().getNoOfBytes()), spec));
    }

    /**
     * For values that cannot be fetched by a single address; the caller supplies the whole request
     * and the spec locates the value inside the reply.
     */
    private static final void addLiveDataCommand(LiveDataRequest req, String request, LiveDataSpecification spec) {
        CD_CMDS.put(req, new LiveDataCommand(req, request, spec));
    }

    /**
     * Shorthand that keeps each table row to an address, type, multiplier and offset.
     */
    private static AnalogValueSpec analog(int addr, NumberType type, double multiplier, double offset) {
        return new AnalogValueSpec(addr, type, multiplier, offset);
    }

    static {
        addLiveDataCommand(LiveDataRequest.BatteryVoltage, analog(0x5815, NumberType.UINT_8, 256d / 1000, 0d));
        addLiveDataCommand(LiveDataRequest.GeneratorCurrent, analog(0x4604, NumberType.UINT_8, 1d, 0d));
        // Coolant, intake and ambient temperature share one raw-to-value scaling: multiplier 0.75
        // and offset -48, passed as analog's third and fourth arguments.
        addLiveDataCommand(LiveDataRequest.CoolantTemperature, analog(0x4300, NumberType.UINT_8, 0.75d, -48d));
        addLiveDataCommand(LiveDataRequest.Rpm, analog(0x4807, NumberType.UINT_16, 1d, 0d));
        addLiveDataCommand(LiveDataRequest.Mileage, analog(0x480A, NumberType.UINT_32, 1d, 0d));
        addLiveDataCommand(LiveDataRequest.OilTemperature, analog(0x4402, NumberType.SINT_16, 0.1d, 0d));
        addLiveDataCommand(LiveDataRequest.AirIntakeTemperature, analog(0x4200, NumberType.UINT_8, 0.75d, -48d));
        addLiveDataCommand(LiveDataRequest.AirAmbientTemperature, analog(0x4204, NumberType.UINT_8, 0.75d, -48d));
        addLiveDataCommand(LiveDataRequest.AirMassActual, analog(0x5818, NumberType.UINT_8, 5.425863742828365, 0d));
        addLiveDataCommand(LiveDataRequest.ExhaustGasTempAfterCat1, analog(0x5896, NumberType.UINT_8, 16d, 0d));
        addLiveDataCommand(LiveDataRequest.ExhaustGasTempAfterCat2, analog(0x5897, NumberType.UINT_8, 16d, 0d));
        addLiveDataCommand(LiveDataRequest.VehicleSpeed, analog(0x5AB1, NumberType.UINT_8, 1d, 0d));
        addLiveDataCommand(LiveDataRequest.Lambda1, analog(0x5889, NumberType.UINT_8, 1d / 128, 0d));
        addLiveDataCommand(LiveDataRequest.Lambda2, analog(0x588A, NumberType.UINT_8, 1d / 128, 0d));
        addLiveDataCommand(LiveDataRequest.BoostPressureActual, analog(0x4205, NumberType.UINT_16, 0.0829175263643265, 0d));
        // Pedal position and fan PWM divide by 256, whereas ENGINE_FAN_CTRL_SPEC and
        // THROTTLE_BODY_CTRL_SPEC divide by 255.
        addLiveDataCommand(LiveDataRequest.AccelerationPedalPos, analog(0x5814, NumberType.UINT_8, 100d / 256, 0d));
        addLiveDataCommand(LiveDataRequest.FuelLevel, analog(0x583B, NumberType.UINT_8, 1d, 0d));
        addLiveDataCommand(LiveDataRequest.AtmosphericPressure, analog(0x4201, NumberType.UINT_16, 0.0829175, 0d));
        addLiveDataCommand(LiveDataRequest.FuelPressureLowStage, analog(0x580A, NumberType.UINT_8, 30d, 0d));
        addLiveDataCommand(LiveDataRequest.TorqueActual, analog(0x58D0, NumberType.UINT_8, 2d, 0d));
        addLiveDataCommand(LiveDataRequest.TorqueExpected, analog(0x58CF, NumberType.UINT_8, 2d, 0d));
        addLiveDataCommand(LiveDataRequest.LambdaIntegrator1, analog(0x5806, NumberType.UINT_8, 200d / 256, -100d));
        addLiveDataCommand(LiveDataRequest.LambdaIntegrator2, analog(0x5808, NumberType.UINT_8, 200d / 256, -100d));
        addLiveDataCommand(LiveDataRequest.LambdaAdaptionOffsetBank1, analog(0x5A83, NumberType.SINT_16, 0.021194780245423317, 0d));
        addLiveDataCommand(LiveDataRequest.LambdaAdaptionOffsetBank2, analog(0x5A84, NumberType.SINT_16, 0.021194780245423317, 0d));
        addLiveDataCommand(LiveDataRequest.LambdaAdaptionMultiplicationBank1, analog(0x5A85, NumberType.SINT_16, 0.00152587890625, 0d));
        addLiveDataCommand(LiveDataRequest.LambdaAdaptionMultiplicationBank2, analog(0x5A86, NumberType.SINT_16, 0.00152587890625, 0d));
        addLiveDataCommand(LiveDataRequest.MixtureMultiplicativeAdaptionBank1, analog(0x5A89, NumberType.SINT_16, 0.00152587890625, 0d));
        addLiveDataCommand(LiveDataRequest.MixtureMultiplicativeAdaptionBank2, analog(0x5A8A, NumberType.SINT_16, 0.00152587890625, 0d));
        addLiveDataCommand(LiveDataRequest.MixtureAdditiveAdaptionMgBank1, analog(0x5A8D, NumberType.SINT_16, 0.0211947802454233, 0d));
        addLiveDataCommand(LiveDataRequest.MixtureAdditiveAdaptionMgBank2, analog(0x5A8E, NumberType.SINT_16, 0.0211947802454233, 0d));
        addLiveDataCommand(LiveDataRequest.LambdaVoltage1, analog(0x5845, NumberType.UINT_8, 5d / 256, 0d));
        addLiveDataCommand(LiveDataRequest.LambdaVoltage2, analog(0x5848, NumberType.UINT_8, 5d / 256, 0d));
        addLiveDataCommand(LiveDataRequest.LambdaVoltageAfterCat1, analog(0x5849, NumberType.UINT_8, 5d / 256, 0d));
        addLiveDataCommand(LiveDataRequest.LambdaVoltageAfterCat2, analog(0x584B, NumberType.UINT_8, 5d / 256, 0d));
        addLiveDataCommand(LiveDataRequest.OperatingHoursCounter, analog(0x5AB4, NumberType.UINT_32, 2.77777780866018e-05, 0d));
        addLiveDataCommand(LiveDataRequest.DisaActuator, analog(0x4610, NumberType.UINT_16, 0.003051757, 0d));
        addLiveDataCommand(LiveDataRequest.ThrottleBodyPosition, analog(0x4600, NumberType.UINT_16, 0.007294, 0d));
        addLiveDataCommand(LiveDataRequest.ThrottleBodyPositionExpected, analog(0x4601, NumberType.UINT_16, 0.007294, 0d));
        addLiveDataCommand(LiveDataRequest.OilLevel, analog(0x4409, NumberType.UINT_8, 75d / 256, 0d));
        addLiveDataCommand(LiveDataRequest.OilLevelShortTerm, analog(0x440F, NumberType.UINT_8, 75d / 256, 0d));
        addLiveDataCommand(LiveDataRequest.OilLevelLongTerm, analog(0x5865, NumberType.UINT_8, 75d / 256, 0d));
        addLiveDataCommand(LiveDataRequest.IntakeAbsolutePressure, analog(0x4202, NumberType.UINT_16, 0.0829175264, 0d));
        addLiveDataCommand(LiveDataRequest.IntakeAbsolutePressure2, analog(0x580B, NumberType.UINT_8, 10, 0d));
        addLiveDataCommand(LiveDataRequest.WaterPumpRotationSpeed, analog(0x4305, NumberType.UINT_8, 1, 0d));
        addLiveDataCommand(LiveDataRequest.WaterPumpRotationSpeedExpected, analog(0x4306, NumberType.UINT_8, 1, 0d));
        addLiveDataCommand(LiveDataRequest.TransmissionActualGear, analog(0x5881, NumberType.UINT_8, 1, 0d));
        addLiveDataCommand(LiveDataRequest.ElectricFanPwm, analog(0x587F, NumberType.UINT_8, 100d / 256, 0d));
        addLiveDataCommand(LiveDataRequest.ThermostatPwm, analog(0x5A74, NumberType.UINT_16, 100d / 65536, 0d));

        // All six cylinders use the same request and read a signed 16-bit value at offsets 6, 14,
        // 10, 16, 8 and 12 for cylinders 1 to 6. The offsets are not in cylinder order, so each
        // row must keep its own offset when edited.
        addLiveDataCommand(LiveDataRequest.Cylinder1Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 6, 0.0012207403790398877, 0));
        addLiveDataCommand(LiveDataRequest.Cylinder2Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 14, 0.0012207403790398877, 0));
        addLiveDataCommand(LiveDataRequest.Cylinder3Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 10, 0.0012207403790398877, 0));
        addLiveDataCommand(LiveDataRequest.Cylinder4Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 16, 0.0012207403790398877, 0));
        addLiveDataCommand(LiveDataRequest.Cylinder5Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 8, 0.0012207403790398877, 0));
        addLiveDataCommand(LiveDataRequest.Cylinder6Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 12, 0.0012207403790398877, 0));
    }

    /**
     * Fixed bytes with no parameters. It starts with the same header as ADAPT_RESET_TMPL but with
     * the three trailing bytes preset.
     */
    final JobRequest SF_BATTERY_REGISTRATION = new JobRequest(Ecu.JobRequestType.SF_BATTERY_REGISTRATION, 4, HexString.toBytes("85 12 F1 31 30 00 10 00"));

    /**
     * Reads the static ADAPTATION_PARAMS, which is already filled here because class
     * initialisation precedes instance creation. It must stay above SF_ENGINE_ADAPT_RESET_1, since
     * instance fields are initialised top to bottom.
     */
    private final LiveDataSpecification ENGINE_ADAPT_SPEC = new ChoiceValueSpec(NumberType.UINT_32, 0, 1, 0, toChoice(ADAPTATION_PARAMS));
    final JobRequest SF_ENGINE_ADAPT_RESET_1 = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_ADAPT_RESET_1, ADAPT_RESET_TMPL, 0)
            .addParam(new JobParameter(Ecu.AdaptationRequest.EngineAdaptation, ENGINE_ADAPT_SPEC, 0, 8388608d, 0)).build();

    /**
     * A start request and its cleanup built from one address, with the fan PWM and coolant
     * temperature attached as related readings. Cleanup is scheduled after 20000 ms, and omitting
     * it is allowed.
     */
    private final JobRequest SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_FAN_CONTROL, COMP_CTRL_1_TMPL, ENGINE_FAN_CTRL_SPEC.getAddr())
            .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, ENGINE_FAN_CTRL_SPEC, 10, 90, 10))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr()))
            .addRelatedDataRequests(LiveDataRequest.ElectricFanPwm)
            .addRelatedDataRequests(LiveDataRequest.CoolantTemperature)
            .setCleanUpAfterMs(20000)
            .cleanOmissionAllowed(true)
            .build();

    /**
     * Same pattern as the fan job, with only the throttle position attached as a related reading.
     */
    private final JobRequest THROTTLE_BODY_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_THROTTLE_BODY_CONTROL, COMP_CTRL_1_TMPL, THROTTLE_BODY_CTRL_SPEC.getAddr())
            .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, THROTTLE_BODY_CTRL_SPEC, 10, 90, 10))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CTRL_SPEC.getAddr()))
            .addRelatedDataRequests(LiveDataRequest.ThrottleBodyPosition)
            .setCleanUpAfterMs(20000)
            .cleanOmissionAllowed(true)
            .build();

    /**
     * A two-entry choice, deactivation or activation, taken from ComponentActivationEnum. It has
     * to be declared before DISA1_CTRL and DISA2_CTRL, or they would be built with a null spec.
     */
    private final LiveDataSpecification ACTIVATION_STATUS_SPEC = new ChoiceValueSpec(NumberType.UINT_32, 0, 1, 0,
                                                                                     new ChoiceDataFormatter.Builder()
                                                                                             .add(ComponentActivationEnum.DEACTIVATION.getVal(), ComponentActivationEnum.DEACTIVATION.getDescription())
                                                                                             .add(ComponentActivationEnum.ACTIVATION.getVal(), ComponentActivationEnum.ACTIVATION.getDescription())
                                                                                             .build());

    /**
     * The parameter uses the activation choice rather than DISA1_CTRL_SPEC, which supplies only
     * the address for the start and cleanup commands.
     */
    private final JobRequest DISA1_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_DISA1_CONTROL, COMP_CTRL_1_TMPL, DISA1_CTRL_SPEC.getAddr())
            .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, ACTIVATION_STATUS_SPEC, 0, 1, 0))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(DISA1_CTRL_SPEC.getAddr()))
            .addRelatedDataRequests(LiveDataRequest.DisaActuator)
            .setCleanUpAfterMs(20000)
            .cleanOmissionAllowed(true)
            .build();

    /**
     * Identical to DISA1_CTRL except for the address. Both jobs report the same DisaActuator
     * reading.
     */
    private final JobRequest DISA2_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_DISA2_CONTROL, COMP_CTRL_1_TMPL, DISA2_CTRL_SPEC.getAddr())
            .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, ACTIVATION_STATUS_SPEC, 0, 1, 0))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(DISA2_CTRL_SPEC.getAddr()))
            .addRelatedDataRequests(LiveDataRequest.DisaActuator)
            .setCleanUpAfterMs(20000)
            .cleanOmissionAllowed(true)
            .build();

    static {
        // Each entry passes adaptToInt exactly one nonzero argument, a power of two, in one of its
        // three positions. Runs after the first static block and before any instance uses the map.
        ADAPTATION_PARAMS = new HashMap<>();
        ADAPTATION_PARAMS.put(EngineAdaptation.ADAPT_LAMBDA_SENSORS, adaptToInt(4, 0, 0));
        ADAPTATION_PARAMS.put(EngineAdaptation.ADAPT_INTAKE_MANIFOLD_MODEL, adaptToInt(16, 0, 0));
        ADAPTATION_PARAMS.put(EngineAdaptation.ADAPT_THROTTLE, adaptToInt(32, 0, 0));
        ADAPTATION_PARAMS.put(EngineAdaptation.ADAPT_LOAD_CONTROL, adaptToInt(0, 1, 0));
        ADAPTATION_PARAMS.put(EngineAdaptation.ADAPT_SECONDARY_AIR, adaptToInt(0, 4, 0));
        ADAPTATION_PARAMS.put(EngineAdaptation.ADAPT_OCTANE_NUMBER, adaptToInt(0, 32, 0));
        ADAPTATION_PARAMS.put(EngineAdaptation.ADAPT_LEARNED_VARIANTS, adaptToInt(0, 64, 0));
        ADAPTATION_PARAMS.put(EngineAdaptation.ADAPT_VVT, adaptToInt(0, 128, 0));
        ADAPTATION_PARAMS.put(EngineAdaptation.ADAPT_VANOS, adaptToInt(0, 0, 0x01));
        ADAPTATION_PARAMS.put(EngineAdaptation.ADAPT_SEGMENT_TIME, adaptToInt(0, 0, 0x02));
        ADAPTATION_PARAMS.put(EngineAdaptation.ADAPT_COMBUSTION_CONTROL, adaptToInt(0, 0, 0x04));
    }

    /**
     * Instance field initialisers run after super returns and before these calls, so each
     * registered job is already built. Six jobs are registered; COMP_CTRL_2_TMPL is not used by
     * any of them.
     */
    public MSV70(CarAdapter carAdapter) {
        super(carAdapter);

        registerServiceFunction(SF_BATTERY_REGISTRATION);
        registerServiceFunction(SF_ENGINE_ADAPT_RESET_1);
        registerServiceFunction(SF_ENGINE_FAN_CTRL);
        registerServiceFunction(THROTTLE_BODY_CTRL);
        registerServiceFunction(DISA1_CTRL);
        registerServiceFunction(DISA2_CTRL);
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return CD_CMDS;
    }

    @Override
    public boolean hasDpf() {
        return false;
    }

    @Override
    public boolean hasNox() {
        return false;
    }
}
