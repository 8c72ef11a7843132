/*
 * Maps a six-cylinder diesel engine control unit onto the shared diesel ECU framework by supplying
 * its diagnostic frames, value decoders and service jobs. At class load the static block fills one
 * shared map with a live-data read command for each supported measurement, built from the live
 * read template and an AnalogValueSpec or BooleanValueSpec. Each instance builds its service jobs
 * as instance fields and registers them in the constructor, together with adaptation reads. Most
 * jobs pair a write or control template with parameters, related values to read back and, for
 * actuator tests, an end-of-control cleanup frame on the same address. The DPF status and
 * regeneration methods skip templates and send fixed frames straight through the adapter.
 */
package pl.pw.edek.ecu.dde.diesel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.diesel.N57DieselEngine;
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

public class D73N57A0 extends MotorEcuDiesel implements N57DieselEngine,
        FSeriesLiveDataBlockAdapter, FSeriesCbsHandler, FSeriesPmHandler {

    /**
     * Byte position where a value starts in an ECU response; every spec built by analog and most
     * specs below read from here, and getEcuLiveDataOffset reports the same 6.
     */
    protected static final int DATA_OFFSET = 6;

    /**
     * Live read frame used by registerLiveData, which formats it with a spec's address and the raw
     * type's byte count, so each registered measurement becomes one ready-made frame.
     */
    protected final static CommandTemplate LIVE_READ_TMPL = new CommandTemplate(
            "88 12 F1 2C 01 F3 03 {A1} {A0} 01 {B0}");

    /**
     * Same bytes as IMA_READ_TMPL; this one is returned by getAdaptationReadTemplate for the base
     * class's adaptation reads.
     */
    private final static CommandTemplate ADAPT_READ_TMPL = new CommandTemplate(
            "83 12 F1 22 {A1} {A0}");

    /**
     * Write frame for one two-byte value. It differs from ADAPT_SET_TMPL only in the byte before
     * {B1} (04 here, 03 there), and the parametrized jobs below carry both through addTemplate.
     */
    private final static CommandTemplate ADAPT_PROG_TMPL = new CommandTemplate(
            "86 12 F1 2E {A1} {A0} 04 {B1} {B0}");

    /**
     * Write frame with two value fields, B and C, so one frame can carry both DPF pressure sensor
     * values, which are read from one address.
     */
    private final static CommandTemplate ADAPT_PROG_2FLD_TMPL = new CommandTemplate(
            "87 12 F1 2E {A1} {A0} {B1} {B0} {C1} {C0}");

    private final static CommandTemplate ADAPT_SET_TMPL = new CommandTemplate(
            "86 12 F1 2E {A1} {A0} 03 {B1} {B0}");

    /**
     * Actuator control frame; each job built on it sets its cleanUpCmd from COMP_CTRL_END_TMPL
     * with the same address, so a changed address must be changed in both places.
     */
    private final static CommandTemplate COMP_CTRL_TMPL = new CommandTemplate(
            "86 12 F1 2F {A1} {A0} 03 {B1} {B0}");

    private final static CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate(
            "84 12 F1 2F {A1} {A0} 00");

    protected final static CommandTemplate IMA_READ_TMPL = new CommandTemplate(
            "83 12 F1 22 {A1} {A0}");

    protected final static CommandTemplate IMA_PROG_TMPL = new CommandTemplate(
            "");

    /**
     * Shared by all instances and filled only by the static block through registerLiveData; a
     * second put under the same request key replaces the earlier command.
     */
    protected final static Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

    /**
     * Address 24514 is 0x5FC2, written in decimal unlike the hex addresses in the static block;
     * one raw step is 1/8192, about 0.000122.
     */
    private static final LiveDataSpecification ADAPTATION_EGR_SPEC = new AnalogValueSpec(
            24514, NumberType.SINT_16, DATA_OFFSET, 1 / 8192d, 0);

    /**
     * 24506 is 0x5FBA, next to the EGR adaptation at 0x5FC2.
     */
    private static final LiveDataSpecification ADAPTATION_EGR_RATE_SPEC = new AnalogValueSpec(
            24506, NumberType.SINT_16, DATA_OFFSET, 1 / 8192d, 0);

    /**
     * 24560 is 0x5FF0; the same spec serves the adaptation read and SF_IDLE_SPEED_ADJUST, so both
     * use the same address and scale.
     */
    private static final LiveDataSpecification IDLE_SPEED_ADJUSTMENT_SPEC = new AnalogValueSpec(
            24560, NumberType.SINT_16, DATA_OFFSET, 0.5, 0);

    /**
     * 24792 is 0x60D8. The spec is registered as an adaptation read and is also the control
     * address and parameter spec of SF_PRE_SUPPLY_PUMP_CTRL.
     */
    private static final LiveDataSpecification PRE_SUPPLY_FUEL_PUMP_REQ_SPEC = new AnalogValueSpec(
            24792, NumberType.SINT_16, DATA_OFFSET, 0.01, 0);

    /**
     * Control addresses in decimal: 24766 is 0x60BE here, swirl 0x60BC, turbo 0x60B6, mount
     * 0x60B2, fan 0x60DA and throttle 0x602A, beside the glow plug 0x60AF and air inlet 0x60C3
     * written in hex below.
     */
    private static final LiveDataSpecification EGR_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(
            24766, NumberType.SINT_16, DATA_OFFSET, 0.0122, 0);

    /**
     * 0.01220703125 is exactly 100/8192; the EGR and turbo specs use it rounded to 0.0122.
     */
    private static final LiveDataSpecification SWIRL_FLAPS_CTRL_SPEC = new AnalogValueSpec(
            24764, NumberType.SINT_16, DATA_OFFSET, 0.01220703125, 0);

    private static final LiveDataSpecification TURBO_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(
            24758, NumberType.SINT_16, DATA_OFFSET, 0.0122, 0);

    private static final LiveDataSpecification ENGINE_MOUNT_CTRL_SPEC = new AnalogValueSpec(
            24754, NumberType.SINT_16, DATA_OFFSET, 0.01220703125, 0);

    private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC = new AnalogValueSpec(
            24794, NumberType.SINT_16, DATA_OFFSET, 0.01, 0);

    private static final LiveDataSpecification THROTTLE_BODY_CONTROL_SPEC = new AnalogValueSpec(
            24618, NumberType.SINT_16, DATA_OFFSET, 0.01, 0);

    /**
     * Both DPF sensor specs read address 24494 (0x5FAE) and differ only by offset, 6 for sensor 1
     * and 8 for sensor 2, so one response holds both two-byte values.
     */
    protected static final LiveDataSpecification ADAPTATION_DPF_PRS_SENS1_SPEC = new AnalogValueSpec(
            24494, NumberType.SINT_16, DATA_OFFSET, 1, 0);

    protected static final LiveDataSpecification ADAPTATION_DPF_PRS_SENS2_SPEC = new AnalogValueSpec(
            24494, NumberType.SINT_16, DATA_OFFSET + 2, 1, 0);

    static {
        // Static initializers run in source order, so CD_CMDS and LIVE_READ_TMPL must stay
        // declared above this block; moved below it, they would still be null when
        // registerLiveData runs and class loading would fail.
        registerLiveData(MotorEcu.LiveDataRequest.BatteryVoltage, analog(0x4200,
                NumberType.UINT_16, 0.000389105, 0));
        registerLiveData(MotorEcu.LiveDataRequest.Rpm, analog(0x5955, NumberType.UINT_16,
                0.5, 0));
        registerLiveData(MotorEcu.LiveDataRequest.Mileage, analog(0x46B1,
                NumberType.UINT_32, 1, 0));
        registerLiveData(MotorEcu.LiveDataRequest.CoolantTemperature, analog(0x5205,
                NumberType.UINT_8, 1, -40));
        registerLiveData(MotorEcu.LiveDataRequest.AirMassActual, analog(0x47DD,
                NumberType.UINT_16, 0.024414, 0));
        registerLiveData(MotorEcu.LiveDataRequest.AirMassKgh, analog(0x47DC,
                NumberType.UINT_16, 0.1, 0));
        registerLiveData(MotorEcu.LiveDataRequest.AirMassExpected, analog(0x4873,
                NumberType.UINT_8, 6.27451, 0));
        registerLiveData(MotorEcu.LiveDataRequest.BoostPressureActual, analog(0x4841,
                NumberType.UINT_16, 0.091554, 0));
        registerLiveData(MotorEcu.LiveDataRequest.BoostPressureExpected, analog(0x42C8,
                NumberType.UINT_16, 0.091554, 0));
        registerLiveData(MotorEcu.LiveDataRequest.RailPressureActual, analog(0x4746,
                NumberType.UINT_16, 0.045777, 0));
        registerLiveData(MotorEcu.LiveDataRequest.RailPressureExpected, analog(0x4715,
                NumberType.UINT_16, 0.045777, 0));
        registerLiveData(MotorEcu.LiveDataRequest.ExhaustGasTempCat1, analog(0x44F2,
                NumberType.UINT_16, 0.031281, -50));
        registerLiveData(MotorEcu.LiveDataRequest.DpfAshMass, analog(0x44BD, NumberType.UINT_16, 0.015259, 0));
        registerLiveData(MotorEcu.LiveDataRequest.DpfSootMass, analog(0x44BE,
                NumberType.UINT_16, 0.015259, 0));
        registerLiveData(MotorEcu.LiveDataRequest.DpfSootMassSimulated, analog(0x44C1,
                NumberType.UINT_16, 0.01, 0));
        // These four flags decode a raw byte or word through a BooleanValueSpec matcher instead of
        // a ratio and shift; all read from DATA_OFFSET.
        registerLiveData(MotorEcu.LiveDataRequest.DpfRegenerationRequested,
                new BooleanValueSpec(0x44BB, NumberType.UINT_8, DATA_OFFSET,
                        BooleanValueSpec.multipleMatch(0x04, 0x05, 0x06)));
        registerLiveData(MotorEcu.LiveDataRequest.DpfRegenerationActive,
                new BooleanValueSpec(0x467E, NumberType.UINT_32, DATA_OFFSET,
                        BooleanValueSpec.maskMatch(0x02, 0x08, 0x10)));
        registerLiveData(MotorEcu.LiveDataRequest.DpfRegenerationLocked,
                new BooleanValueSpec(0x44C2, NumberType.UINT_8, DATA_OFFSET,
                        BooleanValueSpec.rangeMatch(0x01, 0xFF)));
        registerLiveData(MotorEcu.LiveDataRequest.DpfRegenerationInterrupted,
                new BooleanValueSpec(0x44C0, NumberType.UINT_16, DATA_OFFSET,
                        BooleanValueSpec.byteMatch(0x06, 0x00)));
        registerLiveData(MotorEcu.LiveDataRequest.DpfDiffPressureCorrected, analog(0x44F8,
                NumberType.UINT_16, 0.045777, -1000));
        registerLiveData(MotorEcu.LiveDataRequest.DpfDiffPressure, analog(0x44FA,
                NumberType.UINT_16, 0.045777, -1000));
        registerLiveData(MotorEcu.LiveDataRequest.DpfDiffPressureMeasured, analog(0x44EC,
                NumberType.UINT_16, 0.045777, -1000));
        registerLiveData(MotorEcu.LiveDataRequest.DpfDiffPressureOffset, analog(0x44FC,
                NumberType.UINT_16, 0.030518, -1000));
        registerLiveData(MotorEcu.LiveDataRequest.ExhaustPressureBeforeDpf, analog(
                0x4506, NumberType.UINT_16, 0.1, 0));
        registerLiveData(MotorEcu.LiveDataRequest.ExhaustPressureBeforeTurbine, analog(
                0x4514, NumberType.UINT_16, 1, 0));
        registerLiveData(MotorEcu.LiveDataRequest.DpfDistSinceSuccessfulReg, analog(
                0x44BF, NumberType.UINT_32, 0.001, 0));
        registerLiveData(MotorEcu.LiveDataRequest.DpfTotalRemainingDistance, analog(
                0x4C78, NumberType.UINT_16, 10, 0));
        registerLiveData(MotorEcu.LiveDataRequest.OilTemperature, analog(0x4517,
                NumberType.UINT_16, 0.01, -100));
        registerLiveData(MotorEcu.LiveDataRequest.OilTemperature2, analog(0x428E,
                NumberType.UINT_16, 0.005417, -100));
        registerLiveData(MotorEcu.LiveDataRequest.Lambda1, analog(0x4AF4,
                NumberType.UINT_16, 0.001, 0));
        registerLiveData(MotorEcu.LiveDataRequest.Lambda2, analog(0x4AF5,
                NumberType.UINT_16, 0.001, 0));
        registerLiveData(MotorEcu.LiveDataRequest.AirTemperature, analog(0x4845,
                NumberType.UINT_16, 0.01, -50));
        registerLiveData(MotorEcu.LiveDataRequest.AirAmbientTemperature, analog(0x4845,
                NumberType.UINT_16, 0.01, -50));
        registerLiveData(MotorEcu.LiveDataRequest.AirIntakeTemperature, analog(0x4843,
                NumberType.UINT_16, 0.01, -100));
        registerLiveData(MotorEcu.LiveDataRequest.AirChargedTemperature, analog(0x4843,
                NumberType.UINT_16, 0.01, -100));
        registerLiveData(MotorEcu.LiveDataRequest.VehicleSpeed, analog(0x4C14,
                NumberType.UINT_16, 0.004578, 0));
        registerLiveData(MotorEcu.LiveDataRequest.TurbochargerActuator, analog(0x4CBF,
                NumberType.UINT_16, 0.001526, 0));
        registerLiveData(MotorEcu.LiveDataRequest.EgrActuator, analog(0x4C8D,
                NumberType.UINT_16, 0.001526, 0));
        registerLiveData(MotorEcu.LiveDataRequest.SwirlFlapsActuator, analog(0x48D6,
                NumberType.UINT_16, 0.001526, 0));
        registerLiveData(MotorEcu.LiveDataRequest.InjectionQuantity, analog(0x45D4,
                NumberType.UINT_16, 0.003052, -100));
        registerLiveData(MotorEcu.LiveDataRequest.InjectionQuantityExpected, analog(
                0x45D6, NumberType.UINT_16, 0.003052, -100));
        registerLiveData(MotorEcu.LiveDataRequest.FuelTemperature, analog(0x4459,
                NumberType.UINT_16, 0.01, -50));
        registerLiveData(MotorEcu.LiveDataRequest.DpfNumberOfSuccessfulRegenerations,
                analog(0x44B8, NumberType.UINT_16, 1, 0));
        registerLiveData(MotorEcu.LiveDataRequest.GlowPlugsPowerConsumption, analog(
                0x56DD, NumberType.UINT_16, 0.1, 0));
        registerLiveData(MotorEcu.LiveDataRequest.BatteryStateOfCharge, analog(0x4285,
                NumberType.UINT_16, 0.003052, 0));
        registerLiveData(MotorEcu.LiveDataRequest.TransmissionOilTemp, analog(0x4F7B,
                NumberType.UINT_8, 1, -40));
        registerLiveData(MotorEcu.LiveDataRequest.AccelerationPedalPos, analog(0x4236,
                NumberType.UINT_16, 0.012207, 0));
        registerLiveData(MotorEcu.LiveDataRequest.InjectionMainDuration, analog(0x4585,
                NumberType.UINT_16, 0.038148, 0));
        registerLiveData(MotorEcu.LiveDataRequest.InjectionPreDuration, analog(0x4586,
                NumberType.UINT_16, 0.038148, 0));
        registerLiveData(MotorEcu.LiveDataRequest.InjectionMainStartAngle, analog(
                0x45A2, NumberType.UINT_16, 0.003052, -100));
        registerLiveData(MotorEcu.LiveDataRequest.LambdaVoltage1, analog(0x5225,
                NumberType.UINT_16, 0.000122, 0));
        registerLiveData(MotorEcu.LiveDataRequest.FuelLevel, analog(0x4458,
                NumberType.UINT_16, 0.001907, 0));
        registerLiveData(MotorEcu.LiveDataRequest.AtmosphericPressure, analog(0x4CF0,
                NumberType.UINT_16, 0.030518, 0));
        registerLiveData(MotorEcu.LiveDataRequest.FuelPressureLowStage, analog(0x43B0,
                NumberType.UINT_16, 1, 0));
        registerLiveData(MotorEcu.LiveDataRequest.PreSupplyFuelPumpRateActual, analog(
                0x43E4, NumberType.UINT_16, 0.003891, 0));
        registerLiveData(MotorEcu.LiveDataRequest.BatteryCurrent, analog(0x4286,
                NumberType.UINT_16, -0.08, 200));
        registerLiveData(MotorEcu.LiveDataRequest.GeneratorCurrent, analog(0x4290,
                NumberType.UINT_8, 1, 0));
        registerLiveData(MotorEcu.LiveDataRequest.TorqueActual, analog(0x48A5,
                NumberType.UINT_16, 0.114443, -2500));
        registerLiveData(MotorEcu.LiveDataRequest.TorqueInternalActual, analog(0x47A1,
                NumberType.UINT_16, 0.114443, -2500));
        registerLiveData(MotorEcu.LiveDataRequest.TorqueInternalExpected, analog(0x48A4,
                NumberType.UINT_16, 0.114443, -2500));
        registerLiveData(MotorEcu.LiveDataRequest.OperatingHoursCounter, analog(
                0x4BC4, NumberType.UINT_32, 1 / 3600d, 0));
        registerLiveData(MotorEcu.LiveDataRequest.ExhaustGasTempAfterEgrCooler, analog(
                0x484D, NumberType.UINT_16, 0.016022, -50));
        registerLiveData(MotorEcu.LiveDataRequest.ThrottleBodyPosition, analog(0x5245,
                NumberType.UINT_8, 0.392157, 0));
        registerLiveData(MotorEcu.LiveDataRequest.ThrottleBodyPositionExpected, analog(
                0x524C, NumberType.UINT_8, 0.392157, 0));
        registerLiveData(MotorEcu.LiveDataRequest.OilLevelShortTerm, analog(0x4523,
                NumberType.UINT_8, 0.292969, 0));
        registerLiveData(MotorEcu.LiveDataRequest.OilLevelLongTerm, analog(0x4521,
                NumberType.UINT_8, 0.292969, 0));
        registerLiveData(MotorEcu.LiveDataRequest.TransmissionActualGear, analog(0x4F7A,
                NumberType.UINT_8, 1, 0));
        registerLiveData(MotorEcu.LiveDataRequest.ElectricFanPwm, analog(0x4A98,
                NumberType.UINT_16, 0.001526, 0));
        registerLiveData(MotorEcu.LiveDataRequest.FuelQuantityControlValve, analog(
                0x4298, NumberType.UINT_16, 0.001526, 0));
        registerLiveData(MotorEcu.LiveDataRequest.RailPressureValveControl, analog(
                0x432F, NumberType.UINT_16, 0.001526, 0));
        // Six cylinder entries, 0x5570 to 0x5575, one per cylinder counted by getNoOfCylinders.
        registerLiveData(MotorEcu.LiveDataRequest.Cylinder1AdjAmtMgStk, analog(0x5570,
                NumberType.UINT_16, 0.003052, -100));
        registerLiveData(MotorEcu.LiveDataRequest.Cylinder2AdjAmtMgStk, analog(0x5571,
                NumberType.UINT_16, 0.003052, -100));
        registerLiveData(MotorEcu.LiveDataRequest.Cylinder3AdjAmtMgStk, analog(0x5572,
                NumberType.UINT_16, 0.003052, -100));
        registerLiveData(MotorEcu.LiveDataRequest.Cylinder4AdjAmtMgStk, analog(0x5573,
                NumberType.UINT_16, 0.003052, -100));
        registerLiveData(MotorEcu.LiveDataRequest.Cylinder5AdjAmtMgStk, analog(0x5574,
                NumberType.UINT_16, 0.003052, -100));
        registerLiveData(MotorEcu.LiveDataRequest.Cylinder6AdjAmtMgStk, analog(0x5575,
                NumberType.UINT_16, 0.003052, -100));
    }

    /**
     * Builds the frame once from the spec's address and its raw type's byte count and stores a
     * LiveDataCommand that keeps request, frame and spec together, so later reads only need a map
     * lookup.
     */
    private static final void registerLiveData(MotorEcu.LiveDataRequest epcRequest,
            LiveDataSpecification spec) {
        CD_CMDS.put(
                epcRequest,
                new LiveDataCommand(epcRequest, LIVE_READ_TMPL.format(
                        spec.getAddr(), spec.getRawDataType().getNoOfBytes()),
                        spec));
    }

    /**
     * Fixes the offset to DATA_OFFSET so static block entries give only address, raw type, ratio
     * and shift.
     */
    private static AnalogValueSpec analog(int addr,
            NumberType number_type, double ratio, double shift) {
        return new AnalogValueSpec(addr, number_type, DATA_OFFSET, ratio, shift);
    }

    /**
     * Instance fields, including every SF_ job, are set after the super call returns and before
     * the rest of this body runs, so the jobs registered below are already built.
     */
    public D73N57A0(CarAdapter carAdapter) {
        super(carAdapter, new FSeriesErrorMemoryHandler());
        registerServiceFunction(SF_DPF_ADAPTATIONS_RESET);
        registerServiceFunction(SF_DPF_PRS_SENS_ADAPT_SET);
        registerServiceFunction(SF_BATTERY_REGISTRATION);
        registerServiceFunction(SF_MAF_ADAPTATIONS_RESET);
        registerServiceFunction(SF_EGR_ADAPTATIONS_SET);
        registerServiceFunction(SF_IDLE_SPEED_ADJUST);
        registerServiceFunction(SF_EGR_ACTUATOR_CTRL);
        registerServiceFunction(SF_SWIRL_FLAPS_CTRL);
        registerServiceFunction(SF_GLOW_PLUG_RELAY_CTRL);
        registerServiceFunction(SF_PRE_SUPPLY_PUMP_CTRL);
        registerServiceFunction(SF_AIR_INLET_FLAP_CTRL);
        registerServiceFunction(SF_TURBO_ACTUATOR_CTRL);
        registerServiceFunction(SF_ENGINE_MOUNT_CTRL);
        registerServiceFunction(SF_ENGINE_FAN_CTRL);
        registerServiceFunction(SF_THROTTLE_BODY_CTRL);
        registerServiceFunction(SF_IMA_CODES);

        // 0x5FC5 and 0x5FC6 are the same two addresses that SF_MAF_ADAPTATIONS_RESET writes with
        // zero, so these reads show its effect.
        registerAdaptationRequest(Ecu.AdaptationRequest.MafAdaptationIdle,
                new AnalogValueSpec(0x5FC5, NumberType.SINT_16, DATA_OFFSET,
                        1 / 8192d, 0));
        registerAdaptationRequest(Ecu.AdaptationRequest.MafAdaptationLoad,
                new AnalogValueSpec(0x5FC6, NumberType.SINT_16, DATA_OFFSET,
                        1 / 8192d, 0));
        registerAdaptationRequest(Ecu.AdaptationRequest.EgrAdaptation,
                ADAPTATION_EGR_SPEC);
        registerAdaptationRequest(Ecu.AdaptationRequest.IdleSpeedAdjustment,
                IDLE_SPEED_ADJUSTMENT_SPEC);
        registerAdaptationRequest(
                Ecu.AdaptationRequest.PreSupplyFuelPumpRateRequested,
                PRE_SUPPLY_FUEL_PUMP_REQ_SPEC);
        // Sensor 1 and 2 share one read address and differ only in offset, matching the two-field
        // write in SF_DPF_PRS_SENS_ADAPT_SET.
        registerAdaptationRequest(
                Ecu.AdaptationRequest.DpfPressureSensor1Adaptation,
                ADAPTATION_DPF_PRS_SENS1_SPEC);
        registerAdaptationRequest(
                Ecu.AdaptationRequest.DpfPressureSensor2Adaptation,
                ADAPTATION_DPF_PRS_SENS2_SPEC);

        // All six IMA entries send the same 0x5F90 read and cut an 8-byte slice from it through
        // ImaFormatter: IMA1 starts at byte 6, IMA2 at 14, IMA3 at 22, up to IMA6 at 46.
        registerAdaptationRequest(Ecu.AdaptationRequest.IMA1, new LiveDataCommand(
                Ecu.AdaptationRequest.IMA1,
                IMA_READ_TMPL.format(0x5F90), new StringValueSpec(0x5F90,
                        DATA_OFFSET, new ImaFormatter())));
        registerAdaptationRequest(Ecu.AdaptationRequest.IMA2, new LiveDataCommand(
                Ecu.AdaptationRequest.IMA2,
                IMA_READ_TMPL.format(0x5F90), new StringValueSpec(0x5F90,
                        DATA_OFFSET + 8, new ImaFormatter())));
        registerAdaptationRequest(Ecu.AdaptationRequest.IMA3, new LiveDataCommand(
                Ecu.AdaptationRequest.IMA3,
                IMA_READ_TMPL.format(0x5F90), new StringValueSpec(0x5F90,
                        DATA_OFFSET + 16, new ImaFormatter())));
        registerAdaptationRequest(Ecu.AdaptationRequest.IMA4, new LiveDataCommand(
                Ecu.AdaptationRequest.IMA4,
                IMA_READ_TMPL.format(0x5F90), new StringValueSpec(0x5F90,
                        DATA_OFFSET + 24, new ImaFormatter())));
        registerAdaptationRequest(Ecu.AdaptationRequest.IMA5, new LiveDataCommand(
                Ecu.AdaptationRequest.IMA5,
                IMA_READ_TMPL.format(0x5F90), new StringValueSpec(0x5F90,
                        DATA_OFFSET + 32, new ImaFormatter())));
        registerAdaptationRequest(Ecu.AdaptationRequest.IMA6, new LiveDataCommand(
                Ecu.AdaptationRequest.IMA6,
                IMA_READ_TMPL.format(0x5F90), new StringValueSpec(0x5F90,
                        DATA_OFFSET + 40, new ImaFormatter())));
    }

    /**
     * Returns the static map itself, so every instance sees the same commands.
     */
    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return CD_CMDS;
    }

    /**
     * Reads the DPF record with a fixed frame whose address bytes 5F B4 also appear in
     * dpfRegenRequest and SF_DPF_ADAPTATIONS_RESET.
     */
    @Override
    public DpfStatusJobResult dpfStatus() throws IOException, EcuException {
        byte[] request = HexString.toBytes("83 12 F1 22 5F B4");
        byte[] response = adapter.sendReceive(request, 0x3A);
        // This spec has no address and reads an unsigned 32-bit value at byte 15 instead of
        // DATA_OFFSET; times 0.001, a raw 123456 gives 123.456, reported in km.
        double mileageSinceReg = new AnalogValueSpec(NumberType.UINT_32, 15,
                0.001, 0).parse(response).getValue();
        LiveDataResponse mileageResp = new LiveDataResponse(
                "Mileage on last successful regeneration", mileageSinceReg,
                "km");
        // Both statuses are set to OK whatever the response bytes hold; the method's errors are
        // only what sendReceive or parse throw.
        DpfStatusJobResult result = new DpfStatusJobResult(JobStatus.OK,
                ResponseStatus.RESPONSE_OK, request, response);
        result.setLastRegMileage(mileageResp);
        return result;
    }

    /**
     * Sends one fixed frame that starts with the same bytes as SF_DPF_ADAPTATIONS_RESET up to 04,
     * then differs in the bytes after it; the result again reports OK without checking the
     * response.
     */
    @Override
    public JobResult dpfRegenRequest() throws IOException, EcuException {
        byte[] request = HexString
                .toBytes("80 12 F1 64 2E 5F B4 04 06 05 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 4E 20 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00");
        byte[] response = adapter.sendReceive(request, 0x04);
        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, request,
                response);
    }

    /**
     * Regeneration cancel is not offered for this unit; each call throws
     * UnsupportedOperationException.
     */
    @Override
    public JobResult dpfRegenCancelRequest() throws IOException, EcuException {
        throw new UnsupportedOperationException();
    }

    /**
     * A single fixed-frame job with no parameters or related data; its frame shares the 5F B4
     * address with dpfStatus and dpfRegenRequest.
     */
    final JobRequest SF_DPF_ADAPTATIONS_RESET = new JobRequest.Builder(
            Ecu.JobRequestType.SF_DPF_ADAPTATIONS_RESET)
            .addCmd(HexString
                    .toBytes("80 12 F1 64 2E 5F B4 04 03 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00"))
            .build();

    /**
     * Built with the plain JobRequest constructor and one fixed frame instead of a builder.
     */
    final JobRequest SF_BATTERY_REGISTRATION = new JobRequest(
            Ecu.JobRequestType.SF_BATTERY_REGISTRATION, 4,
            new byte[][] { HexString.toBytes("87 12 F1 31 01 F0 30 00 10 00") });

    /**
     * Two frames from ADAPT_PROG_TMPL write 0 to 0x5FC5 and 0x5FC6; the related MAF requests list
     * the adapted values alongside the job.
     */
    final JobRequest SF_MAF_ADAPTATIONS_RESET = new JobRequest.Builder(
            Ecu.JobRequestType.SF_MAF_ADAPTATIONS_RESET, ADAPT_PROG_TMPL.format(
                    0x5FC5, 0))
            .addCmd(ADAPT_PROG_TMPL.format(
                    0x5FC6, 0))
            .addRelatedDataRequests(Ecu.AdaptationRequest.MafAdaptationIdle)
            .addRelatedDataRequests(Ecu.AdaptationRequest.MafAdaptationLoad)
            .build();

    /**
     * The EGR adaptation is written at the spec's own address, so the parameter, the related read
     * and the write frame all refer to 0x5FC2; air mass and EGR actuator live values are listed
     * next to it.
     */
    final JobRequest SF_EGR_ADAPTATIONS_SET = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_EGR_ADAPTATIONS_SET, ADAPT_PROG_TMPL, ADAPTATION_EGR_SPEC.getAddr())
            .addTemplate(ADAPT_SET_TMPL)
            .addRelatedDataRequests(Ecu.AdaptationRequest.EgrAdaptation)
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.AirMassActual)
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.EgrActuator)
            .addParam(new JobParameter(Ecu.AdaptationRequest.EgrAdaptation,
                    ADAPTATION_EGR_SPEC, -1, 1.5, 0))
            .minResponseLength(6)
            .build();

    final JobRequest SF_EGR_RATE_ADAPTATIONS_SET = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_EGR_RATE_ADAPTATIONS_SET, ADAPT_PROG_TMPL, ADAPTATION_EGR_RATE_SPEC.getAddr())
            .addTemplate(ADAPT_SET_TMPL)
            .addRelatedDataRequests(Ecu.AdaptationRequest.EgrRateAdaptation)
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.AirMassActual)
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.EgrActuator)
            .addParam(new JobParameter(Ecu.AdaptationRequest.EgrRateAdaptation,
                    ADAPTATION_EGR_RATE_SPEC, -1, 1.5, 0))
            .minResponseLength(6)
            .build();

    /**
     * Both templates target 0x5FF0, the address of the idle speed spec, and engine speed is listed
     * as related data next to the adjustment.
     */
    private final JobRequest SF_IDLE_SPEED_ADJUST = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_IDLE_SPEED_ADJUST, ADAPT_PROG_TMPL, IDLE_SPEED_ADJUSTMENT_SPEC.getAddr())
            .addTemplate(ADAPT_SET_TMPL)
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.Rpm)
            .addRelatedDataRequests(Ecu.AdaptationRequest.IdleSpeedAdjustment)
            .addParam(new JobParameter(Ecu.AdaptationRequest.IdleSpeedAdjustment,
                    IDLE_SPEED_ADJUSTMENT_SPEC, -10, 200, 0))
            .minResponseLength(4)
            .build();

    /**
     * The control and its end frame both use 0x60AF; setCleanUpAfterMs(15000) sets the cleanup
     * delay to 15 s, and glow plug power draw is listed as related data.
     */
    final JobRequest SF_GLOW_PLUG_RELAY_CTRL = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_GLOW_PLUG_RELAY_CTRL, COMP_CTRL_TMPL, 0x60AF)
            .addParam(new JobParameter(Ecu.AdaptationRequest.GlowPlugRelayActivation, COMP_CTRL_STATUS_SPEC, 0, 1, 0))
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.GlowPlugsPowerConsumption)
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(0x60AF))
            .setCleanUpAfterMs(15000)
            .build();

    /**
     * Here the control frame uses the same 0x60D8 spec that is also read as an adaptation value,
     * and the actual pump rate is listed next to it; the cleanup delay is 60000 ms, one minute.
     */
    final JobRequest SF_PRE_SUPPLY_PUMP_CTRL = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL, COMP_CTRL_TMPL, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr())
            .addParam(new JobParameter(Ecu.AdaptationRequest.PreSupplyFuelPumpRateRequested, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC, 0, 250, 240))
            .addRelatedDataRequests(Ecu.AdaptationRequest.PreSupplyFuelPumpRateRequested)
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.PreSupplyFuelPumpRateActual)
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr()))
            .setCleanUpAfterMs(60000)
            .build();

    /**
     * No cleanup delay is set here, unlike the turbo, mount, fan, throttle, glow plug and pump
     * jobs.
     */
    final JobRequest SF_EGR_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_EGR_ACTUATOR_CTRL, COMP_CTRL_TMPL, EGR_ACTUATOR_CTRL_SPEC.getAddr())
            .addParam(new JobParameter(Ecu.AdaptationRequest.EgrActuatorRequested, EGR_ACTUATOR_CTRL_SPEC, 5, 95, 5))
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.EgrActuator)
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(EGR_ACTUATOR_CTRL_SPEC.getAddr()))
            .build();

    final JobRequest SF_SWIRL_FLAPS_CTRL = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_SWIRL_FLAPS_ACTUATOR_CONTROL, COMP_CTRL_TMPL, SWIRL_FLAPS_CTRL_SPEC.getAddr())
            .addParam(new JobParameter(Ecu.AdaptationRequest.SwirlFlapActuatorRequested, SWIRL_FLAPS_CTRL_SPEC, 5, 95, 5))
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.SwirlFlapsActuator)
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(SWIRL_FLAPS_CTRL_SPEC.getAddr()))
            .build();

    /**
     * Control and end frame both use 0x60B6; cleanup delay 20000 ms, 20 s.
     */
    final JobRequest SF_TURBO_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_TURBOCHARGER_ACTUATOR_CTRL, COMP_CTRL_TMPL, TURBO_ACTUATOR_CTRL_SPEC.getAddr())
            .addParam(new JobParameter(Ecu.AdaptationRequest.TurbochargerActuatorRequested, TURBO_ACTUATOR_CTRL_SPEC, 5, 95, 5))
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.TurbochargerActuator)
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(TURBO_ACTUATOR_CTRL_SPEC.getAddr()))
            .setCleanUpAfterMs(20000)
            .build();

    /**
     * Uses the inherited COMP_CTRL_STATUS_SPEC, as the glow plug job does, with control and end
     * frames on 0x60C3.
     */
    final JobRequest SF_AIR_INLET_FLAP_CTRL = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_AIR_INLET_FLAP_CTRL, COMP_CTRL_TMPL, 0x60C3)
            .addParam(new JobParameter(Ecu.AdaptationRequest.AirInletFlapActivationRequested, COMP_CTRL_STATUS_SPEC, 0, 1, 0))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(0x60C3))
            .cleanOmissionAllowed(true)
            .build();

    /**
     * Control and end frame on 0x60B2, with no related data and a 60 s cleanup delay.
     */
    final JobRequest SF_ENGINE_MOUNT_CTRL = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_ENGINE_MOUNT_CONTROL, COMP_CTRL_TMPL, ENGINE_MOUNT_CTRL_SPEC.getAddr())
            .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, ENGINE_MOUNT_CTRL_SPEC, 5, 95, 5))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_MOUNT_CTRL_SPEC.getAddr()))
            .setCleanUpAfterMs(60000)
            .build();

    /**
     * Control and end frame on 0x60DA, with the fan PWM live value listed; cleanup delay 20 s.
     */
    final JobRequest SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_ENGINE_FAN_CONTROL, COMP_CTRL_TMPL, ENGINE_FAN_CTRL_SPEC.getAddr())
            .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, ENGINE_FAN_CTRL_SPEC, 10, 90, 10))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr()))
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.ElectricFanPwm)
            .setCleanUpAfterMs(20000)
            .cleanOmissionAllowed(true)
            .build();

    /**
     * Control and end frame on 0x602A, with throttle position listed; cleanup delay 20 s.
     */
    final JobRequest SF_THROTTLE_BODY_CTRL = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_THROTTLE_BODY_CONTROL, COMP_CTRL_TMPL, THROTTLE_BODY_CONTROL_SPEC.getAddr())
            .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, THROTTLE_BODY_CONTROL_SPEC, 5, 95, 10))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CONTROL_SPEC.getAddr()))
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.ThrottleBodyPosition)
            .setCleanUpAfterMs(20000)
            .cleanOmissionAllowed(true)
            .build();

    /**
     * One ADAPT_PROG_2FLD_TMPL frame at 0x5FAE holds both sensor values, and each parameter's spec
     * points at its own offset in the response (6 and 8), so the two parameters must stay in this
     * order.
     */
    final JobRequest SF_DPF_PRS_SENS_ADAPT_SET = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_DPF_PRESSURE_SENSOR_ADAPTATIONS_RESET,
            ADAPT_PROG_2FLD_TMPL, ADAPTATION_DPF_PRS_SENS1_SPEC.getAddr())
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.DpfDiffPressureMeasured)
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.DpfDiffPressure)
            .addRelatedDataRequests(Ecu.AdaptationRequest.DpfPressureSensor1Adaptation)
            .addRelatedDataRequests(Ecu.AdaptationRequest.DpfPressureSensor2Adaptation)
            .addParam(new JobParameter(Ecu.AdaptationRequest.DpfPressureSensor1Adaptation,
                    ADAPTATION_DPF_PRS_SENS1_SPEC, -50, 50, 0))
            .addParam(new JobParameter(Ecu.AdaptationRequest.DpfPressureSensor2Adaptation,
                    ADAPTATION_DPF_PRS_SENS2_SPEC, -50, 50, 0))
            .minResponseLength(6)
            .build();

    /**
     * The related requests IMA1 to IMA6 are the six slices of the 0x5F90 read registered in the
     * constructor.
     */
    final JobRequest SF_IMA_CODES = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_IMA_CODING, IMA_PROG_TMPL, 0)
            .addRelatedDataRequests(Ecu.AdaptationRequest.IMA1)
            .addRelatedDataRequests(Ecu.AdaptationRequest.IMA2)
            .addRelatedDataRequests(Ecu.AdaptationRequest.IMA3)
            .addRelatedDataRequests(Ecu.AdaptationRequest.IMA4)
            .addRelatedDataRequests(Ecu.AdaptationRequest.IMA5)
            .addRelatedDataRequests(Ecu.AdaptationRequest.IMA6)
            .minResponseLength(4)
            .build();

    /**
     * Fixed start frame for the superclass's injection adjustment hook; getInjAdjPrcEndCommand
     * supplies the end frame.
     */
    @Override
    protected byte[] getInjAdjPrcStartCommand() {
        return HexString.toBytes("85 12 F1 31 01 F0 55 00");
    }

    @Override
    protected byte[] getInjAdjPrcEndCommand() {
        return HexString.toBytes("84 12 F1 31 02 F0 55");
    }

    /**
     * Gives the base class the same read frame that the IMA requests use.
     */
    @Override
    protected CommandTemplate getAdaptationReadTemplate() {
        return ADAPT_READ_TMPL;
    }

    @Override
    public int getEcuLiveDataOffset() {
        return DATA_OFFSET;
    }

    /**
     * Six, matching the IMA1 to IMA6 slices and the six cylinder adjustment live values.
     */
    @Override
    public int getNoOfCylinders() {
        return 6;
    }
}
