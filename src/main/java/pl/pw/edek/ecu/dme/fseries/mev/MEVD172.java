/*
 * Describes an engine control unit that offers live-data reads and four service functions: battery
 * registration, engine fan control, throttle-body control and adaptation reset. The live-data
 * commands sit in one static map, filled once by the static block, each read built from
 * LIVE_READ_TMPL with the value's address and byte count. The constructor builds the service
 * requests per instance. The two component-control requests pair a start command with a clean-up
 * command on the same address. The adaptation reset takes one identifier of at most 0xFFFFFF,
 * chosen from the ADAPT_ID constants. Base-class code reaches the map and the response offset
 * through the two overrides.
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
import pl.pw.edek.ecu.dme.FSeriesDmeLiveDataBlockAdapter;
import pl.pw.edek.ecu.engine.petrol.N55PetrolEngine;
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

public class MEVD172 extends MotorEcu implements N55PetrolEngine, FSeriesCbsHandler, FSeriesPmHandler, FSeriesDmeLiveDataBlockAdapter {

    /**
     * Used by every analog spec and by both control specs, and returned by getEcuLiveDataOffset;
     * changing it moves all of them together.
     */
    private static final int DATA_OFFSET = 6;
    /**
     * Static, so it is filled once when the class loads and is shared by every instance; keyed by
     * the live-data request.
     */
    private static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();
    /**
     * registerLiveDataCommand fills this with the spec's address as the first argument and its raw
     * byte count as the second.
     */
    private static final CommandTemplate LIVE_READ_TMPL = new CommandTemplate("88 12 F1 2C 01 F3 00 {A1} {A0} 01 {B0}");
    /**
     * Used for the throttle body, whose spec is UINT_16, so the control value takes two
     * placeholders here.
     */
    private static final CommandTemplate COMP_CTRL_1_TMPL = new CommandTemplate("87 12 F1 2F 60 {A0} 03 {B1} {B0} 0A");
    /**
     * Used for the engine fan, whose spec is UINT_8; one byte is fixed to FF and the control value
     * fills only {B0}.
     */
    private static final CommandTemplate COMP_CTRL_2_TMPL = new CommandTemplate("87 12 F1 2F 60 {A0} 03 FF {B0} 0A");
    /**
     * Formatted with the same address as the start command and sent as the clean-up command of
     * each control request.
     */
    private static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("84 12 F1 2F 60 {A0} 00");
    /**
     * The adaptation identifier fills three byte placeholders, which matches the 0 to 0xFFFFFF
     * bound set on the reset parameter.
     */
    private static final CommandTemplate ADAPT_RESET_TMPL = new CommandTemplate("87 12 F1 31 01 F0 30 {B2} {B1} {B0}");
    /**
     * Serves twice: its address fills the control template, and the spec itself describes the
     * requested control value.
     */
    private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC = new AnalogValueSpec(0x00DA, UINT_8, DATA_OFFSET, 0.390625, 0);
    private static final LiveDataSpecification THROTTLE_BODY_CTRL_SPEC = new AnalogValueSpec(0x002a, UINT_16, DATA_OFFSET, 0.0015259021896696422, 0);

    final JobRequest SF_BATTERY_REGISTRATION;
    private final JobRequest SF_ENGINE_FAN_CTRL;
    private final JobRequest THROTTLE_BODY_CTRL;
    /**
     * An instance field, because it is built in the constructor from the current ADAPT_ID values.
     */
    private final LiveDataSpecification ADAPT_RESET_SPEC;
    final JobRequest SF_ENGINE_ADAPT_RESET;

    /**
     * Each identifier sets a single bit. This group uses bits 16 to 23; for example 0x10000 is bit
     * 16 and 0x800000 is bit 23. These fields are static and not final, so the constructor reads
     * whatever values they hold when an instance is created.
     */
    public static int ADAPT_ID_IDLE_SPEED = 0x10000;
    public static int ADAPT_ID_KNOCK_COMB = 0x20000;
    public static int ADAPT_ID_LAMBDA_SENSOR = 0x40000;
    public static int ADAPT_ID_TANK_VENTING = 0x80000;
    public static int ADAPT_ID_INTAKE_MOD = 0x100000;
    public static int ADAPT_ID_THROTTLE = 0x200000;
    public static int ADAPT_ID_LAMBDA_CTRL = 0x400000;
    public static int ADAPT_ID_EGR = 0x800000;

    /**
     * This group uses bits 8 to 15 of the identifier, from 0x100 for bit 8 to 0x8000 for bit 15.
     */
    public static int ADAPT_ID_LOAD_CTRL = 0x100;
    public static int ADAPT_ID_NOX_SENS = 0x200;
    public static int ADAPT_ID_SECONDARY_AIR = 0x400;
    public static int ADAPT_ID_HP_FUEL_PUMP = 0x800;
    public static int ADAPT_ID_OCTANE_NUMBER = 0x2000;
    public static int ADAPT_ID_VARIANTS = 0x4000;
    public static int ADAPT_ID_VVT = 0x8000;

    /**
     * This group uses bits 0 to 2 of the identifier.
     */
    public static int ADAPT_ID_VANOS = 0x1;
    public static int ADAPT_ID_SEG_TIME = 0x2;
    public static int ADAPT_ID_COMB_CTRL = 0x4;




    public MEVD172(CarAdapter adapter) {
        super(adapter, new FSeriesErrorMemoryHandler());

        // The request bytes are fixed, so this job takes no parameter.
        SF_BATTERY_REGISTRATION = new JobRequest(Ecu.JobRequestType.SF_BATTERY_REGISTRATION, 4,
                new byte[][]{HexString.toBytes("87 12 F1 31 01 F0 30 00 10 00")});

        // The spec's address fills {A0} of both the start and the clean-up command. The requested
        // percentage is bounded to 10 to 90. The clean-up is set for 20000 ms, that is 20 s. Both
        // related requests, ElectricFanPwm and CoolantTemperature, have entries in the static map.
        SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_FAN_CONTROL,
                COMP_CTRL_2_TMPL,                                   // command
                ENGINE_FAN_CTRL_SPEC.getAddr())               // additional param
                .addParam(new JobParameter(
                        Ecu.AdaptationRequest.ControlValueRequestedPct, // parameter type
                        ENGINE_FAN_CTRL_SPEC,     // parameter
                        10, 90,         // lower and upper bound of control value request
                        10
                ))
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr()))
                .addRelatedDataRequests(MotorEcu.LiveDataRequest.ElectricFanPwm)
                .addRelatedDataRequests(MotorEcu.LiveDataRequest.CoolantTemperature)
                .setCleanUpAfterMs(20000)
                .cleanOmissionAllowed(true)
                .build();

        // Built like the fan request, but with the two-byte template to match the UINT_16 spec.
        // Its related request, ThrottleBodyPosition, is registered in the static map.
        THROTTLE_BODY_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_THROTTLE_BODY_CONTROL,
                COMP_CTRL_1_TMPL,                                   // command
                THROTTLE_BODY_CTRL_SPEC.getAddr())               // additional param
                .addParam(new JobParameter(
                        Ecu.AdaptationRequest.ControlValueRequestedPct, // parameter type
                        THROTTLE_BODY_CTRL_SPEC,     // parameter
                        10, 90,         // lower and upper bound of control value request
                        10
                ))
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CTRL_SPEC.getAddr()))
                .addRelatedDataRequests(MotorEcu.LiveDataRequest.ThrottleBodyPosition)
                .setCleanUpAfterMs(20000)
                .cleanOmissionAllowed(true)
                .build();


        // Pairs each listed identifier with the description of an EngineAdaptation, so a chosen
        // description resolves to the bit value sent in the reset command.
        ADAPT_RESET_SPEC = new ChoiceValueSpec(UINT_32, 0, 1, 0,
                new ChoiceDataFormatter.Builder()
                        .add(ADAPT_ID_IDLE_SPEED, MotorEcu.EngineAdaptation.ADAPT_IDLE_SPEED.getDescription())
                        .add(ADAPT_ID_KNOCK_COMB, MotorEcu.EngineAdaptation.ADAPT_KNOCKING_COMBUSTION.getDescription())
                        .add(ADAPT_ID_LAMBDA_SENSOR, MotorEcu.EngineAdaptation.ADAPT_LAMBDA_SENSORS.getDescription())
                        .add(ADAPT_ID_INTAKE_MOD, MotorEcu.EngineAdaptation.ADAPT_INTAKE_MANIFOLD_MODEL.getDescription())
                        .add(ADAPT_ID_THROTTLE, MotorEcu.EngineAdaptation.ADAPT_THROTTLE.getDescription())
                        .add(ADAPT_ID_LAMBDA_CTRL, MotorEcu.EngineAdaptation.ADAPT_LAMBDA_CONTROL.getDescription())
                        .add(ADAPT_ID_LOAD_CTRL, MotorEcu.EngineAdaptation.ADAPT_LOAD_CONTROL.getDescription())
                        .add(ADAPT_ID_NOX_SENS, MotorEcu.EngineAdaptation.ADAPT_NOX_SENSOR.getDescription())
                        .add(ADAPT_ID_SECONDARY_AIR, MotorEcu.EngineAdaptation.ADAPT_SECONDARY_AIR.getDescription())
                        .add(ADAPT_ID_HP_FUEL_PUMP, MotorEcu.EngineAdaptation.ADAPT_HP_FUEL_PUMP.getDescription())
                        .add(ADAPT_ID_OCTANE_NUMBER, MotorEcu.EngineAdaptation.ADAPT_OCTANE_NUMBER.getDescription())
                        .add(ADAPT_ID_VARIANTS, MotorEcu.EngineAdaptation.ADAPT_LEARNED_VARIANTS.getDescription())
                        .add(ADAPT_ID_VVT, MotorEcu.EngineAdaptation.ADAPT_VVT.getDescription())
                        .add(ADAPT_ID_VANOS, MotorEcu.EngineAdaptation.ADAPT_VANOS.getDescription())
                        .add(ADAPT_ID_SEG_TIME, MotorEcu.EngineAdaptation.ADAPT_SEGMENT_TIME.getDescription())
                        .add(ADAPT_ID_COMB_CTRL, MotorEcu.EngineAdaptation.ADAPT_COMBUSTION_CONTROL.getDescription())
                        .build()
        );

        // The identifier is bounded to 0 through 0xFFFFFF, the largest value three bytes hold.
        // Responses must be at least three bytes long.
        SF_ENGINE_ADAPT_RESET = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_ADAPT_RESET_1,
                ADAPT_RESET_TMPL,                                   // command
                0)               // additional param
                .addParam(new JobParameter(
                        Ecu.AdaptationRequest.EngineAdaptation,
                        ADAPT_RESET_SPEC,     // parameter
                        0, 0xFFFFFF,         // lower and upper bound of the adaptation id
                        0))
                .minResponseLength(3)
                .build();

        // All four requests must be built above before they are registered here, since the final
        // fields are assigned only once in this constructor.
        registerServiceFunction(SF_BATTERY_REGISTRATION);
        registerServiceFunction(THROTTLE_BODY_CTRL);
        registerServiceFunction(SF_ENGINE_FAN_CTRL);
        registerServiceFunction(SF_ENGINE_ADAPT_RESET);
    }

    /**
     * Applies the class-wide DATA_OFFSET so that no live-data entry can use a different response
     * offset.
     */
    private static AnalogValueSpec analog(int addr, NumberType numberType, double multiplier, double offset) {
        return new AnalogValueSpec(addr, numberType, DATA_OFFSET, multiplier, offset);
    }

    /**
     * Keys the command by its request, so a second registration of the same request replaces the
     * first through HashMap.put.
     */
    private static final void registerLiveDataCommand(MotorEcu.LiveDataRequest ld, LiveDataSpecification spec) {
        CD_CMDS.put(ld, new LiveDataCommand(
                ld,
                LIVE_READ_TMPL.format(spec.getAddr(), spec.getRawDataType().getNoOfBytes()),
                spec));
    }

    static {
        // Must stay below the CD_CMDS and LIVE_READ_TMPL declarations, because static initializers
        // run in text order and both must already exist when this block runs.
        registerLiveDataCommand(MotorEcu.LiveDataRequest.BatteryVoltage, analog(0x586A, UINT_16, 0.00025, 6));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.CoolantTemperature, analog(0x4300, UINT_8, 0.75, -48));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.Rpm, analog(0x4807, UINT_16, 0.25, 0d));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.Mileage, analog(0x58A1, UINT_32, 1.0, 0d));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.OilTemperature, analog(0x4402, UINT_16, 0.75, -48));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.AirIntakeTemperature, analog(0x580F, UINT_8, 0.75, -48));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.AirAmbientTemperature, analog(0x5817, UINT_8, 0.75, -48));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.AirMassActual, analog(0x5818, UINT_8, 4, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.BoostPressureActual, analog(0x4205, UINT_16, 0.078125, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.BoostPressureExpected, analog(0x4ab0, UINT_16, 0.0390625, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.TurbochargerActuator, analog(0x4AAB, UINT_16, 0.00152588, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.ExhaustGasTempCat1, analog(0x582F, UINT_8, 5, -50));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.VehicleSpeed, analog(0x4ab1, UINT_16, 0.0078125d, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.Lambda1, analog(0x5889, UINT_16, 0.00024414, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.BatteryStateOfCharge, analog(0x460E, UINT_16, 0.004, -100));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.OilPressureActual, analog(0x586F, SINT_16, 1.0, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.OilPressureExpected, analog(0x5862, UINT_16, 1.0, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.AccelerationPedalPos, analog(0x5814, UINT_8, 0.39215687, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.FuelLevel, analog(0x583B, UINT_8, 1, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.AtmosphericPressure, analog(0x4201, UINT_16, 0.0390625, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.FuelPressureLowStage, analog(0x58F3, UINT_16, 1, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.RailPressureActual, analog(0x58EF, UINT_16, 0.005, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.BatteryCurrent, analog(0x5852, UINT_16, -0.02, 200));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.GeneratorCurrent, analog(0x4604, UINT_8, 1, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.TorqueActual, analog(0x58D0, UINT_8, 0.390625, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.TorqueExpected, analog(0x58CF, SINT_16, 0.0625, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.OperatingHoursCounter, analog(0x4ab4, UINT_32, 0.000027777777777777777777777777777778, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.IgnitionAngleCyl1, analog(0x580E, SINT_8, 0.75, 0));

        registerLiveDataCommand(MotorEcu.LiveDataRequest.ThrottleBodyPosition, analog(0x4600, SINT_16, 0.024414, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.ThrottleBodyPositionExpected, analog(0x4601, UINT_16, 0.001526, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.OilLevel, analog(0x4409, UINT_8, 0.29296875, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.OilLevelShortTerm, analog(0x440F, UINT_8, 0.29296875, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.OilLevelLongTerm, analog(0x5865, UINT_8, 0.29296875, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.IntakeAbsolutePressure, analog(0x580B, UINT_16, 0.0390625, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.WaterPumpRotationSpeed, analog(0x58EA, UINT_8, 1, 0));
        // Same key as the line above, so this entry replaces it, and 0x4306 is the address read
        // for WaterPumpRotationSpeed.
        registerLiveDataCommand(MotorEcu.LiveDataRequest.WaterPumpRotationSpeed, analog(0x4306, UINT_8, 1, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.TransmissionActualGear, analog(0x5881, UINT_8, 1, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.ElectricFanPwm, analog(0x587F, UINT_8, 0.390625, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.ThermostatPwm, analog(0x4A74, SINT_16, 0.1, 0));
        // The addresses do not follow cylinder order: 0x4B23 to 0x4B25 map to cylinders 1, 5 and
        // 3, and 0x4B30 to 0x4B32 map to cylinders 6, 2 and 4. Keep each pairing as written when
        // editing.
        registerLiveDataCommand(MotorEcu.LiveDataRequest.MisfiresOverLifetimeCyl1, analog(0x4B23, UINT_16, 1, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.MisfiresOverLifetimeCyl5, analog(0x4B24, UINT_16, 1, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.MisfiresOverLifetimeCyl3, analog(0x4B25, UINT_16, 1, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.MisfiresOverLifetimeCyl6, analog(0x4B30, UINT_16, 1, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.MisfiresOverLifetimeCyl2, analog(0x4B31, UINT_16, 1, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.MisfiresOverLifetimeCyl4, analog(0x4B32, UINT_16, 1, 0));
        // Unlike the misfire counters, these addresses run in cylinder order, from 0x4a30 for
        // cylinder 1 to 0x4a35 for cylinder 6.
        registerLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder1Adj, analog(0x4a30, SINT_16, 0.006316, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder2Adj, analog(0x4a31, SINT_16, 0.006316, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder3Adj, analog(0x4a32, SINT_16, 0.006316, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder4Adj, analog(0x4a33, SINT_16, 0.006316, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder5Adj, analog(0x4a34, SINT_16, 0.006316, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder6Adj, analog(0x4a35, SINT_16, 0.006316, 0));
    }


    /**
     * Returns the shared static map itself, not a copy, so a change made through it is seen by
     * every instance.
     */
    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return CD_CMDS;
    }

    /**
     * Must match the offset that analog() passes to each spec; both read DATA_OFFSET.
     */
    @Override
    public int getEcuLiveDataOffset() {
        return DATA_OFFSET;
    }

    /**
     * Fixed answer for this unit; it does not query the car.
     */
    @Override
    public boolean hasDpf() {
        return false;
    }

    /**
     * Fixed answer, even though the reset choices include a NOx sensor adaptation.
     */
    @Override
    public boolean hasNox() {
        return false;
    }
}
