/*
 * Defines the engine ECU's live-data table and its service jobs. A static table maps each
 * live-data request to a read command and a scaling spec. The read command is made by filling
 * LIVE_READ_TMPL with the value's address and byte count, and getEcuLiveDataCommands hands that
 * table to the base class. Instance fields build the fan, throttle, air-flap and adaptation-reset
 * jobs. The constructor registers them after the base constructor has run.
 */
package pl.pw.edek.ecu.dme.fseries.dme;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.dme.FSeriesDmeLiveDataBlockAdapter;
import pl.pw.edek.ecu.engine.petrol.B58PetrolEngine;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.cbs.FSeriesCbsHandler;
import pl.pw.edek.interf.ecu.pm.FSeriesPmHandler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.ChoiceDataFormatter;
import pl.pw.edek.interf.livedata.ChoiceValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

/**
 * F-series DME for the B58 petrol engine.
 */
public class DME98_R extends MotorEcu implements B58PetrolEngine, FSeriesCbsHandler, FSeriesDmeLiveDataBlockAdapter, FSeriesPmHandler {
	/**
	 * Offset passed to every AnalogValueSpec in this class and returned by getEcuLiveDataOffset,
	 * so the two must stay equal. ADAPT_RESET_SPEC uses offset 0 instead.
	 */
	private static final int DATA_OFFSET = 6;
	
	/**
	 * Filled only by the static block through ld and returned as is, so every instance shares this
	 * one map. A second ld call for the same request replaces the earlier entry.
	 */
	private static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

	/**
	 * ld formats this with the spec address first and the raw type's byte count second. For
	 * example, BatteryVoltage passes 0x586A and the byte count of SINT_16.
	 */
	private static final CommandTemplate LIVE_READ_TMPL = new CommandTemplate("88 12 F1 2C 01 F3 00 {A1} {A0} 01 {B0}");
	/**
	 * Used by all three component-control jobs, each built with its own component address.
	 */
	private static final CommandTemplate COMP_CTRL_1_TMPL = new CommandTemplate("86 12 F1 2F {A1} {A0} 03 {B1} {B0}");
	/**
	 * Formatted only with the address, and given as the clean-up command that ends the matching
	 * control job.
	 */
	private static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("84 12 F1 2F {A1} {A0} 00");
	/**
	 * Has three {B} slots, which matches the 24-bit mask limit set on the adaptation-reset job's
	 * parameter.
	 */
	private static final CommandTemplate ADAPT_RESET_TMPL = new CommandTemplate("87 12 F1 31 01 F0 30 {B2} {B1} {B0}");
	
	/**
	 * Supplies both the 0x60DA address for the fan job and the parameter's scale. With factor
	 * 100/65536, a raw 32768 corresponds to 50.0.
	 */
	private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC = new AnalogValueSpec(0x60DA, NumberType.UINT_16, DATA_OFFSET, 100.0 / 65536.0, 0.0);
	/**
	 * Factor 100/4096, so a raw 2048 corresponds to 50.0 and a raw 4096 to 100.0.
	 */
	private static final LiveDataSpecification THROTTLE_BODY_CTRL_SPEC = new AnalogValueSpec(0x602A, NumberType.UINT_16, DATA_OFFSET, 100.0 / 4096.0, 0.0);
	
