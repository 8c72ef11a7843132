/*
 * Describes one diesel engine control unit to the MotorEcuDiesel base class. A static table maps
 * each LiveDataRequest to a prebuilt read command, made from LIVE_READ_TMPL and an
 * address-and-scale spec. The constructor builds five service-function job requests and registers
 * them, then registers three adaptation specs. The base class reaches the table through
 * getEcuLiveDataCommands and the adaptation read command through getAdaptationReadTemplate. Each
 * control job pairs a start command with an end command on the same address and has a clean-up
 * delay in milliseconds.
 */
package pl.pw.edek.ecu.dde.d5x;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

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

/**
 * State is the static live-data map shared by all instances, plus the five job requests built for
 * each instance.
 */
public class DDE50K47 extends MotorEcuDiesel implements M47DieselEngine, ESeriesDDELiveDataBlockAdapter {

	/**
	 * Both placeholders are filled from one spec address in addLiveDataCommand. This field must
	 * stay declared above the static block: static initializers run in text order, so the block
	 * would otherwise format with a null template.
	 */
	private static final CommandTemplate LIVE_READ_TMPL = new CommandTemplate("84 12 F1 2C 10 {A1} {A0}");

	private static final CommandTemplate ADAPT_READ_TMPL = new CommandTemplate("83 12 F1 30 {A0} 01");

	private static final CommandTemplate ADAPT_SET_VAL_TMPL = new CommandTemplate("85 12 F1 30 {A0} 07 {B1} {B0}");

	private static final CommandTemplate ADAPT_PROG_TMPL = new CommandTemplate("83 12 F1 30 {A0} 08");

	/**
	 * Same text as ADAPT_SET_VAL_TMPL. COMP_CTRL_END_TMPL differs from ADAPT_PROG_TMPL only in its
	 * last byte and is used as each control job's clean-up command.
	 */
	private static final CommandTemplate COMP_CTRL_TMPL = new CommandTemplate("85 12 F1 30 {A0} 07 {B1} {B0}");
	private static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("83 12 F1 30 {A0} 00");

	/**
	 * Shared by the EGR job's parameter and the EGR adaptation registration, so both use address
	 * 0x00A4 and the same scaling.
	 */
	private static final LiveDataSpecification ADAPTATION_EGR_SPEC = new AnalogValueSpec(0x00A4, NumberType.SINT_16, 6, 0.1, 0.0);

	/**
	 * Filled once when the class loads, so every instance returns this same map. A repeated key in
	 * the static block would silently replace the earlier entry.
	 */
	private static Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

	final JobRequest SF_MAF_ADAPTATIONS_RESET;
	final JobRequest SF_EGR_ADAPTATIONS_SET;

	final JobRequest SF_GLOW_PLUG_RELAY_CTRL;
	final JobRequest SF_PRE_SUPPLY_PUMP_CTRL;

	/**
	 * Instance field initializers run right after super(ca) returns, so this spec is ready when
	 * the constructor body reads its address.
	 */
	private final LiveDataSpecification TURBO_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(0x00C6, NumberType.SINT_16, 6, 0.01, 0.0);
	private final JobRequest SF_TURBO_ACTUATOR_CTRL;

