/*
 * Describes one diesel engine control unit to the diagnostics framework. A static table maps each
 * live-data request to a read command, built by filling a shared template with the address of that
 * request's value spec. Per-instance job requests describe service functions: adaptation writes,
 * resets and timed component control, each paired with a cleanup command. The constructor hands
 * every job and adaptation spec to the inherited registerServiceFunction and
 * registerAdaptationRequest. Three DPF methods send fixed byte requests straight through the
 * adapter. The adaptation-read override switches to a two-byte read command for addresses above
 * 0xFF.
 */
package pl.pw.edek.ecu.dde.diesel7x;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.common.ComponentActivationEnum;
import pl.pw.edek.ecu.engine.diesel.N47DieselEngine;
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
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.MotorEcuDiesel;
import pl.pw.edek.interf.ecu.cbs.ESeriesCbsHandler;
import pl.pw.edek.interf.ecu.pm.ESeriesPmHandler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.BooleanValueSpec;
import pl.pw.edek.interf.livedata.ChoiceDataFormatter;
import pl.pw.edek.interf.livedata.ChoiceValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataResponse;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

/**
 * Templates, value specs and the live-data map are static and shared by every instance. Job
 * requests are instance fields and are rebuilt for each object.
 */
public class D71N47A0 extends MotorEcuDiesel implements N47DieselEngine, ESeriesDDELiveDataBlockAdapter, ESeriesCbsHandler, ESeriesPmHandler {
    /**
     * Used by putLiveData while the static block runs, so it must stay declared above that block.
     * Otherwise the block would see null and fail during class initialization.
     */
    protected static final CommandTemplate LIVE_READ_TMPL = new CommandTemplate("84 12 F1 2C 10 {A1} {A0}");
    private static final CommandTemplate ADAPT_READ_TMPL = new CommandTemplate("83 12 F1 30 {A0} 01");
    private static final CommandTemplate ADAPT_READ_2BYTE_TMPL = new CommandTemplate("83 12 F1 22 {A1} {A0}");
    /**
     * Shared by the adaptation-write jobs. The MAF reset fills it with a literal address and value
     * 0. The parametrized jobs pass it with the target spec's address.
     */
    protected static final CommandTemplate ADAPT_PROG_TMPL = new CommandTemplate("85 12 F1 30 {A0} 08 {B1} {B0}");
    /**
     * Has A, B and C slots. Only the DPF pressure sensor job uses it, since that job writes two
     * parameters in one command.
     */
    private static final CommandTemplate ADAPT_PROG_2FLD_TMPL = new CommandTemplate("87 12 F1 2E {A1} {A0} {B1} {B0} {C1} {C0}");
    /**
     * Starts component control on an address. COMP_CTRL_END_TMPL below ends it and is always
     * formatted with the same address as the matching start command.
     */
    protected static final CommandTemplate COMP_CTRL_TMPL = new CommandTemplate("85 12 F1 30 {A0} 07 {B1} {B0}");
    protected static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("83 12 F1 30 {A0} 00");
    /**
     * Filled once by the static block and returned as is by getEcuLiveDataCommands. Because it is
     * a HashMap keyed by request, a second put for the same request replaces the first. It must be
     * declared above the static block, for the same initialization-order reason as LIVE_READ_TMPL.
     */
    private static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();

