/*
 * Describes one diesel engine control unit to the shared ECU framework: which data to read, how to
 * scale it, and which service jobs it offers. A static table maps each live-data request to a
 * command plus a value spec. The constructor registers adaptation reads and the prebuilt service
 * jobs with the base class. Three DPF methods send fixed frames through the adapter directly. The
 * base class asks for the live-data table and the adaptation read template through the two
 * overridden getters.
 */
package pl.pw.edek.ecu.dde.m57;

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
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.ESeriesErrorMemoryHandler;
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

/**
 * Extends the diesel base and mixes in the CBS, PM and live-data-block handler interfaces. The
 * per-unit data lives in static tables and instance JobRequest fields, so this class holds little
 * logic of its own.
 */
public class D60M47A0 extends MotorEcuDiesel
		implements M47DieselEngine, ESeriesCbsHandler, ESeriesPmHandler, ESeriesDDELiveDataBlockAdapter {
	
	/**
	 * Template for every live-data read built by the two-argument putLiveData. It must be declared
	 * above the static block, because Java runs static initializers in textual order and
	 * putLiveData formats with it there.
	 */
	protected static final CommandTemplate LIVE_READ_TMPL = new CommandTemplate("84 12 F1 2C 10 {A1} {A0}");
	/**
	 * Handed to the base class through getAdaptationReadTemplate, so that adaptation values
	 * registered only with a spec are read with this frame shape.
	 */
	private static final CommandTemplate ADAPT_READ_TMPL = new CommandTemplate("83 12 F1 22 {A1} {A0}");
	private static final CommandTemplate ADAPT_PROG_VAL_TMPL = new CommandTemplate(
			"85 12 F1 2E {A1} {A0} {B1} {B0}");
	/**
	 * Has the same text as COMP_CTRL_TMPL, so adaptation set jobs and component control jobs send
	 * frames of the same shape. They differ only in the arguments each job supplies.
	 */
	private static final CommandTemplate ADAPT_SET_VAL_TMPL = new CommandTemplate("85 12 F1 30 {A0} 07 {B1} {B0}");
	private static final CommandTemplate ADAPT_PROG_TMPL = new CommandTemplate("83 12 F1 30 {A0} 08");
	private static final CommandTemplate COMP_CTRL_TMPL = new CommandTemplate("85 12 F1 30 {A0} 07 {B1} {B0}");
	/**
	 * Ends a component control for the address given to format. Each control job below formats it
	 * with the same address as its start template, so start and end frames target one component.
	 */
	private static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("83 12 F1 30 {A0} 00");
	
	/**
	 * Shared by the EGR adaptation read registered in the constructor and the parameter of
	 * SF_EGR_ADAPTATIONS_SET, so the read and the write scale values the same way.
	 */
	private static final LiveDataSpecification ADAPTATION_EGR_SPEC = new AnalogValueSpec(0xA4, NumberType.SINT_16, 6,
			1.0 / 10, 0);
	private static final LiveDataSpecification IDLE_SPEED_ADJUSTMENT_SPEC = new AnalogValueSpec(0xA3, NumberType.SINT_16, 6,
			1, 0);
	/**
	 * Each control spec's address also serves as the template argument for its control job's start
	 * and clean-up frames. Changing the address here moves all three together.
	 */
	private static final LiveDataSpecification EGR_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(0xC2, NumberType.SINT_16, 6,
			1.0 / 100, 0);
	private static final LiveDataSpecification SWIRL_FLAPS_CTRL_SPEC = new AnalogValueSpec(0xCE, NumberType.SINT_16, 6,
			1.0 / 100, 0);
	private static final LiveDataSpecification TURBO_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(0xC6, NumberType.SINT_16, 6,
			1.0 / 100, 0);
	private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC = new AnalogValueSpec(0xC7, NumberType.SINT_16, 6,
			1.0 / 100, 0);
	private static final LiveDataSpecification THROTTLE_BODY_CONTROL_SPEC = new AnalogValueSpec(0xCD, NumberType.SINT_16, 6,
			1.0 / 100, 0);
	
	/**
	 * Static and shared by every instance. It is filled once by the static block, and
	 * getEcuLiveDataCommands hands it out directly rather than as a copy.
	 */
	private static Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();
	
	static {
		// Each entry pairs a request with an address, a raw number type, and a scale and offset.
		// The two-argument putLiveData derives the command from the spec's address.
		putLiveData(MotorEcu.LiveDataRequest.BatteryVoltage,
				analog(0x0093, NumberType.UINT_16, 0.002456, 0));
		putLiveData(MotorEcu.LiveDataRequest.Rpm,
				analog(0x009E, NumberType.UINT_16, 0.125002, 0));
		
		// 1.0 / 0.125 evaluates to 8, so this scale is a factor of 8 written as a quotient.
		// DpfAvgDistBetweenReg uses the same form.
		putLiveData(MotorEcu.LiveDataRequest.Mileage,
				analog(0x15e0, NumberType.UINT_16, 1.0 / 0.125, 0)); // km
		
		putLiveData(MotorEcu.LiveDataRequest.CoolantTemperature,
				analog(0x0005, NumberType.UINT_16, 1.000244, -41.083355));
		putLiveData(MotorEcu.LiveDataRequest.CoolantTemperature2,
				analog(0x0095, NumberType.UINT_16, 0.016787, -50.13844));
		putLiveData(MotorEcu.LiveDataRequest.AirMassActual,
				analog(0x0081, NumberType.UINT_16, 0.048829, -1599.971484)); // kg/h
		putLiveData(MotorEcu.LiveDataRequest.AirMassExpected,
				analog(0x008D, NumberType.UINT_16, 0.048829, -1599.971484)); // kg/h
		putLiveData(MotorEcu.LiveDataRequest.AirMassKgh,
				analog(0x0080, NumberType.UINT_16, 0.048829, -1599.971484)); // kg/h
		
		putLiveData(MotorEcu.LiveDataRequest.BoostPressureActual,
				analog(0x0091, NumberType.UINT_16, 0.125002, 0));
		putLiveData(MotorEcu.LiveDataRequest.BoostPressureExpected,
				analog(0x00C6, NumberType.UINT_16, 0.125002, 0));
		
		putLiveData(MotorEcu.LiveDataRequest.RailPressureActual,
				analog(0x00DF, NumberType.UINT_16, 0.030518, 0));
		putLiveData(MotorEcu.LiveDataRequest.RailPressureExpected,
				analog(0x00E1, NumberType.UINT_16, 0.030518, 0));
		putLiveData(MotorEcu.LiveDataRequest.ExhaustGasTempCat1,
				analog(0x00C2, NumberType.UINT_16, 1.000244, -51.085797));
		putLiveData(MotorEcu.LiveDataRequest.ExhaustGasTempDpf,
				analog(0x00CA, NumberType.UINT_16, 1.000244, -51.085797));
		
		putLiveData(MotorEcu.LiveDataRequest.DpfAshMass, analog(0x00D3, NumberType.UINT_16, 1.0 / 100.0, 0)); // g
		putLiveData(MotorEcu.LiveDataRequest.DpfSootMass, analog(0x00D4, NumberType.UINT_16, 1.0 / 100.0, 0)); // g
		putLiveData(MotorEcu.LiveDataRequest.DpfSootMassSimulated,
				analog(0x00D5, NumberType.UINT_16, 1.0 / 100.0, 0)); // g
		
		// The four DPF flags read 16-bit raw values like the analog entries, but each gives a
		// matcher instead of a scale. The flags differ in address and in which raw values the
		// matcher accepts.
		putLiveData(MotorEcu.LiveDataRequest.DpfRegenerationRequested,
				new BooleanValueSpec(0x1952, NumberType.UINT_16, 5, BooleanValueSpec.rangeMatch(1, 6)));
		putLiveData(MotorEcu.LiveDataRequest.DpfRegenerationActive,
				new BooleanValueSpec(0x009B, NumberType.UINT_16, 5, BooleanValueSpec.rangeMatch(2, 255)));
		putLiveData(MotorEcu.LiveDataRequest.DpfRegenerationLocked,
				new BooleanValueSpec(0x00DD, NumberType.UINT_16, 5, BooleanValueSpec.rangeMatch(1, 255)));
		putLiveData(MotorEcu.LiveDataRequest.DpfRegenerationInterrupted,
				new BooleanValueSpec(0x00DC, NumberType.UINT_16, 5, BooleanValueSpec.exactMatch(6)));
		
		putLiveData(MotorEcu.LiveDataRequest.DpfDiffPressure,
				analog(0x00D8, NumberType.UINT_16, 0.125002, 0));
		putLiveData(MotorEcu.LiveDataRequest.ExhaustPressureBeforeDpf,
				analog(0x00C8, NumberType.UINT_16, 0.125002, 0));
		// 4.0 / 31.25 evaluates to 0.128.
		putLiveData(MotorEcu.LiveDataRequest.DpfDistSinceSuccessfulReg,
				analog(0x00D1, NumberType.UINT_16, 4.0 / 31.25, 0)); // km
		
		putLiveData(MotorEcu.LiveDataRequest.DpfAvgDistBetweenReg,
				analog(0x1926, NumberType.UINT_16, 1.0 / 0.125, 0)); // km
		// The only entry with an explicit command. It uses the AnalogValueSpec constructor that
		// takes the number type first and no address, so a command cannot be formatted from the
		// spec's address and is spelled out instead.
		putLiveData(MotorEcu.LiveDataRequest.DpfTotalRemainingDistance, "83 12 F1 22 10 01",
				new AnalogValueSpec(NumberType.UINT_16, 0x13, 1.0 / 0.1, 0)); // km
		
		putLiveData(MotorEcu.LiveDataRequest.OilTemperature,
				analog(0x00FD, NumberType.UINT_16, 1.0 / 10, -60));
		
		putLiveData(MotorEcu.LiveDataRequest.Lambda1, analog(0x181A, NumberType.UINT_16,
				0.00061, 0));
		
		putLiveData(MotorEcu.LiveDataRequest.AirTemperature,
				analog(0x16A8, NumberType.UINT_16, 0.016787, -50.13844));
		putLiveData(MotorEcu.LiveDataRequest.AirAmbientTemperature,
				analog(0x15e5, NumberType.UINT_16, 0.016787, -50.13844));
		putLiveData(MotorEcu.LiveDataRequest.AirIntakeTemperature,
				analog(0x00AD, NumberType.UINT_16, 0.016787, -50.13844));
		putLiveData(MotorEcu.LiveDataRequest.AirChargedTemperature,
				analog(0x00AE, NumberType.UINT_16, 0.016787, -50.13844));
		putLiveData(MotorEcu.LiveDataRequest.VehicleSpeed,
				analog(0x00E5, NumberType.UINT_16, 0.003815, 0)); // km/h
		
		putLiveData(MotorEcu.LiveDataRequest.TurbochargerActuator,
				analog(0x008F, NumberType.UINT_16, 1.0 / 100, 0));
		putLiveData(MotorEcu.LiveDataRequest.EgrActuator,
				analog(0x0099, NumberType.UINT_16, 1.0 / 100, 0));
		putLiveData(MotorEcu.LiveDataRequest.SwirlFlapsActuator,
				analog(0x00E4, NumberType.UINT_16, 1.0 / 100, 0));
		putLiveData(MotorEcu.LiveDataRequest.InjectionQuantity,
				analog(0x00B5, NumberType.UINT_16, 0.003052, -100));
		putLiveData(MotorEcu.LiveDataRequest.InjectionQuantityExpected,
				analog(0x00EF, NumberType.UINT_16, 0.003052, -100));
		putLiveData(MotorEcu.LiveDataRequest.FuelTemperature,
				analog(0x00A0, NumberType.UINT_16, 0.016787, -50.13844));
		putLiveData(MotorEcu.LiveDataRequest.GlowPlugRelayActivationStatus,
				analog(0x00A6, NumberType.UINT_16, 1, 0));
		putLiveData(MotorEcu.LiveDataRequest.BatteryStateOfCharge,
				analog(0x00F1, NumberType.UINT_16, 0.004578, -100));
		putLiveData(MotorEcu.LiveDataRequest.AccelerationPedalPos,
				analog(0x0086, NumberType.UINT_16, 0.003052, 0));
		
		putLiveData(MotorEcu.LiveDataRequest.InjectionMainDuration,
				analog(0x1720, NumberType.UINT_16, 0.152594, -5000)); // us
		putLiveData(MotorEcu.LiveDataRequest.InjectionPreDuration,
				analog(0x1721, NumberType.UINT_16, 0.152594, -5000)); // us
		putLiveData(MotorEcu.LiveDataRequest.InjectionMainStartAngle,
				analog(0x16BC, NumberType.UINT_16, 0.00293, -90.35)); // deg
		
		putLiveData(MotorEcu.LiveDataRequest.LambdaVoltage1,
				analog(0x180B, NumberType.UINT_16, 0.000610958, 0)); // V
		putLiveData(MotorEcu.LiveDataRequest.AtmosphericPressure,
				analog(0x008B, NumberType.UINT_16, 0.125002, 0));
		
		// The only entry with a negative scale. The offset of 200 is paired with it, so the raw
		// reading and the result move in opposite directions.
		putLiveData(MotorEcu.LiveDataRequest.BatteryCurrent,
				analog(0x00F2, NumberType.UINT_16, -0.015259, 200)); // A
		putLiveData(MotorEcu.LiveDataRequest.GeneratorCurrent,
				analog(0x1F40, NumberType.UINT_16, 1.0 / 1, 0)); // A
		putLiveData(MotorEcu.LiveDataRequest.TorqueActual,
				analog(0x0097, NumberType.UINT_16, 0.114443, -2500)); // Nm
		putLiveData(MotorEcu.LiveDataRequest.TorqueInternalActual,
				analog(0x009F, NumberType.UINT_16, 0.114443, -2500)); // Nm
		putLiveData(MotorEcu.LiveDataRequest.TorqueInternalExpected,
				analog(0x00EE, NumberType.UINT_16, 0.114443, -2500)); // Nm
		
		// The long literal keeps the full double precision of the scale rather than a rounded
		// value like the others.
		putLiveData(MotorEcu.LiveDataRequest.OperatingHoursCounter,
				analog(0x00E6, NumberType.UINT_16, 0.027750665277777777,
						0));
		
		putLiveData(MotorEcu.LiveDataRequest.ThrottleBodyPosition,
				analog(0x00E2, NumberType.UINT_16, 1.0 / 100.0, 0));
		
		putLiveData(MotorEcu.LiveDataRequest.OilLevelShortTerm,
				analog(0x00F4, NumberType.UINT_16, 1.0 / 2, 0));
		putLiveData(MotorEcu.LiveDataRequest.OilLevelLongTerm,
				analog(0x00F5, NumberType.UINT_16, 1.0 / 2, 0));
		
		putLiveData(MotorEcu.LiveDataRequest.TransmissionActualGear,
				analog(0x148C, NumberType.UINT_16, 1, 0));
		
		putLiveData(MotorEcu.LiveDataRequest.ElectricFanPwm,
				analog(0x00A2, NumberType.UINT_16, 1.0 / 100, 0));
		
		putLiveData(MotorEcu.LiveDataRequest.FuelQuantityControlValve,
				analog(0x00BE, NumberType.UINT_16, 1.0 / 100, 0));
		putLiveData(MotorEcu.LiveDataRequest.RailPressureValveControl,
				analog(0x00C7, NumberType.UINT_16, 1.0 / 100, 0));
		
		putLiveData(MotorEcu.LiveDataRequest.Cylinder1AdjAmtMgStk,
				analog(0x177A, NumberType.UINT_16, 0.003052, -100)); // mg/stk
		putLiveData(MotorEcu.LiveDataRequest.Cylinder2AdjAmtMgStk,
				analog(0x177B, NumberType.UINT_16, 0.003052, -100)); // mg/stk
		putLiveData(MotorEcu.LiveDataRequest.Cylinder3AdjAmtMgStk,
				analog(0x177C, NumberType.UINT_16, 0.003052, -100)); // mg/stk
		putLiveData(MotorEcu.LiveDataRequest.Cylinder4AdjAmtMgStk,
				analog(0x177D, NumberType.UINT_16, 0.003052, -100)); // mg/stk
	}
	
	/**
	 * Registers a request with a command given as text. HashMap.put replaces any earlier entry for
	 * the same request, so registering a request twice keeps only the last one.
	 */
	private static final void putLiveData(MotorEcu.LiveDataRequest request, String command,
			LiveDataSpecification specification) {
		CD_CMDS.put(request, new LiveDataCommand(request, command, specification));
	}
	
	/**
	 * Builds the command by formatting LIVE_READ_TMPL with the spec's address. Only specs created
	 * with an address can be used here.
	 */
	private static final void putLiveData(MotorEcu.LiveDataRequest request,
			LiveDataSpecification specification) {
		CD_CMDS.put(request, new LiveDataCommand(request,
				LIVE_READ_TMPL.format(specification.getAddr()), specification));
	}
	
	/**
	 * Shorthand for the four-argument AnalogValueSpec constructor, which keeps the static table to
	 * one line per value. It is protected, so subclasses can build their tables the same way.
	 */
	protected static AnalogValueSpec analog(int address, NumberType numberType, double scale, double offset) {
		return new AnalogValueSpec(address, numberType, scale, offset);
	}
	
	/**
	 * Instance field initializers run after super() and before the rest of this body. The
	 * JobRequest fields below are therefore already built when registerServiceFunction receives
	 * them, even though they are declared later in the file.
	 */
	public D60M47A0(CarAdapter adapter) {
		super(adapter, new ESeriesErrorMemoryHandler());
		registerServiceFunction(SF_DPF_ADAPTATIONS_RESET);
		registerServiceFunction(SF_BATTERY_REGISTRATION);
		registerServiceFunction(SF_MAF_ADAPTATIONS_RESET);
		registerServiceFunction(SF_EGR_ADAPTATIONS_SET);
		registerServiceFunction(SF_IDLE_SPEED_ADJUST);
		registerServiceFunction(SF_DPF_PRESSURE_SENSOR_ADAPTATIONS_RESET);
		registerServiceFunction(SF_GLOW_PLUG_RELAY_CTRL);
		registerServiceFunction(SF_PRE_SUPPLY_PUMP_CTRL);
		registerServiceFunction(SF_DME_CAS_SYNC);
		registerServiceFunction(SF_EGR_ACTUATOR_CTRL);
		registerServiceFunction(SF_SWIRL_FLAPS_CTRL);
		registerServiceFunction(SF_TURBO_ACTUATOR_CTRL);
		registerServiceFunction(SF_ENGINE_FAN_CTRL);
		registerServiceFunction(SF_THROTTLE_BODY_CTRL);
		
		// The two MAF entries give only a spec, so they are read through
		// getAdaptationReadTemplate. The EGR and idle-speed entries give their read frame directly
		// and reuse the specs that their set jobs write with.
		registerAdaptationRequest(Ecu.AdaptationRequest.MafAdaptationLoad, new AnalogValueSpec(0x01AF, NumberType.SINT_16, 6, 0.000122, 0));
		registerAdaptationRequest(Ecu.AdaptationRequest.MafAdaptationIdle, new AnalogValueSpec(0x01AE, NumberType.SINT_16, 6, 0.000122, 0));
		registerAdaptationRequest(Ecu.AdaptationRequest.EgrAdaptation, "83 12 F1 30 A4 01", ADAPTATION_EGR_SPEC);
		registerAdaptationRequest(Ecu.AdaptationRequest.IdleSpeedAdjustment, "83 12 F1 30 A3 01", IDLE_SPEED_ADJUSTMENT_SPEC);
	}
	
	/**
	 * Returns the shared static map itself. Any change a caller makes to it is seen by every
	 * instance of this class.
	 */
	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return CD_CMDS;
	}
	
	/**
	 * The builder keeps commands in the order they are added, so these seven frames go out in this
	 * sequence as one job.
	 */
	final JobRequest SF_DPF_ADAPTATIONS_RESET = new JobRequest.Builder(Ecu.JobRequestType.SF_DPF_ADAPTATIONS_RESET)
			.addCmd(HexString.toBytes("87 12 F1 2E 01 42 00 00 13 88"))
			.addCmd(HexString.toBytes("86 12 F1 31 26 00 00 00 00"))
			.addCmd(HexString.toBytes("84 12 F1 31 22 00 00"))
			.addCmd(HexString.toBytes("84 12 F1 31 24 0F A0"))
			.addCmd(HexString.toBytes("86 12 F1 31 20 00 00 00 00"))
			.addCmd(HexString.toBytes("86 12 F1 31 27 00 00 00 00"))
			.addCmd(HexString.toBytes("86 12 F1 31 25 00 00 00 00"))
			.build();
	
	/**
	 * Built through the plain constructor with a one-frame command array rather than the builder.
	 */
	final JobRequest SF_BATTERY_REGISTRATION = new JobRequest(Ecu.JobRequestType.SF_BATTERY_REGISTRATION, 4,
			new byte[][] { HexString.toBytes("85 12 F1 31 30 00 10 00") });
	
	/**
	 * Writes zero to both MAF adaptation addresses, idle first and then load. It lists both MAF
	 * adaptation reads as related requests, matching the two values registered in the constructor.
	 */
	final JobRequest SF_MAF_ADAPTATIONS_RESET = new JobRequest.Builder(Ecu.JobRequestType.SF_MAF_ADAPTATIONS_RESET,
			ADAPT_PROG_VAL_TMPL.format(0x01AE, 0))
			.addCmd(ADAPT_PROG_VAL_TMPL.format(0x01AF, 0))
			.addRelatedDataRequests(Ecu.AdaptationRequest.MafAdaptationIdle)
			.addRelatedDataRequests(Ecu.AdaptationRequest.MafAdaptationLoad)
			.build();
	/**
	 * Formats an inline template with 0x21 as its first argument and 0x00 as its second. The
	 * second fills all four {B} placeholders.
	 */
	final JobRequest SF_DPF_PRESSURE_SENSOR_ADAPTATIONS_RESET = new JobRequest.Builder(
			Ecu.JobRequestType.SF_DPF_PRESSURE_SENSOR_ADAPTATIONS_RESET,
			new CommandTemplate("86 12 F1 31 {A0} {B3} {B2} {B1} {B0}").format(0x21, 0x00))
			.build();
	/**
	 * Starts with ADAPT_SET_VAL_TMPL and adds ADAPT_PROG_TMPL as a second template, both for
	 * address 0xA4. The parameter reuses ADAPTATION_EGR_SPEC, and the EGR adaptation is listed as
	 * a related request.
	 */
	final JobRequest SF_EGR_ADAPTATIONS_SET = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_EGR_ADAPTATIONS_SET,
			ADAPT_SET_VAL_TMPL, 0xA4)
			.addTemplate(ADAPT_PROG_TMPL)
			.addRelatedDataRequests(Ecu.AdaptationRequest.EgrAdaptation)
			.addParam(new JobParameter(Ecu.AdaptationRequest.EgrAdaptation, ADAPTATION_EGR_SPEC, -40.0,
					87.0, 0.0))
			.build();
	/**
	 * Built like the EGR set job, but for address 0xA3. It also lists Rpm as a related live-data
	 * request and passes 4 to minResponseLength, which the other jobs here do not set.
	 */
	private final JobRequest SF_IDLE_SPEED_ADJUST = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_IDLE_SPEED_ADJUST,
			ADAPT_SET_VAL_TMPL, 0xA3)
			.addTemplate(ADAPT_PROG_TMPL)
			.addRelatedDataRequests(MotorEcu.LiveDataRequest.Rpm)
			.addRelatedDataRequests(Ecu.AdaptationRequest.IdleSpeedAdjustment)
			.addParam(new JobParameter(Ecu.AdaptationRequest.IdleSpeedAdjustment,
					IDLE_SPEED_ADJUSTMENT_SPEC, -10.0, 200.0, 0.0))
			.minResponseLength(4)
			.build();
	/**
	 * A control job with a clean-up frame for the same address 0xC4. It sets 15 * 1000L = 15000 ms
	 * as the clean-up delay; the L suffix makes the product a long.
	 */
	final JobRequest SF_GLOW_PLUG_RELAY_CTRL = new ParametrizedJobRequest.Builder(
			Ecu.JobRequestType.SF_GLOW_PLUG_RELAY_CTRL, COMP_CTRL_TMPL, 0xC4)
			.addParam(new JobParameter(Ecu.AdaptationRequest.GlowPlugRelayActivation, COMP_CTRL_STATUS_SPEC,
					0, 1, 0))
			.addRelatedDataRequests(MotorEcu.LiveDataRequest.GlowPlugRelayActivationStatus)
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(0xC4)).setCleanUpAfterMs(15 * 1000L)
			.build();
	/**
	 * Same shape as the glow plug job for address 0xC3, with 60 * 1000L = 60000 ms as the clean-up
	 * delay. It lists no related data requests.
	 */
	final JobRequest SF_PRE_SUPPLY_PUMP_CTRL = new ParametrizedJobRequest.Builder(
			Ecu.JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL, COMP_CTRL_TMPL, 0xC3)
			.addParam(new JobParameter(Ecu.AdaptationRequest.PreSupplyPumpRelayActivation,
					COMP_CTRL_STATUS_SPEC, 0, 1, 0))
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(0xC3)).setCleanUpAfterMs(60 * 1000L)
			.build();
	/**
	 * Sets no clean-up delay, so the builder's own default applies. The swirl-flap job below is
	 * built the same way.
	 */
	final JobRequest SF_EGR_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(
			Ecu.JobRequestType.SF_EGR_ACTUATOR_CTRL, COMP_CTRL_TMPL, EGR_ACTUATOR_CTRL_SPEC.getAddr())
			.addParam(new JobParameter(Ecu.AdaptationRequest.EgrActuatorRequested,
					EGR_ACTUATOR_CTRL_SPEC, 5, 95, 5))
			.addRelatedDataRequests(MotorEcu.LiveDataRequest.EgrActuator)
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(EGR_ACTUATOR_CTRL_SPEC.getAddr())).build();
	final JobRequest SF_SWIRL_FLAPS_CTRL = new ParametrizedJobRequest.Builder(
			Ecu.JobRequestType.SF_SWIRL_FLAPS_ACTUATOR_CONTROL, COMP_CTRL_TMPL, SWIRL_FLAPS_CTRL_SPEC.getAddr())
			.addParam(new JobParameter(Ecu.AdaptationRequest.SwirlFlapActuatorRequested,
					SWIRL_FLAPS_CTRL_SPEC, 5, 95, 5))
			.addRelatedDataRequests(MotorEcu.LiveDataRequest.SwirlFlapsActuator)
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(SWIRL_FLAPS_CTRL_SPEC.getAddr())).build();
	final JobRequest SF_TURBO_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(
			Ecu.JobRequestType.SF_TURBOCHARGER_ACTUATOR_CTRL, COMP_CTRL_TMPL, TURBO_ACTUATOR_CTRL_SPEC.getAddr())
			.addParam(new JobParameter(Ecu.AdaptationRequest.TurbochargerActuatorRequested,
					TURBO_ACTUATOR_CTRL_SPEC, 5, 95, 5))
			.addRelatedDataRequests(MotorEcu.LiveDataRequest.TurbochargerActuator)
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(TURBO_ACTUATOR_CTRL_SPEC.getAddr()))
			.setCleanUpAfterMs(20 * 1000L).build();
	/**
	 * Sets 20000 ms as the clean-up delay and passes true to cleanOmissionAllowed. Its parameter
	 * is built with 10, 90, 10 where the actuator jobs use 5, 95, 5.
	 */
	final JobRequest SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(
			Ecu.JobRequestType.SF_ENGINE_FAN_CONTROL, COMP_CTRL_TMPL, ENGINE_FAN_CTRL_SPEC.getAddr())
			.addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct,
					ENGINE_FAN_CTRL_SPEC, 10, 90, 10))
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr()))
			.addRelatedDataRequests(MotorEcu.LiveDataRequest.ElectricFanPwm)
			.addRelatedDataRequests(MotorEcu.LiveDataRequest.CoolantTemperature)
			.setCleanUpAfterMs(20 * 1000L)
			.cleanOmissionAllowed(true)
			.build();
	/**
	 * Like the fan job, it sets a 20000 ms clean-up delay and allows clean-up omission. Its
	 * parameter numbers are 5, 95, 10.
	 */
	private final JobRequest SF_THROTTLE_BODY_CTRL = new ParametrizedJobRequest.Builder(
			Ecu.JobRequestType.SF_THROTTLE_BODY_CONTROL, COMP_CTRL_TMPL, THROTTLE_BODY_CONTROL_SPEC.getAddr())
			.addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct,
					THROTTLE_BODY_CONTROL_SPEC, 5, 95, 10))
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CONTROL_SPEC.getAddr()))
			.addRelatedDataRequests(MotorEcu.LiveDataRequest.ThrottleBodyPosition)
			.setCleanUpAfterMs(20 * 1000L)
			.cleanOmissionAllowed(true)
			.build();
	
	/**
	 * A two-frame job. The frame given to the builder goes first, then the one added with addCmd.
	 */
	final JobRequest SF_DME_CAS_SYNC = new JobRequest.Builder(Ecu.JobRequestType.SF_DME_CAS_SYNC,
			HexString.toBytes("83 12 F1 31 83 01"))
			.addCmd(HexString.toBytes("82 12 F1 21 06"))
			.build();
	
	/**
	 * Sends one fixed frame and passes 7 to sendReceive. The result is marked OK whenever
	 * sendReceive returns, and IOException or EcuException from the adapter propagate to the
	 * caller.
	 */
	@Override
	public JobResult dpfStatus() throws IOException, EcuException {
		byte[] request = HexString.toBytes("83 12 F1 30 50 01 07");
		byte[] response = adapter.sendReceive(request, 7);
		return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, "Not implemented", request, response);
	}
	
	/**
	 * Sends a single fixed frame, passing 4 to sendReceive. It reports OK with the request and
	 * response bytes, and does not examine the response contents.
	 */
	@Override
	public JobResult dpfRegenRequest() throws IOException, EcuException {
		byte[] request = HexString.toBytes("84 12 F1 31 24 4E 20");
		byte[] response = adapter.sendReceive(request, 4);
		return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, request, response);
	}
	
	/**
	 * Same pattern as dpfRegenRequest, but with a different fixed frame and 5 passed to
	 * sendReceive.
	 */
	@Override
	public JobResult dpfRegenCancelRequest() throws IOException, EcuException {
		byte[] request = HexString.toBytes("84 12 F1 31 24 00 00");
		byte[] response = adapter.sendReceive(request, 5);
		return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, request, response);
	}
	
	/**
	 * Used by the base class for adaptation reads registered with only a spec, such as the two MAF
	 * entries in the constructor.
	 */
	@Override
	protected CommandTemplate getAdaptationReadTemplate() {
		return ADAPT_READ_TMPL;
	}
	
}
