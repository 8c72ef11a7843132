/*
 * Variant of the parent controller that copies the parent's live-data table into its own
 * per-instance map, overrides the mileage entry, adds particulate-filter channels and registers a
 * battery registration job. The copy must happen before the additions, since put replaces existing
 * keys, and getEcuLiveDataCommands then returns this extended map.
 */
package pl.pw.edek.ecu.dde.d5x;

import static pl.pw.edek.interf.livedata.BooleanValueSpec.rangeMatch;
import static pl.pw.edek.interf.livedata.NumberType.UINT_16;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.pm.ESeriesOldPmHandler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.BooleanValueSpec;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class D50M57C0 extends D50M57A1 implements ESeriesOldPmHandler {

	private final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();
	
	final JobRequest SF_BATTERY_REGISTRATION;
	
	public D50M57C0(final CarAdapter adapter) {
		super(adapter);

		// Fixed command with no parameters, built from a single hex string; the 4 is passed
		// alongside it to the JobRequest constructor.
		SF_BATTERY_REGISTRATION = new JobRequest(JobRequestType.SF_BATTERY_REGISTRATION, 4,
				new byte[][] { HexString.toBytes("85 12 F1 31 30 00 10 00") });

		// The super. prefix fetches the parent's table rather than this class's override, which
		// would return the map being filled.
		CD_CMDS.putAll(super.getEcuLiveDataCommands());
		
		registerServiceFunction(SF_BATTERY_REGISTRATION);

		// Replaces the inherited Mileage entry: its address becomes 0x9A with factor 4.0 × 2 = 8.
		addAnalogLiveData(LiveDataRequest.Mileage, analog(0x9A, UINT_16, 4.0d * 2, 0));
		addAnalogLiveData(LiveDataRequest.DpfSootMass, analog(0x68, UINT_16, 0.010000, 0));
		addAnalogLiveData(LiveDataRequest.DpfAshMass, analog(0x6C, UINT_16, 0.010000, 0));
		addAnalogLiveData(LiveDataRequest.ExhaustGasTempDpf, analog(0x9d, UINT_16, 0.016787, -50.13844));
		// (1 << 2) + (1 << 0) evaluates to 5, setting bits 0 and 2, and is paired with
		// rangeMatch(1, 6) on address 112.
		addAnalogLiveData(LiveDataRequest.DpfRegenerationRequested, new BooleanValueSpec(112, UINT_16,
				(1 << 2) + (1 << 0), rangeMatch(1, 6)));
		addAnalogLiveData(LiveDataRequest.DpfDiffPressure, analog(0x54, UINT_16, 0.125002, 0));
		addAnalogLiveData(LiveDataRequest.DpfDistSinceSuccessfulReg, analog(0x53, UINT_16, 0.001, 0));
	}

	private void addLiveDataCommand(
			final LiveDataRequest name, final String templateCmdChunk,
			final LiveDataSpecification specification) {
		CD_CMDS.put(name, new LiveDataCommand(name, templateCmdChunk,
				specification));
	}

	/**
	 * Writes to this instance's map, not to the parent's table.
	 */
	private void addAnalogLiveData(final LiveDataRequest name,
			final LiveDataSpecification specification) {
		CD_CMDS.put(name, new LiveDataCommand(name, LIVE_READ_TMPL.format(specification.getAddr()),
				specification));
	}
	
	private static AnalogValueSpec analog(int addr, NumberType type, double factor, double offset) {
		return new AnalogValueSpec(addr, type, factor, offset);
	}

	@Override
	public JobResult dpfRegenRequest() throws IOException, EcuException {
		throw new EcuException("Function unsupported");
	}
	
	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return CD_CMDS;
	}

	@Override
	public boolean hasDpf() {
		return false;
	}
	
}
