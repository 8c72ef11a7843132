/*
 * Describes one engine control unit for an M67 diesel engine. It reuses everything from D63MM670
 * and replaces the command templates, the service-function jobs and the adaptation reads. The
 * static block builds every job from fixed byte commands or templates once, when the class loads.
 * The two register methods pass those jobs and the adaptation read requests to the inherited
 * registration calls. The DPF regeneration methods do not use the job tables and send their
 * commands straight through the inherited adapter.
 */
package pl.pw.edek.ecu.dde.m57;

import java.io.IOException;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.diesel.M67DieselEngine;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

/**
 * Unlike the parent, it overrides the ECU type, fault-code file name and live-data and adaptation
 * templates, so that all inherited reads are built from this class's templates.
 */
public class D63SM670 extends D63MM670 implements M67DieselEngine {

    private static final CommandTemplate LIVE_READ_TMPL
            = new CommandTemplate("84 13 F1 2C 10 {A1} {A0}");

    private static final CommandTemplate ADAPT_READ_TMPL
            = new CommandTemplate("83 13 F1 22 {A1} {A0}");

    private static final CommandTemplate ADAPT_PROG_VAL_TMPL
            = new CommandTemplate("85 13 F1 2E {A1} {A0} {B1} {B0}");

    /**
     * Its byte pattern is identical to COMP_CTRL_TMPL, so setting an adaptation value and
     * controlling a component produce the same command shape for a given address and value.
     */
    private static final CommandTemplate ADAPT_SET_VAL_TMPL
            = new CommandTemplate("85 13 F1 30 {A0} 07 {B1} {B0}");

    private static final CommandTemplate ADAPT_PROG_TMPL
            = new CommandTemplate("83 13 F1 30 {A0} 08");

    private static final CommandTemplate COMP_CTRL_TMPL
            = new CommandTemplate("85 13 F1 30 {A0} 07 {B1} {B0}");

    private static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("83 13 F1 30 {A0} 00");

    /**
     * The job fields are static finals assigned only in the static block below. Java runs the
     * template initializers above first, in textual order, so the block can already use them.
     */
    private static final JobRequest SF_DPF_ADAPTATIONS_RESET;

    private static final JobRequest SF_DPF_PRESSURE_SENSOR_ADAPTATIONS_RESET;

    private static final JobRequest SF_BATTERY_REGISTRATION;

    private static final JobRequest SF_MAF_ADAPTATIONS_RESET;

    private static final LiveDataSpecification ADAPTATION_EGR_SPEC;

    private static final JobRequest SF_EGR_ADAPTATIONS_SET;

    private static final JobRequest SF_GLOW_PLUG_RELAY_CTRL;

    private static final JobRequest SF_PRE_SUPPLY_PUMP_CTRL;

    private static final LiveDataSpecification EGR_ACTUATOR_CTRL_SPEC;

    private static final JobRequest SF_EGR_ACTUATOR_CTRL;

    private static final LiveDataSpecification SWIRL_FLAPS_CTRL_SPEC;

    private static final JobRequest SF_SWIRL_FLAPS_CTRL;

    private static final LiveDataSpecification TURBO_ACTUATOR_CTRL_SPEC;

    private static final JobRequest SF_TURBO_ACTUATOR_CTRL;

    private static final JobRequest SF_DME_CAS_SYNC;

