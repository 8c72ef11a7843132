/*
 * Defines the diagnostic commands for one engine control unit. A class-wide table of live-data
 * read commands is filled once in the static initializer. The constructor registers five service
 * jobs. Each table entry pairs a request key with a read command built from LIVE_READ_TMPL and
 * with the spec that describes the reply, and getEcuLiveDataCommands hands that table to the
 * MotorEcu base. The service jobs are built as instance fields from the component-control and
 * adaptation-reset templates, so they already exist when the constructor body registers them.
 */
package pl.pw.edek.ecu.dme.fseries.dme;

import static pl.pw.edek.HexString.toBytes;
import static pl.pw.edek.interf.ecu.Ecu.AdaptationRequest.AirInletFlapActivationRequested;
import static pl.pw.edek.interf.ecu.Ecu.AdaptationRequest.ControlValueRequestedPct;
import static pl.pw.edek.interf.ecu.MotorEcu.EngineAdaptation.*;
import static pl.pw.edek.interf.ecu.MotorEcu.LiveDataRequest.*;
import static pl.pw.edek.interf.livedata.NumberType.*;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.dme.FSeriesDmeLiveDataBlockAdapter;
import pl.pw.edek.ecu.engine.petrol.B38PetrolEngine;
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

public class DME_BX8 extends MotorEcu implements B38PetrolEngine, FSeriesCbsHandler,
        FSeriesPmHandler, FSeriesDmeLiveDataBlockAdapter {

    /**
     * Shared data offset passed into every AnalogValueSpec built here, both the two control specs
     * and every entry made through analog().
     */
    private static final int DATA_OFFSET = 6;

    // data commands:
    private static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();
    /**
     * addLiveDataCommand formats this template with two arguments: the spec's address and the byte
     * count of the spec's raw number type.
     */
    private static final CommandTemplate LIVE_READ_TMPL = new CommandTemplate(
            "88 12 F1 2C 01 F3 00 {A1} {A0} 01 {B0}");
    /**
     * Start-of-control template shared by the fan, throttle and air-flap jobs, each formatting it
     * with its own component address.
     */
    private static final CommandTemplate COMP_CTRL_1_TMPL = new CommandTemplate("86 12 F1 2F {A1} {A0} 03 {B1} {B0}"); // 3: short term adj
    /**
     * Matching end-of-control template; each control job formats it with the same address it
     * started with and uses the result as its clean-up command.
     */
    private static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("84 12 F1 2F {A1} {A0} 00");

    // spec:
    private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC = new AnalogValueSpec(0x60DA, NumberType.UINT_16, DATA_OFFSET, 0.001525878906250, 0);
    /**
     * Control spec for the throttle job, at 0x602A; this is a different address from the 0x4600
     * used to read ThrottleBodyPosition.
     */
    private static final LiveDataSpecification THROTTLE_BODY_CTRL_SPEC = new AnalogValueSpec(0x602A, NumberType.UINT_16, DATA_OFFSET, 0.024414062500000, 0.0);

    // adaptation reset:
    private static final CommandTemplate ADAPT_RESET_TMPL = new CommandTemplate(
            "87 12 F1 31 01 F0 30 {B2} {B1} {B0}");
    /**
     * Maps each of the eleven adaptation ids to the description of its matching EngineAdaptation
     * constant, for the reset job's parameter. It is an instance field yet reads the static ids
     * declared below; static fields are set when the class loads, before any instance exists, so
     * the ids already hold their values here.
     */
    private final LiveDataSpecification ADAPT_RESET_SPEC = new ChoiceValueSpec(
            NumberType.UINT_32, 0, 1, 0,
            new ChoiceDataFormatter.Builder()
                    .add(ADAPT_ID_LAMBDA_CTRL, ADAPT_LAMBDA_CONTROL.getDescription())
                    .add(ADAPT_ID_THROTTLE, ADAPT_THROTTLE.getDescription())
                    .add(ADAPT_ID_INTAKE_MOD, ADAPT_INTAKE_MANIFOLD_MODEL.getDescription())
                    .add(ADAPT_ID_KNOCK_COMB, ADAPT_KNOCKING_COMBUSTION.getDescription())
                    .add(ADAPT_ID_IDLE_SPEED, ADAPT_IDLE_SPEED.getDescription())
                    .add(ADAPT_ID_VVT, ADAPT_VVT.getDescription())
                    .add(ADAPT_ID_VARIANTS, ADAPT_LEARNED_VARIANTS.getDescription())
                    .add(ADAPT_ID_HP_FUEL_PUMP, ADAPT_HP_FUEL_PUMP.getDescription())
                    .add(ADAPT_ID_LOAD_CTRL, ADAPT_LOAD_CONTROL.getDescription())
                    .add(ADAPT_ID_SEG_TIME, ADAPT_SEGMENT_TIME.getDescription())
                    .add(ADAPT_ID_VANOS, ADAPT_VANOS.getDescription())
                    .build()
    );

    // adaptation ids:
    public static int ADAPT_ID_LAMBDA_CTRL = 0x400000;
    /**
     * Each id is one distinct bit of a 24-bit value, matching the three {B2} {B1} {B0} bytes of
     * the reset template; ids OR'd together stay inside the parameter's 0..0xFFFFFF range, e.g.
     * ADAPT_ID_THROTTLE | ADAPT_ID_VANOS = 0x200001.
     */
    public static int ADAPT_ID_THROTTLE = 0x200000;
    public static int ADAPT_ID_INTAKE_MOD = 0x100000;      // Intake Manifold modulation (distribution air flaps)
    public static int ADAPT_ID_KNOCK_COMB = 0x020000;
    public static int ADAPT_ID_IDLE_SPEED = 0x010000;
    public static int ADAPT_ID_VVT = 0x008000;
    public static int ADAPT_ID_VARIANTS = 0x004000;
    public static int ADAPT_ID_HP_FUEL_PUMP = 0x000800;
    public static int ADAPT_ID_LOAD_CTRL = 0x000100;
    public static int ADAPT_ID_SEG_TIME = 0x000002;
    public static int ADAPT_ID_VANOS = 0x000001;

    /**
     * Fixed request with no template: its bytes equal the reset template's prefix, with 00 10 00
     * in the three positions the template leaves to {B2} {B1} {B0}.
     */
    final JobRequest SF_BATTERY_REGISTRATION = new JobRequest(
            Ecu.JobRequestType.SF_BATTERY_REGISTRATION,
            4,
            new byte[][]{toBytes("87 12 F1 31 01 F0 30 00 10 00")});

    /**
     * Fan control takes one percentage parameter on ENGINE_FAN_CTRL_SPEC. Fan PWM and coolant
     * temperature are its related readings, and both are keys in CD_CMDS. The end-of-control
     * command is set for 20000 ms, i.e. 20 s.
     */
    private final JobRequest SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_ENGINE_FAN_CONTROL,
            COMP_CTRL_1_TMPL,
            ENGINE_FAN_CTRL_SPEC.getAddr())
            .addParam(new JobParameter(ControlValueRequestedPct, ENGINE_FAN_CTRL_SPEC, 10d, 90d, 10d))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr()))
            .addRelatedDataRequests(ElectricFanPwm)
            .addRelatedDataRequests(CoolantTemperature)
            .setCleanUpAfterMs(20000)
            .cleanOmissionAllowed(true)
            .build();

    /**
     * Throttle control mirrors the fan job, with throttle position as its only related reading.
     */
    private final JobRequest THROTTLE_BODY_CTRL = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_THROTTLE_BODY_CONTROL,
            COMP_CTRL_1_TMPL,
            THROTTLE_BODY_CTRL_SPEC.getAddr())
            .addParam(new JobParameter(ControlValueRequestedPct, THROTTLE_BODY_CTRL_SPEC, 10d, 90d, 10d))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CTRL_SPEC.getAddr()))
            .addRelatedDataRequests(ThrottleBodyPosition)
            .setCleanUpAfterMs(20000)
            .cleanOmissionAllowed(true)
            .build();

    /**
     * Takes a 0/1 activation value rather than a percentage and uses 0x60C3 directly for both the
     * start and end commands. Unlike the fan and throttle jobs, it sets no clean-up delay and no
     * related readings.
     */
    final JobRequest SF_AIR_INLET_FLAP_CTRL = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_AIR_INLET_FLAP_CTRL,
            COMP_CTRL_1_TMPL,
            0x60C3)
            .addParam(new JobParameter(AirInletFlapActivationRequested, COMP_CTRL_STATUS_SPEC, 0, 1, 0))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(0x60C3))
            .cleanOmissionAllowed(true)
            .build();

    /**
     * Address 0 is passed because the reset template has no {A} placeholders, only {B} ones. The
     * parameter spans 0 to 0xFFFFFF, which is three bytes, and its choices come from
     * ADAPT_RESET_SPEC. minResponseLength(3) sets the shortest reply this job expects.
     */
    final JobRequest SF_ENGINE_ADAPT_RESET = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_ENGINE_ADAPT_RESET_1,
            ADAPT_RESET_TMPL,
            0)
            .addParam(new JobParameter(Ecu.AdaptationRequest.EngineAdaptation, ADAPT_RESET_SPEC, 0d, 0xFF_FF_FF, 0))
            .minResponseLength(3)
            .build();


    /**
     * Java runs the instance-field initializers right after super returns, so every job registered
     * below is already built and non-null here.
     */
    public DME_BX8(CarAdapter adapter) {
        super(adapter, new FSeriesErrorMemoryHandler());
        registerServiceFunction(SF_BATTERY_REGISTRATION);
        registerServiceFunction(THROTTLE_BODY_CTRL);
        registerServiceFunction(SF_ENGINE_FAN_CTRL);
        registerServiceFunction(SF_AIR_INLET_FLAP_CTRL);
        registerServiceFunction(SF_ENGINE_ADAPT_RESET);
    }

    /**
     * Fixes the data offset to DATA_OFFSET, so each static entry only states its address, raw
     * type, multiplier and offset.
     */
    private static AnalogValueSpec analog(int addr, NumberType rawDataType, double multi, double offset) {
        return new AnalogValueSpec(addr, rawDataType, DATA_OFFSET, multi, offset);
    }

    /**
     * Builds the read command from the spec itself, so the address and byte count sent always
     * match the spec that describes the reply. HashMap.put replaces any earlier entry with the
     * same key.
     */
    private static final void addLiveDataCommand(LiveDataRequest ldr, LiveDataSpecification spec) {
        CD_CMDS.put(ldr, new LiveDataCommand(ldr, LIVE_READ_TMPL.format(spec.getAddr(), spec.getRawDataType().getNoOfBytes()), spec));
    }

    static {
        // Runs once at class load; CD_CMDS and LIVE_READ_TMPL are declared above this block, so
        // they are initialized before it uses them.
        addLiveDataCommand(BatteryVoltage, analog(0x586A, UINT_16, 0.00025d, +6.0d));
        addLiveDataCommand(CoolantTemperature, analog(0x4300, UINT_8, 0.75d, -48.0d));
        addLiveDataCommand(Rpm, analog(0x4807, UINT_16, 0.25d, 0d));
        addLiveDataCommand(Mileage, analog(0x58A1, UINT_32, 1d, 0d));
        addLiveDataCommand(OilTemperature, analog(0x4402, UINT_16, 0.75d, -48.0d));
        addLiveDataCommand(AirIntakeTemperature, analog(0x580F, UINT_8, 0.75d, -48.0d));
        addLiveDataCommand(AirAmbientTemperature, analog(0x5817, UINT_8, 0.75d, -48d));
        addLiveDataCommand(AirMassKgh, analog(0x4abc, UINT_16, 0.1, 0)); // kg/h
        addLiveDataCommand(AirMassExpectedKgh, analog(0x57a1, UINT_16, 0.1, 0)); // kg/h
        addLiveDataCommand(BoostPressureActual, analog(0x4205, UINT_16, 0.078125, 0));
        addLiveDataCommand(ExhaustGasTempCat1, analog(0x582F, UINT_8, 5, -50));
        addLiveDataCommand(VehicleSpeed, analog(0x4AB1, UINT_16, 0.0078125d, 0d)); // km/h
        addLiveDataCommand(Lambda1, analog(0x5889, UINT_16, 0.000244140625, 0d)); // lambda
        addLiveDataCommand(BatteryStateOfCharge, analog(0x460E, UINT_16, 0.004d, -100d)); // %
        addLiveDataCommand(OilPressureActual, analog(0x586F, SINT_16, 1d, 0)); // hPa
        addLiveDataCommand(OilPressureExpected, analog(0x5862, UINT_16, 1d, 0)); // hPa
        // 100 / 255d is double division, about 0.392157 per step; written as 100 / 255 it would be
        // integer division and give 0.
        addLiveDataCommand(AccelerationPedalPos, analog(0x5814, UINT_8, 100 / 255d, 0d)); // %
        addLiveDataCommand(FuelLevel, analog(0x583B, UINT_8, 1, 0)); // %
        addLiveDataCommand(AtmosphericPressure, analog(0x4201, UINT_16, 0.0390625, 0d)); // hPa
        addLiveDataCommand(FuelPressureLowStage, analog(0x58F3, UINT_16, 1d, 0)); // hPa ?
        addLiveDataCommand(RailPressureActual, analog(0x58EF, UINT_16, 0.005d, 0d)); // bar
        addLiveDataCommand(RailPressureExpected, analog(0x5837, UINT_16, 0.005d, 0d)); // bar
        addLiveDataCommand(BatteryCurrent, analog(0x4606, UINT_16, -0.08d, 200)); // A
        // 1d / 36000 is about 2.78e-5 per count; the leading 1d keeps this out of integer
        // division, which would give 0.
        addLiveDataCommand(OperatingHoursCounter, analog(0x4AB4, UINT_32, 1d / 36000, 0)); // h
        addLiveDataCommand(ThrottleBodyPosition, analog(0x4600, SINT_16, 0.024414062500000, 0.0)); // %
        addLiveDataCommand(ThrottleBodyPositionExpected, analog(0x4601, UINT_16, 0.001525878906250, 0.0));
        // 75d / 256 = 0.29296875 per step; all three oil-level entries use the same factor.
        addLiveDataCommand(OilLevel, analog(0x4409, UINT_8, 75d / 256, 0)); // %
        addLiveDataCommand(OilLevelShortTerm, analog(0x440F, UINT_8, 75d / 256, 0));  // %
        addLiveDataCommand(OilLevelLongTerm, analog(0x5865, UINT_8, 75d / 256, 0)); // %
        addLiveDataCommand(IntakeAbsolutePressure, analog(0x580B, UINT_16, 0.0390625, 0d)); // hPa

        // cleared:
        addLiveDataCommand(WaterPumpRotationSpeed, analog(0x58EA, UINT_8, 1d, 0d));
        addLiveDataCommand(TransmissionActualGear, analog(0x5881, UINT_8, 1d, 0d));
        addLiveDataCommand(TransmissionOilTemp, analog(0x4650, UINT_8,  0.75d, -48.0d));
        // 100 / 256d = 0.390625 per step, a different factor from the 100 / 255d used for the
        // pedal position.
        addLiveDataCommand(ElectricFanPwm, analog(0x587f, UINT_8, 100 / 256d, 0d));
        addLiveDataCommand(ThermostatPwm, analog(0x4A74, SINT_16, 0.1d, 0d));

        // vanos:
        addLiveDataCommand(CamshaftPositionIntake, analog(0x4506, UINT_16, 0.1, 0));
        addLiveDataCommand(CamshaftPositionExhaust, analog(0x4507, UINT_16, 0.1, 0));
        addLiveDataCommand(VvlEccentricShaftAngleBank1, analog(0x58A2, UINT_16, 0.1, 0));
        addLiveDataCommand(VvlEccentricShaftAngleExpectedBank1, analog(0x589E, UINT_16, 0.1, 0));

        // lambda adaptation:
        addLiveDataCommand(CorrectionInjectionTimeBank1, analog(0x5806, SINT_16, 3.0517578125e-5, 0));
        addLiveDataCommand(LambdaAdaptionMultiplicationBank1, analog(0x4a85, SINT_16, 3.0517578125e-5, 0));

        // lambda:
        addLiveDataCommand(Lambda1, analog(0x5889, UINT_16, 0.000244140625, 0d));
        addLiveDataCommand(LambdaExpected1, analog(0x4704, UINT_16, 0.000244140625, 0d));
        addLiveDataCommand(LambdaVoltage1, analog(0x4702, UINT_16, 0.000488281250, 0d));
        addLiveDataCommand(LambdaVoltageAfterCat1, analog(0x5849, UINT_8, 0.004882812500000, -1.0));

        // inj times:
        addLiveDataCommand(InjectionQuantityCyl1, analog(0x4522, UINT_16, 0.021194782108068466, 0));
        addLiveDataCommand(InjectionQuantityCyl2, analog(0x4523, UINT_16, 0.021194782108068466, 0));
        addLiveDataCommand(InjectionQuantityCyl3, analog(0x4524, UINT_16, 0.021194782108068466, 0));

        // cylinder misfires counters:
        addLiveDataCommand(MisfiresOverLifetimeCyl1, analog(0x4b23, UINT_16, 1, 0));
        addLiveDataCommand(MisfiresOverLifetimeCyl2, analog(0x4b24, UINT_16, 1, 0));
        addLiveDataCommand(MisfiresOverLifetimeCyl3, analog(0x4b25, UINT_16, 1, 0));

        addLiveDataCommand(Cylinder1Adj, analog(0x4a30, SINT_16, 0.00710545, 0));
        addLiveDataCommand(Cylinder2Adj, analog(0x4a31, SINT_16, 0.00710545, 0));
        addLiveDataCommand(Cylinder3Adj, analog(0x4a32, SINT_16, 0.00710545, 0));
    }

    /**
     * Returns the static map itself, so every instance and the B48 subclass's copy step all read
     * this one table.
     */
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
