/*
 * Adapts the parent engine control unit to a single-bank layout: each instance copies the parent's
 * live-data map, drops the second-bank lambda entries, replaces two first-bank lambda specs and
 * adds camshaft positions. It also registers a battery registration job on top of the parent's
 * service functions.
 */
package pl.pw.edek.ecu.dme.me;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.petrol.N45PetrolEngine;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.cbs.ESeriesCbsHandler;
import pl.pw.edek.interf.ecu.pm.ESeriesOldPmHandler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class ME9N45 extends ME9K_NG4 implements N45PetrolEngine, ESeriesCbsHandler, ESeriesOldPmHandler {

	private static final int OFST = 3;
	final JobRequest SF_BATTERY_REGISTRATION;

	/**
	 * A per-instance copy, so edits here leave the parent's static map untouched.
	 */
	private final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

	public ME9N45(CarAdapter ca) {
		super(ca);
		SF_BATTERY_REGISTRATION = new JobRequest(Ecu.JobRequestType.SF_BATTERY_REGISTRATION, 4,
				new byte[][] { HexString.toBytes("85 12 F1 31 30 00 10 00") });
		// Copying must come first: doing it after the edits would restore the removed entries and
		// overwrite the replacements.
		CD_CMDS.putAll(super.getEcuLiveDataCommands());
		registerServiceFunction(SF_BATTERY_REGISTRATION);

		CD_CMDS.remove(LiveDataRequest.Lambda2);
		CD_CMDS.remove(LiveDataRequest.LambdaVoltage2);
		CD_CMDS.remove(LiveDataRequest.LambdaVoltageAfterCat2);

		// Same offset as the parent's entry, but factor 0.00488 and offset -1 instead of 0.0048818
		// and 0.
		ld(LiveDataRequest.LambdaVoltage1, LD_REQ_224003, new AnalogValueSpec(NumberType.UINT_16, 23, 0.00488, -1));
		// Reads from index 6 instead of the parent's 4.
		ld(LiveDataRequest.LambdaVoltageAfterCat1, LD_REQ_304801, new AnalogValueSpec(NumberType.UINT_16, 6, 0.00488, 0));
		ld(LiveDataRequest.CamshaftPositionIntake, LD_REQ_224000, new AnalogValueSpec(NumberType.UINT_16, 16, 0.1, 0));
		ld(LiveDataRequest.CamshaftPositionExhaust, LD_REQ_224000, new AnalogValueSpec(NumberType.UINT_16, 18, 0.1, 0));
	}

	/**
	 * Writes to this instance's map, not the parent's static one.
	 */
	private void ld(LiveDataRequest p, String req, LiveDataSpecification s) {
		CD_CMDS.put(p, new LiveDataCommand(p, req, s));
	}

	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return CD_CMDS;
	}

}
