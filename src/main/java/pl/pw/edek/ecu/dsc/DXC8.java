/*
 * Describes a DSC variant with wheel-speed and steering-angle live data plus an RPA reset job. The
 * static block fills a shared map from each parameter to a LiveDataCommand built from
 * LD_READ_TMPL, and getEcuLiveDataCommands returns that map to the D_DSC base. Each instance
 * registers SF_LIVE_DATA, whose five related parameters all have map entries. It also registers
 * the static SF_RPA_RESET job, which sends CMD_DIAGNOSE_MODE before CMD_RPA_RESTET.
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
import pl.pw.edek.interf.ecu.cbs.ESeriesDscCbs3Handler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class DXC8 extends D_DSC implements ESeriesDscCbs3Handler {
	protected final static CommandTemplate LD_READ_TMPL = new CommandTemplate("82 29 F1 21 {A0}");
	/**
	 * Differs only in its last byte from the diagnose-mode command used by DSC_87 and DXC_70.
	 */
	private final static byte[] CMD_DIAGNOSE_MODE = HexString.toBytes("83 29 F1 10 87 01");
	private final static byte[] CMD_RPA_RESTET = HexString.toBytes("83 29 F1 3B 05 01");

	private final static Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<>();

	final JobRequest SF_LIVE_DATA = new JobRequest.Builder(Ecu.JobRequestType.SF_LIVE_DATA)//
			.addRelatedDataRequests(DscLiveDataParam.WheelSpeedFL)//
			.addRelatedDataRequests(DscLiveDataParam.WheelSpeedFR)//
			.addRelatedDataRequests(DscLiveDataParam.WheelSpeedRL)//
			.addRelatedDataRequests(DscLiveDataParam.WheelSpeedRR)//
			.addRelatedDataRequests(DscLiveDataParam.SteeringAngle)//
			.build();

	private final static JobRequest SF_RPA_RESET = new JobRequest.Builder(Ecu.JobRequestType.SF_RPA_RESET)//
			.addCmd(CMD_DIAGNOSE_MODE)//
			.addCmd(CMD_RPA_RESTET)//
			.build();

	/**
	 * The instance field SF_LIVE_DATA is set after super(carAdapter) returns, so it is already
	 * built when registered here.
	 */
	public DXC8(final CarAdapter carAdapter) {
		super(carAdapter);
		registerServiceFunction(SF_LIVE_DATA);
		registerServiceFunction(SF_RPA_RESET);
	}

	static {
		ld(DscLiveDataParam.WheelSpeedFL, analog(1, 5, NumberType.UINT_16_LE, 0.05625000381475548, 0));
		ld(DscLiveDataParam.WheelSpeedFR, analog(1, 7, NumberType.UINT_16_LE, 0.05625000381475548, 0));
		ld(DscLiveDataParam.WheelSpeedRL, analog(1, 9, NumberType.UINT_16_LE, 0.05625000381475548, 0));
		ld(DscLiveDataParam.WheelSpeedRR, analog(1, 11, NumberType.UINT_16_LE, 0.05625000381475548, 0));

		// Steering angle is read from block 2 as a signed little-endian 16-bit value, unlike the
		// unsigned wheel speeds in block 1.
		ld(DscLiveDataParam.SteeringAngle, analog(2, 5, NumberType.SINT_16_LE, 0.09999999999999999, 0));
	}

	/**
	 * Formats the request from the spec's address and raw byte count, then stores it under the
	 * parameter.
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
