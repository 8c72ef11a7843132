/*
 * Drives one engine control unit over a CarAdapter. It builds byte commands from hex templates,
 * declares the live values it can read and the service jobs it can run, and hands both to the
 * MotorEcu base. Live values sit in one static map that the static block fills once; each entry
 * pairs a request id with command bytes and a spec that selects and scales a field of the reply.
 * Service jobs are instance fields built from the templates and registered in the constructor, and
 * the two adaptation-reset jobs take their choice lists from the static ADAPTATIONS maps. execute
 * sends an operating-mode request with value 0 to a separate end job, and the NOx methods send
 * fixed commands straight through the adapter.
 */
package pl.pw.edek.ecu.dme.msd8x;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.StringConstants;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.dme.MSLiveDataBlockAdapter;
import pl.pw.edek.ecu.engine.petrol.N53PetrolEngine;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.NoxStatusJobResult;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.cbs.ESeriesCbsHandler;
import pl.pw.edek.interf.ecu.pm.ESeriesPmHandler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.BooleanValueSpec;
import pl.pw.edek.interf.livedata.ChoiceDataFormatter;
import pl.pw.edek.interf.livedata.ChoiceValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

/**
 * Obsługa sterownika MSD80 (moduł mikroprocesorowy silnika benzynowego serii N).
 */