    static {
        // Seven fixed commands form one job, and delayMs(500) is the last builder step before
        // build(). No command here takes a parameter.
        SF_DPF_ADAPTATIONS_RESET = new JobRequest.Builder(Ecu.JobRequestType.SF_DPF_ADAPTATIONS_RESET)
                .addCmd(HexString.toBytes("87 13 F1 2E 01 42 00 00 13 88"))
                .addCmd(HexString.toBytes("86 13 F1 31 26 00 00 00 00"))
                .addCmd(HexString.toBytes("84 13 F1 31 22 00 00"))
                .addCmd(HexString.toBytes("84 13 F1 31 24 00 00"))
                .addCmd(HexString.toBytes("86 13 F1 31 20 00 00 00 00"))
                .addCmd(HexString.toBytes("86 13 F1 31 27 00 00 00 00"))
                .addCmd(HexString.toBytes("86 13 F1 31 25 00 00 00 00"))
                .delayMs(500).build();

        // The command is produced once, here, by format(33, 0) from a template with placeholders.
        // The job therefore always sends the same bytes.
        SF_DPF_PRESSURE_SENSOR_ADAPTATIONS_RESET = new JobRequest.Builder(
                Ecu.JobRequestType.SF_DPF_PRESSURE_SENSOR_ADAPTATIONS_RESET,
                new CommandTemplate("86 13 F1 31 {A0} {B3} {B2} {B1} {B0}")
                        .format(33, 0)).build();

        SF_BATTERY_REGISTRATION = new JobRequest(
                Ecu.JobRequestType.SF_BATTERY_REGISTRATION,
                4,
                new byte[][]{HexString.toBytes("85 13 F1 31 30 00 10 00")});

        // The two writes target the same byte pairs (01 AE and 01 AF) that
        // registerAdaptationRequests reads for MafAdaptationIdle and MafAdaptationLoad. The
        // related data requests name exactly those two reads, so their values can be fetched
        // alongside the reset.
        SF_MAF_ADAPTATIONS_RESET = new JobRequest.Builder(
                Ecu.JobRequestType.SF_MAF_ADAPTATIONS_RESET,
                6,
                HexString.toBytes("85 13 F1 2E 01 AE 00 00"))
                .addCmd(HexString.toBytes("85 13 F1 2E 01 AF 00 00"))
                .addRelatedDataRequests(Ecu.AdaptationRequest.MafAdaptationIdle)
                .addRelatedDataRequests(Ecu.AdaptationRequest.MafAdaptationLoad).build();

        // This spec is shared by the EGR adaptation read and by the value parameter of
        // SF_EGR_ADAPTATIONS_SET, so reading and writing use the same number type and scaling.
        ADAPTATION_EGR_SPEC = new AnalogValueSpec(NumberType.SINT_16, 6, 0.1, 0d);

        // Address 0xA4 is the same byte that the EgrAdaptation read command carries in
        // registerAdaptationRequests. After ADAPT_SET_VAL_TMPL, the job adds ADAPT_PROG_TMPL as a
        // second template.
        SF_EGR_ADAPTATIONS_SET = new ParametrizedJobRequest.Builder(
                Ecu.JobRequestType.SF_EGR_ADAPTATIONS_SET, ADAPT_SET_VAL_TMPL, 0xA4)
                .addTemplate(ADAPT_PROG_TMPL)
                .addRelatedDataRequests(Ecu.AdaptationRequest.EgrAdaptation)
                .addParam(new JobParameter(Ecu.AdaptationRequest.EgrAdaptation,
                        ADAPTATION_EGR_SPEC, -40d, 87d, 0d)).build();

        // The clean-up command is formatted with the same address, 0xC4, as the control template,
        // so it ends the control that the job starts. setCleanUpAfterMs(15000) schedules that
        // clean-up.
        SF_GLOW_PLUG_RELAY_CTRL = new ParametrizedJobRequest.Builder(
                Ecu.JobRequestType.SF_GLOW_PLUG_RELAY_CTRL, COMP_CTRL_TMPL, 0xC4)
                .addParam(new JobParameter(Ecu.AdaptationRequest.GlowPlugRelayActivation,
                        COMP_CTRL_STATUS_SPEC, 0d, 1d, 0d))
                .addRelatedDataRequests(MotorEcu.LiveDataRequest.GlowPlugRelayActivationStatus)
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(0xC4)).setCleanUpAfterMs(15000).build();