	static {
		addLiveDataCommand(LiveDataRequest.BatteryVoltage,				analog(0x002F, NumberType.UINT_16, 0.002456, 0.0));
		addLiveDataCommand(LiveDataRequest.Rpm, 					analog(0x000C, NumberType.UINT_16, 4, 0.0));
		addLiveDataCommand(LiveDataRequest.Mileage, 					analog(0x009A, NumberType.UINT_16, 10.0, 0.0));

		addLiveDataCommand(LiveDataRequest.CoolantTemperature, 			analog(0x0005, NumberType.UINT_16, 1.0, -41.08));
		addLiveDataCommand(LiveDataRequest.AirMassActual, 				analog(0x0050, NumberType.UINT_16, 0.048829, -1599.971484));
		addLiveDataCommand(LiveDataRequest.AirMassExpected, 			analog(0x0088, NumberType.UINT_16, 0.048829, -1599.971484));
		addLiveDataCommand(LiveDataRequest.AirMassKgh, 					analog(0x0052, NumberType.UINT_16, 0.048829, -1599.971484));
		
		addLiveDataCommand(LiveDataRequest.BoostPressureActual, 		analog(0x003A, NumberType.UINT_16, 0.125002, 0.0));
		addLiveDataCommand(LiveDataRequest.BoostPressureExpected, 		analog(0x008A, NumberType.UINT_16, 0.125002, 0.0));
		addLiveDataCommand(LiveDataRequest.RailPressureActual, 			analog(0x00C2, NumberType.UINT_16, 0.030518, 0.0));
		// Reading the existing note as value = raw × multiplier + offset: 0xFFFF is 65535, and
		// 65535 × 0.030518 ≈ 1999.997, which is the 2000 bar ceiling.
		addLiveDataCommand(LiveDataRequest.RailPressureExpected, 		analog(0x00C3, NumberType.UINT_16, 0.030518, 0.0)); // max 2000barów <=> 0xFFFF

		addLiveDataCommand(LiveDataRequest.ExhaustGasTempCat1, 			analog(0x009B, NumberType.UINT_16, 0.016787, -50.13844));
		addLiveDataCommand(LiveDataRequest.AirTemperature, 				analog(0x007D, NumberType.UINT_16, 0.016787, -50.268573));
		addLiveDataCommand(LiveDataRequest.AirAmbientTemperature, 		analog(0x00E3, NumberType.UINT_16, 0.016787, -50.268573));
		
		addLiveDataCommand(LiveDataRequest.AirIntakeTemperature, 		analog(0x000F, NumberType.UINT_16, 1.00024, -41.084307));
		addLiveDataCommand(LiveDataRequest.AirChargedTemperature, 		analog(0x0036, NumberType.UINT_16, 0.016787, -50.268573));
		addLiveDataCommand(LiveDataRequest.VehicleSpeed, 				analog(0x0032, NumberType.UINT_16, 0.003814, 0.0));

		addLiveDataCommand(LiveDataRequest.TurbochargerActuator, 		analog(0x007B, NumberType.UINT_16, 0.01, 0.0));
		addLiveDataCommand(LiveDataRequest.EgrActuator, 				analog(0x007A, NumberType.UINT_16, 0.01, 0.0));

		addLiveDataCommand(LiveDataRequest.InjectionQuantity, 			analog(0x0055, NumberType.UINT_16, 0.001525, 0.0));
		addLiveDataCommand(LiveDataRequest.InjectionQuantityExpected, 	analog(0x0034, NumberType.UINT_16, 0.001525, 0.0));

		addLiveDataCommand(LiveDataRequest.FuelTemperature, 			analog(0x005B, NumberType.UINT_16, 0.016787, -50.13844));
		addLiveDataCommand(LiveDataRequest.AccelerationPedalPos, 		analog(0x0066, NumberType.UINT_16, 0.003052, 0.0));
		
		addLiveDataCommand(LiveDataRequest.AtmosphericPressure, 		analog(0x006E, NumberType.UINT_16, 0.125002, 0.0));	

		addLiveDataCommand(LiveDataRequest.TorqueInternalActual, 		analog(0x0096, NumberType.UINT_16, 0.114443, -2500.0));
		
		addLiveDataCommand(LiveDataRequest.OperatingHoursCounter, 		analog(0x009F, NumberType.UINT_16, 0.02775, 0.0));

		addLiveDataCommand(LiveDataRequest.ThrottleBodyPosition,				analog(0x00EA, NumberType.UINT_16, 0.01, 0.0));
		addLiveDataCommand(LiveDataRequest.ElectricFanPwm,						analog(0x00E8, NumberType.UINT_16, 0.01, 0.0));
		addLiveDataCommand(LiveDataRequest.Cylinder1AdjAmtMgStk,				analog(0x00A7, NumberType.UINT_16, 0.001525, 0.0));
		addLiveDataCommand(LiveDataRequest.Cylinder2AdjAmtMgStk,				analog(0x00A8, NumberType.UINT_16, 0.001525, 0.0));
		addLiveDataCommand(LiveDataRequest.Cylinder3AdjAmtMgStk,				analog(0x00A9, NumberType.UINT_16, 0.001525, 0.0));
		addLiveDataCommand(LiveDataRequest.Cylinder4AdjAmtMgStk,				analog(0x00AA, NumberType.UINT_16, 0.001525, 0.0));
	}

	/**
	 * Formats the read command once, at class load, from the spec's address, so later lookups
	 * reuse a prebuilt LiveDataCommand.
	 */
	private static final void addLiveDataCommand(LiveDataRequest cdr, LiveDataSpecification spec) {
		CD_CMDS.put(cdr, new LiveDataCommand(cdr, LIVE_READ_TMPL.format(spec.getAddr()), spec));
	}