	// adaptation bit masks used by the adaptation reset job
	public static int ADAPT_ID_LAMBDA_CTRL = 0x00400000;
	/**
	 * Each mask is a single bit, so they can be OR-ed together, for example ADAPT_ID_THROTTLE |
	 * ADAPT_ID_VANOS = 0x00200001. The highest bit, 0x00400000, stays below the 24-bit limit of
	 * 0xFFFFFF.
	 */
	public static int ADAPT_ID_THROTTLE = 0x00200000;
	public static int ADAPT_ID_INTAKE_MOD = 0x00100000;
	public static int ADAPT_ID_TANK_VENTING = 0x00080000;
	public static int ADAPT_ID_LAMBDA_SENSORS = 0x00040000;
	public static int ADAPT_ID_KNOCK_COMB = 0x00020000;
	public static int ADAPT_ID_IDLE_SPEED = 0x00010000;
	public static int ADAPT_ID_VVT = 0x00008000;
	public static int ADAPT_ID_VARIANTS = 0x00004000;
	public static int ADAPT_ID_OCTANE_NUMBER = 0x00002000;
	public static int ADAPT_ID_HP_FUEL_PUMP = 0x00000800;
	public static int ADAPT_ID_LOAD_CTRL = 0x00000100;
	public static int ADAPT_ID_EXH_MAN_PRESSURE = 0x00000040;
	public static int ADAPT_ID_CYLINDER_EQUALIZATION = 0x00000008;
	public static int ADAPT_ID_COMBUSTION_CONTROL = 0x00000004;
	public static int ADAPT_ID_SEG_TIME = 0x00000002;
	public static int ADAPT_ID_VANOS = 0x00000001;
	

	/**
	 * Builds the read command from the spec itself, so the address and byte count can never
	 * disagree with the scaling spec.
	 */
	private static void ld(LiveDataRequest id, LiveDataSpecification spec) {
		CD_CMDS.put(id, new LiveDataCommand(id, LIVE_READ_TMPL.format(spec.getAddr(), spec.getRawDataType().getNoOfBytes()), spec));
	}
	
	/**
	 * Stores the given command string unchanged, without using LIVE_READ_TMPL.
	 */
	private static void ld(LiveDataRequest id, String cmd, LiveDataSpecification spec) {
		CD_CMDS.put(id, new LiveDataCommand(id, cmd, spec));
	}
	