public class MSD80 extends MotorEcu implements N53PetrolEngine,
  MSLiveDataBlockAdapter, ESeriesCbsHandler, ESeriesPmHandler {
	
	/** Ogólny status sterowania - poza procedurą sterowania. */
	static final int OPER_MODE_CTRL_END = 0;
	/** Stan sterowania: tryb całkowicie jednolity. */
	static final int OPER_MODE_CTRL_HOMOGENOUS = 1;
	/** Stan sterowania: tryb stechiometryczny i luźna mieszanka (jednolity i stratyfikowany). */
	static final int OPER_MODE_CTRL_HOM_STRAT = 2;
	/** Stan sterowania: tryb luźnej mieszanki. */
	static final int OPER_MODE_CTRL_STRATIFIED = 3;
	/** Stan sterowania: tryb stechiometryczny. */
	static final int OPER_MODE_CTRL_HOM_LAM_EQ1 = 4;
	
	/**
	 * Both reset templates have three byte slots, {B2} {B1} {B0}, which a formatter's b(...) call
	 * or a parametrized job fills. They differ only in their fifth byte. The second template is
	 * the one paired with the ADAPTATIONS_2 choices.
	 */
	private static final CommandTemplate ADAPT_1_REST_TMPL = new CommandTemplate("85 12 F1 31 30 {B2} {B1} {B0}");
	private static final CommandTemplate ADAPT_2_REST_TMPL = new CommandTemplate("85 12 F1 31 31 {B2} {B1} {B0}");
	/**
	 * Component-control templates take the component address in {A0}. The 1B form has one value
	 * byte {B0} and goes with the 8-bit specs below. The 2B form carries {B1} {B0} and is used
	 * only by the EGR job, whose spec is UINT_16.
	 */
	private static final CommandTemplate COMP_CTRL_1B_TIME_TMPL = new CommandTemplate("86 12 F1 30 {A0} 07 FF {B0} 0A");
	private static final CommandTemplate COMP_CTRL_2B_TIME_TMPL = new CommandTemplate("87 12 F1 30 {A0} 07 FF {B1} {B0} 0A");
	/**
	 * Each control job formats this template with its own component address as its clean-up
	 * command, so the command that ends control targets the same address that the job drove.
	 */
	private static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("83 12 F1 30 {A0} 00");
	/**
	 * The requested mode goes into {B0}. The end template that follows has no slot, and
	 * _SF_OPERATING_MODE_CTRL_END formats it with an empty byte array.
	 */
	private static final CommandTemplate OPERATING_MODE_CTRL_TMPL = new CommandTemplate("86 12 F1 2E 5F F8 07 00 {B0}");
	private static final CommandTemplate OPERATING_MODE_CTRL_END_TMPL = new CommandTemplate("84 12 F1 2E 5F F8 00");
	
	/**
	 * One map is shared by every instance and is filled only in the static block.
	 * getEcuLiveDataCommands returns this same map, so a change made through it reaches all MSD80
	 * objects. It must be declared above the static block: static initializers run in text order,
	 * and putLiveDataCommand writes into it.
	 */
	private static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();
	
	/**
	 * These specs supply the component address that the control jobs read back with getAddr, and
	 * they scale the requested value. Under a linear raw-times-factor scale, 100.0/4096 puts 100
	 * at 4096 counts in the 16-bit EGR field. The 8-bit specs use 100.0/255, which reaches 100 at
	 * raw 255.
	 */
	private static final LiveDataSpecification EGR_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(0x00BE, NumberType.UINT_16, 6, 100.0 / 4096, 0);
	private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC = new AnalogValueSpec(0x00DA, NumberType.UINT_8, 6, 100.0 / 255, 0);
	private static final LiveDataSpecification PRE_SUPPLY_PUMP_SPEC = new AnalogValueSpec(0x00D8, NumberType.UINT_8, 6, 100.0 / 255, 0);
	private static final LiveDataSpecification THROTTLE_BODY_CTRL_SPEC = new AnalogValueSpec(0x002A, NumberType.UINT_8, 6, 100.0 / 255, 0);
	/**
	 * For both DISA specs the factor 255.0/255 is exactly 1.0. The DISA jobs below take only their
	 * addresses, 0xC6 and 0xAE, from them. Their requested value is described by
	 * COMP_CTRL_STATUS_SPEC instead.
	 */
	private static final LiveDataSpecification DISA1_CTRL_SPEC = new AnalogValueSpec(0x00C6, NumberType.UINT_8, 6, 255.0 / 255, 0);
	private static final LiveDataSpecification DISA2_CTRL_SPEC = new AnalogValueSpec(0x00AE, NumberType.UINT_8, 6, 255.0 / 255, 0);
	
	/**
	 * SF_SLEEP_MODE_ALL formats this template with a(0), which puts 0 into {A0}.
	 */
	private static final CommandTemplate SLEEP_MODE_TMPL = new CommandTemplate("C3 EF F1 31 05 {A0}");
	
	/**
	 * Each map links an adaptation to a single-bit value, and the values are all distinct within
	 * one map. The maps are public, static and mutable. toChoice reads them when each instance
	 * builds its adaptation specs.
	 */
	public static Map<EngineAdaptation, Integer> ADAPTATIONS_1 = new HashMap<EngineAdaptation, Integer>();
	public static Map<EngineAdaptation, Integer> ADAPTATIONS_2 = new HashMap<EngineAdaptation, Integer>();
	
	/**
	 * Sends one reset command with the bytes 00 10 00, which is the single bit 0x1000.
	 * SF_ENGINE_ADAPT_ALL_RESET clears exactly this bit in its first command.
	 */
	final JobRequest SF_BATTERY_REGISTRATION = new JobRequest.Builder(JobRequestType.SF_BATTERY_REGISTRATION)
	  .addCmd(ADAPT_1_REST_TMPL.formatter().b(0, 0x10, 0).format()).build();
	
	/**
	 * Sends two commands, one per template. The first carries FF EF FF, which is 0xFFEFFF. That
	 * value sets every bit listed in ADAPTATIONS_1 (for example 0x800000, 0x4000 and 0x1). Its
	 * middle byte, 0xEF, is 0xFF minus 0x10, so the battery-registration bit 0x1000 stays outside
	 * this reset.
	 */
	final JobRequest SF_ENGINE_ADAPT_ALL_RESET = new JobRequest.Builder(JobRequestType.SF_ENGINE_ADAPT_ALL_RESET)
	  .addCmd(ADAPT_1_REST_TMPL.formatter().b(0xFF, 0xEF, 0xFF).format())
	  .addCmd(ADAPT_2_REST_TMPL.formatter().b(0x7F, 0xEF, 0xFF).format())
	  .build();
	
	/**
	 * These are instance fields, so they are built only after class initialization has finished
	 * and the static block has filled ADAPTATIONS_1 and ADAPTATIONS_2. Declared as static fields
	 * at this point, they would initialize before that block and see empty maps.
	 */
	private final LiveDataSpecification ENGINE_ADAPT_1_SPEC = new ChoiceValueSpec(NumberType.UINT_32, 0, 1.0, 0, toChoice(ADAPTATIONS_1));  
	private final LiveDataSpecification ENGINE_ADAPT_2_SPEC = new ChoiceValueSpec(NumberType.UINT_32, 0, 1.0, 0, toChoice(ADAPTATIONS_2)); 
	
	/**
	 * The chosen adaptation's bit value fills the three byte slots of the first reset template.
	 * The upper figure 8388608 equals 0x800000, the largest bit value in either map, and it still
	 * fits in three bytes.
	 */
	final JobRequest SF_ENGINE_ADAPT_RESET_1 = new ParametrizedJobRequest.Builder(JobRequestType.SF_ENGINE_ADAPT_RESET_1, ADAPT_1_REST_TMPL, 0x00)
	  	.addParam(new JobParameter(AdaptationRequest.EngineAdaptation, ENGINE_ADAPT_1_SPEC, 0, 8388608, 0))
	  	.build();
	
	/**
	 * Matches SF_ENGINE_ADAPT_RESET_1 but uses the second template and the ADAPTATIONS_2 choices.
	 */
	final JobRequest SF_ENGINE_ADAPT_RESET_2 = new ParametrizedJobRequest.Builder(JobRequestType.SF_ENGINE_ADAPT_RESET_2, ADAPT_2_REST_TMPL, 0x00)
	  	.addParam(new JobParameter(AdaptationRequest.EngineAdaptation, ENGINE_ADAPT_2_SPEC, 0, 8388608, 0))
	  	.build();
	
	/**
	 * Uses the literal address 0xC3 in both the control command and the clean-up command. The
	 * value is a 0/1 status described by COMP_CTRL_STATUS_SPEC. cleanOmissionAllowed(true) is set
	 * here and on the fan, throttle and DISA jobs, but not on the EGR or pre-supply pump jobs.
	 */
	private final JobRequest SF_AIR_INLET_FLAP_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_AIR_INLET_FLAP_CTRL,
		COMP_CTRL_1B_TIME_TMPL, 0xC3)
		.addParam(new JobParameter(AdaptationRequest.AirInletFlapActivationRequested, COMP_CTRL_STATUS_SPEC, 0, 1, 0))
		.cleanUpCmd(COMP_CTRL_END_TMPL.format(0xC3))
		.cleanOmissionAllowed(true)
		.build();
	
	/**
	 * The only job that uses the two-byte template: the 16-bit EGR_ACTUATOR_CTRL_SPEC value fills
	 * {B1} {B0}. Its numeric arguments are 5, 95 and 5. The related EgrActuator reading is defined
	 * in the static block at 0x58F7.
	 */
	final JobRequest SF_EGR_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_EGR_ACTUATOR_CTRL,
		COMP_CTRL_2B_TIME_TMPL, 0xBE)
		.addParam(new JobParameter(AdaptationRequest.EgrActuatorRequested, EGR_ACTUATOR_CTRL_SPEC, 5, 95, 5))
		.addRelatedDataRequests(LiveDataRequest.EgrActuator)
    	.cleanUpCmd(COMP_CTRL_END_TMPL.format(EGR_ACTUATOR_CTRL_SPEC.getAddr()))
    	.build();
	
	/**
	 * The address comes from the spec's getAddr (0xDA), so the control command, the clean-up
	 * command and the spec all use one value. The related requests read fan PWM and coolant
	 * temperature, both present in CD_CMDS. setCleanUpAfterMs gets 20000 ms, which is 20 s.
	 */
	private final JobRequest SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(
		JobRequestType.SF_ENGINE_FAN_CONTROL, COMP_CTRL_1B_TIME_TMPL, ENGINE_FAN_CTRL_SPEC.getAddr()) //0xDA
		.addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, ENGINE_FAN_CTRL_SPEC, 10, 90, 10))
		.cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr()))
		.addRelatedDataRequests(LiveDataRequest.ElectricFanPwm)
		.addRelatedDataRequests(LiveDataRequest.CoolantTemperature)
		.setCleanUpAfterMs(20000)
		.cleanOmissionAllowed(true)
		.build();
	
	/**
	 * The clean-up delay is 60000 ms (60 s), three times that of the fan, throttle and DISA jobs.
	 * Its last numeric argument is 50, where the fan and throttle jobs use 10. The related reading
	 * is FuelPumpPwm.
	 */
	private final JobRequest SF_PRE_SUPPLY_PUMP_CTRL = new ParametrizedJobRequest.Builder( 
		JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL, COMP_CTRL_1B_TIME_TMPL, PRE_SUPPLY_PUMP_SPEC.getAddr()) //0xD8
		.addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, PRE_SUPPLY_PUMP_SPEC, 10, 90, 50))
		.cleanUpCmd(COMP_CTRL_END_TMPL.format(PRE_SUPPLY_PUMP_SPEC.getAddr()))
		.addRelatedDataRequests(LiveDataRequest.FuelPumpPwm)
		.setCleanUpAfterMs(60000)
    	.build();
	
	/**
	 * Throttle body control on address 0x2A. ThrottleBodyPosition, read from 0x4600 in CD_CMDS, is
	 * listed as related data.
	 */
	private final JobRequest THROTTLE_BODY_CTRL = new ParametrizedJobRequest.Builder(
	  JobRequestType.SF_THROTTLE_BODY_CONTROL, COMP_CTRL_1B_TIME_TMPL, THROTTLE_BODY_CTRL_SPEC.getAddr()) //0x2A
	    .addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, THROTTLE_BODY_CTRL_SPEC, 10, 90, 10))
	    .cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CTRL_SPEC.getAddr()))
	    .cleanOmissionAllowed(true)
	    .addRelatedDataRequests(LiveDataRequest.ThrottleBodyPosition)
	    .setCleanUpAfterMs(20000)
	    .build();
	
	/**
	 * DISA1 and DISA2 share the DisaActuator read-back, the 20 s clean-up delay and the 0/1 status
	 * value. They differ only in job type and in component address, 0xC6 versus 0xAE.
	 */
	private final JobRequest DISA1_CTRL = new ParametrizedJobRequest.Builder(
	  JobRequestType.SF_DISA1_CONTROL, COMP_CTRL_1B_TIME_TMPL, DISA1_CTRL_SPEC.getAddr()) //0xC6
	    .addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, COMP_CTRL_STATUS_SPEC, 0, 1, 0))
	    .cleanUpCmd(COMP_CTRL_END_TMPL.format(DISA1_CTRL_SPEC.getAddr()))
	    .cleanOmissionAllowed(true)
	    .addRelatedDataRequests(LiveDataRequest.DisaActuator)
	    .setCleanUpAfterMs(20000)
	    .build();
	
	/**
	 * Identical to DISA1_CTRL apart from its job type and its address 0xAE.
	 */
	private final JobRequest DISA2_CTRL = new ParametrizedJobRequest.Builder(
	  JobRequestType.SF_DISA2_CONTROL, COMP_CTRL_1B_TIME_TMPL, DISA2_CTRL_SPEC.getAddr()) //0xAE
	    .addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, COMP_CTRL_STATUS_SPEC, 0, 1, 0))
	    .cleanUpCmd(COMP_CTRL_END_TMPL.format(DISA2_CTRL_SPEC.getAddr()))
	    .cleanOmissionAllowed(true)
	    .addRelatedDataRequests(LiveDataRequest.DisaActuator)
	    .setCleanUpAfterMs(20000)
	    .build();
	
	/**
	 * Choice list for the requested mode. Codes 1 to 4 equal the OPER_MODE_CTRL_* constants, and 0
	 * (OPER_MODE_CTRL_END) means end of control. The OperatingMode read-out in the static block
	 * numbers modes differently (1 is stratified, 2 homogeneous), so values cannot be copied
	 * between the two.
	 */
	private final LiveDataSpecification OPERATING_MODE_CTRL_SPEC = new ChoiceValueSpec(NumberType.UINT_32, 0, 1.0, 0,
						new ChoiceDataFormatter.Builder()
							.add(1, StringConstants.OPERATING_MODE_HOMOGENEOUS.getName())
							.add(2, StringConstants.OPERATING_MODE_HOMOGENEOUS_STRATIFIED.getName())
							.add(3, StringConstants.OPERATING_MODE_STRATIFIED.getName())
							.add(4, StringConstants.OPERATING_MODE_HOMOGENEOUS_LAMBDA_EQ_1.getName())
							.add(OPER_MODE_CTRL_END, StringConstants.CONTROL_END.getName())
							.build());
	
	/**
	 * The numeric arguments 0 and 4 match the OPER_MODE_CTRL_* range. When the call comes through
	 * execute(type, args), a value of 0 is routed to _SF_OPERATING_MODE_CTRL_END instead of this
	 * job. Related data reads the expected and actual mode, both from one request at positions 6
	 * and 7, plus both lambda values. This is the only job that sets minResponseLength(3).
	 */
	final JobRequest SF_OPERATING_MODE_CTRL =  new ParametrizedJobRequest.Builder(
	  JobRequestType.SF_OPERATING_MODE_CTRL, OPERATING_MODE_CTRL_TMPL, 0x00)
	    .addParam(new JobParameter(AdaptationRequest.OperatingModeRequested, OPERATING_MODE_CTRL_SPEC, 0, 4, 0))
	    .addRelatedDataRequests(LiveDataRequest.OperatingModeForCtrlExpected)
	    .addRelatedDataRequests(LiveDataRequest.OperatingModeForCtrl)
	    .addRelatedDataRequests(LiveDataRequest.Lambda1)
	    .addRelatedDataRequests(LiveDataRequest.Lambda2)
	    .minResponseLength(3)
	    .build();
	/**
	 * This job is not registered in the constructor; within this class it is reached only through
	 * the execute override. It carries the SF_OPERATING_MODE_CTRL type and sends the end command,
	 * which has no parameter slot.
	 */
	private final JobRequest _SF_OPERATING_MODE_CTRL_END = new JobRequest.Builder(JobRequestType.SF_OPERATING_MODE_CTRL)
	  .addCmd(OPERATING_MODE_CTRL_END_TMPL.format(new byte[0]))
	  .build();
	
	/**
	 * A single fixed command with {A0} set to 0; the job takes no parameters.
	 */
	private final JobRequest SF_SLEEP_MODE_ALL = new JobRequest.Builder(JobRequestType.SF_SLEEP_MODE_ALL)
	  .addCmd(SLEEP_MODE_TMPL.formatter().a(0).format())
	  .build();
	
	/**
	 * Instance field initializers, including every job above, run after super(adapter) returns and
	 * before these registrations, so each request is fully built when it is registered. Thirteen
	 * jobs are registered here, and the operating-mode end job is not one of them.
	 */
	public MSD80(CarAdapter adapter) {
		super(adapter);
		
		registerServiceFunction(SF_BATTERY_REGISTRATION);
		
		registerServiceFunction(SF_ENGINE_FAN_CTRL);
		registerServiceFunction(SF_AIR_INLET_FLAP_CTRL);
		registerServiceFunction(SF_EGR_ACTUATOR_CTRL);
		registerServiceFunction(SF_PRE_SUPPLY_PUMP_CTRL);
		
		registerServiceFunction(THROTTLE_BODY_CTRL);
		registerServiceFunction(DISA1_CTRL);
		registerServiceFunction(DISA2_CTRL);
		
		registerServiceFunction(SF_ENGINE_ADAPT_RESET_1);
		registerServiceFunction(SF_ENGINE_ADAPT_RESET_2);
		registerServiceFunction(SF_ENGINE_ADAPT_ALL_RESET);
		
    	registerServiceFunction(SF_OPERATING_MODE_CTRL);
    	
    	registerServiceFunction(SF_SLEEP_MODE_ALL);
	}
	
	/**
	 * Overload for requests given as explicit hex bytes. The specs passed to it carry no address
	 * and name a position within the reply instead, so several entries can share one request
	 * string.
	 */
	private static final void putLiveDataCommand(LiveDataRequest paramId, String request, LiveDataSpecification valueSpec) {
		CD_CMDS.put(paramId, new LiveDataCommand(paramId, request, valueSpec));
	}
	
	/**
	 * Overload that uses an empty command array. Every call to it passes a spec built with an
	 * address: AnalogValueSpec.analog, BooleanValueSpec, or the address-first AnalogValueSpec
	 * constructor.
	 */
	private static final void putLiveDataCommand(LiveDataRequest paramId, LiveDataSpecification valueSpec) {
		CD_CMDS.put(paramId, new LiveDataCommand(paramId, new byte[0], valueSpec));
	}
	
	static {
		// Under a linear raw-times-factor reading, a battery byte of 50 gives 50 × 0.256 = 12.8.
		putLiveDataCommand(LiveDataRequest.BatteryVoltage, AnalogValueSpec.analog(0x5815, NumberType.UINT_8, 0.256, 0));
		putLiveDataCommand(LiveDataRequest.GeneratorCurrent, AnalogValueSpec.analog(0x4604, NumberType.UINT_8, 1.0, 0));
		// Coolant example: raw 128 gives 128 × 0.75 − 48 = 48. The full 8-bit range, 0 to 255,
		// covers −48 to 143.25.
		putLiveDataCommand(LiveDataRequest.CoolantTemperature, AnalogValueSpec.analog(0x4300, NumberType.UINT_8, 0.75, -48.0));
		putLiveDataCommand(LiveDataRequest.Rpm, AnalogValueSpec.analog(0x4807, NumberType.UINT_16, 1.0, 0));
		putLiveDataCommand(LiveDataRequest.Mileage, AnalogValueSpec.analog(0x480A, NumberType.UINT_32, 1.0, 0));
		putLiveDataCommand(LiveDataRequest.OilTemperature, AnalogValueSpec.analog(0x5822, NumberType.UINT_8, 1.0, -40.0));
		putLiveDataCommand(LiveDataRequest.AirIntakeTemperature, AnalogValueSpec.analog(0x4200, NumberType.UINT_8, 0.75, -48.0));
		putLiveDataCommand(LiveDataRequest.AirAmbientTemperature, AnalogValueSpec.analog(0x4204, NumberType.UINT_8, 0.75, -48.0));
		putLiveDataCommand(LiveDataRequest.AirMassActual, AnalogValueSpec.analog(0x5818, NumberType.UINT_8, 5.425863742828365, 0));
		putLiveDataCommand(LiveDataRequest.ExhaustGasTempCat1, AnalogValueSpec.analog(0x5896, NumberType.UINT_8, 16,0));
		putLiveDataCommand(LiveDataRequest.ExhaustGasTempCat2, AnalogValueSpec.analog(0x5897, NumberType.UINT_8, 16,0));
		// NOxConcentration1 is a signed byte, so factor 16 spans −2048 (raw −128) to 2032 (raw
		// 127). NOxConcentration2 reads a signed 16-bit field with factor 1.
		putLiveDataCommand(LiveDataRequest.NOxConcentration1, AnalogValueSpec.analog(0x58A1, NumberType.SINT_8,16,0));
		putLiveDataCommand(LiveDataRequest.NOxConcentration2, AnalogValueSpec.analog(0x5AD8, NumberType.SINT_16,1,0));
		putLiveDataCommand(LiveDataRequest.NOxAgingFactor, AnalogValueSpec.analog(0x58A6, NumberType.UINT_8, 0.00392156885936856,0));
		putLiveDataCommand(LiveDataRequest.NOxSulphurMass, AnalogValueSpec.analog(0x58A5, NumberType.UINT_8, 40.96,0));
		// Uses the same request bytes as DesulphurizationStatus and CatalystStatus below. This
		// entry reads a 32-bit field at position 13 of that shared reply.
		putLiveDataCommand(LiveDataRequest.NOxSulphurMassHiRes, "82 12 F1 33 2D", new AnalogValueSpec(NumberType.UINT_32, 13, 2.441369e-06, 0));
		putLiveDataCommand(LiveDataRequest.NOxDistanceSinceDesulphurization, AnalogValueSpec.analog(0x5A46, NumberType.UINT_16,10,0));
		// rangeMatch(1, 255) covers every non-zero value of the unsigned byte, which leaves raw 0
		// as the only value outside the range.
		putLiveDataCommand(LiveDataRequest.NOxRegenerationRequested, new BooleanValueSpec(0x5A44, NumberType.UINT_8, 5, BooleanValueSpec.rangeMatch(1, 255)));
		putLiveDataCommand(LiveDataRequest.VehicleSpeed, AnalogValueSpec.analog(0x5AB1, NumberType.UINT_8, 1.0, 0));
		// With factor 1.0/1024, a raw value of 1024 scales to 1.0.
		putLiveDataCommand(LiveDataRequest.Lambda1, AnalogValueSpec.analog(0x5A50, NumberType.UINT_16, 1.0/1024, 0));
		putLiveDataCommand(LiveDataRequest.Lambda2, AnalogValueSpec.analog(0x5A51, NumberType.UINT_16, 1.0/1024, 0));
		// Factor 200/256 with offset −100 maps raw 0 to −100 and raw 128 to 0.
		putLiveDataCommand(LiveDataRequest.LambdaIntegrator1, AnalogValueSpec.analog(0x5806, NumberType.UINT_8, 200.0/256, -100));
		putLiveDataCommand(LiveDataRequest.LambdaIntegrator2, AnalogValueSpec.analog(0x5808, NumberType.UINT_8, 200.0/256, -100));
		putLiveDataCommand(LiveDataRequest.LambdaAdaptionOffsetBank1, AnalogValueSpec.analog(0x5A83, NumberType.SINT_16, 0.021194780245423317, 0));
		putLiveDataCommand(LiveDataRequest.LambdaAdaptionOffsetBank2, AnalogValueSpec.analog(0x5A84, NumberType.SINT_16, 0.021194780245423317, 0));
		putLiveDataCommand(LiveDataRequest.LambdaAdaptionMultiplicationBank1, AnalogValueSpec.analog(0x5A85, NumberType.SINT_16, 100.0/65536, 0));
		putLiveDataCommand(LiveDataRequest.LambdaAdaptionMultiplicationBank2, AnalogValueSpec.analog(0x5A86, NumberType.SINT_16, 100.0/65536, 0));
		putLiveDataCommand(LiveDataRequest.MixtureMultiplicativeAdaptionBank1, AnalogValueSpec.analog(0x5A9D, NumberType.SINT_16, 100.0/65536, 0));
		putLiveDataCommand(LiveDataRequest.MixtureMultiplicativeAdaptionBank2, AnalogValueSpec.analog(0x5A9E, NumberType.SINT_16, 100.0/65536, 0));
		
		putLiveDataCommand(LiveDataRequest.CorrectionInjectionTimeBank1, AnalogValueSpec.analog(0x5A81, NumberType.SINT_16, 100.0/65536, 0));
		putLiveDataCommand(LiveDataRequest.CorrectionInjectionTimeBank2, AnalogValueSpec.analog(0x5A82, NumberType.SINT_16, 100.0/65536, 0));		
		
		putLiveDataCommand(LiveDataRequest.OilPressureActual, AnalogValueSpec.analog(0x5A25, NumberType.SINT_16, 40.0/40, 1000));
		putLiveDataCommand(LiveDataRequest.OilPressureExpected, AnalogValueSpec.analog(0x5A23, NumberType.UINT_16, 1.0, 0));
		// Factor 100/32768 on a signed 16-bit field: raw 16384 gives 50.
		putLiveDataCommand(LiveDataRequest.BatteryStateOfCharge, AnalogValueSpec.analog(0x460E, NumberType.SINT_16, 100.0/32768.0, 0));
		
		// Uses the address-first constructor with a choice formatter that maps the raw codes 0, 1,
		// 2, 3 and 8. Its labels come from key(), while the two ForCtrl entries below use
		// getName().
		putLiveDataCommand(LiveDataRequest.OperatingMode, new AnalogValueSpec(0x58E4, NumberType.UINT_8, 5, 1, 0, 
			new ChoiceDataFormatter.Builder()
			.add(0, StringConstants.OPERATING_MODE_NONE.key())
			.add(1, StringConstants.OPERATING_MODE_STRATIFIED.key())
			.add(2, StringConstants.OPERATING_MODE_HOMOGENEOUS.key())
			.add(3, StringConstants.OPERATING_MODE_HOMOGENEOUS_STRATIFIED.key())
			.add(8, StringConstants.OPERATING_MODE_EMERGENCY.key())
			.build()));
		// The expected and the actual mode for control come from the same request, at positions 6
		// and 7, so one reply can supply both.
		putLiveDataCommand(LiveDataRequest.OperatingModeForCtrlExpected, "83 12 F1 22 5F F8", new AnalogValueSpec(NumberType.UINT_8, 6, 1.0, 0,
			new ChoiceDataFormatter.Builder()
			.add(0, StringConstants.OPERATING_MODE_NONE.getName())
			.add(1, StringConstants.OPERATING_MODE_STRATIFIED.getName())
			.add(2, StringConstants.OPERATING_MODE_HOMOGENEOUS.getName())
			.add(3, StringConstants.OPERATING_MODE_HOMOGENEOUS_STRATIFIED.getName())
			.add(8, StringConstants.OPERATING_MODE_EMERGENCY.getName())
			.build()));
		putLiveDataCommand(LiveDataRequest.OperatingModeForCtrl, "83 12 F1 22 5F F8", new AnalogValueSpec(NumberType.UINT_8, 7, 1.0, 0,
			new ChoiceDataFormatter.Builder()
			.add(0, StringConstants.OPERATING_MODE_NONE.getName())
			.add(1, StringConstants.OPERATING_MODE_STRATIFIED.getName())
			.add(2, StringConstants.OPERATING_MODE_HOMOGENEOUS.getName())
			.add(3, StringConstants.OPERATING_MODE_HOMOGENEOUS_STRATIFIED.getName())
			.add(8, StringConstants.OPERATING_MODE_EMERGENCY.getName())
			.build()));
		
		// noxStatus sends this entry's request once. It then parses this status at position 5 and
		// CatalystStatus at position 6 from that single reply.
		putLiveDataCommand(LiveDataRequest.DesulphurizationStatus, "82 12 F1 33 2D", new AnalogValueSpec(NumberType.UINT_8, 5, 1, 0,
			new ChoiceDataFormatter.Builder()
			.add(0, StringConstants.DESULPH_STATUS_FUNCTION_NOT_STARTED.key())
			.add(1, StringConstants.DESULPH_STATUS_START_CONDITIONS_NOT_MET.key())
			.add(2, StringConstants.DESULPH_STATUS_GIVEN_PARAMETER_NOT_PLAUSIBLE.key())
			.add(3, StringConstants.DESULPH_STATUS_FUNCTION_WAITING_FOR_PERMIT.key())
			.add(4, StringConstants.DESULPH_STATUS_UNDEFINED_STATE.key())
			.add(5, StringConstants.DESULPH_STATUS_FUNCTIONAL_TEST_RUNNING.key())
			.add(6, StringConstants.DESULPH_STATUS_FUNCTION_ENDED_WITHOUT_RESULT.key())
			.add(7, StringConstants.DESULPH_STATUS_FUNCTION_ABORTED.key())
			.add(8, StringConstants.DESULPH_STATUS_FUNCTION_ENDED_WITHOUT_ERRORS.key())
			.add(9, StringConstants.DESULPH_STATUS_FUNCTION_ENDED_WITH_ERRORS.key())
			.build()));
		putLiveDataCommand(LiveDataRequest.CatalystStatus, "82 12 F1 33 2D", new AnalogValueSpec(NumberType.UINT_8, 6, 1, 0,
			new ChoiceDataFormatter.Builder()
			.add(0, StringConstants.CATALYST_STATUS_PASSIVE.key())
			.add(1, StringConstants.CATALYST_STATUS_INCREASING_RPM.key())
			.add(2, StringConstants.CATALYST_STATUS_CATALYST_HEATING_PHASE.key())
			.add(3, StringConstants.CATALYST_STATUS_DESULPHURIZATION.key())
			.build()));
		
		putLiveDataCommand(LiveDataRequest.EgrActuator, AnalogValueSpec.analog(0x58F7, NumberType.UINT_8, 100.0/256, 0));
		
		putLiveDataCommand(LiveDataRequest.RailPressureHpa1, AnalogValueSpec.analog(0x5A2F, NumberType.UINT_16, 5.3067, 0));
		putLiveDataCommand(LiveDataRequest.FuelPressureLowStage, AnalogValueSpec.analog(0x5A2E, NumberType.UINT_16, 2.6534, 0));
		putLiveDataCommand(LiveDataRequest.InjectionQuantityLh, AnalogValueSpec.analog(0x58BA, NumberType.UINT_8, 1, 0));
		putLiveDataCommand(LiveDataRequest.FuelPumpPwm, AnalogValueSpec.analog(0x58BB, NumberType.UINT_8, 100.0/256, 0));
		putLiveDataCommand(LiveDataRequest.FuelQuantityControlValve, AnalogValueSpec.analog(0x58F2, NumberType.UINT_8, 100.0/256, 0));
		
		putLiveDataCommand(LiveDataRequest.AccelerationPedalPos,  AnalogValueSpec.analog(0x5814, NumberType.UINT_8, 100.0/256, 0.0));
		putLiveDataCommand(LiveDataRequest.FuelLevel,  AnalogValueSpec.analog(0x583B, NumberType.UINT_8, 1,0));
		
		putLiveDataCommand(LiveDataRequest.LambdaVoltage1, AnalogValueSpec.analog(0x4702, NumberType.UINT_16, 10.0/2048, 0));
		putLiveDataCommand(LiveDataRequest.LambdaVoltage2, AnalogValueSpec.analog(0x4703, NumberType.UINT_16, 10.0/2048, 0));
		putLiveDataCommand(LiveDataRequest.LambdaVoltageAfterCat1, AnalogValueSpec.analog(0x5849, NumberType.UINT_8, 0.0195312, 0.0));
		putLiveDataCommand(LiveDataRequest.LambdaVoltageAfterCat2, AnalogValueSpec.analog(0x584B, NumberType.UINT_8, 2.5/128, 0.0));
		
		putLiveDataCommand(LiveDataRequest.LambdaResistanceBeforeCat1, AnalogValueSpec.analog(0x5860, NumberType.UINT_8, 64.0, 0.0)); 
		putLiveDataCommand(LiveDataRequest.LambdaResistanceBeforeCat2, AnalogValueSpec.analog(0x5861, NumberType.UINT_8, 64.0, 0.0)); 
		putLiveDataCommand(LiveDataRequest.LambdaResistanceAfterCat1, AnalogValueSpec.analog(0x585C, NumberType.UINT_8, 256.0, 0.0)); 
		putLiveDataCommand(LiveDataRequest.LambdaResistanceAfterCat2, AnalogValueSpec.analog(0x585D, NumberType.UINT_8, 256.0, 0.0)); 
		
		putLiveDataCommand(LiveDataRequest.BoostPressureActual, AnalogValueSpec.analog(0x4205, NumberType.UINT_16, 0.0829175, 0));
		putLiveDataCommand(LiveDataRequest.BoostPressureExpected, AnalogValueSpec.analog(0x5AB0, NumberType.UINT_16, 1.0/25.6, 0));
		putLiveDataCommand(LiveDataRequest.TurbochargerActuator, AnalogValueSpec.analog(0x5AAD, NumberType.UINT_16, 0.0015259, 0));
		putLiveDataCommand(LiveDataRequest.TurbochargerWastegateActuator, AnalogValueSpec.analog(0x5AAB, NumberType.UINT_16, 0.0015259, 0));
		putLiveDataCommand(LiveDataRequest.TurbochargerWastegateActuator2, AnalogValueSpec.analog(0x5AAC, NumberType.UINT_16, 0.0015259, 0));		
		putLiveDataCommand(LiveDataRequest.AtmosphericPressure, AnalogValueSpec.analog(0x4201, NumberType.UINT_16, 0.0829175, 0));
		// Ignition angle: raw 95 gives 95 × 0.375 − 35.625 = 0, and the byte spans −35.625 to 60.
		putLiveDataCommand(LiveDataRequest.IgnitionAngleCyl1, AnalogValueSpec.analog(0x5A49, NumberType.UINT_8, 0.375, -35.625));
		putLiveDataCommand(LiveDataRequest.TorqueActual, AnalogValueSpec.analog(0x58D0, NumberType.UINT_8, 512.0/256, 0));
		putLiveDataCommand(LiveDataRequest.TorqueExpected, AnalogValueSpec.analog(0x58CF, NumberType.UINT_8, 512.0/256, 0));
		putLiveDataCommand(LiveDataRequest.CamshaftAdaptationIntake, AnalogValueSpec.analog(0x5A96, NumberType.UINT_8, 0.375, -48.0));
		putLiveDataCommand(LiveDataRequest.CamshaftAdaptationExhaust, AnalogValueSpec.analog(0x5A95, NumberType.UINT_8, 0.375, -48.0));
		putLiveDataCommand(LiveDataRequest.CamshaftPositionIntake, AnalogValueSpec.analog(0x4508, NumberType.UINT_8, 0.375, 60.0));
		putLiveDataCommand(LiveDataRequest.CamshaftPositionIntakeExpected, AnalogValueSpec.analog(0x4505, NumberType.UINT_8, 0.375,60.0));		
		// The exhaust camshaft specs use a negative factor, so a larger raw byte gives a smaller
		// value: raw 0 gives −40 and raw 160 gives −100.
		putLiveDataCommand(LiveDataRequest.CamshaftPositionExhaust, AnalogValueSpec.analog(0x4509, NumberType.UINT_8, -0.375, -40.0));
		putLiveDataCommand(LiveDataRequest.CamshaftPositionExhaustExpected, AnalogValueSpec.analog(0x5A94, NumberType.UINT_8, -0.375, -40.0));
		
		putLiveDataCommand(LiveDataRequest.OperatingHoursCounter, AnalogValueSpec.analog(0x5AB4, NumberType.UINT_32, 2.77777780866018e-05, 0));
		
		putLiveDataCommand(LiveDataRequest.DisaActuator, AnalogValueSpec.analog(0x4610, NumberType.UINT_16, 0.003051757114008069, 0));
		putLiveDataCommand(LiveDataRequest.ThrottleBodyPosition, AnalogValueSpec.analog(0x4600, NumberType.UINT_16, 0.007294, 0));
		putLiveDataCommand(LiveDataRequest.ThrottleBodyPositionExpected, AnalogValueSpec.analog(0x4601, NumberType.UINT_16, 0.007294, 0));
		
		putLiveDataCommand(LiveDataRequest.WaterPumpRotationSpeed, AnalogValueSpec.analog(0x58EA, NumberType.UINT_8, 1, 0));
		putLiveDataCommand(LiveDataRequest.WaterPumpRotationSpeed, AnalogValueSpec.analog(0x4306, NumberType.UINT_8, 1, 0));
		putLiveDataCommand(LiveDataRequest.OilLevel, AnalogValueSpec.analog(0x4409, NumberType.UINT_8, 75.0/256, 0));
		putLiveDataCommand(LiveDataRequest.OilLevelShortTerm, AnalogValueSpec.analog(0x440F, NumberType.UINT_8, 75.0/256, 0));
		putLiveDataCommand(LiveDataRequest.OilLevelLongTerm, AnalogValueSpec.analog(0x5865, NumberType.UINT_8, 75.0/256, 0));
		
		putLiveDataCommand(LiveDataRequest.ElectricFanPwm, AnalogValueSpec.analog(0x5A79, NumberType.UINT_8, 100.0/256, 0));
		
		putLiveDataCommand(LiveDataRequest.ThermostatPwm, AnalogValueSpec.analog(0x5A74, NumberType.UINT_16, 100.0/65536, 0));
		
		putLiveDataCommand(LiveDataRequest.IntakeAbsolutePressure, AnalogValueSpec.analog(0x4202, NumberType.UINT_16, 0.0829175264, 0));
		putLiveDataCommand(LiveDataRequest.IntakeAbsolutePressure2, AnalogValueSpec.analog(0x580B, NumberType.UINT_8, 1280.0/128, 0));
		
		// Six lifetime misfire counters, one per cylinder, at the consecutive addresses 0x4850 to
		// 0x4855.
		putLiveDataCommand(LiveDataRequest.MisfiresOverLifetimeCyl1, AnalogValueSpec.analog(0x4850, NumberType.UINT_16, 1, 0));
		putLiveDataCommand(LiveDataRequest.MisfiresOverLifetimeCyl2, AnalogValueSpec.analog(0x4851, NumberType.UINT_16, 1, 0));
		putLiveDataCommand(LiveDataRequest.MisfiresOverLifetimeCyl3, AnalogValueSpec.analog(0x4852, NumberType.UINT_16, 1, 0));
		putLiveDataCommand(LiveDataRequest.MisfiresOverLifetimeCyl4, AnalogValueSpec.analog(0x4853, NumberType.UINT_16, 1, 0));
		putLiveDataCommand(LiveDataRequest.MisfiresOverLifetimeCyl5, AnalogValueSpec.analog(0x4854, NumberType.UINT_16, 1, 0));
		putLiveDataCommand(LiveDataRequest.MisfiresOverLifetimeCyl6, AnalogValueSpec.analog(0x4855, NumberType.UINT_16, 1, 0));
		
		putLiveDataCommand(LiveDataRequest.TransmissionActualGear, AnalogValueSpec.analog(0x5881, NumberType.UINT_8, 1, 0));
		
		// All six cylinder values come from one request, and each entry is equivalent to a call to
		// the string overload. The positions are 6, 14, 10, 16, 8 and 12 for cylinders 1 to 6.
		// Each 16-bit field therefore takes two of bytes 6 to 17, and the cylinders appear in the
		// reply in the order 1, 5, 3, 6, 2, 4.
		CD_CMDS.put(LiveDataRequest.Cylinder1Adj, new LiveDataCommand(LiveDataRequest.Cylinder1Adj,
	        "83 12 F1 22 40 03",
	        new AnalogValueSpec(NumberType.SINT_16, 6, 0.00024414807580797754, 0)));
		CD_CMDS.put(LiveDataRequest.Cylinder2Adj, new LiveDataCommand(LiveDataRequest.Cylinder2Adj,
		        "83 12 F1 22 40 03",
		        new AnalogValueSpec(NumberType.SINT_16, 14, 0.00024414807580797754, 0)));
		CD_CMDS.put(LiveDataRequest.Cylinder3Adj, new LiveDataCommand(LiveDataRequest.Cylinder3Adj,
		        "83 12 F1 22 40 03",
		        new AnalogValueSpec(NumberType.SINT_16, 10, 0.00024414807580797754, 0)));
		CD_CMDS.put(LiveDataRequest.Cylinder4Adj, new LiveDataCommand(LiveDataRequest.Cylinder4Adj,
		        "83 12 F1 22 40 03",
		        new AnalogValueSpec(NumberType.SINT_16, 16, 0.00024414807580797754, 0)));
		CD_CMDS.put(LiveDataRequest.Cylinder5Adj, new LiveDataCommand(LiveDataRequest.Cylinder5Adj,
		        "83 12 F1 22 40 03",
		        new AnalogValueSpec(NumberType.SINT_16, 8, 0.00024414807580797754, 0)));
		CD_CMDS.put(LiveDataRequest.Cylinder6Adj, new LiveDataCommand(LiveDataRequest.Cylinder6Adj,
		        "83 12 F1 22 40 03",
		        new AnalogValueSpec(NumberType.SINT_16, 12, 0.00024414807580797754, 0)));
		
		// ADAPTATIONS_1 spreads its bits over three bytes. The high byte holds 0x10000 to
		// 0x800000, the middle byte 0x100 to 0x4000 except 0x1000, and the low byte 0x1 to 0x80.
		// All of these bits lie inside the 0xFFEFFF full-reset value.
		ADAPTATIONS_1.put(EngineAdaptation.ADAPT_IDLE_SPEED, 0x10000);
		ADAPTATIONS_1.put(EngineAdaptation.ADAPT_KNOCKING_COMBUSTION, 0x20000);
		ADAPTATIONS_1.put(EngineAdaptation.ADAPT_LAMBDA_SENSORS, 0x40000);
		ADAPTATIONS_1.put(EngineAdaptation.ADAPT_TANK_VENTING, 0x80000);
		ADAPTATIONS_1.put(EngineAdaptation.ADAPT_INTAKE_MANIFOLD_MODEL, 0x100000);
		ADAPTATIONS_1.put(EngineAdaptation.ADAPT_THROTTLE, 0x200000);
		ADAPTATIONS_1.put(EngineAdaptation.ADAPT_LAMBDA_CONTROL, 0x400000);
		ADAPTATIONS_1.put(EngineAdaptation.ADAPT_EGR, 0x800000);
		ADAPTATIONS_1.put(EngineAdaptation.ADAPT_LOAD_CONTROL, 0x100);
		ADAPTATIONS_1.put(EngineAdaptation.ADAPT_NOX_SENSOR, 0x200);
		ADAPTATIONS_1.put(EngineAdaptation.ADAPT_SECONDARY_AIR, 0x400);
		ADAPTATIONS_1.put(EngineAdaptation.ADAPT_VOLUME_CONTROL_VALVE, 0x800);
		ADAPTATIONS_1.put(EngineAdaptation.ADAPT_OCTANE_NUMBER, 0x2000);
		ADAPTATIONS_1.put(EngineAdaptation.ADAPT_LEARNED_VARIANTS, 0x4000);
		ADAPTATIONS_1.put(EngineAdaptation.ADAPT_VANOS, 0x1);		
		ADAPTATIONS_1.put(EngineAdaptation.ADAPT_SEGMENT_TIME, 0x2);
		ADAPTATIONS_1.put(EngineAdaptation.ADAPT_COMBUSTION_CONTROL, 0x4);
		ADAPTATIONS_1.put(EngineAdaptation.ADAPT_CYLINDER_EQUALIZATION, 0x8);
		ADAPTATIONS_1.put(EngineAdaptation.ADAPT_SMOOTH_RUNNING, 0x10);
		ADAPTATIONS_1.put(EngineAdaptation.ADAPT_PHASE_SHIFT_BANK_1, 0x20);
		ADAPTATIONS_1.put(EngineAdaptation.ADAPT_PHASE_SHIFT_BANK_2, 0x40);
		ADAPTATIONS_1.put(EngineAdaptation.ADAPT_ENERGY_BALANCE, 0x80);
		
		// ADAPTATIONS_2 uses 0x1000 and 0x2000 in the middle byte and 0x10000 to 0x800000 in the
		// high byte. Its 0x1000 entry goes out with the second template, whereas the
		// battery-registration 0x1000 goes out with the first.
		ADAPTATIONS_2.put(EngineAdaptation.ADAPT_NOX_CAT, 0x2000);
		ADAPTATIONS_2.put(EngineAdaptation.ADAPT_NEUTRAL_GEAR_SENSOR, 0x10000);
		ADAPTATIONS_2.put(EngineAdaptation.ADAPT_LONG_TERM_INJECTOR_AGING_BANK_1, 0x20000);
		ADAPTATIONS_2.put(EngineAdaptation.ADAPT_LONG_TERM_INJECTOR_AGING_BANK_2, 0x40000);
		ADAPTATIONS_2.put(EngineAdaptation.ADAPT_ELECTRIC_FUEL_PUMP, 0x80000); 
		ADAPTATIONS_2.put(EngineAdaptation.ADAPT_THROTTLE_JITTER_FUNCTION, 0x100000);
		ADAPTATIONS_2.put(EngineAdaptation.ADAPT_CYL_INDIVIDUAL_LAMBDA_CONTROL_AT_INJECTOR_EXCHANGE_BANK_1, 0x200000);
		ADAPTATIONS_2.put(EngineAdaptation.ADAPT_CYL_INDIVIDUAL_LAMBDA_CONTROL_AT_INJECTOR_EXCHANGE_BANK_2, 0x400000);
		ADAPTATIONS_2.put(EngineAdaptation.ADAPT_MINIMUM_QUANTITY, 0x800000); 
		ADAPTATIONS_2.put(EngineAdaptation.ADAPT_NOX_DEW_POINT, 0x1000);
	}
	
	/**
	 * Gives the base class the shared static map itself; no copy is made.
	 */
	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return CD_CMDS;
	}

	/**
	 * Sends a fixed command and wraps the request and reply with OK statuses. The result is OK
	 * whenever sendReceive returns. IOException and EcuException from the adapter propagate to the
	 * caller.
	 */
	@Override
	public JobResult noxRegenRequest() throws IOException, EcuException {
		byte[] cmd = HexString.toBytes("83 12 F1 31 2D 00");
		byte[] response = adapter.sendReceive(cmd, 5);
		return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, cmd, response);
	}

	/**
	 * Counterpart of noxRegenRequest with its own fixed command. The result is built the same way
	 * and is OK whenever sendReceive returns.
	 */
	@Override
	public JobResult noxRegenEndRequest() throws IOException, EcuException {
		byte[] cmd = HexString.toBytes("82 12 F1 32 2D");
		byte[] response = adapter.sendReceive(cmd, 5);
		return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, cmd, response);
	}

	/**
	 * Sends the DesulphurizationStatus request once and parses two live values from the same reply
	 * through processLiveData, each spec reading its own position. It needs both
	 * DesulphurizationStatus and CatalystStatus in CD_CMDS, and the static block puts them there.
	 */
	@Override
	public NoxStatusJobResult noxStatus() throws IOException, EcuException {
		Map<EcuDataParameter, LiveDataCommand> CD_CMDS = MSD80.CD_CMDS;
		byte[] cmd = CD_CMDS.get(LiveDataRequest.DesulphurizationStatus).getCmd();
		byte[] response = adapter.sendReceive(cmd, 27);
		NoxStatusJobResult reply = new NoxStatusJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, cmd, response);
		reply.setDesulphurizationStatus(processLiveData(CD_CMDS.get(LiveDataRequest.DesulphurizationStatus), response));
		reply.setCatalystStatus(processLiveData(CD_CMDS.get(LiveDataRequest.CatalystStatus), response));
		return reply;		
	}
	
	/**
	 * Only an SF_OPERATING_MODE_CTRL call whose first argument casts to 0 is redirected to the end
	 * job. For example, args {0.0} and {0.9} both cast to 0 and end control, while {1.0} passes 1
	 * to the normal mode job. Calls with no arguments, and calls of any other type, go to
	 * super.execute unchanged.
	 */
	@Override
	public JobResult execute(JobRequestType type, double... args) throws IOException, EcuException {
		// args.length is checked before args[0], so an empty varargs array does not throw an index
		// error.
		if (JobRequestType.SF_OPERATING_MODE_CTRL.equals(type) && args.length > 0 && ((int) args[0]) == 0) {
			return super.execute(_SF_OPERATING_MODE_CTRL_END);
		} else {
			return super.execute(type, args);
		}
	}
	
	/**
	 * Reports no particulate filter. hasNox below reports true, in line with the NOx regeneration
	 * and status methods this class implements.
	 */
	@Override
	public boolean hasDpf() {
		return false;
	}
	
	@Override
	public boolean hasNox() {
		return true;
	}
}