	/**
	 * Four-argument form of AnalogValueSpec; the adaptation specs below use a six-argument
	 * constructor instead.
	 */
	private static AnalogValueSpec analog(int addr, NumberType type, double mul, double offset) {
		return new AnalogValueSpec(addr, type, mul, offset);
	}

	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return CD_CMDS;
	}

	public DDE50K47(CarAdapter ca) {
		super(ca);

		// Writes 0 to address 174 (0xAE) and programs it, then does the same for 175 (0xAF). These
		// are the addresses registered below for MafAdaptationIdle and MafAdaptationLoad, which
		// are also listed as related data. The set step comes before the program step for each
		// address.
		SF_MAF_ADAPTATIONS_RESET =
				new JobRequest.Builder(JobRequestType.SF_MAF_ADAPTATIONS_RESET, ADAPT_SET_VAL_TMPL.format(174, 0))
				.addCmd(ADAPT_PROG_TMPL.format(174))
				.addCmd(ADAPT_SET_VAL_TMPL.format(175, 0))
				.addCmd(ADAPT_PROG_TMPL.format(175))
				.addRelatedDataRequests(AdaptationRequest.MafAdaptationIdle)
				.addRelatedDataRequests(AdaptationRequest.MafAdaptationLoad)
				.build();

		// Uses the set-value template on the EGR address 0x00A4, followed by the program template.
		// The parameter carries ADAPTATION_EGR_SPEC with the values -40.0, 87.0 and 0.0.
		SF_EGR_ADAPTATIONS_SET =
				new ParametrizedJobRequest.Builder(
						JobRequestType.SF_EGR_ADAPTATIONS_SET,
						ADAPT_SET_VAL_TMPL, 0x00A4
						)
				.addTemplate(ADAPT_PROG_TMPL)
				.addRelatedDataRequests(AdaptationRequest.EgrAdaptation)
				.addParam(new JobParameter(AdaptationRequest.EgrAdaptation, ADAPTATION_EGR_SPEC, -40.0, 87.0, 0.0))
				.build();

		// Starts address 0x00C4 with the control template and ends it with COMP_CTRL_END_TMPL on
		// the same address, with clean-up set to 15000 ms. Keep the two literals equal when
		// changing one.
		SF_GLOW_PLUG_RELAY_CTRL = 
				new ParametrizedJobRequest.Builder(JobRequestType.SF_GLOW_PLUG_RELAY_CTRL, COMP_CTRL_TMPL, 0x00C4)
				.addParam(new JobParameter(AdaptationRequest.GlowPlugRelayActivation, COMP_CTRL_STATUS_SPEC, 0.0, 1.0, 0.0))
				.addRelatedDataRequests(LiveDataRequest.GlowPlugRelayActivationStatus)
				.cleanUpCmd(COMP_CTRL_END_TMPL.format(0x00C4))
				.setCleanUpAfterMs(15000)
				.build();


		// Same pattern on 0x00C3 with a 60000 ms clean-up. Unlike the other control jobs, it lists
		// no related data request.
		SF_PRE_SUPPLY_PUMP_CTRL = 
				new ParametrizedJobRequest.Builder(JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL, COMP_CTRL_TMPL, 0x00C3)
				.addParam(new JobParameter(AdaptationRequest.PreSupplyPumpRelayActivation, COMP_CTRL_STATUS_SPEC, 0.0, 1.0, 0.0))
				.cleanUpCmd(COMP_CTRL_END_TMPL.format(0x00C3))
				.setCleanUpAfterMs(60000)
				.build();

		// Both the start and end commands take their address from TURBO_ACTUATOR_CTRL_SPEC, so the
		// two cannot drift apart.
		SF_TURBO_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_TURBOCHARGER_ACTUATOR_CTRL, COMP_CTRL_TMPL, TURBO_ACTUATOR_CTRL_SPEC.getAddr())
				.addParam(new JobParameter(AdaptationRequest.TurbochargerActuatorRequested, TURBO_ACTUATOR_CTRL_SPEC, 5.0, 95.0, 5.0))
				.addRelatedDataRequests(LiveDataRequest.TurbochargerActuator)
				.cleanUpCmd(COMP_CTRL_END_TMPL.format(TURBO_ACTUATOR_CTRL_SPEC.getAddr()))
				.setCleanUpAfterMs(20000)
				.build();

		// Registration comes after every job is built, since each final field is assigned exactly
		// once above.
		registerServiceFunction(SF_MAF_ADAPTATIONS_RESET);
		registerServiceFunction(SF_EGR_ADAPTATIONS_SET);
		registerServiceFunction(SF_GLOW_PLUG_RELAY_CTRL);
		registerServiceFunction(SF_PRE_SUPPLY_PUMP_CTRL);
		registerServiceFunction(SF_TURBO_ACTUATOR_CTRL);

		// Addresses 0xAF and 0xAE match the 175 and 174 that the MAF reset job writes.
		registerAdaptationRequest(
				AdaptationRequest.MafAdaptationLoad,
				new AnalogValueSpec(0xAF, NumberType.SINT_16, 6, 0.22, 0.0));
		registerAdaptationRequest(
				AdaptationRequest.MafAdaptationIdle,
				new AnalogValueSpec(0xAE, NumberType.SINT_16, 6, 1.22, 0.0));
		registerAdaptationRequest(
				AdaptationRequest.EgrAdaptation,
				ADAPTATION_EGR_SPEC);
	}

	@Override
	protected CommandTemplate getAdaptationReadTemplate() {
		return ADAPT_READ_TMPL;
	}

	@Override
	public JobResult dpfStatus() throws IOException, EcuException {
		throw new EcuException("Function unsupported");
	}

	@Override
	public JobResult dpfRegenRequest() throws IOException, EcuException {
		throw new EcuException("Function unsupported");
	}

	@Override
	public boolean hasDpf() {
		return false;
	}
}