	static {
		// Java runs static initializers in the order written, so DATA_OFFSET, CD_CMDS and
		// LIVE_READ_TMPL above are already set when this block runs. Moving the block above them
		// would make ld fail.
		ld(LiveDataRequest.BatteryVoltage, analog(0x586A, NumberType.SINT_16, 0.02, 0.0));
		// With mul 0.1 and add -273.14, a raw 3631 works out as 363.1 - 273.14 = 89.96.
		ld(LiveDataRequest.CoolantTemperature, analog(0x4300, NumberType.SINT_16, 0.1, -273.14));
		ld(LiveDataRequest.Rpm, analog(0x4807, NumberType.SINT_16, 0.5, 0.0));
		ld(LiveDataRequest.Mileage, analog(0x480A, NumberType.UINT_32, 1.0, 0.0));
		ld(LiveDataRequest.OilTemperature, analog(0xEF59, NumberType.SINT_16, 0.1, 0.0));
		// An unsigned byte with mul 0.75 and add -48, so a raw 160 gives 120 - 48 = 72.0.
		ld(LiveDataRequest.AirIntakeTemperature, analog(0x580F, NumberType.UINT_8, 0.75, -48.0));
		ld(LiveDataRequest.AirAmbientTemperature, analog(0x5817, NumberType.SINT_16, 0.1, -273.14));
		ld(LiveDataRequest.AirMassKgh, analog(0x5812, NumberType.UINT_16, 0.1, 0.0));
		ld(LiveDataRequest.BoostPressureActual, analog(0x4205, NumberType.UINT_16, 0.078125, 0.0));
		ld(LiveDataRequest.BoostPressureExpected, analog(0xEF3B, NumberType.UINT_16, 0.125, 0.0));
		ld(LiveDataRequest.ExhaustGasTempCat1, analog(0xEB60, NumberType.SINT_16, 0.1, 0.0));
		ld(LiveDataRequest.ExhaustGasTempCat2, analog(0xEB61, NumberType.SINT_16, 0.1, 0.0));
		ld(LiveDataRequest.VehicleSpeed, analog(0x4AB1, NumberType.SINT_16, 0.01, 0.0));
		ld(LiveDataRequest.Lambda1, analog(0x5889, NumberType.UINT_16, (1.0 / (4096.0)), 0.0));
		ld(LiveDataRequest.OilPressureActual, analog(0xEF58, NumberType.UINT_16, 640.0 / 250.0, 0.0));
		ld(LiveDataRequest.OilPressureExpected, analog(0xE850, NumberType.UINT_16, 640.0 / 250.0, 0.0));
		ld(LiveDataRequest.AccelerationPedalPos, analog(0x5814, NumberType.SINT_16, 0.01220703, 0.0));
		ld(LiveDataRequest.FuelLevel, analog(0x583B, NumberType.UINT_8, 1.0, 0.0));
		ld(LiveDataRequest.AtmosphericPressure, analog(0x4201, NumberType.UINT_16, 0.0390625, 0.0));
		ld(LiveDataRequest.FuelPressureLowStage, analog(0x5463, NumberType.SINT_16, 1.0, 0.0));
		ld(LiveDataRequest.RailPressureActual, analog(0x5658, NumberType.UINT_16, 0.002, 0.0));
		ld(LiveDataRequest.RailPressureExpected, analog(0x56C1, NumberType.UINT_16, 0.002, 0.0));
		// Multiplier 1/36000, so a raw 360000 gives 10.0.
		ld(LiveDataRequest.OperatingHoursCounter, analog(0x4AB4, NumberType.UINT_32, 1.0/36000.0, 0.0));
		ld(LiveDataRequest.ThrottleBodyPosition, analog(0x4600, NumberType.SINT_16, 1.0 / 128.0, 0.0));
		ld(LiveDataRequest.ThrottleBodyPositionExpected, analog(0x4601, NumberType.UINT_16, 100.0 / 65536.0, 0.0));
		ld(LiveDataRequest.OilLevel, analog(0x4409, NumberType.SINT_16, 0.004, 0.0));
		ld(LiveDataRequest.IntakeAbsolutePressure, analog(0x580B, NumberType.UINT_16, 0.0390625, 0.0));
		ld(LiveDataRequest.WaterPumpRotationSpeed, analog(0x4F5C, NumberType.UINT_8, 1.0, 0.0));
		ld(LiveDataRequest.TransmissionActualGear, analog(0x5881, NumberType.UINT_8, 1.0, 0.0));
		ld(LiveDataRequest.TransmissionOilTemp, analog(0x4650, NumberType.UINT_8, 0.75, -48.0));
		ld(LiveDataRequest.ElectricFanPwm, analog(0x5593, NumberType.SINT_16, 0.01, 0.0));
		ld(LiveDataRequest.ThermostatPwm, analog(0xEF83, NumberType.SINT_16, 100.0 / 65536.0, 0.0));
		ld(LiveDataRequest.VvlEccentricShaftAngleBank1, analog(0x58A2, NumberType.UINT_16, 0.1, 0.0));
		ld(LiveDataRequest.VvlEccentricShaftAngleExpectedBank1, analog(0xEF6B, NumberType.UINT_16, 0.1, 0.0));
		
		// MISFIRES
		ld(LiveDataRequest.MisfiresOverLifetimeCyl2, analog(0x4B24, NumberType.UINT_16, 1.0, 0.0));
		// The addresses jump from 0x4B25 to 0x4B30, so each one must be kept as written rather
		// than counted up.
		ld(LiveDataRequest.MisfiresOverLifetimeCyl3, analog(0x4B25, NumberType.UINT_16, 1.0, 0.0));
		ld(LiveDataRequest.MisfiresOverLifetimeCyl4, analog(0x4B30, NumberType.UINT_16, 1.0, 0.0));
		ld(LiveDataRequest.MisfiresOverLifetimeCyl5, analog(0x4B31, NumberType.UINT_16, 1.0, 0.0));
		ld(LiveDataRequest.MisfiresOverLifetimeCyl6, analog(0x4B32, NumberType.UINT_16, 1.0, 0.0));
		// CYL adjustments
		ld(LiveDataRequest.Cylinder1Adj, analog(0x4A30, NumberType.SINT_16, 1/16.0, 0.0));
		// A signed 16-bit value in steps of 1/16, so a raw -32 gives -2.0.
		ld(LiveDataRequest.Cylinder2Adj, analog(0x4A31, NumberType.SINT_16, 1/16.0, 0.0));
		ld(LiveDataRequest.Cylinder3Adj, analog(0x4A32, NumberType.SINT_16, 1/16.0, 0.0));
		ld(LiveDataRequest.Cylinder4Adj, analog(0x4A33, NumberType.SINT_16, 1/16.0, 0.0));
		ld(LiveDataRequest.Cylinder5Adj, analog(0x4A34, NumberType.SINT_16, 1/16.0, 0.0));
		ld(LiveDataRequest.Cylinder6Adj, analog(0x4A35, NumberType.SINT_16, 1/16.0, 0.0));
	}
	
	
	/**
	 * Fixes the offset at DATA_OFFSET, so the static table only needs to give address, type, mul
	 * and add.
	 */
	private static AnalogValueSpec analog(int addr, NumberType type, double mul, double add) {
		return new AnalogValueSpec(addr, type, DATA_OFFSET, mul, add);
	}
	
