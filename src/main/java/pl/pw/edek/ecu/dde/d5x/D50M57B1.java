/*
 * Describes one diesel engine controller to the shared diagnostic framework. It holds a static
 * table of live-data read commands, built once at class load, and adaptation and actuator-test
 * jobs, built per instance. Byte-string templates are formatted with an address, and for write
 * templates a value, to produce commands. Each live-data entry pairs such a command with a spec
 * that decodes the reply. The constructor builds each job, then registers it and the adaptation
 * readings with the inherited registry. The overrides hand back the live-data table and the
 * adaptation-read template, and the particulate-filter operations are rejected.
 */
package pl.pw.edek.ecu.dde.d5x;

import static pl.pw.edek.interf.livedata.NumberType.SINT_16;
import static pl.pw.edek.interf.livedata.NumberType.UINT_16;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.dde.diesel7x.ESeriesDDELiveDataBlockAdapter;
import pl.pw.edek.ecu.engine.diesel.M57DieselEngine;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.MotorEcuDiesel;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

/**
 * DDE50 M57 sterownik silnika
 */
public class D50M57B1 extends MotorEcuDiesel implements M57DieselEngine,
		ESeriesDDELiveDataBlockAdapter {

    /**
     * Live-data read template; addAnalogLiveData formats it with each spec's address, so every
     * entry in CD_CMDS shares this request shape.
     */
    protected static final CommandTemplate LIVE_READ_TMPL = new CommandTemplate(
            "84 12 F1 2C 10 {A1} {A0}");

    private static final CommandTemplate ADAPT_READ_TMPL = new CommandTemplate(
            "83 12 F1 22 {A1} {A0}");

    private static final CommandTemplate ADAPT_PROG_VAL_TMPL = new CommandTemplate(
            "85 12 F1 2E {A1} {A0} {B1} {B0}");

    /**
     * ADAPT_SET_VAL_TMPL and COMP_CTRL_TMPL hold the same text but are separate constants, so
     * editing one leaves the jobs built on the other unchanged.
     */
    private static final CommandTemplate ADAPT_SET_VAL_TMPL = new CommandTemplate(
            "85 12 F1 30 {A0} 07 {B1} {B0}");

    /**
     * Second template of the EGR and idle-speed jobs, added after the value-setting one; it takes
     * only the address, no value.
     */
    private static final CommandTemplate ADAPT_PROG_TMPL = new CommandTemplate(
            "83 12 F1 30 {A0} 08");

    private static final CommandTemplate COMP_CTRL_TMPL = new CommandTemplate(
    		"85 12 F1 30 {A0} 07 {B1} {B0}");
	
	/**
	 * Takes only an address; each actuator job formats it with the same address as its control
	 * template, so the end command targets the component that was driven.
	 */
	private static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate(
			"83 12 F1 30 {A0} 00");
	
	/**
	 * Signed 16-bit spec at address 0xA4, shared by the EGR job's parameter and the EGR adaptation
	 * reading, so both use the same 1/10.0 factor.
	 */
	private static final LiveDataSpecification ADAPTATION_EGR_SPEC = new AnalogValueSpec(0xA4, SINT_16, 6, 1 / 10.0, 0);

	private static final LiveDataSpecification IDLE_SPEED_ADJUSTMENT_SPEC = new AnalogValueSpec(0xA3, SINT_16, 6, 1, 0);
	
	/**
	 * Addresses 200, 199 and 205, and 198 for the turbocharger, are written in decimal while most
	 * of the file uses hex; each spec's getAddr() also feeds its job's control and end commands.
	 */
	private static final LiveDataSpecification ENGINE_MOUNT_CTRL_SPEC = new AnalogValueSpec(200, SINT_16, 6, 1, 0);
	
	private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC = new AnalogValueSpec(199, SINT_16, 6, 1 / 100d, 0);
	
	private static final LiveDataSpecification THROTTLE_BODY_CONTROL_SPEC = new AnalogValueSpec(205, SINT_16, 6, 1 / 100d, 0);
	

    /**
     * Static, so one live-data table is shared by every instance; it is declared before the static
     * block, which fills it during class initialisation and would otherwise find the map still
     * null.
     */
    private static Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

	final JobRequest SF_MAF_ADAPTATIONS_RESET;
	
	final JobRequest SF_EGR_ADAPTATIONS_SET;
	
	private final JobRequest SF_IDLE_SPEED_ADJUST;

	final JobRequest SF_GLOW_PLUG_RELAY_CTRL;
	
	/**
	 * Załączenie pompy paliwa podającej w przedzie
	 */
	final JobRequest SF_PRE_SUPPLY_PUMP_CTRL;
	
	final JobRequest SF_ENGINE_MOUNT_CTRL;
	
	final JobRequest SF_ENGINE_FAN_CTRL;
	
	/**
	 * Unlike the other specs this one is an instance field, assigned in the constructor just
	 * before the turbocharger job that reads its address.
	 */
	private final LiveDataSpecification TURBO_ACTUATOR_CTRL_SPEC;

	private final JobRequest SF_TURBO_ACTUATOR_CTRL;
	
	private final JobRequest SF_THROTTLE_BODY_CTRL;

	public D50M57B1(final CarAdapter adapter) {
		super(adapter);
		
		// Resets both MAF adaptations by writing the fixed value 0x0000 to 0x1AE and then 0x1AF,
		// the same addresses registered below as MafAdaptationIdle and MafAdaptationLoad.
		SF_MAF_ADAPTATIONS_RESET = new JobRequest.Builder(JobRequestType.SF_MAF_ADAPTATIONS_RESET,
				ADAPT_PROG_VAL_TMPL.format(0x1AE, 0x0000 /* fixed value */))
				.addCmd(ADAPT_PROG_VAL_TMPL.format(0x1AF, 0x0000 /* fixed value */))
				.addRelatedDataRequests(AdaptationRequest.MafAdaptationIdle)
				.addRelatedDataRequests(AdaptationRequest.MafAdaptationLoad)
				.build();
		
		registerServiceFunction(SF_MAF_ADAPTATIONS_RESET);
		
		// The literal 0xA4 must match ADAPTATION_EGR_SPEC's address, which the idle-speed job
		// instead takes via getAddr(); the value-setting template is followed by ADAPT_PROG_TMPL.
		SF_EGR_ADAPTATIONS_SET = new ParametrizedJobRequest.Builder(JobRequestType.SF_EGR_ADAPTATIONS_SET, ADAPT_SET_VAL_TMPL, 0xA4)
				.addTemplate(ADAPT_PROG_TMPL)
				.addRelatedDataRequests(AdaptationRequest.EgrAdaptation)
				.addParam(new JobParameter(AdaptationRequest.EgrAdaptation, ADAPTATION_EGR_SPEC, -40, 87, 0))
				.build();

		// Same two-template pattern as the EGR job, at address 0xA3, and the only job here that
		// sets minResponseLength, to 4.
		SF_IDLE_SPEED_ADJUST = new ParametrizedJobRequest.Builder(JobRequestType.SF_IDLE_SPEED_ADJUST, ADAPT_SET_VAL_TMPL, IDLE_SPEED_ADJUSTMENT_SPEC.getAddr())
				.addTemplate(ADAPT_PROG_TMPL)
				.addRelatedDataRequests(MotorEcu.LiveDataRequest.Rpm)
				.addRelatedDataRequests(AdaptationRequest.IdleSpeedAdjustment)
				.addParam(new JobParameter(AdaptationRequest.IdleSpeedAdjustment, IDLE_SPEED_ADJUSTMENT_SPEC, -10, 200, 0))
				.minResponseLength(4)
				.build();
		
		// Glow-plug relay test at 0xC4: the parameter range is 0 to 1, the end command is
		// formatted for the same 0xC4, and the clean-up delay is 15000 ms.
		SF_GLOW_PLUG_RELAY_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_GLOW_PLUG_RELAY_CTRL, COMP_CTRL_TMPL, 0xC4)
				.addParam(new JobParameter(AdaptationRequest.GlowPlugRelayActivation, COMP_CTRL_STATUS_SPEC, 0, 1, 0))
				.addRelatedDataRequests(MotorEcu.LiveDataRequest.GlowPlugRelayActivationStatus)
				.cleanUpCmd(COMP_CTRL_END_TMPL.format(0xC4))
				.setCleanUpAfterMs(15000)
				.build();

		// Same shape as the glow-plug job but at 0xC3, with a 60000 ms clean-up delay and no
		// related data request.
		SF_PRE_SUPPLY_PUMP_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL, COMP_CTRL_TMPL, 0xC3)
				.addParam(new JobParameter(AdaptationRequest.PreSupplyPumpRelayActivation, COMP_CTRL_STATUS_SPEC, 0, 1, 0))
				.cleanUpCmd(COMP_CTRL_END_TMPL.format(0xC3))
				.setCleanUpAfterMs(60000)
				.build();

		SF_ENGINE_MOUNT_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_ENGINE_MOUNT_CONTROL, COMP_CTRL_TMPL, ENGINE_MOUNT_CTRL_SPEC.getAddr())
				.addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, ENGINE_MOUNT_CTRL_SPEC, 0, 1, 0))
				.cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_MOUNT_CTRL_SPEC.getAddr()))
				.setCleanUpAfterMs(60000)
				.build();
		
		// The fan and throttle-body jobs set cleanOmissionAllowed(true), which the mount,
		// turbocharger, glow-plug and pump jobs leave unset.
		SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_ENGINE_FAN_CONTROL, COMP_CTRL_TMPL, ENGINE_FAN_CTRL_SPEC.getAddr())
				.addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, ENGINE_FAN_CTRL_SPEC, 10, 90, 10))
				.cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr()))
				.addRelatedDataRequests(MotorEcu.LiveDataRequest.ElectricFanPwm)
				.setCleanUpAfterMs(20000)
				.cleanOmissionAllowed(true)
				.build();

		TURBO_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(198, SINT_16, 6, 1 / 100d, 0);

		SF_TURBO_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_TURBOCHARGER_ACTUATOR_CTRL, COMP_CTRL_TMPL, TURBO_ACTUATOR_CTRL_SPEC.getAddr())
				.addParam(new JobParameter(AdaptationRequest.TurbochargerActuatorRequested, TURBO_ACTUATOR_CTRL_SPEC, 5, 95, 5))
				.addRelatedDataRequests(LiveDataRequest.TurbochargerActuator)
				.cleanUpCmd(COMP_CTRL_END_TMPL.format(TURBO_ACTUATOR_CTRL_SPEC.getAddr()))
				.setCleanUpAfterMs(20000)
				.build();

		SF_THROTTLE_BODY_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_THROTTLE_BODY_CONTROL, COMP_CTRL_TMPL, THROTTLE_BODY_CONTROL_SPEC.getAddr())
				.addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, THROTTLE_BODY_CONTROL_SPEC, 5, 95, 10))
				.cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CONTROL_SPEC.getAddr()))
				.addRelatedDataRequests(LiveDataRequest.ThrottleBodyPosition)
				.setCleanUpAfterMs(20000)
				.cleanOmissionAllowed(true)
				.build();

		// These eight registrations plus the MAF reset above make nine service functions; a job
		// that is built but never passed to registerServiceFunction is not added to the inherited
		// registry.
		registerServiceFunction(SF_EGR_ADAPTATIONS_SET);
		registerServiceFunction(SF_IDLE_SPEED_ADJUST);
		registerServiceFunction(SF_GLOW_PLUG_RELAY_CTRL);
		registerServiceFunction(SF_PRE_SUPPLY_PUMP_CTRL);
		registerServiceFunction(SF_ENGINE_MOUNT_CTRL);
		registerServiceFunction(SF_ENGINE_FAN_CTRL);
		registerServiceFunction(SF_TURBO_ACTUATOR_CTRL);
		registerServiceFunction(SF_THROTTLE_BODY_CTRL);
		
		// Registered by spec only, as UINT_16 with factor 5000/4096 ≈ 1.2207, so a raw 4096 scales
		// to 5000; the addresses match the ones the MAF reset job writes.
		registerAdaptationRequest(AdaptationRequest.MafAdaptationLoad, new AnalogValueSpec(0x1AF, UINT_16, 3 * 2, 5000d / 4096, 0));
		registerAdaptationRequest(AdaptationRequest.MafAdaptationIdle, new AnalogValueSpec(0x1AE, UINT_16, 3 * 2, 5000d / 4096, 0));
		
		// These two pass an explicit read command whose address bytes A4 and A3 repeat the spec
		// addresses, so moving a spec address means editing the string too.
		registerAdaptationRequest(AdaptationRequest.EgrAdaptation, "83 12 F1 30 A4 01", ADAPTATION_EGR_SPEC);
		registerAdaptationRequest(AdaptationRequest.IdleSpeedAdjustment, "83 12 F1 30 A3 01", IDLE_SPEED_ADJUSTMENT_SPEC);
	}

	static {
		addAnalogLiveData(LiveDataRequest.BatteryVoltage, analog(0x93, UINT_16, 0.002456, 0));
		// Several channels share scales: 0.125002 for rpm, boost and atmospheric pressure,
		// 0.016787 with an offset near -50.1 for temperatures, and 0.114443 with -2500 for torque.
		addAnalogLiveData(LiveDataRequest.Rpm, analog(0x91, UINT_16, 0.125002, 0));
		addAnalogLiveData(LiveDataRequest.Mileage, analog(0x1422, UINT_16, 10, 0));
		addAnalogLiveData(LiveDataRequest.CoolantTemperature, analog(0x05, UINT_16, 1.000244, -41.084307));
		addAnalogLiveData(LiveDataRequest.AirMassActual, analog(0x50, UINT_16, 0.048829, -1599.971484));
		addAnalogLiveData(LiveDataRequest.AirMassExpected, analog(0x88, UINT_16, 0.048829, -1599.971484));
		addAnalogLiveData(LiveDataRequest.AirMassKgh, analog(0x52, UINT_16, 0.048829, -1599.971484));
		addAnalogLiveData(LiveDataRequest.BoostPressureActual, analog(0x9e, UINT_16, 0.125002, 0));
		addAnalogLiveData(LiveDataRequest.BoostPressureExpected, analog(0x8a, UINT_16, 0.125002, 0));
		addAnalogLiveData(LiveDataRequest.RailPressureActual, analog(0xc2, UINT_16, 0.030518, 0));
		addAnalogLiveData(LiveDataRequest.RailPressureExpected, analog(0xc3, UINT_16, 0.030518, 0));
		addAnalogLiveData(LiveDataRequest.ExhaustGasTempCat1, analog(0xA0, UINT_16, 0.016787, -50.13844));
		addAnalogLiveData(LiveDataRequest.Lambda1, analog(0x14c2, UINT_16, 0.001, 0));
		addAnalogLiveData(LiveDataRequest.AirTemperature, analog(0x1405, UINT_16, 0.016787, -50.13844));
		addAnalogLiveData(LiveDataRequest.AirAmbientTemperature, analog(0x146b, UINT_16, 0.016787, -50.13844));
		addAnalogLiveData(LiveDataRequest.AirIntakeTemperature, analog(56, UINT_16, 0.016787, -50.213844));
		addAnalogLiveData(LiveDataRequest.AirChargedTemperature, analog(0x9a, UINT_16, 0.016787, -50.13844));
		addAnalogLiveData(LiveDataRequest.VehicleSpeed, analog(0x94, UINT_16, 0.003815, 0));
		addAnalogLiveData(LiveDataRequest.TurbochargerActuator, analog(0x7B, UINT_16, 1 / 100d, 0));
		addAnalogLiveData(LiveDataRequest.EgrActuator, analog(0x7a, UINT_16, 1 / 100d, 0));
		addAnalogLiveData(LiveDataRequest.InjectionQuantity, analog(0x55, UINT_16, 0.003052, -100));
		addAnalogLiveData(LiveDataRequest.InjectionQuantityExpected, analog(0x13bc, UINT_16, 0.003052, -100));
		addAnalogLiveData(LiveDataRequest.FuelTemperature, analog(0x5b, UINT_16, 0.016787, -50.13844));
		addAnalogLiveData(LiveDataRequest.GlowPlugRelayActivationStatus, analog(0x7c, UINT_16, 1, 0));
		addAnalogLiveData(LiveDataRequest.AccelerationPedalPos, analog(0x66, UINT_16, 0.003052, 0));
		addAnalogLiveData(LiveDataRequest.InjectionMainDuration, analog(0x1444, UINT_16, 0.152594, 0));
		addAnalogLiveData(LiveDataRequest.InjectionPreDuration, analog(0x143c, UINT_16, 0.152594, 0));
		addAnalogLiveData(LiveDataRequest.InjectionMainStartAngle, analog(0x1447, UINT_16, 0.00293, -90.35));
		addAnalogLiveData(LiveDataRequest.LambdaVoltage1, analog(0x14c9, UINT_16, 0.000610958, 0));
		addAnalogLiveData(LiveDataRequest.AtmosphericPressure, analog(0x6e, UINT_16, 0.125002, 0));
		addAnalogLiveData(LiveDataRequest.TorqueActual, analog(0x14b6, UINT_16, 0.114443, -2500));
		addAnalogLiveData(LiveDataRequest.TorqueInternalActual, analog(0x96, UINT_16, 0.114443, -2500));
		addAnalogLiveData(LiveDataRequest.TorqueInternalExpected, analog(0x13df, UINT_16, 0.114443, -2500));
		addAnalogLiveData(LiveDataRequest.OperatingHoursCounter, analog(0x9f, UINT_16, 0.02775, 0));
		addAnalogLiveData(LiveDataRequest.ThrottleBodyPosition, analog(0xEA, UINT_16, 1 / 100d, 0));
		addAnalogLiveData(LiveDataRequest.TransmissionActualGear, analog(0x1415, UINT_16, 1, 0));
		addAnalogLiveData(LiveDataRequest.ElectricFanPwm, analog(0xE6, UINT_16, 1 / 100d, 0));

		// Six consecutive addresses, 0x142F to 0x1434, map to cylinders 1 to 6, all with the
		// injection-quantity scale 0.003052 and offset -100.
		addAnalogLiveData(LiveDataRequest.Cylinder1AdjAmtMgStk, analog(0x142F, UINT_16, 0.003052, -100));
		addAnalogLiveData(LiveDataRequest.Cylinder2AdjAmtMgStk, analog(0x1430, UINT_16, 0.003052, -100));
		addAnalogLiveData(LiveDataRequest.Cylinder3AdjAmtMgStk, analog(0x1431, UINT_16, 0.003052, -100));
		addAnalogLiveData(LiveDataRequest.Cylinder4AdjAmtMgStk, analog(0x1432, UINT_16, 0.003052, -100));
		addAnalogLiveData(LiveDataRequest.Cylinder5AdjAmtMgStk, analog(0x1433, UINT_16, 0.003052, -100));
		addAnalogLiveData(LiveDataRequest.Cylinder6AdjAmtMgStk, analog(0x1434, UINT_16, 0.003052, -100));
	}

	private static final void addLiveDataCommand(
			final LiveDataRequest name, final String templateCmdChunk,
			final LiveDataSpecification specification) {
		CD_CMDS.put(name, new LiveDataCommand(name, templateCmdChunk,
				specification));
	}

	/**
	 * Formats LIVE_READ_TMPL with the spec's address to build the command, then stores it under
	 * the request key, replacing any earlier entry for that key.
	 */
	private static final void addAnalogLiveData(final LiveDataRequest name,
			final LiveDataSpecification specification) {
		CD_CMDS.put(name, new LiveDataCommand(name, LIVE_READ_TMPL.format(specification.getAddr()),
				specification));
	}
	
	/**
	 * Uses the four-argument AnalogValueSpec constructor, unlike the adaptation specs above, which
	 * also pass a third value of 6.
	 */
	private static AnalogValueSpec analog(int addr, NumberType type, double factor, double offset) {
		return new AnalogValueSpec(addr, type, factor, offset);
	}

	/**
	 * Returns the static map itself, so changes made through the result affect every instance of
	 * this class.
	 */
	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return CD_CMDS;
	}

	/**
	 * All three particulate-filter operations throw EcuException instead of sending a command,
	 * consistent with hasDpf() returning false.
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
	 * Supplies ADAPT_READ_TMPL to the inherited code; it takes an address only, unlike the write
	 * templates, which also take a value.
	 */
	@Override
	protected CommandTemplate getAdaptationReadTemplate() {
		return ADAPT_READ_TMPL;
	}

	@Override
	public boolean hasDpf() {
		return false;
	}
}
