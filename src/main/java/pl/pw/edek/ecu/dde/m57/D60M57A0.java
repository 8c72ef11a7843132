/*
 * Describes one diesel engine control unit to the framework as tables of data: command byte
 * templates, live-data read commands keyed by request, adaptation read commands and prepared
 * service jobs. The constructor fills these tables in a fixed order once the superclass
 * constructor returns, and the overridden getEcuLiveDataCommands hands the live-data table to the
 * superclass. Most service jobs are built once as instance fields from a control template plus an
 * address, often with a clean-up command formatted from the end template with that same address.
 * The three DPF methods skip the job tables and send fixed commands through the adapter directly.
 */
package pl.pw.edek.ecu.dde.m57;

import static pl.pw.edek.interf.livedata.AnalogValueSpec.analog;
import static pl.pw.edek.interf.livedata.BooleanValueSpec.exactMatch;
import static pl.pw.edek.interf.livedata.BooleanValueSpec.rangeMatch;
import static pl.pw.edek.interf.livedata.NumberType.UINT_16;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.dde.diesel7x.ESeriesDDELiveDataBlockAdapter;
import pl.pw.edek.ecu.engine.diesel.M57DieselEngine;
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
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class D60M57A0 extends MotorEcuDiesel implements M57DieselEngine, ESeriesCbsHandler, ESeriesPmHandler,
        ESeriesDDELiveDataBlockAdapter {

    /**
     * Read command for one live value: ld(req, spec) formats it with the spec's address, so every
     * template-built live-data entry shares these leading bytes and differs only in the {A1} {A0}
     * bytes.
     */
    private static final CommandTemplate LIVE_READ_TMPL = new CommandTemplate("84 12 F1 2C 10 {A1} {A0}");
    /**
     * Its fixed bytes match the MAF adaptation reads registered below, which pass their full
     * command text instead of formatting this template.
     */
    private static final CommandTemplate ADAPT_READ_TMPL = new CommandTemplate("83 12 F1 22 {A1} {A0}");
    private static final CommandTemplate ADAPT_PROG_VAL_TMPL = new CommandTemplate("85 12 F1 2E {A1} {A0} {B1} {B0}");
    /**
     * Same text as COMP_CTRL_TMPL, but kept as a separate constant: the EGR adaptation and
     * idle-speed jobs use this name and the actuator jobs use the other, so editing one leaves the
     * other group as it is.
     */
    private static final CommandTemplate ADAPT_SET_VAL_TMPL = new CommandTemplate("85 12 F1 30 {A0} 07 {B1} {B0}");
    /**
     * Added after ADAPT_SET_VAL_TMPL in both adaptation jobs; it has only the {A0} placeholder and
     * no value bytes.
     */
    private static final CommandTemplate ADAPT_PROG_TMPL = new CommandTemplate("83 12 F1 30 {A0} 08");
    private static final CommandTemplate COMP_CTRL_TMPL = new CommandTemplate("85 12 F1 30 {A0} 07 {B1} {B0}");
    /**
     * The only template here with a {C0} placeholder; its one user, the air inlet flap job, adds
     * two parameters to it.
     */
    private static final CommandTemplate COMP_CTRL_TIME_TMPL = new CommandTemplate(
            "86 12 F1 30 {A0} 07 FF {B0} {C0}");
    /**
     * Formatted with a component's address to give that job's clean-up command, so it must be
     * given the same address as the job's control template.
     */
    private static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("83 12 F1 30 {A0} 00");

    /**
     * Shared by the EGR adaptation read and the EGR adaptation set job, so both work with one
     * spec.
     */
    private static final LiveDataSpecification ADAPTATION_EGR_SPEC = new AnalogValueSpec(NumberType.SINT_16, 6, 0.1,
            0.0);

    /**
     * Its address 0x0a3 is also passed as the idle-speed job's address, lining up with the A3 byte
     * in the registered idle-speed read command.
     */
    private static final LiveDataSpecification IDLE_SPEED_ADJUSTMENT_SPEC = new AnalogValueSpec(0x0a3,
            NumberType.SINT_16, 6, 1.0, 0.0);

    /**
     * The static specs are ready before any instance field is initialized, so unlike the actuator
     * specs further down their position in the file does not matter.
     */
    private static final LiveDataSpecification ENGINE_MOUNT_CTRL_SPEC = new AnalogValueSpec(200, NumberType.SINT_16, 6,
            1.0, 0.0);

    private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC = new AnalogValueSpec(199, NumberType.SINT_16, 6,
            0.01220703125d, 0.0d);

    private static final LiveDataSpecification THROTTLE_BODY_CONTROL_SPEC = new AnalogValueSpec(205, NumberType.SINT_16, 6,
            0.01d, 0.0d);

    /**
     * Each put replaces an earlier entry for the same key, and getEcuLiveDataCommands returns this
     * same map, so later ld or ldRemove calls change what the superclass sees.
     */
    private final Map<EcuDataParameter, LiveDataCommand> ldCmds = new HashMap<>();

    public D60M57A0(CarAdapter adapter) {
        super(adapter);
        // The SF_ job fields are initialized after super(adapter) returns and before this line
        // runs, so all of them are already built when registerServiceFunctions reads them.
        setupLiveData();
        registerServiceFunctions();
        registerAdaptationRequests();
    }

    /**
     * Registers each prepared job; a job field left out of this list is still built but is not
     * registered by this method.
     */
    protected void registerServiceFunctions() {
        registerServiceFunction(SF_BATTERY_REGISTRATION);
        registerServiceFunction(SF_DPF_ADAPTATIONS_RESET);
        registerServiceFunction(SF_DPF_PRESSURE_SENSOR_ADAPTATIONS_RESET);
        registerServiceFunction(SF_MAF_ADAPTATIONS_RESET);
        registerServiceFunction(SF_EGR_ADAPTATIONS_SET);
        registerServiceFunction(SF_IDLE_SPEED_ADJUST);
        registerServiceFunction(SF_GLOW_PLUG_RELAY_CTRL);
        registerServiceFunction(SF_PRE_SUPPLY_PUMP_CTRL);
        registerServiceFunction(SF_DME_CAS_SYNC);
        registerServiceFunction(SF_EGR_ACTUATOR_CTRL);
        registerServiceFunction(SF_SWIRL_FLAPS_CTRL);
        registerServiceFunction(SF_TURBO_ACTUATOR_CTRL);
        registerServiceFunction(SF_ENGINE_MOUNT_CTRL);
        registerServiceFunction(SF_ENGINE_FAN_CTRL);
        registerServiceFunction(SF_THROTTLE_BODY_CTRL);
        registerServiceFunction(SF_AIR_INLET_FLAP_CTRL);
    }

    /**
     * Binds each adaptation request to a full read command and a spec; the EGR and idle-speed
     * entries reuse the same specs that their set jobs use.
     */
    protected void registerAdaptationRequests() {
        // The load and idle reads differ only in the last byte, AF and AE, and
        // SF_MAF_ADAPTATIONS_RESET writes to the same two addresses.
        registerAdaptationRequest(Ecu.AdaptationRequest.MafAdaptationLoad,
                "83 12 F1 22 01 AF",
                new AnalogValueSpec(NumberType.SINT_16, 6, 0.000122, 0.0)
        );
        registerAdaptationRequest(Ecu.AdaptationRequest.MafAdaptationIdle,
                "83 12 F1 22 01 AE",
                new AnalogValueSpec(NumberType.SINT_16, 6, 0.000122, 0.0)
        );
        // The A4 byte here is the same address that SF_EGR_ADAPTATIONS_SET passes as 0xa4.
        registerAdaptationRequest(Ecu.AdaptationRequest.EgrAdaptation,
                "83 12 F1 30 A4 01",
                ADAPTATION_EGR_SPEC
        );
        registerAdaptationRequest(Ecu.AdaptationRequest.IdleSpeedAdjustment,
                "83 12 F1 30 A3 01",
                IDLE_SPEED_ADJUSTMENT_SPEC
        );
    }

    /**
     * Stores a command given as text, for values whose spec has no address for the read template.
     */
    protected final void ld(LiveDataRequest req, String cmd, LiveDataSpecification spec) {
        ldCmds.put(req, new LiveDataCommand(req, cmd, spec));
    }

    protected final void ld(final LiveDataRequest req, final LiveDataSpecification spec) {
        // Builds the command bytes once, when the entry is registered, from the read template and
        // the spec's own address; a spec created without an address cannot use this overload.
        final byte[] plainCmd = getLiveDataReadTemplate().format(spec.getAddr());
        ldCmds.put(req, new LiveDataCommand(req, plainCmd, spec));
    }

    /**
     * Lets a subclass drop an entry after setupLiveData; removing a key that is not present leaves
     * the map unchanged.
     */
    protected final void ldRemove(LiveDataRequest req) {
        ldCmds.remove(req);
    }

    public void setupLiveData() {
        // Clearing first means a repeat call rebuilds the table instead of keeping stale entries;
        // since ld overwrites by key, a request listed twice keeps its last command.
        ldCmds.clear();
        // Most entries read a UINT_16 value at an address; only the address and the two scaling
        // arguments vary from line to line.
        ld(LiveDataRequest.BatteryVoltage, analog(0x093, UINT_16, 0.002456, 0.0));
        ld(LiveDataRequest.Rpm, analog(0x09e, UINT_16, 0.125002, 0.0));
        ld(LiveDataRequest.Mileage, analog(0x15e0, UINT_16, 8.0, 0.0));

        ld(MotorEcu.LiveDataRequest.CoolantTemperature, analog(0x005, UINT_16, 1.000244, -41.083355));
        ld(MotorEcu.LiveDataRequest.CoolantTemperature2, analog(0x95, UINT_16, 0.016787, -50.13844));
        ld(LiveDataRequest.AirMassActual, analog(0x081, UINT_16, 0.048829, -1599.971484));
        ld(LiveDataRequest.AirMassExpected, analog(0x08d, UINT_16, 0.048829, -1599.971484));
        ld(LiveDataRequest.AirMassKgh, analog(0x080, UINT_16, 0.048829, -1599.971484));
        ld(LiveDataRequest.BoostPressureActual, analog(0x091, UINT_16, 0.125002, 0.0));
        ld(LiveDataRequest.BoostPressureExpected, analog(0x0c6, UINT_16, 0.125002, 0.0));
        ld(LiveDataRequest.RailPressureActual, analog(0x0df, UINT_16, 0.030518, 0.0));
        ld(LiveDataRequest.RailPressureExpected, analog(0x0e1, UINT_16, 0.030518, 0.0));
        ld(LiveDataRequest.ExhaustGasTempCat1, analog(0x0c2, UINT_16, 1.000244, -51.085797));
        ld(LiveDataRequest.ExhaustGasTempDpf, analog(0x0ca, UINT_16, 1.000244, -51.085797));
        ld(LiveDataRequest.DpfAshMass, analog(0x00d3, UINT_16, 0.01, 0.0));
        ld(LiveDataRequest.DpfSootMass, analog(0x00d4, UINT_16, 0.01, 0.0));
        ld(LiveDataRequest.DpfSootMassSimulated, analog(0x00d5, UINT_16, 0.01, 0.0));
        // These four entries give yes/no values through BooleanValueSpec and a match rule on the
        // raw value, instead of analog scaling.
        ld(LiveDataRequest.DpfRegenerationRequested, new BooleanValueSpec(0x1952, UINT_16, 5, rangeMatch(0x0001, 0x06)));
        ld(LiveDataRequest.DpfRegenerationActive, new BooleanValueSpec(0x009b, UINT_16, 5, rangeMatch(0x0002, 0xff)));
        ld(LiveDataRequest.DpfRegenerationLocked, new BooleanValueSpec(0x00dd, UINT_16, 5, rangeMatch(0x0001, 0xff)));
        // exactMatch takes the single value 0x0006, while the three entries above pass a pair of
        // bounds to rangeMatch.
        ld(LiveDataRequest.DpfRegenerationInterrupted, new BooleanValueSpec(0x00dc, UINT_16, 5, exactMatch(0x0006)));
        ld(LiveDataRequest.DpfDiffPressure, analog(0x00d8, UINT_16, 0.125002, 0.0));
        ld(LiveDataRequest.ExhaustPressureBeforeDpf, analog(0x00c8, UINT_16, 0.125002, 0.0));
        ld(LiveDataRequest.DpfDistSinceSuccessfulReg, analog(0x00d1, UINT_16, 0.128, 0));
        ld(LiveDataRequest.DpfAvgDistBetweenReg, analog(0x1926, UINT_16, 8.0, 0));
        // The only entry with its own command text: its spec is built without an address, with
        // 0x13 as its second argument, so it cannot go through the template overload of ld, which
        // calls spec.getAddr().
        ld(LiveDataRequest.DpfTotalRemainingDistance, "83 12 F1 22 10 01", new AnalogValueSpec(UINT_16, 0x13, 10.0, 0.0));
        ld(LiveDataRequest.DpfDistanceOnReplacement, analog(0x187f, UINT_16, 10.0, 0.0));

        ld(LiveDataRequest.OilTemperature, analog(0x0fd, UINT_16, 0.1, -60.0));

        ld(LiveDataRequest.Lambda1, analog(0x181A, UINT_16, 0.00061, 0.0));
        ld(LiveDataRequest.AirTemperature, analog(0x16A8, UINT_16, 0.016787, -50.13844));
        ld(LiveDataRequest.AirAmbientTemperature, analog(0x15E5, UINT_16, 0.016787, -50.13844));
        ld(LiveDataRequest.AirIntakeTemperature, analog(0x00AD, UINT_16, 0.016787, -50.13844));
        ld(LiveDataRequest.AirChargedTemperature, analog(0x00AE, UINT_16, 0.016787, -50.13844));

        ld(LiveDataRequest.VehicleSpeed, analog(0x00e5, UINT_16, 0.003815, 0.0));
        ld(LiveDataRequest.TurbochargerActuator, analog(0x008f, UINT_16, 0.01, 0.0));
        ld(LiveDataRequest.EgrActuator, analog(0x0099, UINT_16, 0.01, 0.0));
        ld(LiveDataRequest.SwirlFlapsActuator, analog(0x00E4, UINT_16, 0.01, 0.0));

        ld(LiveDataRequest.InjectionQuantity, analog(0x00b5, UINT_16, 0.003052, -100.0));
        ld(LiveDataRequest.InjectionQuantityExpected, analog(0x00ef, UINT_16, 0.003052, -100.0));
        ld(LiveDataRequest.FuelTemperature, analog(0x00a0, UINT_16, 0.016787, -50.13844));
        ld(LiveDataRequest.GlowPlugRelayActivationStatus, analog(0x00a6, UINT_16,  1, 0));
        ld(LiveDataRequest.BatteryStateOfCharge, analog(0x00f1, UINT_16, 0.004578, -100.0));
        ld(LiveDataRequest.AccelerationPedalPos, analog(0x0086, UINT_16, 0.003052, 0.0));
        ld(LiveDataRequest.InjectionMainDuration, analog(0x1720, UINT_16, 0.152594, -5000.0));
        ld(LiveDataRequest.InjectionPreDuration, analog(0x1721, UINT_16, 0.152594, -5000.0));
        ld(LiveDataRequest.InjectionMainStartAngle, analog(0x16BC, UINT_16, 0.00293, -90.35));
        ld(LiveDataRequest.LambdaVoltage1, analog(0x180b, UINT_16, 0.000610958, 0.0));
        ld(LiveDataRequest.FuelLevel, analog(0x0078, UINT_16, 0.05, 0.0));
        ld(LiveDataRequest.AtmosphericPressure, analog(0x008b, UINT_16, 0.125002, 0.0));
        // The third argument is negative here, the only such entry in this table.
        ld(LiveDataRequest.BatteryCurrent, analog(0x00f2, UINT_16, -0.015259, +200.0));
        ld(LiveDataRequest.GeneratorCurrent, analog(0x1f40, UINT_16, 1.0, 0.0));
        ld(LiveDataRequest.TorqueActual, analog(0x0097, UINT_16, 0.114443, -2500.0));
        ld(LiveDataRequest.TorqueInternalActual, analog(0x009f, UINT_16, 0.114443, -2500.0));
        ld(LiveDataRequest.TorqueInternalExpected, analog(0x00ee, UINT_16, 0.114443, -2500.0));
        ld(LiveDataRequest.OperatingHoursCounter, analog(0x00e6, UINT_16, 0.027750665277777777, 0.0));
        ld(LiveDataRequest.ThrottleBodyPosition, analog(0x00e2, UINT_16, 0.01, 0.0));
        ld(LiveDataRequest.OilLevelShortTerm, analog(0x00f4, UINT_16, 0.292969, 0.0));
        ld(LiveDataRequest.OilLevelLongTerm, analog(0x00f5, UINT_16, 0.292969, 0.0));
        ld(LiveDataRequest.FuelPressureLowStage, analog(0x007a, UINT_16, 0.125002, 0.0));
        ld(LiveDataRequest.TransmissionActualGear, analog(0x148c, UINT_16, 1, 0.0));
        ld(LiveDataRequest.ElectricFanPwm, analog(0x00a2, UINT_16, 0.01, 0.0));

        ld(LiveDataRequest.FuelQuantityControlValve, analog(0x00be, UINT_16, 0.01, 0.0));
        ld(LiveDataRequest.RailPressureValveControl, analog(0x00c7, UINT_16, 0.01, 0.0));

        // Six per-cylinder entries at the consecutive addresses 0x177a to 0x177f with identical
        // scaling; when editing them, keep each request paired with its own address.
        ld(LiveDataRequest.Cylinder1AdjAmtMgStk, analog(0x177a,  UINT_16, 0.003052, -100.0));
        ld(LiveDataRequest.Cylinder2AdjAmtMgStk, analog(0x177b,  UINT_16, 0.003052, -100.0));
        ld(LiveDataRequest.Cylinder3AdjAmtMgStk, analog(0x177c,  UINT_16, 0.003052, -100.0));
        ld(LiveDataRequest.Cylinder4AdjAmtMgStk, analog(0x177d,  UINT_16, 0.003052, -100.0));
        ld(LiveDataRequest.Cylinder5AdjAmtMgStk, analog(0x177e,  UINT_16, 0.003052, -100.0));
        ld(LiveDataRequest.Cylinder6AdjAmtMgStk, analog(0x177f,  UINT_16, 0.003052, -100.0));
    }


    /**
     * Seven fixed commands kept in builder order, with a 500 ms delay setting; the fourth is byte
     * for byte the command that dpfRegenCancelRequest sends.
     */
    private final JobRequest SF_DPF_ADAPTATIONS_RESET = new JobRequest.Builder(
            Ecu.JobRequestType.SF_DPF_ADAPTATIONS_RESET)
            .addCmd(HexString.toBytes("87 12 F1 2E 01 42 00 00 13 88"))
            .addCmd(HexString.toBytes("86 12 F1 31 26 00 00 00 00"))
            .addCmd(HexString.toBytes("84 12 F1 31 22 00 00"))
            .addCmd(HexString.toBytes("84 12 F1 31 24 00 00"))
            .addCmd(HexString.toBytes("86 12 F1 31 20 00 00 00 00"))
            .addCmd(HexString.toBytes("86 12 F1 31 27 00 00 00 00"))
            .addCmd(HexString.toBytes("86 12 F1 31 25 00 00 00 00"))
            .delayMs(500)
            .build();

    /**
     * The template is formatted once, while the field is initialized, with 0x21 and 0x00, so this
     * job carries one fixed command.
     */
    private final JobRequest SF_DPF_PRESSURE_SENSOR_ADAPTATIONS_RESET = new JobRequest.Builder(
            Ecu.JobRequestType.SF_DPF_PRESSURE_SENSOR_ADAPTATIONS_RESET,
            new CommandTemplate("86 12 F1 31 {A0} {B3} {B2} {B1} {B0}").format(0x21, 0x00)).build();

    /**
     * Built with the plain JobRequest constructor: one fixed command and none of the builder
     * options.
     */
    private final JobRequest SF_BATTERY_REGISTRATION = new JobRequest(
            Ecu.JobRequestType.SF_BATTERY_REGISTRATION, 4,
            HexString.toBytes("85 12 F1 31 30 00 10 00"));

    /**
     * Writes both MAF adaptation addresses, 01 AE and 01 AF, that registerAdaptationRequests
     * reads, and lists those two reads as related data.
     */
    private final JobRequest SF_MAF_ADAPTATIONS_RESET = new JobRequest.Builder(
            Ecu.JobRequestType.SF_MAF_ADAPTATIONS_RESET, 6,
            HexString.toBytes("85 12 F1 2E 01 AE 00 00"))
            .addCmd(HexString.toBytes("85 12 F1 2E 01 AF 00 00"))
            .addRelatedDataRequests(Ecu.AdaptationRequest.MafAdaptationIdle)
            .addRelatedDataRequests(Ecu.AdaptationRequest.MafAdaptationLoad)
            .build();

    /**
     * Uses the literal 0xa4, matching the EGR adaptation read; the set template comes first, then
     * ADAPT_PROG_TMPL, and its one parameter uses ADAPTATION_EGR_SPEC with -40.0, 87.0 and 0.0.
     */
    private final JobRequest SF_EGR_ADAPTATIONS_SET = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_EGR_ADAPTATIONS_SET,
            ADAPT_SET_VAL_TMPL,
            0xa4)
            .addTemplate(ADAPT_PROG_TMPL)
            .addRelatedDataRequests(Ecu.AdaptationRequest.EgrAdaptation)
            .addParam(
                    new JobParameter(
                            Ecu.AdaptationRequest.EgrAdaptation,
                            ADAPTATION_EGR_SPEC,
                            -40.0,
                            87.0,
                            0.0))
            .build();

    /**
     * Takes its address from IDLE_SPEED_ADJUSTMENT_SPEC rather than from a literal, so the read
     * and the write stay paired if that address changes; Rpm is listed as related data next to the
     * adjustment read.
     */
    private final JobRequest SF_IDLE_SPEED_ADJUST = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_IDLE_SPEED_ADJUST,
            ADAPT_SET_VAL_TMPL,
            IDLE_SPEED_ADJUSTMENT_SPEC.getAddr())
            .addTemplate(ADAPT_PROG_TMPL)
            .addRelatedDataRequests(LiveDataRequest.Rpm)
            .addRelatedDataRequests(Ecu.AdaptationRequest.IdleSpeedAdjustment)
            .addParam(new JobParameter(
                    Ecu.AdaptationRequest.IdleSpeedAdjustment,
                    IDLE_SPEED_ADJUSTMENT_SPEC,
                    -10.0,
                    200.0,
                    0.0))
            .minResponseLength(4)
            .build();

    /**
     * The literal 0xC4 appears in both the control template argument and the clean-up command, so
     * the two must be changed together; the clean-up setting is 15000 ms.
     */
    private final JobRequest SF_GLOW_PLUG_RELAY_CTRL =
            new ParametrizedJobRequest.Builder(
                    Ecu.JobRequestType.SF_GLOW_PLUG_RELAY_CTRL,
                    COMP_CTRL_TMPL,
                    0xC4
            )
                    .addParam(new JobParameter(Ecu.AdaptationRequest.GlowPlugRelayActivation,
                            COMP_CTRL_STATUS_SPEC, 0.0, 1.0, 0.0))
                    .addRelatedDataRequests(LiveDataRequest.GlowPlugRelayActivationStatus)
                    .cleanUpCmd(COMP_CTRL_END_TMPL.format(0xC4))
                    .setCleanUpAfterMs(15000)
                    .build();

    /**
     * Follows the glow plug job's shape with 0xC3 and a 60000 ms clean-up setting, but lists no
     * related data.
     */
    private final JobRequest SF_PRE_SUPPLY_PUMP_CTRL = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL,
            COMP_CTRL_TMPL,
            0xC3
    )
            .addParam(new JobParameter(Ecu.AdaptationRequest.PreSupplyPumpRelayActivation,
                    COMP_CTRL_STATUS_SPEC, 0.0, 1.0, 0.0))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(0xC3))
            .setCleanUpAfterMs(60000)
            .build();

    /**
     * Must stay declared above the job that reads its address: Java initializes instance fields in
     * textual order and rejects a use by simple name before the declaration.
     */
    private final LiveDataSpecification EGR_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(0xc2, NumberType.SINT_16, 6,
            0.01d, 0.0d);
    /**
     * The address, the clean-up command and the parameter spec all come from
     * EGR_ACTUATOR_CTRL_SPEC; no clean-up delay is set, unlike the turbo job.
     */
    private final JobRequest SF_EGR_ACTUATOR_CTRL =
            new ParametrizedJobRequest.Builder(
                    Ecu.JobRequestType.SF_EGR_ACTUATOR_CTRL,
                    COMP_CTRL_TMPL,
                    EGR_ACTUATOR_CTRL_SPEC.getAddr()
            )
                    .addParam(new JobParameter(Ecu.AdaptationRequest.EgrActuatorRequested,
                            EGR_ACTUATOR_CTRL_SPEC, 5.0, 95.0, 5.0))
                    .addRelatedDataRequests(LiveDataRequest.EgrActuator)
                    .cleanUpCmd(COMP_CTRL_END_TMPL.format(EGR_ACTUATOR_CTRL_SPEC.getAddr()))
                    .build();

    private final LiveDataSpecification SWIRL_FLAPS_CTRL_SPEC = new AnalogValueSpec(0xce, NumberType.SINT_16, 6,
            0.01d, 0.0d);
    /**
     * Built the same way as the EGR actuator job, but its first numeric parameter argument is 0.0
     * where the EGR and turbo jobs pass 5.0.
     */
    private final JobRequest SF_SWIRL_FLAPS_CTRL =
            new ParametrizedJobRequest.Builder(
                    Ecu.JobRequestType.SF_SWIRL_FLAPS_ACTUATOR_CONTROL,
                    COMP_CTRL_TMPL,
                    SWIRL_FLAPS_CTRL_SPEC.getAddr()
            )
                    .addParam(new JobParameter(Ecu.AdaptationRequest.SwirlFlapActuatorRequested,
                            SWIRL_FLAPS_CTRL_SPEC, 0.0, 95.0, 5.0))
                    .addRelatedDataRequests(LiveDataRequest.SwirlFlapsActuator)
                    .cleanUpCmd(COMP_CTRL_END_TMPL.format(SWIRL_FLAPS_CTRL_SPEC.getAddr()))
                    .build();

    private final LiveDataSpecification TURBO_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(0xc6, NumberType.SINT_16, 6,
            0.01d, 0.0d);
    /**
     * Same shape as the EGR actuator job, plus a 20_000 ms clean-up setting.
     */
    private final JobRequest SF_TURBO_ACTUATOR_CTRL =
            new ParametrizedJobRequest.Builder(
                    Ecu.JobRequestType.SF_TURBOCHARGER_ACTUATOR_CTRL,
                    COMP_CTRL_TMPL,
                    TURBO_ACTUATOR_CTRL_SPEC.getAddr()
            )
                    .addParam(new JobParameter(Ecu.AdaptationRequest.TurbochargerActuatorRequested,
                            TURBO_ACTUATOR_CTRL_SPEC, 5.0, 95.0, 5.0))
                    .addRelatedDataRequests(LiveDataRequest.TurbochargerActuator)
                    .cleanUpCmd(COMP_CTRL_END_TMPL.format(TURBO_ACTUATOR_CTRL_SPEC.getAddr()))
                    .setCleanUpAfterMs(20_000)
                    .build();


    /**
     * Two fixed commands sent in builder order, with no parameter and no clean-up command.
     */
    private final JobRequest SF_DME_CAS_SYNC = new JobRequest.Builder(
            Ecu.JobRequestType.SF_DME_CAS_SYNC,
            HexString.toBytes("83 12 F1 31 83 01"))
            .addCmd(HexString.toBytes("82 12 F1 21 06"))
            .build();


    /**
     * Package-private, like SF_ENGINE_FAN_CTRL, while the other jobs are private; its parameter
     * passes 0.0, 1.0 and 0 and it lists no related data.
     */
    final JobRequest SF_ENGINE_MOUNT_CTRL =
            new ParametrizedJobRequest.Builder(
                    Ecu.JobRequestType.SF_ENGINE_MOUNT_CONTROL,
                    COMP_CTRL_TMPL,
                    ENGINE_MOUNT_CTRL_SPEC.getAddr()
            )
                    .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct,
                            ENGINE_MOUNT_CTRL_SPEC, 0.0, 1.0, 0))
                    .cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_MOUNT_CTRL_SPEC.getAddr()))
                    .setCleanUpAfterMs(60000)
                    .build();

    /**
     * Address, clean-up command and parameter spec all come from the static ENGINE_FAN_CTRL_SPEC;
     * the related data pairs the fan PWM reading with coolant temperature, and
     * cleanOmissionAllowed is set to true.
     */
    final JobRequest SF_ENGINE_FAN_CTRL =
            new ParametrizedJobRequest.Builder(
                    Ecu.JobRequestType.SF_ENGINE_FAN_CONTROL,
                    COMP_CTRL_TMPL,
                    ENGINE_FAN_CTRL_SPEC.getAddr()
            )
                    .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct,
                            ENGINE_FAN_CTRL_SPEC, 10.0, 90.0, 10.0))
                    .cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr()))
                    .addRelatedDataRequests(LiveDataRequest.ElectricFanPwm)
                    .addRelatedDataRequests(LiveDataRequest.CoolantTemperature)
                    .setCleanUpAfterMs(20_000)
                    .cleanOmissionAllowed(true)
                    .build();

    /**
     * Same shape as the fan job, with THROTTLE_BODY_CONTROL_SPEC supplying the address and the
     * throttle position reading as related data.
     */
    private final JobRequest SF_THROTTLE_BODY_CTRL =
            new ParametrizedJobRequest.Builder(
                    Ecu.JobRequestType.SF_THROTTLE_BODY_CONTROL,
                    COMP_CTRL_TMPL,
                    THROTTLE_BODY_CONTROL_SPEC.getAddr()
            )
                    .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct,
                            THROTTLE_BODY_CONTROL_SPEC, 5.0, 95.0, 10.0))
                    .cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CONTROL_SPEC.getAddr()))
                    .addRelatedDataRequests(LiveDataRequest.ThrottleBodyPosition)
                    .setCleanUpAfterMs(20_000)
                    .cleanOmissionAllowed(true)
                    .build();

    /**
     * One-byte spec built without an address and used only through PARAM_CTRL_TIME, matching the
     * single {C0} byte of COMP_CTRL_TIME_TMPL.
     */
    private AnalogValueSpec PARAM_SPEC_CTRL_TIME = new AnalogValueSpec(NumberType.UINT_8, 0, 2.0, 0.0);
    /**
     * Base parameter passing 0.0, 255.0 and 26.0; the air inlet flap job builds a variant of it
     * through toBuilder rather than using it directly.
     */
    private JobParameter PARAM_CTRL_TIME = new JobParameter(Ecu.AdaptationRequest.ControlRequestedDuration,
            PARAM_SPEC_CTRL_TIME, 0.0, 255.0, 26.0);

    /**
     * Uses the timed template with the literal 0xDE, which is repeated in the clean-up command;
     * its second parameter is PARAM_CTRL_TIME rebuilt with predefinedValue 20.0.
     */
    private final JobRequest SF_AIR_INLET_FLAP_CTRL =
            new ParametrizedJobRequest.Builder(
                    Ecu.JobRequestType.SF_AIR_INLET_FLAP_CTRL,
                    COMP_CTRL_TIME_TMPL,
                    0xDE
            )
                    .addParam(new JobParameter(Ecu.AdaptationRequest.AirInletFlapActivationRequested,
                            COMP_CTRL_STATUS_SPEC, 0.0, 1.0, 0))
                    .addParam(PARAM_CTRL_TIME.toBuilder().predefinedValue(20.0).build())
                    .cleanUpCmd(COMP_CTRL_END_TMPL.format(0xDE))
                    .cleanOmissionAllowed(true)
                    .build();

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        // Returns the live map itself, not a copy, so later ld and ldRemove calls are visible to
        // the caller.
        return ldCmds;
    }

    @Override
    public JobResult dpfStatus() throws IOException, EcuException {
        byte[] command = HexString.toBytes("83 12 F1 30 50 01 07");
        byte[] receive = adapter.sendReceive(command, 7);
        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, "Not implemented", command, receive);
    }

    @Override
    public JobResult dpfRegenRequest() throws IOException, EcuException {
        byte[] command = HexString.toBytes("84 12 F1 31 24 4E 20");
        byte[] resp = adapter.sendReceive(command, 4);
        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, command, resp);
    }

    @Override
    public JobResult dpfRegenCancelRequest() throws IOException, EcuException {
        byte[] command = HexString.toBytes("84 12 F1 31 24 00 00");
        byte[] resp = adapter.sendReceive(command, 5);
        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, command, resp);
    }

    @Override
    protected CommandTemplate getAdaptationReadTemplate() {
        return ADAPT_READ_TMPL;
    }

    /**
     * Not final, and ld(req, spec) calls it while setupLiveData runs inside the constructor, so an
     * override in a subclass runs before that subclass's own fields are initialized.
     */
    protected CommandTemplate getLiveDataReadTemplate() {
        return LIVE_READ_TMPL;
    }
}
