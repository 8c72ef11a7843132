/*
 * The power module unit. Besides its code table, it defines two service functions and a static map
 * of live-data commands. The constructor registers the battery registration job, which is sent as
 * raw bytes and requires a response of at least four bytes. It also registers a live-data job that
 * carries only the two battery data requests. Each of those requests is mapped in LD_CMDS to a
 * request string and a decoding spec, which BasicEcu reaches through getEcuLiveDataCommands.
 */
package pl.pw.edek.ecu;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.pow.MPM_60;
import pl.pw.edek.ecu.pow.POW_65_2;
import pl.pw.edek.ecu.pow.POW_65_3;
import pl.pw.edek.ecu.pow.POW_E65;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuId;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class D_POW extends BasicEcu {

	// -------- [ Service Functions ] ----------

	private final JobRequest SF_BATTERY_REGISTRATION = new JobRequest.Builder(Ecu.JobRequestType.SF_BATTERY_REGISTRATION, HexString.toBytes(
			"83 43 F1 3B " +			// SF_BATTERY_REGISTRATION
			"02 " +						// header - number of params
			"01"						// param - register new battery
	))
			.minResponseLength(4)
	.build();


	/**
	 * Built without a byte payload; it only names the two data requests whose commands are held in
	 * LD_CMDS.
	 */
	private final JobRequest SF_LIVE_DATA = new JobRequest.Builder(Ecu.JobRequestType.SF_LIVE_DATA)
			.addRelatedDataRequests(MotorEcu.LiveDataRequest.BatteryStateOfCharge)
			.addRelatedDataRequests(MotorEcu.LiveDataRequest.BatteryStateOfHealth)
	.build();


	//------------------------------------------

	private static final Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<>();
	/**
	 * These fields and LD_CMDS must stay above the static block. None of them is a constant, so
	 * they are set in textual order; if moved below, they would still be null when ld runs.
	 */
	private static String LD_REQ_PM_INFO = "82 43 F1 21 12";
	private static String LD_REQ_BAT_STATS = "82 43 F1 21 26";
	static {
		// State of charge reads the byte at position 6 with factor 1.0 and offset 0.0. Read as raw
		// times factor plus offset, a raw 75 stays 75.
		ld(MotorEcu.LiveDataRequest.BatteryStateOfCharge, LD_REQ_PM_INFO,  analog(6,  NumberType.UINT_8, 1.0,  0.0));
		// State of health reads position 37 with factor -1.0 and offset 100.0, which inverts the
		// byte: a raw 20 gives -20 + 100 = 80.
		ld(MotorEcu.LiveDataRequest.BatteryStateOfHealth, LD_REQ_BAT_STATS, analog(37, NumberType.UINT_8, -1.0, 100.0));
	}

	/**
	 * Each call stores one command keyed by its request. A second call for the same request
	 * replaces the earlier entry, as HashMap.put does.
	 */
	private static final void ld(MotorEcu.LiveDataRequest param, String jobCommand, LiveDataSpecification spec) {
		LD_CMDS.put(param, new LiveDataCommand(param, jobCommand, spec));
	}

	/**
	 * Takes position before type at call sites and passes the arguments to AnalogValueSpec in that
	 * constructor's order, with type first.
	 */
	private static AnalogValueSpec analog(int startPos, NumberType type, double mul, double add) {
		return new AnalogValueSpec(type, startPos, mul, add);
	}


	//------------------------------------------

	public static final EcuId[] IDENTIFIERS = new EcuId[] {
			EcuId.of("----", "0340", POW_E65.class,  "E65 Powermodul"),
			EcuId.of("----", "0341", POW_E65.class,  "E65 Powermodul"),
			EcuId.of("----", "0342", POW_65_2.class, "E65 Powermodul"),
			EcuId.of("----", "0343", POW_65_3.class, "E65 Powermodul"),
			EcuId.of("----", "0344", POW_65_3.class, "E65 Powermodul"),
			EcuId.of("----", "0B10", MPM_60.class,   "E60 MicroPowerModul"),
		};


	/**
	 * Both jobs are instance fields that are initialised before this body runs, so they are
	 * non-null when registered.
	 */
	public D_POW(CarAdapter adapter){
		super(adapter, EcuType.D_POW);
		registerServiceFunction(SF_BATTERY_REGISTRATION);
		registerServiceFunction(SF_LIVE_DATA);
	}

	/**
	 * Returns the single static map, so every D_POW instance shares the same command entries.
	 */
	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return LD_CMDS;
	}


	@Override
	protected EcuId[] getEcuIds() {
		return IDENTIFIERS;
	}

}
