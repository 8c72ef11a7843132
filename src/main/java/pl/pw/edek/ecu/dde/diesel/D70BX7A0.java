/*
 * Defines one diesel engine control unit: it maps each supported live-data request to a read frame
 * and a decoding spec, and it builds the service-function jobs that this unit accepts. A static
 * block fills one shared map of live-data commands when the class loads. Job requests are instance
 * fields, and the constructor registers them with the base class together with adaptation reads.
 * Most work is declarative and is run by the supertype. A few methods talk to the adapter directly
 * through sendReceive: the DPF status read, the DPF regeneration request and the MAF adaptation
 * reset. The MAF reset is a read-modify-write, so it is routed through execute before the generic
 * path.
 */
package pl.pw.edek.ecu.dde.diesel;

import static pl.pw.edek.interf.ecu.Ecu.AdaptationRequest.DpfPressureSensor1Adaptation;
import static pl.pw.edek.interf.ecu.Ecu.AdaptationRequest.DpfPressureSensor2Adaptation;
import static pl.pw.edek.interf.ecu.Ecu.AdaptationRequest.EgrAdaptation;
import static pl.pw.edek.interf.ecu.Ecu.AdaptationRequest.EgrRateAdaptation;
import static pl.pw.edek.interf.ecu.Ecu.AdaptationRequest.IMA1;
import static pl.pw.edek.interf.ecu.Ecu.AdaptationRequest.IMA2;
import static pl.pw.edek.interf.ecu.Ecu.AdaptationRequest.IMA3;
import static pl.pw.edek.interf.ecu.Ecu.AdaptationRequest.IMA4;
import static pl.pw.edek.interf.ecu.Ecu.AdaptationRequest.IMA5;
import static pl.pw.edek.interf.ecu.Ecu.AdaptationRequest.IMA6;
import static pl.pw.edek.interf.ecu.Ecu.AdaptationRequest.IdleSpeedAdjustment;
import static pl.pw.edek.interf.ecu.Ecu.AdaptationRequest.MafAdaptationIdle;
import static pl.pw.edek.interf.ecu.Ecu.AdaptationRequest.MafAdaptationLoad;
import static pl.pw.edek.interf.ecu.Ecu.AdaptationRequest.PreSupplyFuelPumpRateRequested;
import static pl.pw.edek.interf.livedata.NumberType.SINT_16;
import static pl.pw.edek.interf.livedata.NumberType.UINT_16;
import static pl.pw.edek.interf.livedata.NumberType.UINT_32;
import static pl.pw.edek.interf.livedata.NumberType.UINT_8;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.diesel.B57DieselEngine;
import pl.pw.edek.interf.DpfStatusJobResult;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.MotorEcuDiesel;
import pl.pw.edek.interf.ecu.cbs.FSeriesCbsHandler;
import pl.pw.edek.interf.ecu.pm.FSeriesPmHandler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.BooleanValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.ImaFormatter;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataResponse;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;
import pl.pw.edek.interf.livedata.StringValueSpec;

/**
 * Extends MotorEcuDiesel and supplies its hooks: the live-data map, the adaptation read template,
 * the injector adjustment frames and the data offset. Any job type that execute does not handle
 * itself falls through to the supertype.
 */
public class D70BX7A0 extends MotorEcuDiesel implements B57DieselEngine, FSeriesLiveDataBlockAdapter, FSeriesCbsHandler, FSeriesPmHandler {

    /**
     * Byte index in a response where the value of most specs starts. analog() and
     * getEcuLiveDataOffset both use it. Specs that read later fields in the same response pass
     * their own index instead, such as 8, 10 or 15.
     */
    private static final int DATA_OFFSET = 6;
    /**
     * registerLiveData fills this template with a spec's address and its raw byte count. For a
     * UINT_16 spec that count is 2. It is protected so that subclasses can build their own read
     * frames in the same format.
     */
    protected static final CommandTemplate LIVE_READ_TMPL = new CommandTemplate("88 12 F1 2C 01 F3 03 {A1} {A0} 01 {B0}");
    /**
     * getAdaptationReadTemplate returns this template. Its bytes are the same as IMA_READ_TMPL.
     */
    private static final CommandTemplate ADAPT_READ_TMPL = new CommandTemplate("83 12 F1 22 {A1} {A0}");
    /**
     * ADAPT_PROG_TMPL and ADAPT_SET_TMPL differ only in their seventh byte, 04 against 03. The
     * adaptation jobs pass PROG to the builder first and add SET after it, so keep that order when
     * adding a similar job.
     */
    private static final CommandTemplate ADAPT_PROG_TMPL = new CommandTemplate("86 12 F1 2E {A1} {A0} 04 {B1} {B0}");
    private static final CommandTemplate ADAPT_SET_TMPL = new CommandTemplate("86 12 F1 2E {A1} {A0} 03 {B1} {B0}");

