/*
 * Defines one diesel engine control unit as data (which values can be read and which service jobs
 * can run) and hands that data to the inherited MotorEcuDiesel code. A static block fills one map,
 * shared by every instance, that ties each live-data request to a specification: an address, a
 * number type, a reply offset and two numeric parameters. getEcuLiveDataCommands exposes that map.
 * Per-instance JobRequest fields describe service jobs built from fixed hex frames or
 * CommandTemplate patterns, and the constructor registers them together with the adaptation reads.
 * execute diverts only the MAF reset to a local read-then-write routine, and the DPF status and
 * regeneration methods send fixed frames straight through the adapter.
 */
package pl.pw.edek.ecu.dde.diesel;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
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
 * Anything the listed interfaces require beyond the members declared below has to come from
 * MotorEcuDiesel or from the interfaces themselves, since this class defines nothing else.
 */
public class D72N47A0 extends MotorEcuDiesel implements N47DieselEngine, FSeriesLiveDataBlockAdapter, FSeriesCbsHandler,
        FSeriesPmHandler {

    /**
     * Reply index where a read value starts. Every analog() spec and most explicit specs use it,
     * and getEcuLiveDataOffset returns the same number 6, so changing one without the other makes
     * them disagree.
     */
    protected static final int DATA_OFFSET = 6;
    /**
     * Same pattern as IMA_READ_TMPL. getAdaptationReadTemplate returns it to the inherited code,
     * which is the only user shown.
     */
    private static final CommandTemplate ADAPT_READ_TMPL = new CommandTemplate("83 12 F1 22 {A1} {A0}");
    /**
     * First template of each single-value adaptation job, with ADAPT_SET_TMPL added after it. The
     * two patterns differ only in the byte after the address: 04 here, 03 there.
     */
    private static final CommandTemplate ADAPT_PROG_TMPL = new CommandTemplate("86 12 F1 2E {A1} {A0} 04 {B1} {B0}");
    /**
     * Carries two value groups, B and C, after the address. It is used only by
     * SF_DPF_PRS_SENS_ADAPT_SET, which writes both pressure sensor adaptations in one frame.
     */
    private static final CommandTemplate ADAPT_PROG_2FLD_TMPL = new CommandTemplate(
            "87 12 F1 2E {A1} {A0} {B1} {B0} {C1} {C0}");
    private static final CommandTemplate ADAPT_SET_TMPL = new CommandTemplate("86 12 F1 2E {A1} {A0} 03 {B1} {B0}");
    /**
     * Every component-control job below uses this template. Each job pairs it with
     * COMP_CTRL_END_TMPL formatted for the same address, so the cleanup frame names the same
     * component as the control frame.
     */
    private static final CommandTemplate COMP_CTRL_TMPL = new CommandTemplate("86 12 F1 2F {A1} {A0} 03 {B1} {B0}");
    /**
     * Has only the A group. It is formatted once per job while that job's field is initialised, so
     * each job's end frame is fixed for the life of the instance.
     */
    private static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("84 12 F1 2F {A1} {A0} 00");
    protected static final CommandTemplate IMA_READ_TMPL = new CommandTemplate("83 12 F1 22 {A1} {A0}");
    protected static final CommandTemplate IMA_PROG_TMPL = new CommandTemplate("");
    /**
     * SF_ADAPT_RST_LAMBDA_SENS formats this frame four times, filling A0 and B0. The long zero
     * tail stays the same in every copy.
     */
    private static final CommandTemplate LSU_PROG_TMPL = new CommandTemplate(
            "80 12 F1 89 2E 5F {A0} {B0} 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00");
    /**
     * Static and filled once by the static block. It must be declared above that block: static
     * initialisers run in text order, so the block would otherwise call put on a null map. HashMap
     * keys are unique, so registering the same request twice keeps only the later spec.
     */
    private static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();
    /**
     * Used three ways: as the registered EgrAdaptation read, as the JobParameter spec, and,
     * through getAddr, as the write address of SF_EGR_ADAPTATIONS_SET. This keeps the read and the
     * write on 0x5fc2.
     */
    private static final LiveDataSpecification ADAPTATION_EGR_SPEC = new AnalogValueSpec(0x5fc2, NumberType.SINT_16,
            DATA_OFFSET, 1. / 8192, 0);
    private static final LiveDataSpecification ADAPTATION_EGR_RATE_SPEC = new AnalogValueSpec(0x5fba, NumberType.SINT_16,
            DATA_OFFSET, 1. / 8192, 0);
    /**
     * Serves IdleSpeedAdjustment both as its registered read and as the address and parameter spec
     * of SF_IDLE_SPEED_ADJUST.
     */
    private static final LiveDataSpecification IDLE_SPEED_ADJUSTMENT_SPEC = new AnalogValueSpec(0x5fF0, NumberType.SINT_16,
            DATA_OFFSET, 1. / 2, 0);

    /**
     * The specs from here to THROTTLE_BODY_CONTROL_SPEC supply the addresses of the
     * component-control jobs. Each job passes the same getAddr value to COMP_CTRL_TMPL and to
     * COMP_CTRL_END_TMPL.
     */
    private static final LiveDataSpecification PRE_SUPPLY_FUEL_PUMP_REQ_SPEC = new AnalogValueSpec(0x60d8, NumberType.SINT_16,
            DATA_OFFSET, 1. / 100, 0);

    private static final LiveDataSpecification EGR_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(0x60be, NumberType.SINT_16,
            DATA_OFFSET, 0.0122, 0);

    /**
     * 100/8192 is about 0.012207. That rounds to the 0.0122 written literally for
     * EGR_ACTUATOR_CTRL_SPEC, so the two scales agree to three significant figures.
     */
    private static final LiveDataSpecification SWIRL_FLAPS_CTRL_SPEC = new AnalogValueSpec(0x60bc, NumberType.SINT_16,
            DATA_OFFSET, 100. / 8192, 0);

    private static final LiveDataSpecification TURBO_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(0x60b6, NumberType.SINT_16,
            DATA_OFFSET, 1. / 100, 0);

    private static final LiveDataSpecification ENGINE_MOUNT_CTRL_SPEC = new AnalogValueSpec(0x60b2, NumberType.SINT_16,
            DATA_OFFSET, 100. / 8192, 0);

    private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC = new AnalogValueSpec(0x60da, NumberType.SINT_16,
            DATA_OFFSET, 1. / 100, 0);

    private static final LiveDataSpecification THROTTLE_BODY_CONTROL_SPEC = new AnalogValueSpec(0x602a, NumberType.SINT_16,
            DATA_OFFSET, 1. / 100, 0);


    /**
     * Both sensor specs read address 0x5FAE. Sensor 1 takes the signed 16-bit value at DATA_OFFSET
     * (byte 6) and sensor 2 the one two bytes later (byte 8), so one reply carries both values.
     */
    protected static final LiveDataSpecification ADAPTATION_DPF_PRS_SENS1_SPEC = new AnalogValueSpec(0x5FAE, NumberType.SINT_16,
            DATA_OFFSET, 1, 0);

    protected static final LiveDataSpecification ADAPTATION_DPF_PRS_SENS2_SPEC = new AnalogValueSpec(0x5FAE, NumberType.SINT_16,
            DATA_OFFSET + 2, 1, 0);


    // SERVICE FUNCTIONS
    final JobRequest SF_DPF_ADAPTATIONS_RESET = new JobRequest.Builder(
            Ecu.JobRequestType.SF_DPF_ADAPTATIONS_RESET)
            .addCmd(HexString.toBytes("80 12 F1 64 2E 5F B4 04 03 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00"))
            .build();
    /**
     * Built with the plain constructor rather than a builder. No related data requests are
     * attached, so nothing is read alongside this job here.
     */
    final JobRequest SF_BATTERY_REGISTRATION = new JobRequest(
            Ecu.JobRequestType.SF_BATTERY_REGISTRATION, 4,
            HexString.toBytes("87 12 F1 31 01 F0 30 00 10 00"));

    /**
     * This frame is never sent unchanged. execute routes this job type to sfMafAdjustmentsReset,
     * which copies the frame and overwrites byte 8 with a byte read back first. The two related
     * MAF reads use the same 5F C5 frame that routine sends.
     */
    final JobRequest SF_MAF_ADAPTATIONS_RESET = new JobRequest.Builder(
            Ecu.JobRequestType.SF_MAF_ADAPTATIONS_RESET, 6,
            HexString.toBytes("8A 12 F1 2E 5F C5 03 01 00 00 00 00 00"))
            .addRelatedDataRequests(Ecu.AdaptationRequest.MafAdaptationIdle)
            .addRelatedDataRequests(Ecu.AdaptationRequest.MafAdaptationLoad)
            .build();

    /**
     * The related requests put the current EGR adaptation, actual air mass and EGR actuator
     * reading next to the job. minResponseLength(6) is the same as for the EGR rate and DPF sensor
     * jobs.
     */
    final JobRequest SF_EGR_ADAPTATIONS_SET = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_EGR_ADAPTATIONS_SET, ADAPT_PROG_TMPL,
            ADAPTATION_EGR_SPEC.getAddr()).addTemplate(ADAPT_SET_TMPL)
            .addRelatedDataRequests(Ecu.AdaptationRequest.EgrAdaptation)
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.AirMassActual)
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.EgrActuator)
            .addParam(new JobParameter(Ecu.AdaptationRequest.EgrAdaptation, ADAPTATION_EGR_SPEC, -1, 1.5, 0.0)
            ).minResponseLength(6).build();
    /**
     * Identical in shape to SF_EGR_ADAPTATIONS_SET; it differs only in request type and in address
     * 0x5fba. A change to the structure of one usually belongs in both.
     */
    final JobRequest SF_EGR_RATE_ADAPTATIONS_SET = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_EGR_RATE_ADAPTATIONS_SET, ADAPT_PROG_TMPL,
            ADAPTATION_EGR_RATE_SPEC.getAddr()).addTemplate(ADAPT_SET_TMPL)
            .addRelatedDataRequests(Ecu.AdaptationRequest.EgrRateAdaptation)
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.AirMassActual)
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.EgrActuator)
            .addParam(new JobParameter(Ecu.AdaptationRequest.EgrRateAdaptation, ADAPTATION_EGR_RATE_SPEC, -1, 1.5, 0.0)
            ).minResponseLength(6).build();

    /**
     * Follows the EGR pattern but takes minResponseLength(4). Its related reads pair engine speed
     * with the adjustment value being written.
     */
    private final JobRequest SF_IDLE_SPEED_ADJUST = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_IDLE_SPEED_ADJUST, ADAPT_PROG_TMPL,
            IDLE_SPEED_ADJUSTMENT_SPEC.getAddr()).addTemplate(ADAPT_SET_TMPL)
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.Rpm)
            .addRelatedDataRequests(Ecu.AdaptationRequest.IdleSpeedAdjustment)
            .addParam(new JobParameter(Ecu.AdaptationRequest.IdleSpeedAdjustment, IDLE_SPEED_ADJUSTMENT_SPEC, -10, 200, 0)
            ).minResponseLength(4)
            .build();


    /**
     * Addresses 0x60af as a literal rather than through a spec, so the same literal has to appear
     * in both the control template and cleanUpCmd. The parameter spec is COMP_CTRL_STATUS_SPEC,
     * which is inherited. setCleanUpAfterMs gets 15000.
     */
    final JobRequest SF_GLOW_PLUG_RELAY_CTRL = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_GLOW_PLUG_RELAY_CTRL, COMP_CTRL_TMPL, 0x60af)
            .addParam(new JobParameter(Ecu.AdaptationRequest.GlowPlugRelayActivation, COMP_CTRL_STATUS_SPEC, 0, 1, 0))
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.GlowPlugsPowerConsumption)
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(0x60af))
            .setCleanUpAfterMs(15000)
            .build();

    /**
     * PRE_SUPPLY_FUEL_PUMP_REQ_SPEC gives this job its address and parameter spec, and the
     * constructor also registers it as the PreSupplyFuelPumpRateRequested read. The related reads
     * show requested and actual pump rate side by side.
     */
    final JobRequest SF_PRE_SUPPLY_PUMP_CTRL = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL, COMP_CTRL_TMPL,
            PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr())
            .addParam(new JobParameter(Ecu.AdaptationRequest.PreSupplyFuelPumpRateRequested, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC,
                    0., 250, 240))
            .addRelatedDataRequests(Ecu.AdaptationRequest.PreSupplyFuelPumpRateRequested)
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.PreSupplyFuelPumpRateActual)
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr()))
            .setCleanUpAfterMs(60000).build();


    /**
     * The EGR, swirl flap and turbocharger jobs share the numbers 5, 95, 5 in their JobParameter.
     * Each relates to the live-data request of its own actuator position.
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
     * Unlike the EGR and swirl flap jobs, this one sets a cleanup delay of 20_000.
     */
    final JobRequest SF_TURBO_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_TURBOCHARGER_ACTUATOR_CTRL, COMP_CTRL_TMPL, TURBO_ACTUATOR_CTRL_SPEC.getAddr())
            .addParam(new JobParameter(Ecu.AdaptationRequest.TurbochargerActuatorRequested, TURBO_ACTUATOR_CTRL_SPEC, 5, 95, 5))
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.TurbochargerActuator)
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(TURBO_ACTUATOR_CTRL_SPEC.getAddr()))
            .setCleanUpAfterMs(20_000)
            .build();

    /**
     * Like the glow plug job, it uses a literal address (0x60c3) and COMP_CTRL_STATUS_SPEC. It
     * passes true to cleanOmissionAllowed and sets no cleanup delay.
     */
    final JobRequest SF_AIR_INLET_FLAP_CTRL = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_AIR_INLET_FLAP_CTRL, COMP_CTRL_TMPL, 0x60c3)
            .addParam(new JobParameter(Ecu.AdaptationRequest.AirInletFlapActivationRequested, COMP_CTRL_STATUS_SPEC, 0, 1, 0))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(0x60c3))
            .cleanOmissionAllowed(true)
            .build();

    /**
     * Shares the ControlValueRequestedPct parameter request with the fan and throttle jobs. Only
     * the spec, and so the address, tells them apart.
     */
    final JobRequest SF_ENGINE_MOUNT_CTRL = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_ENGINE_MOUNT_CONTROL, COMP_CTRL_TMPL, ENGINE_MOUNT_CTRL_SPEC.getAddr())
            .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, ENGINE_MOUNT_CTRL_SPEC, 5, 95, 5))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_MOUNT_CTRL_SPEC.getAddr()))
            .setCleanUpAfterMs(60_000)
            .build();

    /**
     * The related reads show the fan PWM and coolant temperature while the fan is driven. Its
     * JobParameter numbers are 10, 90, 10, where the other percentage jobs use 5 and 95.
     */
    final JobRequest SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_ENGINE_FAN_CONTROL, COMP_CTRL_TMPL, ENGINE_FAN_CTRL_SPEC.getAddr())
            .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, ENGINE_FAN_CTRL_SPEC, 10, 90, 10))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr()))
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.ElectricFanPwm)
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.CoolantTemperature)
            .setCleanUpAfterMs(20_000)
            .cleanOmissionAllowed(true)
            .build();

    /**
     * The last JobParameter number is 10 here, while the engine mount uses 5 with the same 5 and
     * 95 bounds.
     */
    final JobRequest SF_THROTTLE_BODY_CTRL = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_THROTTLE_BODY_CONTROL, COMP_CTRL_TMPL, THROTTLE_BODY_CONTROL_SPEC.getAddr())
            .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, THROTTLE_BODY_CONTROL_SPEC, 5, 95, 10))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CONTROL_SPEC.getAddr()))
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.ThrottleBodyPosition)
            .setCleanUpAfterMs(20_000)
            .cleanOmissionAllowed(true)
            .build();

    /**
     * Both parameters point at specs on address 0x5FAE, at bytes 6 and 8. They are added sensor 1
     * then sensor 2, matching the template's two value groups after the single address. The
     * related reads show measured and computed differential pressure next to both adaptations.
     */
    final JobRequest SF_DPF_PRS_SENS_ADAPT_SET = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_DPF_PRESSURE_SENSOR_ADAPTATIONS_RESET,
            ADAPT_PROG_2FLD_TMPL, ADAPTATION_DPF_PRS_SENS1_SPEC.getAddr())
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.DpfDiffPressureMeasured)
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.DpfDiffPressure)
            .addRelatedDataRequests(Ecu.AdaptationRequest.DpfPressureSensor1Adaptation)
            .addRelatedDataRequests(Ecu.AdaptationRequest.DpfPressureSensor2Adaptation)
            .addParam(new JobParameter(Ecu.AdaptationRequest.DpfPressureSensor1Adaptation, ADAPTATION_DPF_PRS_SENS1_SPEC, -50, 50, 0))
            .addParam(new JobParameter(Ecu.AdaptationRequest.DpfPressureSensor2Adaptation, ADAPTATION_DPF_PRS_SENS2_SPEC, -50, 50, 0))
            .minResponseLength(6)
            .build();

    /**
     * The related reads IMA1 to IMA4 are all parsed from the single 0x5f90 reply registered in the
     * constructor.
     */
    final JobRequest SF_IMA_CODES = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_IMA_CODING, IMA_PROG_TMPL, 0x0000)
            .addRelatedDataRequests(Ecu.AdaptationRequest.IMA1)
            .addRelatedDataRequests(Ecu.AdaptationRequest.IMA2)
            .addRelatedDataRequests(Ecu.AdaptationRequest.IMA3)
            .addRelatedDataRequests(Ecu.AdaptationRequest.IMA4)
            .minResponseLength(4)
            .build();


    /**
     * Sends four frames in this order: 0xd3 and 0xd7 each with 0x02, then each with 0x04.
     * delayMs(100) is set on the job.
     */
    private final JobRequest SF_ADAPT_RST_LAMBDA_SENS = new JobRequest.Builder(Ecu.JobRequestType.SF_ADAPT_RESET_LAMBDA_SENSOR)
            .addCmd(LSU_PROG_TMPL.format(0xd3, 0x02))
            .addCmd(LSU_PROG_TMPL.format(0xd7, 0x02))
            .addCmd(LSU_PROG_TMPL.format(0xd3, 0x04))
            .addCmd(LSU_PROG_TMPL.format(0xd7, 0x04))
            .delayMs(100)
            .build();


    static {
        // Each entry maps a request to a spec built by analog() at DATA_OFFSET. The last two
        // numbers are passed unchanged to AnalogValueSpec; for example, coolant temperature gives
        // 1 and -40 for an 8-bit value.
        registerLiveData(MotorEcu.LiveDataRequest.BatteryVoltage, analog(0x4200, NumberType.UINT_16, 0.000389105, 0));
        registerLiveData(MotorEcu.LiveDataRequest.BatteryVoltageIbs, analog(0x428D, NumberType.UINT_16, 1 / 4000., 6));
        registerLiveData(MotorEcu.LiveDataRequest.Rpm, analog(0x5955, NumberType.UINT_16, 1 / 2.0, 0));
        registerLiveData(MotorEcu.LiveDataRequest.Mileage, analog(0x46b1, NumberType.UINT_32, 1, 0));
        registerLiveData(MotorEcu.LiveDataRequest.CoolantTemperature, analog(0x5205, NumberType.UINT_8, 1, -40));
        registerLiveData(MotorEcu.LiveDataRequest.AirMassActual, analog(0x47DD, NumberType.UINT_16, 0.024414, 0));
        registerLiveData(MotorEcu.LiveDataRequest.AirMassKgh, analog(0x47DC, NumberType.UINT_16, 1 / 10., 0));
        registerLiveData(MotorEcu.LiveDataRequest.AirMassExpected, analog(0x4873, NumberType.UINT_8, 6.27451, 0));
        registerLiveData(MotorEcu.LiveDataRequest.BoostPressureActual, analog(0x4841, NumberType.UINT_16, 0.091554, 0));
        registerLiveData(MotorEcu.LiveDataRequest.BoostPressureExpected, analog(0x42c8, NumberType.UINT_16, 0.091554, 0));
        registerLiveData(MotorEcu.LiveDataRequest.RailPressureActual, analog(0x4746, NumberType.UINT_16, 0.045777, 0));
        registerLiveData(MotorEcu.LiveDataRequest.RailPressureExpected, analog(0x4715, NumberType.UINT_16, 0.045777, 0));
        registerLiveData(MotorEcu.LiveDataRequest.ExhaustGasTempCat1, analog(0x44F2, NumberType.UINT_16, 0.031281, -50));
        registerLiveData(MotorEcu.LiveDataRequest.DpfAshMass, analog(0x44BD, NumberType.UINT_16, 0.015259, 0));
        registerLiveData(MotorEcu.LiveDataRequest.DpfSootMass, analog(0x44BE, NumberType.UINT_16, 0.015259, 0));
        registerLiveData(MotorEcu.LiveDataRequest.DpfSootMassSimulated, analog(0x44C1, NumberType.UINT_16, 1 / 100., 0));
        // These four DPF flags use BooleanValueSpec matchers instead of analog scaling. Their
        // widths differ (8, 32, 8 and 16 bits), and each matcher's arguments belong to that flag's
        // own width.
        registerLiveData(MotorEcu.LiveDataRequest.DpfRegenerationRequested,
                new BooleanValueSpec(0x44bb, NumberType.UINT_8, DATA_OFFSET, BooleanValueSpec.multipleMatch(4, 5, 6)));
        registerLiveData(MotorEcu.LiveDataRequest.DpfRegenerationActive,
                new BooleanValueSpec(0x467E, NumberType.UINT_32, DATA_OFFSET, BooleanValueSpec.maskMatch(0x02, 0x08, 0x10)));
        registerLiveData(MotorEcu.LiveDataRequest.DpfRegenerationLocked,
                new BooleanValueSpec(0x44C2, NumberType.UINT_8, DATA_OFFSET, BooleanValueSpec.rangeMatch(0x01, 0xFF)));
        registerLiveData(MotorEcu.LiveDataRequest.DpfRegenerationInterrupted,
                new BooleanValueSpec(0x44c0, NumberType.UINT_16, DATA_OFFSET, BooleanValueSpec.byteMatch(6, 0x00)));
        registerLiveData(MotorEcu.LiveDataRequest.DpfDiffPressureCorrected, analog(0x44F8, NumberType.UINT_16, 0.045777, -1000));
        registerLiveData(MotorEcu.LiveDataRequest.DpfDiffPressure, analog(0x44FA, NumberType.UINT_16, 0.045777, -1000));
        registerLiveData(MotorEcu.LiveDataRequest.DpfDiffPressureMeasured, analog(0x44EC, NumberType.UINT_16, 0.045777, -1000));
        registerLiveData(MotorEcu.LiveDataRequest.DpfDiffPressureOffset, analog(0x44FC, NumberType.UINT_16, 0.030518, -1000));
        registerLiveData(MotorEcu.LiveDataRequest.ExhaustPressureBeforeDpf, analog(0x4506, NumberType.UINT_16, 1 / 10., 0));
        registerLiveData(MotorEcu.LiveDataRequest.ExhaustPressureBeforeTurbine, analog(0x4514, NumberType.UINT_16, 1, 0));
        registerLiveData(MotorEcu.LiveDataRequest.DpfDistSinceSuccessfulReg, analog(0x44BF, NumberType.UINT_32, 1 / 1000., 0));
        registerLiveData(MotorEcu.LiveDataRequest.DpfAvgDistBetweenReg, analog(0x44C7, NumberType.UINT_16, 1, 0));
        registerLiveData(MotorEcu.LiveDataRequest.DpfTotalRemainingDistance, analog(0x4C78, NumberType.UINT_16, 10, 0));
        registerLiveData(MotorEcu.LiveDataRequest.OilTemperature, analog(0x4517, NumberType.UINT_16, 1 / 100., -100));
        registerLiveData(MotorEcu.LiveDataRequest.OilTemperature2, analog(0x428E, NumberType.UINT_16, 0.005417, -100));
        registerLiveData(MotorEcu.LiveDataRequest.Lambda1, analog(0x4AF4, NumberType.UINT_16, 1 / 1000., 0));
        registerLiveData(MotorEcu.LiveDataRequest.Lambda2, analog(0x4AF5, NumberType.UINT_16, 1 / 1000., 0));
        // AirTemperature and AirAmbientTemperature get identical specs on 0x4845.
        // AirIntakeTemperature and AirChargedTemperature below likewise share 0x4843, so each pair
        // reports the same reading.
        registerLiveData(MotorEcu.LiveDataRequest.AirTemperature, analog(0x4845, NumberType.UINT_16, 1 / 100., -50));
        registerLiveData(MotorEcu.LiveDataRequest.AirAmbientTemperature, analog(0x4845, NumberType.UINT_16, 1 / 100., -50));
        registerLiveData(MotorEcu.LiveDataRequest.AirIntakeTemperature, analog(0x4843, NumberType.UINT_16, 1 / 100., -100));
        registerLiveData(MotorEcu.LiveDataRequest.AirChargedTemperature, analog(0x4843, NumberType.UINT_16, 1 / 100., -100));
        registerLiveData(MotorEcu.LiveDataRequest.VehicleSpeed, analog(0x4C14, NumberType.UINT_16, 0.004578, 0));
        registerLiveData(MotorEcu.LiveDataRequest.TurbochargerActuator, analog(0x4CBF, NumberType.UINT_16, 0.001526, 0));
        registerLiveData(MotorEcu.LiveDataRequest.EgrActuator, analog(0x4C8D, NumberType.UINT_16, 0.001526, 0));
        registerLiveData(MotorEcu.LiveDataRequest.SwirlFlapsActuator, analog(0x48d6, NumberType.UINT_16, 0.001526, 0));
        registerLiveData(MotorEcu.LiveDataRequest.InjectionQuantity, analog(0x45d4, NumberType.UINT_16, 0.003052, -100));
        registerLiveData(MotorEcu.LiveDataRequest.InjectionQuantityExpected, analog(0x45d6, NumberType.UINT_16, 0.003052, -100));
        registerLiveData(MotorEcu.LiveDataRequest.FuelTemperature, analog(0x4459, NumberType.UINT_16, 1 / 100., -50));
        registerLiveData(MotorEcu.LiveDataRequest.DpfNumberOfSuccessfulRegenerations, analog(0x44B8, NumberType.UINT_16, 1, 0));
        registerLiveData(MotorEcu.LiveDataRequest.GlowPlugsPowerConsumption, analog(0x56DD, NumberType.UINT_16, 1 / 10., 0));
        registerLiveData(MotorEcu.LiveDataRequest.BatteryStateOfCharge, analog(0x4285, NumberType.UINT_16, 0.003052, 0));
        registerLiveData(MotorEcu.LiveDataRequest.TransmissionOilTemp, analog(0x4f7b, NumberType.UINT_8, 1, -40));
        registerLiveData(MotorEcu.LiveDataRequest.AccelerationPedalPos, analog(0x4236, NumberType.UINT_16, 0.012207, 0));
        registerLiveData(MotorEcu.LiveDataRequest.InjectionMainDuration, analog(0x4585, NumberType.UINT_16, 0.038148, 0));
        registerLiveData(MotorEcu.LiveDataRequest.InjectionPreDuration, analog(0x4586, NumberType.UINT_16, 0.038148, 0));
        registerLiveData(MotorEcu.LiveDataRequest.InjectionMainStartAngle, analog(0x45a2, NumberType.UINT_16, 0.003052, -100));
        registerLiveData(MotorEcu.LiveDataRequest.LambdaVoltage1, analog(0x5225, NumberType.UINT_16, 0.000122, 0));
        registerLiveData(MotorEcu.LiveDataRequest.LambdaVoltage2, analog(0x5227, NumberType.UINT_16, 0.000122, 0));
        registerLiveData(MotorEcu.LiveDataRequest.FuelLevel, analog(0x4458, NumberType.UINT_16, 0.001907, 0));
        registerLiveData(MotorEcu.LiveDataRequest.AtmosphericPressure, analog(0x4cf0, NumberType.UINT_16, 0.030518, 0));
        registerLiveData(MotorEcu.LiveDataRequest.FuelPressureLowStage, analog(0x43b0, NumberType.UINT_16, 1, 0));
        registerLiveData(MotorEcu.LiveDataRequest.PreSupplyFuelPumpRateActual, analog(0x43E4, NumberType.UINT_16, 0.003891, 0));
        // Here the first parameter is negative: -400/5000 gives -0.08, paired with 200.
        registerLiveData(MotorEcu.LiveDataRequest.BatteryCurrent, analog(0x4286, NumberType.UINT_16, -400. / 5000, 200.));
        registerLiveData(MotorEcu.LiveDataRequest.GeneratorCurrent, analog(0x4290, NumberType.UINT_8, 1, 0));
        registerLiveData(MotorEcu.LiveDataRequest.TorqueActual, analog(0x48a5, NumberType.UINT_16, 0.114443, -2500.));
        registerLiveData(MotorEcu.LiveDataRequest.TorqueInternalActual, analog(0x47a1, NumberType.UINT_16, 0.114443, -2500.));
        registerLiveData(MotorEcu.LiveDataRequest.TorqueInternalExpected, analog(0x48a4, NumberType.UINT_16, 0.114443, -2500.));
        // 1/3600 is about 0.000278, applied to an unsigned 32-bit counter.
        registerLiveData(MotorEcu.LiveDataRequest.OperatingHoursCounter, analog(0x4BC4, NumberType.UINT_32, 1 / 3600., 0));
        registerLiveData(MotorEcu.LiveDataRequest.ExhaustGasTempAfterEgrCooler, analog(0x484D, NumberType.UINT_16, 0.016022, -50));
        registerLiveData(MotorEcu.LiveDataRequest.ThrottleBodyPosition, analog(0x5245, NumberType.UINT_8, 0.392157, 0));
        registerLiveData(MotorEcu.LiveDataRequest.ThrottleBodyPositionExpected, analog(0x524c, NumberType.UINT_8, 0.392157, 0));
        registerLiveData(MotorEcu.LiveDataRequest.OilLevelShortTerm, analog(0x4523, NumberType.UINT_8, 0.292969, 0));
        registerLiveData(MotorEcu.LiveDataRequest.OilLevelLongTerm, analog(0x4521, NumberType.UINT_8, 0.292969, 0));

        registerLiveData(MotorEcu.LiveDataRequest.TransmissionActualGear, analog(0x4F7a, NumberType.UINT_8, 1, 0));

        registerLiveData(MotorEcu.LiveDataRequest.ElectricFanPwm, analog(0x4A98, NumberType.UINT_16, 0.001526, 0));
        registerLiveData(MotorEcu.LiveDataRequest.FuelQuantityControlValve, analog(0x4298, NumberType.UINT_16, 0.001526, 0));
        registerLiveData(MotorEcu.LiveDataRequest.RailPressureValveControl, analog(0x432F, NumberType.UINT_16, 0.001526, 0));

        // cyl adj values
        registerLiveData(MotorEcu.LiveDataRequest.Cylinder1AdjAmtMgStk, analog(0x5570, NumberType.UINT_16, 0.003052, -100));
        // The cylinder adjustment addresses run consecutively from 0x5570 to 0x5573, all with the
        // same type and parameters.
        registerLiveData(MotorEcu.LiveDataRequest.Cylinder2AdjAmtMgStk, analog(0x5571, NumberType.UINT_16, 0.003052, -100));
        registerLiveData(MotorEcu.LiveDataRequest.Cylinder3AdjAmtMgStk, analog(0x5572, NumberType.UINT_16, 0.003052, -100));
        registerLiveData(MotorEcu.LiveDataRequest.Cylinder4AdjAmtMgStk, analog(0x5573, NumberType.UINT_16, 0.003052, -100));

    }

    /**
     * Nothing in this class calls this method or its end counterpart, so the inherited
     * injector-adjustment code decides when each frame is sent. A new array is built on every
     * call.
     */
    @Override
    protected byte[] getInjAdjPrcStartCommand() {
        return HexString.toBytes("85 12 F1 31 01 F0 55 00");
    }

    /**
     * Is one byte shorter than the start frame and differs from it in the byte after 31 (02
     * instead of 01).
     */
    @Override
    protected byte[] getInjAdjPrcEndCommand() {
        return HexString.toBytes("84 12 F1 31 02 F0 55");
    }

    /**
     * Stores no request frame, only an empty array with the request and its spec. The spec's
     * address is the only location this map keeps.
     */
    private static final void registerLiveData(MotorEcu.LiveDataRequest request, LiveDataSpecification specification) {
        CD_CMDS.put(request, new LiveDataCommand(request, new byte[0], specification));
    }

    /**
     * Fixes the reply offset at DATA_OFFSET so the static table lists only the address, the type
     * and the two parameters.
     */
    private static AnalogValueSpec analog(int addr, NumberType numType, double v1, double v2) {
        return new AnalogValueSpec(addr, numType, DATA_OFFSET, v1, v2);
    }

    /**
     * Returns the static map itself, so every instance hands back the same object and a change
     * made through one is seen by all.
     */
    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return CD_CMDS;
    }

    /**
     * The super call must come first. Field initialisers run after it returns and before the rest
     * of this body, so the SF_* fields are set by the time they are registered here; code inside
     * the super constructor would see them as null.
     */
    public D72N47A0(CarAdapter adapter) {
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
        registerServiceFunction(SF_AIR_INLET_FLAP_CTRL);
        registerServiceFunction(SF_TURBO_ACTUATOR_CTRL);
        registerServiceFunction(SF_ENGINE_MOUNT_CTRL);
        registerServiceFunction(SF_ENGINE_FAN_CTRL);
        registerServiceFunction(SF_THROTTLE_BODY_CTRL);
        registerServiceFunction(SF_IMA_CODES);
        registerServiceFunction(SF_ADAPT_RST_LAMBDA_SENS);

        // MAF idle and load come from the same 5F C5 reply, parsed as signed 16-bit values at
        // bytes 8 and 10 with parameter 1/8192. These registrations give the frame explicitly,
        // while the spec-only registrations below do not.
        registerAdaptationRequest(Ecu.AdaptationRequest.MafAdaptationIdle, "83 12 F1 22 5F C5", new AnalogValueSpec(NumberType.SINT_16, 8, 1. / 8192, 0));
        registerAdaptationRequest(Ecu.AdaptationRequest.MafAdaptationLoad, "83 12 F1 22 5F C5", new AnalogValueSpec(NumberType.SINT_16, 10, 1. / 8192, 0));
        // These registrations pass only a spec. EgrRateAdaptation gets no registration here, even
        // though SF_EGR_RATE_ADAPTATIONS_SET relates to it.
        registerAdaptationRequest(Ecu.AdaptationRequest.EgrAdaptation, ADAPTATION_EGR_SPEC);
        registerAdaptationRequest(Ecu.AdaptationRequest.IdleSpeedAdjustment, IDLE_SPEED_ADJUSTMENT_SPEC);
        registerAdaptationRequest(Ecu.AdaptationRequest.PreSupplyFuelPumpRateRequested, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC);
        registerAdaptationRequest(Ecu.AdaptationRequest.DpfPressureSensor1Adaptation, ADAPTATION_DPF_PRS_SENS1_SPEC);
        registerAdaptationRequest(Ecu.AdaptationRequest.DpfPressureSensor2Adaptation, ADAPTATION_DPF_PRS_SENS2_SPEC);


        // IMA1 to IMA6 all send the same 0x5f90 read and each parse eight bytes further on:
        // offsets 6, 14, 22, 30, 38 and 46. Each string is produced by its own ImaFormatter.
        registerAdaptationRequest(Ecu.AdaptationRequest.IMA1, new LiveDataCommand(Ecu.AdaptationRequest.IMA1,
                IMA_READ_TMPL.format(0x5f90), new StringValueSpec(0x5f90, DATA_OFFSET, new ImaFormatter())));
        registerAdaptationRequest(Ecu.AdaptationRequest.IMA2, new LiveDataCommand(Ecu.AdaptationRequest.IMA2,
                IMA_READ_TMPL.format(0x5f90), new StringValueSpec(0x5f90, DATA_OFFSET + 8, new ImaFormatter())));
        registerAdaptationRequest(Ecu.AdaptationRequest.IMA3, new LiveDataCommand(Ecu.AdaptationRequest.IMA3,
                IMA_READ_TMPL.format(0x5f90), new StringValueSpec(0x5f90, DATA_OFFSET + 16, new ImaFormatter())));
        registerAdaptationRequest(Ecu.AdaptationRequest.IMA4, new LiveDataCommand(Ecu.AdaptationRequest.IMA4,
                IMA_READ_TMPL.format(0x5f90), new StringValueSpec(0x5f90, DATA_OFFSET + 24, new ImaFormatter())));
        registerAdaptationRequest(Ecu.AdaptationRequest.IMA5, new LiveDataCommand(Ecu.AdaptationRequest.IMA5,
                IMA_READ_TMPL.format(0x5f90), new StringValueSpec(0x5f90, DATA_OFFSET + 32, new ImaFormatter())));
        registerAdaptationRequest(Ecu.AdaptationRequest.IMA6, new LiveDataCommand(Ecu.AdaptationRequest.IMA6,
                IMA_READ_TMPL.format(0x5f90), new StringValueSpec(0x5f90, DATA_OFFSET + 40, new ImaFormatter())));
    }

    /**
     * Supplies ADAPT_READ_TMPL to the inherited adaptation-reading code.
     */
    @Override
    protected CommandTemplate getAdaptationReadTemplate() {
        return ADAPT_READ_TMPL;
    }

    /**
     * Only SF_MAF_ADAPTATIONS_RESET is intercepted, and for it params are ignored. Every other
     * type, including the parametrized jobs, goes to super.execute with params unchanged.
     */
    @Override
    public JobResult execute(Ecu.JobRequestType jobRequestType, double... params) throws IOException, EcuException {
        if (Ecu.JobRequestType.SF_MAF_ADAPTATIONS_RESET == jobRequestType) {
            return sfMafAdjustmentsReset(getServiceFunction(jobRequestType));
        } else {
            return super.execute(jobRequestType, params);
        }
    }

    /**
     * Reads the 5F C5 record, then copies the stored frame so the write to byte 8 never touches
     * the array getCmd returns; repeated calls therefore start from the same bytes. In "8A 12 F1
     * 2E 5F C5 03 01 00 ...", byte 8 is the first 00 after 01, and it becomes response[7]. A reply
     * shorter than 8 bytes makes response[7] throw ArrayIndexOutOfBoundsException before anything
     * is written. The result is built with JobStatus.OK and carries both the sent frame and the
     * raw reply.
     */
    private JobResult sfMafAdjustmentsReset(JobRequest serviceFunction) throws IOException, EcuException {
        byte[] response = adapter.sendReceive(HexString.toBytes("83 12 F1 22 5F C5"), 12);

        byte[] cmd = Arrays.copyOf(SF_MAF_ADAPTATIONS_RESET.getCmd(), SF_MAF_ADAPTATIONS_RESET.getCmd().length);
        cmd[8] = response[7];
        byte[] resp = adapter.sendReceive(cmd, 6);

        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, "", cmd, resp);
    }


    /**
     * Sends the 5F B4 read and parses an unsigned 32-bit value at byte 15 with parameter 1/1000,
     * labelled km. Only the last-regeneration mileage is set on the result. The request and raw
     * reply are kept for callers that need more.
     */
    @Override
    public DpfStatusJobResult dpfStatus() throws IOException, EcuException {
        byte[] request = HexString.toBytes("83 12 F1 22 5F B4");
        byte[] resp = adapter.sendReceive(request, 0x3A);
        var v = new AnalogValueSpec(NumberType.UINT_32, 15, 1 / 1000., 0).parse(resp);
        LiveDataResponse r = new LiveDataResponse("Mileage on last successful regeneration", v.getValue(), "km");
        DpfStatusJobResult ret = new DpfStatusJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, request, resp);
        ret.setLastRegMileage(r);
        return ret;
    }

    /**
     * The frame writes to the same 5F B4 block as SF_DPF_ADAPTATIONS_RESET but with different
     * bytes after it. The result is built as OK with the frame and raw reply attached, without
     * looking at the reply content.
     */
    @Override
    public JobResult dpfRegenRequest() throws IOException, EcuException {
        byte[] cmd = HexString.toBytes("80 12 F1 64 2E 5F B4 04 06 05 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 4E 20 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00");
        byte[] resp = adapter.sendReceive(cmd, 4);
        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, cmd, resp);
    }

    @Override
    public JobResult dpfRegenCancelRequest() throws IOException, EcuException {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the literal 6, matching DATA_OFFSET; the two have to change together.
     */
    @Override
    public int getEcuLiveDataOffset() {
        return 6;
    }
}
