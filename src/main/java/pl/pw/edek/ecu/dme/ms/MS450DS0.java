/*
 * Describes one engine control unit to the shared MotorEcu machinery. A static table maps each
 * live-data parameter to the request bytes and to the spec that decodes its reply. The constructor
 * builds two service functions and registers them with the base class. The table is filled once,
 * when the class loads, through the ld and analog helpers, and every instance hands the same map
 * back from getEcuLiveDataCommands. The adaptation-reset job takes one value chosen from
 * single-bit flags, each labelled with an adaptation description, and fills it into a command
 * template, while injector-adjustment reads go to the serial path.
 */
package pl.pw.edek.ecu.dme.ms;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.dme.MSLiveDataBlockAdapter;
import pl.pw.edek.ecu.engine.petrol.M54PetrolEngine;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.cbs.MS45CbsHandler;
import pl.pw.edek.interf.ecu.pm.ESeriesOldPmHandler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.ChoiceDataFormatter;
import pl.pw.edek.interf.livedata.ChoiceValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.CompositeLiveDataResponse;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class MS450DS0 extends MotorEcu implements M54PetrolEngine, MS45CbsHandler, ESeriesOldPmHandler, MSLiveDataBlockAdapter {
	
	/**
	 * Each flag sets one distinct bit, so no two values collide. The bit numbers are not
	 * consecutive and the list is not in bit order: the idle-speed bit 16 comes after bit 18.
	 */
	static final int ADAPT_ID_VANOS = 1<<0;
	static final int ADAPT_ID_MISFIRE = 1<<1;
	static final int ADAPT_ID_PETROL_IN_OIL = 1<<9;
	static final int ADAPT_ID_SECONDARY_AIR = 1<<10;
	static final int ADAPT_ID_OCTANE_NUMBER = 1<<13;
	static final int ADAPT_ID_LEARNED_VARIANTS = 1<<14;
	static final int ADAPT_ID_SEGMENT_TIME = 1<<17;
	static final int ADAPT_ID_LAMBDA = 1<<18;
	static final int ADAPT_ID_IDLE_SPEED = 1<<16; // RPM
	static final int ADAPT_ID_THROTTLE = 1<<21;
	static final int ADAPT_ID_INTAKE = 1<<22;
	
	/**
	 * Both job requests are final instance fields, assigned in the constructor before they are
	 * registered.
	 */
	final JobRequest SF_BATTERY_REGISTRATION;
	final JobRequest SF_ENGINE_ADAPT_RESET;
	
	// 0x83 12 F1 22 40 03
	private static final String INJ_REQ = "83 12 F1 22 40 03";
	
	/**
	 * Static and shared by every instance, with parameters as keys, so a second put for the same
	 * key would replace the first entry.
	 */
	private static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();
	/**
	 * Built per instance in the constructor, and holds the reset choices offered for the
	 * adaptation parameter.
	 */
	private final LiveDataSpecification ADAPT_RESET_SPEC;
	
	/**
	 * Starts with the same bytes as the battery-registration request, and its three placeholders
	 * take the chosen flag. Every flag defined above is below 1<<24 (the largest is 1<<22 =
	 * 0x400000), so it fits in three bytes.
	 */
	private static final CommandTemplate ADAPT_RST_TMPL = new CommandTemplate("85 12 F1 31 30 {B2} {B1} {B0}");
	
	static {
		// Entries built with analog carry the address inside the spec and are stored with an empty
		// request byte array. Only the explicit-request entries further down carry their own
		// bytes.
		ld(LiveDataRequest.BatteryVoltage, analog(0x413C, NumberType.UINT_16, 0.000396729, 0));
		
		ld(LiveDataRequest.CoolantTemperature, analog(0x411F, NumberType.UINT_16, 0.002929688, -48));
		ld(LiveDataRequest.Rpm, analog(0x4111, NumberType.UINT_16, 0.125, 0.0));
		ld(LiveDataRequest.OilTemperature, analog(0x4122, NumberType.UINT_16, 0.00390625, -40));
		ld(LiveDataRequest.AirIntakeTemperature, analog(0x411E, NumberType.UINT_16, 0.002929688, -48));
		ld(LiveDataRequest.AirAmbientTemperature, analog(0x4124, NumberType.UINT_16, 0.002929688, -48));
		ld(LiveDataRequest.AirMassActual, analog(0x4118, NumberType.UINT_16, 0.021194458, 0));
		ld(LiveDataRequest.AirMassKgh, analog(0x4112, NumberType.UINT_16, 0.03125, 0));
		ld(LiveDataRequest.ExhaustGasTempCat1, analog(0x417D, NumberType.UINT_16, 0.015609741, -33));
		ld(LiveDataRequest.VehicleSpeed, analog(0x410D, NumberType.UINT_16, 0.00390625, 0));
		ld(LiveDataRequest.Lambda1, analog(0x4189, NumberType.UINT_16, 0.0000305176, 0));
		ld(LiveDataRequest.Lambda2, analog(0x418a, NumberType.UINT_16, 0.0000305176, 0));
		ld(LiveDataRequest.LambdaExpected1, analog(0x4171, NumberType.UINT_16, 0.0000305176, 0));
		ld(LiveDataRequest.LambdaExpected2, analog(0x4173, NumberType.UINT_16, 0.0000305176, 0));
		ld(LiveDataRequest.LambdaIntegrator1, analog(0x4106, NumberType.UINT_16, 0.003051758, -100));
		ld(LiveDataRequest.LambdaIntegrator2, analog(0x4108, NumberType.UINT_16, 0.003051758, -100));
		ld(LiveDataRequest.LambdaAdaptionMultiplicationBank1, analog(0x4107, NumberType.UINT_16, 0.003051758, -100));
		ld(LiveDataRequest.LambdaAdaptionMultiplicationBank2, analog(0x4109, NumberType.UINT_16, 0.003051758, -100));
		ld(LiveDataRequest.IgnitionAngleCyl1, analog(0x4125, NumberType.UINT_16, 0.001464844, -35.625));
		ld(LiveDataRequest.FuelPressure, analog(0x410a, NumberType.UINT_16, 0.1171875, 0));
		ld(LiveDataRequest.AccelerationPedalPos, analog(0x4114, NumberType.UINT_16, 0.001525879, 0));
		ld(LiveDataRequest.FuelLevel, analog(0x413B, NumberType.UINT_16, 0.00390625, 0));
		ld(LiveDataRequest.AtmosphericPressure, analog(0x4134, NumberType.UINT_16, 0.08291626, 0));
		ld(LiveDataRequest.LambdaVoltage1, analog(0x4145, NumberType.UINT_16, 0.00007629, 0));
		ld(LiveDataRequest.LambdaVoltage2, analog(0x4148, NumberType.UINT_16, 0.00007629, 0));
		ld(LiveDataRequest.LambdaVoltageAfterCat1, analog(0x4149, NumberType.UINT_16, 0.00007629, 0));
		ld(LiveDataRequest.LambdaVoltageAfterCat2, analog(0x414b, NumberType.UINT_16, 0.00007629, 0));
		ld(LiveDataRequest.ExhaustGasTempAfterCat1, analog(0x412C, NumberType.UINT_16, 0.015625, 0));
		ld(LiveDataRequest.ExhaustGasTempAfterCat2, analog(0x412D, NumberType.UINT_16, 0.015625, 0));
		ld(LiveDataRequest.EgrActuator, analog(0x4199, NumberType.UINT_16, 0.001525879, 0));
		ld(LiveDataRequest.AccelerationPedalVoltage, analog(0x4146, NumberType.UINT_16, 0.00007629, 0));
		ld(LiveDataRequest.TorqueActual, analog(0x41d1, NumberType.UINT_16, 0.03125, 0));
		ld(LiveDataRequest.ThrottleBodyPosition, analog(0x4158, NumberType.SINT_8, 0.007293701, 0));
		ld(LiveDataRequest.ThrottleBodyPositionExpected, analog(0x413F, NumberType.UINT_8, 0.007293701, 0));
		ld(LiveDataRequest.CamshaftPositionIntake, analog(0x411a, NumberType.UINT_16, 0.001464844, 60));
		ld(LiveDataRequest.CamshaftPositionIntakeExpected, analog(0x411b, NumberType.UINT_16, 0.001464844, 60));
		ld(LiveDataRequest.CamshaftPositionExhaust, analog(0x411c, NumberType.UINT_16, -0.001464844, -40));
		ld(LiveDataRequest.CamshaftPositionExhaustExpected, analog(0x411d, NumberType.UINT_16, -0.001464844, -40));
		// Unlike the address-based entries, this one sends its own request and reads a signed byte
		// at offset 7 of the reply, with factor 1.
		ld(LiveDataRequest.DisaActuatorOnOff, "83 12 F1 30 E6 01", new AnalogValueSpec(NumberType.SINT_8, 7, 1, 0));
		ld(LiveDataRequest.TransmissionActualGear, analog(0x4181, NumberType.UINT_16, 0.00390625, 0));
		
		// 83 12 F1 22 40 03 XX XX ...
		// 06-07 injector 1 adj
		// 08-09 injector 5 adj
		// 10-11 injector 3 adj
		// 12-13 injector 6 adj
		// 14-15 injector 2 adj
		// 16-17 injector 4 adj

		ld(LiveDataRequest.Cylinder1Adj,
				INJ_REQ,
				new AnalogValueSpec(NumberType.SINT_16, 6, 1.2207403790398877e-3, 0));
		// All six injector entries share the INJ_REQ string, so one reply holds every value and
		// only the signed 16-bit offset differs. The reply layout, not the cylinder number, sets
		// the offset: cylinder 2 is read at 14 and cylinder 5 at 8.
		ld(LiveDataRequest.Cylinder2Adj,
				INJ_REQ,
				new AnalogValueSpec(NumberType.SINT_16, 14, 1.2207403790398877e-3, 0));
		ld(LiveDataRequest.Cylinder3Adj,
				INJ_REQ,
				new AnalogValueSpec(NumberType.SINT_16, 10, 1.2207403790398877e-3, 0));
		ld(LiveDataRequest.Cylinder4Adj,
				INJ_REQ,
				new AnalogValueSpec(NumberType.SINT_16, 16, 1.2207403790398877e-3, 0));
		ld(LiveDataRequest.Cylinder5Adj,
				INJ_REQ,
				new AnalogValueSpec(NumberType.SINT_16, 8, 1.2207403790398877e-3, 0));
		ld(LiveDataRequest.Cylinder6Adj,
				INJ_REQ,
				new AnalogValueSpec(NumberType.SINT_16, 12, 1.2207403790398877e-3, 0));
	}

	/**
	 * The base constructor runs first, and the final fields must be assigned here before
	 * registerServiceFunction uses them.
	 */
	public MS450DS0(CarAdapter carAdapter) {
		super(carAdapter);
		// A fixed request with no parameters: the same leading bytes as ADAPT_RST_TMPL, with 00 10
		// 00 in the three slots that the template leaves to the chosen flag.
		SF_BATTERY_REGISTRATION = new JobRequest(JobRequestType.SF_BATTERY_REGISTRATION, 4,
				HexString.toBytes("85 12 F1 31 30 00 10 00"));

		// Each add pairs a flag value with the description of the matching adaptation, so each
		// selectable description is tied to one single-bit value.
		ADAPT_RESET_SPEC = new ChoiceValueSpec(NumberType.UINT_32, 0, 1, 0,
				new ChoiceDataFormatter.Builder()
				.add(ADAPT_ID_IDLE_SPEED, EngineAdaptation.ADAPT_IDLE_SPEED.getDescription())
				.add(ADAPT_ID_SEGMENT_TIME, EngineAdaptation.ADAPT_SEGMENT_TIME.getDescription())
				.add(ADAPT_ID_LAMBDA, EngineAdaptation.ADAPT_LAMBDA_SENSORS.getDescription()) 
				.add(ADAPT_ID_THROTTLE, EngineAdaptation.ADAPT_THROTTLE.getDescription())
				.add(ADAPT_ID_INTAKE, EngineAdaptation.ADAPT_INTAKE_MANIFOLD_MODEL.getDescription())
				.add(ADAPT_ID_SECONDARY_AIR, EngineAdaptation.ADAPT_SECONDARY_AIR.getDescription())
				.add(ADAPT_ID_OCTANE_NUMBER, EngineAdaptation.ADAPT_OCTANE_NUMBER.getDescription())
				.add(ADAPT_ID_LEARNED_VARIANTS, EngineAdaptation.ADAPT_LEARNED_VARIANTS.getDescription())
				.add(ADAPT_ID_VANOS, EngineAdaptation.ADAPT_VANOS.getDescription()) 
				.add(ADAPT_ID_MISFIRE, EngineAdaptation.ADAPT_MISFIRE.getDescription())
				.build());
		
		// The single parameter uses ADAPT_RESET_SPEC, which ties the value written into the
		// template's byte slots to the flag choices above. ADAPT_ID_INTAKE is among the arguments
		// passed to it.
		SF_ENGINE_ADAPT_RESET = new ParametrizedJobRequest.Builder(JobRequestType.SF_ENGINE_ADAPT_RESET_1, ADAPT_RST_TMPL, 0)
				.addParam(new JobParameter(AdaptationRequest.EngineAdaptation, ADAPT_RESET_SPEC, 0, ADAPT_ID_INTAKE, 0))
				.build();
		
		// Registered in this order, after both requests are fully built.
		registerServiceFunction(SF_BATTERY_REGISTRATION);
		registerServiceFunction(SF_ENGINE_ADAPT_RESET);
	}

	/**
	 * Used for address-based specs, where the command stores an empty request array.
	 */
	private static final void ld(LiveDataRequest lr, LiveDataSpecification sp) {
		CD_CMDS.put(lr, new LiveDataCommand(lr, new byte[0], sp));
	}
	
	/**
	 * Used when the reply is read by position after sending an explicit hex request string.
	 */
	private static final void ld(LiveDataRequest lr, String req, LiveDataSpecification sp) {
		CD_CMDS.put(lr, new LiveDataCommand(lr, req, sp));
	}
	
	/**
	 * Keeps the static table short by passing its arguments unchanged to the four-argument address
	 * constructor.
	 */
	private static final AnalogValueSpec analog(final int address, final NumberType ntype,
			final double cumul, final double add) {
		return new AnalogValueSpec(address, ntype, cumul, add);
	}

	/**
	 * Returns the static map itself, so every instance sees the same entries.
	 */
	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return CD_CMDS;
	}
	
	/**
	 * Delegates to injectorsAdjustmentsInSeries with the same list, so callers of the parallel
	 * path get the serial result.
	 */
	@Override
	protected CompositeLiveDataResponse injectorsAdjustmentsInParallel(final List<EcuDataParameter> list)
			throws IOException, EcuException {
		// injector adjustments are read one request after another
		return injectorsAdjustmentsInSeries(list);
	}

}