    /**
     * The six-argument specs below pass an extra int, 6 here, that the analog helper's
     * four-argument form does not take. Each spec's address feeds both a job's command and that
     * job's parameter, so the two stay in step.
     */
    private static final LiveDataSpecification ADAPTATION_EGR_SPEC = new AnalogValueSpec(0xA4, NumberType.SINT_16, 6, 0.00012207, 0);
    private static final LiveDataSpecification IDLE_SPEED_ADJUSTMENT_SPEC = new AnalogValueSpec(0xA3, NumberType.SINT_16, 6, 0.5, 0);
    private static final LiveDataSpecification PRE_SUPPLY_FUEL_PUMP_REQ_SPEC = new AnalogValueSpec(0xCA, NumberType.SINT_16, 6, 0.01, 0);
    private static final LiveDataSpecification EGR_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(0xC2, NumberType.SINT_16, 6, 0.01220703125, 0);
    private static final LiveDataSpecification SWIRL_FLAPS_CTRL_SPEC = new AnalogValueSpec(0xCE, NumberType.SINT_16, 6, 0.01220703125, 0);
    private static final LiveDataSpecification TURBO_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(0xc6, NumberType.SINT_16, 6, 0.0122, 0);
    private static final LiveDataSpecification AIR_INLET_FLAP_CTRL_REQ_SPEC = new AnalogValueSpec(0xD5, NumberType.SINT_16, 6, 0.01, 0);
    private static final LiveDataSpecification ENGINE_MOUNT_CTRL_SPEC = new AnalogValueSpec(0xC8, NumberType.SINT_16, 6, 0.01220703125, 0);
    private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC = new AnalogValueSpec(0xC7, NumberType.SINT_16, 6, 0.01220703125, 0);
    private static final LiveDataSpecification THROTTLE_BODY_CONTROL_SPEC = new AnalogValueSpec(0xcd, NumberType.SINT_16, 6, 0.0122, 0);
    /**
     * Sensor 1 and sensor 2 share address 0x107 and differ only in the third argument, 6 versus 8.
     * Both are protected, so subclasses can reuse them.
     */
    protected static final LiveDataSpecification ADAPTATION_DPF_PRS_SENS1_SPEC = new AnalogValueSpec(0x107, NumberType.SINT_16, 6, 1, 0);
    protected static final LiveDataSpecification ADAPTATION_DPF_PRS_SENS2_SPEC = new AnalogValueSpec(0x107, NumberType.SINT_16, 8, 1, 0);
    /**
     * Only SF_SLEEP_MODE_ALL uses this template, filling its single A slot with 0.
     */
    private static final CommandTemplate SLEEP_MODE_TMPL = new CommandTemplate("C3 EF F1 31 05 {A0}");

