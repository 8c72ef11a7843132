/*
 * Describes how to talk to one engine control unit. A static table maps each supported live-data
 * parameter to a fixed request byte string and a rule for decoding its reply, and
 * getEcuLiveDataCommands hands that table to the MotorEcu superclass. Several parameters share one
 * request string and differ only in start byte and scaling. Each instance also registers two
 * service functions while it is being constructed: battery registration and a parametrized
 * adaptation reset. Injector adjustment reads go through the serial path instead of a parallel
 * one.
 */
package pl.pw.edek.ecu.dme.mev;

import static pl.pw.edek.interf.livedata.NumberType.*;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.petrol.N46PetrolEngine;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.pm.ESeriesPmHandler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.ChoiceValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.CompositeLiveDataResponse;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class MEV9N46 extends MotorEcu implements N46PetrolEngine, ESeriesPmHandler {
	private final static String LD_REQ_224000 = "83 12 F1 22 40 00";
	private final static String LD_REQ_224003 = "83 12 F1 22 40 03";
	private final static String LD_REQ_224004 = "83 12 F1 22 40 04";
	private final static String LD_REQ_22400B = "83 12 F1 22 40 0B";
	private final static String LD_REQ_22400D = "83 12 F1 22 40 0D";
	private final static String LD_REQ_22400E = "83 12 F1 22 40 0E";
	private final static String LD_REQ_224010 = "83 12 F1 22 40 10";
	private final static String LD_REQ_224011 = "83 12 F1 22 40 11";
	private final static String LD_REQ_304601 = "83 12 F1 30 46 01";
	
	/**
	 * Filled once by the static block below and then returned unchanged to every instance.
	 * HashMap.put keeps one entry per key, so registering the same parameter a second time would
	 * replace the first entry.
	 */
	private final static Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();
	
	
	static {
		// This block must stay after the CD_CMDS declaration because static initializers run in
		// source order. If it came first, registerLiveData would call put on a map that is still
		// null and class initialization would fail.
		registerLiveData(LiveDataRequest.BatteryVoltage, LD_REQ_224000, analog(UINT_8, 28, 0.0942, 0));
		registerLiveData(LiveDataRequest.CoolantTemperature, LD_REQ_224000, analog(UINT_8, 21, 0.75, -48));
		registerLiveData(LiveDataRequest.OilTemperature, LD_REQ_224000, analog(UINT_8, 21, 0.75, -48));
		registerLiveData(LiveDataRequest.CoolerOutletTemperature, LD_REQ_224000, analog(UINT_8, 31, 0.75, -48));
		registerLiveData(LiveDataRequest.Rpm, LD_REQ_224000, analog(UINT_16, 13, 0.25, 0));
		registerLiveData(LiveDataRequest.AirIntakeTemperature, LD_REQ_224000, analog(UINT_8, 20, 0.75, -48));
		registerLiveData(LiveDataRequest.AirAmbientTemperature, LD_REQ_22400E, analog(UINT_8, 16, 0.75, -48));
		registerLiveData(LiveDataRequest.AirMassKgh, LD_REQ_224000, analog(UINT_16, 24, 0.1, 0));
		registerLiveData(LiveDataRequest.VehicleSpeed, LD_REQ_224000, analog(UINT_8, 12, 1.25, 0));
		
		registerLiveData(LiveDataRequest.Lambda1, LD_REQ_224004, analog(UINT_16, 20, 0.00024, 0));
		registerLiveData(LiveDataRequest.Lambda2, LD_REQ_224004, analog(UINT_16, 22, 0.00024, 0));
		registerLiveData(LiveDataRequest.LambdaVoltage1, LD_REQ_224003, analog(UINT_16, 23, 0.00488, 0));
		registerLiveData(LiveDataRequest.LambdaVoltage2, LD_REQ_224003, analog(UINT_16, 25, 0.00488, 0));
		registerLiveData(LiveDataRequest.LambdaVoltageAfterCat1, "83 12 F1 30 45 01", analog(UINT_16, 6, 0.00488, 0));
		registerLiveData(LiveDataRequest.LambdaVoltageAfterCat2, "83 12 F1 30 48 01", analog(UINT_16, 6, 0.00488, 0));
		
		registerLiveData(LiveDataRequest.AccelerationPedalPos, LD_REQ_22400D, analog(UINT_16, 22, 0.0015259, 0));
		registerLiveData(LiveDataRequest.ThrottleBodyPosition, LD_REQ_224000, analog(UINT_8, 23, 0.39216, 0));
		registerLiveData(LiveDataRequest.ThrottleBodyPositionExpected, LD_REQ_22400D, analog(UINT_16, 20, 0.00152588, 0));
		
		registerLiveData(LiveDataRequest.VvtPositionExpectedBank1, LD_REQ_22400B, analog(UINT_16, 6, 0.0015259, 0));
		registerLiveData(LiveDataRequest.VvtPositionBank1, LD_REQ_22400B, analog(UINT_16, 8, 0.0015259, 0));
		registerLiveData(LiveDataRequest.VvtPositionExpectedBank2, LD_REQ_22400B, analog(UINT_16, 12, 0.0015259, 0));
		registerLiveData(LiveDataRequest.VvtPositionBank2, LD_REQ_22400B, analog(UINT_16, 14, 0.0015259, 0));
		
		registerLiveData(LiveDataRequest.VvlEccentricShaftAngleBank1, LD_REQ_224010, analog(UINT_16, 25, 0.1, 0));
		
		registerLiveData(LiveDataRequest.CamshaftPositionIntake, LD_REQ_224000, analog(UINT_16, 16, 0.1, 0));
		registerLiveData(LiveDataRequest.CamshaftPositionExhaust, LD_REQ_224000, analog(UINT_16, 18, 0.1, 0));
		
		registerLiveData(LiveDataRequest.AccelerationPedalVoltage, LD_REQ_304601, analog(UINT_16, 6, 0.0048828, 0));
		
		registerLiveData(LiveDataRequest.ExhaustGasTempCat1, LD_REQ_224011, analog(UINT_8, 12, 5, -50));
		registerLiveData(LiveDataRequest.InjectionQuantityMs, LD_REQ_224000, analog(UINT_16, 6, 0.008, -0.0));
		registerLiveData(LiveDataRequest.IgnitionAngleCyl1, LD_REQ_22400D, analog(SINT_8, 24, 0.75, -0.0));
		
		// The four cylinder adjustments come from one request as signed 16-bit raw values at start
		// bytes 6, 8, 10 and 12, two bytes apart to match their 16-bit type.
		registerLiveData(LiveDataRequest.Cylinder1Adj, LD_REQ_224003, analog(SINT_16, 6, 0.0027756, 0));
		registerLiveData(LiveDataRequest.Cylinder2Adj, LD_REQ_224003, analog(SINT_16, 8, 0.0027756, 0));
		registerLiveData(LiveDataRequest.Cylinder3Adj, LD_REQ_224003, analog(SINT_16, 10, 0.0027756, 0));
		registerLiveData(LiveDataRequest.Cylinder4Adj, LD_REQ_224003, analog(SINT_16, 12, 0.0027756, 0));
	}
	
	/**
	 * Bundles the parameter, its request string and its decoding spec into one LiveDataCommand
	 * keyed by the parameter.
	 */
	private static void registerLiveData(LiveDataRequest dataType, String command, LiveDataSpecification spec) {
		CD_CMDS.put(dataType, new LiveDataCommand(dataType, command, spec));
	}
	
	private static LiveDataSpecification analog(NumberType rawDataType, int startByte, double multiplier, double subtrahend) {
		return new AnalogValueSpec(rawDataType, startByte, multiplier, subtrahend);
	}
	
	
	public MEV9N46(CarAdapter adapter) {
		super(adapter);
	}
	
	
	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return CD_CMDS;
	}
	
	/**
	 * Delegates to injectorsAdjustmentsInSeries with the same list, so a parallel request on this
	 * unit returns the serial result and propagates its exceptions.
	 */
	@Override
	protected CompositeLiveDataResponse injectorsAdjustmentsInParallel(List<EcuDataParameter> rawParams)
	throws IOException, EcuException {
		
		return injectorsAdjustmentsInSeries(rawParams);
	}
	
	
	final JobRequest SF_BATTERY_REGISTRATION = new JobRequest(
			Ecu.JobRequestType.SF_BATTERY_REGISTRATION, 4,
			new byte[][] { HexString.toBytes("85 12 F1 31 30 00 10 00") });
	
	// selection masks for the adaptation reset request
	public static Map<MotorEcu.EngineAdaptation, Integer> ADAPTATIONS_1 =
			new HashMap<MotorEcu.EngineAdaptation, Integer>();
		static {
			// Each adaptation maps to a bit mask. Idle speed and knocking combustion each set one
			// bit (bits 16 and 17), while the lambda-sensor value 0x000C0000 sets two bits (bits
			// 18 and 19).
			ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_IDLE_SPEED, 0x00010000);
			ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_KNOCKING_COMBUSTION, 0x00020000);
			ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_LAMBDA_SENSORS, 0x000C0000);
		}
	private final static CommandTemplate ADAPT_1_REST_TMPL =
			new CommandTemplate("85 12 F1 31 30 {B2} {B1} {B0}");
	/**
	 * This is an instance field, yet it reads the static ADAPTATIONS_1. The static block has
	 * filled that map before any constructor runs, so toChoice sees all three entries.
	 */
	private final LiveDataSpecification ENGINE_ADAPT_1_SPEC =
			new ChoiceValueSpec(UINT_32, 0, 1.0, 0.0, toChoice(ADAPTATIONS_1));
	/**
	 * Combines the three-placeholder template with a single EngineAdaptation parameter described
	 * by ENGINE_ADAPT_1_SPEC. That spec must be declared above this field, because instance fields
	 * initialize in source order and a later one would still be null here.
	 */
	private final JobRequest SF_ENGINE_ADAPT_RESET_1 = new ParametrizedJobRequest.Builder(
			Ecu.JobRequestType.SF_ENGINE_ADAPT_RESET_1, ADAPT_1_REST_TMPL, 0)
		.addParam(new JobParameter(Ecu.AdaptationRequest.EngineAdaptation,
				ENGINE_ADAPT_1_SPEC, 0.0, 0x00800000, 0.0))
		.build();
	
	{
		// Runs after the field initializers above because it follows them in the source; if it
		// were moved above them, it would register null requests.
		registerServiceFunction(SF_BATTERY_REGISTRATION);
		registerServiceFunction(SF_ENGINE_ADAPT_RESET_1);
	}
}