    /**
     * Has three placeholder groups: the address, then two 16-bit values. Only the DPF pressure
     * sensor job uses it, and that job supplies two parameters, one for each value group.
     */
    private static final CommandTemplate ADAPT_PROG_2FLD_TMPL = new CommandTemplate("87 12 F1 2E {A1} {A0} {B1} {B0} {C1} {C0}");
    /**
     * Starts control of a component at the address with a 16-bit value. Each control job pairs it
     * with COMP_CTRL_END_TMPL formatted for the same address as its clean-up frame.
     */
    protected static final CommandTemplate COMP_CTRL_TMPL = new CommandTemplate("86 12 F1 2F {A1} {A0} 03 {B1} {B0}");
    /**
     * Same frame as COMP_CTRL_TMPL plus one trailing {C0} byte. The pre-supply pump FPC job fills
     * that byte from its second parameter, the control duration.
     */
    protected static final CommandTemplate COMP_CTRL_TIME_TMPL = new CommandTemplate("87 12 F1 2F {A1} {A0} 03 {B1} {B0} {C0}");
    protected static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("84 12 F1 2F {A1} {A0} 00");
    /**
     * Shares its bytes with ADAPT_READ_TMPL. The constructor formats it with 0x5F90 to build all
     * six IMA reads.
     */
    private static final CommandTemplate IMA_READ_TMPL = new CommandTemplate("83 12 F1 22 {A1} {A0}");
    private static final CommandTemplate IMA_PROG_TMPL = new CommandTemplate("");
    /**
     * Only the {A0} and {B0} bytes vary in this template. The lambda sensor reset job fills them
     * with 0xd3 or 0xd7 and with 2 or 4.
     */
    private static final CommandTemplate LSU_PROG_TMPL = new CommandTemplate("80 12 F1 89 2E 5F {A0} {B0} 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00");

    /**
     * One map shared by every instance and every subclass. The static block below fills it once at
     * class load. getEcuLiveDataCommands hands out this same object, so any change to it is seen
     * by all instances. It must stay declared above the static block: static initializers run in
     * textual order, and the block would otherwise call put on null.
     */
    protected static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();

    /**
     * This spec is used both for the adaptation read registered in the constructor and for the EGR
     * job parameter. That way the read and the write use the same address and scale.
     */
    private static final LiveDataSpecification ADAPTATION_EGR_SPEC = new AnalogValueSpec(0x5FC2, SINT_16, DATA_OFFSET, 0.0001220703125, 0.0);
    private static final LiveDataSpecification ADAPTATION_EGR_RATE_SPEC = new AnalogValueSpec(0x5FBA, SINT_16, DATA_OFFSET, 0.0001220703125, 0.0);
    private static final LiveDataSpecification IDLE_SPEED_ADJUSTMENT_SPEC = new AnalogValueSpec(0x5FF0, SINT_16, DATA_OFFSET, 0.5, 0.0);
    private static final LiveDataSpecification TURBO_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(0x60B6, SINT_16, DATA_OFFSET, 0.01, 0.0);
    private static final LiveDataSpecification EGR_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(0x60BE, SINT_16, DATA_OFFSET, 0.01220703125, 0.0);
    private static final LiveDataSpecification SWIRL_FLAPS_CTRL_SPEC = new AnalogValueSpec(0x60BC, SINT_16, DATA_OFFSET, 0.01220703125, 0.0);
    private static final LiveDataSpecification PRE_SUPPLY_FUEL_PUMP_REQ_SPEC = new AnalogValueSpec(0x60D8, SINT_16, DATA_OFFSET, 0.01, 0.0);
    private static final LiveDataSpecification PRE_SUPPLY_FUEL_PUMP_FPC_PCT_REQ_SPEC = new AnalogValueSpec(0x60FF, SINT_16, DATA_OFFSET, 0.01, 0.0);
    private static final LiveDataSpecification ENGINE_MOUNT_CTRL_SPEC = new AnalogValueSpec(0x60B2, SINT_16, DATA_OFFSET, 0.01220703125, 0.0);
    private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC = new AnalogValueSpec(0x60DA, SINT_16, DATA_OFFSET, 0.01, 0.0);
    private static final LiveDataSpecification THROTTLE_BODY_CONTROL_SPEC = new AnalogValueSpec(0x602A, SINT_16, DATA_OFFSET, 0.01, 0.0);
    /**
     * Both DPF sensor specs use address 0x5FAE. Sensor 1 reads from index 6 and sensor 2 from
     * index 8, so they are two adjacent 16-bit fields of one response.
     */
    protected static final LiveDataSpecification ADAPTATION_DPF_PRS_SENS1_SPEC = new AnalogValueSpec(0x5FAE, SINT_16, DATA_OFFSET, 1.0, 0.0);
    protected static final LiveDataSpecification ADAPTATION_DPF_PRS_SENS2_SPEC = new AnalogValueSpec(0x5FAE, SINT_16, 8, 1.0, 0.0);

