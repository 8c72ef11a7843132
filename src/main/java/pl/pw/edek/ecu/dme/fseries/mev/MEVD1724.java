/*
 * Describes one engine control unit to the MotorEcu machinery. A static table, filled once at
 * class load and shared by every instance and subclass, maps each live-data request to an address
 * and scaling spec. Every spec in that table is built through analog, so all of them share
 * DATA_OFFSET, the same value getEcuLiveDataOffset reports. Each instance builds its own service
 * jobs in the constructor and registers them last; the exhaust-flap job is the exception, built
 * once as a static field. The component-control jobs pair a command template with a value spec,
 * and each carries a cleanup command formatted from that spec's address.
 */
package pl.pw.edek.ecu.dme.fseries.mev;

import static pl.pw.edek.interf.livedata.NumberType.SINT_16;
import static pl.pw.edek.interf.livedata.NumberType.SINT_8;
import static pl.pw.edek.interf.livedata.NumberType.UINT_16;
import static pl.pw.edek.interf.livedata.NumberType.UINT_32;
import static pl.pw.edek.interf.livedata.NumberType.UINT_8;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.common.ComponentActivationEnum;
import pl.pw.edek.ecu.dme.FSeriesDmeLiveDataBlockAdapter;
import pl.pw.edek.ecu.engine.petrol.N20PetrolEngine;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.cbs.FSeriesCbsHandler;
import pl.pw.edek.interf.ecu.pm.FSeriesPmHandler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.ChoiceDataFormatter;
import pl.pw.edek.interf.livedata.ChoiceValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

/**
 * Both overrides at the end return class-wide constants, so instances differ only in their
 * adapter, their error-memory handler and the jobs built per instance.
 */
