/*
 * Describes one engine control unit to the wider program. A static block runs at class load and
 * builds a live-data read command for each supported request, keyed by request into one static map
 * that every instance shares. Each instance defines two parametrized service jobs, fan control and
 * throttle control, and registers them in its constructor. Each job has its own cleanup command,
 * run after a 20000 ms timer, that targets the same address as the job.
 */
package pl.pw.edek.ecu.dme.fseries.dme;

import static pl.pw.edek.interf.ecu.Ecu.AdaptationRequest.ControlValueRequestedPct;
import static pl.pw.edek.interf.ecu.Ecu.AdaptationRequest.ServiceRemainingValue;
import static pl.pw.edek.interf.ecu.MotorEcu.LiveDataRequest.*;
import static pl.pw.edek.interf.livedata.NumberType.SINT_16;
import static pl.pw.edek.interf.livedata.NumberType.UINT_16;
import static pl.pw.edek.interf.livedata.NumberType.UINT_32;
import static pl.pw.edek.interf.livedata.NumberType.UINT_8;

import java.util.HashMap;
import java.util.Map;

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
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class DME9FF_R extends MotorEcu implements B58PetrolEngine, FSeriesCbsHandler,
      FSeriesPmHandler, FSeriesDmeLiveDataBlockAdapter {

    public DME9FF_R(CarAdapter carAdapter) {
        super(carAdapter, new FSeriesErrorMemoryHandler());
        // Instance field initializers run after the super call but before this body, so both job
        // fields are already built when they are registered here.
        registerServiceFunction(THROTTLE_BODY_CTRL);
        registerServiceFunction(SF_ENGINE_FAN_CTRL);
    }

    /**
     * Formatted in registerLiveData with a data address and the raw type's byte count, giving one
     * read command per live-data request.
     */
    private static final CommandTemplate LIVE_READ_TMPL =
          new CommandTemplate("88 12 F1 2C 01 F3 00 {A1} {A0} 01 {B0}");
    private static final CommandTemplate COMP_CTRL_TMPL =
          new CommandTemplate("86 12 F1 2F {A1} {A0} 03 {B1} {B0}");
    private static final CommandTemplate COMP_CTRL_END_TMPL =
          new CommandTemplate("84 12 F1 2F {A1} {A0} 00");

    private static final CommandTemplate COMP_CTRL_ROUTINE_TMPL =
          new CommandTemplate("87 12 F1 31 01 {A1} {A0} {B0} {C1} {C0}");
    private static final CommandTemplate COMP_CTRL_ROUTINE_END_TMPL =
          new CommandTemplate("84 12 F1 31 02 {A1} {A0}");


    /**
     * Shared by every spec built through analog() and by both control specs, and reported by
     * getEcuLiveDataOffset, so all of them agree on the same value.
     */
    private static final int DATA_OFFSET = 0x06;
    /**
     * Filled only by the static block through registerLiveData. It must be declared above that
     * block, because static initializers run in text order and an earlier block would put into a
     * null map.
     */
    private static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

    private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC = new AnalogValueSpec(0xB2DF, UINT_16,
          DATA_OFFSET, 0.1,
          0);

    /**
     * Kept as a builder and built inside the fan job. Its 0 to 255 range is exactly the range an
     * UINT_8 can hold, and both the default and the predefined value are 20.
     */
    private static final JobParameter.JobParameterBuilder FAN_CTRL_TIME_PARAM = JobParameter.builder()
          .type(ServiceRemainingValue)
          .specification(new AnalogValueSpec(UINT_8, 0, 1, 0))
          .minValue(0.0).maxValue(255.0)
          .defValue(20.0)
          .predefinedValue(20.0);

    /**
     * The spec's address is used both for the routine command and for the cleanup command, so the
     * routine that is started and the one that is ended are the same.
     */
    private final JobRequest SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(
          Ecu.JobRequestType.SF_ENGINE_FAN_CONTROL,
          COMP_CTRL_ROUTINE_TMPL,
          ENGINE_FAN_CTRL_SPEC.getAddr()
    ).addParam(
          FAN_CTRL_TIME_PARAM.build()
    ).addParam(
          new JobParameter(ControlValueRequestedPct, ENGINE_FAN_CTRL_SPEC, 10.0, 90.0, 10.0)
    ).cleanUpCmd(
          COMP_CTRL_ROUTINE_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr())
    ).addRelatedDataRequests(
          ElectricFanPwm
    ).addRelatedDataRequests(
          CoolantTemperature
    ).setCleanUpAfterMs(20000).build();


    private static final LiveDataSpecification THROTTLE_BODY_CTRL_SPEC = new AnalogValueSpec(
          0xE6BB, SINT_16, DATA_OFFSET,
          0.0244140625,
          0);

    private final JobRequest THROTTLE_BODY_CTRL = new ParametrizedJobRequest.Builder(
          Ecu.JobRequestType.SF_THROTTLE_BODY_CONTROL,
          COMP_CTRL_TMPL,
          THROTTLE_BODY_CTRL_SPEC.getAddr()
    ).addParam(
          new JobParameter(ControlValueRequestedPct, THROTTLE_BODY_CTRL_SPEC, 10.0, 90.0, 10.0)
    ).cleanUpCmd(
          COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CTRL_SPEC.getAddr())
    ).addRelatedDataRequests(
          ThrottleBodyPosition
    ).setCleanUpAfterMs(20000).cleanOmissionAllowed(true).build();

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        // Returns the shared static map itself, not a copy, so every instance sees the same
        // entries.
        return CD_CMDS;
    }

    /**
     * Fixes the data offset, so the static block only needs to give the address, number type,
     * factor and offset.
     */
    private static AnalogValueSpec analog(int addr, NumberType numberType, double factor, double offset) {
        return new AnalogValueSpec(addr, numberType, DATA_OFFSET, factor, offset);
    }

    @Override
    public int getEcuLiveDataOffset() {
        return DATA_OFFSET;
    }

    @Override
    public boolean hasDpf() {
        return false;
    }

    @Override
    public boolean hasNox() {
        return false;
    }

    static {
        registerLiveData(BatteryVoltage, analog(0xEF4B, UINT_16, 0.023481, 0));
        registerLiveData(CoolantTemperature, analog(0xEF49, SINT_16, 0.01, 0));
        registerLiveData(Rpm, analog(0xEF5F, SINT_16, 0.5, 0));
        registerLiveData(Mileage, analog(0x4F6F, UINT_32, 0.1, 0));
        registerLiveData(OilTemperature, analog(0xEF59, UINT_16, 0.1, 0));
        // This entry and the two that follow are among the few with a non-zero offset; all the
        // others pass 0.
        registerLiveData(AirIntakeTemperature, analog(0xEF50, UINT_8, 0.75, -48));
        registerLiveData(AirAmbientTemperature, analog(0xECF9, SINT_16, 0.1, -273.14));
        registerLiveData(AirMassKgh, analog(0xEF76, UINT_16, 0.1, 0));
        registerLiveData(AirMassExpectedKgh, analog(0xE9F2, UINT_16, 0.03125, 0));
        registerLiveData(BoostPressureActual, analog(0xEF8A, UINT_16, 0.125, 0));
        registerLiveData(BoostPressureExpected, analog(0xEF3B, UINT_16, 0.125, 0));
        registerLiveData(ExhaustGasTempCat1, analog(0xEB60, SINT_16, 0.1, 0));
        registerLiveData(VehicleSpeed, analog(0xEF8C, SINT_16, 1, 0));
        registerLiveData(Lambda1, analog(0xEF70, UINT_16, 1.0 / 4096, 0));//1.0 / 4096 = 0.000244140625
        registerLiveData(OilPressureActual, analog(0xEF07, UINT_16, 2.56, 0));
        registerLiveData(OilPressureExpected, analog(0xE850, UINT_16, 2.56, 0));
        // 200.0 / 65536 is about 0.00305 per count.
        registerLiveData(AccelerationPedalPos, analog(0x4CA0, UINT_16, 200.0 / 65536, 0));
        registerLiveData(FuelLevel, analog(0xECFB, UINT_16, 0.1, 0));
        registerLiveData(AtmosphericPressure, analog(0xEF51, UINT_16, 0.125, 0));
        registerLiveData(FuelPressureLowStage, analog(0xEF5A, UINT_16, 1, 0));
        // 1.0 / 36000.0 is about 0.0000278 per count.
        registerLiveData(OperatingHoursCounter, analog(0xEDF4, UINT_32, 1.0 / 36000.0, 0));
        // 100.0 / 0x10000 equals 0.00152587890625.
        registerLiveData(ThrottleBodyPosition, analog(0xEF86, SINT_16, 100.0 / 0x10000, 0));
        registerLiveData(OilLevel, analog(0xED80, SINT_16, 0.1, 0));
        registerLiveData(IntakeAbsolutePressure, analog(0xEF6F, UINT_16, 0.225, 0));
        registerLiveData(WaterPumpRotationSpeed, analog(0x4C60, UINT_8, 1, 0));
        registerLiveData(TransmissionActualGear, analog(0xEF75, UINT_8, 1, 0));
        registerLiveData(ElectricFanPwm, analog(0x4C5E, SINT_16, 0.01220703, 0));

        // 1.0 / 16.0 gives 0.0625 per count, the same factor for all six cylinders, each at its
        // own address from 0xEF65 to 0xEF6A.
        registerLiveData(Cylinder1Adj, analog(0xEF65, SINT_16, 1.0 / 16.0, 0));
        registerLiveData(Cylinder2Adj, analog(0xEF66, SINT_16, 1.0 / 16.0, 0));
        registerLiveData(Cylinder3Adj, analog(0xEF67, SINT_16, 1.0 / 16.0, 0));
        registerLiveData(Cylinder4Adj, analog(0xEF68, SINT_16, 1.0 / 16.0, 0));
        registerLiveData(Cylinder5Adj, analog(0xEF69, SINT_16, 1.0 / 16.0, 0));
        registerLiveData(Cylinder6Adj, analog(0xEF6A, SINT_16, 1.0 / 16.0, 0));
    }

    private static final void registerLiveData(LiveDataRequest ldr, LiveDataSpecification lds) {
        // HashMap.put replaces the entry, so registering the same request twice keeps only the
        // later command.
        CD_CMDS.put(ldr, new LiveDataCommand(ldr, LIVE_READ_TMPL.format(lds.getAddr(),
              lds.getRawDataType().getNoOfBytes()), lds));
    }
}
