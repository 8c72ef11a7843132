/*
 * Defines the engine control unit's diagnostic profile: a table of live-data read commands plus
 * three service functions. The static block runs once at class load and fills a shared map with
 * one read command per parameter, each formatted from a single read template using a spec that
 * holds the address, raw type and scaling. The constructor builds the fan and throttle control
 * jobs from a control template and an end template. It then registers those jobs and the battery
 * registration job. The overridden getters give the base classes the shared map, the data offset
 * and fixed false answers for the two feature checks.
 */
package pl.pw.edek.ecu.dme.fseries.msv;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.dme.FSeriesDmeLiveDataBlockAdapter;
import pl.pw.edek.ecu.engine.petrol.N52PetrolEngine;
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
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class MSV90 extends MotorEcu implements N52PetrolEngine,
        FSeriesCbsHandler, FSeriesPmHandler, FSeriesDmeLiveDataBlockAdapter {
    /**
     * Every spec built here gets this value, through analog() or directly, and
     * getEcuLiveDataOffset returns it, so changing it shifts where every value is read in the
     * reply.
     */
    private static final int DATA_OFFSET = 6;
    /**
     * The map is static, so all instances share it, and it is filled only by registerLiveData from
     * the static block; its keys are LiveDataRequest values.
     */
    private static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();
    /**
     * registerLiveData fills this template from each spec's address and its raw type's byte count,
     * so the command is fixed when the class loads.
     */
    private static final CommandTemplate LIVE_READ_TMPL =
            new CommandTemplate("88 12 F1 2C 01 F3 00 {A1} {A0} 01 {B0}");
    /**
     * Both control jobs use this template, and the builder gets the component address from the
     * job's spec.
     */
    private static final CommandTemplate COMP_CTRL_1_TMPL =
            new CommandTemplate("87 12 F1 2F 60 {A0} 03 FF {B0} 0A");
    /**
     * Each control job formats this with its own spec address and passes the result to cleanUpCmd.
     */
    private static final CommandTemplate COMP_CTRL_END_TMPL =
            new CommandTemplate("84 12 F1 2F 60 {A0} 00");

    /**
     * The fan spec and the throttle spec are built directly but match what analog() would produce,
     * with the same DATA_OFFSET; the factor 100d / 255 is about 0.392.
     */
    private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC =
            new AnalogValueSpec(0xDA, NumberType.UINT_8, DATA_OFFSET, 100d / 255, 0);
    private static final LiveDataSpecification THROTTLE_BODY_CTRL_SPEC =
            new AnalogValueSpec(0x2A, NumberType.UINT_16, DATA_OFFSET, 100d / 255, 0);
    /**
     * A package-private instance field holding one job with a single command frame; it is set
     * before the constructor body runs, so it is ready when registerServiceFunction is called.
     */
    final JobRequest SF_BATTERY_REGISTRATION =
            new JobRequest(Ecu.JobRequestType.SF_BATTERY_REGISTRATION, 4,
                    new byte[][]{HexString.toBytes("87 12 F1 31 01 F0 30 00 10 00")});

    /**
     * Both jobs are final and set only in the constructor, because they are built with the builder
     * there.
     */
    private final JobRequest SF_ENGINE_FAN_CTRL;
    private final JobRequest THROTTLE_BODY_CTRL;

    static {
        // The static block must stay below CD_CMDS and LIVE_READ_TMPL: static initializers run in
        // textual order, and moved above them it would reach null fields.
        registerLiveData(LiveDataRequest.BatteryVoltage, analog(0x586A, NumberType.UINT_8, 0.064, 6));
        registerLiveData(LiveDataRequest.GeneratorCurrent, analog(0x4604, NumberType.UINT_8, 1, 0));
        registerLiveData(LiveDataRequest.CoolantTemperature, analog(0x4300, NumberType.UINT_8, 0.75, -48));

        registerLiveData(LiveDataRequest.Rpm, analog(0x4807, NumberType.UINT_16, 1, 0));

        registerLiveData(LiveDataRequest.Mileage, analog(0x480A, NumberType.UINT_32, 1, 0));

        registerLiveData(LiveDataRequest.OilTemperature, analog(0x4402, NumberType.SINT_16, 0.1, 0));
        registerLiveData(LiveDataRequest.AirIntakeTemperature, analog(0x4200, NumberType.UINT_8, 0.75, -48));
        registerLiveData(LiveDataRequest.AirAmbientTemperature, analog(0x4204, NumberType.UINT_8, 0.75, -48)); //AAT temp
        registerLiveData(LiveDataRequest.AirMassActual, analog(0x5818, NumberType.UINT_8, 5.44706, 0));
        registerLiveData(LiveDataRequest.BoostPressureActual, analog(0x4205, NumberType.UINT_16, 0.08291, 0));

        // ExhaustGasTempCat1 is the only entry read as a signed 8-bit value.
        registerLiveData(LiveDataRequest.ExhaustGasTempCat1, analog(0x5896, NumberType.SINT_8, 16, 0));

        registerLiveData(LiveDataRequest.VehicleSpeed, analog(0x4AB1, NumberType.UINT_8, 1, 0));
        registerLiveData(LiveDataRequest.Lambda1, analog(0x5889, NumberType.UINT_8, 0.0078125, 0));
        registerLiveData(LiveDataRequest.Lambda2, analog(0x588A, NumberType.UINT_8, 0.0078125, 0));
        registerLiveData(LiveDataRequest.LambdaExpected1, analog(0x5871, NumberType.UINT_8, 0.0078125, 0));
        registerLiveData(LiveDataRequest.LambdaExpected2, analog(0x5873, NumberType.UINT_8, 0.0078125, 0));

        registerLiveData(LiveDataRequest.BatteryStateOfCharge, analog(0x460E, NumberType.SINT_16, 0.003052, -100));

        registerLiveData(LiveDataRequest.OilPressureActual,
                analog(0x4A25, NumberType.SINT_16, 1, 0)
        );
        registerLiveData(LiveDataRequest.OilPressureExpected,
                analog(0x5862, NumberType.UINT_8, 32, 0));
        registerLiveData(LiveDataRequest.AccelerationPedalPos,
                analog(0x5814, NumberType.UINT_8, 100d / 256, 0));

        registerLiveData(LiveDataRequest.FuelLevel, analog(0x583B, NumberType.UINT_8, 1, 0));

        registerLiveData(LiveDataRequest.AtmosphericPressure, analog(0x4201, NumberType.UINT_16, 0.0829175, 0));
        registerLiveData(LiveDataRequest.FuelPressureLowStage, analog(0x58F3, NumberType.UINT_8, 42.4538, 0));

        registerLiveData(LiveDataRequest.TorqueActual, analog(0x58D0, NumberType.UINT_8, 2, 0));
        registerLiveData(LiveDataRequest.TorqueExpected, analog(0x58CF, NumberType.UINT_8, 2, 0));

        registerLiveData(LiveDataRequest.OperatingHoursCounter, analog(0x4AB4, NumberType.UINT_32, 2.77777780866018e-05, 0));

        registerLiveData(LiveDataRequest.ThrottleBodyPosition, analog(0x4600, NumberType.UINT_16, 0.007294, 0));
        registerLiveData(LiveDataRequest.ThrottleBodyPositionExpected, analog(0x4601, NumberType.UINT_16, 0.007294, 0));
        registerLiveData(LiveDataRequest.OilLevel, analog(0x4409, NumberType.UINT_8, 0.29296875, 0));
        registerLiveData(LiveDataRequest.OilLevelShortTerm, analog(0x440F, NumberType.UINT_8, 0.29296875, 0));

        registerLiveData(LiveDataRequest.OilLevelLongTerm, analog(0x5865, NumberType.UINT_8, 0.29296875, 0));
        registerLiveData(LiveDataRequest.IntakeAbsolutePressure, analog(0x4202, NumberType.UINT_16, 0.0829175264, 0));
        registerLiveData(LiveDataRequest.IntakeAbsolutePressure2, analog(0x580B, NumberType.UINT_8, 10, 0));

        // Both lines use the same key, and HashMap.put replaces the earlier entry, so only the
        // 0x4306 command stays in the map.
        registerLiveData(LiveDataRequest.WaterPumpRotationSpeed, analog(0x4305, NumberType.UINT_8, 1, 0));
        registerLiveData(LiveDataRequest.WaterPumpRotationSpeed, analog(0x4306, NumberType.UINT_8, 1, 0));
        registerLiveData(LiveDataRequest.TransmissionActualGear, analog(0x5881, NumberType.UINT_8, 1, 0));
        registerLiveData(LiveDataRequest.ElectricFanPwm, analog(0x587F, NumberType.UINT_8, 100d / 256, 0));
        registerLiveData(LiveDataRequest.ThermostatPwm, analog(0x4A74, NumberType.UINT_16, 100d / 65536, 0));

        registerLiveData(LiveDataRequest.InjectionQuantityMs, analog(0x4AC6, NumberType.UINT_16, 0.004, 0));
        registerLiveData(LiveDataRequest.IgnitionAngleCyl1, analog(0x4A49, NumberType.UINT_8, 0.375, -35.62499893829229));
        registerLiveData(LiveDataRequest.FuelPumpPwm, analog(0x58BB, NumberType.UINT_8, 100d / 256, 0));
        registerLiveData(LiveDataRequest.RailPressureHpa1,
                analog(0x58F0, NumberType.UINT_8, 1358.5177001953125, 0));
        registerLiveData(LiveDataRequest.LambdaVoltage1, analog(0x5845, NumberType.UINT_8, 0.01953125, 0));
        registerLiveData(LiveDataRequest.LambdaVoltage2, analog(0x5848, NumberType.UINT_8, 0.01953125, 0));

        registerLiveData(LiveDataRequest.LambdaVoltageAfterCat1,
                analog(0x5849, NumberType.UINT_8, 0.01953125, 0));
        registerLiveData(LiveDataRequest.LambdaVoltageAfterCat2,
                analog(0x584B, NumberType.UINT_8, 0.01953125, 0));

        registerLiveData(LiveDataRequest.LambdaIntegrator1,
                analog(0x5806, NumberType.UINT_8, 0.78125, -100));
        registerLiveData(LiveDataRequest.LambdaIntegrator2,
                analog(0x5808, NumberType.UINT_8, 0.78125, -100));
        registerLiveData(LiveDataRequest.LambdaAdaptionOffsetBank1,
                analog(0x4A83, NumberType.SINT_16, 0.021194780245423317, 0));
        registerLiveData(LiveDataRequest.LambdaAdaptionOffsetBank2,
                analog(0x4A84, NumberType.SINT_16, 0.021194780245423317, 0));
        registerLiveData(LiveDataRequest.LambdaAdaptionMultiplicationBank1,
                analog(0x4A85, NumberType.SINT_16, 100d / 65536, 0));
        registerLiveData(LiveDataRequest.LambdaAdaptionMultiplicationBank2,
                analog(0x4A86, NumberType.SINT_16, 100d / 65536, 0));

        // The six cylinder entries use consecutive addresses, 0x4A30 to 0x4A35, and all read
        // SINT_16 with factor 1 and offset 0.
        registerLiveData(LiveDataRequest.Cylinder1Adj, analog(0x4A30, NumberType.SINT_16, 1, 0));
        registerLiveData(LiveDataRequest.Cylinder2Adj, analog(0x4A31, NumberType.SINT_16, 1, 0));
        registerLiveData(LiveDataRequest.Cylinder3Adj, analog(0x4A32, NumberType.SINT_16, 1, 0));
        registerLiveData(LiveDataRequest.Cylinder4Adj, analog(0x4A33, NumberType.SINT_16, 1, 0));
        registerLiveData(LiveDataRequest.Cylinder5Adj, analog(0x4A34, NumberType.SINT_16, 1, 0));
        registerLiveData(LiveDataRequest.Cylinder6Adj, analog(0x4A35, NumberType.SINT_16, 1, 0));
    }

    /**
     * It fixes the reply offset to DATA_OFFSET, so every registered spec matches what
     * getEcuLiveDataOffset reports.
     */
    private static AnalogValueSpec analog(int address, NumberType type, double mult, double offset) {
        return new AnalogValueSpec(address, type, DATA_OFFSET, mult, offset);
    }

    /**
     * The command is built here and not per read: the template gets the spec's address and its raw
     * type's byte count, and an existing entry with the same key is replaced.
     */
    private static void registerLiveData(LiveDataRequest paramName, LiveDataSpecification valueSpec) {
        CD_CMDS.put(paramName, new LiveDataCommand(paramName, LIVE_READ_TMPL.format(valueSpec.getAddr(), valueSpec.getRawDataType().getNoOfBytes()), valueSpec));
    }

    public MSV90(CarAdapter carAdapter) {
        // Each instance gets its own FSeriesErrorMemoryHandler, but all instances share the static
        // live-data map.
        super(carAdapter, new FSeriesErrorMemoryHandler());

        // The fan job lists ElectricFanPwm and CoolantTemperature as related data; both have
        // entries in CD_CMDS, so their read commands exist.
        SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(
                Ecu.JobRequestType.SF_ENGINE_FAN_CONTROL,
                COMP_CTRL_1_TMPL,
                ENGINE_FAN_CTRL_SPEC.getAddr())
                .addParam(new JobParameter(
                        Ecu.AdaptationRequest.ControlValueRequestedPct,
                        ENGINE_FAN_CTRL_SPEC,
                        10,
                        90,
                        10))
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr()))
                .addRelatedDataRequests(LiveDataRequest.ElectricFanPwm)
                .addRelatedDataRequests(LiveDataRequest.CoolantTemperature)
                .setCleanUpAfterMs(20000)
                .cleanOmissionAllowed(true)
                .build();

        // This job differs from the fan job in its spec, which reads UINT_16, and in listing only
        // ThrottleBodyPosition, also registered in CD_CMDS, as related data.
        THROTTLE_BODY_CTRL = new ParametrizedJobRequest.Builder(
                Ecu.JobRequestType.SF_THROTTLE_BODY_CONTROL,
                COMP_CTRL_1_TMPL,
                THROTTLE_BODY_CTRL_SPEC.getAddr())
                .addParam(new JobParameter(
                        Ecu.AdaptationRequest.ControlValueRequestedPct,
                        THROTTLE_BODY_CTRL_SPEC,
                        10,
                        90,
                        10))
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CTRL_SPEC.getAddr()))
                .addRelatedDataRequests(LiveDataRequest.ThrottleBodyPosition)
                .setCleanUpAfterMs(20000)
                .cleanOmissionAllowed(true)
                .build();

        // Registration comes last because the two built jobs are null until the assignments above
        // have run.
        registerServiceFunction(SF_BATTERY_REGISTRATION);
        registerServiceFunction(THROTTLE_BODY_CTRL);
        registerServiceFunction(SF_ENGINE_FAN_CTRL);
    }

    /**
     * Returns the shared static map itself, so every MSV90 instance sees the same commands.
     */
    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return CD_CMDS;
    }

    /**
     * This must match the offset given to each AnalogValueSpec; both come from DATA_OFFSET.
     */
    @Override
    public int getEcuLiveDataOffset() {
        return DATA_OFFSET;
    }

    /**
     * Always false for this unit, whatever adapter it was built with.
     */
    @Override
    public boolean hasDpf() {
        return false;
    }

    /**
     * Always false as well, independent of any state.
     */
    @Override
    public boolean hasNox() {
        return false;
    }
}