public class MEVD1724 extends MotorEcu implements N20PetrolEngine, FSeriesCbsHandler, FSeriesPmHandler,
        FSeriesDmeLiveDataBlockAdapter {

    /**
     * Blank finals assigned once in the constructor; Java refuses to read them before assignment,
     * so each registerServiceFunction call must come after the field it passes.
     */
    private final JobRequest SF_BATTERY_REGISTRATION;
    private final JobRequest SF_ENGINE_FAN_CTRL;
    private final JobRequest THROTTLE_BODY_CTRL;
    /**
     * Choice spec for the adaptation-reset parameter, built from the ADAPT_ID values as they stand
     * when the constructor runs.
     */
    private final LiveDataSpecification ADAPT_RESET_SPEC;

    /**
     * Passed to every spec in this class and returned by getEcuLiveDataOffset, so changing it
     * shifts all of them and the reported offset together.
     */
    private static final int DATA_OFFSET = 6;
    /**
     * Filled only by the static block below. It must be declared above that block, because static
     * initialisers run in textual order and the block would otherwise meet a null map.
     */
    private static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();
    protected static final CommandTemplate LIVE_READ_TMPL = new CommandTemplate("88 12 F1 2C 01 F3 00 {A1} {A0} 01 {B0}");

    /**
     * Has two value placeholders and is paired with the UINT_16 throttle spec. COMP_CTRL_2_TMPL
     * keeps a fixed byte in the first slot and is paired with the UINT_8 fan and flap specs.
     */
    private static final CommandTemplate COMP_CTRL_1_TMPL = new CommandTemplate("88 12 F1 2F 60 {A0} 03 {B1} {B0} 0A FF");
    private static final CommandTemplate COMP_CTRL_2_TMPL = new CommandTemplate("88 12 F1 2F 60 {A0} 03 FF {B0} 0A FF");
    /**
     * Formatted with nothing but a spec address. This gives each component-control job a ready,
     * fixed cleanup command that does not depend on the requested value.
     */
    private static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("84 12 F1 2F 60 {A0} 00");

    /**
     * Has three value placeholders; every value built from the ADAPT_ID bits fits in three bytes,
     * that is, at most 0x00FFFFFF.
     */
    private static final CommandTemplate ADAPT_RESET_TMPL = new CommandTemplate("87 12 F1 31 01 F0 30 {B2} {B1} {B0}");


    /**
     * 100.0 / 256.0 is 0.390625, the same factor the ElectricFanPwm table entry uses.
     */
    private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC = new
            AnalogValueSpec(0xDA, UINT_8, DATA_OFFSET, 100.0 / 256.0, 0);
    /**
     * The factor equals 100/65535 numerically.
     */
    private static final LiveDataSpecification THROTTLE_BODY_CTRL_SPEC = new
            AnalogValueSpec(0x2A, NumberType.UINT_16, DATA_OFFSET, 0.0015259021896696422, 0);

    /**
     * Must be declared before SF_EXHAUST_FLAP_CTRL, whose static initialiser reads getAddr() from
     * it. Its formatter offers only the activation and deactivation values.
     */
    private static final LiveDataSpecification EXHAUST_FLAP_CTRL_SPEC = new ChoiceValueSpec(0xC1, NumberType.UINT_8, DATA_OFFSET, 1, 0,
            new ChoiceDataFormatter.Builder()
                    .add(ComponentActivationEnum.ACTIVATION.getVal(), ComponentActivationEnum.ACTIVATION.getDescription())
                    .add(ComponentActivationEnum.DEACTIVATION.getVal(), ComponentActivationEnum.DEACTIVATION.getDescription())
                    .build());

    /**
     * Static, so one object is shared by every instance of this class and its subclasses, unlike
     * the fan and throttle jobs. Its cleanup command is formatted once, at class load.
     */
    public static final JobRequest SF_EXHAUST_FLAP_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_EXHAUST_FLAP_CONTROL,
            COMP_CTRL_2_TMPL, EXHAUST_FLAP_CTRL_SPEC.getAddr())
            .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, EXHAUST_FLAP_CTRL_SPEC, 0, 1, 0))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(EXHAUST_FLAP_CTRL_SPEC.getAddr()))
            .setCleanUpAfterMs(20000).cleanOmissionAllowed(true).build();

    /**
     * Each value is a distinct single bit below 0x01000000, so any OR of them stays within
     * 0x00FFFFFF. For example, ADAPT_ID_THROTTLE | ADAPT_ID_VANOS gives 0x200001.
     */
    public static int ADAPT_ID_LAMBDA_CTRL = 0x400000;
    public static int ADAPT_ID_THROTTLE = 0x200000;
    public static int ADAPT_ID_INTAKE_MOD = 0x100000;
    public static int ADAPT_ID_KNOCK_COMB = 0x20000;
    public static int ADAPT_ID_IDLE_SPEED = 0x10000;
    public static int ADAPT_ID_VVT = 0x8000;
    public static int ADAPT_ID_VARIANTS = 0x4000;
    public static int ADAPT_ID_HP_FUEL_PUMP = 0x800;
    public static int ADAPT_ID_LOAD_CTRL = 0x100;
    public static int ADAPT_ID_EXH_MAN_PRESSURE = 0x40;
    public static int ADAPT_ID_SEG_TIME = 0x02;
    public static int ADAPT_ID_VANOS = 0x01;

    /**
     * Fixes the data offset so that table entries state only address, number type, factor and
     * offset.
     */
    protected static AnalogValueSpec analog(int addr, NumberType numberType, double factor, double offset) {
        return new AnalogValueSpec(addr, numberType, DATA_OFFSET, factor, offset);
    }

    /**
     * Builds every per-instance job first and registers them only at the end.
     */
    public MEVD1724(CarAdapter adapter) {
        // Each ECU object gets its own FSeriesErrorMemoryHandler.
        super(adapter, new FSeriesErrorMemoryHandler());


        // A fixed request with no parameter. Its bytes repeat the leading bytes of
        // ADAPT_RESET_TMPL and end with a fixed tail in place of the three placeholders.
        SF_BATTERY_REGISTRATION = new JobRequest(Ecu.JobRequestType.SF_BATTERY_REGISTRATION, 4,
                new byte[][]{HexString.toBytes("87 12 F1 31 01 F0 30 00 10 00")});

        // Pairs the fixed-slot template with the UINT_8 fan spec. It attaches the ElectricFanPwm
        // and CoolantTemperature requests, both of which have entries in CD_CMDS.
        SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_FAN_CONTROL,
                COMP_CTRL_2_TMPL, ENGINE_FAN_CTRL_SPEC.getAddr())
                .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, ENGINE_FAN_CTRL_SPEC, 10, 90, 10))
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr()))
                .addRelatedDataRequests(MotorEcu.LiveDataRequest.ElectricFanPwm)
                .addRelatedDataRequests(MotorEcu.LiveDataRequest.CoolantTemperature)
                .setCleanUpAfterMs(20000).cleanOmissionAllowed(true).build();

        // Pairs the two-placeholder template with the UINT_16 throttle spec. Its related
        // ThrottleBodyPosition request has an entry in the static table.
        THROTTLE_BODY_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_THROTTLE_BODY_CONTROL,
                COMP_CTRL_1_TMPL, THROTTLE_BODY_CTRL_SPEC.getAddr())
                .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, THROTTLE_BODY_CTRL_SPEC, 10, 90, 10))
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CTRL_SPEC.getAddr()))
                .addRelatedDataRequests(MotorEcu.LiveDataRequest.ThrottleBodyPosition)
                .setCleanUpAfterMs(20000).cleanOmissionAllowed(true).build();

        // Built without an address, unlike the other choice spec; the reset job receives address 0
        // from its builder below.
        ADAPT_RESET_SPEC = new ChoiceValueSpec(UINT_32, 0, 1, 0,
                new ChoiceDataFormatter.Builder()
                        .add(ADAPT_ID_LAMBDA_CTRL, EngineAdaptation.ADAPT_LAMBDA_CONTROL.getDescription())
                        .add(ADAPT_ID_THROTTLE, EngineAdaptation.ADAPT_THROTTLE.getDescription())
                        .add(ADAPT_ID_INTAKE_MOD, EngineAdaptation.ADAPT_INTAKE_MANIFOLD_MODEL.getDescription())
                        .add(ADAPT_ID_KNOCK_COMB, EngineAdaptation.ADAPT_KNOCKING_COMBUSTION.getDescription())
                        .add(ADAPT_ID_IDLE_SPEED, EngineAdaptation.ADAPT_IDLE_SPEED.getDescription())
                        .add(ADAPT_ID_VVT, EngineAdaptation.ADAPT_VVT.getDescription())
                        .add(ADAPT_ID_VARIANTS, EngineAdaptation.ADAPT_LEARNED_VARIANTS.getDescription())
                        .add(ADAPT_ID_HP_FUEL_PUMP, EngineAdaptation.ADAPT_HP_FUEL_PUMP.getDescription())
                        .add(ADAPT_ID_LOAD_CTRL, EngineAdaptation.ADAPT_LOAD_CONTROL.getDescription())
                        .add(ADAPT_ID_SEG_TIME, EngineAdaptation.ADAPT_SEGMENT_TIME.getDescription())
                        .add(ADAPT_ID_VANOS, EngineAdaptation.ADAPT_VANOS.getDescription())
                        .build());

        // The 0 and 0x00FFFFFF passed with the parameter cover every OR of the ADAPT_ID bits,
        // which matches the three placeholders of ADAPT_RESET_TMPL.
        SF_ENGINE_ADAPT_RESET = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_ADAPT_RESET_1, ADAPT_RESET_TMPL, 0)
                .addParam(new JobParameter(Ecu.AdaptationRequest.EngineAdaptation, ADAPT_RESET_SPEC, 0, 0x00FFFFFF, 0))
                .minResponseLength(3)
                .build();

        // Runs once per instance, so the shared static exhaust-flap job is registered again by
        // every instance.
        registerServiceFunction(SF_BATTERY_REGISTRATION);
        registerServiceFunction(THROTTLE_BODY_CTRL);
        registerServiceFunction(SF_ENGINE_FAN_CTRL);
        registerServiceFunction(SF_EXHAUST_FLAP_CTRL);
        registerServiceFunction(SF_ENGINE_ADAPT_RESET);
    }

    /**
     * Wraps the spec in a command with empty request bytes. HashMap.put replaces any earlier
     * entry, so when a request is added twice the later call wins; for WaterPumpRotationSpeed,
     * address 0x4306 is the one kept.
     */
    private static final void addLiveDataCommand(LiveDataRequest request, LiveDataSpecification specification) {
        CD_CMDS.put(request, new LiveDataCommand(request, new byte[0], specification));
    }

    /**
     * Package-private, unlike the other job fields. Where it is declared does not matter, because
     * it is assigned in the constructor.
     */
    final JobRequest SF_ENGINE_ADAPT_RESET;

    static {
        // Runs once at class load, before any constructor. Every entry goes through analog and
        // therefore uses DATA_OFFSET.
        addLiveDataCommand(LiveDataRequest.BatteryVoltage, analog(0x586A, UINT_16, 0.00025, 6));
        addLiveDataCommand(LiveDataRequest.CoolantTemperature, analog(0x4300, UINT_8, 0.75, -48));
        addLiveDataCommand(LiveDataRequest.Rpm, analog(0x4807, UINT_16, 0.25, 0));
        addLiveDataCommand(LiveDataRequest.Mileage, analog(0x58A1, UINT_32, 1, 0));
        addLiveDataCommand(LiveDataRequest.OilTemperature, analog(0x4402, UINT_16, 0.75, -48));
        // The three oil-level entries share this factor literal; as a double it is stored exactly
        // as 0.29296875, which is 75/256.
        addLiveDataCommand(LiveDataRequest.OilLevel, analog(0x4409, UINT_8, 0.29296874999999999, 0));
        addLiveDataCommand(LiveDataRequest.OilLevelShortTerm, analog(0x440F, UINT_8, 0.29296874999999999, 0));
        addLiveDataCommand(LiveDataRequest.OilLevelLongTerm, analog(0x5865, UINT_8, 0.29296874999999999, 0));
        addLiveDataCommand(LiveDataRequest.AirIntakeTemperature, analog(0x580F, UINT_8, 0.75, -48));
        addLiveDataCommand(LiveDataRequest.AirAmbientTemperature, analog(0x5817, UINT_8, 0.75, -48));
        addLiveDataCommand(LiveDataRequest.AirMassActual, analog(0x5818, UINT_8, 4, 0));
        addLiveDataCommand(LiveDataRequest.AirMassKgh, analog(0x5812, UINT_16, 0.1, 0));
        addLiveDataCommand(LiveDataRequest.BoostPressureActual, analog(0x4205, UINT_16, 0.078125, 0));
        addLiveDataCommand(LiveDataRequest.BoostPressureExpected, analog(0x4AB0, UINT_16, 0.0390625, 0));
        addLiveDataCommand(LiveDataRequest.TurbochargerActuator, analog(0x4AAB, UINT_16, 0.00152588, 0));
        addLiveDataCommand(LiveDataRequest.ExhaustGasTempCat1, analog(0x582F, UINT_8, 5, -50));
        addLiveDataCommand(LiveDataRequest.VehicleSpeed, analog(0x4AB1, UINT_16, 0.0078125, 0));
        addLiveDataCommand(LiveDataRequest.Lambda1, analog(0x5889, UINT_16, 0.00024414, 0));
        addLiveDataCommand(LiveDataRequest.LambdaVoltage1, analog(0x5845, UINT_16, 0.00488281, 0));
        addLiveDataCommand(LiveDataRequest.LambdaVoltageAfterCat1, analog(0x5849, UINT_16, 0.00488281, -1));
        addLiveDataCommand(LiveDataRequest.LambdaResistanceBeforeCat1, analog(0x585C, UINT_8, 512, 0));
        addLiveDataCommand(LiveDataRequest.LambdaResistanceAfterCat1, analog(0x5860, UINT_8, 10, 0));
        addLiveDataCommand(LiveDataRequest.MixtureMultiplicativeAdaptionBank1, analog(0x4A85, UINT_16, 3.052e-05, 0));
        addLiveDataCommand(LiveDataRequest.LambdaAdaptionMultiplicationBank1, analog(0x5807, UINT_16, 3.052e-05, 0));
        addLiveDataCommand(LiveDataRequest.LambdaIntegrator1, analog(0x5806, UINT_16, 3.052e-05, 0));
        addLiveDataCommand(LiveDataRequest.BatteryStateOfCharge, analog(0x460E, UINT_16, 0.004, -100));
        addLiveDataCommand(LiveDataRequest.OilPressureActual, analog(0x586F, SINT_16, 1, 0));
        addLiveDataCommand(LiveDataRequest.OilPressureExpected, analog(0x5862, UINT_16, 1, 0));
        addLiveDataCommand(LiveDataRequest.AccelerationPedalPos, analog(0x5814, UINT_8, 0.39215687, 0));
        addLiveDataCommand(LiveDataRequest.FuelLevel, analog(0x583B, UINT_8, 1, 0));
        addLiveDataCommand(LiveDataRequest.AtmosphericPressure, analog(0x4201, UINT_16, 0.0390625, 0));
        addLiveDataCommand(LiveDataRequest.FuelPressureLowStage, analog(0x58F3, UINT_16, 1, 0));
        addLiveDataCommand(LiveDataRequest.RailPressureActual, analog(0x58EF, UINT_16, 0.005, 0));
        // The only entry with a negative factor; it comes with an offset of 200.
        addLiveDataCommand(LiveDataRequest.BatteryCurrent, analog(0x5852, UINT_16, -0.02, 200));
        addLiveDataCommand(LiveDataRequest.GeneratorCurrent, analog(0x4604, UINT_8, 1, 0));
        addLiveDataCommand(LiveDataRequest.TorqueActual, analog(0x58D0, UINT_8, 0.390625, 0));
        addLiveDataCommand(LiveDataRequest.TorqueExpected, analog(0x58CF, SINT_16, 0.0625, 0));
        addLiveDataCommand(LiveDataRequest.CamshaftAdaptationIntake, analog(0x4A96, SINT_16, 0.02197266, 0));
        addLiveDataCommand(LiveDataRequest.CamshaftAdaptationExhaust, analog(0x4A95, SINT_16, 0.02197266, 0));
        addLiveDataCommand(LiveDataRequest.CamshaftPositionIntake, analog(0x4506, UINT_16, 1, 0));
        addLiveDataCommand(LiveDataRequest.CamshaftPositionExhaust, analog(0x4507, UINT_16, 1, 0));
        // The factor 2.777777777777778e-05 is 1/36000.
        addLiveDataCommand(LiveDataRequest.OperatingHoursCounter, analog(0x4AB4, UINT_32, 2.777777777777778e-05, 0));
        addLiveDataCommand(LiveDataRequest.IgnitionAngleCyl1, analog(0x580E, SINT_8, 0.75, 0));
        addLiveDataCommand(LiveDataRequest.ThrottleBodyPosition, analog(0x4600, SINT_16, 0.024414, 0));
        addLiveDataCommand(LiveDataRequest.ThrottleBodyPositionExpected, analog(0x4601, UINT_16, 0.001526, 0));
        addLiveDataCommand(LiveDataRequest.IntakeAbsolutePressure, analog(0x580B, UINT_16, 0.0390625, 0));
        addLiveDataCommand(LiveDataRequest.WaterPumpRotationSpeed, analog(0x58EA, UINT_8, 1, 0));
        addLiveDataCommand(LiveDataRequest.WaterPumpRotationSpeed, analog(0x4306, UINT_8, 1, 0));
        addLiveDataCommand(LiveDataRequest.TransmissionActualGear, analog(0x5881, UINT_8, 1, 0));
        addLiveDataCommand(LiveDataRequest.TransmissionOilTemp, analog(0x4650, UINT_8, 0.75, -48));
        addLiveDataCommand(LiveDataRequest.ElectricFanPwm, analog(0x587F, UINT_8, 0.390625, 0));
        addLiveDataCommand(LiveDataRequest.ThermostatPwm, analog(0x4A74, SINT_16, 0.1, 0));
        addLiveDataCommand(LiveDataRequest.OutputIgnitionAngleCyl1, analog(0x4A49, UINT_16, 0.1, 0));
        addLiveDataCommand(LiveDataRequest.OutputIgnitionAngleCyl3, analog(0x4A4A, UINT_16, 0.1, 0));
        addLiveDataCommand(LiveDataRequest.OutputIgnitionAngleCyl4, analog(0x4A4C, UINT_16, 0.1, 0));
        addLiveDataCommand(LiveDataRequest.OutputIgnitionAngleCyl2, analog(0x4A4D, UINT_16, 0.1, 0));
        addLiveDataCommand(LiveDataRequest.MisfiresOverLifetimeCyl1, analog(0x4B23, UINT_16, 1, 0));
        addLiveDataCommand(LiveDataRequest.MisfiresOverLifetimeCyl3, analog(0x4B25, UINT_16, 1, 0));
        addLiveDataCommand(LiveDataRequest.MisfiresOverLifetimeCyl2, analog(0x4B31, UINT_16, 1, 0));
        addLiveDataCommand(LiveDataRequest.MisfiresOverLifetimeCyl4, analog(0x4B32, UINT_16, 1, 0));
        addLiveDataCommand(LiveDataRequest.InjectionQuantityCyl1, analog(0x4522, UINT_16, 0.021194782108068466, 0));
        addLiveDataCommand(LiveDataRequest.InjectionQuantityCyl2, analog(0x4523, UINT_16, 0.021194782108068466, 0));
        addLiveDataCommand(LiveDataRequest.InjectionQuantityCyl3, analog(0x4524, UINT_16, 0.021194782108068466, 0));
        addLiveDataCommand(LiveDataRequest.InjectionQuantityCyl4, analog(0x4525, UINT_16, 0.021194782108068466, 0));
        addLiveDataCommand(LiveDataRequest.Cylinder1Adj, analog(0x4A30, SINT_16, 0.00710545, 0));
        addLiveDataCommand(LiveDataRequest.Cylinder2Adj, analog(0x4A35, SINT_16, 0.00710545, 0));
        addLiveDataCommand(LiveDataRequest.Cylinder3Adj, analog(0x4A34, SINT_16, 0.00710545, 0));
        addLiveDataCommand(LiveDataRequest.Cylinder4Adj, analog(0x4A32, SINT_16, 0.00710545, 0));
    }

    /**
     * Returns the shared static map itself, not a copy, so every instance, including MEVD1725
     * objects, sees the same table.
     */
    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return CD_CMDS;
    }

    /**
     * Returns the same constant that every spec built here received, which keeps the reported
     * offset and the specs in step.
     */
    @Override
    public int getEcuLiveDataOffset() {
        return DATA_OFFSET;
    }


    /**
     * Fixed answers for this ECU: it reports neither feature, whatever the adapter or instance.
     */
    @Override
    public boolean hasDpf() {
        return false;
    }

    @Override
    public boolean hasNox() {
        return false;
    }


}