    static {
        // Each entry gives a request, its address, its raw width, a scale and an offset. All
        // analog entries read from DATA_OFFSET through analog().
        registerLiveData(MotorEcu.LiveDataRequest.BatteryVoltage, analog(0x4200,UINT_16, 0.000389105, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.Rpm, analog(0x5955, UINT_16, 0.5, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.Mileage, analog(0x46B1, UINT_32, 1.0, 0.0));
        // Worked example with scale 1.0: a raw byte of 130 reads as 130 - 40 = 90.
        registerLiveData(MotorEcu.LiveDataRequest.CoolantTemperature, analog(0x5205, UINT_8, 1.0, -40.0));
        registerLiveData(MotorEcu.LiveDataRequest.CoolantTempBeforeEgrCooler, analog(0x461E, UINT_8, 0.784314, -50.0));
        registerLiveData(MotorEcu.LiveDataRequest.AirMassActual, analog(0x47dd, UINT_16, 0.038911, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.AirMassKgh, analog(0x47dc, UINT_16, 0.1, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.AirMassExpected, analog(0x4873, UINT_8, 6.27451, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.BoostPressureActual, analog(0x4841, UINT_16, 0.15259, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.BoostPressureExpected, analog(0x42c8, UINT_16, 0.091554, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.RailPressureActual, analog(0x4746, UINT_16, 0.076295, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.RailPressureExpected, analog(0x4715, UINT_16, 0.045777, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.ExhaustGasTempCat1, analog(0x44f2, UINT_16, 0.031281, -50.0));
        registerLiveData(MotorEcu.LiveDataRequest.ExhaustGasTempDpf, analog(0x44EF, UINT_16, 0.031281, -50.0));
        registerLiveData(MotorEcu.LiveDataRequest.NOxConcentration1, analog(0x450a, UINT_16, 0.032044, -100.0));
        registerLiveData(MotorEcu.LiveDataRequest.NOxConcentration2, analog(0x4508, UINT_16, 0.032044, -100.0));
        registerLiveData(MotorEcu.LiveDataRequest.DpfAshMass, analog(0x44bd, UINT_16, 0.015259, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.DpfSootMass, analog(0x44be, UINT_16, 0.015259, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.DpfSootMassSimulated, analog(0x44c1, UINT_16, 0.01, 0.0));
        // These four flags are not scaled numbers. Each is decided by a BooleanValueSpec match
        // rule applied to the raw value at DATA_OFFSET.
        registerLiveData(MotorEcu.LiveDataRequest.DpfRegenerationRequested, new BooleanValueSpec(0x44bb, UINT_8, DATA_OFFSET, BooleanValueSpec.multipleMatch(4, 5, 6)));
        registerLiveData(MotorEcu.LiveDataRequest.DpfRegenerationActive, new BooleanValueSpec(0x467e, UINT_32, DATA_OFFSET, BooleanValueSpec.maskMatch(0x00000002, 0x00000008, 0x00000010)));
        registerLiveData(MotorEcu.LiveDataRequest.DpfRegenerationLocked, new BooleanValueSpec(0x44c2, UINT_8, DATA_OFFSET, BooleanValueSpec.rangeMatch(1, 0xff)));
        registerLiveData(MotorEcu.LiveDataRequest.DpfRegenerationInterrupted, new BooleanValueSpec(0x44c0, UINT_16, DATA_OFFSET, BooleanValueSpec.byteMatch(6, 0)));
        registerLiveData(MotorEcu.LiveDataRequest.DpfDiffPressureMeasured, analog(0x44ec, UINT_16, 0.045777, -1000.0));
        registerLiveData(MotorEcu.LiveDataRequest.DpfDiffPressureCorrected, analog(0x44f8, UINT_16, 0.045777, -1000.0));
        registerLiveData(MotorEcu.LiveDataRequest.DpfDiffPressure, analog(0x44fa, UINT_16, 0.045777, -1000.0));
        registerLiveData(MotorEcu.LiveDataRequest.DpfDiffPressureOffset, analog(0x44fc, UINT_16, 0.030518, -1000.0));
        registerLiveData(MotorEcu.LiveDataRequest.ExhaustPressureBeforeDpf, analog(0x4506, UINT_16, 0.1, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.ExhaustPressureBeforeTurbine, analog(0x4514, UINT_16, 1.0, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.DpfDistSinceSuccessfulReg, analog(0x44BF, UINT_32, 0.001, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.DpfAvgDistBetweenReg, analog(0x44C7, UINT_16, 1.0, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.DpfTotalRemainingDistance, analog(0x4C78, UINT_16, 10.0, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.OilTemperature, analog(0x4517, UINT_16, 0.01, -100.0));
        registerLiveData(MotorEcu.LiveDataRequest.OilTemperature2, analog(0x428e, UINT_16, 0.005417, -100.0));
        registerLiveData(MotorEcu.LiveDataRequest.OilPressureActual, analog(0x42bc, UINT_16, 1.0, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.OilPressureExpected, analog(0x42ba, UINT_16, 1.0, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.Lambda1, analog(0x4af4, UINT_16, 0.001, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.Lambda2, analog(0x4af5, UINT_16, 0.001, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.AirTemperature, analog(0x4845, UINT_16, 0.01, -50.0));
        registerLiveData(MotorEcu.LiveDataRequest.AirAmbientTemperature, analog(0x50a6, UINT_16, 0.1, -273.14));
        registerLiveData(MotorEcu.LiveDataRequest.AirIntakeTemperature, analog(0x4843, UINT_16, 0.01, -100.0));
        registerLiveData(MotorEcu.LiveDataRequest.AirChargedTemperature, analog(0x4843, UINT_16, 0.01, -100.0));
        registerLiveData(MotorEcu.LiveDataRequest.VehicleSpeed, analog(0x4C14, UINT_16, 0.004578, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.TurbochargerActuator, analog(0x4CBF, UINT_16, 0.004608, -102.0));
        registerLiveData(MotorEcu.LiveDataRequest.TurbochargerActuatorPosition, analog(0x4CC6, UINT_16, 0.004578, -100.0));
        registerLiveData(MotorEcu.LiveDataRequest.TurbochargerLowPressureActuator, analog(0x4cdd, UINT_16, 0.006104, -200.0));
        registerLiveData(MotorEcu.LiveDataRequest.TurbochargerHighPressureActuator, analog(0x4ce0, UINT_8, 0.8, -102.0));
        registerLiveData(MotorEcu.LiveDataRequest.EgrActuator, analog(0x4C8D, UINT_16, 0.006104, -200.0));
        registerLiveData(MotorEcu.LiveDataRequest.EgrActuatorPosition, analog(0x4C97, UINT_16, 0.00457771, -100.0));
        registerLiveData(MotorEcu.LiveDataRequest.SwirlFlapsActuator, analog(0x48d6, UINT_16, 0.006104, -200.0));
        registerLiveData(MotorEcu.LiveDataRequest.InjectionQuantity, analog(0x45d4, UINT_16, 0.003052, -100.0));
        registerLiveData(MotorEcu.LiveDataRequest.InjectionQuantityExpected, analog(0x45d6, UINT_16, 0.003052, -100.0));
        registerLiveData(MotorEcu.LiveDataRequest.FuelTemperature, analog(0x4459, UINT_16, 0.01, -50.0));
        registerLiveData(MotorEcu.LiveDataRequest.FuelPressureLowStage, analog(0x43b0, UINT_16, 1.0, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.FuelPumpPwm, analog(0x46a5, UINT_8, 1.0, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.DpfNumberOfSuccessfulRegenerations, analog(0x44b8, UINT_16, 1.0, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.GlowPlugsPowerConsumption, analog(0x56dd, UINT_16, 0.1, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.BatteryStateOfCharge, analog(0x4285, UINT_16, 0.003052, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.ExhaustGasTempAfterEgrCooler, analog(0x484d, UINT_16, 0.016022, -50.0));
        registerLiveData(MotorEcu.LiveDataRequest.TransmissionOilTemp, analog(0x4F7B, UINT_8, 1.0, -40.0));
        registerLiveData(MotorEcu.LiveDataRequest.AccelerationPedalPos, analog(0x4236, UINT_16, 0.012207, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.InjectionMainDuration, analog(0x4585, UINT_16, 0.038148, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.InjectionPreDuration, analog(0x4586, UINT_16, 0.038148, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.InjectionMainStartAngle, analog(0x45a2, UINT_16, 0.003052, -100.0));
        registerLiveData(MotorEcu.LiveDataRequest.LambdaVoltage1, analog(0x5225, UINT_16, 0.000122, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.LambdaVoltage2, analog(0x5227, UINT_16, 0.000122, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.FuelLevel, analog(0x4458, UINT_16, 0.001907, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.AtmosphericPressure, analog(0x4CF0, UINT_16, 0.030518, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.PreSupplyFuelPumpRateActual, analog(0x43E4, UINT_16, 0.003891, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.BatteryCurrent, analog(0x4286, UINT_16, -0.08, 200.0));
        registerLiveData(MotorEcu.LiveDataRequest.GeneratorCurrent, analog(0x4290, UINT_8, 1.0, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.TorqueActual, analog(0x48A5, UINT_16, 0.114443, -2500.0));
        registerLiveData(MotorEcu.LiveDataRequest.TorqueInternalActual, analog(0x47A1, UINT_16, 0.114443, -2500.0));
        registerLiveData(MotorEcu.LiveDataRequest.TorqueInternalExpected, analog(0x48A4, UINT_16, 0.114443, -2500.0));
        // 1.0/3600.0 is a double division. Written as 1/3600 it would be integer division and give
        // a scale of 0.
        registerLiveData(MotorEcu.LiveDataRequest.OperatingHoursCounter, analog(0x4BC4, UINT_32, 1.0/3600.0, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.ThrottleBodyPosition, analog(0x5245, UINT_8, 0.392157, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.ThrottleBodyPositionExpected, analog(0x524C, UINT_8, 0.392157, 0.0));

        registerLiveData(MotorEcu.LiveDataRequest.OilLevelShortTerm, analog(0x4523, UINT_8, 0.292969, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.OilLevelLongTerm, analog(0x4521, UINT_8, 0.292969, 0.0));

        registerLiveData(MotorEcu.LiveDataRequest.TransmissionActualGear, analog(0x4F7A, UINT_8, 1.0, 0.0));

        registerLiveData(MotorEcu.LiveDataRequest.ElectricFanPwm, analog(0x4A98, UINT_16, 0.001526, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.FuelQuantityControlValve, analog(0x4298, UINT_16, 0.001526, 0.0));
        registerLiveData(MotorEcu.LiveDataRequest.RailPressureValveControl, analog(0x432f, UINT_16, 0.001526, 0.0));

        // One address per cylinder, running consecutively from 0x5570 to 0x5575.
        registerLiveData(MotorEcu.LiveDataRequest.Cylinder1AdjAmtMgStk, analog(0x5570, UINT_16, 0.003052, -100.0));
        registerLiveData(MotorEcu.LiveDataRequest.Cylinder2AdjAmtMgStk, analog(0x5571, UINT_16, 0.003052, -100.0));
        registerLiveData(MotorEcu.LiveDataRequest.Cylinder3AdjAmtMgStk, analog(0x5572, UINT_16, 0.003052, -100.0));
        registerLiveData(MotorEcu.LiveDataRequest.Cylinder4AdjAmtMgStk, analog(0x5573, UINT_16, 0.003052, -100.0));
        registerLiveData(MotorEcu.LiveDataRequest.Cylinder5AdjAmtMgStk, analog(0x5574, UINT_16, 0.003052, -100.0));
        registerLiveData(MotorEcu.LiveDataRequest.Cylinder6AdjAmtMgStk, analog(0x5575, UINT_16, 0.003052, -100.0));

    }

    /**
     * The job requests are instance fields. Their initializers run after super(adapter, ...)
     * returns and before the rest of the constructor body, so registerServiceFunction always
     * receives built objects. This one sends a single fixed frame and takes no parameters.
     */
    final JobRequest SF_DPF_ADAPTATIONS_RESET = new JobRequest.Builder(Ecu.JobRequestType.SF_DPF_ADAPTATIONS_RESET)
            .addCmd(HexString.toBytes("80 12 F1 64 2E 5F B4 04 03 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00"))
            .build();

    /**
     * Built with the JobRequest constructor instead of the builder, and it carries exactly one
     * fixed frame.
     */
    private final JobRequest SF_BATTERY_REGISTRATION = new JobRequest(Ecu.JobRequestType.SF_BATTERY_REGISTRATION, 4, new byte[][]{HexString.toBytes("87 12 F1 31 01 F0 30 00 10 00")});

    /**
     * sfMafAdjustmentsReset overwrites byte index 8 of this frame on each call. That is the 00
     * after "03 01". The two MAF adaptation reads listed as related data read the same 0x5FC5
     * block.
     */
    final JobRequest SF_MAF_ADAPTATIONS_RESET = new JobRequest.Builder(Ecu.JobRequestType.SF_MAF_ADAPTATIONS_RESET, 6, HexString.toBytes("8A 12 F1 2E 5F C5 03 01 00 00 00 00 00"))
            .addRelatedDataRequests(Ecu.AdaptationRequest.MafAdaptationIdle)
            .addRelatedDataRequests(Ecu.AdaptationRequest.MafAdaptationLoad)
            .build();

    /**
     * The job address comes from ADAPTATION_EGR_SPEC, so the write goes to the address that
     * EgrAdaptation reads. The PROG template is given first and SET is added after it. Responses
     * shorter than 6 are measured against minResponseLength.
     */
    final JobRequest SF_EGR_ADAPTATIONS_SET = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_EGR_ADAPTATIONS_SET, ADAPT_PROG_TMPL, ADAPTATION_EGR_SPEC.getAddr())
            .addTemplate(ADAPT_SET_TMPL)
            .addRelatedDataRequests(Ecu.AdaptationRequest.EgrAdaptation)
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.AirMassActual)
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.EgrActuator)
            .addParam(new JobParameter(EgrAdaptation, ADAPTATION_EGR_SPEC, -1, 1.5, 0))
            .minResponseLength(6)
            .build();

    /**
     * Same layout as the EGR job above, keyed to ADAPTATION_EGR_RATE_SPEC. The write therefore
     * targets the EgrRateAdaptation address.
     */
    final JobRequest SF_EGR_RATE_ADAPTATIONS_SET = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_EGR_RATE_ADAPTATIONS_SET, ADAPT_PROG_TMPL, ADAPTATION_EGR_RATE_SPEC.getAddr())
            .addTemplate(ADAPT_SET_TMPL)
            .addRelatedDataRequests(Ecu.AdaptationRequest.EgrRateAdaptation)
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.AirMassActual)
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.EgrActuator)
            .addParam(new JobParameter(EgrRateAdaptation, ADAPTATION_EGR_RATE_SPEC, -1, 1.5, 0))
            .minResponseLength(6)
            .build();

    /**
     * Follows the same PROG-then-SET pattern as the EGR jobs, but with a minimum response length
     * of 4 instead of 6.
     */
    private final JobRequest SF_IDLE_SPEED_ADJUST = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_IDLE_SPEED_ADJUST, ADAPT_PROG_TMPL, IDLE_SPEED_ADJUSTMENT_SPEC.getAddr())
            .addTemplate(ADAPT_SET_TMPL)
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.Rpm)
            .addRelatedDataRequests(Ecu.AdaptationRequest.IdleSpeedAdjustment)
            .addParam(new JobParameter(IdleSpeedAdjustment, IDLE_SPEED_ADJUSTMENT_SPEC, -10, 200, 0))
            .minResponseLength(4)
            .build();

    /**
     * The literal 0x60AF appears in both the start address and the clean-up frame. If one changes,
     * the other must change with it. The clean-up is set to run after 15000 ms, which is 15 s.
     */
    private final JobRequest SF_GLOW_PLUG_RELAY_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_GLOW_PLUG_RELAY_CTRL, COMP_CTRL_TMPL, 0x60AF)
            .addParam(new JobParameter(Ecu.AdaptationRequest.GlowPlugRelayActivation, COMP_CTRL_STATUS_SPEC, 0.0, 1.0, 0.0))
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.GlowPlugsPowerConsumption)
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(0x60AF)).setCleanUpAfterMs(15000)
            .build();

    /**
     * The clean-up frame is formatted from the same spec address as the start, so start and stop
     * always target one actuator. Clean-up runs after 20000 ms.
     */
    final JobRequest SF_TURBO_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_TURBOCHARGER_ACTUATOR_CTRL, COMP_CTRL_TMPL, TURBO_ACTUATOR_CTRL_SPEC.getAddr())
            .addParam(new JobParameter(Ecu.AdaptationRequest.TurbochargerActuatorRequested, TURBO_ACTUATOR_CTRL_SPEC, 5.0, 95.0, 5.0))
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.TurbochargerActuator)
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(TURBO_ACTUATOR_CTRL_SPEC.getAddr())).setCleanUpAfterMs(20000)
            .build();

    /**
     * Like the glow plug job, it repeats the literal address 0x60C3 in its clean-up frame. It sets
     * no clean-up delay and allows the clean-up to be omitted.
     */
    final JobRequest SF_AIR_INLET_FLAP_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_AIR_INLET_FLAP_CTRL, COMP_CTRL_TMPL, 0x60C3)
            .addParam(new JobParameter(Ecu.AdaptationRequest.AirInletFlapActivationRequested, COMP_CTRL_STATUS_SPEC, 0.0, 1.0, 0.0))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(0x60C3))
            .cleanOmissionAllowed(true)
            .build();

    /**
     * Follows the turbo pattern: the address comes from the spec for both start and clean-up. No
     * clean-up delay is set.
     */
    final JobRequest SF_EGR_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_EGR_ACTUATOR_CTRL, COMP_CTRL_TMPL, EGR_ACTUATOR_CTRL_SPEC.getAddr())
            .addParam(new JobParameter(Ecu.AdaptationRequest.EgrActuatorRequested, EGR_ACTUATOR_CTRL_SPEC, 5.0, 95.0, 5.0))
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.EgrActuator)
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(EGR_ACTUATOR_CTRL_SPEC.getAddr()))
            .build();

    /**
     * Same start and clean-up pattern as the EGR actuator job, keyed to SWIRL_FLAPS_CTRL_SPEC.
     */
    final JobRequest SF_SWIRL_FLAPS_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_SWIRL_FLAPS_ACTUATOR_CONTROL, COMP_CTRL_TMPL, SWIRL_FLAPS_CTRL_SPEC.getAddr())
            .addParam(new JobParameter(Ecu.AdaptationRequest.SwirlFlapActuatorRequested, SWIRL_FLAPS_CTRL_SPEC, 5.0, 95.0, 5.0))
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.SwirlFlapsActuator)
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(SWIRL_FLAPS_CTRL_SPEC.getAddr()))
            .build();

    /**
     * This control job has the longest clean-up delay in this class, 60000 ms or 60 s.
     */
    final JobRequest SF_PRE_SUPPLY_PUMP_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL, COMP_CTRL_TMPL, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr())
            .addParam(new JobParameter(Ecu.AdaptationRequest.PreSupplyFuelPumpRateRequested, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC, 0.0, 250.0, 240))
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.PreSupplyFuelPumpRateActual)
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr()))
            .setCleanUpAfterMs(60000)
            .build();

    /**
     * A one-byte UINT_8 spec with no address, which fits the single {C0} slot of
     * COMP_CTRL_TIME_TMPL. These three fields are neither static nor final. They must keep this
     * order because each initializer reads the field above it.
     */
    private AnalogValueSpec PARAM_SPEC_CTRL_TIME = new AnalogValueSpec(UINT_8, 0, 2, 0);
    private JobParameter PARAM_CTRL_TIME = new JobParameter(Ecu.AdaptationRequest.ControlRequestedDuration, PARAM_SPEC_CTRL_TIME, 0, 30, 30);
    /**
     * Its two parameters go into the template's B and C groups. The 30000 ms clean-up delay
     * matches the predefined duration of 30 numerically.
     */
    private JobRequest SF_PRE_SUPPLY_PUMP_FPC_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_PRE_SUPPLY_PUMP_FPC_CTRL, COMP_CTRL_TIME_TMPL, PRE_SUPPLY_FUEL_PUMP_FPC_PCT_REQ_SPEC.getAddr())
            .addParam(new JobParameter(Ecu.AdaptationRequest.PreSupplyFuelPumpRateRequestedPct, PRE_SUPPLY_FUEL_PUMP_FPC_PCT_REQ_SPEC, 0.0, 95.0, 50.0))
            .addParam(PARAM_CTRL_TIME.toBuilder().predefinedValue(30.0).build())
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.PreSupplyFuelPumpRateActual)
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(PRE_SUPPLY_FUEL_PUMP_FPC_PCT_REQ_SPEC.getAddr()))
            .setCleanUpAfterMs(30000)
            .build();

    /**
     * Control jobs for the engine mount, fan and throttle body all share the COMP_CTRL start and
     * clean-up pattern with a 20000 ms delay. Only fan and throttle allow the clean-up to be
     * omitted.
     */
    final JobRequest SF_ENGINE_MOUNT_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_MOUNT_CONTROL, COMP_CTRL_TMPL, ENGINE_MOUNT_CTRL_SPEC.getAddr())
            .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, ENGINE_MOUNT_CTRL_SPEC, 5.0, 95.0, 5.0))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_MOUNT_CTRL_SPEC.getAddr()))
            .setCleanUpAfterMs(20000)
            .build();

    final JobRequest SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_FAN_CONTROL, COMP_CTRL_TMPL, ENGINE_FAN_CTRL_SPEC.getAddr())
            .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, ENGINE_FAN_CTRL_SPEC, 10.0, 90.0, 10))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr()))
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.ElectricFanPwm)
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.CoolantTemperature)
            .setCleanUpAfterMs(20000)
            .cleanOmissionAllowed(true)
            .build();

    final JobRequest SF_THROTTLE_BODY_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_THROTTLE_BODY_CONTROL, COMP_CTRL_TMPL, THROTTLE_BODY_CONTROL_SPEC.getAddr())
            .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, THROTTLE_BODY_CONTROL_SPEC, 5.0, 95.0, 10.0))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CONTROL_SPEC.getAddr()))
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.ThrottleBodyPosition)
            .setCleanUpAfterMs(20000)
            .cleanOmissionAllowed(true)
            .build();

    /**
     * Uses the address of the sensor 1 spec, which equals the sensor 2 address. The two parameters
     * fill the two value groups of ADAPT_PROG_2FLD_TMPL in the order they are added.
     */
    final JobRequest SF_DPF_PRS_SENS_ADAPT_SET = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_DPF_PRESSURE_SENSOR_ADAPTATIONS_RESET, ADAPT_PROG_2FLD_TMPL, ADAPTATION_DPF_PRS_SENS1_SPEC.getAddr())
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.DpfDiffPressureMeasured)
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.DpfDiffPressure)
            .addRelatedDataRequests(Ecu.AdaptationRequest.DpfPressureSensor1Adaptation)
            .addRelatedDataRequests(Ecu.AdaptationRequest.DpfPressureSensor2Adaptation)
            .addParam(new JobParameter(Ecu.AdaptationRequest.DpfPressureSensor1Adaptation, ADAPTATION_DPF_PRS_SENS1_SPEC, -50, 50, 0))
            .addParam(new JobParameter(Ecu.AdaptationRequest.DpfPressureSensor2Adaptation, ADAPTATION_DPF_PRS_SENS2_SPEC, -50, 50, 0))
            .minResponseLength(6)
            .build();

    /**
     * Has no parameters. It lists the six IMA reads registered in the constructor as related data
     * and uses address 0x0000 with IMA_PROG_TMPL.
     */
    final JobRequest SF_IMA_CODES = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_IMA_CODING, IMA_PROG_TMPL, 0x0000)
            .addRelatedDataRequests(Ecu.AdaptationRequest.IMA1).addRelatedDataRequests(Ecu.AdaptationRequest.IMA2)
            .addRelatedDataRequests(Ecu.AdaptationRequest.IMA3).addRelatedDataRequests(Ecu.AdaptationRequest.IMA4)
            .addRelatedDataRequests(Ecu.AdaptationRequest.IMA5).addRelatedDataRequests(Ecu.AdaptationRequest.IMA6)
            .minResponseLength(4)
            .build();

    /**
     * Sends four frames in a fixed order: 0xd3/2, 0xd7/2, 0xd3/4, then 0xd7/4. The request carries
     * a 100 ms delay setting.
     */
    private final JobRequest SF_ADAPT_RST_LAMBDA_SENS = new JobRequest.Builder(Ecu.JobRequestType.SF_ADAPT_RESET_LAMBDA_SENSOR)
            .addCmd(LSU_PROG_TMPL.format(0xd3, 2))
            .addCmd(LSU_PROG_TMPL.format(0xd7, 2))
            .addCmd(LSU_PROG_TMPL.format(0xd3, 4))
            .addCmd(LSU_PROG_TMPL.format(0xd7, 4))
            .delayMs(100)
            .build();


    /**
     * Passes the F-series error memory handler to the supertype, then registers 19 service
     * functions and the adaptation reads. All of them rely on the instance fields above, which are
     * already initialized at this point.
     */
    public D70BX7A0(CarAdapter adapter) {
        super(adapter, new FSeriesErrorMemoryHandler());

        registerServiceFunction(SF_DPF_ADAPTATIONS_RESET);
        registerServiceFunction(SF_DPF_PRS_SENS_ADAPT_SET);
        registerServiceFunction(SF_BATTERY_REGISTRATION);
        registerServiceFunction(SF_MAF_ADAPTATIONS_RESET);
        registerServiceFunction(SF_EGR_ADAPTATIONS_SET);
        registerServiceFunction(SF_EGR_RATE_ADAPTATIONS_SET);
        registerServiceFunction(SF_IDLE_SPEED_ADJUST);
        registerServiceFunction(SF_EGR_ACTUATOR_CTRL);
        registerServiceFunction(SF_SWIRL_FLAPS_CTRL);
        registerServiceFunction(SF_GLOW_PLUG_RELAY_CTRL);
        registerServiceFunction(SF_PRE_SUPPLY_PUMP_CTRL);
        registerServiceFunction(SF_PRE_SUPPLY_PUMP_FPC_CTRL);
        registerServiceFunction(SF_AIR_INLET_FLAP_CTRL);
        registerServiceFunction(SF_TURBO_ACTUATOR_CTRL);
        registerServiceFunction(SF_ENGINE_MOUNT_CTRL);
        registerServiceFunction(SF_ENGINE_FAN_CTRL);
        registerServiceFunction(SF_THROTTLE_BODY_CTRL);
        registerServiceFunction(SF_IMA_CODES);
        registerServiceFunction(SF_ADAPT_RST_LAMBDA_SENS);

        // Both MAF adaptations read address 0x5FC5: idle from index 8 and load from index 10. The
        // load entry gives its frame explicitly, and that frame is the one sfMafAdjustmentsReset
        // sends.
        registerAdaptationRequest(MafAdaptationIdle, new AnalogValueSpec(0x5FC5, SINT_16, 8, 0.0001220703125, 0.0));
        registerAdaptationRequest(MafAdaptationLoad, "83 12 F1 22 5F C5", new AnalogValueSpec(0x5FC5, SINT_16, 10, 0.0001220703125, 0.0));
        // These entries reuse the static specs that the jobs above also use, so each read matches
        // the address its job writes.
        registerAdaptationRequest(EgrAdaptation, ADAPTATION_EGR_SPEC);
        registerAdaptationRequest(EgrRateAdaptation, ADAPTATION_EGR_RATE_SPEC);
        registerAdaptationRequest(IdleSpeedAdjustment, IDLE_SPEED_ADJUSTMENT_SPEC);
        registerAdaptationRequest(PreSupplyFuelPumpRateRequested, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC);
        registerAdaptationRequest(DpfPressureSensor1Adaptation, ADAPTATION_DPF_PRS_SENS1_SPEC);
        registerAdaptationRequest(DpfPressureSensor2Adaptation, ADAPTATION_DPF_PRS_SENS2_SPEC);

        // All six IMA reads send the same 0x5F90 frame and differ only in start index, which is 6
        // + 8 × (n − 1). For IMA3 that gives 6 + 16 = 22, and each code spans 8 bytes.
        registerAdaptationRequest(IMA1, new LiveDataCommand(IMA1, IMA_READ_TMPL.format(0x5F90), new StringValueSpec(0x5F90, 6, new ImaFormatter())));
        registerAdaptationRequest(IMA2, new LiveDataCommand(IMA2, IMA_READ_TMPL.format(0x5F90), new StringValueSpec(0x5F90, 14, new ImaFormatter())));
        registerAdaptationRequest(IMA3, new LiveDataCommand(IMA3, IMA_READ_TMPL.format(0x5F90), new StringValueSpec(0x5F90, 22, new ImaFormatter())));
        registerAdaptationRequest(IMA4, new LiveDataCommand(IMA4, IMA_READ_TMPL.format(0x5F90), new StringValueSpec(0x5F90, 30, new ImaFormatter())));
        registerAdaptationRequest(IMA5, new LiveDataCommand(IMA5, IMA_READ_TMPL.format(0x5F90), new StringValueSpec(0x5F90, 38, new ImaFormatter())));
        registerAdaptationRequest(IMA6, new LiveDataCommand(IMA6, IMA_READ_TMPL.format(0x5F90), new StringValueSpec(0x5F90, 46, new ImaFormatter())));
    }

    /**
     * Builds each frame once at class load, from the spec's address and the byte count of its raw
     * type. HashMap.put replaces any earlier entry for the same request, so the last registration
     * wins.
     */
    private static void registerLiveData(MotorEcu.LiveDataRequest request, LiveDataSpecification specification) {
        CD_CMDS.put(request, new LiveDataCommand(request, LIVE_READ_TMPL.format(specification.getAddr(), specification.getRawDataType().getNoOfBytes()), specification));
    }

    /**
     * Fixes the data index to DATA_OFFSET, so the static table only states address, width, scale
     * and offset. It is protected static so that subclasses can add entries the same way.
     */
    protected static AnalogValueSpec analog(int address, NumberType type, double scale, double offset) {
        return new AnalogValueSpec(address, type, DATA_OFFSET, scale, offset);
    }

    /**
     * Returns the shared static map itself, not a copy.
     */
    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return CD_CMDS;
    }

    @Override
    public DpfStatusJobResult dpfStatus() throws IOException, EcuException {
        // Reads the 0x5FB4 block.
        byte[] requestBytes = HexString.toBytes("83 12 F1 22 5F B4");
        // The value 58 is passed to the adapter together with the request frame.
        byte[] responseBytes = this.adapter.sendReceive(requestBytes, 58);
        // Decodes a UINT_32 starting at index 15 with scale 0.001 and labels the result in km.
        // This index is deeper than DATA_OFFSET because the value sits later in the block.
        double value = new AnalogValueSpec(NumberType.UINT_32, 15, 0.001, 0.0).parse(responseBytes).getValue();
        LiveDataResponse response = new LiveDataResponse("Mileage on last successful regeneration", value, "km");
        // The statuses are always OK. This method does not inspect the response bytes itself.
        DpfStatusJobResult result = new DpfStatusJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, requestBytes, responseBytes);
        result.setLastRegMileage(response);
        return result;
    }

    @Override
    public JobResult dpfRegenRequest() throws IOException, EcuException {
        // A fixed frame to the same 0x5FB4 address that dpfStatus reads.
        byte[] requestBytes = HexString.toBytes("80 12 F1 64 2E 5F B4 04 06 05 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 4E 20 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00");
        // The value 4 is passed to the adapter, and the reply is returned unchanged inside an OK
        // result.
        byte[] responseBytes = this.adapter.sendReceive(requestBytes, 4);
        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, requestBytes, responseBytes);
    }

    @Override
    public JobResult dpfRegenCancelRequest() throws IOException, EcuException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected byte[] getInjAdjPrcStartCommand() {
        return HexString.toBytes("85 12 F1 31 01 F0 55 00");
    }

    @Override
    protected byte[] getInjAdjPrcEndCommand() {
        return HexString.toBytes("84 12 F1 31 02 F0 55");
    }

    @Override
    public JobResult execute(Ecu.JobRequestType type, double... values) throws IOException, EcuException {
        if (Ecu.JobRequestType.SF_MAF_ADAPTATIONS_RESET == type) {
            return sfMafAdjustmentsReset(getServiceFunction(type));
        } else {
            return super.execute(type, values);
        }
    }

    /**
     * Read-modify-write. It first reads the stored 0x5FC5 block and then sends the reset frame
     * with one byte taken from that read. The two calls must stay in this order because the write
     * depends on the read.
     */
    private JobResult sfMafAdjustmentsReset(JobRequest request) throws IOException, EcuException {
        byte[] readResponse = adapter.sendReceive(HexString.toBytes("83 12 F1 22 5F C5"), 12);
        // the reset command carries over one byte of the currently stored adaptation block
        byte[] cmd = Arrays.copyOf(SF_MAF_ADAPTATIONS_RESET.getCmd(), SF_MAF_ADAPTATIONS_RESET.getCmd().length);
        // Worked indices: byte 7 of the read response goes into byte 8 of the frame, the 00 after
        // "03 01". A response shorter than 8 bytes makes this index throw
        // ArrayIndexOutOfBoundsException. Because the frame was copied first, the
        // SF_MAF_ADAPTATIONS_RESET field keeps its original bytes for the next call.
        cmd[8] = readResponse[7];

        // The value 6 is passed with the changed frame. The result reports OK with an empty
        // message and the sent frame.
        byte[] response = adapter.sendReceive(cmd, 6);
        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, "", cmd, response);
    }

    @Override
    protected CommandTemplate getAdaptationReadTemplate() {
        return ADAPT_READ_TMPL;
    }

    @Override
    public int getEcuLiveDataOffset() {
        return DATA_OFFSET;
    }
}
