/*
 * Describes one diesel engine control unit to the shared ECU framework: which addresses to read
 * for live data, which service jobs it offers, and how to run a DPF regeneration request. A static
 * initializer fills one map from each LiveDataRequest to a ready read command, built from
 * LIVE_READ_TMPL and a value spec. The constructor builds the service-function jobs from the
 * command templates and specs, then registers them and three adaptation specs with the superclass.
 * The overridden hooks hand the superclass the map, the adaptation read template, fixed
 * injector-adjustment commands and three power-management flags, all false.
 */
package pl.pw.edek.ecu.dde.g.d9x;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.NopChecksumCalc;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.adapter.exceptoins.MalformedDataException;
import pl.pw.edek.adapter.protocol.parser.ObdDCanMessageParser;
import pl.pw.edek.ecu.dde.diesel.FSeriesLiveDataBlockAdapter;
import pl.pw.edek.ecu.engine.diesel.B57DieselEngine;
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
import pl.pw.edek.interf.ecu.cbs.GSeriesCbs6Handler;
import pl.pw.edek.interf.ecu.pm.FSeriesPmHandler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.BooleanValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class D94BX7A0 extends MotorEcuDiesel implements B57DieselEngine,
		FSeriesLiveDataBlockAdapter, GSeriesCbs6Handler, FSeriesPmHandler {

	/**
	 * Read template for live data; putLiveDataCommand fills it with a spec's address and the byte
	 * count of its raw type.
	 */
	protected static final CommandTemplate LIVE_READ_TMPL = new CommandTemplate(
			"88 12 F1 2C 01 F3 03 {A1} {A0} 01 {B0}");

	private static final CommandTemplate ADAPT_READ_TMPL = new CommandTemplate(
			"83 12 F1 22 {A1} {A0}");

	/**
	 * Component-control template; every control job below sends it with its spec's address, and
	 * its cleanup command is COMP_CTRL_END_TMPL at that same address.
	 */
	protected static final CommandTemplate COMP_CTRL_TMPL = new CommandTemplate(
			"86 12 F1 2F {A1} {A0} 03 {B1} {B0}");

	protected static final CommandTemplate COMP_CTRL_TIME_TMPL = new CommandTemplate(
			"87 12 F1 2F {A1} {A0} 03 {B1} {B0} {C0}");

	protected static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate(
			"84 12 F1 2F {A1} {A0} 00");

	/**
	 * ADAPT_PROG_TMPL and ADAPT_SET_TMPL hold the same byte pattern; the EGR adaptation job uses
	 * both, the idle-speed job only the first.
	 */
	private static final CommandTemplate ADAPT_PROG_TMPL = new CommandTemplate(
			"85 12 F1 2E {A1} {A0} {B1} {B0}");

	private static final CommandTemplate ADAPT_SET_TMPL = new CommandTemplate(
			"85 12 F1 2E {A1} {A0} {B1} {B0}");

	/**
	 * The literal 6 in these specs equals DATA_OFFSET, which is declared further down and passed
	 * by analog() for the live-data specs.
	 */
	private static final LiveDataSpecification EGR_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(
			24766, NumberType.SINT_16, 6, 0.01220703125, 0.0);
	private static final LiveDataSpecification SWIRL_FLAPS_CTRL_SPEC = new AnalogValueSpec(
			24764, NumberType.SINT_16, 6, 0.01220703125, 0.0);

	private static final LiveDataSpecification ENGINE_MOUNT_CTRL_SPEC = new AnalogValueSpec(
			24754, NumberType.SINT_16, 6, 0.01220703125, 0.0);

	private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC = new AnalogValueSpec(
			24794, NumberType.SINT_16, 6, 0.01, 0.0);
	private static final LiveDataSpecification IDLE_SPEED_ADJUSTMENT_SPEC = new AnalogValueSpec(
			24560, NumberType.SINT_16, 6, 0.5, 0.0);
	/**
	 * Used both as the EGR adaptation job's parameter spec and in the adaptation registration in
	 * the constructor, so changing it affects reading and writing alike.
	 */
	private static final LiveDataSpecification ADAPTATION_EGR_SPEC = new AnalogValueSpec(
			24514, NumberType.SINT_16, 6, 0.0001220703125, 0.0);
	private static final LiveDataSpecification TURBO_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(
			24758, NumberType.SINT_16, 6, 0.0122, 0.0);
	/**
	 * Shared by the pre-supply pump control job and the PreSupplyFuelPumpRateRequested adaptation
	 * registration.
	 */
	private static final LiveDataSpecification PRE_SUPPLY_FUEL_PUMP_REQ_SPEC = new AnalogValueSpec(
			24831, NumberType.SINT_16, 6, 0.01, 0.0);
	private static final LiveDataSpecification THROTTLE_BODY_CONTROL_SPEC = new AnalogValueSpec(
			24618, NumberType.SINT_16, 6, 0.0122, 0.0);

	/**
	 * Instance fields, assigned once in the constructor and then passed to registerServiceFunction
	 * there.
	 */
	final JobRequest SF_BATTERY_REGISTRATION;
	final JobRequest SF_EGR_ACTUATOR_CTRL;
	final JobRequest SF_SWIRL_FLAPS_CTRL;
	final JobRequest SF_ENGINE_MOUNT_CTRL;
	final JobRequest SF_ENGINE_FAN_CTRL;

	private final JobRequest SF_IDLE_SPEED_ADJUST;
	final JobRequest SF_EGR_ADAPTATIONS_SET;
	final JobRequest SF_GLOW_PLUG_RELAY_CTRL;
	final JobRequest SF_DPF_ADAPTATIONS_RESET;

	private final JobRequest SF_TURBO_ACTUATOR_CTRL;
	final JobRequest SF_PRE_SUPPLY_PUMP_CTRL;
	final JobRequest SF_THROTTLE_BODY_CTRL;

	/**
	 * Passed as the offset to every spec that analog() builds and to each BooleanValueSpec in the
	 * static block.
	 */
	private static final int DATA_OFFSET = 6;
	/**
	 * Static, so one map serves every instance; it is filled once by the static initializer and
	 * handed out as is by getEcuLiveDataCommands.
	 */
	private static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

	/**
	 * Shortcut that fixes the offset to DATA_OFFSET, so the table below only lists address, type,
	 * multiplicand and diff.
	 */
	private static AnalogValueSpec analog(int addr, NumberType type,
			double multiplicand, double diff) {
		return new AnalogValueSpec(addr, type, DATA_OFFSET, multiplicand, diff);
	}

	/**
	 * Builds the read command from the spec itself, so the request bytes always match the spec's
	 * address and raw type size; putting a key again replaces its earlier entry.
	 */
	private static void putLiveDataCommand(LiveDataRequest pid,
			LiveDataSpecification specification) {
		CD_CMDS.put(
				pid,
				new LiveDataCommand(pid, LIVE_READ_TMPL.format(
						specification.getAddr(),
						specification.getRawDataType().getNoOfBytes()),
						specification));
	}

	/**
	 * Stores a caller-supplied hex command as given, without formatting LIVE_READ_TMPL.
	 */
	private static void putLiveDataCommand(LiveDataRequest pid, String hex,
			LiveDataSpecification specification) {
		CD_CMDS.put(pid, new LiveDataCommand(pid, hex, specification));
	}

	static {
		// Map keys must be distinct; two keys may share one address, as AirIntakeTemperature and
		// AirChargedTemperature do with 0x4213.
		putLiveDataCommand(LiveDataRequest.BatteryVoltage,
				analog(0x424E, NumberType.SINT_16, 0.02, 0.0));

		// 2 bytes
		putLiveDataCommand(LiveDataRequest.Rpm, analog(0x42B1,
				NumberType.SINT_16, 0.5, 0.0));

		// 4 bytes
		putLiveDataCommand(LiveDataRequest.Mileage, analog(0x426D,
				NumberType.UINT_32, 1.0, 0.0));

		// The temperature entries all pair a multiplicand of 0.1 with a diff of -273.14.
		putLiveDataCommand(LiveDataRequest.CoolantTemperature, analog(0x4256,
				NumberType.SINT_16, 0.1, -273.14));
		putLiveDataCommand(LiveDataRequest.AirMassActual, analog(0x420B,
				NumberType.SINT_16, 0.1, 0.0));

		putLiveDataCommand(LiveDataRequest.AirMassKgh, analog(0x4207,
				NumberType.SINT_16, 0.1, 0.0));

		putLiveDataCommand(LiveDataRequest.AirMassExpected, analog(0x4223,
				NumberType.SINT_16, 0.1, 0.0));

		putLiveDataCommand(LiveDataRequest.BoostPressureActual, analog(0x4210,
				NumberType.SINT_16, 1.0, 0.0));

		putLiveDataCommand(LiveDataRequest.BoostPressureExpected, analog(
				0x43C0, NumberType.SINT_16, 1.0, 0.0));

		putLiveDataCommand(LiveDataRequest.RailPressureActual, analog(0x4413,
				NumberType.SINT_16, 0.1, 0.0));

		putLiveDataCommand(LiveDataRequest.RailPressureExpected, analog(0x440F,
				NumberType.SINT_16, 0.1, 0.0));

		putLiveDataCommand(LiveDataRequest.ExhaustGasTempCat1, analog(0x42FF,
				NumberType.SINT_16, 0.1, -273.14));

		putLiveDataCommand(
				LiveDataRequest.ExhaustGasTempDpf,
				analog(0x4300, NumberType.SINT_16, 0.1,
						-273.14));

		putLiveDataCommand(LiveDataRequest.NOxConcentration1, analog(0x4A76,
				NumberType.SINT_16, 1.0, 0.0));

		putLiveDataCommand(LiveDataRequest.NOxConcentration2, analog(0x4A8A,
				NumberType.SINT_16, 1.0, 0.0));

		putLiveDataCommand(LiveDataRequest.DpfAshMass, analog(0x43E5,
				NumberType.SINT_16, 0.01, 0.0));

		putLiveDataCommand(LiveDataRequest.DpfSootMass, analog(0x43E6,
				NumberType.SINT_16, 0.01, 0.0));

		putLiveDataCommand(LiveDataRequest.DpfSootMassSimulated, analog(0x43EA,
				NumberType.SINT_16, 0.01, 0.0));

		// The four DPF flags are BooleanValueSpecs, each read with its own raw type and a match
		// rule instead of a scale factor.
		putLiveDataCommand(LiveDataRequest.DpfRegenerationRequested,
				new BooleanValueSpec(0x43FF, NumberType.UINT_8, DATA_OFFSET,
						BooleanValueSpec.multipleMatch(4, 5, 6)));

		// UINT_32 here makes the read command ask for four bytes, like the Mileage entry above.
		putLiveDataCommand(LiveDataRequest.DpfRegenerationActive, new BooleanValueSpec(
				0x4261, NumberType.UINT_32, DATA_OFFSET, BooleanValueSpec
						.maskMatch(0x02, 0x08, 0x10)));

		putLiveDataCommand(
				LiveDataRequest.DpfRegenerationLocked,
				new BooleanValueSpec(0x4402, NumberType.UINT_8, DATA_OFFSET,
						BooleanValueSpec.rangeMatch(1, 255)));

		putLiveDataCommand(LiveDataRequest.DpfRegenerationInterrupted,
				new BooleanValueSpec(0x4401, NumberType.UINT_16, DATA_OFFSET,
						BooleanValueSpec.byteMatch(6, 0x00)));

		putLiveDataCommand(LiveDataRequest.DpfDiffPressureMeasured, analog(
				0x4876, NumberType.SINT_16, 1.0, 0.0));

		putLiveDataCommand(LiveDataRequest.DpfDiffPressureCorrected, analog(
				0x42D1, NumberType.SINT_16, 1.0, -0.0));

		putLiveDataCommand(LiveDataRequest.DpfDiffPressure, analog(0x42D8,
				NumberType.UINT_16, 1.0, 0.0));

		putLiveDataCommand(LiveDataRequest.DpfDiffPressureOffset, analog(
				0x42D3, NumberType.UINT_16, 1.0, 0.0));

		putLiveDataCommand(LiveDataRequest.ExhaustPressureBeforeDpf, analog(
				0x42D2, NumberType.SINT_16, 1.0, 0.0));

		putLiveDataCommand(LiveDataRequest.DpfDistSinceSuccessfulReg, analog(
				0x43F9, NumberType.SINT_32, 0.001, 0.0));

		putLiveDataCommand(LiveDataRequest.DpfAvgDistBetweenReg, analog(0x43E0,
				NumberType.UINT_16, 1.0, 0.0));

		putLiveDataCommand(LiveDataRequest.DpfTotalRemainingDistance, analog(
				0x43BC, NumberType.SINT_16, 10.0, 0.0));

		putLiveDataCommand(LiveDataRequest.OilTemperature, analog(0x4A07,
				NumberType.SINT_16, 0.1, -273.14));

		putLiveDataCommand(LiveDataRequest.Lambda1, analog(0x436D,
				NumberType.SINT_16, 0.001, 0.0));

		putLiveDataCommand(LiveDataRequest.AirTemperature, analog(0x4845,
				NumberType.SINT_16, 0.1, -273.14));

		putLiveDataCommand(LiveDataRequest.AirAmbientTemperature, analog(
				0x42B0, NumberType.SINT_16, 0.1, -273.14));

		putLiveDataCommand(LiveDataRequest.AirIntakeTemperature, analog(0x4213,
				NumberType.SINT_16, 0.1, -273.14));

		putLiveDataCommand(LiveDataRequest.AirChargedTemperature, analog(
				0x4213, NumberType.SINT_16, 0.1, -273.14));

		putLiveDataCommand(LiveDataRequest.VehicleSpeed, analog(0x4462,
				NumberType.SINT_16, 0.01, 0.0));

		putLiveDataCommand(LiveDataRequest.TurbochargerActuator, analog(0x4CBF,
				NumberType.SINT_16, 0.01, 0.0));

		putLiveDataCommand(LiveDataRequest.EgrActuator, analog(0x459D,
				NumberType.SINT_16, 0.01, 0.0));

		putLiveDataCommand(LiveDataRequest.EgrActuatorPosition, analog(0x459E,
				NumberType.SINT_16, 0.01220703, 0.0));

		putLiveDataCommand(LiveDataRequest.SwirlFlapsActuator, analog(0x45AE,
				NumberType.SINT_16, 0.01, 0.0));

		putLiveDataCommand(LiveDataRequest.InjectionQuantity, analog(0x4339,
				NumberType.SINT_16, 0.01, 0.0));

		putLiveDataCommand(LiveDataRequest.InjectionQuantityExpected, analog(
				0x433D, NumberType.SINT_16, 0.01, 0.0));

		putLiveDataCommand(LiveDataRequest.FuelTemperature, analog(0x4321,
				NumberType.SINT_16, 0.1, -273.14));

		putLiveDataCommand(LiveDataRequest.FuelPressureLowStage, analog(0x43B0,
				NumberType.SINT_16, 1.0, 0.0));

		putLiveDataCommand(LiveDataRequest.DpfNumberOfSuccessfulRegenerations,
				analog(0x43F7, NumberType.UINT_16, 1.0, 0.0));

		putLiveDataCommand(LiveDataRequest.GlowPlugsPowerConsumption, analog(
				0x45F9, NumberType.SINT_16, 0.05, 0.0));

		putLiveDataCommand(LiveDataRequest.TransmissionOilTemp, analog(0x4457,
				NumberType.SINT_16, 0.1, -273.14));

		putLiveDataCommand(LiveDataRequest.AccelerationPedalPos, analog(0x4231,
				NumberType.SINT_16, 0.01220703, 0.0));

		putLiveDataCommand(LiveDataRequest.InjectionMainDuration, analog(
				0x4340, NumberType.SINT_16, 0.4, 0.0));

		putLiveDataCommand(LiveDataRequest.InjectionPreDuration, analog(0x4341,
				NumberType.SINT_16, 0.4, 0.0));

		putLiveDataCommand(LiveDataRequest.InjectionMainStartAngle,
				analog(0x45A2, NumberType.SINT_16, 0.02197266, 0.0));

		putLiveDataCommand(LiveDataRequest.FuelLevel, analog(0x4320,
				NumberType.SINT_16, 0.01, 0.0));

		putLiveDataCommand(LiveDataRequest.AtmosphericPressure, analog(0x42AF,
				NumberType.SINT_16, 1.0, 0.0));

		putLiveDataCommand(LiveDataRequest.PreSupplyFuelPumpRateActual,
				analog(0x4406, NumberType.SINT_16, 0.01, 0.0));

		// The battery and generator current entries use addresses in the 0xED range, unlike the
		// 0x4xxx range of most entries.
		putLiveDataCommand(LiveDataRequest.BatteryCurrent, analog(0xED02,
				NumberType.UINT_16, 1.0, 0.0));

		putLiveDataCommand(LiveDataRequest.GeneratorCurrent, analog(0xED19,
				NumberType.SINT_16, 0.125, 0.0));

		putLiveDataCommand(LiveDataRequest.TorqueActual, analog(0x4204,
				NumberType.SINT_16, 0.1, 0.0));

		putLiveDataCommand(LiveDataRequest.TorqueInternalActual, analog(0x4409,
				NumberType.SINT_16, 0.1, 0.0));

		putLiveDataCommand(LiveDataRequest.TorqueInternalExpected, analog(
				0x4206, NumberType.SINT_16, 0.1, 0.0));

		// The multiplicand reduces to 8 / 28800 = 1 / 3600, about 0.000278 per raw count.
		putLiveDataCommand(LiveDataRequest.OperatingHoursCounter, analog(0x42AB,
				NumberType.UINT_32, 8.0 / (60.0 * 60.0 * 8.0), 0.0));

		putLiveDataCommand(LiveDataRequest.ThrottleBodyPosition, analog(0x45BC,
				NumberType.SINT_16, 0.01220703, 0.0));

		putLiveDataCommand(LiveDataRequest.ThrottleBodyPositionExpected,
				analog(0x4760, NumberType.SINT_16, 0.01220703, 0.0));

		putLiveDataCommand(LiveDataRequest.OilLevel, analog(0xEF08,
				NumberType.UINT_16, 293.0e-3, 0.0));

		// SINT_8 makes this the only entry whose read asks for a single byte.
		putLiveDataCommand(LiveDataRequest.TransmissionActualGear, analog(
				0x4456, NumberType.SINT_8, 1.0, 0.0));

		putLiveDataCommand(LiveDataRequest.ElectricFanPwm, analog(0x60DA,
				NumberType.SINT_16, 0.01, 0.0));

		putLiveDataCommand(LiveDataRequest.FuelQuantityControlValve, analog(
				0x51E6, NumberType.SINT_16, 0.01, 0.0));

		putLiveDataCommand(LiveDataRequest.RailPressureValveControl, analog(
				0x43D4, NumberType.UINT_16, 0.01, 0.0));

		// The six cylinder entries share type, multiplicand and diff and differ only in address;
		// cylinder 1 sits at 0x4365, cylinders 2 to 6 at 0x4C71 to 0x4C75.
		putLiveDataCommand(
				LiveDataRequest.Cylinder1AdjAmtMgStk,
				analog(0x4365, NumberType.UINT_16, 0.003052, -100.0));
		putLiveDataCommand(
				LiveDataRequest.Cylinder2AdjAmtMgStk,
				analog(0x4C71, NumberType.UINT_16, 0.003052, -100.0));
		putLiveDataCommand(
				LiveDataRequest.Cylinder3AdjAmtMgStk,
				analog(0x4C72, NumberType.UINT_16, 0.003052, -100.0));
		putLiveDataCommand(
				LiveDataRequest.Cylinder4AdjAmtMgStk,
				analog(0x4C73, NumberType.UINT_16, 0.003052, -100.0));
		putLiveDataCommand(
				LiveDataRequest.Cylinder5AdjAmtMgStk,
				analog(0x4C74, NumberType.UINT_16, 0.003052, -100.0));
		putLiveDataCommand(
				LiveDataRequest.Cylinder6AdjAmtMgStk,
				analog(0x4C75, NumberType.UINT_16, 0.003052, -100.0));
	}

	/**
	 * Builds and registers every service job and adaptation spec; the jobs read the static specs
	 * and templates, which class initialization has set up before this runs.
	 */
	public D94BX7A0(CarAdapter adapter) {
		// Must come first: registerServiceFunction and registerAdaptationRequest below are
		// superclass methods that rely on the adapter set here.
		super(adapter);
		SF_BATTERY_REGISTRATION = new JobRequest(
				JobRequestType.SF_BATTERY_REGISTRATION, 4,
				HexString.toBytes("87 12 F1 31 01 F0 30 00 10 00"));
		// Control jobs share one pattern: COMP_CTRL_TMPL at the spec address, one JobParameter on
		// the spec, related live-data requests, and a cleanup command built from
		// COMP_CTRL_END_TMPL at the same address.
		SF_EGR_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(
				JobRequestType.SF_EGR_ACTUATOR_CTRL, COMP_CTRL_TMPL,
				EGR_ACTUATOR_CTRL_SPEC.getAddr())
				.addParam(
						new JobParameter(
								AdaptationRequest.EgrActuatorRequested,
								EGR_ACTUATOR_CTRL_SPEC, 5.0, 95.0, 5.0))
				.addRelatedDataRequests(LiveDataRequest.EgrActuator)
				.cleanUpCmd(
						COMP_CTRL_END_TMPL.format(EGR_ACTUATOR_CTRL_SPEC
								.getAddr())).build();
		SF_SWIRL_FLAPS_CTRL = new ParametrizedJobRequest.Builder(
				JobRequestType.SF_SWIRL_FLAPS_ACTUATOR_CONTROL,
				COMP_CTRL_TMPL, SWIRL_FLAPS_CTRL_SPEC.getAddr())
				.addParam(
						new JobParameter(
								AdaptationRequest.SwirlFlapActuatorRequested,
								SWIRL_FLAPS_CTRL_SPEC, 5.0, 95.0, 5.0))
				.addRelatedDataRequests(LiveDataRequest.SwirlFlapsActuator)
				.cleanUpCmd(
						COMP_CTRL_END_TMPL.format(SWIRL_FLAPS_CTRL_SPEC
								.getAddr())).build();
		// Cleanup is scheduled 20000 ms, that is 20 seconds, after the job.
		SF_ENGINE_MOUNT_CTRL = new ParametrizedJobRequest.Builder(
				JobRequestType.SF_ENGINE_MOUNT_CONTROL, COMP_CTRL_TMPL,
				ENGINE_MOUNT_CTRL_SPEC.getAddr())
				.addParam(
						new JobParameter(
								AdaptationRequest.ControlValueRequestedPct,
								ENGINE_MOUNT_CTRL_SPEC, 5.0, 95.0, 5.0))
				.cleanUpCmd(
						COMP_CTRL_END_TMPL.format(ENGINE_MOUNT_CTRL_SPEC
								.getAddr())).setCleanUpAfterMs(20000).build();
		// The parameter uses 10.0, 90.0 and 10.0 where most other control jobs use 5.0, 95.0 and
		// 5.0; cleanOmissionAllowed is set here and on the throttle job only.
		SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(
				JobRequestType.SF_ENGINE_FAN_CONTROL, COMP_CTRL_TMPL,
				ENGINE_FAN_CTRL_SPEC.getAddr())
				.addParam(
						new JobParameter(
								AdaptationRequest.ControlValueRequestedPct,
								ENGINE_FAN_CTRL_SPEC, 10.0, 90.0, 10.0))
				.cleanUpCmd(
						COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC
								.getAddr()))
				.addRelatedDataRequests(LiveDataRequest.ElectricFanPwm)
				.addRelatedDataRequests(LiveDataRequest.CoolantTemperature)
				.setCleanUpAfterMs(20000).cleanOmissionAllowed(true).build();
		// Uses the programming template rather than a control template, so it has no cleanup
		// command; it also lists its own adaptation request among the related data requests.
		SF_IDLE_SPEED_ADJUST = new ParametrizedJobRequest.Builder(
				JobRequestType.SF_IDLE_SPEED_ADJUST, ADAPT_PROG_TMPL,
				IDLE_SPEED_ADJUSTMENT_SPEC.getAddr())
				.addRelatedDataRequests(LiveDataRequest.Rpm)
				.addRelatedDataRequests(AdaptationRequest.IdleSpeedAdjustment)
				.addParam(
						new JobParameter(
								AdaptationRequest.IdleSpeedAdjustment,
								IDLE_SPEED_ADJUSTMENT_SPEC, -10.0, 200.0, 0.0))
				.minResponseLength(4).build();
		// addTemplate adds ADAPT_SET_TMPL as a second template next to ADAPT_PROG_TMPL.
		SF_EGR_ADAPTATIONS_SET = new ParametrizedJobRequest.Builder(
				JobRequestType.SF_EGR_ADAPTATIONS_SET, ADAPT_PROG_TMPL,
				ADAPTATION_EGR_SPEC.getAddr())
				.addTemplate(ADAPT_SET_TMPL)
				.addRelatedDataRequests(AdaptationRequest.EgrAdaptation)
				.addParam(
						new JobParameter(AdaptationRequest.EgrAdaptation,
								ADAPTATION_EGR_SPEC, -1.0, 1.0, 0.0))
				.minResponseLength(6).build();
		// The address 0x60df is written literally twice, for the control and for the cleanup
		// command, so both must change together; COMP_CTRL_STATUS_SPEC is inherited from a
		// supertype.
		SF_GLOW_PLUG_RELAY_CTRL = new ParametrizedJobRequest.Builder(
				JobRequestType.SF_GLOW_PLUG_RELAY_CTRL, COMP_CTRL_TMPL, 0x60df)
				.addParam(
						new JobParameter(
								AdaptationRequest.GlowPlugRelayActivation,
								COMP_CTRL_STATUS_SPEC, 0.0, 1.0, 0.0))
				.addRelatedDataRequests(LiveDataRequest.GlowPlugsPowerConsumption)
				.cleanUpCmd(COMP_CTRL_END_TMPL.format(0x60df))
				.setCleanUpAfterMs(15000).build();
		// A plain JobRequest with one fixed command and no parameters, related data or cleanup.
		SF_DPF_ADAPTATIONS_RESET = new JobRequest.Builder(
				JobRequestType.SF_DPF_ADAPTATIONS_RESET)
				.addCmd(HexString.toBytes("80 12 F1 64 31 01 F5 71 03 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00"))
				.build();
		SF_TURBO_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(
				JobRequestType.SF_TURBOCHARGER_ACTUATOR_CTRL, COMP_CTRL_TMPL,
				TURBO_ACTUATOR_CTRL_SPEC.getAddr())
				.addParam(
						new JobParameter(
								AdaptationRequest.TurbochargerActuatorRequested,
								TURBO_ACTUATOR_CTRL_SPEC, 5.0, 95.0, 5.0))
				.addRelatedDataRequests(LiveDataRequest.TurbochargerActuator)
				.cleanUpCmd(
						COMP_CTRL_END_TMPL.format(TURBO_ACTUATOR_CTRL_SPEC
								.getAddr())).setCleanUpAfterMs(20000).build();
		// The last JobParameter argument evaluates to 80; cleanup runs after 60000 ms, the longest
		// delay here.
		SF_PRE_SUPPLY_PUMP_CTRL = new ParametrizedJobRequest.Builder(
				JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL, COMP_CTRL_TMPL,
				PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr())
				.addParam(
						new JobParameter(
								AdaptationRequest.PreSupplyFuelPumpRateRequested,
								PRE_SUPPLY_FUEL_PUMP_REQ_SPEC, 10.0, 90.0, (50 + 30)))
				.addRelatedDataRequests(LiveDataRequest.PreSupplyFuelPumpRateActual)
				.cleanUpCmd(
						COMP_CTRL_END_TMPL
								.format(PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr()))
				.setCleanUpAfterMs(60000).build();
		SF_THROTTLE_BODY_CTRL = new ParametrizedJobRequest.Builder(
				JobRequestType.SF_THROTTLE_BODY_CONTROL, COMP_CTRL_TMPL,
				THROTTLE_BODY_CONTROL_SPEC.getAddr())
				.addParam(
						new JobParameter(
								AdaptationRequest.ControlValueRequestedPct,
								THROTTLE_BODY_CONTROL_SPEC, 5.0, 95.0, 10.0))
				.cleanUpCmd(
						COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CONTROL_SPEC
								.getAddr()))
				.addRelatedDataRequests(LiveDataRequest.ThrottleBodyPosition)
				.setCleanUpAfterMs(20000).cleanOmissionAllowed(true).build();
		// Every job built above is registered here, twelve in all; a job left out of this list
		// would be built but not registered.
		registerServiceFunction(SF_DPF_ADAPTATIONS_RESET);
		registerServiceFunction(SF_BATTERY_REGISTRATION);
		registerServiceFunction(SF_IDLE_SPEED_ADJUST);
		registerServiceFunction(SF_EGR_ADAPTATIONS_SET);
		registerServiceFunction(SF_EGR_ACTUATOR_CTRL);
		registerServiceFunction(SF_SWIRL_FLAPS_CTRL);
		registerServiceFunction(SF_ENGINE_MOUNT_CTRL);
		registerServiceFunction(SF_ENGINE_FAN_CTRL);
		registerServiceFunction(SF_GLOW_PLUG_RELAY_CTRL);
		registerServiceFunction(SF_TURBO_ACTUATOR_CTRL);
		registerServiceFunction(SF_PRE_SUPPLY_PUMP_CTRL);
		registerServiceFunction(SF_THROTTLE_BODY_CTRL);
		// Each of these adaptation specs is also used by a job parameter above.
		registerAdaptationRequest(AdaptationRequest.EgrAdaptation,
				ADAPTATION_EGR_SPEC);
		registerAdaptationRequest(AdaptationRequest.IdleSpeedAdjustment,
				IDLE_SPEED_ADJUSTMENT_SPEC);
		registerAdaptationRequest(
				AdaptationRequest.PreSupplyFuelPumpRateRequested,
				PRE_SUPPLY_FUEL_PUMP_REQ_SPEC);
	}

	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return CD_CMDS;
	}

	@Override
	public JobResult dpfRegenRequest() throws IOException, EcuException {
		byte[] resp = adapter.sendReceive(
				HexString.toBytes("83 12 F1 22 5F B4"), 72);

		final byte[] data;

		ObdDCanMessageParser p = new ObdDCanMessageParser(
				new NopChecksumCalc());
		p.addBytes(resp);

		if (!p.isMessageComplete()) {
			throw new EcuException("Incomplete ECU response");
		}

		try {
			data = p.getMessage().getData();
		} catch (MalformedDataException e) {
			throw new EcuException(e.getMessage());
		}

		// Java bytes are signed, so 0xB4 compares as -0x4c; data[1] and data[2] must match the
		// last two request bytes.
		if (data[1] != 0x5f || data[2] != -0x4c) {
			throw new EcuException("Incorrect ECU response");
		}

		// The patched block is reused as the write payload: byte 0 becomes 0x2e, bytes 46 and 47
		// are overwritten and 66 to 69 are cleared. Indexing up to 69 needs at least 70 data
		// bytes, otherwise an ArrayIndexOutOfBoundsException is thrown.
		data[0] = 0x2e;
		data[46] = 0x4e;
		data[47] = 0x20;
		data[66] = 0;
		data[67] = 0;
		data[68] = 0;
		data[69] = 0;

		// Frames the payload with header bytes 80 12 F1 and a length byte; write(int) keeps only
		// the low 8 bits of data.length.
		ByteArrayOutputStream os = new ByteArrayOutputStream(data.length + 4);
		os.write(0x80);
		os.write(0x12);
		os.write(0xf1);
		os.write(data.length);
		os.write(data);

		final byte[] writedata = os.toByteArray();

		// The reply to the write is not parsed or checked; it is only returned with the patched
		// data in the JobResult.
		resp = adapter.sendReceive(writedata, 4);

		return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, data, resp);
	}

	@Override
	protected byte[] getInjAdjPrcStartCommand() {
		return HexString.toBytes("85 12 F1 31 01 F0 55 00");
	}

	@Override
	protected byte[] getInjAdjPrcEndCommand() {
		return HexString.toBytes("84 12 F1 31 02 F0 55");
	}

	@Override
	public boolean isPowerManagementField1Supported() {
		return false;
	}

	@Override
	public boolean isPowerManagementField2Supported() {
		return false;
	}

	@Override
	protected CommandTemplate getAdaptationReadTemplate() {
		return ADAPT_READ_TMPL;
	}

	@Override
	public boolean isPowerManagementSupported() {
		return false;
	}
}
