/*
 * Describes one engine control unit to the diagnostic layer. A static table maps each live data
 * request to a read command and a spec giving where and how its value sits in the response. The
 * constructor builds the service functions and then registers them: battery registration, control
 * of the fan, throttle body, air inlet flap and exhaust flap, and adaptation reset. Most read
 * commands come from one template filled with an address and the raw value's byte count, while
 * four battery items use fixed commands. The table is filled once in a static initializer, so all
 * instances share it through getEcuLiveDataCommands.
 */
package pl.pw.edek.ecu.dme.fseries.dme;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.dme.FSeriesDmeLiveDataBlockAdapter;
import pl.pw.edek.ecu.engine.petrol.B58PetrolEngine;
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

public class DME8FF_R extends MotorEcu implements B58PetrolEngine, FSeriesCbsHandler, FSeriesDmeLiveDataBlockAdapter, FSeriesPmHandler {
    /**
     * Position in the response at which a template-read value starts; every analog() spec uses it
     * and getEcuLiveDataOffset returns it, so the two stay in step.
     */
    private static final int DATA_OFFSET = 6;

    /**
     * Shared by all instances and filled only in the static block; HashMap.put replaces an entry,
     * so a request added twice keeps its last command.
     */
    private static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();
    /**
     * addLiveData fills this with the item address and the byte count of the spec's raw
     * NumberType, so the request's length byte follows the declared type.
     */
    private static final CommandTemplate LIVE_READ_TMPL = new CommandTemplate("88 12 F1 2C 01 F3 00 {A1} {A0} 01 {B0}");
    /**
     * Each control job's builder is given this template and an address only; COMP_CTRL_END_TMPL
     * formatted with that same address is the stop command the job keeps as clean-up.
     */
    private static final CommandTemplate COMP_CTRL_1_TMPL = new CommandTemplate("86 12 F1 2F {A1} {A0} 03 {B1} {B0}");
    private static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("84 12 F1 2F {A1} {A0} 00");
    /**
     * Used only by SF_ENGINE_ADAPT_RESET; it has no {A} placeholders, and its three {B} slots
     * match the 0xffffff limit given to that job's parameter.
     */
    private static final CommandTemplate ADAPT_RESET_TMPL = new CommandTemplate("87 12 F1 31 01 F0 30 {B2} {B1} {B0}");

    /**
     * Provides the address of the fan control start and clean-up commands, and also describes the
     * job's requested-percent parameter.
     */
    private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC =
            new AnalogValueSpec(0x60DA, NumberType.UINT_16, DATA_OFFSET, 0.00152587890625, 0);

    private static final LiveDataSpecification THROTTLE_BODY_CTRL_SPEC =
            new AnalogValueSpec(0x602A, NumberType.UINT_16, DATA_OFFSET, 0.0244140625, 0);

    /**
     * The labels equal the decimal values of the keys: 0x0a is 10, 0x1e is 30, 0x32 is 50 and 0x5a
     * is 90. The exhaust flap job uses this spec for its parameter, but it takes the target
     * address from EXHAUST_FLAP_CTRL_SPEC.
     */
    protected static final LiveDataSpecification EX_FLAP_CTRL_STATUS_SPEC = new ChoiceValueSpec(
            NumberType.UINT_16, 0x00, 0.01, 0,
            new ChoiceDataFormatter.Builder()
                    .add(0xa, "10%")
                    .add(0x1e, "30%")
                    .add(0x32, "50%")
                    .add(0x5a, "90%")
                    .build());

    /**
     * Only its address 0x60FD is used here, for the exhaust flap start and clean-up commands.
     */
    private static final LiveDataSpecification EXHAUST_FLAP_CTRL_SPEC =
            new AnalogValueSpec(0x60FD, NumberType.UINT_16, DATA_OFFSET, 0.01, 0);

    /**
     * Single-bit masks for the adaptation reset choices, from 1 << 22 = 0x400000 down to 1 << 0 =
     * 0x1. They are static but not final, and the constructor reads them each time it builds
     * ADAPT_RESET_SPEC.
     */
    public static int ADAPT_ID_LAMBDA_CTRL = 1 << 22;
    public static int ADAPT_ID_THROTTLE = 1 << 21;
    public static int ADAPT_ID_INTAKE_MOD = 1 << 20;
    public static int ADAPT_ID_TANK_VENTING = 1 << 19;
    public static int ADAPT_ID_LAMBDA_SENSORS = 1 << 18;
    public static int ADAPT_ID_KNOCK_COMB = 1 << 17;
    public static int ADAPT_ID_IDLE_SPEED = 1 << 16;
    public static int ADAPT_ID_VVT = 1 << 15;
    public static int ADAPT_ID_VARIANTS = 1 << 14;
    public static int ADAPT_ID_OCTANE_NUMBER = 1 << 13;

