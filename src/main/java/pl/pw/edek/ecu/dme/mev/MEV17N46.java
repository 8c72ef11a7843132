/*
 * Describes an engine control unit through a fixed table of live-data readings. Each reading pairs
 * a request with an AnalogValueSpec built from an address, a raw number type and two scaling
 * numbers. The static block fills one shared map through ld, and getEcuLiveDataCommands exposes
 * that map to the MotorEcu base. Each instance also passes a new ESeriesErrorMemoryHandler to the
 * base and registers a battery registration job in its constructor.
 */
package pl.pw.edek.ecu.dme.mev;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.dme.MSLiveDataBlockAdapter;
import pl.pw.edek.ecu.engine.petrol.N46PetrolEngine;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.ESeriesErrorMemoryHandler;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.cbs.ESeriesCbsHandler;
import pl.pw.edek.interf.ecu.pm.ESeriesPmHandler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class MEV17N46 extends MotorEcu implements N46PetrolEngine, ESeriesCbsHandler, ESeriesPmHandler,
        MSLiveDataBlockAdapter {

    /**
     * Shared by coolant, intake air and ambient temperature; oil temperature keeps TEMP_OFFSET but
     * uses its own multiplier, 0.72.
     */
    private static final double TEMP_MULTIPLIER = 0.75;
    private static final double TEMP_OFFSET = -48.0;

    /**
     * Static, so every instance shares one map, filled once when the class loads and before any
     * constructor runs.
     */
    private static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();
    /**
     * Uses the same request bytes and the same value 4 that MEV17_2 passes as minResponseLength
     * through its builder; as an instance field it is built before the constructor body registers
     * it.
     */
    final JobRequest SF_BATTERY_REGISTRATION = new JobRequest(Ecu.JobRequestType.SF_BATTERY_REGISTRATION,
            4, new byte[][]{HexString.toBytes("85 12 F1 31 30 00 10 00")});

    static {
        // Each ld call stores one spec under its request, so listing a request twice keeps only
        // the later spec.
        ld(LiveDataRequest.BatteryVoltage, AnalogValueSpec.analog(0x5815, NumberType.UINT_8, 0.0942, 0));
        ld(LiveDataRequest.GeneratorCurrent, AnalogValueSpec.analog(0x4604, NumberType.UINT_8, 1, 0));
        ld(LiveDataRequest.CoolantTemperature, AnalogValueSpec.analog(0x4300, NumberType.UINT_8, TEMP_MULTIPLIER, TEMP_OFFSET));
        // 1.0 / 4.0 gives 0.25; written as 1 / 4 in int arithmetic it would give 0.
        ld(LiveDataRequest.Rpm, AnalogValueSpec.analog(0x4807, NumberType.UINT_16, 1.0 / 4.0, 0));
        ld(LiveDataRequest.Mileage, AnalogValueSpec.analog(0x480A, NumberType.UINT_32, 1, 0));
        ld(LiveDataRequest.OilTemperature, AnalogValueSpec.analog(0x4402, NumberType.UINT_16, 0.72, TEMP_OFFSET));
        ld(LiveDataRequest.AirIntakeTemperature, AnalogValueSpec.analog(0x4200, NumberType.UINT_8, TEMP_MULTIPLIER, TEMP_OFFSET));
        ld(LiveDataRequest.AirAmbientTemperature, AnalogValueSpec.analog(0x4204, NumberType.UINT_8, TEMP_MULTIPLIER, TEMP_OFFSET));
        ld(LiveDataRequest.AirMassKgh, AnalogValueSpec.analog(0x5812, NumberType.UINT_8, 1, 0));
        // 1d / 25.6 is 0.0390625, the same factor AtmosphericPressure gets from 1 / 25.6.
        ld(LiveDataRequest.BoostPressureActual, AnalogValueSpec.analog(0x4205, NumberType.SINT_16, 1d / 25.6, 0));
        ld(LiveDataRequest.ExhaustGasTempCat1, AnalogValueSpec.analog(0x582F, NumberType.UINT_8, 5, -50.0));
        ld(LiveDataRequest.VehicleSpeed, AnalogValueSpec.analog(0x580D, NumberType.UINT_8, 1.25, 0));
        ld(LiveDataRequest.Lambda1, AnalogValueSpec.analog(0x5889, NumberType.UINT_8, 1.0 / 16.0, 0));
        ld(LiveDataRequest.Lambda2, AnalogValueSpec.analog(0x588A, NumberType.UINT_8, 1.0 / 16.0, 0));
        ld(LiveDataRequest.AccelerationPedalPos, AnalogValueSpec.analog(0x480B, NumberType.UINT_16, 0.0015259, 0));
        ld(LiveDataRequest.FuelLevel, AnalogValueSpec.analog(0x58EF, NumberType.UINT_8, 1d, 0));
        ld(LiveDataRequest.AtmosphericPressure, AnalogValueSpec.analog(0x5A26, NumberType.SINT_16, 1 / 25.6, 0));
        ld(LiveDataRequest.IgnitionAngleCyl1, AnalogValueSpec.analog(0x5A49, NumberType.SINT_8, 0.75, 0));
        ld(LiveDataRequest.TorqueActual, AnalogValueSpec.analog(0x58D1, NumberType.SINT_8, 4.0, -220.0));
        // 2.777777777777778e-05 is 1 / 36000.
        ld(LiveDataRequest.OperatingHoursCounter, AnalogValueSpec.analog(0x5AB4, NumberType.UINT_16, 2.777777777777778e-05, 0));
        ld(LiveDataRequest.ThrottleBodyPosition, AnalogValueSpec.analog(0x4600, NumberType.SINT_16, 0.024414, 0));
        ld(LiveDataRequest.ThrottleBodyPositionExpected, AnalogValueSpec.analog(0x4601, NumberType.UINT_16, 0.001526, 0));
        // 1 / 0.128 is 7.8125; the double divisor keeps it out of integer division.
        ld(LiveDataRequest.IntakeAbsolutePressure, AnalogValueSpec.analog(0x580B, NumberType.UINT_8, 1 / 0.128, 0));
        // 100.0 / 256.0 is 0.390625.
        ld(LiveDataRequest.ElectricFanPwm, AnalogValueSpec.analog(0x587F, NumberType.UINT_8, 100.0 / 256.0, 0));
        ld(LiveDataRequest.ThermostatPwm, AnalogValueSpec.analog(0x5A74, NumberType.SINT_16, 0.1, 0));
        ld(LiveDataRequest.VvlEccentricShaftAngleBank1, AnalogValueSpec.analog(0x4500, NumberType.UINT_16, 0.1, 0));
        // The four cylinder entries share one factor and read consecutive addresses 0x5A30 to
        // 0x5A33.
        ld(LiveDataRequest.Cylinder1Adj, AnalogValueSpec.analog(0x5A30, NumberType.SINT_16, 0.007105452, 0));
        ld(LiveDataRequest.Cylinder2Adj, AnalogValueSpec.analog(0x5A31, NumberType.SINT_16, 0.007105452, 0));
        ld(LiveDataRequest.Cylinder3Adj, AnalogValueSpec.analog(0x5A32, NumberType.SINT_16, 0.007105452, 0));
        ld(LiveDataRequest.Cylinder4Adj, AnalogValueSpec.analog(0x5A33, NumberType.SINT_16, 0.007105452, 0));
    }

    /**
     * Field initializers run right after super returns, so SF_BATTERY_REGISTRATION is already
     * built when it is registered here.
     */
    public MEV17N46(CarAdapter adapter) {
        super(adapter, new ESeriesErrorMemoryHandler());
        registerServiceFunction(SF_BATTERY_REGISTRATION);
    }

    /**
     * Unlike MEV17_2.ld, uses the two-argument LiveDataCommand constructor and formats no
     * LD_REQ_TMPL request here.
     */
    private static void ld(LiveDataRequest request, LiveDataSpecification spec) {
        CD_CMDS.put(request, new LiveDataCommand(request, spec));
    }

    /**
     * Hands back the shared static map itself, so a change made through it reaches every instance.
     */
    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return CD_CMDS;
    }
}