        SF_PRE_SUPPLY_PUMP_CTRL = new ParametrizedJobRequest.Builder(
                Ecu.JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL, COMP_CTRL_TMPL, 0xC3)
                .addParam(new JobParameter(Ecu.AdaptationRequest.PreSupplyPumpRelayActivation,
                        COMP_CTRL_STATUS_SPEC, 0d, 1d, 0d))
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(0xC3)).setCleanUpAfterMs(60000).build();

        // The address stored in this spec (0xC2) feeds both the builder and the clean-up command
        // through getAddr(), so changing it here moves both together. The same pattern holds for
        // the swirl-flap and turbocharger specs.
        EGR_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(0xC2, NumberType.SINT_16, 6, 0.01, 0.0);

        // No setCleanUpAfterMs call is made for this job, so the builder's own setting applies.
        // The turbocharger job, by contrast, sets 20000.
        SF_EGR_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(
                Ecu.JobRequestType.SF_EGR_ACTUATOR_CTRL, COMP_CTRL_TMPL, EGR_ACTUATOR_CTRL_SPEC.getAddr())
                .addParam(new JobParameter(Ecu.AdaptationRequest.EgrActuatorRequested,
                        EGR_ACTUATOR_CTRL_SPEC, 5d, 95d, 5d))
                .addRelatedDataRequests(MotorEcu.LiveDataRequest.EgrActuator)
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(EGR_ACTUATOR_CTRL_SPEC.getAddr())).build();

        SWIRL_FLAPS_CTRL_SPEC = new AnalogValueSpec(0xCE, NumberType.SINT_16, 6, 0.01, 0.0);

        SF_SWIRL_FLAPS_CTRL = new ParametrizedJobRequest.Builder(
                Ecu.JobRequestType.SF_SWIRL_FLAPS_ACTUATOR_CONTROL, COMP_CTRL_TMPL, SWIRL_FLAPS_CTRL_SPEC.getAddr())
                .addParam(new JobParameter(
                        Ecu.AdaptationRequest.SwirlFlapActuatorRequested,
                        SWIRL_FLAPS_CTRL_SPEC, 5d, 95d, 5d))
                .addRelatedDataRequests(MotorEcu.LiveDataRequest.SwirlFlapsActuator)
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(SWIRL_FLAPS_CTRL_SPEC.getAddr())).build();

        TURBO_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(0xC6, NumberType.SINT_16, 6, 0.01, 0.0);

        SF_TURBO_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(
                Ecu.JobRequestType.SF_TURBOCHARGER_ACTUATOR_CTRL, COMP_CTRL_TMPL, TURBO_ACTUATOR_CTRL_SPEC.getAddr())
                .addParam(new JobParameter(
                        Ecu.AdaptationRequest.TurbochargerActuatorRequested,
                        TURBO_ACTUATOR_CTRL_SPEC, 5d, 95d, 5d))
                .addRelatedDataRequests(MotorEcu.LiveDataRequest.TurbochargerActuator)
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(TURBO_ACTUATOR_CTRL_SPEC.getAddr()))
                .setCleanUpAfterMs(20000).build();

        SF_DME_CAS_SYNC = new JobRequest.Builder(Ecu.JobRequestType.SF_DME_CAS_SYNC,
                HexString.toBytes("83 13 F1 31 83 01"))
                .addCmd(HexString.toBytes("82 13 F1 21 06")).build();
    }

    /**
     * The adapter is stored by the superclass and is the one that the DPF regeneration methods
     * send through.
     */
    public D63SM670(CarAdapter adapter) {
        super(adapter);
    }

    @Override
    protected void registerServiceFunctions() {
        registerServiceFunction(SF_BATTERY_REGISTRATION);
        registerServiceFunction(SF_DPF_ADAPTATIONS_RESET);
        registerServiceFunction(SF_DPF_PRESSURE_SENSOR_ADAPTATIONS_RESET);
        registerServiceFunction(SF_MAF_ADAPTATIONS_RESET);
        registerServiceFunction(SF_EGR_ADAPTATIONS_SET);
        registerServiceFunction(SF_GLOW_PLUG_RELAY_CTRL);
        registerServiceFunction(SF_PRE_SUPPLY_PUMP_CTRL);
        registerServiceFunction(SF_DME_CAS_SYNC);
        registerServiceFunction(SF_EGR_ACTUATOR_CTRL);
        registerServiceFunction(SF_SWIRL_FLAPS_CTRL);
        registerServiceFunction(SF_TURBO_ACTUATOR_CTRL);
    }

    @Override
    protected void registerAdaptationRequests() {
        registerAdaptationRequest(Ecu.AdaptationRequest.MafAdaptationLoad,
                "83 13 F1 22 01 AF", new AnalogValueSpec(NumberType.SINT_16, 6,
                        0.000122, 0d));
        registerAdaptationRequest(Ecu.AdaptationRequest.MafAdaptationIdle,
                "83 13 F1 22 01 AE", new AnalogValueSpec(NumberType.SINT_16, 6,
                        0.000122, 0d));


        registerAdaptationRequest(Ecu.AdaptationRequest.EgrAdaptation,
                "83 13 F1 30 A4 01", ADAPTATION_EGR_SPEC);

    }

    @Override
    public JobResult dpfRegenRequest() throws IOException, EcuException {
        byte[] cmd = HexString.toBytes("84 13 F1 31 24 4E 20");
        byte[] response = adapter.sendReceive(cmd, 4);
        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, cmd, response);
    }

    @Override
    public JobResult dpfRegenCancelRequest() throws IOException, EcuException {
        byte[] cmd = HexString.toBytes("84 13 F1 31 24 00 00");
        byte[] response = adapter.sendReceive(cmd, 5);
        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, cmd, response);
    }

    @Override
    protected String getFaultCodesFileName() {
        // Returns the superclass's name, so this ECU looks up its fault codes under the same name
        // as D63MM670.
        return "D63MM670";
    }

    @Override
    public EcuType getEcuType() {
        return EcuType.MOTOR_2;
    }

    @Override
    public byte getEcuAddr() {
        // The address is derived from getEcuType(), so changing the type returned above also
        // changes the address used.
        return getEcuType().getEcuAddress();
    }

    @Override
    protected CommandTemplate getLiveDataReadTemplate() {
        return LIVE_READ_TMPL;
    }

    @Override
    protected CommandTemplate getAdaptationReadTemplate() {
        return ADAPT_READ_TMPL;
    }
}
