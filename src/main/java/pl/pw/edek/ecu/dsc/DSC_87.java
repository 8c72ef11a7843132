/*
 * Describes one DSC control-unit variant. A static table maps each DSC live-data parameter to a
 * LiveDataCommand, and each instance registers four JobRequest service functions with the D_DSC
 * base. The static block fills the table through ld and analog when the class loads.
 * getEcuLiveDataCommands hands that same map to the base class for every instance. Every parameter
 * named as related data in the jobs below has an entry in the table.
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

public class DSC_87 extends D_DSC implements //
		ESeriesDscCbs4Handler {

	/**
	 * Shared by all instances and filled only by the static block. Because it is keyed by
	 * parameter, a second ld call for the same parameter would replace the first entry.
	 */
	private final static Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<>();

	/**
	 * The one-argument ld fills this template from a spec's address and the byte count of its raw
	 * number type.
	 */
	protected static final CommandTemplate LD_READ_TMPL = new CommandTemplate("82 29 F1 21 {A0}");

	/**
	 * Sent first in both the steering-angle and RPA jobs, ahead of each job's own command.
	 */
	private final static byte[] CMD_DIAGNOSE_MODE = HexString.toBytes("83 29 F1 10 87 05");
	private final static byte[] CMD_STEERING_ANGLE_ADJUST = HexString.toBytes("83 29 F1 31 21 00");
	private final static byte[] CMD_RPA_RESTET = HexString.toBytes("83 29 F1 31 25 00");

	/**
	 * Lists SteeringAngle and SteeringAngleOffset as related data, and both have entries in
	 * LD_CMDS.
	 */
	private final static JobRequest SF_STEERING_ANGLE_ADJUST = new JobRequest.Builder(Ecu.JobRequestType.SF_STEERING_ANGLE_ADJUST)//
			.addCmd(CMD_DIAGNOSE_MODE)//
			.addCmd(CMD_STEERING_ANGLE_ADJUST)//
			.addRelatedDataRequests(DscLiveDataParam.SteeringAngle) //
			.addRelatedDataRequests(DscLiveDataParam.SteeringAngleOffset) //
			.build();

	private final static JobRequest SF_RPA_RESET = new JobRequest.Builder(Ecu.JobRequestType.SF_RPA_RESET)//
			.addCmd(CMD_DIAGNOSE_MODE)//
			.addCmd(CMD_RPA_RESTET)//
			.build();

	private final JobRequest SF_BRAKE_PAD_SENSOR_STATUS = new JobRequest.Builder(Ecu.JobRequestType.SF_BRAKE_PAD_SENSOR_STATUS)//
			.addRelatedDataRequests(DscLiveDataParam.BrakePadSensorFront)//
			.addRelatedDataRequests(DscLiveDataParam.BrakePadSensorRear)//
			.build();

	final JobRequest SF_LIVE_DATA = new JobRequest.Builder(Ecu.JobRequestType.SF_LIVE_DATA)//
			.addRelatedDataRequests(DscLiveDataParam.WheelSpeedFL)//
			.addRelatedDataRequests(DscLiveDataParam.WheelSpeedFR)//
			.addRelatedDataRequests(DscLiveDataParam.WheelSpeedRL)//
			.addRelatedDataRequests(DscLiveDataParam.WheelSpeedRR)//
			.addRelatedDataRequests(DscLiveDataParam.SteeringAngle)//
			.build();

	/**
	 * Instance fields such as SF_LIVE_DATA are initialized after super(carAdapter) returns, so
	 * they are built before these calls register them. The two static jobs already exist from
	 * class loading.
	 */
	public DSC_87(final CarAdapter carAdapter) {
		super(carAdapter);
		registerServiceFunction(SF_LIVE_DATA);
		registerServiceFunction(SF_BRAKE_PAD_SENSOR_STATUS);
		registerServiceFunction(SF_STEERING_ANGLE_ADJUST);
		registerServiceFunction(SF_RPA_RESET);
	}

	static {
		// Static initializers run in textual order, so this block must stay below LD_CMDS and
		// LD_READ_TMPL or it would use null fields. For example, analog(7, 5, UINT_16, 0.01, 0)
		// yields a spec with block 7 and pid 5, and ld then builds its read command from the
		// template.
		ld(DscLiveDataParam.WheelSpeedFL, analog(7, 5, NumberType.UINT_16, 0.01, 0));
		ld(DscLiveDataParam.WheelSpeedFR, analog(7, 7, NumberType.UINT_16, 0.01, 0));
		ld(DscLiveDataParam.WheelSpeedRL, analog(7, 9, NumberType.UINT_16, 0.01, 0));
		ld(DscLiveDataParam.WheelSpeedRR, analog(7, 11, NumberType.UINT_16, 0.01, 0));
		ld(DscLiveDataParam.SteeringAngle, analog(6, 13, NumberType.SINT_16, 0.0437, 0));
		ld(DscLiveDataParam.SteeringAngleOffset, analog(2, 9, NumberType.SINT_16, 0.0006836, 0));

		// Both brake-pad entries skip the template and share one literal request string, differing
		// only in pid 5 versus 6.
		ld(DscLiveDataParam.BrakePadSensorFront, "82 29 F1 21 09", analog(0, 5, NumberType.UINT_8, 1, 0));
		ld(DscLiveDataParam.BrakePadSensorRear, "82 29 F1 21 09", analog(0, 6, NumberType.UINT_8, 1, 0));
	}
	
	private static void ld(final EcuDataParameter param, final LiveDataSpecification p) {
		LD_CMDS.put(param, new LiveDataCommand(param, LD_READ_TMPL.format(p.getAddr(), p.getRawDataType().getNoOfBytes()), p));
	}
	
	private static void ld(final EcuDataParameter param, final String cmd, final LiveDataSpecification p) {
		LD_CMDS.put(param, new LiveDataCommand(param, cmd, p));
	}
	
	/**
	 * Reorders its arguments into the AnalogValueSpec constructor's order (block, dt, pid, mul,
	 * offset), so callers can write block and pid side by side.
	 */
	private static AnalogValueSpec analog(final int block, final int pid, final NumberType dt, final double mul, final double offset) {
		return new AnalogValueSpec(block, dt, pid, mul, offset);
	}

	/**
	 * Returns the shared static map itself, so every instance works on the same entries.
	 */
	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return LD_CMDS;
	}

}