	/**
	 * Java runs instance field initializers after super(...) returns and before the rest of this
	 * body. That is why the job fields declared further down are already built when they are
	 * registered here.
	 */
	public DME98_R(final CarAdapter adapter) {
		super(adapter, new FSeriesErrorMemoryHandler());
		registerServiceFunction(THROTTLE_BODY_CTRL);
		registerServiceFunction(SF_ENGINE_FAN_CTRL);
		registerServiceFunction(SF_AIR_INLET_FLAP_CTRL);
		registerServiceFunction(SF_ENGINE_ADAPT_RESET);
	}

	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return CD_CMDS;
	}
	
	@Override
	public int getEcuLiveDataOffset() {
		return DATA_OFFSET;
	}
	
	/**
	 * Fixed bytes with the same leading bytes as ADAPT_RESET_TMPL and the fixed tail 00 10 00. The
	 * constructor does not register this job.
	 */
	final JobRequest SF_BATTERY_REGISTRATION_REMOVE = new JobRequest(JobRequestType.SF_BATTERY_REGISTRATION, 4,
			HexString.toBytes("87 12 F1 31 01 F0 30 00 10 00"));
	
	/**
	 * Sends COMP_CTRL_1_TMPL to 0x60DA with a requested value from 10.0 to 90.0. After 20000 ms it
	 * sends the end command for the same address. ElectricFanPwm and CoolantTemperature are linked
	 * so they can be read alongside; both are in CD_CMDS.
	 */
	private final JobRequest SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_ENGINE_FAN_CONTROL,
			COMP_CTRL_1_TMPL, ENGINE_FAN_CTRL_SPEC.getAddr())
			.addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, ENGINE_FAN_CTRL_SPEC, 10.0, 90.0, 10.0))
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr())).addRelatedDataRequests(LiveDataRequest.ElectricFanPwm)
			.addRelatedDataRequests(LiveDataRequest.CoolantTemperature).setCleanUpAfterMs(20000).cleanOmissionAllowed(true).build();
	
	/**
	 * Controls address 0x602A but links ThrottleBodyPosition, which is read from 0x4600. Changing
	 * one address does not move the other.
	 */
	private final JobRequest THROTTLE_BODY_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_THROTTLE_BODY_CONTROL,
			COMP_CTRL_1_TMPL, THROTTLE_BODY_CTRL_SPEC.getAddr())
			.addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, THROTTLE_BODY_CTRL_SPEC, 10.0, 90.0, 10.0))
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CTRL_SPEC.getAddr())).addRelatedDataRequests(LiveDataRequest.ThrottleBodyPosition)
			.setCleanUpAfterMs(20000).cleanOmissionAllowed(true).build();
	
	/**
	 * The literal 0x60C3 appears in both the builder and the clean-up command, so the two must be
	 * changed together. The parameter range is 0.0 to 1.0, and unlike the fan and throttle jobs,
	 * no clean-up delay is set.
	 */
	final JobRequest SF_AIR_INLET_FLAP_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_AIR_INLET_FLAP_CTRL, COMP_CTRL_1_TMPL, 0x60C3)
			.addParam(new JobParameter(AdaptationRequest.AirInletFlapActivationRequested, COMP_CTRL_STATUS_SPEC, 0.0, 1.0, 0.0))
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(0x60C3)).cleanOmissionAllowed(true).build();

	@Override
	public boolean hasNox() {
		// Constant false for this ECU, whatever the adapter reports.
		return false;
	}

	@Override
	public boolean hasDpf() {
		// Constant false for this ECU, whatever the adapter reports.
		return false;
	}
	
	/**
	 * Maps mask bits to adaptation descriptions for the reset job's parameter, reading a UINT_32
	 * at offset 0. Java initializes instance fields in the order written, and
	 * SF_ENGINE_ADAPT_RESET below reads this field. If this declaration were moved below that job,
	 * the job would be built with null.
	 */
	private final LiveDataSpecification ADAPT_RESET_SPEC = new ChoiceValueSpec(NumberType.UINT_32, 0, 1.0, 0.0,
			new ChoiceDataFormatter.Builder().add(ADAPT_ID_LAMBDA_CTRL, EngineAdaptation.ADAPT_LAMBDA_CONTROL.getDescription())
				.add(ADAPT_ID_THROTTLE, EngineAdaptation.ADAPT_THROTTLE.getDescription())
				.add(ADAPT_ID_INTAKE_MOD, EngineAdaptation.ADAPT_INTAKE_MANIFOLD_MODEL.getDescription())
				.add(ADAPT_ID_TANK_VENTING, EngineAdaptation.ADAPT_TANK_VENTING.getDescription())
				.add(ADAPT_ID_LAMBDA_SENSORS, EngineAdaptation.ADAPT_LAMBDA_SENSORS.getDescription())
				.add(ADAPT_ID_KNOCK_COMB, EngineAdaptation.ADAPT_KNOCKING_COMBUSTION.getDescription())
				.add(ADAPT_ID_IDLE_SPEED, EngineAdaptation.ADAPT_IDLE_SPEED.getDescription())
				.add(ADAPT_ID_VVT, EngineAdaptation.ADAPT_VVT.getDescription())
				.add(ADAPT_ID_VARIANTS, EngineAdaptation.ADAPT_LEARNED_VARIANTS.getDescription())
				.add(ADAPT_ID_OCTANE_NUMBER, EngineAdaptation.ADAPT_OCTANE_NUMBER.getDescription())
				.add(ADAPT_ID_HP_FUEL_PUMP, EngineAdaptation.ADAPT_HP_FUEL_PUMP.getDescription())
				.add(ADAPT_ID_LOAD_CTRL, EngineAdaptation.ADAPT_LOAD_CONTROL.getDescription())
				.add(ADAPT_ID_CYLINDER_EQUALIZATION, EngineAdaptation.ADAPT_CYLINDER_EQUALIZATION.getDescription())
				.add(ADAPT_ID_COMBUSTION_CONTROL, EngineAdaptation.ADAPT_COMBUSTION_CONTROL.getDescription())
				.add(ADAPT_ID_SEG_TIME, EngineAdaptation.ADAPT_SEGMENT_TIME.getDescription())
				.add(ADAPT_ID_VANOS, EngineAdaptation.ADAPT_VANOS.getDescription())
				.build());
	
	/**
	 * Resets the adaptations selected by the 24-bit mask of ADAPT_ID_* values.
	 */
	final JobRequest SF_ENGINE_ADAPT_RESET = new ParametrizedJobRequest.Builder(JobRequestType.SF_ENGINE_ADAPT_RESET_1,
			ADAPT_RESET_TMPL, 0x0000)
			.addParam(new JobParameter(AdaptationRequest.EngineAdaptation, ADAPT_RESET_SPEC, 0.0, 0b111111111111111111111111, 0.0))
			.minResponseLength(3).build();

}