    static {
        // Each entry pairs a request with an address, a number type and the mul and add values
        // passed to the analog helper. The command bytes are produced at class load, not per read.
        putLiveData(MotorEcu.LiveDataRequest.BatteryVoltage, analog(0x12C, NumberType.UINT_16, 0.000389105, 0));
        putLiveData(MotorEcu.LiveDataRequest.BatteryVoltageIbs, analog(0x1B9, NumberType.UINT_16, 0.00025, 6));
        putLiveData(MotorEcu.LiveDataRequest.Rpm, analog(0x1881, NumberType.UINT_16, 0.5, 0));
        putLiveData(MotorEcu.LiveDataRequest.Mileage, analog(0x5DD, NumberType.UINT_32, 1.0, 0));
        putLiveData(MotorEcu.LiveDataRequest.CoolantTemperature, analog(0x5, NumberType.UINT_8, 1.0, -40));
        putLiveData(MotorEcu.LiveDataRequest.AirMassActual, analog(0x709, NumberType.UINT_16, 0.024414, 0));
        putLiveData(MotorEcu.LiveDataRequest.AirMassKgh, analog(0x708, NumberType.UINT_16, 0.1, 0));
        putLiveData(MotorEcu.LiveDataRequest.AirMassExpected, analog(0x79E, NumberType.UINT_16, 0.030518, 0));
        putLiveData(MotorEcu.LiveDataRequest.BoostPressureActual, analog(0x76D, NumberType.UINT_16, 0.091554, 0));
        putLiveData(MotorEcu.LiveDataRequest.BoostPressureExpected, analog(0x1F4, NumberType.UINT_16, 0.091554, 0));
        putLiveData(MotorEcu.LiveDataRequest.RailPressureActual, analog(0x672, NumberType.UINT_16, 0.045777, 0));
        putLiveData(MotorEcu.LiveDataRequest.RailPressureExpected, analog(0x641, NumberType.UINT_16, 0.045777, 0));
        putLiveData(MotorEcu.LiveDataRequest.ExhaustGasTempCat1, analog(0x41e, NumberType.UINT_16, 0.031281, -50));
        putLiveData(MotorEcu.LiveDataRequest.ExhaustGasTempDpf, analog(0x41b, NumberType.UINT_16, 0.031281, -50));
        putLiveData(MotorEcu.LiveDataRequest.DpfAshMass, analog(0x3E9, NumberType.UINT_16, 0.015259, 0));
        putLiveData(MotorEcu.LiveDataRequest.DpfSootMass, analog(0x3EA, NumberType.UINT_16, 0.015259, 0));
        putLiveData(MotorEcu.LiveDataRequest.DpfSootMassSimulated, analog(0x3ED, NumberType.UINT_16, 0.01, 0));
        // The boolean specs each pick their own matcher (exact, mask, range or byte) over the raw
        // value. Unlike the analog entries, they pass the extra int argument, 5.
        putLiveData(MotorEcu.LiveDataRequest.DpfRegenerationRequested, new BooleanValueSpec(0x404, NumberType.UINT_8, 5, BooleanValueSpec.exactMatch(6)));
        putLiveData(MotorEcu.LiveDataRequest.DpfRegenerationActive, new BooleanValueSpec(0x5AA, NumberType.UINT_32, 5, BooleanValueSpec.maskMatch(0x02)));
        putLiveData(MotorEcu.LiveDataRequest.DpfRegenerationLocked, new BooleanValueSpec(0x3EE, NumberType.UINT_8, 5, BooleanValueSpec.rangeMatch(1, 255)));
        putLiveData(MotorEcu.LiveDataRequest.DpfRegenerationInterrupted, new BooleanValueSpec(0x3EC, NumberType.UINT_16, 5, BooleanValueSpec.byteMatch(6, 0)));
        putLiveData(MotorEcu.LiveDataRequest.DpfDiffPressureCorrected, analog(0x424, NumberType.UINT_16, 1, 0));
        putLiveData(MotorEcu.LiveDataRequest.DpfDiffPressure, analog(0x426, NumberType.UINT_16, 0.045777, -1000));
        putLiveData(MotorEcu.LiveDataRequest.DpfDiffPressureMeasured, analog(0x42A, NumberType.UINT_16, 0.045777, -1000));
        putLiveData(MotorEcu.LiveDataRequest.DpfDiffPressureOffset, analog(0x428, NumberType.UINT_16, 0.030518, -1000));
        putLiveData(MotorEcu.LiveDataRequest.ExhaustPressureBeforeDpf, analog(0x432, NumberType.UINT_16, 0.1, 0));
        putLiveData(MotorEcu.LiveDataRequest.DpfDistSinceSuccessfulReg, analog(0x3EB, NumberType.UINT_32, 0.001, 0));
        putLiveData(MotorEcu.LiveDataRequest.DpfAvgDistBetweenReg, analog(0x3F3, NumberType.UINT_16, 1.0, 0));
        putLiveData(MotorEcu.LiveDataRequest.DpfTotalRemainingDistance, analog(0xBA4, NumberType.UINT_16, 10.0, 0));
        putLiveData(MotorEcu.LiveDataRequest.OilTemperature, analog(0x458, NumberType.UINT_16, 0.01, -100));
        putLiveData(MotorEcu.LiveDataRequest.OilTemperature2, analog(0x1BA, NumberType.UINT_16, 0.005417, -100));
        putLiveData(MotorEcu.LiveDataRequest.Lambda1, analog(0xA29, NumberType.UINT_16, 0.001, 0));
        putLiveData(MotorEcu.LiveDataRequest.AirTemperature, analog(0x771, NumberType.UINT_16, 0.01, -50));
        // AirTemperature and AirAmbientTemperature read the same address 0x771 with the same
        // scale. The map therefore holds two identical commands under different keys.
        putLiveData(MotorEcu.LiveDataRequest.AirAmbientTemperature, analog(0x771, NumberType.UINT_16, 0.01, -50));
        putLiveData(MotorEcu.LiveDataRequest.AirIntakeTemperature, analog(0x772, NumberType.UINT_16, 0.1, -273.14));
        putLiveData(MotorEcu.LiveDataRequest.AirChargedTemperature, analog(0x76f, NumberType.UINT_16, 0.01, -100.0));
        putLiveData(MotorEcu.LiveDataRequest.VehicleSpeed, analog(0xB40, NumberType.UINT_16, 0.004578, 0));
        putLiveData(MotorEcu.LiveDataRequest.TurbochargerActuator, analog(0xBEB, NumberType.UINT_16, 0.001526, 0));
        putLiveData(MotorEcu.LiveDataRequest.EgrActuator, analog(0xBB9, NumberType.UINT_16, 0.001526, 0));
        putLiveData(MotorEcu.LiveDataRequest.SwirlFlapsActuator, analog(0x802, NumberType.UINT_16, 0.001526, 0));
        putLiveData(MotorEcu.LiveDataRequest.InjectionQuantity, analog(0x500, NumberType.UINT_16, 0.003052, -100));
        putLiveData(MotorEcu.LiveDataRequest.InjectionQuantityExpected, analog(0x502, NumberType.UINT_16, 0.003052, -100));
        putLiveData(MotorEcu.LiveDataRequest.FuelTemperature, analog(0x385, NumberType.UINT_16, 0.01, -50));
        putLiveData(MotorEcu.LiveDataRequest.DpfNumberOfSuccessfulRegenerations, analog(0x407, NumberType.UINT_16, 1, 0));
        putLiveData(MotorEcu.LiveDataRequest.GlowPlugsPowerConsumption, analog(0x1601, NumberType.UINT_16, 1, 0));
        putLiveData(MotorEcu.LiveDataRequest.BatteryStateOfCharge, analog(0x1B1, NumberType.UINT_16, 0.003052, 0));
        putLiveData(MotorEcu.LiveDataRequest.AccelerationPedalPos, analog(0x162, NumberType.UINT_16, 0.012207, 0));
        putLiveData(MotorEcu.LiveDataRequest.InjectionMainDuration, analog(0x4B1, NumberType.UINT_16, 0.038148, 0));
        putLiveData(MotorEcu.LiveDataRequest.InjectionPreDuration, analog(0x4B2, NumberType.UINT_16, 0.038148, 0));
        putLiveData(MotorEcu.LiveDataRequest.InjectionMainStartAngle, analog(0x4BE, NumberType.UINT_16, 0.003052, -100));
        putLiveData(MotorEcu.LiveDataRequest.LambdaVoltage1, analog(0x10E, NumberType.UINT_16, 0.000122, 0));

        putLiveData(MotorEcu.LiveDataRequest.FuelLevel, analog(0xD1E, NumberType.UINT_16, 0.01, 0));
        putLiveData(MotorEcu.LiveDataRequest.AtmosphericPressure, analog(0xC1C, NumberType.UINT_16, 0.030518, 0));
        putLiveData(MotorEcu.LiveDataRequest.FuelPressureLowStage, analog(0x2DC, NumberType.UINT_16, 1, 0));
        putLiveData(MotorEcu.LiveDataRequest.PreSupplyFuelPumpRateActual, analog(0x321, NumberType.UINT_16, 0.003891, 0));
        // A negative multiplier and a positive add are passed through unchanged, unlike most
        // entries, which use a positive multiplier.
        putLiveData(MotorEcu.LiveDataRequest.BatteryCurrent, analog(0x1B2, NumberType.UINT_16, -0.08, 200));
        putLiveData(MotorEcu.LiveDataRequest.GeneratorCurrent, analog(0x1BC, NumberType.UINT_8, 1, 0));
        putLiveData(MotorEcu.LiveDataRequest.TorqueActual, analog(0x7D1, NumberType.UINT_16, 0.114443, -2500));
        putLiveData(MotorEcu.LiveDataRequest.TorqueInternalActual, analog(0x6CD, NumberType.UINT_16, 0.114443, -2500));
        putLiveData(MotorEcu.LiveDataRequest.TorqueInternalExpected, analog(0x7D0, NumberType.UINT_16, 0.114443, -2500));
        // The multiplier equals 1/3600 and is applied to an unsigned 32-bit raw value.
        putLiveData(MotorEcu.LiveDataRequest.OperatingHoursCounter, analog(0xaf0, NumberType.UINT_32, 0.0002777777777777778, 0));
        putLiveData(MotorEcu.LiveDataRequest.ThrottleBodyPosition, analog(0xb22, NumberType.UINT_16, 0.001526, 0));
        putLiveData(MotorEcu.LiveDataRequest.ThrottleBodyPositionExpected, analog(0x4c, NumberType.UINT_8, 0.392157, 0));
        putLiveData(MotorEcu.LiveDataRequest.AirInletFlapActivationPct, analog(0xD7B, NumberType.UINT_16, 0.01, 0));
        putLiveData(MotorEcu.LiveDataRequest.OilLevelShortTerm, analog(0x44F, NumberType.UINT_8, 0.292969, 0));
        putLiveData(MotorEcu.LiveDataRequest.OilLevelLongTerm, analog(0x44D, NumberType.UINT_8, 0.292969, 0));
        putLiveData(MotorEcu.LiveDataRequest.TransmissionActualGear, analog(0xEA6, NumberType.UINT_8, 1.0, 0));
        putLiveData(MotorEcu.LiveDataRequest.ElectricFanPwm, analog(0x9C4, NumberType.UINT_16, 0.001526, 0));
        putLiveData(MotorEcu.LiveDataRequest.FuelQuantityControlValve, analog(0x1c4, NumberType.UINT_16, 0.001526, 0));
        putLiveData(MotorEcu.LiveDataRequest.RailPressureValveControl, analog(0x25B, NumberType.UINT_16, 0.001526, 0));
        putLiveData(MotorEcu.LiveDataRequest.Cylinder1AdjAmtMgStk, analog(0x149C, NumberType.UINT_16, 0.003052, -100));
        putLiveData(MotorEcu.LiveDataRequest.Cylinder2AdjAmtMgStk, analog(0x149D, NumberType.UINT_16, 0.003052, -100));
        putLiveData(MotorEcu.LiveDataRequest.Cylinder3AdjAmtMgStk, analog(0x149E, NumberType.UINT_16, 0.003052, -100));
        putLiveData(MotorEcu.LiveDataRequest.Cylinder4AdjAmtMgStk, analog(0x149F, NumberType.UINT_16, 0.003052, -100));
    }

