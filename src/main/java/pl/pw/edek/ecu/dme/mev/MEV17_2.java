/*
 * Describes an engine control unit as a table of live-data commands plus two service jobs. A
 * static block fills ADAPTATIONS_1 and then the shared command map. ld turns each spec into a
 * request by filling LD_REQ_TMPL with the spec's address and raw byte count. Each instance builds
 * ENGINE_ADAPT_1_SPEC from ADAPTATIONS_1 and wraps it in a parametrized reset job on
 * ADAPT_1_REST_TMPL. The constructor registers that job together with battery registration, and
 * getEcuLiveDataCommands exposes the shared map to the MotorEcu base.
 */
package pl.pw.edek.ecu.dme.mev;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.dme.MSLiveDataBlockAdapter;
import pl.pw.edek.ecu.engine.petrol.N12PetrolEngine;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.ESeriesErrorMemoryHandler;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.cbs.ESeriesCbsHandler;
import pl.pw.edek.interf.ecu.pm.ESeriesPmHandler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.ChoiceValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class MEV17_2 extends MotorEcu implements N12PetrolEngine, ESeriesCbsHandler, ESeriesPmHandler,
        MSLiveDataBlockAdapter {

    /**
     * Built per instance before the constructor body runs, with a minimum response length of 4.
     */
    final JobRequest SF_BATTERY_REGISTRATION =
            new JobRequest.Builder(Ecu.JobRequestType.SF_BATTERY_REGISTRATION,
                    HexString.toBytes("85 12 F1 31 30 00 10 00")).minResponseLength(
                    4).build();
    /**
     * Shared by coolant, intake air and ambient temperature; oil temperature here uses 0.6 and
     * -1.0 instead.
     */
    private static final double TEMP_MULTIPLIER = 0.75;
    private static final double TEMP_OFFSET = -48.0;

    /**
     * Protected so MED17_2 builds its extra commands with the same template; ld fills its
     * placeholders from a spec's address and the byte count of its raw number type.
     */
    protected static final CommandTemplate LD_REQ_TMPL = new CommandTemplate("88 12 F1 2C F0 02 01 {B0} {A1} {A0} 01");
    /**
     * Template for SF_ENGINE_ADAPT_RESET_1, with three byte placeholders after its fixed bytes.
     */
    private static final CommandTemplate ADAPT_1_REST_TMPL = new CommandTemplate("85 12 F1 31 30 {B2} {B1} {B0}");
    /**
     * Must stay declared above SF_ENGINE_ADAPT_RESET_1, because instance initializers run in text
     * order and the job's parameter reads this field, which would still be null if declared later.
     */
    private final LiveDataSpecification ENGINE_ADAPT_1_SPEC =
            new ChoiceValueSpec(NumberType.UINT_32, 0, 1.0, 0.0, toChoice(ADAPTATIONS_1));
    /**
     * Has a single parameter for EngineAdaptation, typed by ENGINE_ADAPT_1_SPEC, so its choices
     * are the ADAPTATIONS_1 entries.
     */
    private final JobRequest SF_ENGINE_ADAPT_RESET_1 =
            new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_ADAPT_RESET_1, ADAPT_1_REST_TMPL, 0)
                    .addParam(new JobParameter(Ecu.AdaptationRequest.EngineAdaptation, ENGINE_ADAPT_1_SPEC, 0.0, 0x800000,
                            0))
                    .build();

    /**
     * Static, so all instances share one map filled once at class load, and MED17_2 copies this
     * same map.
     */
    private static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

    /**
     * Public, static and mutable; toChoice reads it each time an instance builds
     * ENGINE_ADAPT_1_SPEC, so its entries must be in place before construction.
     */
    public static Map<MotorEcu.EngineAdaptation, Integer> ADAPTATIONS_1 = new HashMap<>();

    static {
        // Static initializers run in text order, so ADAPTATIONS_1 and CD_CMDS, both declared
        // above, exist before this block fills them.
        ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_IDLE_SPEED, adaptToInt(sb(0), 0, 0));
        ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_KNOCKING_COMBUSTION, adaptToInt(sb(1), 0, 0));
        // Lambda sensors combine three sb values with bitwise OR into one first argument.
        ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_LAMBDA_SENSORS,
                adaptToInt(sb(2) | sb(3) | sb(7), 0, 0));
        ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_INTAKE_MANIFOLD_MODEL, adaptToInt(sb(4), 0, 0));
        // The only entry that puts its value in the second argument of adaptToInt rather than the
        // first.
        ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_VANOS, adaptToInt(0, sb(7), 0));

        // Each ld call stores one command under its request, so a repeated request keeps only the
        // later one.
        ld(LiveDataRequest.BatteryVoltage, AnalogValueSpec.analog(0x5815, NumberType.UINT_8, 0.094200000166893, 0));
        ld(LiveDataRequest.GeneratorCurrent, AnalogValueSpec.analog(0x4604, NumberType.UINT_8, 1, 0));
        ld(LiveDataRequest.CoolantTemperature, AnalogValueSpec.analog(0x4300, NumberType.UINT_8, TEMP_MULTIPLIER, TEMP_OFFSET));
        ld(LiveDataRequest.Rpm, AnalogValueSpec.analog(0x4807, NumberType.UINT_16, 1.0 / 4.0, 0));
        ld(LiveDataRequest.Mileage, AnalogValueSpec.analog(0x480A, NumberType.UINT_32, 1, 0));
        ld(LiveDataRequest.OilTemperature, AnalogValueSpec.analog(0x4402, NumberType.UINT_8, 0.6, -1.0));
        ld(LiveDataRequest.AirIntakeTemperature, AnalogValueSpec.analog(0x4200, NumberType.UINT_8, TEMP_MULTIPLIER, TEMP_OFFSET));
        ld(LiveDataRequest.AirAmbientTemperature, AnalogValueSpec.analog(0x4204, NumberType.UINT_8, TEMP_MULTIPLIER, TEMP_OFFSET));
        ld(LiveDataRequest.AirMassKgh, AnalogValueSpec.analog(0x5ABC, NumberType.UINT_16, 0.1, 0));
        ld(LiveDataRequest.ExhaustGasTempAfterCat1, AnalogValueSpec.analog(0x5896, NumberType.UINT_8, 6.0, -273.15));
        ld(LiveDataRequest.VehicleSpeed, AnalogValueSpec.analog(0x5AB1, NumberType.UINT_16, 1.25, 0));
        // 1.0 / 4096.0 is 0.000244140625; the double literals avoid integer division, where 1 /
        // 4096 would be 0.
        ld(LiveDataRequest.Lambda1, AnalogValueSpec.analog(0x5A50, NumberType.UINT_16, 1.0 / 4096.0, 0));
        ld(LiveDataRequest.BoostPressureActual, AnalogValueSpec.analog(0x4205, NumberType.SINT_16, 1d / 25.6, 0));
        ld(LiveDataRequest.AccelerationPedalPos, AnalogValueSpec.analog(0x480B, NumberType.UINT_16, 0.0015259, 0));
        ld(LiveDataRequest.FuelLevel, AnalogValueSpec.analog(0x583B, NumberType.UINT_8, 1d, 0));
        // 0.0390625 equals the 1d / 25.6 used for BoostPressureActual.
        ld(LiveDataRequest.AtmosphericPressure, AnalogValueSpec.analog(0x4201, NumberType.UINT_16, 0.0390625d, 0));
        // 2.777777777777778e-05 is 1 / 36000.
        ld(LiveDataRequest.OperatingHoursCounter, AnalogValueSpec.analog(0x5AB4, NumberType.UINT_16, 2.777777777777778e-05, 0));
        ld(LiveDataRequest.ThrottleBodyPosition, AnalogValueSpec.analog(0x4600, NumberType.SINT_16, 0.024414, 0));
        ld(LiveDataRequest.ThrottleBodyPositionExpected, AnalogValueSpec.analog(0x4601, NumberType.UINT_16, 0.001526, 0));
        ld(LiveDataRequest.IntakeAbsolutePressure, AnalogValueSpec.analog(0x4202, NumberType.UINT_16, 0.0390626, 0));
        ld(LiveDataRequest.ElectricFanPwm, AnalogValueSpec.analog(0x4611, NumberType.UINT_8, 100.0 / 256.0, 0));
        // The four cylinder entries share one factor and read consecutive addresses 0x5A30 to
        // 0x5A33.
        ld(LiveDataRequest.Cylinder1Adj, AnalogValueSpec.analog(0x5A30, NumberType.SINT_16, 0.007105452, 0));
        ld(LiveDataRequest.Cylinder2Adj, AnalogValueSpec.analog(0x5A31, NumberType.SINT_16, 0.007105452, 0));
        ld(LiveDataRequest.Cylinder3Adj, AnalogValueSpec.analog(0x5A32, NumberType.SINT_16, 0.007105452, 0));
        ld(LiveDataRequest.Cylinder4Adj, AnalogValueSpec.analog(0x5A33, NumberType.SINT_16, 0.007105452, 0));
    }

    /**
     * Field initializers, including both jobs, run right after super returns, so both jobs exist
     * when they are registered below.
     */
    public MEV17_2(CarAdapter adapter) {
        super(adapter, new ESeriesErrorMemoryHandler());
        registerServiceFunction(SF_BATTERY_REGISTRATION);
        registerServiceFunction(SF_ENGINE_ADAPT_RESET_1);
    }

    private static void ld(LiveDataRequest request, LiveDataSpecification spec) {
        // The request bytes are formatted once here at class load and stored in the command
        // together with the spec.
        CD_CMDS.put(request, new LiveDataCommand(request,
                LD_REQ_TMPL.format(spec.getAddr(), spec.getRawDataType().getNoOfBytes()), spec));
    }

    /**
     * Returns the shared static map itself, so changes through it reach every instance, and
     * MED17_2 copies it whole.
     */
    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return CD_CMDS;
    }
}
