/*
 * Describes one diesel engine controller. A static table maps each live-data parameter to a read
 * command built from LIVE_READ_TMPL and an analog spec. The constructor builds service-function
 * jobs from the other templates and registers them with the base class, along with adaptation
 * readers. These jobs cover adaptation resets and writes, and component control with timed
 * clean-up. The base class reaches the table and the adaptation read template through the
 * overridden hooks. execute handles only VIN reading itself and passes every other job type to the
 * base class, while the particulate-filter calls are rejected.
 */
package pl.pw.edek.ecu.dde.d5x;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.dde.diesel7x.ESeriesDDELiveDataBlockAdapter;
import pl.pw.edek.ecu.engine.diesel.M47DieselEngine;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.MotorEcuDiesel;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class D50M47B1 extends MotorEcuDiesel implements M47DieselEngine, ESeriesDDELiveDataBlockAdapter {

    /**
     * CommandTemplate.format fills the placeholders in braces. Every live-data entry in the static
     * block passes its spec address as the only argument, including two-byte addresses such as
     * 0x1422.
     */
    private static final CommandTemplate LIVE_READ_TMPL = new CommandTemplate("84 12 F1 2C 10 {A1} {A0}");
    private static final CommandTemplate ADAPT_READ_TMPL = new CommandTemplate("83 12 F1 22 {A1} {A0}");
    private static final CommandTemplate ADAPT_PROG_VAL_TMPL = new CommandTemplate("85 12 F1 2E {A1} {A0} {B1} {B0}");
    /**
     * The text is identical to COMP_CTRL_TMPL, but the two are separate constants, so editing one
     * leaves the other unchanged. Adaptation-setting jobs use this one and actuator-control jobs
     * use the other.
     */
    private static final CommandTemplate ADAPT_SET_VAL_TMPL = new CommandTemplate("85 12 F1 30 {A0} 07 {B1} {B0}");
    /**
     * In the EGR and idle-speed jobs this is added after ADAPT_SET_VAL_TMPL and takes only the
     * address argument.
     */
    private static final CommandTemplate ADAPT_PROG_TMPL = new CommandTemplate("83 12 F1 30 {A0} 08");
    private static final CommandTemplate COMP_CTRL_TMPL = new CommandTemplate("85 12 F1 30 {A0} 07 {B1} {B0}");
    /**
     * The constructor formats this with each actuator's own address to give that control job its
     * clean-up command.
     */
    private static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("83 12 F1 30 {A0} 00");

    /**
     * Both the EGR set job and the EGR adaptation reader use this spec, so they share address 0xa4
     * and the same scaling.
     */
    private static final LiveDataSpecification ADAPTATION_EGR_SPEC = new AnalogValueSpec(0xa4, NumberType.SINT_16, 6, 0.1, 0.0d);
    private static final LiveDataSpecification IDLE_SPEED_ADJUSTMENT_SPEC = new AnalogValueSpec(0xa3, NumberType.SINT_16, 6, 1.0, 0.0d);
    private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC = new AnalogValueSpec(0xc7, NumberType.SINT_16, 6, 0.01, 0.0d);
    private static final LiveDataSpecification THROTTLE_BODY_CONTROL_SPEC = new AnalogValueSpec(0xcd, NumberType.SINT_16, 6, 0.01, 0.0d);

    /**
     * The static block fills this map once, so every instance returns the same map from
     * getEcuLiveDataCommands. It must be declared above the static block because Java runs static
     * initializers in textual order; otherwise the block would put entries into a null map.
     */
    private static Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

    static {
        // Each entry formats LIVE_READ_TMPL with the spec's address, so the address given here
        // alone decides a parameter's read command. Adding the same request again replaces the
        // earlier entry, because the map is keyed by request.
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.BatteryVoltage, analog(0x93, NumberType.UINT_16, 0.002456, 0.0d));
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.Rpm, analog(0x91, NumberType.UINT_16, 0.125002, 0.0d));
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.Mileage, analog(0x1422, NumberType.UINT_16, 10.0, 0.0d));
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.CoolantTemperature, analog(0x05, NumberType.UINT_16, 1.000244, -41.084307d));
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.AirMassActual, analog(0x50, NumberType.UINT_16, 0.048829, -1599.971484d));
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.AirMassExpected, analog(0x88, NumberType.UINT_16, 0.048829, -1599.971484d));
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.AirMassKgh, analog(0x2E, NumberType.UINT_16, 0.048829, -1599.971484d));
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.BoostPressureActual, analog(0x9E, NumberType.UINT_16, 0.125002, 0.0d));
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.BoostPressureExpected, analog(0x8A, NumberType.UINT_16, 0.125002, 0.0d));
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.RailPressureActual, analog(0xC2, NumberType.UINT_16, 0.030518, 0.0d));
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.RailPressureExpected, analog(0xC3, NumberType.UINT_16, 0.030518, 0.0d));
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.ExhaustGasTempCat1, analog(0xA0, NumberType.UINT_16, 0.016787, -50.138440d));
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.Lambda1, analog(0x14C2, NumberType.UINT_16, 0.001d, 0.0d));
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.AirTemperature, analog(0x1405, NumberType.UINT_16, 0.016787, -50.138440d));
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.AirAmbientTemperature, analog(0x146b, NumberType.UINT_16, 0.016787, -50.138440d));
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.AirIntakeTemperature, analog(0x38, NumberType.UINT_16, 0.016787, -50.213844d));
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.AirChargedTemperature, analog(0x9A, NumberType.UINT_16, 0.016787, -50.138440d));
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.VehicleSpeed, analog(0x94, NumberType.UINT_16, 0.003815, 0.0d));
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.TurbochargerActuator, analog(0x7B, NumberType.UINT_16, 0.01, 0.0));
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.EgrActuator, analog(0x7A, NumberType.UINT_16, 0.01, 0.0));
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.InjectionQuantity, analog(0x55, NumberType.UINT_16, 0.003052, -100.0d));
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.InjectionQuantityExpected, analog(0x13BC, NumberType.UINT_16, 0.003052, -100.0d));
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.FuelTemperature, analog(0x5B, NumberType.UINT_16, 0.016787, -50.138440d));
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.GlowPlugRelayActivationStatus, analog(0x7c, NumberType.UINT_16, 1, 0));
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.AccelerationPedalPos, analog(0x66, NumberType.UINT_16, 0.003052, 0d));
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.AtmosphericPressure, analog(0x6e, NumberType.UINT_16, 0.125002, 0d));
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.TorqueInternalActual, analog(0x96, NumberType.UINT_16, 0.114443, -2500d));
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.TorqueInternalExpected, analog(0x13DF, NumberType.UINT_16, 0.114443, -2500d));
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.OperatingHoursCounter, analog(0x9f, NumberType.UINT_16, 0.027750, 0d));
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.ThrottleBodyPosition, analog(0xEA, NumberType.UINT_16, 0.01, 0.0));
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.ElectricFanPwm, analog(0xE6, NumberType.UINT_16, 0.01, 0.0));

        // The per-cylinder adjustment amounts use the same scale and offset as InjectionQuantity,
        // at consecutive addresses 0x142F to 0x1432 for cylinders one to four.
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder1AdjAmtMgStk, analog(0x142F, NumberType.UINT_16, 0.003052d, -100d));
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder2AdjAmtMgStk, analog(0x1430, NumberType.UINT_16, 0.003052d, -100d));
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder3AdjAmtMgStk, analog(0x1431, NumberType.UINT_16, 0.003052d, -100d));
        addAnalogLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder4AdjAmtMgStk, analog(0x1432, NumberType.UINT_16, 0.003052d, -100d));
    }

    /**
     * This job is public and registered like the others, but execute catches its type and sends it
     * to sfReadVin instead of the generic path.
     */
    public final JobRequest READ_VIN = new JobRequest(Ecu.JobRequestType.SF_READ_VIN, 0x41, HexString.toBytes("86 12 F1 23 00 00 00 07 40"));
    final JobRequest SF_MAF_ADAPTATIONS_RESET;
    final JobRequest SF_EGR_ADAPTATIONS_SET;
    private final JobRequest SF_IDLE_SPEED_ADJUST;
    // podgrzewanie swiec glowica
    final JobRequest SF_GLOW_PLUG_RELAY_CTRL;
    // pompa paliwa zasilajaca
    final JobRequest SF_PRE_SUPPLY_PUMP_CTRL;
    // wentylator
    final JobRequest SF_ENGINE_FAN_CTRL;
    /**
     * This is assigned in the constructor, and Java's definite-assignment rule requires it to be
     * set before SF_TURBO_ACTUATOR_CTRL reads its address.
     */
    private final LiveDataSpecification TURBO_ACTUATOR_CTRL_SPEC;
    private final JobRequest SF_TURBO_ACTUATOR_CTRL;

    private final JobRequest SF_THROTTLE_BODY_CTRL;


    /**
     * super(adapter) runs first, so the base class exists before anything is registered. Every job
     * field is final and must be assigned exactly once before the registration calls below pass it
     * to the base class.
     */
    public D50M47B1(CarAdapter adapter) {
        super(adapter);


        // Writes zero to 0x1AE and 0x1AF, the addresses that are later registered as the idle and
        // load MAF adaptation readers, and lists those two readers as related data.
        SF_MAF_ADAPTATIONS_RESET = new JobRequest.Builder(Ecu.JobRequestType.SF_MAF_ADAPTATIONS_RESET, ADAPT_PROG_VAL_TMPL.format(0x1AE, 0))
                .addCmd(ADAPT_PROG_VAL_TMPL.format(0x1AF, 0))

                .addRelatedDataRequests(Ecu.AdaptationRequest.MafAdaptationIdle)
                .addRelatedDataRequests(Ecu.AdaptationRequest.MafAdaptationLoad)
                .build()
                ;

        // The literal 0xa4 has to match ADAPTATION_EGR_SPEC's address. The set-value command is
        // followed by ADAPT_PROG_TMPL.
        SF_EGR_ADAPTATIONS_SET = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_EGR_ADAPTATIONS_SET, ADAPT_SET_VAL_TMPL,0xa4)
                .addTemplate(ADAPT_PROG_TMPL)
                .addRelatedDataRequests(Ecu.AdaptationRequest.EgrAdaptation)
                .addParam(new JobParameter(Ecu.AdaptationRequest.EgrAdaptation, ADAPTATION_EGR_SPEC, -40.0, 87.0,0))
                .build();

        // Unlike the EGR job, this one also lists Rpm as related data and sets a minimum response
        // length of 4.
        SF_IDLE_SPEED_ADJUST = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_IDLE_SPEED_ADJUST, ADAPT_SET_VAL_TMPL,IDLE_SPEED_ADJUSTMENT_SPEC.getAddr())
                .addTemplate(ADAPT_PROG_TMPL)
                .addRelatedDataRequests(MotorEcu.LiveDataRequest.Rpm)
                .addRelatedDataRequests(Ecu.AdaptationRequest.IdleSpeedAdjustment)
                .addParam(new JobParameter(Ecu.AdaptationRequest.IdleSpeedAdjustment, IDLE_SPEED_ADJUSTMENT_SPEC, -10.0, 200.0, 0))
                .minResponseLength(4)
                .build();


        // The control address 0xc4 is reused in the clean-up command, which is scheduled 15000 ms
        // (15 s) after the job.
        SF_GLOW_PLUG_RELAY_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_GLOW_PLUG_RELAY_CTRL, COMP_CTRL_TMPL, 0xc4)
                .addParam(new JobParameter(Ecu.AdaptationRequest.GlowPlugRelayActivation, COMP_CTRL_STATUS_SPEC, 0, 1, 0))
                .addRelatedDataRequests(MotorEcu.LiveDataRequest.GlowPlugRelayActivationStatus)
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(0xc4)).setCleanUpAfterMs(15000L)
                .build();

        // Follows the glow-plug pattern at address 0xc3, with a 60000 ms (60 s) clean-up delay and
        // no related live data.
        SF_PRE_SUPPLY_PUMP_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL, COMP_CTRL_TMPL, 0xc3)
                .addParam(new JobParameter(Ecu.AdaptationRequest.PreSupplyPumpRelayActivation, COMP_CTRL_STATUS_SPEC, 0, 1, 0))
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(0xc3)).setCleanUpAfterMs(60000L)
                .build();

        // The address, the parameter spec and the clean-up command all come from
        // ENGINE_FAN_CTRL_SPEC, so changing its address moves all three together. This job and the
        // throttle job allow clean-up to be omitted; the other control jobs do not set that flag.
        SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_FAN_CONTROL, COMP_CTRL_TMPL, ENGINE_FAN_CTRL_SPEC.getAddr())
                .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, ENGINE_FAN_CTRL_SPEC, 0, 95, 10))
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr())).addRelatedDataRequests(MotorEcu.LiveDataRequest.ElectricFanPwm)
                .setCleanUpAfterMs(20000L)
                .cleanOmissionAllowed(true)
                .build();

        // Built with the same type, 6 and 0.01 scaling as the static control specs, at address
        // 0xc6.
        TURBO_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(0xc6, NumberType.SINT_16, 6, 0.01, 0.0d);

        SF_TURBO_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_TURBOCHARGER_ACTUATOR_CTRL, COMP_CTRL_TMPL, TURBO_ACTUATOR_CTRL_SPEC.getAddr())
                .addParam(new JobParameter(Ecu.AdaptationRequest.TurbochargerActuatorRequested, TURBO_ACTUATOR_CTRL_SPEC, 5, 95, 5))
                .addRelatedDataRequests(MotorEcu.LiveDataRequest.TurbochargerActuator)
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(TURBO_ACTUATOR_CTRL_SPEC.getAddr()))
                .setCleanUpAfterMs(20000L)
                .build();


        // Like the fan job, this uses THROTTLE_BODY_CONTROL_SPEC for the address, the parameter
        // and the clean-up, with a 20000 ms delay, and reports ThrottleBodyPosition as related
        // data.
        SF_THROTTLE_BODY_CTRL = new ParametrizedJobRequest
                .Builder(Ecu.JobRequestType.SF_THROTTLE_BODY_CONTROL, COMP_CTRL_TMPL, THROTTLE_BODY_CONTROL_SPEC.getAddr())
                .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, THROTTLE_BODY_CONTROL_SPEC, 5, 95, 10))
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CONTROL_SPEC.getAddr()))
                .addRelatedDataRequests(MotorEcu.LiveDataRequest.ThrottleBodyPosition)
                .setCleanUpAfterMs(20000L)
                .cleanOmissionAllowed(true)

                .build();

        //register
        registerServiceFunction(READ_VIN);
        registerServiceFunction(SF_MAF_ADAPTATIONS_RESET);
        registerServiceFunction(SF_EGR_ADAPTATIONS_SET);
        registerServiceFunction(SF_IDLE_SPEED_ADJUST);
        registerServiceFunction(SF_GLOW_PLUG_RELAY_CTRL);
        registerServiceFunction(SF_PRE_SUPPLY_PUMP_CTRL);
        registerServiceFunction(SF_ENGINE_FAN_CTRL);
        registerServiceFunction(SF_TURBO_ACTUATOR_CTRL);
        registerServiceFunction(SF_THROTTLE_BODY_CTRL);

        // The MAF readers are registered with a spec only. The EGR and idle-speed readers carry an
        // explicit hex request whose fifth byte, A4 or A3, equals their spec address.
        registerAdaptationRequest(Ecu.AdaptationRequest.MafAdaptationLoad, new AnalogValueSpec(0x1AF, NumberType.UINT_16, 6, 0.000122, 0.0));
        registerAdaptationRequest(Ecu.AdaptationRequest.MafAdaptationIdle, new AnalogValueSpec(0x1AE, NumberType.UINT_16, 6, 0.000122, 0.0));
        registerAdaptationRequest(Ecu.AdaptationRequest.EgrAdaptation, "83 12 F1 30 A4 01", ADAPTATION_EGR_SPEC);
        registerAdaptationRequest(Ecu.AdaptationRequest.IdleSpeedAdjustment, "83 12 F1 30 A3 01", IDLE_SPEED_ADJUSTMENT_SPEC);

    }

    /**
     * Registers a command from a literal hex string instead of LIVE_READ_TMPL. Like the analog
     * variant, it replaces any existing entry for the same request.
     */
    private static final void addLiveDataCommand(MotorEcu.LiveDataRequest request, String hexCommand, LiveDataSpecification specification) {
        LiveDataCommand cmd = new LiveDataCommand(request, hexCommand, specification);
        CD_CMDS.put(request, cmd);
    }

    private static final void addAnalogLiveDataCommand(MotorEcu.LiveDataRequest request, LiveDataSpecification specification) {
        LiveDataCommand cmd = new LiveDataCommand(request, LIVE_READ_TMPL.format(specification.getAddr()), specification);
        CD_CMDS.put(request, cmd);
    }

    /**
     * Uses the four-argument AnalogValueSpec constructor, while the class constants pass an extra
     * 6.
     */
    private static AnalogValueSpec analog(int address, NumberType numberType, double scale, double offset) {
        return new AnalogValueSpec(address, numberType, scale, offset);
    }

    /**
     * Returns the static table itself rather than a copy.
     */
    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return CD_CMDS;
    }


    /**
     * Each particulate-filter job always throws EcuException, which matches hasDpf returning
     * false.
     */
    @Override
    public JobResult dpfStatus() throws IOException, EcuException {
        throw new EcuException("Function unsupported");
    }

    @Override
    public JobResult dpfRegenRequest() throws IOException, EcuException {
        throw new EcuException("Function unsupported");
    }

    @Override
    public JobResult dpfRegenCancelRequest() throws IOException, EcuException {
        throw new EcuException("Function unsupported");
    }

    /**
     * Only SF_READ_VIN is handled here: it goes to sfReadVin with the job registered in the
     * constructor, and params is ignored. Every other type is passed to the base class unchanged.
     */
    @Override
    public JobResult execute(Ecu.JobRequestType type, double... params) throws IOException, EcuException {
        if (Ecu.JobRequestType.SF_READ_VIN == type) {
            return sfReadVin(getServiceFunction(type));
        }
        return super.execute(type, params);
    }

    @Override
    public boolean hasDpf() {
        return false;
    }

    /**
     * Overrides the base-class hook with the 0x22 read template, not the 0x30 requests given
     * explicitly for the EGR and idle-speed readers.
     */
    @Override
    protected CommandTemplate getAdaptationReadTemplate() {
        return ADAPT_READ_TMPL;
    }
}