    /**
     * Builds a spec with the four-argument constructor, passing address, type, mul and add
     * straight through. The static block uses it for every analog live-data entry.
     */
    protected static AnalogValueSpec analog(int addr, NumberType nt, double mul, double add) {
        return new AnalogValueSpec(addr, nt, mul, add);
    }

    /**
     * Formats LIVE_READ_TMPL with the spec's address and stores the command under the request.
     * Calling it twice for one request keeps only the later spec.
     */
    private final static void putLiveData(MotorEcu.LiveDataRequest req, LiveDataSpecification spec) {
        CD_CMDS.put(req, new LiveDataCommand(req, LIVE_READ_TMPL.format(spec.getAddr()), spec));
    }

    /**
     * Returns the shared static map, not a copy, so every instance exposes the same entries.
     */
    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return CD_CMDS;
    }

    /**
     * Holds two fixed commands, added in the order shown. The job carries them as they are, with
     * no parameters or related data requests.
     */
    final JobRequest SF_DPF_ADAPTATIONS_RESET = new JobRequest.Builder(Ecu.JobRequestType.SF_DPF_ADAPTATIONS_RESET)
            .addCmd(HexString.toBytes("80 12 F1 63 30 50 08 03 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00"))
            .addCmd(HexString.toBytes("8F 12 F1 2E 10 01 01 07 64 1F 80 00 0F FF 0F 3F FF FF"))
            .build();

    /**
     * A single fixed command, given through the builder's two-argument form, with
     * minResponseLength(4).
     */
    final JobRequest SF_BATTERY_REGISTRATION = new JobRequest.Builder(Ecu.JobRequestType.SF_BATTERY_REGISTRATION,
            HexString.toBytes("85 12 F1 31 30 00 10 00")).minResponseLength(4).build();

    /**
     * Writes 0 to addresses 0xAE and 0xAF, the same addresses the constructor registers as
     * MafAdaptationIdle and MafAdaptationLoad. Both adaptation requests are listed as related
     * data.
     */
    final JobRequest SF_MAF_ADAPTATIONS_RESET = new JobRequest.Builder(Ecu.JobRequestType.SF_MAF_ADAPTATIONS_RESET, ADAPT_PROG_TMPL.format(0xAE, 0))
            .addCmd(ADAPT_PROG_TMPL.format(0xaf, 0))
            .addRelatedDataRequests(Ecu.AdaptationRequest.MafAdaptationIdle)
            .addRelatedDataRequests(Ecu.AdaptationRequest.MafAdaptationLoad)
            .build();

    /**
     * The command address and the parameter spec both come from ADAPTATION_EGR_SPEC. Changing that
     * spec moves the write target and the value format together.
     */
    final JobRequest SF_EGR_ADAPTATIONS_SET = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_EGR_ADAPTATIONS_SET, ADAPT_PROG_TMPL,
            ADAPTATION_EGR_SPEC.getAddr()).addRelatedDataRequests(Ecu.AdaptationRequest.EgrAdaptation)
            .addParam(new JobParameter(Ecu.AdaptationRequest.EgrAdaptation, ADAPTATION_EGR_SPEC, -1, 1, 0)).build();

    /**
     * Lists Rpm and the idle adjustment as related data, and adds minResponseLength(4).
     */
    private final JobRequest SF_IDLE_SPEED_ADJUST = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_IDLE_SPEED_ADJUST, ADAPT_PROG_TMPL,
            IDLE_SPEED_ADJUSTMENT_SPEC.getAddr()).addRelatedDataRequests(MotorEcu.LiveDataRequest.Rpm)
            .addRelatedDataRequests(Ecu.AdaptationRequest.IdleSpeedAdjustment)
            .addParam(new JobParameter(Ecu.AdaptationRequest.IdleSpeedAdjustment, IDLE_SPEED_ADJUSTMENT_SPEC, -10, 200, 0))
            .minResponseLength(4).build();

    /**
     * Two-choice spec built from the deactivation and activation values of
     * ComponentActivationEnum. Instance initializers run in text order, so this must stay above
     * SF_GLOW_PLUG_RELAY_CTRL, which would otherwise receive null.
     */
    private final LiveDataSpecification ACTIVATION_STATUS_SPEC = new ChoiceValueSpec(NumberType.UINT_32, 0, 1.0, 0.0, new ChoiceDataFormatter.Builder()
            .add(ComponentActivationEnum.DEACTIVATION.getVal(), ComponentActivationEnum.DEACTIVATION.getDescription())
            .add(ComponentActivationEnum.ACTIVATION.getVal(), ComponentActivationEnum.ACTIVATION.getDescription())
            .build());

    /**
     * Uses the literal address 0xc4 for both the start and the cleanup command. The cleanup delay
     * is 15*1000 = 15000 ms.
     */
    final JobRequest SF_GLOW_PLUG_RELAY_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_GLOW_PLUG_RELAY_CTRL, COMP_CTRL_TMPL, 0xc4)
            .addParam(new JobParameter(Ecu.AdaptationRequest.GlowPlugRelayActivation, ACTIVATION_STATUS_SPEC, 0, 1, 0))
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.GlowPlugsPowerConsumption)
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(0xc4))
            .setCleanUpAfterMs(15*1000)
            .build();

    /**
     * Both the requested rate and the live actual rate are related data, so the two can be
     * compared. The cleanup delay is 60*1000 = 60000 ms.
     */
    final JobRequest SF_PRE_SUPPLY_PUMP_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL, COMP_CTRL_TMPL,
            PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr())
            .addParam(new JobParameter(Ecu.AdaptationRequest.PreSupplyFuelPumpRateRequested, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC, 0, 250, 240))
            .addRelatedDataRequests(Ecu.AdaptationRequest.PreSupplyFuelPumpRateRequested)
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.PreSupplyFuelPumpRateActual)
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr()))
            .setCleanUpAfterMs(60*1000)
            .build();

    /**
     * Has a cleanup command but no setCleanUpAfterMs call. The same is true of the swirl flap and
     * air inlet flap jobs.
     */
    final JobRequest SF_EGR_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_EGR_ACTUATOR_CTRL, COMP_CTRL_TMPL,
            EGR_ACTUATOR_CTRL_SPEC.getAddr())
            .addParam(new JobParameter(Ecu.AdaptationRequest.EgrActuatorRequested, EGR_ACTUATOR_CTRL_SPEC, 5, 95, 5))
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.EgrActuator)
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(EGR_ACTUATOR_CTRL_SPEC.getAddr()))
            .build();

    final JobRequest SF_SWIRL_FLAPS_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_SWIRL_FLAPS_ACTUATOR_CONTROL, COMP_CTRL_TMPL,
            SWIRL_FLAPS_CTRL_SPEC.getAddr())
            .addParam(new JobParameter(Ecu.AdaptationRequest.SwirlFlapActuatorRequested, SWIRL_FLAPS_CTRL_SPEC, 5, 95, 5))
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.SwirlFlapsActuator)
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(SWIRL_FLAPS_CTRL_SPEC.getAddr()))
            .build();

    /**
     * The cleanup delay is 20*1000 = 20000 ms, the same as the throttle body job.
     */
    final JobRequest SF_TURBO_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_TURBOCHARGER_ACTUATOR_CTRL, COMP_CTRL_TMPL,
            TURBO_ACTUATOR_CTRL_SPEC.getAddr())
            .addParam(new JobParameter(Ecu.AdaptationRequest.TurbochargerActuatorRequested, TURBO_ACTUATOR_CTRL_SPEC, 5, 95, 5))
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.TurbochargerActuator)
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(TURBO_ACTUATOR_CTRL_SPEC.getAddr()))
            .setCleanUpAfterMs(20*1000)
            .build();

    /**
     * Calls cleanOmissionAllowed(true), as do the engine fan and throttle body jobs.
     */
    final JobRequest SF_AIR_INLET_FLAP_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_AIR_INLET_FLAP_CTRL, COMP_CTRL_TMPL,
            AIR_INLET_FLAP_CTRL_REQ_SPEC.getAddr())
            .addParam(new JobParameter(Ecu.AdaptationRequest.AirInletFlapActivationRequested, AIR_INLET_FLAP_CTRL_REQ_SPEC, 5, 95, 0))
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.AirInletFlapActivationPct)
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(AIR_INLET_FLAP_CTRL_REQ_SPEC.getAddr()))
            .cleanOmissionAllowed(true)
            .build();

    /**
     * Shares the ControlValueRequestedPct parameter key with the engine fan and throttle body
     * jobs. Each of those jobs pairs the key with its own spec and address.
     */
    final JobRequest SF_ENGINE_MOUNT_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_MOUNT_CONTROL, COMP_CTRL_TMPL,
            ENGINE_MOUNT_CTRL_SPEC.getAddr())
            .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, ENGINE_MOUNT_CTRL_SPEC, 5, 95, 5))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_MOUNT_CTRL_SPEC.getAddr()))
            .setCleanUpAfterMs(60*1000)
            .build();

    final JobRequest SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_FAN_CONTROL, COMP_CTRL_TMPL,
            ENGINE_FAN_CTRL_SPEC.getAddr())
            .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, ENGINE_FAN_CTRL_SPEC, 10, 90, 10))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr()))
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.CoolantTemperature)
            .setCleanUpAfterMs(60*1000)
            .cleanOmissionAllowed(true)
            .build();

    private final JobRequest SF_THROTTLE_BODY_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_THROTTLE_BODY_CONTROL, COMP_CTRL_TMPL,
            THROTTLE_BODY_CONTROL_SPEC.getAddr())
            .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, THROTTLE_BODY_CONTROL_SPEC, 5, 95, 10))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CONTROL_SPEC.getAddr()))
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.ThrottleBodyPosition)
            .setCleanUpAfterMs(20*1000)
            .cleanOmissionAllowed(true)
            .build();

    /**
     * Writes both sensor adaptations in one command, built on the sensor 1 address, with one
     * parameter per sensor. Address 0x107 is above 0xFF, so reading these adaptations goes through
     * the two-byte branch of formatAdaptationCommand.
     */
    final JobRequest SF_DPF_PRS_SENS_ADAPT_SET = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_DPF_PRESSURE_SENSOR_ADAPTATIONS_RESET, ADAPT_PROG_2FLD_TMPL,
            ADAPTATION_DPF_PRS_SENS1_SPEC.getAddr())
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.DpfDiffPressureMeasured)
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.DpfDiffPressure)
            .addRelatedDataRequests(Ecu.AdaptationRequest.DpfPressureSensor1Adaptation)
            .addRelatedDataRequests(Ecu.AdaptationRequest.DpfPressureSensor2Adaptation)
            .addParam(new JobParameter(Ecu.AdaptationRequest.DpfPressureSensor1Adaptation, ADAPTATION_DPF_PRS_SENS1_SPEC, -50, 50, 0))
            .addParam(new JobParameter(Ecu.AdaptationRequest.DpfPressureSensor2Adaptation, ADAPTATION_DPF_PRS_SENS2_SPEC, -50, 50, 0))
            .minResponseLength(6)
            .build();

    /**
     * The command bytes are fixed when the instance is built, with slot A set to 0.
     */
    private final JobRequest SF_SLEEP_MODE_ALL = new JobRequest.Builder(Ecu.JobRequestType.SF_SLEEP_MODE_ALL)
            .addCmd(SLEEP_MODE_TMPL.formatter().a(0).format())
            .build();


    /**
     * Instance field initializers run right after super(adapter) and before the statements below.
     * Every job field is therefore already built when it is registered.
     */
    public D71N47A0(CarAdapter adapter) {
        super(adapter);

        // Registers the sixteen job requests declared above, one call each.
        registerServiceFunction(SF_BATTERY_REGISTRATION);
        registerServiceFunction(SF_DPF_ADAPTATIONS_RESET);
        registerServiceFunction(SF_DPF_PRS_SENS_ADAPT_SET);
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
        registerServiceFunction(SF_SLEEP_MODE_ALL);

        // The MAF specs are built inline, not kept as fields. Their addresses 0xAF and 0xAE match
        // the two addresses written by SF_MAF_ADAPTATIONS_RESET.
        registerAdaptationRequest(Ecu.AdaptationRequest.MafAdaptationLoad, new AnalogValueSpec(0xAF, NumberType.SINT_16, 6, 0.000122, 0));
        registerAdaptationRequest(Ecu.AdaptationRequest.MafAdaptationIdle, new AnalogValueSpec(0xAE, NumberType.SINT_16, 6, 0.000122, 0));
        registerAdaptationRequest(Ecu.AdaptationRequest.EgrAdaptation, ADAPTATION_EGR_SPEC);
        registerAdaptationRequest(Ecu.AdaptationRequest.IdleSpeedAdjustment, IDLE_SPEED_ADJUSTMENT_SPEC);
        registerAdaptationRequest(Ecu.AdaptationRequest.PreSupplyFuelPumpRateRequested, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC);
        registerAdaptationRequest(Ecu.AdaptationRequest.AirInletFlapActivationRequested, AIR_INLET_FLAP_CTRL_REQ_SPEC);
        registerAdaptationRequest(Ecu.AdaptationRequest.DpfPressureSensor1Adaptation, ADAPTATION_DPF_PRS_SENS1_SPEC);
        registerAdaptationRequest(Ecu.AdaptationRequest.DpfPressureSensor2Adaptation, ADAPTATION_DPF_PRS_SENS2_SPEC);
    }

    /**
     * Sends a fixed request and reads one unsigned 32-bit value from the reply, with the extra int
     * argument 15 and a multiplier of 0.001. It returns that value as mileage in km.
     */
    @Override
    public DpfStatusJobResult dpfStatus() throws IOException, EcuException {
        byte[] req = HexString.toBytes("83 12 F1 30 50 01 07");
        // Any IOException or EcuException from the adapter propagates to the caller, and no result
        // object is built.
        byte[] resp = adapter.sendReceive(req, 58);

        // This spec is built without an address, since it only parses the reply already received
        // and does not build a command.
        double lastSuccessMileage = new AnalogValueSpec(NumberType.UINT_32, 15, 0.001, 0).parse(resp).getValue();

        LiveDataResponse ldrMil = new LiveDataResponse("Mileage on last successful regeneration", lastSuccessMileage, "km");

        // The statuses are set to OK whenever sending and parsing finish without throwing. The
        // reply content is not checked beyond what parse does.
        DpfStatusJobResult res = new DpfStatusJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, req, resp);
        res.setLastRegMileage(ldrMil);

        return res;
    }

    @Override
    public JobResult dpfRegenRequest() throws IOException, EcuException {
        // Same length as the cancel request in dpfRegenCancelRequest. The two differ only in the
        // byte pair 4E 20, which is 00 00 in the cancel request.
        byte[] req = HexString.toBytes("80 12 F1 63 30 50 08 06 05 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 4E 20 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00");

        // Passes 0x4 as the second argument here, while the cancel request passes 0x5.
        byte[] resp = adapter.sendReceive(req, 0x4);

        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, req, resp);
    }

    @Override
    public JobResult dpfRegenCancelRequest() throws IOException, EcuException {
        byte[] req = HexString.toBytes("80 12 F1 63 30 50 08 06 05 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00");

        byte[] resp = adapter.sendReceive(req, 0x5);

        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, req, resp);
    }

    @Override
    protected CommandTemplate getAdaptationReadTemplate() {
        return ADAPT_READ_TMPL;
    }

    @Override
    protected byte[] formatAdaptationCommand(final int addr) {
        // addresses that do not fit in one byte are read with the two-byte identifier service
        if (addr > 0xFF) {
            return ADAPT_READ_2BYTE_TMPL.format(addr);
        }
        return super.formatAdaptationCommand(addr);
    }
}