    public static int ADAPT_ID_HP_FUEL_PUMP = 1 << 11;
    public static int ADAPT_ID_LOAD_CTRL = 1 << 8;

    public static int ADAPT_ID_EXH_MAN_PRESSURE = 1 << 6;

    public static int ADAPT_ID_CYLINDER_EQUALIZATION = 1 << 3;
    public static int ADAPT_ID_COMBUSTION_CONTROL = 1 << 2;
    public static int ADAPT_ID_SEG_TIME = 1 << 1;
    public static int ADAPT_ID_VANOS = 1 << 0;

    static {
        // Runs after the static fields above, including DATA_OFFSET, CD_CMDS and LIVE_READ_TMPL,
        // because they come earlier in the source; each analog() entry here goes through
        // LIVE_READ_TMPL.
        addLiveData(LiveDataRequest.BatteryVoltage, analog(0x586a, NumberType.SINT_16, 0.02, 0));
        addLiveData(LiveDataRequest.CoolantTemperature, analog(0x4300, NumberType.SINT_16, 0.1, -273.14));
        addLiveData(LiveDataRequest.Rpm, analog(0x4807, NumberType.SINT_16, 0.5, 0));
        addLiveData(LiveDataRequest.Mileage, analog(0x480A, NumberType.UINT_32, 1, 0));

        addLiveData(LiveDataRequest.OilTemperature, analog(0x4402, NumberType.UINT_16, 0.75, -48));
        addLiveData(LiveDataRequest.AirIntakeTemperature, analog(0x580f, NumberType.UINT_8, 0.75, -48));
        addLiveData(LiveDataRequest.AirAmbientTemperature, analog(0x5817, NumberType.SINT_16, 0.1, -273.14));

        addLiveData(LiveDataRequest.AirMassKgh, analog(0x4abc, NumberType.UINT_16, 0.1, 0));
        addLiveData(LiveDataRequest.AirMassExpectedKgh, analog(0x57a1, NumberType.UINT_16, 0.1, 0));

        // 0.078125 is 10/128, twice the 5/128 factor of the expected boost on the next line.
        addLiveData(LiveDataRequest.BoostPressureActual, analog(0x4205, NumberType.UINT_16, 0.078125, 0));
        // The (double) cast makes 5/128 a floating division giving 0.0390625; integer division
        // would give 0. The result equals the 1.0 / 25.6 used for atmospheric and intake pressure.
        addLiveData(LiveDataRequest.BoostPressureExpected, analog(0x4ab0, NumberType.UINT_16, (double) 5 / 128, 0));

        addLiveData(LiveDataRequest.TurbochargerWastegateActuator, analog(0x59E1, NumberType.UINT_16, 0.00305176, 0));
        addLiveData(LiveDataRequest.ExhaustGasTempCat1, analog(0x582F, NumberType.SINT_16, 0.1, -273.14));

        addLiveData(LiveDataRequest.VehicleSpeed, analog(0x4ab1, NumberType.SINT_16, 1.0 / 100, 0));

        // 1.0 / 4096 is 0.000244140625; the 1.0 literal keeps the division in floating point.
        addLiveData(LiveDataRequest.Lambda1, analog(0x5889, NumberType.UINT_16, 1.0 / 4096, 0));
        addLiveData(LiveDataRequest.LambdaVoltageAfterCat1, analog(0x5849, NumberType.UINT_16, 0.00488281, 0));
        addLiveData(LiveDataRequest.OilPressureActual, analog(0x4436, NumberType.UINT_16, 1.0000, 0));
        addLiveData(LiveDataRequest.OilPressureExpected, analog(0x4A23, NumberType.UINT_16, 1.000, 0));

        addLiveData(LiveDataRequest.AccelerationPedalPos, analog(0x5814, NumberType.SINT_16, 0.01220703, 0));
        addLiveData(LiveDataRequest.FuelLevel, analog(0x583B, NumberType.UINT_8, 1, 0));

        // 1.0 / 25.6 = 0.0390625, the same factor as BoostPressureExpected.
        addLiveData(LiveDataRequest.AtmosphericPressure, analog(0x4201, NumberType.UINT_16, 1.0 / 25.6, 0));
        addLiveData(LiveDataRequest.FuelPressureLowStage, analog(0x58F3, NumberType.UINT_16, 1, 0));
        addLiveData(LiveDataRequest.RailPressureActual, analog(0x5658, NumberType.UINT_16, 0.02, 0));
        addLiveData(LiveDataRequest.RailPressureExpected, analog(0x56C1, NumberType.UINT_16, 0.02, 0));
        addLiveData(LiveDataRequest.BatteryCurrent, analog(0x597F, NumberType.UINT_16, -0.08, 200));

        // 1.0 / 36000 gives about 0.0000277778 per raw count of this 32-bit counter.
        addLiveData(LiveDataRequest.OperatingHoursCounter, analog(0x4ab4, NumberType.UINT_32, 1.0 / 36000, 0));
        // 1 << 7 is 128, so the factor is 1/128 = 0.0078125; the 1.0 numerator keeps the division
        // in floating point.
        addLiveData(LiveDataRequest.ThrottleBodyPosition, analog(0x4600, NumberType.SINT_16, 1.0 / (1 << 7), 0));
        addLiveData(LiveDataRequest.ThrottleBodyPositionExpected, analog(0x4601, NumberType.UINT_16, 0.00152587890625, 0));
        addLiveData(LiveDataRequest.OilLevel, analog(0x4409, NumberType.SINT_16, 1.0 / 250, 0));

        addLiveData(LiveDataRequest.IntakeAbsolutePressure, analog(0x580B, NumberType.UINT_16, 1.0 / 25.6, 0));
        addLiveData(LiveDataRequest.TransmissionActualGear, analog(0x5881, NumberType.UINT_8, 1, 0));
        addLiveData(LiveDataRequest.TransmissionOilTemp, analog(0x4650, NumberType.UINT_8, 0.75, -48));

        addLiveData(LiveDataRequest.ElectricFanPwm, analog(0x587F, NumberType.SINT_16, 0.01220703, 0));

        // These four items use fixed command strings instead of LIVE_READ_TMPL, so each spec
        // states its own value position (7, 6, 7 and 25) rather than DATA_OFFSET.
        addLiveData(LiveDataRequest.BatteryMileageOnLastReplacement, "83 12 F1 22 40 AA", new AnalogValueSpec(NumberType.UINT_16, 7, 10, 0));
        addLiveData(LiveDataRequest.BatteryCapacity, "83 12 F1 22 40 A9", new AnalogValueSpec(NumberType.UINT_8, 6, 1, 0));
        addLiveData(LiveDataRequest.BatteryStateOfCharge, "83 12 F1 22 40 AD", new AnalogValueSpec(NumberType.SINT_8, 7, 1, 0));
        addLiveData(LiveDataRequest.BatteryStateOfHealth, "83 12 F1 22 40 B5", new AnalogValueSpec(NumberType.SINT_8, 25, 1, 0));


        addLiveData(LiveDataRequest.CamshaftPositionIntake, analog(0x452E, NumberType.SINT_16, 0.1, 0));
        addLiveData(LiveDataRequest.CamshaftPositionExhaust, analog(0x452C, NumberType.SINT_16, 0.1, 0));

        // 2197.266 / 100000 = 0.02197266, paired with offset -48 for both camshafts.
        addLiveData(LiveDataRequest.CamshaftAdaptationIntake, analog(0x4A96, NumberType.SINT_16, 2197.266 / 100000, -48));
        addLiveData(LiveDataRequest.CamshaftAdaptationExhaust, analog(0x4A95, NumberType.SINT_16, 2197.266 / 100000, -48));


        addLiveData(LiveDataRequest.VvlEccentricShaftAngleBank1, analog(0x58A2, NumberType.UINT_16, 0.1, 0));
        addLiveData(LiveDataRequest.VvlEccentricShaftAngleExpectedBank1, analog(0x589E, NumberType.UINT_16, 0.1, 0));

        // One factor shared by all six injection quantity entries, so a change to it applies to
        // every cylinder alike.
        final double injectionQuantityC = 0.021194782108068466;

        addLiveData(LiveDataRequest.InjectionQuantityCyl1, analog(0x4522, NumberType.UINT_16, injectionQuantityC, 0));
        addLiveData(LiveDataRequest.InjectionQuantityCyl2, analog(0x4523, NumberType.UINT_16, injectionQuantityC, 0));
        addLiveData(LiveDataRequest.InjectionQuantityCyl3, analog(0x4524, NumberType.UINT_16, injectionQuantityC, 0));
        addLiveData(LiveDataRequest.InjectionQuantityCyl4, analog(0x4525, NumberType.UINT_16, injectionQuantityC, 0));
        addLiveData(LiveDataRequest.InjectionQuantityCyl5, analog(0x4526, NumberType.UINT_16, injectionQuantityC, 0));
        addLiveData(LiveDataRequest.InjectionQuantityCyl6, analog(0x4527, NumberType.UINT_16, injectionQuantityC, 0));


        // Addresses run 0x4b23 to 0x4b25 for cylinders 1 to 3, then 0x4b30 to 0x4b32 for cylinders
        // 4 to 6, so they don't follow a single step.
        addLiveData(LiveDataRequest.MisfiresOverLifetimeCyl1, analog(0x4b23, NumberType.UINT_16, 1, 0));
        addLiveData(LiveDataRequest.MisfiresOverLifetimeCyl2, analog(0x4b24, NumberType.UINT_16, 1, 0));
        addLiveData(LiveDataRequest.MisfiresOverLifetimeCyl3, analog(0x4b25, NumberType.UINT_16, 1, 0));
        addLiveData(LiveDataRequest.MisfiresOverLifetimeCyl4, analog(0x4b30, NumberType.UINT_16, 1, 0));
        addLiveData(LiveDataRequest.MisfiresOverLifetimeCyl5, analog(0x4b31, NumberType.UINT_16, 1, 0));
        addLiveData(LiveDataRequest.MisfiresOverLifetimeCyl6, analog(0x4b32, NumberType.UINT_16, 1, 0));


        addLiveData(LiveDataRequest.IgnitionRetardAvg, analog(0x554C, NumberType.SINT_8, 0.375, 0));
        addLiveData(LiveDataRequest.IgnitionAngleCyl1, analog(0x580E, NumberType.SINT_8, 0.75, 0));

        addLiveData(LiveDataRequest.DpfSootMass, analog(0x5444, NumberType.SINT_16, 0.1, 0));

        addLiveData(LiveDataRequest.OperatingMode, analog(0x58e4, NumberType.UINT_8, 1, 0));
        addLiveData(LiveDataRequest.FuelPumpPwm, analog(0x594b, NumberType.SINT_16, 1.0 / 100, 0));

        // 2000.0 / 32000.0 = 0.0625, the same factor for all six cylinder adjustments.
        addLiveData(LiveDataRequest.Cylinder1Adj, analog(0x4A30, NumberType.SINT_16, 2000.0 / 32000.0, 0));
        addLiveData(LiveDataRequest.Cylinder2Adj, analog(0x4A31, NumberType.SINT_16, 2000.0 / 32000.0, 0));
        addLiveData(LiveDataRequest.Cylinder3Adj, analog(0x4A32, NumberType.SINT_16, 2000.0 / 32000.0, 0));
        addLiveData(LiveDataRequest.Cylinder4Adj, analog(0x4A33, NumberType.SINT_16, 2000.0 / 32000.0, 0));
        addLiveData(LiveDataRequest.Cylinder5Adj, analog(0x4A34, NumberType.SINT_16, 2000.0 / 32000.0, 0));
        addLiveData(LiveDataRequest.Cylinder6Adj, analog(0x4A35, NumberType.SINT_16, 2000.0 / 32000.0, 0));
    }

