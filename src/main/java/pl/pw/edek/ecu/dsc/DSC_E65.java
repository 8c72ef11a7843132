/*
 * Describes a DSC variant that offers only wheel-speed live data. The static block fills a shared
 * parameter-to-command map for the four wheels, each instance registers one SF_LIVE_DATA job
 * naming those four parameters, and getEcuLiveDataCommands returns the map to the D_DSC base. All
 * four entries read block 1 as little-endian unsigned 16-bit values with the same multiplier, at
 * pids 5, 7, 9 and 11.
 */
package pl.pw.edek.ecu.dsc;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_DSC;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.cbs.ESeriesDscCbs3Handler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class DSC_E65 extends D_DSC implements //
		ESeriesDscCbs3Handler {

	protected static final CommandTemplate LD_READ_TMPL = new CommandTemplate("82 29 F1 21 {A0}");

	/**
	 * Declared after LD_READ_TMPL and before the static block, so both fields are set when that
	 * block runs.
	 */
	private final static Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<>();

	final JobRequest SF_LIVE_DATA = new JobRequest.Builder(Ecu.JobRequestType.SF_LIVE_DATA)//
			.addRelatedDataRequests(DscLiveDataParam.WheelSpeedFL)//
			.addRelatedDataRequests(DscLiveDataParam.WheelSpeedFR)//
			.addRelatedDataRequests(DscLiveDataParam.WheelSpeedRL)//
			.addRelatedDataRequests(DscLiveDataParam.WheelSpeedRR)//
			.build();

	/**
	 * SF_LIVE_DATA is an instance field initialized once super(carAdapter) returns, so it is ready
	 * for registration.
	 */
	public DSC_E65(final CarAdapter carAdapter) {
		super(carAdapter);
		registerServiceFunction(SF_LIVE_DATA);
	}

	static {
		ld(DscLiveDataParam.WheelSpeedFL, analog(1, 5, NumberType.UINT_16_LE, 0.06250000762951095, 0));
		ld(DscLiveDataParam.WheelSpeedFR, analog(1, 7, NumberType.UINT_16_LE, 0.06250000762951095, 0));
		ld(DscLiveDataParam.WheelSpeedRL, analog(1, 9, NumberType.UINT_16_LE, 0.06250000762951095, 0));
		ld(DscLiveDataParam.WheelSpeedRR, analog(1, 11, NumberType.UINT_16_LE, 0.06250000762951095, 0));
	}

	/**
	 * Builds the read request from the spec's address and raw byte count; a repeated parameter
	 * would overwrite its earlier entry.
	 */
	private static void ld(final EcuDataParameter param, final LiveDataSpecification spec) {
		LD_CMDS.put(param, new LiveDataCommand(param, LD_READ_TMPL.format(spec.getAddr(), spec.getRawDataType().getNoOfBytes()), spec));
	}

	private static AnalogValueSpec analog(final int block, final int pid, final NumberType dt, final double mul, final double offset) {
		return new AnalogValueSpec(block, dt, pid, mul, offset);
	}

	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return LD_CMDS;
	}

}
