/*
 * Describes a DSC variant with wheel-speed live data, a steering-angle adjustment job and an RPA
 * reset job. Its static block builds a shared parameter-to-command map for the four wheels, read
 * from block 1 at pids 5, 7, 9 and 11, and getEcuLiveDataCommands returns it to the D_DSC base.
 * Each instance registers three jobs, and the two command jobs send CMD_DIAGNOSE_MODE before their
 * own command. DXC_90 inherits all of this unchanged.
 */
package pl.pw.edek.ecu.dsc;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_DSC;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.cbs.ESeriesDscCbs4Handler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class DXC_70 extends D_DSC implements ESeriesDscCbs4Handler {

	/**
	 * Declared above the static block, which runs after every static field before it, so the map
	 * exists when ld fills it.
	 */
	private final static Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<>();

	protected final static CommandTemplate LD_READ_TMPL = new CommandTemplate("82 29 F1 21 {A0}");

	private final static byte[] CMD_DIAGNOSE_MODE = HexString.toBytes("83 29 F1 10 87 05");
	private final static byte[] CMD_STEERING_ANGLE_ADJUST = HexString.toBytes("84 29 F1 30 08 07 00");
	private final static byte[] CMD_RPA_RESTET = HexString.toBytes("83 29 F1 3B 05 01");

	private final static JobRequest SF_RPA_RESET = new JobRequest.Builder(Ecu.JobRequestType.SF_RPA_RESET)//
			.addCmd(CMD_DIAGNOSE_MODE)//
			.addCmd(CMD_RPA_RESTET)//
			.build();

	/**
	 * An instance field, unlike SF_RPA_RESET, so each object builds its own copy. Unlike DSC_87's
	 * steering-angle job, it names no related data requests.
	 */
	final JobRequest SF_STEERING_ANGLE_ADJUST = new JobRequest.Builder(Ecu.JobRequestType.SF_STEERING_ANGLE_ADJUST)//
			.addCmd(CMD_DIAGNOSE_MODE)//
			.addCmd(CMD_STEERING_ANGLE_ADJUST)//
			.build();

	final JobRequest SF_LIVE_DATA = new JobRequest.Builder(Ecu.JobRequestType.SF_LIVE_DATA)//
			.addRelatedDataRequests(DscLiveDataParam.WheelSpeedFL)//
			.addRelatedDataRequests(DscLiveDataParam.WheelSpeedFR)//
			.addRelatedDataRequests(DscLiveDataParam.WheelSpeedRL)//
			.addRelatedDataRequests(DscLiveDataParam.WheelSpeedRR)//
			.build();

	/**
	 * Instance fields are set once super(carAdapter) returns, before these three registrations.
	 */
	public DXC_70(final CarAdapter carAdapter) {
		super(carAdapter);
		registerServiceFunction(SF_LIVE_DATA);
		registerServiceFunction(SF_STEERING_ANGLE_ADJUST);
		registerServiceFunction(SF_RPA_RESET);
	}

	static {
		ld(DscLiveDataParam.WheelSpeedFL, analog(1, 5, NumberType.UINT_16_LE, 0.05625000381475548, 0));
		ld(DscLiveDataParam.WheelSpeedFR, analog(1, 7, NumberType.UINT_16_LE, 0.05625000381475548, 0));
		ld(DscLiveDataParam.WheelSpeedRL, analog(1, 9, NumberType.UINT_16_LE, 0.05625000381475548, 0));
		ld(DscLiveDataParam.WheelSpeedRR, analog(1, 11, NumberType.UINT_16_LE, 0.05625000381475548, 0));
	}

	/**
	 * Builds each read command from the template using the spec's address and raw byte count.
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