    /**
     * Assigns every job field, which are blank finals and so must each be set exactly once here,
     * then registers the jobs.
     */
    public DME8FF_R(CarAdapter adapter) {
        super(adapter, new FSeriesErrorMemoryHandler());

        // The fixed bytes share the 87 12 F1 31 01 F0 30 prefix of ADAPT_RESET_TMPL and have 00 10
        // 00 in place of its three parameter slots.
        SF_BATTERY_REGISTRATION = new JobRequest(Ecu.JobRequestType.SF_BATTERY_REGISTRATION, 4,
                HexString.toBytes("87 12 F1 31 01 F0 30 00 10 00")
        );

        // Start and clean-up commands share the fan spec's address, and the clean-up is set for
        // 20000 ms, that is 20 s. The fan PWM and coolant temperature readings are attached as
        // related data.
        SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_FAN_CONTROL,
                COMP_CTRL_1_TMPL, ENGINE_FAN_CTRL_SPEC.getAddr())
                .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, ENGINE_FAN_CTRL_SPEC, 10, 90, 10))
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr()))
                .addRelatedDataRequests(LiveDataRequest.ElectricFanPwm)
                .addRelatedDataRequests(LiveDataRequest.CoolantTemperature)
                .setCleanUpAfterMs(20000)
                .cleanOmissionAllowed(true)
                .build();

        // Built like the fan job, with only the throttle body position attached as related data.
        THROTTLE_BODY_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_THROTTLE_BODY_CONTROL,
                COMP_CTRL_1_TMPL, THROTTLE_BODY_CTRL_SPEC.getAddr())
                .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, THROTTLE_BODY_CTRL_SPEC, 10, 90, 10))
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CTRL_SPEC.getAddr()))
                .addRelatedDataRequests(LiveDataRequest.ThrottleBodyPosition)
                .setCleanUpAfterMs(20000)
                .cleanOmissionAllowed(true)
                .build();

        // Uses the literal address 0x60C3 for both start and clean-up, and COMP_CTRL_STATUS_SPEC,
        // which comes from a supertype; no clean-up delay is set.
        SF_AIR_INLET_FLAP_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_AIR_INLET_FLAP_CTRL, COMP_CTRL_1_TMPL, 0x60C3)
                .addParam(new JobParameter(Ecu.AdaptationRequest.AirInletFlapActivationRequested, COMP_CTRL_STATUS_SPEC, 0, 1, 0))
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(0x60C3))
                .cleanOmissionAllowed(true)
                .build();

        // The target address comes from EXHAUST_FLAP_CTRL_SPEC, while EX_FLAP_CTRL_STATUS_SPEC
        // supplies the choice labels for the parameter.
        SF_EXHAUST_FLAP_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_EXHAUST_FLAP_CONTROL, COMP_CTRL_1_TMPL, EXHAUST_FLAP_CTRL_SPEC.getAddr())
                .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, EX_FLAP_CTRL_STATUS_SPEC, 10, 90, 10))
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(EXHAUST_FLAP_CTRL_SPEC.getAddr()))
                .cleanOmissionAllowed(true)
                .build();

        // Maps each single-bit ADAPT_ID mask to the description of its engine adaptation. It must
        // be assigned before SF_ENGINE_ADAPT_RESET below reads it, because Java rejects reading a
        // blank final before it is assigned.
        ADAPT_RESET_SPEC = new ChoiceValueSpec(NumberType.UINT_32, 0, 1.0, 0, new ChoiceDataFormatter.Builder()
                .add(ADAPT_ID_LAMBDA_CTRL, MotorEcu.EngineAdaptation.ADAPT_LAMBDA_CONTROL.getDescription())
                .add(ADAPT_ID_THROTTLE, MotorEcu.EngineAdaptation.ADAPT_THROTTLE.getDescription())
                .add(ADAPT_ID_INTAKE_MOD, MotorEcu.EngineAdaptation.ADAPT_INTAKE_MANIFOLD_MODEL.getDescription())
                .add(ADAPT_ID_TANK_VENTING, MotorEcu.EngineAdaptation.ADAPT_TANK_VENTING.getDescription())
                .add(ADAPT_ID_LAMBDA_SENSORS, MotorEcu.EngineAdaptation.ADAPT_LAMBDA_SENSORS.getDescription())
                .add(ADAPT_ID_KNOCK_COMB, MotorEcu.EngineAdaptation.ADAPT_KNOCKING_COMBUSTION.getDescription())
                .add(ADAPT_ID_IDLE_SPEED, MotorEcu.EngineAdaptation.ADAPT_IDLE_SPEED.getDescription())
                .add(ADAPT_ID_VVT, MotorEcu.EngineAdaptation.ADAPT_VVT.getDescription())
                .add(ADAPT_ID_VARIANTS, MotorEcu.EngineAdaptation.ADAPT_LEARNED_VARIANTS.getDescription())
                .add(ADAPT_ID_OCTANE_NUMBER, MotorEcu.EngineAdaptation.ADAPT_OCTANE_NUMBER.getDescription())
                .add(ADAPT_ID_HP_FUEL_PUMP, MotorEcu.EngineAdaptation.ADAPT_HP_FUEL_PUMP.getDescription())
                .add(ADAPT_ID_LOAD_CTRL, MotorEcu.EngineAdaptation.ADAPT_LOAD_CONTROL.getDescription())
                .add(ADAPT_ID_CYLINDER_EQUALIZATION, MotorEcu.EngineAdaptation.ADAPT_CYLINDER_EQUALIZATION.getDescription())
                .add(ADAPT_ID_COMBUSTION_CONTROL, MotorEcu.EngineAdaptation.ADAPT_COMBUSTION_CONTROL.getDescription())
                .add(ADAPT_ID_SEG_TIME, MotorEcu.EngineAdaptation.ADAPT_SEGMENT_TIME.getDescription())
                .add(ADAPT_ID_VANOS, MotorEcu.EngineAdaptation.ADAPT_VANOS.getDescription())
                .build());

        // Address 0 is passed because ADAPT_RESET_TMPL has no address placeholders; the parameter
        // is given 0 and 0xffffff, the largest value three bytes hold, and minResponseLength is
        // set to 3.
        SF_ENGINE_ADAPT_RESET = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_ADAPT_RESET_1, ADAPT_RESET_TMPL, 0)
                .addParam(new JobParameter(Ecu.AdaptationRequest.EngineAdaptation, ADAPT_RESET_SPEC, 0, 0xffffff, 0))
                .minResponseLength(3)
                .build();

        // Registration comes only after every job is built, so no registered field is still
        // unassigned.
        registerServiceFunction(SF_BATTERY_REGISTRATION);
        registerServiceFunction(THROTTLE_BODY_CTRL);
        registerServiceFunction(SF_ENGINE_FAN_CTRL);
        registerServiceFunction(SF_AIR_INLET_FLAP_CTRL);
        registerServiceFunction(SF_EXHAUST_FLAP_CTRL);
        registerServiceFunction(SF_ENGINE_ADAPT_RESET);
    }

    /**
     * Fixes the value position to DATA_OFFSET for every template-read spec, matching what
     * getEcuLiveDataOffset reports.
     */
    private static AnalogValueSpec analog(int addr, NumberType nt, double scale, double offset) {
        return new AnalogValueSpec(addr, nt, DATA_OFFSET, scale, offset);
    }

    /**
     * The request's address and length slots come from the spec itself, so the address and
     * NumberType given to analog() decide both what is read and how many bytes are requested.
     */
    private static final void addLiveData(LiveDataRequest cd, LiveDataSpecification specification) {
        CD_CMDS.put(cd, new LiveDataCommand(cd, LIVE_READ_TMPL.format(specification.getAddr(), specification.getRawDataType().getNoOfBytes()), specification));
    }

    /**
     * Stores the command string as given, without template formatting, for items such as the
     * battery values.
     */
    private static final void addLiveData(LiveDataRequest cd, String command, LiveDataSpecification specification) {
        CD_CMDS.put(cd, new LiveDataCommand(cd, command, specification));
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return CD_CMDS;
    }

    /**
     * Blank finals like this are assigned and registered in the constructor, before any use.
     */
    private final JobRequest SF_ENGINE_FAN_CTRL;

    private final JobRequest THROTTLE_BODY_CTRL;

    @Override
    public int getEcuLiveDataOffset() {
        return DATA_OFFSET;
    }

    /**
     * Built per instance in the constructor from the current ADAPT_ID masks and then given to the
     * adaptation reset job.
     */
    private final LiveDataSpecification ADAPT_RESET_SPEC;
    final JobRequest SF_ENGINE_ADAPT_RESET;

    @Override
    public boolean hasDpf() {
        return false;
    }

    @Override
    public boolean hasNox() {
        return false;
    }

    /**
     * Package-private blank finals, assigned and registered in the constructor like
     * SF_ENGINE_ADAPT_RESET.
     */
    final JobRequest SF_BATTERY_REGISTRATION;
    final JobRequest SF_AIR_INLET_FLAP_CTRL;

    final JobRequest SF_EXHAUST_FLAP_CTRL;
}
