/*
 * Describes a D_VGSG ECU with two fixed-command service functions, calibration and adaptation
 * reset, plus two live-data readings. A static block fills a class-wide map from parameter to read
 * command. For each entry, ld renders the spec's address and raw byte count into the read
 * template. getEcuLiveDataCommands hands that map to the superclass, and each job request names,
 * as related data, one of the two parameters the map holds.
 */
package pl.pw.edek.ecu.lmv;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_VGSG;
import pl.pw.edek.ecu.fseries.G_LMV;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class LMV_84 extends D_VGSG {
	
	private static final int DATA_OFFSET = 6;
	/**
	 * Shared by every instance and filled once by the static block; it and LD_READ_TMPL have to be
	 * declared above that block, because static initializers run in textual order.
	 */
	private static final Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<>();
	private static final CommandTemplate LD_READ_TMPL = new CommandTemplate("83 19 F1 22 {A1} {A0}");
	private static final CommandTemplate START_ROUTINE_TMPL = new CommandTemplate("84 19 F1 31 01 {A1} {A0}");

	/**
	 * Sends its two commands in the order listed and relates OilMileage, a key of LD_CMDS.
	 */
	final JobRequest SF_VTG_ADAPTATIONS_RESET = new JobRequest.Builder(
			Ecu.JobRequestType.SF_LMV_ADAPTATIONS_RESET)
			.addCmd(HexString.toBytes("84 19 F1 31 20 F0 03"))
			.addCmd(HexString.toBytes("82 19 F1 11 01"))
			.addRelatedDataRequests(G_LMV.LmvLiveDataParam.OilMileage)
			.build();
	
	/**
	 * Sends three commands in order, the first and last differing only in their final byte (01,
	 * then 00), carries a 500 ms delay and relates CalibrationAngle.
	 */
	final JobRequest SF_VTG_CALIBRATION = new JobRequest.Builder(
			Ecu.JobRequestType.SF_LMV_CALIBRATION)
			.addCmd(HexString.toBytes("84 19 F1 31 20 F0 01"))
			.addCmd(HexString.toBytes("82 19 F1 11 01"))
			.addCmd(HexString.toBytes("84 19 F1 31 20 F0 00"))
			.addRelatedDataRequests(G_LMV.LmvLiveDataParam.CalibrationAngle)
			.delayMs(500)
			.build();
	
	public LMV_84(CarAdapter myCarAdapter) {
		super(myCarAdapter);
		registerServiceFunction(SF_VTG_CALIBRATION);
		registerServiceFunction(SF_VTG_ADAPTATIONS_RESET);
	}
	
	/**
	 * put replaces any earlier entry for the same parameter, so registering one twice keeps the
	 * last spec.
	 */
	private final static void ld(EcuDataParameter param, LiveDataSpecification spec) {
		LD_CMDS.put(param, new LiveDataCommand(param, 
				LD_READ_TMPL.format(spec.getAddr(), spec.getRawDataType().getNoOfBytes()),
				spec)
				);			
	}
	static {
		// Reads a signed 16-bit value at 0x4007 with DATA_OFFSET 6; the factor 1./0x40 equals
		// 0.015625.
		ld(G_LMV.LmvLiveDataParam.CalibrationAngle, analog(0x4007, NumberType.SINT_16, 1./0x40, 0));
		// Uses the library factory rather than the local helper and passes 26 in the position
		// where analog passes DATA_OFFSET.
		ld(G_LMV.LmvLiveDataParam.OilMileage, AnalogValueSpec.analog(0x400A, NumberType.UINT_32, 26, 1.0, 0));
	}
	
	/**
	 * Fixes the data offset at DATA_OFFSET for every spec built through it.
	 */
	private static AnalogValueSpec analog(int addr,
			NumberType raw, double a, double b) {
		return new AnalogValueSpec(addr, raw, DATA_OFFSET, a, b);
	}

	/**
	 * Returns the shared static map itself, so every instance sees the same entries.
	 */
	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return LD_CMDS;
	}
}
